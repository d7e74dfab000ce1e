package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * Linking a cube cell to the extended data behind it: the cell's members (dimension number to member
 * number) as one text, and whether extended data rows of the model carry them.
 */
public class LinkExtDataUtil {

    private static final String[] EXT_DATA_ENTITIES = {"bcm_extenddata", "bcm_extenddata_bus"};

    /** The page that lists the extended data rows of a cell. */
    private static final String EXT_DATA_LIST = "bcm_extenddatarptlist";

    /** The adjustment processes: their data is kept on the org as it stands under its parent. */
    public static final Set<String> processByAdj = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            BusinessTypeEnum.RADJ.getProcessNumber(), BusinessTypeEnum.EADJ.getProcessNumber(), BusinessTypeEnum.PADJ.getProcessNumber())));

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
            filters.add(new QFilter(column == null ? dim.toLowerCase(Locale.ENGLISH) : column, "=", members.get(dim)));
        }
        for (String entity : EXT_DATA_ENTITIES) {
            if (QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The org as it stands under its parent ("parent_son"), the entity adjustment data is kept on.
     */
    public static String parent2ChildEntity(Long modelId, Long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        return org.getParent_SonNumber();
    }

    /**
     * The page listing the extended data rows that carry the cell's members.
     */
    public static FormShowParameter getLinkExtDataParameter(IFormView view, Long modelId, Map<String, String> dimMap, String dimStr) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EXT_DATA_LIST);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dimStr", dimStr);
        parameter.setCustomParam("dimMap", new LinkedHashMap<>(dimMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
