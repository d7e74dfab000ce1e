// Stand-in for the host platform's single data rule (kd.bos): a serialized filter condition.
package kd.bos.permission.api;

import java.io.Serializable;

public class DataRuleSingleResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String filterJson;

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }
}
