package kd.fi.bcm.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.zip.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Packs the files of a directory into a zip file, with or without a password, and unpacks one. A
 * password zip (zip4j) uses the zip format's traditional encryption, which any unzip tool reads with
 * the password.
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

    /**
     * Writes every file below the directory into a zip file whose entries are encrypted with the
     * password; returns the zip file.
     */
    public static File zipByPwd(String directory, String zipFile, String password) {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("a password zip needs a password");
        }
        Path root = Paths.get(directory);
        Path target = Paths.get(zipFile).toAbsolutePath();
        List<File> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).filter(p -> !p.toAbsolutePath().equals(target)).sorted().map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        parameters.setDefaultFolderPath(root.toAbsolutePath().toString());
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipFile, password.toCharArray())) {
            zip.addFiles(files, parameters);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new File(zipFile);
    }

    /**
     * Unpacks a zip whose entries are encrypted into the directory with the password; returns the
     * message to show when it can't (a wrong or missing password, a damaged file), else an empty text.
     */
    public static String unzipByPwd(String directory, ZipFile zipFile, String password) {
        if (password == null || password.isEmpty()) {
            return ResManager.loadKDString("请输入压缩文件的密码。", "ZipFileUtil_0", "fi-bcm-common", new Object[0]);
        }
        try (net.lingala.zip4j.ZipFile zip = new net.lingala.zip4j.ZipFile(zipFile.getFile(), password.toCharArray())) {
            zip.extractAll(directory);
        } catch (ZipException e) {
            return ResManager.loadKDString("压缩文件的密码错误。", "ZipFileUtil_1", "fi-bcm-common", new Object[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "";
    }

    /** Unpacks a zip without password into the directory. */
    public static void unzipOfApa(String zipFile, String directory) {
        Path root = Paths.get(directory).toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile), StandardCharsets.UTF_8)) {
            Files.createDirectories(root);
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = entryTarget(root, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where an entry goes: below the directory only. */
    private static Path entryTarget(Path root, String name) throws IOException {
        Path target = root.resolve(name).normalize();
        if (!target.startsWith(root)) {
            throw new IOException("zip entry outside the target directory: " + name);
        }
        return target;
    }
}
