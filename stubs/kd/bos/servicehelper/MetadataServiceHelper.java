// Stand-in for the host platform's metadata service (kd.bos): entity types from the data store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return standin.DataStore.get().entityType(entityName);
    }
}
