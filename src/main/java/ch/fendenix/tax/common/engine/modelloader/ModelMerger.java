/*
 * Reads each model source line by line, sorts the lines into logic, wizard display and expert
 * display buffers by the section tags seen so far, expands ${key} placeholders, and writes one XML
 * document in ISO-8859-1 with the three sections in fixed order. merge builds a fresh Merger for
 * every call, so the outer instance holds only the target encoding and concurrent calls share no
 * buffers. Sources are read in the order ModelSources lists them, so each section keeps that
 * order.
 */
package ch.fendenix.tax.common.engine.modelloader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges a list of xml files into one file.
 *
 * <p>Xml files contain the following sections:
 * <ol>
 *     <li><b>logic model</b></li>
 *     <li><b>display wizard model</b></li>
 *     <li><b>display expert model</b></li>
 * </ol>
 *
 * The content of <b>logic model</b>, <b>display wizard model</b>, <b>display expert model</b> - sections are merged.
 **/
@ThreadSafe
public class ModelMerger {

    private static final Logger LOG = LoggerFactory.getLogger(ModelMerger.class);

    private static final Charset DEFAULT_TARGET_ENCODING = StandardCharsets.ISO_8859_1;

    /**
     * Encoding for merged model file.
     */
    private final Charset targetEncoding;

    /**
     * NONE is the state at the start of every source file; MODEL_NAME is used only for the root
     * element line, never as a reading state.
     */
    private enum ModelType {
        NONE, MODEL_NAME, LOGIC, WIZARD_DISPLAY, EXPERT_DISPLAY
    }

    public static @NonNull ModelMerger newInstance() {
        return new ModelMerger(DEFAULT_TARGET_ENCODING);
    }

    /**
     * Private constructor. Use {@link #newInstance()}
     */
    private ModelMerger(@NonNull Charset targetEncoding) {
        this.targetEncoding = targetEncoding;
    }

    /**
     * Merges the files to a single byte array.
     * <p>
     * @param sources the sources to merge
     * @param replacements each occurrence of key (as ${key}) is replaced by its value.
     * @return the merged model
     * @throws IOException               if one of the files cannot be found or read
     * @throws UnsupportedEncodingException if the charset is wrong
     *
     */
    public @NonNull MergedModel merge(
        @NonNull ModelSources sources,
        @NonNull Map<String, String> replacements
    ) throws IOException, UnsupportedEncodingException {
        // A new Merger per call keeps the section buffers out of shared state.
        byte[] xmlBytes = new Merger(sources, replacements).merge();
        // The bytes are tagged with the charset they were written in, so MergedModel.asString
        // decodes them the same way.
        return MergedModel.from(xmlBytes, targetEncoding);
    }

    /**
     * Stateful instance to merge models. Is only used within one thread.
     */
    @NotThreadSafe
    private class Merger {

        private final @NonNull ModelSources sources;
        private final @NonNull Map<String, String> replacements;

        /**
         * Holds the first model-root opening line found across all sources, without a line ending;
         * the closing root tag is written by writeMergedModelXml.
         */
        private final StringBuffer tmoLine = new StringBuffer();
        /**
         * Each section buffer collects its lines from every source, each line followed by a
         * newline.
         */
        private final StringBuffer logicStructure = new StringBuffer();
        private final StringBuffer wizardDisplayStructure = new StringBuffer();
        private final StringBuffer expertDisplayStructure = new StringBuffer();

        private Merger(@NonNull ModelSources sources, @NonNull Map<String, String> replacements) {
            this.sources = sources;
            this.replacements = replacements;
        }

        public byte[] merge() throws IOException, UnsupportedEncodingException {
            for (ModelSource source : sources.getSources()) {
                appendFrom(source);
            }
            byte[] xmlBytes = buildModelXml();
            return xmlBytes;
        }

        private byte[] buildModelXml() throws IOException, UnsupportedEncodingException {
            try (
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream writer = new PrintStream(baos, true, targetEncoding.name())
            ) {
                writeMergedModelXml(writer);
                writer.flush();
                byte[] bytes = baos.toByteArray();
                return bytes;
            }
        }

        private void appendFrom(ModelSource source) throws IOException {
            LOG.debug("merge file: {}", source);

            try (
                InputStream is = new BufferedInputStream(source.getUrl().openStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is, source.getCharset()))
            ) {
                appendFrom(br);
            }
        }

