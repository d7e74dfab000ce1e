package kd.fi.bcm.business.integrationnew.service;

/**
 * Helpers of the data integration runs.
 */
public class IntegrationNewServiceHelper {

    private IntegrationNewServiceHelper() {
    }

    /** A duration in milliseconds as text, e.g. 3723500 gives "1h2m3s500ms" and 2500 gives "2s500ms". */
    public static StringBuilder calculate(long spend) {
        long hours = spend / 3600000L;
        long minutes = spend % 3600000L / 60000L;
        long seconds = spend % 60000L / 1000L;
        long millis = spend % 1000L;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append('h');
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append('m');
        }
        if (hours > 0 || minutes > 0 || seconds > 0) {
            sb.append(seconds).append('s');
        }
        return sb.append(millis).append("ms");
    }
}
