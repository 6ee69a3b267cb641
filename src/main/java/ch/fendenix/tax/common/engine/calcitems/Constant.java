/*
 * Pushes a constant that is either fixed when the XML is loaded or looked up by key on each
 * evaluation. A key is looked up in the "constants" table of a DataResource and converted with the
 * String constructor of the target class. An optional absRef1 reference supplies an argument for
 * selecting that table, which is why initializeReferences registers it. The XML factory picks the
 * class from a class attribute, else Double for a value containing '.', else Long.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant implements ComplexCalcItem {

	private static final Logger LOG = LoggerFactory.getLogger(Constant.class);

	/**
	 * Set only when no key is given; it is pushed unchanged on each evaluation.
	 */
	private final @Nullable Object value;

	private final @Nullable String key;

	/**
	 * The target type used to convert looked-up strings through its String constructor.
	 */
	private final @NonNull Class<?> clazz;

	/**
	 * Never null: the FAIL_DATA_RESOURCE placeholder stands in when no resource was given.
	 */
	private final @NonNull DataResource dataResource;

	// optional reference whose value is passed as argument when looking up the constants
	private final @Nullable Reference absRef1;

	public Constant(@Nullable Object value, @Nullable String key, @NonNull Class<?> clazz,
		@Nullable DataResource dataResource, @Nullable Reference absRef1) {
		// The XOR accepts exactly one of value and key; both null or both set throws.
		if (value == null ^ key == null) {
			this.value = value;
			this.key = key;
		} else {
			throw new IllegalArgumentException("Must give either value or key, actual: " + value + "/" + key);
		}
		this.clazz = Objects.requireNonNull(clazz);
		if ((key != null) && (dataResource == null)) {
			throw new IllegalArgumentException("Key requires a dataResource");
		}
		// A key demands a real resource, so the placeholder only backs instances with a fixed
		// value, and evaluateByKey is never run on those.
		this.dataResource = (dataResource != null ? dataResource : FAIL_DATA_RESOURCE);
		this.absRef1 = absRef1;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel,
		@NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		// Only with absRef1 does evaluation read another model item, so only then is a listener
		// registered.
		if (absRef1 != null) {
			absRef1.registerListenerOnReference(logicModel, logicModelItem, false);
		}
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {
		Object newValue;
		// The key path reads the resource again on each call, so its result can change with
		// absRef1's value.
		if (key != null) {
			newValue = evaluateByKey(model, stack, dataModelKey);
		} else {
			newValue = value;
		}
		stack.push(newValue);
	}

	private @Nullable Object evaluateByKey(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		Object arg1 = null;
		if (absRef1 != null) {
			// absRef1 is resolved against dataModelKey the same way AbsRef resolves names; a
			// missing item passes null as the argument.
			ModelItemDTO arg1Item = model.get(EngineUtil.mergeModelKey(absRef1.getName(), dataModelKey));
		 	arg1 = (arg1Item != null ? arg1Item.getValue() : null);
		}
		Map<?, ?> constantMap = dataResource.get("constants", arg1, null);
		// A missing table fails with a NullPointerException whose message names the key and the
		// argument.
		Map<?, ?> map = Objects.requireNonNull(constantMap,
			"Could not find constant value for: " + key + "/" + arg1);

		// Entries are cast to String; a non-String entry throws ClassCastException.
		String sValue = (String) constantMap.get(key);

		// A missing key is logged and null is returned, which evaluate still pushes so the stack
		// stays balanced.
		if (sValue == null) {
			LOG.error("key {} not found in constants.txt with arg: {}", key, arg1);
			// xml-stacks are inconsistent if we do not add a value on the stack
			return null;
		}
		// create object via relfection (depending on datatype of parameter)
		try {
			// Conversion needs a public constructor taking a String; for example Long with "1500"
			// gives 1500L. Any failure is logged and yields null.
			Constructor<?> constructor = clazz.getConstructor(String.class);
			Object valueByKey = constructor.newInstance(sValue);
			return valueByKey;
		} catch (Exception t) { //NOSONAR
			LOG.error("could not convert constant-value {} to given class {}", sValue, clazz, t);
			return null;
		}
	}

	/**
	 * Used by the XMLLoader to create this object from the XML source.
	 */
	public static class XMLFactory implements ElementParser {

		private final @Nullable DataResource dataResource;

		public XMLFactory(@Nullable DataResource dataResource) {
			this.dataResource = dataResource;
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {
			// Parameter aus der XML-Source auslesen
			String sValue = element.getAttributeValue("value");
			String sKey = element.getAttributeValue("key");
			// The check accepts exactly one of the two attributes; the error message reads the
			// name attribute of the parent element.
			if ((sValue == null) && (sKey == null) || (sValue != null) && (sKey != null)) {
				throw new ElementParserException("either value or key must be specified, concerns CalcItem "
					+ ((Element) Objects.requireNonNull(element.getParent())).getAttributeValue("name"));
			}
			Class<?> clazz;
			// For example value "0.5" with no class gives Double, "12" gives Long, and a key alone
			// gives Long.
			if (element.getAttributeValue("class") != null) {
				try {
					clazz = Class.forName(element.getAttributeValue("class"));
				} catch (ClassNotFoundException cnfe) {
					throw new ElementParserException(cnfe);
				}
			} else if ((sValue != null) && sValue.indexOf('.') != -1) {
				clazz = Double.class;
			} else {
				clazz = Long.class;
			}
			DataResource ds = null;
			Object value = null;
			if (sKey != null) {
				// Key constants are not parsed here. If this factory holds no resource, the
				// Constant constructor throws IllegalArgumentException rather than
				// ElementParserException.
				ds = dataResource;
			} else {
				try {
					// Date values must use the day.month.four-digit-year pattern and are read in
					// the configured time zone.
					if (Date.class.equals(clazz)) {
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
						sdf.setTimeZone(ApplicationConfig.TIMEZONE);
						value = sdf.parse(sValue);
					} else {
						Constructor<?> constructor = clazz.getConstructor(String.class);
						value = constructor.newInstance(sValue);
					}
				} catch (Exception t) { //NOSONAR
					// Any parse or reflection failure becomes an ElementParserException, so a bad
					// value stops loading instead of failing at evaluation.
					throw new ElementParserException(t);
				}
			}
			String absRef1Str = element.getAttributeValue("absRef1");
			Reference absRef1 = null;
			if (absRef1Str != null) {
				absRef1 = new Reference(absRef1Str, false);
			}
			return new ClassObjectPair(Constant.class, new Constant(value, sKey, clazz, ds, absRef1));
		}
	}

	/**
	 * The placeholder throws NotImplementedException for any lookup, naming the code and both
	 * arguments.
	 */
	private static final DataResource FAIL_DATA_RESOURCE = new DataResource() {
		@Override
		public @NonNull Map<?, ?> get(@NonNull String code, @Nullable Object arg1, @Nullable Object arg2) {
			throw new NotImplementedException("FailDataResource called: " + code + '/' + arg1 + '/' + arg2);
		}
	};
}
