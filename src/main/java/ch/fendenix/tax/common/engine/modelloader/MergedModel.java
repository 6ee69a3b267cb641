package ch.fendenix.tax.common.engine.modelloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Data object, that represents a (usage) model, which is a merged set of xml files.
 *
 * <p>To load a model, use {@link ModelMerger}
 */
public class MergedModel {

    /**
     * The array is kept and handed out as is, so any change through getXmlBytes() also shows in
     * asString() and openStream().
     */
    private final byte @NonNull [] xmlBytes;

    private final @NonNull Charset charset;

    private MergedModel(byte @NonNull [] xmlBytes, @NonNull Charset charset) {
        this.xmlBytes = xmlBytes;
        this.charset = charset;
    }

    public static @NonNull MergedModel from(byte @NonNull [] xmlBytes, @NonNull Charset charset) {
        return new MergedModel(xmlBytes, charset);
    }

    /**
     * The file must be gzip data; a plain XML file makes the GZIPInputStream fail with an
     * IOException.
     */
    public static @NonNull MergedModel fromFile(@NonNull Path modelPath) throws IOException {
        byte[] bytes;
        try (
            InputStream fileStream = Files.newInputStream(modelPath);
            // the model file is gzip compressed
            InputStream is = new GZIPInputStream(new BufferedInputStream(fileStream))
        ) {
            bytes = IOUtils.toByteArray(is);
        }
        // Fixed to ISO-8859-1, the same as ModelMerger's default target encoding, since the file's
        // XML declaration is not read here.
        Charset encoding = StandardCharsets.ISO_8859_1;
        return new MergedModel(bytes, encoding);
    }

    public @NonNull String asString() {
        return new String(getXmlBytes(), charset);
    }

    /**
     * @return a new InputStream with the model.
     * @implNote The InputStream is backed by a byte array. The returned stream
     *     should not be cached.
     */
    public @NonNull InputStream openStream() {
        // Each call starts at position 0 over the shared array, so reading a stream never uses up
        // the model.
        return new ByteArrayInputStream(xmlBytes);
    }

    public byte @NonNull [] getXmlBytes() {
        return xmlBytes;
    }

    public @NonNull Charset getCharset() {
        return charset;
    }
}
