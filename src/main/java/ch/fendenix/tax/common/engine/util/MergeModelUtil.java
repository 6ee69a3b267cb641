/*
 * Merges model XML fragments named in a configuration file into one XML document with a logic
 * section, a wizard display section and an expert display section. merge(Writer) reads the
 * configuration line by line and resolves each entry against baseDir. mergeInternal walks
 * directories recursively and sorts each line of every .xml file into one of three StringBuilders,
 * chosen by the most recent section tag seen in that file. generateFile then writes a fixed
 * header, the captured model-root line and the three sections. The buffers and tmoLine are
 * instance state cleared at the start of each merge, so one instance can run merges one after
 * another but not at the same time; the other overloads wrap a file or stream, optionally
 * GZIP-compressed, down to the Writer variant.
 */
package ch.fendenix.tax.common.engine.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods to merge the necessary files to one file.
 */
public class MergeModelUtil {
    private static final Logger LOG = LoggerFactory.getLogger(MergeModelUtil.class);

    /**
     * Encoding of the merged model files.
     */
    public static final String ENCODING = "ISO-8859-1";

    /**
     * Encoding of the source files.
     */
    public static final String SRC_ENCODING = "UTF-8";

    private static final String NEWLINE = "\n";

    /**
     * May be null; new File(null, name) then resolves configured entries against the working
     * directory, which is what the start-of-merge log message reports.
     */
    private final File baseDir;
    private final File configurationFileName;
    /**
     * Text collected for one section from all merged files in configuration order, one source line
     * per NEWLINE.
     */
    private final StringBuilder logicStructure = new StringBuilder();
    private final StringBuilder wizardDisplayStructure = new StringBuilder();
    private final StringBuilder expertDisplayStructure = new StringBuilder();
    /**
     * Opening model-root line copied verbatim into the output; the last matching line across all
     * files wins.
     */
    private String tmoLine;

    /**
     *  @param baseDir path to files that are going to be merged
     *
     * @param configurationFile a file inside the taxModel directory (with a list of
     *                          files to merge).
     */
    public MergeModelUtil(@Nullable File baseDir, @NonNull File configurationFile) {
        if (configurationFile == null) {
            throw new NullPointerException("Configuration file cannot be null.");
        }
        this.baseDir = baseDir;
        configurationFileName = configurationFile;
    }

    /**
     * Must run before every merge so that text from an earlier merge on the same instance is not
     * written again.
     */
    private void reset() {
        tmoLine = null;
        logicStructure.setLength(0);
        wizardDisplayStructure.setLength(0);
        expertDisplayStructure.setLength(0);
    }

    /**
     * Merge the files from the configuration set.
     *
     * @param outputFile Output file.
     *
     * @throws IOException
     */
    public void merge(@NonNull File outputFile) throws IOException {
        // Compression is on by default, so the file holds GZIP data whatever its name.
        merge(outputFile, true);
    }

