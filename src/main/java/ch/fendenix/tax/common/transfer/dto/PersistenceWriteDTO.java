/*
 * Immutable record of one persistence write: an optional persistence key, an optional item value
 * and a required persistence hint.
 */
package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.engine.persistence.PersistenceHint;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PersistenceWriteDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final String persistenceKey;

	@Nullable
	private final ModelItemDTO itemValue;

	private final PersistenceHint persistenceHint;

	public PersistenceWriteDTO(@Nullable String persistenceKey, @Nullable ModelItemDTO itemValue, PersistenceHint persistenceHint) {
		this.persistenceKey = persistenceKey;
		this.itemValue = itemValue;
		// The hint is the only required part: a null hint fails here with NullPointerException, so
		// getPersistenceHint can promise a non-null result.
		this.persistenceHint = Objects.requireNonNull(persistenceHint);
	}

	@Nullable
	public String getPersistenceKey() {
		return persistenceKey;
	}

	@Nullable
	public ModelItemDTO getItemValue() {
		return itemValue;
	}

	@NonNull
	public PersistenceHint getPersistenceHint() {
		return persistenceHint;
	}

	/**
	 * Prints key and value only; the hint is left out of the text.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("pKey", persistenceKey)
			.append("value", itemValue)
			.build();
	}
}
