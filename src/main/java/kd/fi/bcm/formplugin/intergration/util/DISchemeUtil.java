package kd.fi.bcm.formplugin.intergration.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analytics.DataQueryQingDataProvider;

/**
 * Helpers of data integration schemes (bcm_isscheme) and their dimension mappings (bcm_isdimmap).
 */
public class DISchemeUtil {

    private static final String DIM_MAP = "bcm_isdimmap";
    private static final String TARGET_ENTRY = "isdimmaptargentry";
    private static final String TARGET_DEFAULT_VALUES = "isdimmaptargdefval";

    private DISchemeUtil() {
    }

    /**
     * Removes the default values of the targets of the dimension mappings.
     */
    public static void deleteDefMapping(Set<Long> dimMapIds) {
        if (dimMapIds == null || dimMapIds.isEmpty()) {
            return;
        }
        DynamicObject[] maps = BusinessDataServiceHelper.load(DIM_MAP, "id," + TARGET_ENTRY,
                new QFilter[]{new QFilter("id", "in", dimMapIds)});
        for (DynamicObject map : maps) {
            for (DynamicObject target : map.getDynamicObjectCollection(TARGET_ENTRY)) {
                target.getDynamicObjectCollection(TARGET_DEFAULT_VALUES).clear();
            }
        }
        SaveServiceHelper.save(maps);
    }

    /**
     * Removes the member mappings (mapping json, single and group maps) of the dimension mappings.
     */
    public static void deleteMemberMap(Set<Long> dimMapIds) {
        if (dimMapIds == null || dimMapIds.isEmpty()) {
            return;
        }
        QFilter[] filter = new QFilter("dimmapid", "in", dimMapIds).toArray();
        DeleteServiceHelper.delete("bcm_ismapjson", filter);
        DeleteServiceHelper.delete("bcm_issinglemap", filter);
        DeleteServiceHelper.delete("bcm_isgroupmap", filter);
    }

    /**
     * The text metric field of the scheme (bcm_isscheme.textfield), lower case; empty when it has none.
     */
    public static Set<String> getSchemeTextMetric(Long schemeId) {
        Set<String> fields = new HashSet<>(2);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "textfield",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        String textField = scheme == null ? null : scheme.getString("textfield");
        if (textField != null && !textField.trim().isEmpty()) {
            fields.add(textField.toLowerCase(Locale.ENGLISH));
        }
        return fields;
    }

    public static DynamicObject getSchemeById(Long schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
    }

    /**
     * A structure (field) of an extended model, a target of a mapping of extended data.
     */
    public static DynamicObject getStructOfExtendById(Long structId) {
        return BusinessDataServiceHelper.loadSingle(structId, "bcm_structofextend");
    }

    /**
     * Marks the scheme's dimension mappings as confirmed, so the scheme may be enabled.
     */
    public static void enableScheme(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        scheme.set("enable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * The fixed dimensions of the model's extended data (those every extended model has), number to
     * name, in the model's dimension order.
     */
    public static Map<String, String> getFixedDim(Long modelId) {
        Map<String, String> dims = new LinkedHashMap<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "in", DataQueryQingDataProvider.EXTEND_MODEL_DEFAULT_DIMS)}, "dseq")) {
            dims.put(dim.getString("number"), dim.getString("name"));
        }
        return dims;
    }

    /** The id of the model's extended model with the number; 0 when it has none. */
    public static Long getExtendsModelId(String extModelNumber, Long modelId) {
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", extModelNumber)});
        return extModel == null ? 0L : extModel.getLong("id");
    }

    /** The dimensions of the extended model, number to name, in the extended model's order. */
    public static Map<String, String> getDimNumber2Name(Long extendsModelId) {
        Map<String, String> dims = new LinkedHashMap<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_extmodeldim", "dimension.number,dimension.name",
                new QFilter[]{new QFilter("extmodelid", "=", extendsModelId)}, "sequence")) {
            dims.put(dim.getString("dimension.number"), dim.getString("dimension.name"));
        }
        return dims;
    }

    /**
     * The fields of the extended model, number to (name, data type), in the extended model's order.
     */
    public static Map<String, Pair<String, String>> getFieldNumber2NameDTID(Long extendsModelId) {
        Map<String, Pair<String, String>> fields = new LinkedHashMap<>(8);
        for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.name,extfield.datatype",
                new QFilter[]{new QFilter("extmodelid", "=", extendsModelId)}, "sequence")) {
            fields.put(field.getString("extfield.number"),
                    Pair.onePair(field.getString("extfield.name"), field.getString("extfield.datatype")));
        }
        return fields;
    }
}
