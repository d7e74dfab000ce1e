/*
 * Default methods that cancel opening a page that has no parent form id unless hyperlink opening
 * is allowed, either by a global parameter or by a JVM property. Plugins call
 * preOpenFormCheckAccess at the start of preOpenForm and then check whether the event was
 * cancelled.
 */
package kd.fi.bcm.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;

public interface ICheckAccessFunction {

    /**
     * 判断是否允许超链接打开
     *
     * @param e
     */
    default void preOpenFormCheckAccess(PreOpenFormEventArgs e) {
        // Sources that are not a FormShowParameter are never cancelled.
        if (e.getSource() instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
            if (!isCanOpenPageByHyperlink() && isHyperlinkView(formShowParameter)) {
                // The same message goes to the cancel event and to the licence window message.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "fi-bcm-formplugin", new Object[0]));
                BcmLicenceControl.setCustomLicWindowMsg(e, ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 判断是否是超链接打开
     *
     * @param formShowParameter
     * @return
     */
    default boolean isHyperlinkView(FormShowParameter formShowParameter) {
        // A page with no parent form id, or no show parameter at all, counts as opened by
        // hyperlink.
        return formShowParameter == null || StringUtils.isEmpty(formShowParameter.getParentFormId());
    }

    /**
     * 是否允许通过超链接打开页面
     *
     * @return
     */
    default boolean isCanOpenPageByHyperlink() {
        // The system property must be exactly "true" (case-sensitive); when it is absent, the
        // default "false" applies.
        return ConfigServiceHelper.getGlobalBoolParam("isCanOpenPageByHyperlink")
                || "true".equals(System.getProperty("bcm.dev.isCanOpenPageByHyperlink", "false"));
    }

}
