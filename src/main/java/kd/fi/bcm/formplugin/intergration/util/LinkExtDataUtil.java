package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;

/**
 * Linking a cube cell to the extended data behind it: the cell's members (dimension number to member
 * number) as one text, and whether extended data rows of the model carry them.
 */
public class LinkExtDataUtil {

    private static final String[] EXT_DATA_ENTITIES = {"bcm_extenddata", "bcm_extenddata_bus"};

    private LinkExtDataUtil() {
    }

    /**
     * The cell's members in the order of the model's dimensions, as JSON (dimension number to member
     * number); dimensions the cell lacks are left out.
     */
    public static String getTotalDimStr(Map<String, String> dimMap, long modelId) {
        Map<String, String> ordered = new LinkedHashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            String member = dimMap.get(dim.getString("number"));
            if (member != null) {
                ordered.put(dim.getString("number"), member);
            }
        }
        return SerializationUtils.toJsonString(ordered);
    }

    public static boolean existExtData(String dimStr, Long modelId) {
        return existExtData(dimStr, modelId, false);
    }

    /**
     * Whether extended data rows of the model carry all the cell's members; for a cell known to come
     * from extended data only its common dimensions (scenario, year, period, currency, entity, process,
     * audit trail) need to match.
     */
    public static boolean existExtData(String dimStr, long modelId, boolean isFromExtData) {
        Map<String, String> members = SerializationUtils.fromJsonString(dimStr, Map.class);
        List<String> dims = new ArrayList<>(members.keySet());
        if (isFromExtData) {
            dims.retainAll(ExtDataUtil.fixDims);
        }
        Map<String, String> columns = new ExtFieldMappedService(modelId, null).getDimsFieldMapped(dims.toArray(new String[0]));
        List<QFilter> filters = new ArrayList<>(dims.size() + 1);
        filters.add(new QFilter("model", "=", modelId));
        for (String dim : dims) {
            String column = columns.get(dim);
            filters.add(new QFilter(column == null ? dim.toLowerCase(java.util.Locale.ENGLISH) : column, "=", members.get(dim)));
        }
        for (String entity : EXT_DATA_ENTITIES) {
            if (QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
                return true;
            }
        }
        return false;
    }
}
