/*
 * Supplies the options of a Select item in one of two modes, chosen by the nested XML parser
 * through the constructor it calls. In fixed mode there is a single option built at parse time; in
 * reference mode one option is built on each call from the current value of a referenced item. In
 * both modes an optional list of CalcItems acts as a guard: getOptionItems evaluates them first
 * and returns null when they leave Boolean false on the stack. additionalInitializeReferences
 * registers the owning item on the reference and on any CalcItem that is a Reference, so value
 * changes reach it.
 */
package ch.fendenix.tax.common.engine.modelitems.optionitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.calcitems.RelRef;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleOptionItem implements Select.OptionItemFactory {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleOptionItem.class);

	/**
	 * Non-null only in fixed mode; getOptionItems checks it before ref, so it is what selects the
	 * mode.
	 */
	private LinkedHashMap<Object, OptionItemDTO> optionMap;

	private RelRef ref;
	private Class<?> clazz;
	private String shortText;
	private String text;
	private boolean toBeTranslated;
	private boolean useRefForText;
	private final List<CalcItem> calcItems;

	/**
	 * The option is keyed by its value's toString, e.g. a Long 5 is stored under "5";
	 * option.getValue() must not be null.
	 */
	public SimpleOptionItem(OptionItemDTO option, List<CalcItem> calcItems) {
		this.optionMap = new LinkedHashMap<>();
		this.optionMap.put(option.getValue().toString(), option);
		this.calcItems = calcItems;
	}

	/**
	 * Reference mode: clazz must have a public constructor taking a String, but this is checked
	 * only when getOptionItems runs, and a failure there is logged rather than thrown.
	 */
	public SimpleOptionItem(
		RelRef ref,
		Class<?> clazz,
		String shortText,
		String text,
		boolean toBeTranslated,
		boolean useRefForText,
		List<CalcItem> calcItems) {

		this.ref = ref;
		this.clazz = clazz;
		this.shortText = shortText;
		this.text = text;
		this.toBeTranslated = toBeTranslated;
		this.calcItems = calcItems;
		this.useRefForText = useRefForText;
	}

	@Override
	public OptionItemsDTO getOptionItems(ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap dataModel, String dataModelKey) {
		// CalcItems run in list order on one shared FastStack, and only the value left on top is
		// checked. If that value is Boolean.FALSE, the result is null. Boolean.TRUE, any
		// non-Boolean value or an empty stack all fall through to building the options.
		if (calcItems != null && !calcItems.isEmpty()) {	// Evaluating CalcItems if present
			FastStack stack = new FastStack();
			for (CalcItem element : calcItems) {
				try {
					element.evaluate(dataModel, stack, dataModelKey);
				} catch (RuntimeException rte) {
					// Evaluation stops at the first failure, which is rethrown with the data model
					// key for context.
					throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
				}
			}

			Object bValue = null;
			if (!stack.isEmpty()) {
				bValue = stack.pop();
			}

			// If this boolean is false, then this Option isn't valid.
			// Therefore, return "null" for making the OptionItem invalid.
			if(bValue instanceof Boolean && !((Boolean) bValue).booleanValue()){
				return null;
			}

			// Fall through in any other case.
		}

		// Fixed mode hands over the map built at construction on every call.
		if (this.optionMap != null) {
			return OptionItemsDTO.createPlain(optionMap);
		} else if (this.ref != null) {
			LinkedHashMap<Object, OptionItemDTO> result = new LinkedHashMap<>();

			try {
				// The referenced value is converted through its toString and the String
				// constructor of clazz. For example, with clazz Long and a stored value 42, the
				// option value is Long 42, keyed "42".
				Constructor<?> constructor = this.clazz.getConstructor(String.class);
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(this.ref.getName(), dataModelKey));
				// A missing entry or a null value gives an empty plain result, not null.
				if (miDTO != null && miDTO.getValue() != null) {
					Object value = constructor.newInstance(miDTO.getValue().toString());

					OptionItemDTO optionItemDTO;
					// With useRefForText, the display text is the converted value's string;
					// otherwise it is the configured text.
					if (this.useRefForText) {
						optionItemDTO = new OptionItemDTO(value, this.shortText, value.toString(), this.toBeTranslated);
					} else {
						optionItemDTO =  new OptionItemDTO(value, this.shortText, this.text, this.toBeTranslated);
					}
					result.put(optionItemDTO.getValue().toString(), optionItemDTO);
				}
			} catch (SecurityException e) {
				// Each reflective failure, including an exception thrown inside the String
				// constructor (which arrives wrapped as InvocationTargetException), is logged with
				// the key and leaves result empty, so the caller gets an empty option set instead
				// of an exception.
				LOG.error("Error on dmk: " + dataModelKey, e);
			} catch (IllegalArgumentException e) {
				LOG.error("Error on dmk: " + dataModelKey, e);
			} catch (NoSuchMethodException e) {
				LOG.error("Error on dmk: " + dataModelKey, e);
			} catch (InstantiationException e) {
				LOG.error("Error on dmk: " + dataModelKey, e);
			} catch (IllegalAccessException e) {
				LOG.error("Error on dmk: " + dataModelKey, e);
			} catch (InvocationTargetException e) {
				LOG.error("Error on dmk: " + dataModelKey, e);
			}

			return OptionItemsDTO.createPlain(result);
		}

		// Reached only when the reference constructor was given a null ref.
		return null;
	}

	@Override
	public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem) throws InvalidModelException {
		if (this.ref != null) {
			this.ref.registerListenerOnReference(logicModel, logicModelItem, false);
		}

		// calcItems must be non-null here, unlike in getOptionItems, which accepts null; the XML
		// parser always passes a list, which may be empty.
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			}
		}
	}

	@Override
	public boolean hasLocalizedOptions() {
		return false;
	}

	/**
	 * Parses an option element: every child must be a CalcItem, and the attributes give the value
	 * class, a fixed value or a reference, and the texts.
	 */
	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<CalcItem> calcItems = new ArrayList<>();

			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					@NonNull ElementParser parser = factory.getParser(subElementName);

					@NonNull ClassObjectPair cop = parser.parse(subElement, factory);

					Object ref = cop.getObject();

					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// Defaults to Long. A class name that cannot be loaded fails the parse.
			Class<?> clazz = Long.class;
			if (element.getAttributeValue("class") != null) {
				try {
					clazz = Class.forName(element.getAttributeValue("class"));
				} catch (ClassNotFoundException cnfe) {
					throw new ElementParserException(cnfe);
				}
			}

			Object value = null;
			// A fixed value is converted at parse time with the same String constructor used in
			// reference mode; any failure, such as "abc" for Long, becomes an
			// ElementParserException.
			if (element.getAttribute("value") != null) {
				String sValue = element.getAttributeValue("value");

				try {
					Constructor<?> constructor = clazz.getConstructor(String.class);
					value = constructor.newInstance(sValue);
				} catch (Exception t) {
					throw new ElementParserException(t);
				}
			}

			RelRef ref = null;
			if (element.getAttribute("ref") != null) {
				ref = new RelRef(element.getAttributeValue("ref"));
			}
			boolean useRefForText = false;
			if (element.getAttributeValue("useRefForText") != null) {
				useRefForText = Boolean.valueOf(element.getAttributeValue("useRefForText"));
			}

			// Falls back to the id attribute when no text is given.
			String text = element.getAttributeValue("text");
			if (text == null) {
				text = element.getAttributeValue("id");
			}
			String shortText = element.getAttributeValue("shortText");

			// Defaults to true when absent, unlike useRefForText, which defaults to false.
			boolean toBeTranslated = true;
			if (element.getAttribute("toBeTranslated") != null) {
				toBeTranslated = Boolean.valueOf(element.getAttributeValue("toBeTranslated"));
			}

			SimpleOptionItem result;
			// When ref is present, reference mode is chosen and any value attribute is parsed but
			// ignored; when neither is given, parsing fails.
			if (ref == null) {
				if (value == null) {
					throw new ElementParserException("neither value nor ref given for option: " + element.getAttributeValue("id"));
				}
				OptionItemDTO optionItemDTO = new OptionItemDTO(value, shortText, text, toBeTranslated);
				result = new SimpleOptionItem(optionItemDTO, calcItems);
			} else {
				result = new SimpleOptionItem(ref, clazz, shortText, text, toBeTranslated, useRefForText, calcItems);
			}

			return new ClassObjectPair(SimpleOptionItem.class, result);
		}
	}
}
