/*
 * Reads typed values out of a data model map keyed by string. getValue looks up the item, returns
 * null when the key, item or value is absent, and checks the value's runtime class against the
 * requested one; getRequiredValue calls it and turns that null into an exception.
 */
package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DataModelUtil {

    public static <T> @NonNull T getRequiredValue(
        @NonNull Map<String, ModelItemDTO> dataModel,
        @NonNull Class<T> cls,
        @NonNull String dmk) {

        if (dataModel == null) {
            throw new NullPointerException("Data model cannot be null.");
        }
        if (cls == null) {
            throw new NullPointerException("Target class cannot be null.");
        }
        if (dmk == null) {
            throw new NullPointerException("Data model key cannot be null.");
        }

        // Delegating keeps a single type check; the only difference is that a null result becomes
        // an IllegalArgumentException naming the key.
        T value = getValue(dataModel, cls, dmk);

        if (value == null) {
            throw new IllegalArgumentException("Missing required model item: " + dmk);
        }

        return value;
    }

    public static <T> @Nullable T getValue(
        @NonNull Map<String, ModelItemDTO> dataModel,
        @NonNull Class<T> cls,
        @NonNull String dmk) {

        if (dataModel == null) {
            throw new NullPointerException("Data model cannot be null.");
        }
        if (cls == null) {
            throw new NullPointerException("Target class cannot be null.");
        }
        if (dmk == null) {
            throw new NullPointerException("Data model key cannot be null.");
        }

        ModelItemDTO item = dataModel.get(dmk);
        // A key mapped to a null item is treated the same as a missing key.
        Object value = item != null ? item.getValue() : null;

        if (value == null) {
            return null;
        }
        // Subtypes pass: asking for Number accepts a stored Integer, but asking for Integer when a
        // Long is stored throws instead of converting.
        if (!cls.isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException(
                String.format("Incompatible type for required item value: %s, expected: %s, got: %s ([%s])",
                    dmk, cls, value.getClass(), value));
        }

        return cls.cast(value);
    }
}
