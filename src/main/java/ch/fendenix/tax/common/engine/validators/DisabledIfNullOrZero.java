/*
 * Disables a field whose own value is missing or zero, without evaluating calc items or reading
 * other fields of the data model. Because it depends on nothing else, it registers no references,
 * offers no preselection reference and reports false as its boolean expression. The nested
 * XMLFactory ignores the element's content and attributes and builds a new instance for each
 * element.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.PreselectionValidator;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DisabledIfNullOrZero implements Validator, PreselectionValidator {

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;
		Object value = result.getValue();
		// The check uses the item's own value, not the data model. A value must be null or a
		// Number, because anything else throws ClassCastException here. Only a value equal to
		// zero disables the field, so 0.7 keeps it enabled.
		if (value == null || ((Number) value).doubleValue() == 0) {
			// Example: a value of 0 or 0.0 yields a DTO in the disabled state, while 5 returns the
			// original DTO unchanged.
			result = result.clone(ModelItemDTO.STATE_DISABLED);
		}
		return result;
	}

	@Override
	public Reference getPreselectItemReference() {
		// No single referenced item drives this validator, so preselection has nothing to point
		// at.
		return null;
	}

	@Override
	public boolean getBooleanExpression() {
		return false;
	}

	/**
	 * Nothing to register, since validate looks only at the item's own value.
	 */
	@Override
	public void initializeReferences(@NonNull final Map<String, LogicModelItem> logicModel,
									 @NonNull final LogicModelItem logicModelItem) throws InvalidModelException {
		// Empty
	}

	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			final DisabledIfNullOrZero result = new DisabledIfNullOrZero();
			return new ClassObjectPair(DisabledIfNullOrZero.class, result);
		}
	}

}
