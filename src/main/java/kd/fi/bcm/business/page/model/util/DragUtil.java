package kd.fi.bcm.business.page.model.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.page.model.Page;

/**
 * Drag and drop on a page built at run time.
 */
public class DragUtil {

    private DragUtil() {
    }

    /** Makes every area and element control of the page accept drops. */
    public static void allDrag(IFormView view, Page page) {
        page.getAreaList().forEach(area -> {
            setDroppable(view, area.getSign());
            area.getElementListList().forEach(element -> setDroppable(view, element.getSign()));
        });
    }

    /**
     * The signs a drop event carries, ["target","source"]: the outer brackets and the quotes
     * around each piece are stripped, so the drop target comes first and the dragged control second.
     */
    public static String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    private static void setDroppable(IFormView view, String key) {
        Control control = view.getControl(key);
        if (control != null) {
            control.setDroppable(true);
        }
    }
}
