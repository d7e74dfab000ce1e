/*
 * Lets the user enter or edit a report scheme's number, name, jqtype and description, prefilled
 * from the custom params passed by the opening view. On OK the number is checked within the model.
 * If it passes, the field values are returned to the parent view together with the model and id
 * params, and the form closes. Nothing is saved here.
 */
package kd.fi.bcm.formplugin.regularreport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报表方案新增界面插件
 */
public class RegReportSchemeAddPlugin extends AbstractBaseFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        // When editing, the custom params carry the current values. A positive id marks an
        // existing scheme, so its jqtype is locked against change.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            this.getModel().setValue("number", params.get("number"));
            this.getModel().setValue("name", params.get("name"));
            this.getModel().setValue("jqtype", params.get("jqtype"));
            this.getModel().setValue("description", params.get("description"));
            if (LongUtil.toLong(params.get("id")) > 0) {
                this.getView().setEnable(false, "jqtype");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            String number = (String) this.getModel().getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");

            String jqType = (String) this.getModel().getValue("jqtype");
            String description = (String) this.getModel().getValue("description");

            // Both stay 0 when no custom params were passed, and a modelId of 0 makes checkNumber
            // skip every check.
            long id = 0;
            long modelId = 0;
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            if (params != null) {
                id = LongUtil.toLong(params.get("id"));
                modelId = LongUtil.toLong(params.get("model"));
            }
            // A non-empty message stops the return: the tip is shown and the form stays open for
            // correction.
            String msg = this.checkNumber(modelId, number);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // The parent receives the name as the OrmLocaleValue read from the model, not as a
            // plain string.
            Map<String, Object> result = new HashMap<>(4);
            result.put("model", modelId);
            result.put("id", id);
            result.put("number", number);
            result.put("name", name);

            result.put("jqtype", jqType);
            result.put("description", description);

            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Returns an empty string when the number is acceptable, otherwise a localized error message.
     * With modelId 0 nothing is checked. The pattern allows only letters, digits and underscores,
     * so "RS_01" passes and "RS-01" fails. Uniqueness is then tested against bcm_regrscheme rows
     * that have the same model and the same number.
     */
    private String checkNumber(long modelId, String number) {
        if (modelId == 0) {
            return "";
        }
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。", "RegReportSchemeAddPlugin_1", "fi-bcm-formplugin", new Object[] {});
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "=", number);
        if (QueryServiceHelper.exists("bcm_regrscheme", qfBuilder.toArray())) {
            return ResManager.loadKDString("存在重复编码，请修改编码。", "RegReportSchemeAddPlugin_2", "fi-bcm-formplugin", new Object[] {});
        }
        return "";
    }

}
