/*
 * Carries the number of one imported member and whether it ended in SUCCESS or FAIL. It is posted
 * to subscribers on the import's event bus.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * A member of the import is done: stored, or refused.
 */
public class ImportFinishEvent {

    public enum ImportStatus {
        SUCCESS, FAIL
    }

    private final String memberNumber;

    private final ImportStatus status;

    public ImportFinishEvent(String memberNumber, ImportStatus status) {
        this.memberNumber = memberNumber;
        this.status = status;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public ImportStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Used for logs, printing the number and the enum name.
        return "ImportFinishEvent{memberNumber=" + memberNumber + ", status=" + status + '}';
    }
}
