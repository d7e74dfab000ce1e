/*
 * Shows a dialog of two merge options and returns them to the caller as a pair. A panel of extra
 * options is shown only when isCM() holds, the global isSupExtMerge flag is on and
 * ExtConvertServiceHelper.checkIsExistExtDimension accepts the model given by KEY_MODEL_ID.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class MergeChooseParamPlugin extends AbstractBaseFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        this.getView()
                .setVisible(isCM() && ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge") && ExtConvertServiceHelper.checkIsExistExtDimension(modelId), "flexpanelap3");

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok": {
                Boolean checkMerge = (Boolean) getModel().getValue("checkmerge");
                Boolean keepEntity = (Boolean) getModel().getValue("keepentity");
                // The pair holds checkmerge first and keepentity second, both read from the model
                // as Boolean, and the dialog closes right after.
                this.getView().returnDataToParent(Pair.onePair(checkMerge, keepEntity));
                this.getView().close();
                break;
            }
            default:
                break;
        }
    }
}
