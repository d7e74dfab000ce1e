/*
 * Gates a caller behind a one-field confirmation dialog. Clicking the confirm button checks the
 * entered password against a value built from the current date. On success it records "ok" in the
 * page cache and closes the view. When the view closes, beforeClosed reads that cache entry and
 * returns it to the parent page, so the parent receives "ok" only after a successful check.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.fel.common.StringUtils;

public class LoginPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key shared by click and beforeClosed, and also the key of the map handed back to
     * the parent.
     */
    private static final String KEY_LOGINSTATUS = "status";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btn_confirm"});
    }

    @Override
    public void click(final EventObject evt) {
        final IDataModel model = this.getModel();
        final String repassword = (String) model.getValue("password");
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if (key.equals("btn_confirm")) {
            if (check(repassword)) {
                // Written before close() because beforeClosed runs during closing and reads this
                // entry.
                this.getPageCache().put(KEY_LOGINSTATUS, "ok");
                this.getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("校验不通过。", "LoginPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rebuilds the expected value on every call from the current date in the JVM default time
     * zone, so the accepted password changes at local midnight.
     */
    public boolean check(String password) {

        Date date = new Date();
        SimpleDateFormat simpleyearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMM");

        // The expected text is day and month as two digits each, then an @ sign, then the
        // four-digit year.
        return StringUtils.equals(String.format("%s@%s", simpleDateFormat.format(date), simpleyearFormat.format(date)),
                password);
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final Map<String, String> map = new HashMap<String, String>();
        // Holds "ok" only if a successful check ran before closing, so the parent can tell a
        // confirmed close from any other.
        final String status = this.getPageCache().get(KEY_LOGINSTATUS);
        map.put(KEY_LOGINSTATUS, status);
        this.getView().returnDataToParent(map);
    }

}
