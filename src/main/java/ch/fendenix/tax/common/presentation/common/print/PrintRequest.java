/*
 * Gathers the inputs for one print run: a converter context and image source fixed at
 * construction, plus a renderer configuration, an optional progress listener and an ordered list
 * of form keys. The with-methods change this same instance and return it, so calls can be chained.
 * Key methods append to the list, so repeated calls add up and duplicates are kept.
 */
package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A print request represents an instance that has all parameters to print stuff.
 *
 */
public class PrintRequest {

	private AbstractConverter.@NonNull ConverterContext ctx;
	private final @NonNull ImageSource imageSource;
	private @Nullable ProgressListener progressListener;
	private @Nullable FormRendererConfiguration configuration;
	/**
	 * Keys keep the order in which they were added, across all the with-key methods.
	 */
	private @NonNull List<FormKey> formKeys = new ArrayList<>();

	public PrintRequest(final AbstractConverter.@NonNull ConverterContext ctx,
			final @NonNull ImageSource imageSource) {

		// The nullness annotations are only checked at compile time, so these explicit checks are
		// what reject null at run time.
		if (ctx == null) {
			throw new NullPointerException("ConverterContext cannot be null.");
		}

		if (imageSource == null) {
			throw new NullPointerException("Image source instance cannot be null.");
		}
		this.ctx = ctx;
		this.imageSource = imageSource;
	}

	public AbstractConverter.@NonNull ConverterContext getConverterContext() {
		return ctx;
	}

	@NonNull
	public ImageSource getImageSource() {
		return imageSource;
	}

	public @NonNull FormRendererConfiguration getConfiguration() {
		FormRendererConfiguration c = null;
		// The default configuration is created on first access and stored, so later calls return
		// that same object; after withConfiguration(null) the next call creates a fresh default.
		if (configuration == null) {
			c = configuration = new FormRendererConfiguration();
		} else {
			c = configuration;
		}

		return c;
	}

	public @NonNull PrintRequest withConfiguration(FormRendererConfiguration cfg) {
		this.configuration = cfg;
		return this;
	}

	public @NonNull PrintRequest withExpertKeys(final @NonNull Collection<String> keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}
		for (String key : keys) {
			// Each string becomes one EXPERT key after the existing ones; for example, adding "a"
			// and "b" to a list with one key gives three keys.
			formKeys.add(new FormKey(key, Mode.EXPERT));
		}
		return this;
	}

	public @NonNull PrintRequest withExpertKeys(final @NonNull String... keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}

		// Arrays.asList wraps the array as a list so the collection overload can do the work.
		Collection<String> coll = Arrays.asList(keys);
		withExpertKeys(coll);

		return this;
	}

	public @NonNull PrintRequest withWizardKeys(final @NonNull Collection<String> keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}
		for (String key : keys) {
			formKeys.add(new FormKey(key, Mode.WIZARD));
		}
		return this;
	}

	public @NonNull PrintRequest withWizardKeys(final @NonNull String... keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}

		Collection<String> coll = Arrays.asList(keys);
		withWizardKeys(coll);

		return this;
	}

	public @NonNull PrintRequest withFormKeys(final @NonNull Collection<FormKey> keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}
		for (final FormKey key : keys) {
			// A null key throws midway, and any keys before it in the collection stay added.
			if (key == null) {
				throw new NullPointerException("Null key not permitted.");
			}
			formKeys.add(key);
		}
		return this;
	}

	public @NonNull PrintRequest withFormKeys(final @NonNull FormKey... keys) {
		if (keys == null) {
			throw new NullPointerException("Keys cannot be null.");
		}

		Collection<FormKey> coll = Arrays.asList(keys);
		withFormKeys(coll);

		return this;
	}

	public @NonNull PrintRequest withProgressListener(final @Nullable ProgressListener progressListener) {
		// Passing null removes a listener set earlier.
		this.progressListener = progressListener;
		return this;
	}

	public @Nullable ProgressListener getProgressListener() {
		return progressListener;
	}

	public @NonNull List<FormKey> getFormKeys() {
		// This returns the internal list itself, so changes made by the caller also change this
		// request.
		return formKeys;
	}

}
