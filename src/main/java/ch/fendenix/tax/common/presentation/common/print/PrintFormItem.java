package ch.fendenix.tax.common.presentation.common.print;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The expert form printed in a batch, named by its access key.
 */
public class PrintFormItem {

	private final @NonNull String accessKey;

	public PrintFormItem(@NonNull String accessKey) {
		this.accessKey = Objects.requireNonNull(accessKey, "Access key cannot be null.");
	}

	public @NonNull String getAccessKey() {
		return accessKey;
	}
}
