package ch.fendenix.tax.common.engine.modelloader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A list of xml files that can be read by using {@link ModelMerger}.
 *
 * <p><b>What is a valid xml file?</b>
 * <ul>
 * <li>supported extensions: xml</li>
 * <li>directories are not supported yet.</li>
 * </ul>
 *
 * <p><b>What is a valid config file?</b>
 * <ul>
 * <li>list of xml files</li>
 * <li>encoding is UTF-8</li>
 * <li>comment prefix: * \ #</li>
 * <li>windows path separators (\) are replaced by unix ones (/)</li>
 * </ul>
 */
@ThreadSafe
public class ModelSources {

    /**
     * Xml_config files should be UTF-8
     */
    public static final Charset XML_CONF_CHARSET = StandardCharsets.UTF_8;

    /**
     * Matches one backslash, and every backslash in a line becomes '/'.
     */
    private static final Pattern WINDOWS_NEWLINES_PATTERN = Pattern.compile("\\\\");
    private static final String COMMENT_PREFIX_1 = "*";
    private static final String COMMENT_PREFIX_2 = "#";
    private static final String MODEL_FILE_EXTENSION = ".xml";

    private final @NonNull List<@NonNull ModelSource> sources;
    private final @NonNull String sourceInfo;

    private ModelSources(@NonNull List<@NonNull ModelSource> sources, @NonNull String sourceInfo) {
        // A copy is stored, so later changes to the caller's list do not affect this instance, and
        // getSources() cannot be modified.
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
        this.sourceInfo = sourceInfo;
    }

    /**
     * Loads the list of xml files from a file on the disk.
     *
     * @return the list of xml files
     * @throws IOException
     * @throws FileNotFoundException if the file doesn't exist
     */
    public static @NonNull ModelSources fromPath(
        @NonNull Path xmlConfFile, @NonNull ModelFileResolver resolver
    ) throws IOException, FileNotFoundException {
        Path absolutePath = xmlConfFile.toAbsolutePath();
        // A missing file is reported before reading, as FileNotFoundException rather than
        // NoSuchFileException.
        if (!absolutePath.toFile().exists()) {
            throw new FileNotFoundException("xmlConf: " + xmlConfFile);
        }
        // first, resolve all paths
        List<ModelSource> sources =
            Files.readAllLines(absolutePath, XML_CONF_CHARSET)
                .stream()
                .flatMap(line -> parseLineWithPath(line, resolver))
                .collect(Collectors.toList());
        // Only config files read from disk go through the directory check. Stream and classpath
        // configs skip it.
        validateFiles(sources);
        return new ModelSources(sources, "path: " + absolutePath);
    }

    public static @NonNull ModelSources fromStream(
        @NonNull InputStream xmlConf, @NonNull ModelFileResolver resolver, @NonNull String sourceInfo
    ) throws IOException {
        try (
            BufferedReader r = new BufferedReader(new InputStreamReader(xmlConf, XML_CONF_CHARSET))
        ) {
            // The lines are consumed inside the try block, because the lazy stream needs the
            // reader to stay open until collect finishes.
            List<ModelSource> sources = r.lines()
                .flatMap(line -> parseLineWithPath(line, resolver))
                .collect(Collectors.toList());
            return new ModelSources(sources, "InputStream: " + sourceInfo);
        }
    }

    /**
     * Loads the list of xml files from a file in the classpath.
     *
     * @return the list of files
     * @throws IOException
     * @throws FileNotFoundException    if the file doesn't exist
     */
    public static @NonNull ModelSources fromClasspath(@NonNull String xmlConfResource, @NonNull ClassLoader classLoader)
        throws IOException, FileNotFoundException {
        try (InputStream is = classLoader.getResourceAsStream(xmlConfResource)) {
            if (is == null) {
                throw new FileNotFoundException("xmlConfResource: " + xmlConfResource);
            }
            // A missing resource throws NullPointerException with a message, which executeResolver
            // wraps into IllegalArgumentException.
            ModelFileResolver resolver = name -> Objects.requireNonNull(classLoader.getResource(name), () -> "Could not find file in classpath: " + name);
            return fromStream(is, resolver, "Classpath: " + xmlConfResource);
        }
    }

    public static @NonNull ModelSources fromClasspath(@NonNull String xmlConfResource)
        throws IOException, FileNotFoundException {
        return fromClasspath(xmlConfResource, Thread.currentThread().getContextClassLoader());
    }

    private static void validateFiles(List<ModelSource> sources) {
        // Get Stream of Sources with file:/ url
        List<ModelSource> directories = sources.stream()
            .filter(s -> s.getUrl().getProtocol().equals("file"))
            .filter(s -> isDirectory(s.getUrl()))
            .collect(Collectors.toList());
        if (!directories.isEmpty()) {
            throw new IllegalArgumentException("Directories are not supported yet: " + directories);
        }
    }

    private static boolean isDirectory(URL url) {
        try {
            return Paths.get(url.toURI()).toFile().isDirectory();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return Paths.get(url.getPath()).toFile().isDirectory();
        }
    }

    /**
     * Yields zero or one source per line. Blank lines and comment lines yield none, so they are
     * never checked for an extension or resolved.
     */
    private static Stream<ModelSource> parseLineWithPath(String line, ModelFileResolver resolver) {
        return Stream.of(line)
            .map(ModelSources::cleanupLine)
            .filter(ModelSources::cleanLineHasContent)
            .peek(ModelSources::failOnInvalidFileExtension)
            .map(verified -> executeResolver(resolver, verified))
            .map(ModelSource::of);
    }

    private static @NonNull URL executeResolver(ModelFileResolver resolver, String line) {
        try {
            URL resolved = resolver.apply(line);
            // A resolver returning null is treated like a resolver failure.
            return Objects.requireNonNull(resolved,"Could not resolve: " + line);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Could not resolve: " + line, e);
        }
    }

    private static void failOnInvalidFileExtension(String cleanLine) {
        // The comparison is case-sensitive, so "a.XML" or "a.xml " (before trimming) is rejected.
        // Trimming happens first, though.
        if (!cleanLine.endsWith(MODEL_FILE_EXTENSION)) {
            throw new IllegalArgumentException("Line is not a file: " + cleanLine);
        }
    }

    /**
     * Unify file paths
     */
    private static String cleanupLine(String line) {
        // Trimming comes before the comment check, so indented comment lines are skipped too.
        String trimmed = line.trim();
        // unify path separator to support windows, too
        String result = WINDOWS_NEWLINES_PATTERN.matcher(trimmed).replaceAll("/");
        return result;
    }

    private static boolean cleanLineHasContent(String line) {
        // A line starting with "*" or "#" is skipped even if it is otherwise a valid path.
        boolean result = !line.isEmpty() && !line.startsWith(COMMENT_PREFIX_1) && !line.startsWith(COMMENT_PREFIX_2);
        return result;
    }

    @Override
	public @NonNull String toString() {
		return String.format("%s[%s,%s]", getClass().getSimpleName(), sourceInfo, sources);
	}

    public @NonNull List<@NonNull ModelSource> getSources() {
		return sources;
	}

    public @NonNull String getSourceInfo() {
        return sourceInfo;
    }

}
