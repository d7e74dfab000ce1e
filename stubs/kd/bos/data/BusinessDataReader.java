// Stand-in for the host platform's low-level data reader (kd.bos): objects from the data store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Entities;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return Entities.load(type.getName(), pk);
    }
}
