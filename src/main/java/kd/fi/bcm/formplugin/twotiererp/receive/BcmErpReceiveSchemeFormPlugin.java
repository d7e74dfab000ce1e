/*
 * Shows a saved receive scheme's fixed dimension ranges on the form. After data binding it reads
 * the JSON in the "config" field and parses it into a scheme config bean. Each common-filter
 * entry's show text is written into the form field whose key is that entry's dimension in
 * lowercase. The form is then marked unchanged, so loading the values does not count as a user
 * edit.
 */
package kd.fi.bcm.formplugin.twotiererp.receive;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.common.erp.upload.ErpUploadMemberScopeBean;
import kd.fi.bcm.common.erp.upload.ErpUploadSchemeConfigBean;

public class BcmErpReceiveSchemeFormPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("entity", "scenario", "year", "period", "btn_ok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showConfig();
    }

    private void showConfig() {
        String config = (String) this.getModel().getValue("config");
        if (StringUtils.isNotEmpty(config)) {
            ErpUploadSchemeConfigBean configBean = JSONUtils.parse(config, ErpUploadSchemeConfigBean.class);
            if (configBean != null) {
                List<ErpUploadMemberScopeBean> erpUploadMemberScopeBeanList = configBean.getCommonFilter();
                // Keys are lowercased because the form's field keys are lowercase dimension codes,
                // so "Entity" maps to field "entity"; when two entries lowercase to the same key,
                // the merge function keeps the first entry's text.
                Map<String, String> scopeInfo = erpUploadMemberScopeBeanList.stream()
                        // 字段标识为小写的维度编码
                        .collect(Collectors.toMap(k -> k.getDimension().toLowerCase(), ErpUploadMemberScopeBean::getShowText, (k, v) -> k));
                //赋值名称
                scopeInfo.forEach((key, value) -> {
                    this.getModel().setValue(key, value);
                });
                this.getModel().setDataChanged(false);
            }
        }
        // This also runs when the config is empty or does not parse, so the form opens unmodified
        // whether or not any values were filled in.
        this.getModel().setDataChanged(false);
    }

}
