package kd.fi.bcm.spread.domain.view;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * The stored text form of a spread model (template and report data): the model's serial form,
 * gzipped and written in Base64.
 */
public class JsonSerializerUtil {

    private static final String BASE64 = "base64";

    private JsonSerializerUtil() {
    }

    public static String toJson(SpreadManager sm) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(sm);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * The plain text of a spread JSON kept either plain or as "base64" followed by the Base64 of
     * its gzip; null stays null.
     */
    public static String uncompress(String json) {
        if (json == null || !json.startsWith(BASE64)) {
            return json;
        }
        return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(BASE64.length()))),
                StandardCharsets.UTF_8);
    }

    /**
     * The spread model of a stored text, or of a page-cache copy in the plain serial form (ObjectSerialUtil, not
     * gzipped); null for an empty text.
     */
    public static SpreadManager toSpreadManager(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(serialStream(bytes))) {
            return (SpreadManager) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a stored spread model: " + e.getMessage(), e);
        }
    }

    /** The serial bytes of a stored text: gzipped (a stored model) or plain (a page-cache copy). */
    private static InputStream serialStream(byte[] bytes) throws IOException {
        boolean gzip = bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
        return gzip ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes);
    }

    /**
     * Like toSpreadManager, but a stored class whose serial version differs from the present class is read as the
     * present class.
     */
    public static SpreadManager toSpreadManagerIgnoreSerialIDError(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(serialStream(bytes)) {
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass stored = super.readClassDescriptor();
                Class<?> present;
                try {
                    present = Class.forName(stored.getName(), false, JsonSerializerUtil.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return stored;
                }
                ObjectStreamClass local = ObjectStreamClass.lookup(present);
                return local != null && local.getSerialVersionUID() != stored.getSerialVersionUID() ? local : stored;
            }
        }) {
            return (SpreadManager) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a stored spread model: " + e.getMessage(), e);
        }
    }
}
