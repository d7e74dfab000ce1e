/*
 * Opens a second form in a new tab as soon as this form's data is created. The form is either
 * described by the custom parameter custom or, when that is absent, the report list opened for
 * weaving.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class IndepTabPlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fs;
        String custom = (String) getView().getFormShowParameter().getCustomParam("custom");
        if (custom!=null){
            // 形如 key1:value1|key2:value2 的打开参数
            String[] customs = custom.split("\\|");
            Map<String, Object> openParameter = new HashMap<>();
            for (String cus : customs) {
                String[] param= cus.split(":");
                // Segments without exactly one colon are skipped, e.g. "a:b|c|d:e:f" yields {a=b},
                // so a value that itself contains a colon is dropped; values stay strings.
                if (param.length==2) {
                    openParameter.put(param[0], param[1]);
                }
            }
            fs = FormShowParameter.createFormShowParameter(openParameter);
        }else {
            fs = new ListShowParameter();
            ((ListShowParameter) fs).setBillFormId("bcm_reportlistentitylay");
            fs.setFormId("bcm_report_list");
            fs.setCustomParam("used","weavereport");

        }
        SessionManager current = SessionManager.getCurrent();
        // This page is registered as its own main page in the session before the new tab is opened
        // from it.
        current.putMainPageId(getView().getPageId(), getView().getPageId());

        XkMergeUtils.setNewTabPage(getView().getFormShowParameter().getAppId(),getView(), fs);
        getView().showForm(fs);
    }
}
