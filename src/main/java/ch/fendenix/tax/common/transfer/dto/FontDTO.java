/*
 * Value object that describes a font by name, size, style value, color, character spacing and
 * leading. Its string form is built once in the constructor and then returned unchanged by
 * toString.
 */
package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * Diese Klasse definiert eine Schriftart mit ihrer Farbe, Zeichenabstand und Stil, sowie einem Cache
 * für die Textdarstellung.
 */
public class FontDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	/**
	 * The style constants are distinct bits 0, 1, 2 and 4, so they can be ORed, for example bold
	 * plus italic gives 3.
	 */
	public static final int STYLE_UNDERLINED = 1 << 2;

	private final String name;
	
	private final float size;
	
	private final int style;
	
	private final ColorDTO color;
	
	private final float charSpace;
	
	private final String toStringCache;
	
	private final float leading;
	
	/**
	 * Der Zeilenabstand entspricht der Schriftgrösse.
	 */
	public FontDTO(String name, float size, int style, ColorDTO color, float charSpace) {
		// Leading defaults to the size, so a 10.0 font gets leading 10.0.
		this(name, size, style, color, charSpace, size);
		
	}
	
	public FontDTO(String name, float size, int style, ColorDTO color, float charSpace, float leading) {
		super();
		this.name = name;
		this.size = size;
		this.style = style;
		this.color = color;
		this.charSpace = charSpace;
		this.leading = leading;
		
		// Leading is left out of this string, so two fonts that differ only in leading have equal
		// toString results.
		this.toStringCache = name + "-" + size + "-" + style + "-" + color + "-" + charSpace;
	}
	
	public String getName() {
		return name;
	}
	
	public float getSize() {
		return size;
	}
	
	public int getStyle() {
		return style;
	}
	
	public ColorDTO getColor() {
		return color;
	}
	
	public float getCharSpace() {
		return charSpace;
	}
	
	public String getStyletext(){
		String retString = "";
		// Only the exact single values 1, 2 and 4 are matched. 0 or a combined value such as 3
		// returns an empty string.
		if (this.style == 1)
			retString = "bold";
		else if (this.style == 2)
			retString = "italic";
		else if (this.style == 4)
			retString = "underlined";
		return retString;
	}

	@Override
	public String toString() {
		return toStringCache;
	}

	/**
	 * Der Zeilenabstand.
	 *
	 * @return the leading
	 */
	public float getLeading() {
		return leading;
	}
}
