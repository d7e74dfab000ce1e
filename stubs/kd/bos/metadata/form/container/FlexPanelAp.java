// Stand-in for the host platform's flex panel design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {
    private boolean clickable;

    public void setOverflow(String overflow) {
        put("overflow", overflow);
    }

    public void setWrap(boolean wrap) {
        put("wrap", wrap);
    }

    public void setJustifyContent(String justifyContent) {
        put("justifyContent", justifyContent);
    }

    public void setDirection(String direction) {
        put("direction", direction);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        put("clickable", clickable);
    }
}
