// Stand-in for the host platform's spreadsheet control (kd.bos), written from its callers.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo();

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }
}
