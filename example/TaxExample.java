/*
 * Runs the library end to end on a directory of example files: it installs the host configuration,
 * builds an engine from a tax model, enters values, prints the computed values with their
 * messages, lists one wizard page, and writes the expert form to a PDF. The configuration is made
 * the shared ApplicationConfig instance before the engine is created. One EngineSession carries
 * the entered values through the checked data model, the wizard page and the print. The
 * LocalizationHelper built from messages.properties translates both the console output and the
 * PDF, since it is also handed to the print through the ConverterContext.
 */
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.print.PrintRequest;
import ch.fendenix.tax.common.presentation.common.print.PrintUtil;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.standin.EngineSession;

import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The library started as its host application starts it: the application configuration, an engine
 * on a small tax model, values entered through update, the computed values with their messages, the
 * wizard page and the expert form printed to a PDF.
 *
 * <p>Run from the project root: {@code java -cp <classpath> example/TaxExample.java [example-dir] [pdf]}.
 */
public class TaxExample {

	/** The host application's configuration, read from example.properties. */
	static class ExampleConfig extends ApplicationConfig {

		/**
		 * Every dossier id maps to the same engine id, whatever the argument.
		 */
		@Override
		public String getEngineId(String dossierId) {
			return "example";
		}
	}

	public static void main(String[] args) throws Exception {
		// With no arguments the example directory is "example" and the PDF goes to
		// "target/example/einkommen.pdf", both relative to the working directory.
		Path dir = Path.of(args.length > 0 ? args[0] : "example");
		Path pdf = Path.of(args.length > 1 ? args[1] : "target/example/einkommen.pdf");

		ExampleConfig config = new ExampleConfig();
		// The host settings are read into the config before it becomes the shared instance below.
		config.copyProperties(dir.resolve("example.properties").toFile());
		ApplicationConfig.setInstance(config);

		Engine engine = Engine.createEngine(Files.readString(dir.resolve("tax-model.xml"), StandardCharsets.ISO_8859_1), null, false);
		EngineSession session = new EngineSession(engine);
		// The entered values arrive as touched items, as readValues builds them.
		session.update(readValues(dir.resolve("values.properties")), true);

		LocalizationHelper texts = localization(dir.resolve("messages.properties"), Locale.GERMAN);
		System.out.println("Computed values of model '" + engine.getId() + "':");
		// The TreeMap sorts the checked items by key, so the listing order does not depend on the
		// session's map order.
		for (Map.Entry<String, ModelItemDTO> entry : new TreeMap<>(session.checkedDataModel()).entrySet()) {
			ModelItemDTO item = entry.getValue();
			// The key is padded to 30 characters and the value to 12, then the item state follows
			// as an integer.
			System.out.printf("  %-30s %-12s state %d%n", entry.getKey(), item.getValue(), item.getState());
			// Items without messages give null here rather than an empty list, so the null check
			// is needed.
			if (item.getMessages() != null) {
				for (MessageItemDTO message : item.getMessages()) {
					System.out.println("      message: " + texts.translate(message.getKey(), message.getValue()));
				}
			}
		}

		System.out.println("Wizard page 'einkommen':");
		WizardDisplayInfoDTO page = session.getWizardDisplayInfo("einkommen");
		// Only section children are listed; other child kinds of the form item are skipped.
		for (WizardDisplayInfoDTO.AbstractItemDTO child : page.getFormItemDTO().getChildren()) {
			if (child instanceof WizardDisplayInfoDTO.SectionItemDTO) {
				for (WizardDisplayInfoDTO.RowItemDTO row : ((WizardDisplayInfoDTO.SectionItemDTO) child).getRows()) {
					StringBuilder line = new StringBuilder("  ");
					for (WizardDisplayInfoDTO.AbstractItemDTO col : row.getCols()) {
						if (col instanceof WizardDisplayInfoDTO.LabelItemDTO) {
							// String.valueOf turns a null label name into "null" before
							// translation, and the result is padded to 25 characters so the values
							// line up.
							line.append(String.format("%-25s", texts.translate(String.valueOf(((WizardDisplayInfoDTO.LabelItemDTO) col).getName()))));
						} else if (col instanceof WizardDisplayInfoDTO.ItemItemDTO) {
							line.append(((WizardDisplayInfoDTO.ItemItemDTO) col).getValue());
						}
					}
					System.out.println(line);
				}
			}
		}

		// toAbsolutePath ensures there is a parent directory; a bare relative file name such as
		// "x.pdf" would otherwise give a null parent.
		Files.createDirectories(pdf.toAbsolutePath().getParent());
		// The lambda resolves every file the print asks for relative to the example directory and
		// reads it whole.
		PrintRequest request = new PrintRequest(new ConverterContext(texts, session.checkedDataModel(), null),
			fileName -> Files.readAllBytes(dir.resolve(fileName)))
			.withFormKeys(PrintUtil.getPrintAllKeys(session));
		// The stream is closed even when printing throws.
		try (OutputStream out = Files.newOutputStream(pdf)) {
			PrintUtil.print(session, request, out, false);
		}
		System.out.println("Expert form written to " + pdf);
	}

	/** The values to enter, as the web tier sends user input: touched items. */
	private static Map<String, ModelItemDTO> readValues(Path file) throws Exception {
		Properties values = new Properties();
		// Properties.load with a Reader takes the characters as decoded here, so the file is read
		// as ISO-8859-1.
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
			values.load(in);
		}
		Map<String, ModelItemDTO> input = new LinkedHashMap<>();
		// The TreeSet sorts the keys, and the LinkedHashMap keeps that sorted order for update.
		for (String key : new TreeSet<>(values.stringPropertyNames())) {
			// Each value is trimmed and parsed as a Long, so " 52000 " becomes 52000 and a
			// non-integer value throws NumberFormatException.
			ModelItemDTO item = new ModelItemDTO(Long.valueOf(values.getProperty(key).trim()));
			// Marking the item as touched makes it count as user input.
			item.setTouched();
			input.put(key, item);
		}
		return input;
	}

	/** The application's texts: a resource bundle manager serving messages.properties. */
	private static LocalizationHelper localization(Path file, Locale locale) throws Exception {
		ResourceBundle bundle;
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
			bundle = new PropertyResourceBundle(in);
		}
		// The manager returns the same bundle for every locale, so the locale passed in changes
		// nothing about which texts are found.
		return new LocalizationHelper(new ResourceBundleManager() {
			@Override
			protected ResourceBundle getResourceBundle(Locale l) {
				return bundle;
			}
		}, locale) {
		};
	}
}
