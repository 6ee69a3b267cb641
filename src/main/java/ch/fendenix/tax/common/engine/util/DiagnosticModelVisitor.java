package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModelItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertFormItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertValueItem;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Form;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Item;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.SelectConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A visitor implementation that performs as a basic sanity checkker of the Engine's Logic Model, Wizard Display Model
 * and Expert Display Model.
 * <p>
 * The visitor collects statistics on Logic Model items and their display counterparts and performs a set of basic or
 * more advanced checks such as:
 * <p>
 * <ul>
 *   <li>Display model item references a non-existing Logic Model item</li>
 *   <li>There exist an edit field not bound to any Logic model item of type other than those explicitly ignored (such
 *   as a modulem or read-only field)</li>
 *   <li>There exist an editable logic model item not having a persistence key which is not explicitly allowed to do so
 *   (such as a modulem read-only field or a table row marker)</li>
 *   <li>Data converter's target type do not match (or irreconcilable with) the bound model item's java type</li>
 *   <li>An editable model item is bound to several data model items with equivalent java type of data converters (but
 *   maybe not with the same parameters)</li>
 * </ul>
 */
public class DiagnosticModelVisitor
	implements LogicModelVisitor, WizardModelVisitor, ExpertModelVisitor {

	private static final Logger LOG = LoggerFactory.getLogger(DiagnosticModelVisitor.class);

	private final List<String> debugs = new ArrayList<>();
	private final List<String> warnings = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	/**
	 * Keyed by logic model key. Insertion order is kept, so postProcess runs, and messages appear,
	 * in visit order. Because run() visits the logic model first, logic item keys come first.
	 */
	private final Map<String, ModelTuple> summaryMap = new LinkedHashMap<>();
	/**
	 * Holds every persistence key template seen by any item during one run, so duplicates are
	 * detected across items. It is filled even when duplicates are allowed.
	 */
	private final Set<String> pKeyTemplatesSet = new HashSet<>();
	private final boolean pKeyMandatoryForEditableItems;
	private final boolean duplicatePKeyForbidden;

	/**
	 * True only between start() and done(). Every accept method refuses to work outside that
	 * window.
	 */
	private boolean running;

	public DiagnosticModelVisitor() {
		this(false, false);
	}

	public DiagnosticModelVisitor(boolean pKeyMandatoryForEditableItems, boolean duplicatePKeyForbidden) {
		this.pKeyMandatoryForEditableItems = pKeyMandatoryForEditableItems;
		this.duplicatePKeyForbidden = duplicatePKeyForbidden;
	}

	/**
	 * Resets all results so one instance can be reused by run(). The getters return these same
	 * lists, so lists obtained from an earlier run are emptied here too.
	 */
	private void start() {
		debugs.clear();
		warnings.clear();
		errors.clear();
		summaryMap.clear();
		pKeyTemplatesSet.clear();
		running = true;
	}

	@Override
	public void accept(LogicModelItem item) {
		checkRunning();
		// A second logic item with the same name replaces the earlier one in the tuple.
		getOrCreateTuple(item.getName()).item = item;
	}

	@Override
	public void accept(WizardDisplayModelItem item) {
		checkRunning();
		if (item instanceof Item) {
			Item wizardItem = (Item)item;

			// The loop reuses the parameter to climb to the topmost parent, so only wizardItem
			// still refers to the visited item.
			WizardDisplayModelItem root = null;
			while ((item = item.getParent()) != null) {
				root = item;
			}
			String location = String.format("wizard form %s", ((Form)root).getName());

			DisplayItem displayItem =
				new DisplayItem(wizardItem.getRendererAndValidator(), wizardItem.getValueKey(), location);

			// Grouped by value key. A key with no logic item of that name leaves the tuple's item
			// null, which postProcess reports as an error.
			getOrCreateTuple(wizardItem.getValueKey()).displayItems.add(displayItem);
		}
	}

	@Override
	public void accept(ExpertDisplayModelItem item) {
		checkRunning();
		if (item instanceof ExpertValueItem) {
			ExpertValueItem expertItem = (ExpertValueItem)item;

			String location;
			// Starts at the item itself, so an item without a parent is its own root. A root that
			// is not an expert form gets the location "[N/A]".
			ExpertDisplayModelItem root = item;
			while ((item = item.getParent()) != null) {
				root = item;
			}
			if (root instanceof ExpertFormItem) {
				location = String.format("expert form %s", ((ExpertFormItem)root).getName());
			}
			else {
				location = "[N/A]";
			}

			DisplayItem displayItem =
				new DisplayItem(expertItem.getRendererAndInputValidator(), expertItem.getLogicModelItemName(), location);

			getOrCreateTuple(expertItem.getLogicModelItemName()).displayItems.add(displayItem);
		}
	}

	/**
	 * Executed for each logic model item.
	 * <p>
	 * Gathers all information about it and performs a set of sanity checks including coherence with bound display
	 * model items.
	 */
	private void postProcess(@Nullable LogicModelItem item, @NonNull List<DisplayItem> displayItems) {
		// A tuple is only created by a logic item or by at least one display item, so both can
		// never be absent.
		assert displayItems != null && (item != null || !displayItems.isEmpty());

		if (item == null) {
			for (DisplayItem displayItem : displayItems) {
				notifyError("%s bound to unknown model item: %s.", displayItem, displayItem.lmk);
			}
		}
		else if (!item.isReadonly() && !(item instanceof Module) && !(item instanceof LogicModelItem.TableItem)) {
			if (displayItems.isEmpty()) {
				notifyDebug("Logic model item %s is not referenced by any display item.", item.getName(), item.isReadonly());
			}

			List<String> pKeyTemplates = item.getPersistenceKeyTemplates();
			if (pKeyTemplates.isEmpty()) {
				if (pKeyMandatoryForEditableItems) {
					notifyError("Missing persistence key template for item: %s.", item.getName());
				}
				else {
					notifyDebug("Editable logic model item %s has no pKey defined.", item.getName());
				}
			}
			else {
				for (String pKeyTemplate : pKeyTemplates) {
					// add() returns false for a template already seen in this run, whether on
					// another item or earlier on the same item.
					if (!pKeyTemplatesSet.add(pKeyTemplate) && duplicatePKeyForbidden) {
						notifyError("Duplicated pKey found %s on item %s", pKeyTemplate, item.getName());
					}
				}
			}
		}

		checkConverters(item, displayItems);
	}

	/**
	 * Override to provide a dummy data model for Select LogicItem option items evaluation.
	 */
	@SuppressWarnings("MethodMayBeStatic")
	protected Map<String, ModelItemDTO> getDummyDataModel() {
		// Default is an empty model, so option items are evaluated without any data.
		return new HashMap<>();
	}

	/**
	 * Inspects the items returned by the {@link Select#getOptionItems(LogicModelItem.ProtectedMap, String)}
	 * method and returns the target type established. If the items are of mixed types (i.e. at least two items with value
	 * of two distinct classes) {@link Object} is returned. If no items are found, {@link Object} is returned as well.
	 */
	private @NonNull Class<?> inferSelectTargetType(Select item) {
		assert item != null;

		// Wrapped unmodifiable so that evaluating option items cannot alter the dummy model.
		LogicModelItem.ProtectedMap dummyDataModel =
			new LogicModelItem.ProtectedMap(Collections.unmodifiableMap(getDummyDataModel()), true);
		String rowDMK = "90000";
		// Every '#' row placeholder gets the same row index, e.g. "a.#.b" becomes "a.90000.b".
		String dmk = item.getNameWithTableIndexShapes().replaceAll("#", rowDMK);

		OptionItemsDTO optItems = item.getOptionItems(dummyDataModel, dmk);

		Set<String> languages = optItems.getLanguageCodes();
		if (languages.isEmpty()) {
			// With no language codes, the options are read once with a null language.
			languages = Collections.singleton(null);
		}

		Class<?> targetType = null;
		for (String language : languages) {
			for (OptionItemDTO optItem : optItems.getOptionItems(language).values()) {
				Object value = optItem.getValue();
				if (value == null) {
					continue;
				}
				Class<?> valueType = value.getClass();

				if (targetType == null) {
					targetType = valueType;
				}
				else if (!targetType.equals(valueType)) {
					notifyWarning("Select item %s has mixed value type.", item.getName());
					return Object.class;
				}
			}
		}

		if (targetType == null) {
			notifyWarning("No value found for select item %s.", item.getName());
			targetType = Object.class;
		}

		return targetType;
	}

	/**
	 * Check the type of the converters defined along the display items bound to the given logic model item.
	 */
	@SuppressWarnings({"SimplifiableIfStatement", "CollectionsContainsCanBeUsed"})
	private void checkConverters(@Nullable LogicModelItem item, @NonNull List<DisplayItem> displayItems) {
		assert displayItems != null && (item != null || !displayItems.isEmpty());

		// Display items grouped by resolved target type. More than one key means the item is bound
		// through converters of different types.
		Map<Class<?>, List<DisplayItem>> targetTypes = new HashMap<>();

		Class<?> selectTargetType;
		if (item instanceof Select) {
			selectTargetType = inferSelectTargetType((Select)item);
		}
		else {
			selectTargetType = null;
		}

		Class<?> expectedType = getLogicItemExpectedType(item);

		for (DisplayItem displayItem : displayItems) {
			Class<?> targetType = null;

			AbstractConverter<?> converter = displayItem.converter;

			// A select converter takes the type inferred from the Select's option values instead
			// of its own target type. For a non-Select item this is null, and it falls back to
			// converter.getTargetType().
			if (converter instanceof SelectConverter) {
				if (selectTargetType == null) {
					notifyWarning("%s: select converter bound to non-Select item.", displayItem);
				}
				targetType = selectTargetType;
			}
			else if (selectTargetType != null) {
				notifyDebug("%s: select item with custom converter.", displayItem);
			}

			if (targetType == null) {
				targetType = converter.getTargetType();
			}

			if (targetType == null) {
				notifyWarning("%s: converter do not define a target type.", converter);
				continue;
			}

			// A converter target that is a subtype passes, e.g. expected Number accepts Integer. A
			// mismatch is an error only for editable items and a debug entry for read-only ones.
			if (expectedType != null && !expectedType.isAssignableFrom(targetType)) {
				String msg = "%s: expected type (%s) does not match converter target type (%s).";
				Object[] fmt = { displayItem, expectedType, targetType };
				if (!item.isReadonly()) {
					notifyError(msg, fmt);
				}
				else {
					notifyDebug(msg, fmt);
				}
			}

			List<DisplayItem> sameTypeItems = targetTypes.get(targetType);
			if (sameTypeItems == null) {
				sameTypeItems = new ArrayList<>();
				targetTypes.put(targetType, sameTypeItems);
			}
			sameTypeItems.add(displayItem);
		}

		if (targetTypes.size() > 1) {
			String itemName = item != null ? item.getName() : displayItems.get(0).lmk;
			StringBuilder sb = new StringBuilder("Several target type possible for item " + itemName + ":\n");
			for (Map.Entry<Class<?>, List<DisplayItem>> entry : targetTypes.entrySet()) {
				sb.append("\t- ").append(entry.getKey()).append(":\n");
				for (DisplayItem displayItem : entry.getValue()) {
					sb.append("\t\t").append(displayItem).append("\n");
				}
			}
			notifyWarning(sb.toString());
		}
	}

	/**
	 * Override to provide coherence checkings with expected types defined in the model.
	 */
	@SuppressWarnings("MethodMayBeStatic")
	protected @Nullable Class<?> getLogicItemExpectedType(@NonNull LogicModelItem item) {
		// Returning null turns off the expected-type comparison in checkConverters.
		return null;
	}

	private void done() {
		// Runs only after all three models were visited, so each tuple holds its logic item and
		// every bound display item.
		for (ModelTuple tuple : summaryMap.values()) {
			postProcess(tuple.item, tuple.displayItems);
		}
		running = false;
	}

	private ModelTuple getOrCreateTuple(String lmk) {
		assert lmk != null;
		ModelTuple tuple = summaryMap.get(lmk);
		if (tuple == null) {
			tuple = new ModelTuple();
			summaryMap.put(lmk, tuple);
		}
		return tuple;
	}

	protected void notifyDebug(String warning, Object... fmt) {
		if (warning == null) {
			throw new NullPointerException("Debug statement cannot be null.");
		}

		// Formatted immediately with String.format, so the argument count must match the
		// placeholders.
		debugs.add(String.format(warning, fmt));
	}

	protected void notifyWarning(String warning, Object... fmt) {
		if (warning == null) {
			throw new NullPointerException("Warning statement cannot be null.");
		}

		warnings.add(String.format(warning, fmt));
	}

	protected void notifyError(String error, Object... fmt) {
		if (error == null) {
			throw new NullPointerException("Error statement cannot be null.");
		}

		errors.add(String.format(error, fmt));
	}

	public List<String> getDebugs() {
		return debugs;
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Logs errors and warnings on the logger.
	 */
	public void log() {
		if (!debugs.isEmpty()) {
			LOG.debug("{} debug statement(s) encountered while visiting the model: {}", debugs.size(), toString(debugs));
		}

		if (!warnings.isEmpty()) {
			LOG.warn("{} warning(s) encountered while visiting the model: {}", warnings.size(), toString(warnings));
		}

		if (!errors.isEmpty()) {
			LOG.error("{} error(s) encountered while visiting the model: {}", errors.size(), toString(errors));
		}
	}

	/**
	 * Runs the visitors on the given engine.
	 */
	public void run(@NonNull Engine engine) {
		if (engine == null) {
			throw new NullPointerException("Engine cannot be null.");
		}
		start();
		// Visiting order fixes the order of summaryMap and hence of the reported messages. All
		// checks run afterwards in done().
		engine.visit((LogicModelVisitor)this);
		engine.visit((WizardModelVisitor)this);
		engine.visit((ExpertModelVisitor)this);
		done();
	}

	private String toString(List<String> statements) {
		assert statements != null && !statements.isEmpty();
		// E.g. ["a", "b"] becomes "\n- a\n- b". Callers only pass non-empty lists.
		return "\n- " + StringUtils.join(statements, "\n- ");
	}

	private static class ModelTuple {
		/**
		 * Null when only display items reference this key.
		 */
		LogicModelItem item;
		final List<DisplayItem> displayItems = new ArrayList<>();
	}

	private static final class DisplayItem {
		final AbstractConverter<?> converter;
		final String lmk;
		final String location;

		private DisplayItem(AbstractConverter<?> converter, String lmk, String location) {
			assert converter != null && lmk != null && location != null;
			this.converter = converter;
			this.lmk = lmk;
			this.location = location;
		}

		@Override
		public String toString() {
			return "[lmk=" + lmk + ", location=" + location + ", converter=" + converter + "]";
		}
	}

	private void checkRunning() {
		if (!running) {
			throw new IllegalStateException("Direct invocation of the visitor is forbidden, use run() instead.");
		}
	}
}
