/*
 * Text converter for multi-line fields that carries a settable style string alongside the text.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextareaConverter extends TextConverter {

	private static final long serialVersionUID = 1L;

	private String style;

    public TextareaConverter(int maxLength) {
    	super(maxLength);
    }

    public TextareaConverter(int maxLength, String style) {
    	super(maxLength);
    	this.style = style;
    }

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Override
    public @Nullable String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                                      @NonNull ConverterContext ctx) throws ConvertException {
        // Replaces TextConverter.parseString entirely: only the length is checked, with its own
        // key. The text is returned without filtering by Unicode block, so characters outside the
        // allowed blocks are kept.
        if (s != null && s.length()>0) {
			if (s.length() > maxLength) {
				throw new ConvertException("error.format.text.zu.lang", maxLength);
			}
			return s;
        }
        return null;
    }
}
