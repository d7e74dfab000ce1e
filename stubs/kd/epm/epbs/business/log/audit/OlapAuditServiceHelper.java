// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.audit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opens the cube operation log page of a model (form epbs_olaplog). */
public class OlapAuditServiceHelper {
    public static void openOpLogPage(IFormView view, long modelId, Map<String, ?> members, LogPageParam param) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(param.audit ? "epbs_auditlog" : "epbs_olaplog");
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (param.caption != null) {
            p.setCaption(param.caption);
        }
        p.setCustomParam("model", modelId);
        p.setCustomParam("audit", param.audit);
        p.setCustomParam("members", members);
        p.setCustomParam("invisible", param.visibleFalse);
        p.setCustomParam("starttime", param.startTime);
        view.showForm(p);
    }

    /** Options of the log page. */
    public static class LogPageParam {
        private boolean audit;
        private String caption;
        private Date startTime;
        private List<String> visibleFalse = new ArrayList<>();
        private boolean newVersion;

        public void setAudit(boolean audit) {
            this.audit = audit;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public void setVisibleFalse(List<String> visibleFalse) {
            this.visibleFalse = visibleFalse;
        }

        public void setNewVersion(boolean newVersion) {
            this.newVersion = newVersion;
        }
    }
}
