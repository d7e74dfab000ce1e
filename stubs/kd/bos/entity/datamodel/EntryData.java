// Stand-in for the host platform's entry grid data (kd.bos): the rows a grid shows and their packed form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int endIndex;

    public EntryData(DynamicObject[] dataEntitys, int startIndex) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.endIndex = startIndex + dataEntitys.length;
    }

    /** The rows shown (the current page). */
    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * The shown rows packed for the client: "rows" holds one list per row, cell 0 its row index,
     * then the row's property values in the order of the row type's properties.
     */
    public Map<String, Object> getData() {
        List<List<Object>> rows = new ArrayList<>(dataEntitys.length);
        for (int i = 0; i < dataEntitys.length; i++) {
            List<Object> row = new ArrayList<>();
            row.add(startIndex + i);
            for (IDataEntityProperty p : dataEntitys[i].getDataEntityType().getProperties()) {
                if (standin.RefIdProperty.is(p)) {
                    continue;
                }
                row.add(dataEntitys[i].get(p.getName()));
            }
            rows.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rows", rows);
        data.put("startIndex", startIndex);
        data.put("endIndex", endIndex);
        return data;
    }
}
