/*
 * Base for option-list converters: a non-empty key is looked up in the given options and mapped to
 * that option's value, cast to Serializable. An unknown key, null or empty input gives null.
 * Unlike RadioConverter's rendering, this lookup takes no locale.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class SelectConverter extends AbstractConverter<Object> {

    private static final long serialVersionUID = 1L;

    public SelectConverter() {
    	super(Object.class);
    }
    
    @Override
	public @Nullable Object getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                                      @NonNull ConverterContext ctx) throws ConvertException {
        if (s != null && s.length()>0) {
            OptionItemDTO oiDTO = optionItems.get(s);
            return (oiDTO != null) ? (Serializable)oiDTO.getValue() : null;
        }
        return null;
    }

}
