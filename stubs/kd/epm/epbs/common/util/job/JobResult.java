// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util.job;

import java.util.Map;

public class JobResult {
    private final Map<String, Object> data;

    public JobResult(Map<String, Object> data) {
        this.data = data;
    }

    /** "success" when the task finished without error, else "fail". */
    public String getCode() {
        return data != null && !"false".equals(String.valueOf(data.get("success"))) ? "success" : "fail";
    }

    public Map<String, Object> getData() {
        return data;
    }
}
