package kd.fi.bcm.business.report;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;

/**
 * Debug dumps of a report: writes a text (a serialized model) to a temporary file and gives the
 * url to download it.
 */
public class LogTempFileUtil {

    private static final int TIMEOUT = 3600;

    private LogTempFileUtil() {
    }

    public static String writeTempLog(String name, String content) {
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + "_" + System.currentTimeMillis() + ".log",
                new ByteArrayInputStream(bytes), TIMEOUT);
    }
}
