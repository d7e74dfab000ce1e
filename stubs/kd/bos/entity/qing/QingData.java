// Stand-in for the host platform's analysis data page (kd.bos), written from its callers.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class QingData implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Object[]> rows;
    private Map<String, Integer> dataindex;

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }
}
