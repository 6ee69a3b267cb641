package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A renderer is responsible for converting a form to some output.
 */
public abstract class FormRenderer {

    private AbstractConverter.@NonNull ConverterContext converterContext;
    private final ImageSource imgSource;
    private final FormRendererConfiguration configuration;
    /**
     * Listeners are notified in registration order. The list is not synchronized, and changing it
     * during notifyProgressListeners can fail the iteration.
     */
    private final Collection<ProgressListener> progressListeners = new ArrayList<>();

    /**
     * All three arguments are required, and each null fails at once with a NullPointerException
     * naming it.
     */
    public FormRenderer(
        FormRendererConfiguration configuration,
        AbstractConverter.@NonNull ConverterContext converterContext,
        ImageSource imgSource) {

        if (configuration == null) {
            throw new NullPointerException("Configuration cannot be null");
        }
        if (converterContext == null) {
            throw new NullPointerException("ConverterContext cannot be null.");
        }
        if (imgSource == null) {
            throw new NullPointerException("Image source cannot be null");
        }
        this.configuration = configuration;
        this.converterContext = converterContext;
        this.imgSource = imgSource;
    }

    /**
     * Renders the given form to the given output stream.
     *
     * @param form The form to render.
     * @param os The stream where the output should be written to.
     * @throws InterruptedException if the rendering has been interrupted.
     */
    public void render(ExpertDisplayInfoDTO form, OutputStream os)
        throws FormRendererException, InterruptedException {
        // The single-form variant wraps the form in a list, so subclasses implement only the list
        // variant.
        render(Collections.singletonList(form), os);
    }

    /**
     * Renders the given forms to the given output stream in sequence.
     *
     * @param forms The forms to render.
     * @param os The stream where the output should be written to.
     * @throws InterruptedException if the rendering has been interrupted.
     */
    public abstract void render(List<? extends DisplayInfoDTO> forms, OutputStream os)
        throws FormRendererException, InterruptedException;

    public FormRendererConfiguration getConfiguration() {
        return this.configuration;
    }

    protected AbstractConverter.@NonNull ConverterContext getConverterContext() {
        return converterContext;
    }

    protected ImageSource getImageSource() {
        return imgSource;
    }

    /**
     * Null listeners are ignored, so notification never meets a null. The same listener added
     * twice is notified twice, and one remove drops only one occurrence.
     */
    public void addProgressListener(ProgressListener li) {
        if (li != null) {
            progressListeners.add(li);
        }
    }

    public void removeProgressListener(ProgressListener li) {
        if (li != null) {
            this.progressListeners.remove(li);
        }
    }

    /**
     * Listeners are called synchronously on the rendering thread; form is passed on exactly as the
     * subclass gives it.
     */
    protected void notifyProgressListeners(int form) {
        for (ProgressListener listener: progressListeners) {
            listener.formRendered(form);
        }
    }

}
