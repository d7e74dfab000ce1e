// Stand-in for the host platform's report cell style (kd.bos), written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;

public class CellStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private Integer row;
    private String backColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
