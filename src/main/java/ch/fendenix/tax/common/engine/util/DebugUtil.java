/*
 * Builds readable snapshots of a data model for debugging. filterModel sorts entries by key, keeps
 * those that pass both a key predicate and an item predicate, and maps each kept key to its item's
 * debug string. The static factories supply ready-made predicates for either side.
 */
package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class DebugUtil {

    private DebugUtil() {
        // Do nothing
    }

    public static LinkedHashMap<String, String> filterModel(
        @NonNull Map<String, ModelItemDTO> dataModel,
        @Nullable Predicate<@NonNull String> dmkPredicate,
        @Nullable Predicate<@Nullable ModelItemDTO> miDTOPredicate) {

        Objects.requireNonNull(dataModel);
        // A null predicate means no filtering on that side, so passing both as null lists the
        // whole model.
        Predicate<String> keyPredicate = dmkPredicate != null ? dmkPredicate : x -> true;
        Predicate<ModelItemDTO> valuePredicate = miDTOPredicate != null ? miDTOPredicate : x -> true;

        // Sorting happens before filtering and LinkedHashMap keeps insertion order, so the result
        // iterates in ascending key order.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        // A key whose item is null is kept with a null string rather than dropped, unless the item
        // predicate rejects it.
        dataModel.entrySet().stream()
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .filter(e -> keyPredicate.test(e.getKey()))
            .filter(e -> valuePredicate.test(e.getValue()))
            .forEach(e -> result.put(e.getKey(), e.getValue() != null ? e.getValue().toDebugString() : null));

        return result;
    }

    private static <T> T throwingMergeFunction(T u, T v) {
        throw new IllegalStateException(String.format("Something went wrong, merge not allowed, key: %s", u));
    }

    public static Predicate<@NonNull String> dmkStartsWith(@NonNull String dmkStart) {
        return dmk -> dmk.startsWith(dmkStart);
    }

    public static Predicate<@NonNull String> dmkMatches(@NonNull String dmkPattern) {
        return dmkMatches(dmkPattern, 0);
    }

    public static Predicate<@NonNull String> dmkMatches(@NonNull String dmkPattern, int patternFlags) {
        Objects.requireNonNull(dmkPattern);
        Pattern pattern = Pattern.compile(dmkPattern, patternFlags);
        // matches() requires the whole key to fit, so pattern "tax" rejects "tax.total"; use
        // "tax.*" to match by prefix.
        return dmk -> pattern.matcher(dmk).matches();
    }

    public static Predicate<@Nullable ModelItemDTO> withoutEntry() {
        // Selects keys present in the map but mapped to null, the only entries that filterModel
        // renders as null.
        return Objects::isNull;
    }

    public static Predicate<@Nullable ModelItemDTO> withState(int state) {
        return miDTO -> miDTO != null && miDTO.getState() == state;
    }

    public static Predicate<@Nullable ModelItemDTO> withValue(@Nullable Object value) {
        // Objects.equals lets withValue(null) select items whose value is null, but a null item
        // itself never matches.
        return miDTO -> miDTO != null && Objects.equals(miDTO.getValue(), value);
    }
}
