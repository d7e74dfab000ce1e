// Stand-in for the host platform's entity metadata cache (kd.bos): types come from the data store.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return standin.DataStore.get().entityType(entityName);
    }

    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entityName) {
        return new kd.bos.entity.operate.Operations(entityName);
    }
}
