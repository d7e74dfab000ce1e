/*
 * Turns an upload url back into the file's text: the query string is split into name/value pairs,
 * the "configKey" and "id" values pick the file from the temp file cache, and the file's bytes are
 * read in full and decoded into a string.
 */
package kd.fi.bcm.business.dimension.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.exception.KDBizException;

/**
 * Reads an uploaded text file back from the temp file cache.
 */
public class ImportJsonServiceHelper {

    private ImportJsonServiceHelper() {
    }

    /**
     * The text of the file the url names by its "configKey" and "id" query parameters, e.g. "...?configKey=k&id=42".
     */
    public static String loadTextFileString(String url) {
        try {
            String[] queryParams = new URL(url).getQuery().split("&");
            Map<String, String> params = new HashMap<>(queryParams.length);
            for (String queryParam : queryParams) {
                String[] p = queryParam.split("=");
                // With a repeated name, the later pair wins, because put replaces the earlier
                // value.
                params.put(p[0], p[1]);
            }
            // The cast is needed because the lookup by config key and id is offered by the
            // downloadable cache type.
            TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            TempFileCacheDownloadable.Content content = downLoad.get(params.get("configKey"), params.get("id"));
            // Try-with-resources closes the cached file's stream once it has been read, also when
            // reading fails.
            try (InputStream in = content.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // Chunks of up to 8192 bytes are copied until read returns -1 at the end of the
                // stream.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray());
            }
        } catch (IOException e) {
            // A malformed url (MalformedURLException is an IOException) or a read failure is
            // rethrown as a business exception with the same message.
            throw new KDBizException(e.getMessage());
        }
    }
}
