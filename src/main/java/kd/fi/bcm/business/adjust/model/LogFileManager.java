package kd.fi.bcm.business.adjust.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;

/**
 * The detailed log files a run writes, kept per process in a directory of the temp directory; a
 * file is handed to the user through the temp file cache.
 */
public class LogFileManager {

    private static final int TIMEOUT = 7200;

    private LogFileManager() {
    }

    /** The log directory of the process (not made here). */
    public static File getDirectory(String processId) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "bcm-log"), processId);
    }

    /** Puts the file into the temp file cache; its download url, null when the file can't be read. */
    public static String uploadFile(File file) {
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(),
                    new ByteArrayInputStream(Files.readAllBytes(file.toPath())), TIMEOUT);
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes the directory with everything in it. */
    public static void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(directory.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
