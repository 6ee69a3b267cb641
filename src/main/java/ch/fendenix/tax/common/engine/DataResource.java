package ch.fendenix.tax.common.engine;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resource interface and provides method <code>get</code>. <code>Map</code> based data resources provide only option to process different level of indirection via same code
 * for use of convenient methods.
 * 
 */
public interface DataResource {
	/**
	 * Provides access to <code>Map</code> based data resources. Data resource contains maps - either nested or multiple.
	 * 
	 * @param arg0 code of data resource
	 * @param arg1 indirection level 1
	 * @param arg2 indirection level 2
	 * @return map based data resource
	 */
	@NonNull
	Map<?, ?> get(@NonNull String arg0, @Nullable Object arg1, @Nullable Object arg2);

	/**
	 * Provides access to localized <code>Map</code> based data resources; by default the same as {@link #get(String, Object, Object)}.
	 */
	@NonNull
	default Map<?, ?> getLocalized(@NonNull String arg0, @Nullable Object arg1, @Nullable Object arg2) {
		return get(arg0, arg1, arg2);
	}
}
