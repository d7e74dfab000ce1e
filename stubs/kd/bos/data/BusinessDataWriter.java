// Stand-in for the host platform's low-level data writer (kd.bos): saves and deletes in the data store.
package kd.bos.data;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.DataStore;
import standin.Entities;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Entities.save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.get().remove(type.getName(), pk);
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }
}
