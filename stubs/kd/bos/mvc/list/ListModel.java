// Stand-in for the host platform's list model (kd.bos): the list's data through its data provider.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;

public class ListModel {
    private ListDataProvider provider = new ListDataProvider();

    public ListDataProvider getProvider() {
        return provider;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    public QueryResult getQueryResult() {
        return provider.getQueryResult();
    }

    public DynamicObjectCollection getData(int start, int limit) {
        return provider.getData(start, limit);
    }

    public int getRealCount() {
        return provider.getRealCount();
    }
}
