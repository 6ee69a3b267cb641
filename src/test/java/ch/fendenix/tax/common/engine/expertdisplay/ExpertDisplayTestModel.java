/*
 * Builds engines from logic and expert form XML for the expert display tests, and holds what those
 * tests share. A test passes its fragments to engine, which installs the test application config
 * and wraps them with model into a full model-root document before creating the engine. Inputs are
 * then sent as touched DTOs from values, and the forms that come back are searched by exact item
 * class with items. CTX resolves label keys from an in-memory bundle, and NameBarcode is the 2D
 * barcode generator that page2 names.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * A small tax model with an expert form holding labels, values, a table, a list, a link, a button
 * and barcodes, and a second form with a 2D barcode; plus the calls the expert display tests share.
 */
final class ExpertDisplayTestModel {

	/**
	 * m.a has a max of 100, which expertUpdate enforces; m.b is readonly; sum is a + b; flag
	 * defaults to false and disables n.z when it is true; table t holds one x per entry.
	 */
	static final String LOGIC = """
		<module name="m" title="Main">
		  <value name="name" pKey="N"/>
		  <value name="a" pKey="A" max="100"/>
		  <value name="b" pKey="B" readonly="true"/>
		  <calc name="sum" pKey="S"><abs-ref name="m.a"/><abs-ref name="m.b"/><plus/></calc>
		  <bool name="flag" pKey="F" default="false"/>
		  <table name="t">
		    <value name="x" pKey="T#X"/>
		  </table>
		</module>
		<module name="n" title="Second">
		  <value name="z" pKey="Z"><disabled-if-true><abs-ref name="m.flag"/></disabled-if-true></value>
		</module>
		""";

	/**
	 * page1's state comes from m.a and page2's from n.z, with page2 nested under page1. page1
	 * holds one item of each kind, and page2 holds the 2D container, whose generator is named by
	 * binary class name with "$" for the nested class.
	 */
	static final String FORMS = """
		<e-navigation name="page1" stateItems="m.a">
		  <e-navigation name="page2" stateItems="n.z"/>
		</e-navigation>
		<e-form name="page1" width="210" height="297">
		  <e-font name="Helvetica" size="10"/>
		  <e-label x="10" y="10" width="50" height="5" key="label.sum"><e-label-add-on value="m.sum" type="int"/></e-label>
		  <e-label x="10" y="15" width="50" height="5" key="label.fr" lang="fr"/>
		  <e-value x="70" y="10" width="30" height="5" value="m.a" type="int"/>
		  <e-value x="70" y="20" width="30" height="5" value="m.b" type="int"/>
		  <e-table x="10" y="40" width="100" height="30" rows="3" value="m.t">
		    <e-table-col title="x" width="50" value="m.t.x" type="int"/>
		  </e-table>
		  <e-list x="10" y="80" width="100" height="30" rowHeight="5">
		    <e-list-label key="list.title"/>
		    <e-list-iterator table="m.t"><e-list-value value="m.t.x" type="int"/></e-list-iterator>
		  </e-list>
		  <e-link x="10" y="120" width="40" height="5" key="link.page2" form="page2"/>
		  <e-button x="60" y="120" width="40" height="5" value="n.z" key="button.z"/>
		  <e-barcode x="10" y="130" width="60" height="10" value="m.name" type="code39"/>
		</e-form>
		<e-form name="page2" width="210" height="297">
		  <e-font name="Helvetica" size="10"/>
		  <e-value x="70" y="10" width="30" height="5" value="n.z"/>
		  <e-barcode2d-container x="10" y="20" width="100" height="100" length="100"
		      generator="ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel$NameBarcode">
		    <e-barcode2d x="0" y="0"/>
		    <e-barcode2d x="0" y="50"/>
		  </e-barcode2d-container>
		</e-form>
		""";

	/**
	 * Every locale gets the same bundle, which has texts only for label.sum and list.title; "{0}"
	 * is filled with the label's add-on value, so a sum of 5 shows as "Summe 5".
	 */
	static final ConverterContext CTX = new ConverterContext(new LocalizationHelper(new ResourceBundleManager() {
		@Override
		protected ResourceBundle getResourceBundle(Locale locale) {
			return new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {{"label.sum", "Summe {0}"}, {"list.title", "Einträge"}};
				}
			};
		}
	}, Locale.GERMAN) {}, Map.of(), null);

	private ExpertDisplayTestModel() {
	}

	static String model(String name, String logic, String forms) {
		// The logic and forms are inserted verbatim, so they must be well-formed fragments; the
		// wizard model stays empty.
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE EngineDTO.dtd>\n<model-root name=\"" + name + "\">\n"
			+ "<logic-model>\n" + logic + "</logic-model>\n"
			+ "<wizard-display-model>\n</wizard-display-model>\n"
			+ "<expert-display-model>\n" + forms + "</expert-display-model>\n</model-root>\n";
	}

	static Engine engine(String name, String logic, String forms) throws ConstructionException {
		// The config is installed before every creation; the name becomes the model-root name, and
		// each test uses its own.
		TestApplicationConfig.install();
		return Engine.createEngine(model(name, logic, forms), null, false);
	}

	static Engine engine(String name) throws ConstructionException {
		return engine(name, LOGIC, FORMS);
	}

	/** Touched user inputs, as the web tier sends them. */
	static Map<String, ModelItemDTO> values(Object... keysAndValues) {
		Map<String, ModelItemDTO> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Arguments alternate key and value, and every value is wrapped in a touched DTO.
			ModelItemDTO dto = new ModelItemDTO(keysAndValues[i + 1]);
			dto.setTouched();
			map.put((String) keysAndValues[i], dto);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	static <T extends ExpertDisplayInfoDTO.ItemDTO> List<T> items(ExpertDisplayInfoDTO form, Class<T> type) {
		// The match is on exact class, so subclasses of type are not returned; the unchecked cast
		// holds because every item kept has class T.
		return (List<T>) form.getItems().stream().filter(i -> i.getClass() == type).collect(Collectors.toList());
	}

	/**
	 * Barcode of the name item followed by the barcode lines given to the request.
	 */
	public static class NameBarcode implements Barcode2DGenerator {

		private static final long serialVersionUID = 1L;

		@Override
		public byte[] generateData(ExpertDisplayModel.RequestContext requestContext) {
			// String.valueOf turns a null name into the text "null"; a name "AB12" with lines
			// ["line1"] gives "AB12\nline1" in UTF-8.
			StringBuilder sb = new StringBuilder(String.valueOf(requestContext.getDataModel().getWithoutTouch("m.name").getValue()));
			// Null lines, as in the print of page2, leave the name alone.
			if (requestContext.getBarcodeLines() != null) {
				requestContext.getBarcodeLines().forEach(line -> sb.append('\n').append(line));
			}
			return sb.toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public byte[] generateId(ExpertDisplayModel.RequestContext requestContext) {
			// A fixed id and a fixed content type, which the engine test compares byte for byte
			// and as a number.
			return new byte[] {0, 0, 1, 42};
		}

		@Override
		public byte getContentType() {
			return 7;
		}
	}
}
