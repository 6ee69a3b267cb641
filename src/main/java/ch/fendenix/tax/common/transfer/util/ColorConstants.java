package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.transfer.dto.ColorDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * The named colours of the display models, keyed by lower-case name. The wizard checks its fgColor
 * names here; the expert display parses and registers colours in the same table.
 */
public final class ColorConstants {

    private static final Map<String, ColorDTO> COLORS = new HashMap<String, ColorDTO>();

    static {
        COLORS.put("black", new ColorDTO(0, 0, 0));
        COLORS.put("white", new ColorDTO(255, 255, 255));
        COLORS.put("red", new ColorDTO(255, 0, 0));
        COLORS.put("green", new ColorDTO(0, 255, 0));
        COLORS.put("blue", new ColorDTO(0, 0, 255));
        COLORS.put("orange", new ColorDTO(255, 200, 0));
        COLORS.put("yellow", new ColorDTO(255, 255, 0));
        COLORS.put("magenta", new ColorDTO(255, 0, 255));
        COLORS.put("grey", new ColorDTO(182, 182, 182));
    }

    private ColorConstants() {
    }

    /**
     * The live table: colours registered through ExpertDisplayUtil.registerColor show up here too.
     */
    public static Map<String, ColorDTO> getColors() {
        return COLORS;
    }
}
