package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A message of a model item: the message key, an optional argument and the message type
 * (2 warning, 4 error). Equal by value, as messages are kept unique in sets.
 */
public class MessageItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String key;

	@Nullable
	private final Object value;

	private final int type;

	public MessageItemDTO(@Nullable String key, @Nullable Object value, int type) {
		this.key = key;
		this.value = value;
		this.type = type;
	}

	@Nullable
	public String getKey() {
		return key;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MessageItemDTO)) {
			return false;
		}
		MessageItemDTO other = (MessageItemDTO) obj;
		return type == other.type && Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value, type);
	}

	@Override
	public String toString() {
		return "MessageItemDTO[" + key + ", " + value + ", " + type + "]";
	}
}
