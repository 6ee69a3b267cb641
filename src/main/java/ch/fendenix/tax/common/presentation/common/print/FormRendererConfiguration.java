/*
 * A fluent holder of render options. Each with-method sets one field and returns this, so calls
 * chain, and the getters read the values back. By default there is no watermark and no copy
 * watermark, the outline is printed but closed, and fonts are not bold. There is also no wizard
 * background and no timestamp. The free-form properties map is created on first use.
 */
package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration used by form renderer for any general configuration.
 */
public class FormRendererConfiguration {

    /**
     * Null means no watermark text.
     */
    private String watermark = null;
    private boolean copyWatermark = false;
    /**
     * The only option that defaults to on.
     */
    private boolean printOutline = true;
    private boolean openOutlineByDefault = false;
    private boolean useBoldFonts = false;
    /**
     * Stays null until getProperties or withProperty first runs; callers never see the null.
     */
    private Map<String, Object> properties = null;
    private ExpertDisplayInfoDTO wizardBackground;
    /**
     * Null means no timestamp was set.
     */
    private Long timestamp;

    public @NonNull FormRendererConfiguration withWatermark(@Nullable String watermark) {
        this.watermark = watermark;
        return this;
    }

    public @NonNull FormRendererConfiguration withCopyWatermark(boolean copyWatermark) {
        this.copyWatermark = copyWatermark;
        return this;
    }

    public @NonNull FormRendererConfiguration withOutline(boolean printOutline) {
        this.printOutline = printOutline;
        return this;
    }

    public @NonNull FormRendererConfiguration withOutlineOpenByDefault(boolean openOutlineByDefault) {
        this.openOutlineByDefault = openOutlineByDefault;
        return this;
    }

    public @NonNull FormRendererConfiguration withBoldFonts(boolean useBoldFonts) {
        this.useBoldFonts = useBoldFonts;
        return this;
    }

    public @NonNull FormRendererConfiguration withProperty(
        @NonNull String key,
        @Nullable Object value) {

        if (key == null) {
            throw new NullPointerException("Property key cannot be null.");
        }
        // Goes through getProperties so the map is created on the first call.
        Map<String, Object> properties = getProperties();
        // A null value removes the key, so withProperty never stores null; setting a key to null
        // is the way to clear it.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        return this;
    }

    public @NonNull FormRendererConfiguration withWizardBackground(
        @Nullable ExpertDisplayInfoDTO wizardBackground) {

        this.wizardBackground = wizardBackground;
        return this;
    }

    public @NonNull FormRendererConfiguration withTimestamp(@Nullable Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public @Nullable String getWatermark() {
        return this.watermark;
    }

    public boolean isCopyWatermark() {
        return copyWatermark;
    }

    public boolean isPrintOutline() {
        return this.printOutline;
    }

    public boolean isOpenOutlineByDefault() {
        return this.openOutlineByDefault;
    }

    public boolean isUseBoldFonts() {
        return this.useBoldFonts;
    }

    public @NonNull Map<String, Object> getProperties() {
        // The first call creates an empty HashMap and later calls return that same mutable
        // instance, so changes made to the returned map show up in this configuration.
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    public @Nullable ExpertDisplayInfoDTO getWizardBackground() {
        return wizardBackground;
    }

    public @Nullable Long getTimestamp() {
        return timestamp;
    }

}
