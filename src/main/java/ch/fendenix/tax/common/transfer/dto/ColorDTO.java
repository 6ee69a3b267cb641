/*
 * Immutable RGB colour whose toString gives the hex CSS form.
 */
package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * An RGB colour; its text form is the CSS form {@code #rrggbb}.
 */
public class ColorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int red;

	private final int green;

	private final int blue;

	public ColorDTO(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	@Override
	public String toString() {
		// Each channel becomes two lowercase hex digits, so (255, 8, 0) gives #ff0800; a channel
		// above 255 gives three digits.
		return String.format("#%02x%02x%02x", red, green, blue);
	}
}
