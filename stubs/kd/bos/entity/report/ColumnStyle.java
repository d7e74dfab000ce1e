// Stand-in for the host platform's report column style (kd.bos), written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;

public class ColumnStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
