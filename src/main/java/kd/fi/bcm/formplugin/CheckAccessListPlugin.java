/*
 * List plugin that runs the hyperlink access check first and calls the base preOpenForm only if
 * not cancelled.
 */
package kd.fi.bcm.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class CheckAccessListPlugin extends AbstractListPlugin implements ICheckAccessFunction {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        this.preOpenFormCheckAccess(e);
        if (e.isCancel()) {
            return;
        }
        super.preOpenForm(e);
    }
}
