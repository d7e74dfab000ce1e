// Stand-in for the host platform's list model (kd.bos): the list's data through its data provider.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    /**
     * One page of the list as the client gets it: "rows" (each row its values as text, in column
     * order) and "dataindex" (column key "<entity>_<field>" to its position in a row).
     */
    public Map<String, Object> getData(int start, int limit) {
        DynamicObjectCollection data = provider.getData(start, limit);
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> dataIndex = new LinkedHashMap<>();
        List<List<Object>> rows = new ArrayList<>(data.size());
        List<String> fields = new ArrayList<>();
        if (!data.isEmpty()) {
            for (IDataEntityProperty p : data.get(0).getDataEntityType().getProperties()) {
                if (standin.RefIdProperty.is(p)) {
                    continue;
                }
                dataIndex.put(provider.getEntityType().getName() + "_" + p.getName(), fields.size());
                fields.add(p.getName());
            }
        }
        for (DynamicObject row : data) {
            List<Object> values = new ArrayList<>(fields.size());
            for (String field : fields) {
                Object value = row.get(field);
                values.add(value == null ? null : String.valueOf(value instanceof DynamicObject
                        ? ((DynamicObject) value).getPkValue() : value));
            }
            rows.add(values);
        }
        result.put("rows", rows);
        result.put("dataindex", dataIndex);
        return result;
    }

    public int getRealCount() {
        return provider.getRealCount();
    }
}
