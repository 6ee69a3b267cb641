package ch.fendenix.tax.common.engine;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A validator whose outcome depends on a single preselection item (a bool or select). The expert update
 * preprocessor uses it to enable the dependant items together with their preselection item.
 */
public interface PreselectionValidator {

	/**
	 * @return the reference to the preselection item, or null if the validator does not depend on a single item
	 */
	@Nullable
	Reference getPreselectItemReference();

	/**
	 * @return the boolean value of the expression under which the validator applies
	 */
	boolean getBooleanExpression();
}
