/*
 * Reads a semicolon-separated import file line by line and copies the configured values into the
 * context's new data model. importSubsystem walks the lines and tracks nesting through start tags
 * (1) and end tags (2) in the context level and the module path. Tags from 100000 up go to
 * importModule, and tags from 100 up go to importField. Subclasses pick a doImport variant, which
 * looks up "path;tag" in the import settings to get a model key and type, fills any '#' in the key
 * with indices, and lets save convert and store the value. The context's reader, level and path
 * are state shared by importSubsystem and overReadNext.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.util.StringUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse uebernimmt es aus der Importmodel-Datei einzelne Daten zu holen,
 * bzw. wenn gewuenscht, alles zu importieren.
 *
 */
public abstract class AbstractImporter implements Importer
{
	private static final Logger LOG = LoggerFactory.getLogger(AbstractImporter.class);

	// Feldtypen
	private static final int TYPE_NOTYPE = 0;

	private static final int TYPE_TEXT = 1;

	private static final int TYPE_INT = 2;

	private static final int TYPE_FLOAT_2 = 3;

	private static final int TYPE_FLOAT_3 = 4;

	private static final int TYPE_FLOAT_4 = 5;

	private static final int TYPE_BOOLEAN = 6;

	private static final int TYPE_DATE = 7;

	private static final int TYPE_INT_SIMPLE = 8;

	private static final int TYPE_ZEITRAUM = 9;

	private static final int TYPE_RADIO = 10;

	private static final int TYPE_COMBOBOX = 11;

	private static final int TYPE_DAY_MONTH = 12;

	private static final int TYPE_FIRST_LETTER = 13;

	private static final int TYPE_HIDDEN = 100;

	// Tags
	private static final int TAG_START = 1;

	private static final int TAG_END = 2;

	/**
	 * Separates the model key from the field type in a settings entry such as "key=1".
	 */
	private static final String DELIMITER = "="; //$NON-NLS-1$

	// Liste aller fuer den Import verwendeten Felder
	// im Format <Pfad>;<Tag-Id>=<ModelItemKey>=<Feldtyp>
	private Properties properties = null;

	private final ImportContext ctx;

	/**
	 * Wir erstellen einen neuen Importer mit den Import-Einstellungen aus der
	 * Konfiguration.
	 */
	public AbstractImporter(ImportContext ctx)
	{
		super();

		this.ctx = ctx;

		// einlesen
		properties = ctx.getConfig().getImportSettings();
	}

	protected ImportContext getImportContext()
	{
		return ctx;
	}

	@Override
	public final void doImport(String password) throws ImportException, IOException
	{
		importSubsystem();
	}

	/**
	 * Diese Methode liest die Zeilen des Subsystems ein und verteilt sie auf
	 * Module und Felder. Fuer jeden Spezialfall kann sie genauer spezialisiert
	 * werden
	 */
	public void importSubsystem() throws ImportException, IOException
	{
		int myLevel = ctx.getLevel();

		// erste Zeile einlesen
		BufferedReader reader = ctx.getReader();
		String line = reader.readLine();

		while (line != null)
		{
			// Blank lines give no tokens and are skipped; a non-numeric first token makes parseInt
			// throw NumberFormatException.
			StringTokenizer tokenizer = new StringTokenizer(line.trim(), ";");

			int tagname;

			if (tokenizer.hasMoreTokens())
			{
				tagname = Integer.parseInt(tokenizer.nextToken());

				// A module adds ";tag" to the path before importModule runs, so an end tag or
				// overReadNext must remove that segment again.
				if (tagname >= 100000)
				{
					// module
					ctx.setPath(ctx.getPath() + ";" + tagname);
					importModule(tagname);
				}
				else if (tagname >= 100)
				{
					// Tags from 3 to 99 are not imported; only 1 and 2 change the nesting.
					importField(tagname, line);
				}

				if (tagname == TAG_START)
				{
					// Subsystem..
					ctx.setLevel(ctx.getLevel() + 1);
				}

				if (tagname == TAG_END)
				{
					ctx.setLevel(ctx.getLevel() - 1);

					String path = ctx.getPath();

					// Each end tag drops the last path segment if one exists.
					if (path.indexOf(';') > -1)
					{
						ctx.setPath(path.substring(0, path.lastIndexOf(';')));
					}

					if (ctx.getLevel() == myLevel - 1)
					{
						// wir sind fertig mit diesem subsystem und gehen wieder zurueck
						break;
					}
				}
			}

			// naechste Zeile einlesen
			line = reader.readLine();
		}
	}

