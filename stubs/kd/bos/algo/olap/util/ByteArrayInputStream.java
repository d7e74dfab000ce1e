// Stand-in for the host platform's byte stream (kd.bos), written from its callers.
package kd.bos.algo.olap.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
    public ByteArrayInputStream(byte[] data) {
        super(data);
    }
}
