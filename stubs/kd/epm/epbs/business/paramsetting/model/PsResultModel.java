// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a parameter edit page returns: the new value and the lines for the operation log. */
public class PsResultModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object params;
    private List<String> operationLogs = new ArrayList<>();

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public List<String> getOperationLogs() {
        return operationLogs;
    }

    public void setOperationLogs(List<String> operationLogs) {
        this.operationLogs = operationLogs;
    }
}
