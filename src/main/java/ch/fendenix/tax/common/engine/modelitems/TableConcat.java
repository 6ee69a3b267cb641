/*
 * Keeps a read-only text that joins the values of a referenced item with a separator and edits it
 * step by step. The XML factory accepts only validator children and builds the Reference from the
 * ref attribute. additionalInitializeReferences registers this item through that Reference;
 * dataChanged then removes the old value as a whole entry and appends the new one, writing through
 * the superclass setValue because this class ignores outside writes.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TableConcat extends LogicModelItem {

	public static class XMLFactory implements ElementParser {

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			final List<Validator> validators = new ArrayList<>();

			// Lade die Kinder
			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					if (ref instanceof Validator) {
						validators.add((Validator) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException(
						"could not locate parser for "
							+ subElement.getName(), pnre);
				}
			}

			TableConcat result = new TableConcat(
				element.getAttributeValue("name"),
				element.getAttributeValue("pKey"),
				new Reference(element.getAttributeValue("ref"), true),
				element.getAttributeValue("separator"));

			for (Object validator : validators) {
				result.addValidator((Validator) validator);
			}

			return new ClassObjectPair(TableConcat.class, result);
		}

	}

	private final Reference relRef;
	private final String separator;

	public TableConcat(String name, String persistenceKeyTemplate, Reference relRef, String separator) {
		super(name, null, persistenceKeyTemplate, true, "false", false, false, new SimpleValuePersistenceHint());
		this.relRef = relRef;
		// A null separator becomes empty, which findWholeValue and dataChanged test for.
		this.separator = separator == null ? "" : separator;
	}

	@Override
	public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		this.relRef.registerListenerOnReference(logicModel, this, true);
	}

	@Override
	public void setValue(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// not allowed to change value
	}

	@Override
	public void dataChanged(
		@NonNull ProtectedMap dataModel, @NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Works on the stored text instead of rebuilding it from all referenced values, so a
		// changed entry moves to the end.
		String mergedKey = EngineUtil.mergeModelKey(getName(), dataModelKey);
		// do not handle dataChanged events that were caused by this table
		if (changedEventsOnlyOutsideOfThisTable != null
			&& mergedKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}
		final ModelItemDTO oldSum = dataModel.get(mergedKey);
		final StringBuilder result = new StringBuilder();
		if (oldSum != null && oldSum.getValue() != null) {
			result.append(oldSum.getValue().toString());
		}

		// Remove the old value together with a leading or preceding separator

		if (oldValue != null && oldValue.getValue() != null) {
			// Only the first occurrence of the old value that stands as a whole entry is removed. If it
			// is not found, pos is -1 and nothing, not even a separator, is deleted.
			String old = oldValue.getValue().toString();

			// Find the position to delete
			int pos = findWholeValue(result.toString(), old);

			// Delete the old value
			if (pos > -1) {
				result.delete(pos, pos + old.length());
			}

			// eliminate a leading or preceding separator
			if (!separator.isEmpty()) {

				// Example with separator "," on "a,b,c": removing b at pos 2 leaves "a,,c" and the
				// separator before pos is cut, giving "a,c"; removing a at pos 0 leaves ",b,c" and
				// the leading one is cut, giving "b,c".
				if ((pos == 0 && result.length() >= separator.length())) {
					// leading separator
					result.delete(0, separator.length());
				} else if ((pos - separator.length()) > -1) {
					result.delete(pos - separator.length(), pos);
				}

			}
		}

		// Append the new value to the sum if there are parts available
		if (newValue != null && newValue.getValue() != null) {
			// No separator before the first entry: appending x to an empty text gives x, to "a"
			// gives "a,x".
			if (result.length() > 0 && !separator.isEmpty()) {
				result.append(this.separator);
			}
			result.append(newValue.getValue().toString());
		}
		// mergedKey goes to the superclass write as the data-model key, since this class's own
		// setValue discards writes.
		super.setValue(dataModel, mergedKey, new ModelItemDTO(result.toString()), changedEventsOnlyOutsideOfThisTable);
	}

	/**
	 * Returns the index of old where it is bounded by the separator or the text's ends, or -1;
	 * with an empty separator it is plain indexOf. Example with ",": in "ab,b" old b is found at 1
	 * but preceded by a, so the search goes on and returns 3.
	 */
	private int findWholeValue(String joined, String old) {
		int pos = joined.indexOf(old);
		while (pos > -1 && !separator.isEmpty()) {
			int end = pos + old.length();
			if ((pos == 0 || joined.startsWith(separator, pos - separator.length()))
				&& (end == joined.length() || joined.startsWith(separator, end))) {
				return pos;
			}
			// The search resumes one past the rejected match, so overlapping candidates are also
			// tried.
			pos = pos < joined.length() ? joined.indexOf(old, pos + 1) : -1;
		}
		return pos;
	}
}
