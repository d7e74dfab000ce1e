/*
 * Three string fields, each set and read through a plain accessor; nothing is checked or derived,
 * so any of them is null until its setter runs.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

/**
 * DTO of the Excel add-in API.
 */
public class AdjustBussinessTypeModel {

    private String describe;
    private String procNumber;
    private String type;

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getProcNumber() {
        return procNumber;
    }

    public void setProcNumber(String procNumber) {
        this.procNumber = procNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
