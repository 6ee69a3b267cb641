package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.modelitems.Table;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.Contract;

/**
 * LogicModelKey
 */
public final class LMK implements Serializable, Comparable<LMK> {
	
	private static final long serialVersionUID = -1738340904209186520L;
	
	public static final String PART_SEPARATOR = ".";
	/**
	 * String.split takes a regex, so the dot must be escaped.
	 */
	private static final String SEPARATOR_SPLITTER = "\\" + PART_SEPARATOR;
	/**
	 * Each part starts with a letter followed by word characters. "a.b1_c" matches; "1a", ".a" and
	 * "a..b" do not.
	 */
	private static final Pattern LMK_PART_PATTERN = Pattern.compile("^\\p{Alpha}\\w*$");
	private static final Pattern LMK_PATTERN = Pattern.compile("^\\p{Alpha}\\w*(\\" + PART_SEPARATOR + "\\p{Alpha}\\w*)*$");
	
	// --- Fields
	
	private final @NonNull String externalForm;
	private final @NonNull String[] parts;
	
	
	// --- c'tors
	
	/**
	 * parse an lmk from external form. Must match the pattern for lmk
	 */
	public LMK(@NonNull final String lmk) {
		Objects.requireNonNull(lmk);
		if (!LMK_PATTERN.matcher(lmk).matches()) {
			throw new IllegalArgumentException("Not a valid LMK: >" + lmk + "<");
		}
		this.externalForm = lmk;
		this.parts = lmk.split(SEPARATOR_SPLITTER);
	}
	
	/**
	 * Skips pattern validation. Callers pass parts taken from an already valid LMK, and the array
	 * is kept without a copy.
	 */
	private LMK(@NonNull final String[] parts) {
		this.externalForm = toExternalForm(Objects.requireNonNull(parts));
		this.parts = Objects.requireNonNull(parts);
	}
	
	
	// --- factories
	
	
	@Contract("null -> null; !null -> !null")
	public static @Nullable LMK parse(@Nullable String lmk) {
		if (lmk == null) {
			return null;
		}
		return new LMK(lmk);
	}
	
	public static @NonNull LMK fromLogicModelItem(@NonNull final LogicModelItem lmi){
		return LMK.parse(lmi.getName());
	}
	
	
	// --- conversions
	
	@NonNull String[] getParts() {
		// Returns a copy so callers cannot alter this LMK's parts.
		return Arrays.copyOf(parts, parts.length);
	}
	
	public static @NonNull String toExternalForm(@NonNull String[] parts) {
		return StringUtils.join(parts, PART_SEPARATOR);
	}
	
	public @NonNull String toExternalForm() {
		return externalForm;
	}
	
	@Override
	public @NonNull String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(externalForm)
				.build();
	}
	
	
	// --- helpers

	private static boolean partsMatch(@NonNull String[] thisParts, String[] otherParts, int depth) {
		// A depth of 0 matches anything; sameParent relies on this when both keys are top-level.
		if (depth <= 0) {
			return true;
		}
		if ((thisParts.length < depth) || (otherParts.length < depth)) {
			return false;
		}
		for (int i = 0; i < depth; i++) {
			if (!thisParts[i].equals(otherParts[i])) {
				return false;
			}
		}
		return true;
	}
	
	
	// --- object implementation
	
	@Override
	public int compareTo(@NonNull LMK lmk) {
		// Orders by external form, e.g. "a.b" before "a.c". This agrees with equals.
		return externalForm.compareTo(lmk.externalForm);
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || getClass() != obj.getClass()) {
			return false;
		}
		final LMK other = (LMK) obj;
		return externalForm.equals(other.externalForm);
	}

	@Override
	public int hashCode() {
		return externalForm.hashCode();
	}
	
	
	// --- LMK operations

	/**
	 * Determines if another LMK lies "inside" of this one.
	 * 
	 * This means if other has this LMK as a prefix.
	 * 
	 * @param other The other LMK that might be inside
	 * @return true if inside
	 */
	public boolean contains(@NonNull LMK other) {

		// Must be strictly longer, so an LMK never contains itself. "a.b" contains "a.b.c", but
		// not "a.bc", because whole parts are compared.
		return 	(other.parts.length > this.parts.length) &&
				partsMatch(this.parts, other.parts, this.parts.length);
	}
	
	/**
	 * Determines if this LMK is equal to another one except for the last part.
	 * 
	 * @param other The other LMK to compare with
	 * @return true if the LMKs are equal except for the last part
	 */
	public boolean sameParent(@NonNull LMK other) {
		// Any two top-level LMKs have the same parent.
		return 	(this.parts.length == other.parts.length) &&
				partsMatch(this.parts, other.parts, this.parts.length-1);
	}
	
	/**
	 * Appends the part to this LMK.
	 * The part must follow the LMK-Pattern rules.
	 * 
	 * @param part The part to append
	 * @return A new LMK as specified
	 */
	public @NonNull LMK append(@NonNull String part) {
		if (!LMK_PART_PATTERN.matcher(part).matches()) {
			throw new IllegalArgumentException("Not a valid LMK part: " + part + " (LMK: " + this.toExternalForm() + ")");
		}
		// Goes through the public constructor, which checks the whole key again.
		return new LMK(externalForm + PART_SEPARATOR + part);
	}

	/**
	 * Determines whether this is a top-level LMK, i.e. consists of one part only.
	 * 
	 * @return true if top-level
	 */
	public boolean isToplevel() {
		return this.parts.length == 1;
	}
	
	/**
	 * Extracts the parent LMK of this one.
	 * 
	 * If this LMK consists of a single part, the IllegalStateException will be thrown.
	 * 
	 * @return the parent LMK of this LMK
	 */
	public LMK getParent() {
		// Top-level LMKs have no parent, hence the exception.
		if (isToplevel()) {
			throw new IllegalStateException("Cannot get parent of root");
		}
		final String[] parentParts = Arrays.copyOf(this.parts, this.parts.length -1);
		return new LMK(parentParts);
	}
	
	/**
	 * Determines, if the specified LMK lies in a table and if so returns the enclosing table
	 *
	 * @param logicModel the logic model
	 * @return an Optional of the enclosing Table, if any
	 */
	@SuppressWarnings("WeakerAccess")
	public @NonNull Optional<Table> findContainingTable(@NonNull Map<String, LogicModelItem> logicModel) {

		final LogicModelItem lmi = logicModel.get(toExternalForm());
		if (lmi == null) {
			return Optional.empty();
		}

		return lmi.findContainingTable();
	}
	
	/**
	 * Converts this LMK into a top-level DMK.
	 * 
	 * @return A top-level DMK corresponding to this LMK
	 */
	public @NonNull DMK toRootlevelDMK() {
		return DMK.parse(toExternalForm());
	}
}
