// Stand-in for the host platform's analysis field types (kd.bos), written from its callers.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Int(3), Date(4), DateTime(5), Boolean(6);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }

    public static QingFieldType valueOfNumber(int number) {
        for (QingFieldType t : values()) {
            if (t.number == number) {
                return t;
            }
        }
        throw new IllegalArgumentException("no field type " + number);
    }
}
