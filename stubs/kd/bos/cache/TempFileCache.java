// Stand-in for the host platform's temporary file cache (kd.bos): files kept in memory under a download url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class TempFileCache implements TempFileCacheDownloadable {
    static final String CONFIG_KEY = "redis.serversForCache";
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the file and returns its url "tempfile/download.do?configKey=...&id=...". */
    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        files.put(id, new Object[] {fileName, data.clone()});
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(fileName, in.readAllBytes(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String id(String url) {
        int i = url.lastIndexOf("id=");
        return i < 0 ? url : url.substring(i + 3).split("&")[0];
    }

    /** Keeps a file under the id, as kept before (a url "...&id=<id>" finds it). */
    public void put(String id, String fileName, byte[] data) {
        files.put(id, new Object[] {fileName, data.clone()});
    }

    public boolean exists(String url) {
        return files.containsKey(id(url));
    }

    public InputStream getInputStream(String url) {
        Object[] f = files.get(id(url));
        return f == null ? null : new ByteArrayInputStream((byte[]) f[1]);
    }

    public void remove(String url) {
        files.remove(id(url));
    }

    @Override
    public Content get(String configKey, String id) {
        Object[] f = files.get(id);
        return f == null ? null : new Content((String) f[0], (byte[]) f[1]);
    }
}
