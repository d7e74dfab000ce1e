// Stand-in for the host platform's data set column (kd.bos), written from its callers.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;
    private String alias;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
        this.alias = name;
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this(name, dataType);
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name;
    }
}
