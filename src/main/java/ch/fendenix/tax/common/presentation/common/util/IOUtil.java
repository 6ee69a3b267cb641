package ch.fendenix.tax.common.presentation.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public final class IOUtil {

    private static final Logger LOG = Logger.getLogger(IOUtil.class);

    private IOUtil() {
    }

    /**
     * Kopiert Daten von {@code in} nach {@code out}.
     *
     * @param in  Inputstream
     * @param out Outputstream
     * @throws IOException
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        int read = 0;
        byte[] buffer = new byte[8192];

        // read returns -1 only at end of stream, so the loop copies everything. Neither stream is
        // closed or flushed here; the caller owns both.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Kopiert Daten von {@code in} nach {@code out},
     * schliesst den selbst geoeffneten Stream aber immer.
     *
     * @param in  Inputstream
     * @param out Zieldatei
     * @throws IOException
     */
    public static void copy(InputStream in, File out) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out));
            copy(in, os);
        } finally {
            // Closing flushes the buffered bytes to the file. in stays open for the caller.
            closeSilent(os);
        }
    }

    /**
     * Kopiert Daten von {@code in} nach {@code out},
     * schliesst den selbst geoeffneten Stream aber immer.
     *
     * @param in  Quelldatei
     * @param out Outputstream
     * @throws IOException
     */
    public static void copy(File in, OutputStream out) throws IOException {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(in));
            copy(is, out);
        } finally {
            // out is neither flushed nor closed; the caller owns it.
            closeSilent(is);
        }
    }

    /**
     * Kopiert Daten von {@code in} nach {@code out},
     * schliesst die Streams aber immer.
     *
     * @param in  Quelldatei
     * @param out Zieldatei
     * @throws IOException
     */
    public static void copy(File in, File out) throws IOException {
        // The target is opened for writing, which truncates it, so copying a file onto itself
        // would empty it first. File.equals compares pathnames only.
        if (in.equals(out)) {
            return;
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(in));
            os = new BufferedOutputStream(new FileOutputStream(out));
            copy(is, os);
        } finally {
            // Closing os also flushes its buffer. A failure while closing is only logged, never
            // thrown.
            closeSilent(is);
            closeSilent(os);
        }
    }

    /**
     * Null is ignored, and any exception from close is logged as a warning instead of being
     * thrown.
     */
    public static void closeSilent(InputStream in) {
        if (null == in) {
            return;
        }
        try {
            in.close();
        } catch (Exception e) {
            LOG.warn("can't close input stream", e);
        }
    }

    public static void closeSilent(OutputStream out) {
        if (null == out) {
            return;
        }
        try {
            out.close();
        } catch (Exception e) {
            LOG.warn("can't close output stream", e);
        }
    }

    public static void closeSilent(ZipFile zf) {
        if (null == zf) {
            return;
        }
        try {
            zf.close();
        } catch (Exception e) {
            LOG.warn("can't close input stream", e);
        }
    }

    public static void deleteSilent(File file) {
        if (null == file) {
            return;
        }
        try {
            // A failed delete returns false rather than throwing, so only exceptions reach the
            // log.
            file.delete();
        } catch (Exception e) {
            LOG.warn("can't delete file", e);
        }
    }

    public static void deleteOnExitSilent(File file) {
        if (null == file) {
            return;
        }
        try {
            file.deleteOnExit();
        } catch (Exception e) {
            LOG.warn("can't mark file for deletion on exit", e);
        }
    }

}
