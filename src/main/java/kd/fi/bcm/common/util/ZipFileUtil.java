package kd.fi.bcm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipInputStream;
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
 * Packs the files of a directory into a zip file, with or without a password, and unpacks one. A
 * password zip uses the zip format's traditional encryption (PKWARE APPNOTE 6.1), which any unzip tool
 * reads with the password.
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
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).filter(p -> !p.toAbsolutePath().equals(target)).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SecureRandom random = new SecureRandom();
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        DataOutputStream cd = new DataOutputStream(central);
        long offset = 0;
        try (DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(zipFile)))) {
            for (Path file : files) {
                byte[] name = root.relativize(file).toString().replace(File.separatorChar, '/').getBytes(StandardCharsets.UTF_8);
                byte[] data = Files.readAllBytes(file);
                CRC32 crc32 = new CRC32();
                crc32.update(data);
                long crc = crc32.getValue();
                byte[] deflated = deflate(data);
                byte[] header = new byte[12];
                random.nextBytes(header);
                header[11] = (byte) (crc >>> 24);
                ZipCrypto crypto = new ZipCrypto(password);
                byte[] body = new byte[12 + deflated.length];
                System.arraycopy(header, 0, body, 0, 12);
                System.arraycopy(deflated, 0, body, 12, deflated.length);
                crypto.encrypt(body);
                int[] dosTime = dosTime(Files.getLastModifiedTime(file).toMillis());
                // local file header: encrypted (bit 0), UTF-8 names (bit 11), deflated
                writeInt(out, 0x04034b50);
                writeShort(out, 20);
                writeShort(out, 0x0801);
                writeShort(out, 8);
                writeShort(out, dosTime[0]);
                writeShort(out, dosTime[1]);
                writeInt(out, (int) crc);
                writeInt(out, body.length);
                writeInt(out, data.length);
                writeShort(out, name.length);
                writeShort(out, 0);
                out.write(name);
                out.write(body);
                // its central directory entry
                writeInt(cd, 0x02014b50);
                writeShort(cd, 20);
                writeShort(cd, 20);
                writeShort(cd, 0x0801);
                writeShort(cd, 8);
                writeShort(cd, dosTime[0]);
                writeShort(cd, dosTime[1]);
                writeInt(cd, (int) crc);
                writeInt(cd, body.length);
                writeInt(cd, data.length);
                writeShort(cd, name.length);
                writeShort(cd, 0);
                writeShort(cd, 0);
                writeShort(cd, 0);
                writeShort(cd, 0);
                writeInt(cd, 0);
                writeInt(cd, (int) offset);
                cd.write(name);
                offset += 30 + name.length + body.length;
            }
            cd.flush();
            out.write(central.toByteArray());
            // end of central directory
            writeInt(out, 0x06054b50);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, files.size());
            writeShort(out, files.size());
            writeInt(out, central.size());
            writeInt(out, (int) offset);
            writeShort(out, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new File(zipFile);
    }

    /**
     * Unpacks a zip whose entries are encrypted into the directory with the password; returns the
     * message to show when it can't (a wrong or missing password, a damaged file), else an empty text.
     */
    public static String unzipByPwd(String directory, kd.bos.zip.ZipFile zipFile, String password) {
        if (password == null || password.isEmpty()) {
            return kd.bos.dataentity.resource.ResManager.loadKDString("请输入压缩文件的密码。", "ZipFileUtil_0", "fi-bcm-common", new Object[0]);
        }
        String wrong = kd.bos.dataentity.resource.ResManager.loadKDString("压缩文件的密码错误。", "ZipFileUtil_1", "fi-bcm-common", new Object[0]);
        Path root = Paths.get(directory).toAbsolutePath().normalize();
        try (RandomAccessFile in = new RandomAccessFile(zipFile.getFile(), "r")) {
            Files.createDirectories(root);
            while (in.getFilePointer() + 4 <= in.length() && Integer.reverseBytes(in.readInt()) == 0x04034b50) {
                in.readShort();
                int flags = Short.reverseBytes(in.readShort()) & 0xffff;
                int method = Short.reverseBytes(in.readShort()) & 0xffff;
                in.readInt();
                long crc = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                int compressedSize = Integer.reverseBytes(in.readInt());
                in.readInt();
                int nameLength = Short.reverseBytes(in.readShort()) & 0xffff;
                int extraLength = Short.reverseBytes(in.readShort()) & 0xffff;
                byte[] name = new byte[nameLength];
                in.readFully(name);
                in.skipBytes(extraLength);
                if ((flags & 8) != 0) {
                    return wrong;
                }
                byte[] body = new byte[compressedSize];
                in.readFully(body);
                byte[] stored = body;
                if ((flags & 1) != 0) {
                    new ZipCrypto(password).decrypt(body);
                    if ((body[11] & 0xff) != (int) (crc >>> 24)) {
                        return wrong;
                    }
                    stored = java.util.Arrays.copyOfRange(body, 12, body.length);
                }
                byte[] data = method == 8 ? inflate(stored) : stored;
                CRC32 check = new CRC32();
                check.update(data == null ? new byte[0] : data);
                if (data == null || check.getValue() != crc) {
                    return wrong;
                }
                Path target = entryTarget(root, new String(name, (flags & 0x800) != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
                if (name.length > 0 && name[name.length - 1] == '/') {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.write(target, data);
            }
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
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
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

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** The inflated data, null when it is no deflate stream. */
    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater(true);
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return inflater.finished() ? out.toByteArray() : null;
        } catch (java.util.zip.DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    private static int[] dosTime(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        int time = (c.get(java.util.Calendar.HOUR_OF_DAY) << 11) | (c.get(java.util.Calendar.MINUTE) << 5) | (c.get(java.util.Calendar.SECOND) / 2);
        int date = (Math.max(0, c.get(java.util.Calendar.YEAR) - 1980) << 9) | ((c.get(java.util.Calendar.MONTH) + 1) << 5) | c.get(java.util.Calendar.DAY_OF_MONTH);
        return new int[]{time, date};
    }

    private static void writeShort(DataOutputStream out, int v) throws IOException {
        out.writeShort(Short.reverseBytes((short) v));
    }

    private static void writeInt(DataOutputStream out, int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    /** The zip format's traditional encryption: three keys updated by each plain byte. */
    private static final class ZipCrypto {

        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                CRC_TABLE[n] = c;
            }
        }

        private int key0 = 0x12345678;
        private int key1 = 0x23456789;
        private int key2 = 0x34567890;

        ZipCrypto(String password) {
            for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
                update(b);
            }
        }

        private void update(byte b) {
            key0 = crc(key0, b);
            key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
            key2 = crc(key2, (byte) (key1 >>> 24));
        }

        private static int crc(int crc, byte b) {
            return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }

        private byte streamByte() {
            int temp = (key2 | 2) & 0xffff;
            return (byte) ((temp * (temp ^ 1)) >>> 8);
        }

        void encrypt(byte[] data) {
            for (int i = 0; i < data.length; i++) {
                byte plain = data[i];
                data[i] = (byte) (plain ^ streamByte());
                update(plain);
            }
        }

        void decrypt(byte[] data) {
            for (int i = 0; i < data.length; i++) {
                byte plain = (byte) (data[i] ^ streamByte());
                data[i] = plain;
                update(plain);
            }
        }
    }
}
