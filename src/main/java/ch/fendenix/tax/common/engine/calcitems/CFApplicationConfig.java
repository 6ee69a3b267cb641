/*
 * Reads a configuration key from the stack, looks it up in ApplicationConfig and pushes the
 * trimmed entry. A missing key, a missing entry and an entry that is only whitespace all push
 * null.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.engine.util.StackUtil;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This Calculation Item reads the String-parameter forwarding calculation to {@link ApplicationConfig#getString(String)}.
 */
public class CFApplicationConfig implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		String key = StackUtil.getString(stack);
		if (key == null) {
			stack.push(null);
		} else {
			String entry = ApplicationConfig.getInstance().getString(key);
			if (entry != null) {
				entry = entry.trim();
				// A blank entry becomes null, so a blank setting behaves like a missing one.
				if (entry.isEmpty()) {
					entry = null;
				}
			}
			stack.push(entry);
		}
	}
}
