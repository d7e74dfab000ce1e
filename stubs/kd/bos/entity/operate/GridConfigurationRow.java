// Stand-in for the host platform's grid column setting (kd.bos), written from its callers.
package kd.bos.entity.operate;

import java.io.Serializable;

public class GridConfigurationRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private boolean hide;

    public GridConfigurationRow() {
    }

    public GridConfigurationRow(String fieldKey, boolean hide) {
        this.fieldKey = fieldKey;
        this.hide = hide;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