        private void appendFrom(BufferedReader br)
                throws IOException {
            // The state is reset per file, so lines before the first section tag of each file fall
            // under NONE and are dropped with a warning.
            ModelType modelType = ModelType.NONE;
            for (String line = br.readLine(); line != null; line = br.readLine()) {

                // The root line never passes the filter below, so it is kept only here, and only
                // while no root line has been stored yet; root lines in later files are lost.
                if (line.contains("<model-root name=") && tmoLine.length() == 0) {
                    // check if first record only
                    appendLine(ModelType.MODEL_NAME, line);
                }

                // The three checks run in order and a later match overrides an earlier one: an
                // opening tag selects its own section, a line with </logic-model or
                // </wizard-display-model ends in EXPERT_DISPLAY, and a line with
                // </expert-display-model ends in WIZARD_DISPLAY.
                if (line.contains("<logic-model") ||
                    line.contains("</wizard-display-model") ||
                    line.contains("</expert-display-model")) {
                    modelType = ModelType.LOGIC;
                }

                if (line.contains("<wizard-display-model") ||
                    line.contains("</expert-display-model") ||
                    line.contains("</logic-model")) {
                    modelType = ModelType.WIZARD_DISPLAY;
                }

                if (line.contains("<expert-display-model") ||
                    line.contains("</wizard-display-model") ||
                    line.contains("</logic-model")) {
                    modelType = ModelType.EXPERT_DISPLAY;
                }

                // Any line containing one of these substrings is dropped, including content lines
                // that merely mention a section name, because the merged output writes its own
                // header, root and section tags.
                if (!line.contains("<?xml") &&
                    !line.contains("<!DOCTYPE") &&
                    !line.contains("<model-root") &&
                    !line.contains("</model-root") &&
                    !line.contains("logic-model") &&
                    !line.contains("wizard-display-model") &&
                    !line.contains("expert-display-model")) {

                    appendLine(modelType, line);
                }
            }
        }

        private void appendLine(ModelType modelType, String line) {
            // Expansion runs before the switch, so even a NONE line that is then dropped throws if
            // it holds an unresolved placeholder.
            String expandedLine = expandReplacements(line);

            switch (modelType) {
            case MODEL_NAME:
                tmoLine.append(expandedLine);
                break;
            case LOGIC:
                logicStructure.append(expandedLine).append('\n');
                break;
            case WIZARD_DISPLAY:
                wizardDisplayStructure.append(expandedLine).append('\n');
                break;
            case EXPERT_DISPLAY:
                expertDisplayStructure.append(expandedLine).append('\n');
                break;
            case NONE:
                LOG.warn("Illegal xml model syntax? Found line not belonging to any ModelType: {}", line);
                break;
            default:
                break;
            }
        }

        private String expandReplacements(String line) {
            String expanded = line;
            for (Map.Entry<String, String> replacement : replacements.entrySet()) {
                // Example: with the entry name=abc, the line a ${name} b becomes a abc b; entries
                // are applied in the map's iteration order.
                String pattern = String.format("${%s}", replacement.getKey());
                expanded = expanded.replace(pattern, replacement.getValue());
            }
            // Any ${ left after all entries, whether from an unknown key or from a replacement
            // value, fails the whole merge; the message shows the original line.
            if (expanded.contains("${")) {
                throw new IllegalStateException("Replacement missing for line: " + line);
            }
            return expanded;
        }

        private void writeMergedModelXml(PrintStream writer) {
            // Charset.toString gives the charset name, so the declared encoding matches the bytes
            // written by buildModelXml.
            writer.println("<?xml version=\"1.0\" encoding=\"" + targetEncoding + "\"?>");
            writer.println("<!DOCTYPE EngineDTO.dtd>");
            writer.println(tmoLine);
            writer.println("<logic-model>");
            // print rather than println, because every buffered line already ends with a newline.
            writer.print(logicStructure.toString());
            writer.println("</logic-model>");
            writer.println("<wizard-display-model>");
            writer.print(wizardDisplayStructure.toString());
            writer.println("</wizard-display-model>");
            writer.println("<expert-display-model>");
            writer.print(expertDisplayStructure.toString());
            writer.println("</expert-display-model>");
            writer.println("</model-root>");
            writer.flush();
        }
    }
}
