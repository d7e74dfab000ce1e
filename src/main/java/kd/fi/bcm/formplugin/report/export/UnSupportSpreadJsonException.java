package kd.fi.bcm.formplugin.report.export;

/**
 * Thrown when a report's spread json cannot be turned into an export file; its message is shown
 * to the user as the export result.
 */
public class UnSupportSpreadJsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnSupportSpreadJsonException(String message) {
        super(message);
    }
}
