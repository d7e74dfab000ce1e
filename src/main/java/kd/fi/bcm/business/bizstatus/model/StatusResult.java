// A status found by the business-status server for one member combination: the kind's code and the lock colour.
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
