// Stand-in for the application's business-status engine: the status found for one member combination.
package kd.fi.bcm.business.bizstatus.model;

public class StatusResult {

    private final int statusCode;
    private final String color;

    public StatusResult(int statusCode, String color) {
        this.statusCode = statusCode;
        this.color = color;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }
}