	/**
	 * liest nicht relevante Module bis zum Ende ein.
	 *
	 * @throws IOException
	 */
	protected void overReadNext() throws IOException
	{
		// Removes the module segment that importSubsystem appended before calling importModule.
		if (ctx.getPath().indexOf(";") > -1) //$NON-NLS-1$
		{
			String path = ctx.getPath();
			ctx.setPath(path.substring(0, path.lastIndexOf(';')));
		}

		// Only levels are counted here. Field and module lines inside are thrown away, and nested
		// end tags do not shorten the path.
		int myLevel = ctx.getLevel();

		String line = ctx.getReader().readLine();

		int tagname = 0;

		while (line != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(line.trim(), ";");

			if (tokenizer.hasMoreTokens())
			{
				tagname = Integer.parseInt(tokenizer.nextToken());

				if (tagname == TAG_START)
				{
					ctx.setLevel(ctx.getLevel() + 1);
				}

				if (tagname == TAG_END)
				{
					ctx.setLevel(ctx.getLevel() - 1);

					if (ctx.getLevel() == myLevel - 1)
					{
						// wir sind fertig mit diesem subsystem und gehen wieder zurueck
						break;
					}
				}
			}

			// naechste Zeile einlesen
			line = ctx.getReader().readLine();
		}
	}

	/**
	 * In dieser Methode findet der Import eines Feldes statt.
	 */
	protected abstract void importField(int key, String line) throws ImportException, IOException;

	/**
	 * In dieser Methode findet der Import eines Moduls statt.
	 *
	 * @throws IOException
	 */
	protected abstract void importModule(int key) throws ImportException, IOException;

