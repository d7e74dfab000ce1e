package kd.fi.bcm.common.datasource;

import java.io.Serializable;

/**
 * A column of a registered data source (a field row of bcm_isdatasource): its field number, its
 * name and whether it is a measure (an amount a scheme can take as its metric).
 */
public class DatasouceColumnExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private String dataType;

    private boolean money;

    public DatasouceColumnExt() {
    }

    public DatasouceColumnExt(String number, String name, String dataType, boolean money) {
        this.number = number;
        this.name = name;
        this.dataType = dataType;
        this.money = money;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isMoney() {
        return money;
    }

    public void setMoney(boolean money) {
        this.money = money;
    }
}
