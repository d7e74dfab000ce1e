// Stand-in for the host platform's entity metadata cache (kd.bos): types come from the data store.
package kd.bos.entity;

import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return standin.DataStore.get().entityType(entityName);
    }

    public static Operations getDataEntityOperations(String entityName) {
        return new Operations(entityName);
    }
}
