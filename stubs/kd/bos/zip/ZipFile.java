// Stand-in for the host platform's zip file reader (kd.bos): reads the zip's entry flags.
package kd.bos.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ZipFile {
    private final String path;

    public ZipFile(String path) {
        this.path = path;
    }

    /** The zip file read. */
    public File getFile() {
        return new File(path);
    }

    /** Whether the first local entry has the encryption flag (general purpose bit 0). */
    public boolean isEncrypted() throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            if (f.length() < 8 || Integer.reverseBytes(f.readInt()) != 0x04034b50) {
                return false;
            }
            f.readShort();
            return (Short.reverseBytes(f.readShort()) & 1) != 0;
        }
    }
}
