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

    private static void setDroppable(IFormView view, String key) {
        Control control = view.getControl(key);
        if (control != null) {
            control.setDroppable(true);
        }
    }
}
