// Stand-in for the host platform's file service (kd.bos): files kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the file under its path; returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            files.put(item.getPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }

    public void delete(String path) {
        files.remove(path);
    }

    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(data);
    }

    public void download(String path, OutputStream out, String userAgent) {
        try (InputStream in = getInputStream(path)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
