package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.presentation.common.Mode;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Names one form to print: an expert navigation access key (Mode.EXPERT) or a wizard key
 * (Mode.WIZARD). Immutable.
 */
public final class FormKey {

	private final @NonNull String key;
	private final @NonNull Mode type;

	public FormKey(final @NonNull String key, final @NonNull Mode type) {
		this.key = Objects.requireNonNull(key, "Key cannot be null.");
		this.type = Objects.requireNonNull(type, "Type cannot be null.");
	}

	public @NonNull String getKey() {
		return key;
	}

	public @NonNull Mode getType() {
		return type;
	}
}
