// Stand-in for the host platform's organisation status (kd.bos): the stored status codes.
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), Submit("B"), Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
