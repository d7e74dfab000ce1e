package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads entity metadata for the model transfer: whether an entity (or an entry of it) is known on
 * this environment, and which properties of a type refer to other records.
 */
public final class EntityPropertyParseHelper {

    private static final Log LOG = LogFactory.getLog(EntityPropertyParseHelper.class);

    private EntityPropertyParseHelper() {
    }

    /**
     * True when the entity's metadata can be loaded; an entity unknown here (another product
     * version) gives false.
     */
    public static boolean isExist(String entityName) {
        if (entityName == null || entityName.isEmpty()) {
            return false;
        }
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
            // A type holding nothing but its primary key describes no entity of this environment.
            return type != null && type.getProperties().size() > 1;
        } catch (Exception e) {
            LOG.info("entity metadata not found: " + entityName);
            return false;
        }
    }

    /**
     * True when the main entity exists and, for an entry, the main entity has that entry.
     */
    public static boolean isExist(EntityName entityName) {
        if (entityName == null || !isExist(entityName.getMainEntityName())) {
            return false;
        }
        if (!entityName.isBillEntry()) {
            return true;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        return type.getProperties().containsKey(entityName.getEntryName());
    }

    /**
     * The reference (base data) properties of the type, keyed by the name of the column that
     * holds the referred id ("property_id"), as the rows keep them.
     */
    public static Map<String, IDataEntityProperty> getReferComplexPropMap(DynamicObjectType type) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>(16);
        if (type == null) {
            return props;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof BasedataProp) {
                props.put(prop.getName() + "_id", prop);
            }
        }
        return props;
    }
}
