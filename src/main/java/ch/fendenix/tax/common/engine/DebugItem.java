package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Iterator;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DebugItem for use while developing tax-engine logic xml.<br>
 * <br>
 * {@link #evaluate(LogicModelItem.ProtectedMap, FastStack, String)} logs the current {@link FastStack} and the
 * contents of a {@link ModelItemDTO} from the dataModel.<br>
 * <br>
 * Use by including in tax-engine xml logic.<br>
 */
public class DebugItem implements CalcItem, Validator {

	private static final Logger LOG = LoggerFactory.getLogger(DebugItem.class);

	/**
	 * Set only by initializeReferences; validate dereferences it, so that call must come first.
	 */
	private LogicModelItem lmi = null;

	private final String evaluate;
	private final boolean clearStack;
	private final boolean singleItem;
	private final String message;

	/**
	 * Log the item <tt>evaluate</tt> in the datamodel: its value, state and touched - separated by space.
	 *
	 * @param evaluate the (optional) model key of the ModelItemDTO whose value, state and touched attributes are logged
	 * @param clearStack if true the stack will be cleared
	 * @param singleItem if true log only the top stack value
	 * @param message optional message to include with the stack values
	 */
	public DebugItem(String evaluate, boolean clearStack, boolean singleItem, String message) {
		super();
		this.evaluate = evaluate;
		this.clearStack = clearStack;
		this.singleItem = singleItem;
		this.message = message;
	}

	/**
	 * Safely clears a {@link FastStack} of the current contents of <tt>stack</tt>.<br>
	 */
	private static void doClearStack(FastStack stack) {
		while (!stack.isEmpty()) {
			stack.pop();
		}
	}

	@Override
	public void evaluate(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		final @NonNull FastStack stack,
		final @NonNull String dataModelKey) {
		final StringBuilder sb = new StringBuilder();
		sb.append(">>> DebugItem::evaluate(dataModel, stack, dataModelKey=").append(dataModelKey).append(")\n");
		sb.append("    stack: ");
		// Iterates without popping, so the stack is left intact unless clearStack is set.
		for (final Iterator<Object> i = stack.iterator(); i.hasNext();) {
			final Object o = i.next();
			// The optional message is prefixed to every logged stack item, not once per line.
			sb.append(message==null ? "" : message).append(o).append(" (").append(o == null ? "null" : o.getClass().getName()).append(')');
			// Stops after the first item the iterator yields.
			if (singleItem) {
				break;
			}
			if (i.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append('\n');
		logicModelItemEvaluation(dataModel, dataModelKey, sb);
		LOG.info(sb.toString());
		if (clearStack) {
			doClearStack(stack);
		}
	}

	@Override
	public void initializeReferences(
		final @NonNull Map<String, LogicModelItem> logicModel,
		final @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		this.lmi = logicModelItem;
	}

	@Override
	public @NonNull ModelItemDTO validate(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO) {
		final StringBuilder sb = new StringBuilder();
		sb.append(">>> DebugItem::validate(dataModel, dataModelKey=").append(dataModelKey).append(", modelItemDTO)\n");
		sb.append("    LogicModelItem: ").append(lmi.getName()).append(" (").append(lmi.getClass().getName()).append(")\n");
		sb.append("    modelItemDTO: ");
		if (modelItemDTO == null) {
			sb.append("null");
		} else {
			final Object value = modelItemDTO.getValue();
			sb.append("value=").append(value).append('(').append(value == null ? "null" : value.getClass().getName()).append(')').append(" state=").append(modelItemDTO.getState()).append(" touched=").append(modelItemDTO.isTouched());
		}
		sb.append('\n');
		logicModelItemEvaluation(dataModel, dataModelKey, sb);
		LOG.info(sb.toString());
		// Returns the item unchanged, so inserting this validator does not alter validation
		// results.
		return modelItemDTO;
	}

	/**
	 * Append log info on evaluated logicModelItem.<br>
	 * Log info: value, state and touched of the related {@link ModelItemDTO}.<br>
	 * adds nothing, if <tt>evaluate</tt> was/is not set.<br>
	 *
	 * @param dataModel input dataModel
	 * @param dataModelKey starting dataModel for the evaluation of this logicModelItem
	 * @param sb destination to append to.
	 */
	private void logicModelItemEvaluation(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final StringBuilder sb) {
		if (evaluate != null) {
			sb.append("    evaluation of ").append(evaluate).append(": ");
			// The configured key is merged with the current dataModelKey, so relative keys resolve
			// against the item being evaluated.
			final ModelItemDTO modelItemDTO = dataModel.get(EngineUtil.mergeModelKey(evaluate, dataModelKey));
			if (modelItemDTO == null)
				sb.append("null");
			else
				sb.append("value=").append(modelItemDTO.getValue()).append(" state=").append(modelItemDTO.getState()).append(" touched=").append(modelItemDTO.isTouched());
			sb.append('\n');
		}
	}

	/**
	 * A factory for creating {@link DebugItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element e,
			@NonNull ParserFactory factory) throws ElementParserException {

			return new ClassObjectPair(DebugItem.class, new DebugItem(
				e.getAttributeValue("evaluate"),
				Boolean.parseBoolean(e.getAttributeValue("clearStack")),
				Boolean.parseBoolean(e.getAttributeValue("single")),
				e.getAttributeValue("msg")));
		}
	}
}
