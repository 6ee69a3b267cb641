package ch.fendenix.tax.common.engine.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Line iterator for strings delimited by newline. Everything from '#' to the end of a line is a
 * comment. Blank and empty lines are omitted silently.
 */
public class ResourceLineIterator implements Iterator<String> {
    private static final Pattern COMMENT_PTN = Pattern.compile("#.*");

    /**
     * Default delimiter (tab)
     */
    private static final String DEFAULT_DELIMITER = "\t";

    /**
     * Counts every physical line read, including comment and blank lines. Because of the
     * read-ahead the count runs past the line just returned: for "a", "# c", "", "b", after next()
     * returns "a" the count is already 4.
     */
    private int lineNumber = 0;
    private String nextLine;
    /**
     * The BufferedReader used to read from the input
     */
    private BufferedReader bufferedReader;

    /**
     * Constructor for ResourceLineIterator over a BufferedReader.
     *
     * @param reader reader to read lines from
     *
     * @throws IOException Reading from reader may cause an IOException.
     */
    public ResourceLineIterator(Reader reader) throws IOException {
        if (reader == null) {
            throw new NullPointerException("Reader cannot be null.");
        }
        if (!(reader instanceof BufferedReader)) {
            reader = new BufferedReader(reader);
        }
        bufferedReader = (BufferedReader) reader;

        // Reads ahead so hasNext() can answer without touching the reader.
        loadNext();
    }

    @Override
    public boolean hasNext() {
        return nextLine != null;
    }

    @Override
    public @NonNull String next() {
        if (nextLine == null) {
            throw new NoSuchElementException("No more line to read.");
        }
        String tmp = nextLine;
        try {
            loadNext();
        } catch (IOException e) {
            // object is in illegal state since the next line cannot be determined
            throw new IllegalStateException("Cannot process resource.", e);
        }
        return tmp;
    }

    public String[] splitNext(int expectedTokenCount) {
        return splitNext(DEFAULT_DELIMITER, expectedTokenCount);
    }

    public String[] splitNext(String delimiter, int expectedTokenCount) {
        String line = next();
        // The delimiter is a regular expression; the line is already trimmed, so a trailing tab
        // never yields an empty last token.
        String[] tokens = line.split(delimiter);

        if (tokens.length != expectedTokenCount) {
            throw new IllegalArgumentException(
                String.format("Wrong token count (expected %d, got %d): %s",
                    expectedTokenCount, tokens.length, Arrays.toString(tokens)));
        }

        return tokens;
    }

    private void loadNext() throws IOException {
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            lineNumber++;
            line = trimComments(line);

            if (!line.isEmpty()) {
                break;
            }
        }
        // Null at end of input, which makes hasNext() false.
        nextLine = line;
    }

    private String trimComments(String line) {
        assert line != null;

        // Removes from the first '#' to the end of line, so '#' cannot appear inside a value.
        line = COMMENT_PTN.matcher(line).replaceFirst("");
        return line.trim();
    }

    /**
     * Gets the number of lines read from the input so far.
     *
     * @return The number of lines read from the input so far.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Throws UnsupportedOperationException.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("This iterator is read-only.");
    }
}
