// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util.job;

import java.util.Map;

public class JobResult {
    private final Map<String, Object> data;

    public JobResult(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * The code the task fed back ("code"), if it gave one; else "success" when the task finished
     * without error, else "fail".
     */
    public String getCode() {
        if (data != null && data.get("code") != null) {
            return String.valueOf(data.get("code"));
        }
        return data != null && !"false".equals(String.valueOf(data.get("success"))) ? "success" : "fail";
    }

    public Map<String, Object> getData() {
        return data;
    }
}
