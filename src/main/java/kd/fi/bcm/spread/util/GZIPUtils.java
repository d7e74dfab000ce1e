/*
 * Gzips bytes or UTF-8 text and ungzips gzip bytes, all in memory through byte-array streams,
 * turning every IOException into UncheckedIOException.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips and ungzips bytes.
 */
public class GZIPUtils {

    private GZIPUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the try has closed the gzip stream, since closing writes the last
        // deflated block and the gzip trailer.
        return out.toByteArray();
    }

    /** Gzips the text's UTF-8 bytes. */
    public static byte[] compress(String text) {
        return compress(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] uncompress(byte[] data) {
        // Input that is not gzip data fails here with an IOException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Read gives -1 at the end of the data and, with a non-empty buffer, never 0 before
            // it, so every chunk is copied.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
