// Stand-in for the host platform's field encrypter (kd.bos): the stand-in data store keeps such values unencrypted,
// so decoding gives the stored text.
package kd.bos.encrypt.impl;

public class KAESEncrypter {
    public String decode(String stored) {
        return stored;
    }
}
