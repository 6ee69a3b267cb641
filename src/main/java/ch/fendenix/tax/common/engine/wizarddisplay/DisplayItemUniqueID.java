/*
 * Identifies a display item by form name and local id, joined with "_" into one id string that
 * alone drives equality, hashing and toString. Instances never change; appendLocal builds a new
 * one instead.
 */
package ch.fendenix.tax.common.engine.wizarddisplay;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DisplayItemUniqueID implements Serializable, Cloneable {

	private static final long serialVersionUID = -3582471180526322474L;

	public static final String PART_SEPARATOR = "_";

	@NonNull
	private final String formName;
	@NonNull
	private final String localId;
	@NonNull
	private final String id;

	public DisplayItemUniqueID(@NonNull final String formName, @NonNull final String localId) {
		Validate.notEmpty(formName);
		Validate.notEmpty(localId);
		this.formName = formName;
		this.localId = localId;
		// The id is built once here, e.g. form "A" and local "7" give "A_7"; any two instances
		// whose joined strings match compare equal.
		this.id = formName + PART_SEPARATOR + localId;
	}

	public DisplayItemUniqueID(@NonNull final String formName, final long localId) {
		// The number becomes its decimal text, e.g. 42 gives "42", then passes the same non-empty
		// checks.
		this(formName, String.valueOf(localId));

	}

	@NonNull
	public String getFormName() {
		return formName;
	}

	@NonNull
	public String getLocalId() {
		return localId;
	}

	@NonNull
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DisplayItemUniqueID that = (DisplayItemUniqueID) o;
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	protected DisplayItemUniqueID clone() throws CloneNotSupportedException {
		// All fields are final Strings, so the shallow copy can share them.
		return (DisplayItemUniqueID) super.clone();
	}

	public DisplayItemUniqueID appendLocal(@NonNull String additionalLocalId) {
		Validate.notEmpty(additionalLocalId);
		// The suffix is appended without a separator, e.g. local "7" plus "b" gives id "A_7b".
		return new DisplayItemUniqueID(formName, localId + additionalLocalId);
	}
}
