// Stand-in for the host platform's object cache manager (kd.bos): objects are read from the store on every load,
// so there is no cached copy; removing one is counted for tracing.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByPrimaryKey(Object... pks) {
        standin.DataStore.get().entityType(type.getName());
    }

    public void removeByDt() {
        standin.DataStore.get().entityType(type.getName());
    }
}
