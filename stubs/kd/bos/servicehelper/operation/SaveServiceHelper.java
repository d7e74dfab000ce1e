// Stand-in for the host platform's save service (kd.bos): writes objects into the data store, giving new ones ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Entities;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Entities.save(o);
        }
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Entities.save((DynamicObject) o);
        }
        return dataEntities;
    }

    /** Saves the properties each object carries (see Entities.update): a bare object with an id and a field sets that field. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Entities.update(o);
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    /** Objects are read from the store on every load, so there is no cached copy to drop. */
    public static void clearDataEntityCache(String entityName) {
        // nothing cached: the next load reads the store
    }
}
