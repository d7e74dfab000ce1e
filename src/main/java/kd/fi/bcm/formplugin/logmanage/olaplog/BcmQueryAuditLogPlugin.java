/*
 * Entry form for the audit log. When ClassUtil.isUseNewAuditLog reports true, opening is cancelled
 * in preOpenForm. Otherwise, after new data is created, the report form named by NEW_AUDIT_LOG is
 * shown inside this form's "auditlog" container at full width and height.
 */
package kd.fi.bcm.formplugin.logmanage.olaplog;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.common.util.ClassUtil;

/**
 * 审计日志入口：启用新版审计日志时取消打开，否则在容器中嵌入显示审计日志报表
 */
public class BcmQueryAuditLogPlugin extends AbstractFormPlugin {
    private static final String NEW_AUDIT_LOG = "bcm_audit_olaplog_v2";
    private static final String OLD_AUDIT_LOG = "bcm_audit_log";
    private static final String AUDIT_LOG_FLEX = "auditlog";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        if (isUserNewAuditLog) {
            // Cancelling here stops the form from opening, so afterCreateNewData does not embed
            // the report.
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId(NEW_AUDIT_LOG);
        // The report renders inside the container set by AUDIT_LOG_FLEX on this form, not in a new
        // page.
        reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        reportShowParameter.getOpenStyle().setTargetKey(AUDIT_LOG_FLEX);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        reportShowParameter.getOpenStyle().setInlineStyleCss(style);
        getView().showForm(reportShowParameter);
    }
}
