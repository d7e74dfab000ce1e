package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * The common fields of a member tree entity (its fields, as the metadata gives them), offered by
 * the member pickers beside the members themselves.
 */
public final class CreateCommonFieldUtil {

    private CreateCommonFieldUtil() {
    }

    /**
     * The fields of the entity as picker rows: id (the field's place, from 1), number (the
     * field), name (its display name), parentid "0".
     */
    public static List<Map<String, String>> getMembList(String entityName) {
        List<Map<String, String>> list = new ArrayList<>(16);
        int seq = 1;
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(entityName).getFields().values()) {
            Map<String, String> row = new HashMap<>(8);
            row.put("id", String.valueOf(seq++));
            row.put("number", field.getName());
            row.put("name", field.getDisplayName() == null ? field.getName() : field.getDisplayName().toString());
            row.put("parentid", "0");
            row.put("storagetype", null);
            row.put("propertyid", null);
            list.add(row);
        }
        return list;
    }
}
