package kd.fi.bcm.common.adjust;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's stored choices for the batch save / audit dialog of adjustment entries, one item per
 * operation type (kept as JSON in the field auditconfig of bcm_adjustuserconfig).
 */
public class AuditConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The dialog opened for a batch save. */
    public static final String saveOperation = "save";

    /** The dialog opened before generating continued entries with audit. */
    public static final String continueOperation = "continue";

    private List<operationConfigItem> auditConfig = new ArrayList<>(4);

    public List<operationConfigItem> getAuditConfig() {
        return auditConfig;
    }

    public void setAuditConfig(List<operationConfigItem> auditConfig) {
        this.auditConfig = auditConfig == null ? new ArrayList<>(4) : auditConfig;
    }

    /**
     * The four options of one operation type.
     */
    public static class operationConfigItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private String type;
        private boolean resetGmSeq;
        private boolean autoCreateRiff;
        private boolean rebuildLinkMap;
        private boolean autoSubmit;

        public operationConfigItem() {
        }

        public operationConfigItem(String type, boolean resetGmSeq, boolean rebuildLinkMap) {
            this.type = type;
            this.resetGmSeq = resetGmSeq;
            this.rebuildLinkMap = rebuildLinkMap;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isResetGmSeq() {
            return resetGmSeq;
        }

        public void setResetGmSeq(boolean resetGmSeq) {
            this.resetGmSeq = resetGmSeq;
        }

        public boolean isAutoCreateRiff() {
            return autoCreateRiff;
        }

        public void setAutoCreateRiff(boolean autoCreateRiff) {
            this.autoCreateRiff = autoCreateRiff;
        }

        public boolean isRebuildLinkMap() {
            return rebuildLinkMap;
        }

        public void setRebuildLinkMap(boolean rebuildLinkMap) {
            this.rebuildLinkMap = rebuildLinkMap;
        }

        public boolean isAutoSubmit() {
            return autoSubmit;
        }

        public void setAutoSubmit(boolean autoSubmit) {
            this.autoSubmit = autoSubmit;
        }
    }
}
