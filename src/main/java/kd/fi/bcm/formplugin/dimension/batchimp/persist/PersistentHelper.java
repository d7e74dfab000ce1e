/*
 * Reads the current import's model, dimension and entity from the context held by
 * ImportContextHolder. It also builds the comma-separated field list used to load members of an
 * entity. selectFields starts from all fields in the entity's metadata and appends extra entry and
 * reference fields chosen by entity name. The no-argument overload applies this to the context's
 * entity and import type.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

public class PersistentHelper {

    public static long getModelId() {
        return ImportContextHolder.getImportContext().getImportModel().getLong("id");
    }

    public static long getDimensionId() {
        // Returns 0 when the context has no import dimension, instead of failing.
        return Optional.ofNullable(ImportContextHolder.getImportContext().getImportDimension()).map(dim -> dim.getLong("id")).orElse(0L);
    }

    public static String getEntityName() {
        return ImportContextHolder.getImportContext().getEntityName();
    }

    public static String selectFields(String entityName, ImportOperateType importOperateType) {
        // Uses a new HashSet so the metadata key set itself is not changed; the field order in the
        // result follows hash order.
        Set<String> fieldsSet = new HashSet<>(EntityMetadataCache.getDataEntityType(entityName).getAllFields().keySet());
        // The reference field copyfrom is swapped for copyfrom.id, so only its id is selected.
        fieldsSet.removeIf(field -> "copyfrom".equals(field));
        fieldsSet.add("copyfrom.id");
        String fields = String.join(",", fieldsSet);
        switch (entityName) {
            case "bcm_accountmembertree":
                fields += ",dm_entry,dm_entry.seq,bizchangerds,bizchangerds.seq,cslscheme,belongscheme";
                break;
            case "bcm_entitymembertree":
                // For the entity tree, the change-record entries are selected for every import
                // type except NEW.
                if(ImportOperateType.NEW != importOperateType){
                    fields += ",bizchangerds,bizchangerds.seq,currencychangerds,currencychangerds.seq,namechangerds,namechangerds.seq";
                }
                break;
            case "bcm_currencymembertree":
                break;
            case "bcm_changetypemembertree":
                fields += ",cslscheme,belongscheme";
                break;
            // There is no break here, so user-defined trees fall through and get
            // ",cslscheme,belongscheme,entryentityasso.seq"; entity names not listed add nothing.
            case "bcm_userdefinedmembertree":
                fields += ",cslscheme,belongscheme";
            case "bcm_structofextend":
                fields += ",entryentityasso.seq";
                break;
        }
        return fields;
    }

    public static String selectFields() {
        return selectFields(getEntityName(), ImportContextHolder.getImportContext().getImportType());
    }
}
