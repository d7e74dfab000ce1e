/*
 * Form plugin that runs the hyperlink access check before opening, and skips the base preOpenForm
 * when the check cancels.
 */
package kd.fi.bcm.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CheckAccessFormPlugin extends AbstractFormPlugin implements ICheckAccessFunction {

    /**
     * 打开前，检查是否可以打开页面
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        this.preOpenFormCheckAccess(e);
        if (e.isCancel()) {
            return;
        }
        super.preOpenForm(e);
    }
}
