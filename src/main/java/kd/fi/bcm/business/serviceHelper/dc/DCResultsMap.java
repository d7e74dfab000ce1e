package kd.fi.bcm.business.serviceHelper.dc;

import java.util.HashMap;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * Cube data by member combination ("|"-joined members in the order of the query's dimensions),
 * with the query it answers.
 */
public class DCResultsMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private transient SelectCommandInfo queryInfo;

    public SelectCommandInfo getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(SelectCommandInfo queryInfo) {
        this.queryInfo = queryInfo;
    }
}
