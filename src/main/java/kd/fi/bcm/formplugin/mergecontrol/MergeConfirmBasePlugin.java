package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Confirm dialog before a consolidation operation. Each of its two buttons answers it: "btn_ok" for
 * all selected organisations, "btn_close" for only those not yet done. The answer goes back to the
 * opener as a confirmed {@link MergeCondition}; closing the dialog otherwise returns nothing.
 */
public abstract class MergeConfirmBasePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CLOSE = "btn_close";
    private static final String MERGE_RADIO = "mergeradiogroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key) || BTN_CLOSE.equals(key)) {
            MergeCondition condition = new MergeCondition();
            condition.setConfirmed(true);
            condition.setMergeScope(BTN_OK.equals(key) ? 1 : 0);
            if (getModel().getDataEntityType().getProperties().containsKey(MERGE_RADIO)) {
                condition.setMergeCondition(getModel().getDataEntity().getInt(MERGE_RADIO));
            }
            fillConfirmData(condition);
            getView().returnDataToParent(condition);
            getView().close();
        }
    }

    /**
     * Puts the dialog's own choices into the condition.
     */
    protected abstract void fillConfirmData(MergeCondition condition);
}
