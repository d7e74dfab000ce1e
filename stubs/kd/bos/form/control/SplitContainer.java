// Stand-in for the host platform's split panel container (kd.bos), written from its callers.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public void hidePanel(SplitDirection direction, boolean hidden) {
        show((hidden ? "hide" : "show") + " panel", direction);
    }
}
