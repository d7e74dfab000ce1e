// Stand-in for the host platform's analysis columns (kd.bos), written from its callers.
package kd.bos.entity.qing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QingMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() {
        return columns;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }
}
