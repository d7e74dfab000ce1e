// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class EpbsControlUtils {
    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Object c = view.getControl(key);
            if (c instanceof BasedataEdit) {
                ((BasedataEdit) c).addBeforeF7SelectListener(listener);
            }
        }
    }
}
