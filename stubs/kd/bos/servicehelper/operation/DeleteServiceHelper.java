// Stand-in for the host platform's delete service (kd.bos): removes matching rows from the data store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.RowQuery;

public class DeleteServiceHelper {

    /** Deletes the rows with the given ids; returns how many there were. */
    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (DataStore.get().remove(type.getName(), pk)) {
                n++;
            }
        }
        return n;
    }

    /** Deletes the entity's rows that match; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (Map<String, Object> row : new ArrayList<>(RowQuery.match(entityName, filters, null, 0, -1))) {
            if (DataStore.get().remove(entityName, row.get("id"))) {
                n++;
            }
        }
        return n;
    }
}
