// Stand-in for the host platform's formula editor helper (kd.bos), written from its callers.
package kd.bos.designer.botp;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class FormulaEditHelper {
    /** Puts the text at the cursor of the formula text area. */
    public static void insertExpression(IFormView view, String key, String tag, String text) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "insertExpression", tag, text);
    }
}
