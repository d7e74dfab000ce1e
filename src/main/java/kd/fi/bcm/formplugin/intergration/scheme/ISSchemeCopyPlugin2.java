/*
 * Copies an external data integration scheme under a new number and name entered on this dialog. A
 * click on btn_ok first runs validate, which stops at the first failure: empty number, bad number
 * format, empty name, then a number already used in the model. If validation passes, it copies the
 * scheme given in the "scheme" custom parameter, copies that scheme's attachments to the new one,
 * returns the source scheme id to the parent view and closes. Any other toolbar item just closes
 * the dialog.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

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
import kd.fi.bcm.formplugin.intergration.scheme.handle.AttachmentHandle;

/**
 * 外部数据集成方案复制
 */
public class ISSchemeCopyPlugin2 extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that itemClick receives clicks on the toolbar buttons.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if ("btn_ok".equals(itemKey)) {
            boolean validate = validate();
            if (validate) {
                IDataModel model = this.getModel();
                FormShowParameter formShowParameter = view.getFormShowParameter();
                Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
                try {
                    // The number and name typed on this form become the new scheme's values. The
                    // new id returned here is needed by the attachment copy below, so the two
                    // calls must stay in this order.
                    Long newSchmeId = IntegrationUtil.copy(schemeId, model.getValue("number"), model.getValue("name"), "", "bcm_isscheme");
                    AttachmentHandle.copyFile2New(schemeId, newSchmeId, (String) model.getValue("number"), "bcm_isscheme");
                    this.getView().returnDataToParent(schemeId);
                } catch (Exception e) {
                    // A failure in the scheme copy or the attachment copy is raised as a business
                    // error. The close below is then skipped, so the dialog stays open with its
                    // input.
                    throw new KDBizException(String.format(ResManager.loadKDString("内部错误：%s。", "ISSchemeCopyPlugin2_0", "fi-bcm-formplugin"),
                            ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                }
                // 关闭本页面
                view.close();
            }
        } else {
            // Cancel or any other toolbar item closes the dialog without copying.
            view.close();
        }
    }

    /**
     * 校验
     */
    private boolean validate() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString("请输入编码。", "ISSchemeCopyPlugin2_5", "fi-bcm-formplugin"));
            return false;
        }
        // The empty check runs first, so the pattern is never matched against an empty number.
        if (!doNumberCheck()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，请修改后重试。", "ISSchemeCopyPlugin2_4", "fi-bcm-formplugin"),
                    5000);
            return false;
        }
        if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("请输入“名称”。", "ISSchemeCopyPlugin2_6", "fi-bcm-formplugin"));
            return false;
        }
        // Only schemes of the model passed in the modelId parameter are checked for duplicates.
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "number", qf.toArray());
        // The comparison ignores case, so "abc" clashes with an existing "ABC" in the same model.
        if (schemes.stream().anyMatch(scheme -> number.equalsIgnoreCase(scheme.getString("number")))) {
            this.getView().showTipNotification(ResManager.loadKDString("方案编码重复，请修改。", "ISSchemeEditPlugin_1", "fi-bcm-formplugin"), 5000);
            return false;
        }
        return true;
    }

    /**
     * 校验编码编码是否合法
     */
    private Boolean doNumberCheck() {
        String newNumber = (String) this.getModel().getValue("number");
        // 匹配 数字，字母，下划线
        String regEx = "^\\w+$";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regEx);
        // 指定要匹配的字符串
        Matcher matcher = pattern.matcher(newNumber);
        // Without flags, \w covers only ASCII letters, digits and underscore. So "AB_1" passes,
        // while "AB-1" or a number with a space fails.
        if (!matcher.matches()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
