package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;

/**
 * One status code of an org's merge control record. Flow codes: A not submitted, B submitted,
 * C archived, D returned; calculation codes: C completed, E failed, others still to do; check
 * codes: B to check, U not passed, C passed, Z not needed.
 */
public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String status;

    public Status(String status) {
        this.status = status == null ? "" : status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Submitted, or archived (which follows a submit).
     */
    public boolean isSubmit() {
        return "B".equals(status) || "C".equals(status);
    }

    /**
     * A calculation completed (code C).
     */
    public boolean isSuccess() {
        return "C".equals(status);
    }

    public boolean isArchive() {
        return "C".equals(status);
    }

    /**
     * Still to be done: not started, not submitted or returned.
     */
    public boolean isNeeded() {
        return status.isEmpty() || "A".equals(status) || "D".equals(status);
    }

    @Override
    public String toString() {
        return status;
    }
}
