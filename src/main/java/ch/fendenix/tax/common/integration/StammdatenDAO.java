package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.transfer.dto.ValorDatabaseDTO;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Dao for retrieving static data
 */
public interface StammdatenDAO {

	// Path, Year, Filter (Optional)
	@Nullable
	Map<?, ?> get(@NonNull String path, @Nullable Object year, @Nullable Object filter);

	/**
	 * Both year and the list are declared non-null.
	 */
	void setValoren(@NonNull Integer year, @NonNull List<ValorDatabaseDTO> valoren);

	/**
	 * locale and content may be null. bucket and name are required.
	 */
	void writeFile(@Nullable Locale locale, @NonNull String bucket, @NonNull String name,
		@Nullable String content);
}
