// Stand-in for the host platform's object cache manager (kd.bos): objects are read from the store on every load,
// so there is no cached copy to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
        // the type's objects are not cached
    }

    public void removeByPrimaryKey(Object... pks) {
        // nothing cached: the next load reads the store
    }

    public void removeByDt() {
        // nothing cached: the next load reads the store
    }
}
