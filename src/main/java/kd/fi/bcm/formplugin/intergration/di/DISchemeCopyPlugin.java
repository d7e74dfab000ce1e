/*
 * Handles a small dialog that copies an existing integration scheme under a new number and name.
 * The OK toolbar item first runs validate, which checks the entered number and name and rejects a
 * number already used in the model. Only after that does it call IntegrationUtil.copy with the
 * source scheme id, which is passed in as the "scheme" custom parameter. Any other toolbar item
 * just closes the dialog.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DISchemeCopyPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar is the only control listened to; itemClick tells its buttons apart by item
        // key.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if ("btn_ok".equals(itemKey)) {
            if (this.validate()) {
                IDataModel model = this.getModel();
                FormShowParameter formShowParameter = view.getFormShowParameter();
                Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
                try {
                    // On success the source scheme id goes back to the parent before closing; a
                    // failing copy is rethrown as a business exception, so close is skipped and
                    // the dialog stays open.
                    IntegrationUtil.copy(schemeId, model.getValue("number"), model.getValue("name"), "", "bcm_isscheme");
                    view.returnDataToParent(schemeId);
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("内部错误：%s。", "ISSchemeCopyPlugin2_0", "fi-bcm-formplugin"), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                }
                view.close();
            }
        } else {
            view.close();
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a tip: empty number, number
     * format, empty name, then duplicate number. Because the empty check runs before
     * doNumberCheck, the matcher always receives text.
     */
    private boolean validate() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString("请输入编码。", "ISSchemeCopyPlugin2_5", "fi-bcm-formplugin"));
            return false;
        } else if (!this.doNumberCheck()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，请修改后重试。", "ISSchemeCopyPlugin2_4", "fi-bcm-formplugin"), 5000);
            return false;
        } else if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("请输入“名称”。", "ISSchemeCopyPlugin2_6", "fi-bcm-formplugin"));
            return false;
        } else {
            // Scheme numbers must be unique within the model, ignoring case
            Long modelId = (Long) formShowParameter.getCustomParam("modelId");
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number", qf.toArray());
            // The comparison ignores case, so an existing "ABC" blocks a new "abc".
            if (schemes.stream().anyMatch((scheme) -> {
                return number.equalsIgnoreCase(scheme.getString("number"));
            })) {
                this.getView().showTipNotification(ResManager.loadKDString("方案编码重复，请修改。", "ISSchemeEditPlugin_1", "fi-bcm-formplugin"), 5000);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The pattern ^\w+$ accepts only letters, digits and underscore, with at least one character:
     * "A_1" passes and "A-1" fails.
     */
    private Boolean doNumberCheck() {
        String newNumber = (String) this.getModel().getValue("number");
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!matcher.matches()) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }
}
