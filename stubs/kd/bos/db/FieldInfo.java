// Stand-in for the host platform's table column info (kd.bos), written from its callers.
package kd.bos.db;

public class FieldInfo {
    private final String fieldName;
    private final String dataType;
    private final int length;

    public FieldInfo(String fieldName, String dataType, int length) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.length = length;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public int getLength() {
        return length;
    }
}
