package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter fuer reinen Text als String
 *
 */
public class TextConverter extends AbstractConverter<String> {

    private static final long serialVersionUID = 3905807487042008886L;

    /**
     * Characters outside these Latin and currency blocks are dropped on parse, not rejected.
     */
    public static final List<Character.UnicodeBlock> DEFAULT_ALLOWED_BLOCKS = Collections.unmodifiableList(Arrays.asList(
        Character.UnicodeBlock.BASIC_LATIN,
        Character.UnicodeBlock.LATIN_1_SUPPLEMENT,
        Character.UnicodeBlock.LATIN_EXTENDED_A,
        Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL,
        Character.UnicodeBlock.LATIN_EXTENDED_B,
        Character.UnicodeBlock.LATIN_EXTENDED_C,
        Character.UnicodeBlock.CURRENCY_SYMBOLS
    ));

    protected int maxLength;

    /**
     * The trim flags affect rendering only, never parsing.
     */
    private boolean trimLeft = false;
    private boolean trimRight = false;


    public TextConverter(int maxLength) {
    	super(String.class);
		this.maxLength = maxLength;
    }

    public TextConverter(int maxLength, boolean trimLeft, boolean trimRight) {
    	super(String.class);
		this.maxLength = maxLength;
        this.trimLeft = trimLeft;
        this.trimRight = trimRight;
    }

    @Override
	public @Nullable String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                            @NonNull ConverterContext ctx) throws ConvertException {
    	return parseString(s);
    }
    
    public @Nullable String parseString(@Nullable String s) throws ConvertException {
        if (s != null && s.length()>0) {
			// The length is checked on the raw input before filtering, so dropped characters still
			// count. The result can be shorter, even "" but not null.
			if (s.length() > maxLength) {
				throw new ConvertException("error.format.text", maxLength);
			}
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char currentChar = s.charAt(i);
                // Works per char, not per code point. Each half of a surrogate pair is in a
                // surrogate block, so characters above the BMP are dropped here.
                String substitute = substitute(currentChar);
                if (substitute != null) {
                    sb.append(substitute);
                }
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * do not mark this as &#64;Nullable since we must override in order not to accept any kind of text
     * @return the allowed unicode blocks for the current region of your endeavors.
     */
    protected @NonNull Collection<Character.UnicodeBlock> allowedBlocks() {
        return DEFAULT_ALLOWED_BLOCKS;
    }
    
    /**
     * This method can be overridden by concrete implementations in order to substitute or simply strip
     * any characters which cannot be understood in a given region or system.
     * To fill xml tags with text, you should avoid all unicodeBlocks which are not explicitly allowed.
     * Otherwise it will have to be substituted for readability.
     * As a fallback it may however be appropriate to return a generic symbol like '?' (not in xml!)
     *
     * @param currentChar the character to be substituted or deleted.
     * @return the string which substitutes the currentChar for persistence.
     * the empty return value "" is a valid result.
     * <code>null</code> is returned if the character should be stripped from the String
     */
    protected @Nullable String substitute(char currentChar) {
        // UnicodeBlock.of returns null for unassigned chars. The default list holds no null, so
        // such chars are dropped.
        Character.UnicodeBlock blockOfchar = Character.UnicodeBlock.of(currentChar);
        // allowedBlocks() runs once per character, so an override should be cheap.
        @NonNull Collection<Character.UnicodeBlock> allowedBlocks = allowedBlocks();
        if (allowedBlocks.contains(blockOfchar)) {
            return String.valueOf(currentChar);
        } else {
            //delete from the string
            return null;
        }

    }

    @Override
	public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                   @NonNull ConverterContext ctx) {
		// null renders as "".
		String result = "";
		if (o instanceof String) {
			result = (String) o;
		} else if (o != null) {
			result = o.toString();
		}
        // trimRight keeps the first maxLength chars and trimLeft keeps the last ones. With
        // maxLength 3, "abcdef" gives "abc" or "def". If both are set, trimRight runs first and
        // trimLeft then finds nothing to cut.
        if (trimRight && result.length() > maxLength) {
            result = result.substring(0, maxLength);
        }
        if (trimLeft && result.length() > maxLength) {
            result = result.substring(result.length() - maxLength);
        }
        return result;
    }

	@Override
	public int getMaxLength() {
		return maxLength;
	}

}
