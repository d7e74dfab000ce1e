/*
 * Carries the batch save or audit options as five flags that the save or continue operation reads
 * back, each false until set. The four setters that take a Boolean turn null into false, so a
 * dialog value that was never filled in reads as off.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * The options chosen in the batch save / audit dialog of adjustment entries, handed to the save
 * or continue operation.
 */
public class AdjustDataSaveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean autoAudit;
    private boolean autoCreateRiff;
    private boolean autoSubmit;
    private boolean rebuildLinkMap;
    private boolean resetGmSeq;

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public boolean isAutoCreateRiff() {
        return autoCreateRiff;
    }

    /**
     * Boolean.TRUE.equals keeps a null from being unboxed: null or FALSE gives false, and only
     * TRUE gives true; the same holds for the other Boolean setters below.
     */
    public void setAutoCreateRiff(Boolean autoCreateRiff) {
        this.autoCreateRiff = Boolean.TRUE.equals(autoCreateRiff);
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(Boolean autoSubmit) {
        this.autoSubmit = Boolean.TRUE.equals(autoSubmit);
    }

    public boolean isRebuildLinkMap() {
        return rebuildLinkMap;
    }

    public void setRebuildLinkMap(Boolean rebuildLinkMap) {
        this.rebuildLinkMap = Boolean.TRUE.equals(rebuildLinkMap);
    }

    public boolean isResetGmSeq() {
        return resetGmSeq;
    }

    public void setResetGmSeq(Boolean resetGmSeq) {
        this.resetGmSeq = Boolean.TRUE.equals(resetGmSeq);
    }

}
