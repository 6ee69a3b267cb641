package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One option of a select item: the stored value, a short and a long text; with resourceKey set the
 * texts are translation keys, otherwise they are shown literally.
 */
public class OptionItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final Object value;

	@Nullable
	private final String shortText;

	@Nullable
	private final String text;

	private final boolean resourceKey;

	public OptionItemDTO(@Nullable Object value, @Nullable String shortText, @Nullable String text, boolean resourceKey) {
		this.value = value;
		this.shortText = shortText;
		this.text = text;
		this.resourceKey = resourceKey;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Nullable
	public String getShortText() {
		return shortText;
	}

	@Nullable
	public String getText() {
		return text;
	}

	public boolean isResourceKey() {
		return resourceKey;
	}
}
