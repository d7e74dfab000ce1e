package kd.fi.bcm.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a directory into a zip file.
 */
public class ZipFileUtil {

    private ZipFileUtil() {
    }

    /**
     * Writes every file below the directory (paths relative to it) into the zip file; the zip file
     * itself is left out when it lies in the directory.
     */
    public static void zip(String directory, String zipFile) {
        Path root = Paths.get(directory);
        Path target = Paths.get(zipFile).toAbsolutePath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).filter(p -> !p.toAbsolutePath().equals(target)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(zipFile)))) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