	/**
	 *
	 *
	 * @param ikey
	 * @param line
	 * @return Returns null if the importDto can't be created
	 */
	protected ImportDTO createImportDTO(int ikey, String line)
	{
		// The first character of the path is dropped. For example, a path of ";100001" with tag
		// 150 gives the settings key "100001;150".
		if (ctx.getPath().length() < 2)
		{
			return null; // indicates invalid key
		}
		String key = ctx.getPath().substring(1) + ";" + ikey; //$NON-NLS-1$

		// Wenn nicht in der Liste, wird abgebrochen
		if (properties.containsKey(key))
		{
			StringTokenizer tokenTaxfile = new StringTokenizer(line, ";");

			// The line needs at least three tokens: the tag, a second token that is skipped, and
			// the value. Shorter lines give null.
			if (tokenTaxfile.countTokens() >= 3)
			{
				tokenTaxfile.nextToken();
				tokenTaxfile.nextToken();
				String value = tokenTaxfile.nextToken();
				String entry = (String) properties.get(key);
				// The entry has the form "modelKey=type". A missing or non-numeric type is caught
				// below and gives null.
				StringTokenizer tokenProp = new StringTokenizer(entry, DELIMITER);
				String dmk = tokenProp.nextToken();
				String s2 = "";
				try
				{
					// der Feldtyp aus der Liste wird gelesen

					s2 = tokenProp.nextToken();
					int type = Integer.parseInt(s2);

					return new ImportDTO(dmk, value, type);
				}
				catch (RuntimeException e)
				{
					LOG.warn("element not found: " + dmk + " type: " + s2 + " dmk=" + dmk + " value=" + value);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Can return null when no settings entry matches, just like the two-argument version.
	 */
	protected ImportDTO createImportDTO(int ikey, String line, int zelleIndex)
	{
		ImportDTO dto = createImportDTO(ikey, line);
		return createKeyWithIndeces(dto, zelleIndex);
	}

	// create one or two indices

	protected void doImport(int ikey, String line, int dokumentIndex, int zelleIndex)
	{
		ImportDTO dto = createImportDTO(ikey, line);
		if (dto != null)
		{
			save(createKeyWithIndeces(dto, dokumentIndex, zelleIndex));
		}

	}

	protected void doImport(int ikey, String line, int index)
	{
		ImportDTO dto = createImportDTO(ikey, line);
		if (dto != null)
		{
			save(createKeyWithIndeces(dto, index));
		}
	}

	/**
	 * Only the first '#' is replaced, and the DTO's dmk is changed in place. For example,
	 * "tab.#.cell.#" with 3 becomes "tab.3.cell.#".
	 */
	protected ImportDTO createKeyWithIndeces(ImportDTO dto, int index)
	{
		if (dto != null)
		{
			int i = dto.dmk.indexOf('#');
			if (i >= 0)
			{
				dto.dmk = dto.dmk.substring(0, i) + index + dto.dmk.substring(i + 1);
			}
		}
		return dto;
	}

	/**
	 * Fills the first '#' with the document index and the next with the cell index. For example,
	 * "tab.#.#" with 1 and 90000 becomes "tab.1.90000".
	 */
	protected ImportDTO createKeyWithIndeces(ImportDTO dto, int dokumentIndex, int zelleIndex)
	{
		return createKeyWithIndeces(createKeyWithIndeces(dto, dokumentIndex), zelleIndex);
	}

	protected void save(ImportDTO dto)
	{
		save(dto, false);
	}

	protected void save(ImportDTO dto, boolean force)
	{
		ModelItemDTO modelItemDTO = null;
		SimpleDateFormat sdfValidate = new SimpleDateFormat("yyyyMMdd");
		sdfValidate.setTimeZone(ApplicationConfig.TIMEZONE);

		// A null value is stored as an explicit null entry, whatever the type.
		if (dto.value == null)
		{
			modelItemDTO = new ModelItemDTO(null);
		}
		else
		{
			switch (dto.type)
			{
				case TYPE_DAY_MONTH:
				case TYPE_COMBOBOX:
				case TYPE_ZEITRAUM:
				{
					// "1226" (month 12 day 26) -> date in the import year

					Pattern pattern = Pattern.compile("([1-2]?[0-9])([0-3][0-9])");
					Matcher m = pattern.matcher(dto.value);
					if (m.matches() && m.groupCount() >= 2)
					{
						int imonth = Integer.parseInt(m.group(1));
						int iday = Integer.parseInt(m.group(2));
						int iyear = getImportContext().getYear();

						Calendar cal = Calendar.getInstance(ApplicationConfig.TIMEZONE);
						cal.set(Calendar.YEAR, iyear);
						cal.set(Calendar.MONTH, imonth - 1);
						cal.set(Calendar.DAY_OF_MONTH, iday);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						modelItemDTO = new ModelItemDTO(cal.getTime());
					}
					else
					{
						modelItemDTO = new ModelItemDTO(null);
					}

					break;
				}

				case TYPE_TEXT:
				{
					modelItemDTO = new ModelItemDTO(StringUtil.unicodeToChar(dto.value));
					break;
				}

				case TYPE_FLOAT_3:
				{
					// Apostrophe separators are removed and a point is put before the last three
					// digits. "1'234567" gives 1234.567 and "567" gives 0.567; fewer than three
					// characters make substring throw.
					String valueNum = dto.value.replaceAll("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
					String s = valueNum.substring(0, valueNum.length() - 3)
						+ "." //$NON-NLS-1$
						+ valueNum.substring(valueNum.length() - 3);
					modelItemDTO = new ModelItemDTO(Double.valueOf(s));
					break;
				}

				case TYPE_FLOAT_2:
				{
					// Same as above with two decimals, so "12'345" gives 123.45.
					String valueNum = dto.value.replaceAll("'", "");
					String s = valueNum.substring(0, valueNum.length() - 2)
						+ "." //$NON-NLS-1$
						+ valueNum.substring(valueNum.length() - 2);
					modelItemDTO = new ModelItemDTO(Double.valueOf(s));
					break;
				}

				case TYPE_FLOAT_4:
				{
					// Same as above with four decimals, so "12345" gives 1.2345.
					String valueNum = dto.value.replaceAll("'", "");
					String s = valueNum.substring(0, valueNum.length() - 4)
						+ "." //$NON-NLS-1$
						+ valueNum.substring(valueNum.length() - 4);
					modelItemDTO = new ModelItemDTO(Double.valueOf(s));
					break;
				}

				case TYPE_RADIO:
				case TYPE_BOOLEAN:
				{
					// Only the exact string "1" counts as true; anything else, including "true",
					// is false.
					if ("1".equals(dto.value))
					{
						modelItemDTO = new ModelItemDTO(Boolean.TRUE);
					}
					else
					{
						modelItemDTO = new ModelItemDTO(Boolean.FALSE);
					}
					break;
				}

				case TYPE_DATE:
				{
					// A value of zero or one character leaves the data model untouched. A value
					// that does not parse as yyyyMMdd is rethrown as RuntimeException.
					if (dto.value.length() <= 1)
					{
						return;
					}
					try
					{
						modelItemDTO = new ModelItemDTO(sdfValidate.parse(dto.value));
					}
					catch (ParseException e)
					{
						throw new RuntimeException(e);
					}
					break;
				}

				case TYPE_INT_SIMPLE:
				case TYPE_INT:
				{
					// Separators are removed before Long.valueOf, which throws
					// NumberFormatException on any other non-digit.
					String valueNum = dto.value.replaceAll("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
					modelItemDTO = new ModelItemDTO(Long.valueOf(valueNum));
					break;
				}

				// These types are recognised but never stored.
				case TYPE_HIDDEN:
				case TYPE_NOTYPE:
				case TYPE_FIRST_LETTER:
					return;

				// An unknown type code stops the import with a RuntimeException.
				default:
				{
					throw new RuntimeException("type not supported: " + dto.type);
				}
			}
		}

		if (modelItemDTO != null)
		{
			// The stored copy is marked touched and replaces any existing entry under the same
			// key.
			modelItemDTO = modelItemDTO.clone(3);
			modelItemDTO.setTouched();
			ctx.getNewDataModel().put(dto.dmk, modelItemDTO);

			LOG.debug("imported :" + dto.dmk + "=" + modelItemDTO.getValue());
		}
		else
		{
			throw new RuntimeException("type not supported: " + dto.type);
		}

	}

	public void delete(String dmk)
	{
		ctx.getNewDataModel().remove(dmk);
	}

	/**
	 * Removes every entry whose key starts with the given prefix.
	 */
	public void deleteTable(String tableDmk)
	{
		LOG.debug("delete tableentry: " + tableDmk);
		// Keys are collected first and removed afterwards, because removing while iterating the
		// keySet would throw ConcurrentModificationException.
		List<String> dmksToDelete = new ArrayList<String>();
		for (String aDmk : getImportContext().getNewDataModel().keySet())
		{
			if (aDmk.startsWith(tableDmk))
			{
				dmksToDelete.add(aDmk);
			}
		}
		for (String dmkToDelete : dmksToDelete)
		{
			getImportContext().getNewDataModel().remove(dmkToDelete);
		}
	}

	protected void doImport(int ikey, String line)
	{
		ImportDTO dto = createImportDTO(ikey, line);
		if (dto != null)
		{
			save(dto);
		}
	}

	/**
	 * Daten Transportobjekt, damit zusammenhaengende Daten an #save(ImportDTO)
	 * uebergeben werden koennen
	 */
	public static class ImportDTO implements Cloneable
	{
		/**
		 * This field is rewritten in place when createKeyWithIndeces fills '#' placeholders.
		 */
		public String dmk = null;

		public String value = null;

		public int type = TYPE_NOTYPE;

		public ImportDTO(String dmk, String value, int type)
		{
			this.dmk = dmk;
			this.value = value;
			this.type = type;
		}

		@Override
		public String toString()
		{
			return this.dmk + "=" + this.value;
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			// Returns a new ImportDTO with the same key, value and type.
			super.clone();
			return new ImportDTO(this.dmk, this.value, this.type);
		}

	}

}