    /**
     * Merge the files from the configuration set.
     *
     * @param outputFile Output file.
     * @param compress   if <code>true</code>, outputFile is zipped/gzipped
     *
     * @throws IOException
     */
    public void merge(@NonNull File outputFile, boolean compress) throws IOException {
        if (outputFile == null) {
            throw new NullPointerException("Output file cannot be null.");
        }
        OutputStream os = null;
        try {
            // The file is created or truncated before the configuration is read, so a failure
            // later leaves an empty or partial output file.
            os = new BufferedOutputStream((new FileOutputStream(outputFile)));

            merge(os, compress);
        } finally {
            // Normally already closed through the writer; this also covers a failure before the
            // writer exists.
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Merge is closing stream afterwards
     *
     * @param out      Stream to write to.
     * @param compress if <code>true</code>, out is zipped/gzipped
     *
     * @throws IOException
     */
    public void merge(@NonNull OutputStream out, boolean compress) throws IOException {
        if (out == null) {
            throw new NullPointerException("Output stream cannot be null.");
        }
        if (compress) {
            // Wrapped under the writer so text is encoded first and then compressed; the GZIP
            // trailer is only written when the writer is closed, which merge(Writer) does in its
            // finally block.
            out = new GZIPOutputStream(out);
        }
        // ISO-8859-1 matches the encoding declared in the generated header; characters from the
        // UTF-8 sources that it cannot represent are replaced by the writer's encoder.
        merge(new OutputStreamWriter(out, ENCODING));
    }

    /**
     * Merge the files from the configuration set.
     *
     * @param out Writer to write to.
     *
     * @throws IOException
     */
    public void merge(@NonNull Writer out) throws IOException {
        if (out == null) {
            throw new NullPointerException("Writer cannot be null.");
        }
        reset();
        LOG.info("Merging model using configuration file {} from base directory {}.",
            configurationFileName,
            baseDir != null ? baseDir : new File(".").getAbsolutePath());
        Reader confReader = null;
        try {
            confReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(configurationFileName), SRC_ENCODING));

            // Each remaining line names a file or directory relative to baseDir. Empty lines and
            // lines starting with '*' or '#' are skipped; leading whitespace is not trimmed, so an
            // indented '#' line is taken as a path.
            LineIterator lineIterator = new LineIterator(confReader) {
                @Override
                @SuppressWarnings("RedundantIfStatement")
                protected boolean isValidLine(String line) {
                    if (line.isEmpty()) {
                        return false;
                    }
                    if (line.startsWith("*")) {
                        return false;
                    }
                    if (line.startsWith("#")) {
                        return false;
                    }
                    return true;
                }
            };

            // Entries are merged in the order they appear, so that order decides the order of
            // content inside each section.
            while (lineIterator.hasNext()) {
                String resource = lineIterator.next();

                // A directory is walked and an .xml file is read; any other non-directory entry is
                // skipped silently, while a missing path ending in .xml makes readLines throw an
                // IOException.
                mergeInternal(new File(baseDir, resource));
            }

            // Written only after all entries are read, since every section collects content from
            // all files.
            generateFile(out);
        } finally {
            IOUtils.closeQuietly(confReader);
            // The caller's writer is closed even on failure and cannot be used after merge
            // returns.
            IOUtils.closeQuietly(out);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored,OverlyComplexMethod,OverlyLongMethod")
    private void mergeInternal(@NonNull File file) throws IOException {
        assert file != null;
        // These flags are local, so every file starts outside any section and its lines are
        // dropped until its own section tag appears.
        boolean isLogic = false;
        boolean isWizardDisplay = false;
        boolean isExpertDisplay = false;

        if (file.isDirectory()) {
            // Children are taken in the order listFiles returns, which File does not define, so
            // files within one directory have no fixed merge order.
            for (File child : file.listFiles()) {
                mergeInternal(child);
            }
        } else {
            if (file.getName().endsWith(".xml")) {
                LOG.debug("Merge file: " + file.getAbsolutePath());
                List<String> lines = FileUtils.readLines(file, SRC_ENCODING);
                for (String line : lines) {
                    // Tested before the skip rule below, which keeps this line out of the section
                    // text.
                    if (line.contains("<model-root name=")) {
                        tmoLine = line;
                    }
                    // The three checks run in order and a later match overrides an earlier one:
                    // "<logic-model" selects logic, "</logic-model" and "</wizard-display-model"
                    // end in expert display, and "</expert-display-model" ends in wizard display.
                    if (line.contains("<logic-model") ||
                        line.contains("</wizard-display-model") ||
                        line.contains("</expert-display-model")) {
                        isLogic = true;
                        isWizardDisplay = false;
                        isExpertDisplay = false;
                    }
                    if (line.contains("<wizard-display-model") ||
                        line.contains("</expert-display-model") ||
                        line.contains("</logic-model")) {
                        isLogic = false;
                        isWizardDisplay = true;
                        isExpertDisplay = false;
                    }
                    if (line.contains("<expert-display-model") ||
                        line.contains("</wizard-display-model") ||
                        line.contains("</logic-model")) {
                        isLogic = false;
                        isWizardDisplay = false;
                        isExpertDisplay = true;
                    }
                    // Declaration, doctype, root and section tag lines are left out because
                    // generateFile writes its own; the test is a substring match, so a content
                    // line that merely contains one of these names is dropped as well.
                    if (line.contains("<?xml") ||
                        line.contains("<!DOCTYPE") ||
                        line.contains("<model-root") ||
                        line.contains("</model-root") ||
                        line.contains("logic-model") ||
                        line.contains("wizard-display-model") ||
                        line.contains("expert-display-model")) {
                        continue;
                    }

                    //noinspection ConstantConditions
                    if (isLogic) {
                        // At most one flag is set at a time, so a kept line goes into exactly one
                        // section.
                        logicStructure.append(line).append(NEWLINE);
                    }
                    if (isWizardDisplay) {
                        wizardDisplayStructure.append(line).append(NEWLINE);
                    }
                    if (isExpertDisplay) {
                        expertDisplayStructure.append(line).append(NEWLINE);
                    }
                }
            }
        }
    }

    private void generateFile(@NonNull Writer out) throws IOException {
        assert out != null;
        try {
            out.write("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>" + NEWLINE);
            out.write("<!DOCTYPE EngineDTO.dtd>" + NEWLINE);
            // The root line is reproduced as found, attributes included, while its closing tag is
            // written at the end.
            out.write(tmoLine + NEWLINE);
            // Sections are always written in logic, wizard, expert order with fresh tags, and an
            // empty section still gets its tag pair.
            out.write("<logic-model>" + NEWLINE);
            out.write(logicStructure.toString());
            out.write("</logic-model>" + NEWLINE);

            out.write("<wizard-display-model>" + NEWLINE);
            out.write(wizardDisplayStructure.toString());
            out.write("</wizard-display-model>" + NEWLINE);

            out.write("<expert-display-model>" + NEWLINE);
            out.write(expertDisplayStructure.toString());
            out.write("</expert-display-model>" + NEWLINE);

            out.write("</model-root>" + NEWLINE);
        } finally {
            // Closing here ends the writer already, so the later close in merge(Writer) has
            // nothing left to do.
            IOUtils.closeQuietly(out);
        }
    }
}
