package ch.fendenix.tax.common.presentation.common.util;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Carries what is shown to the user: a message key with its arguments, and a short form of both.
 * Keys are looked up in the resources; null means there is no such message.
 */
public interface UserMessageHolder {

	@Nullable
	String getShortMessageKey();

	@Nullable
	Object[] getShortMessageArgs();

	@Nullable
	String getMessageKey();

	@Nullable
	Object[] getMessageArgs();

}
