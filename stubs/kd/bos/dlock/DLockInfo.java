// Stand-in for the host platform's lock holder info (kd.bos), written from its callers.
package kd.bos.dlock;

public class DLockInfo {
    private final String key;
    private final String owner;
    private final long lockTime;

    public DLockInfo(String key, String owner, long lockTime) {
        this.key = key;
        this.owner = owner;
        this.lockTime = lockTime;
    }

    public String getKey() {
        return key;
    }

    public String getOwner() {
        return owner;
    }

    public long getLockTime() {
        return lockTime;
    }
}
