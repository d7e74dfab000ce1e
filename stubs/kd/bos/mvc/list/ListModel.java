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

    /**
     * One page of the list as the client gets it: "rows" (each row its values as text, in column
     * order) and "dataindex" (column key "<entity>_<field>" to its position in a row).
     */
    public java.util.Map<String, Object> getData(int start, int limit) {
        DynamicObjectCollection data = provider.getData(start, limit);
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        java.util.Map<String, Object> dataIndex = new java.util.LinkedHashMap<>();
        java.util.List<java.util.List<Object>> rows = new java.util.ArrayList<>(data.size());
        java.util.List<String> fields = new java.util.ArrayList<>();
        if (!data.isEmpty()) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.get(0).getDataEntityType().getProperties()) {
                if (standin.RefIdProperty.is(p)) {
                    continue;
                }
                dataIndex.put(provider.getEntityType().getName() + "_" + p.getName(), fields.size());
                fields.add(p.getName());
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject row : data) {
            java.util.List<Object> values = new java.util.ArrayList<>(fields.size());
            for (String field : fields) {
                Object value = row.get(field);
                values.add(value == null ? null : String.valueOf(value instanceof kd.bos.dataentity.entity.DynamicObject
                        ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value));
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
