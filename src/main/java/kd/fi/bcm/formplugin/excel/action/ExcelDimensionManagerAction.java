package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;

/**
 * A dimension of a model as the Excel add-in maintains it: the fields of its member records, its
 * members level by level, and the members a member's range covers. The dimension is param
 * dimensionId (bcm_dimension), whose membermodel names the member entity.
 */
public class ExcelDimensionManagerAction extends AbstractExcelAction {

    public ExcelDimensionManagerAction(Map<String, Object> param) {
        super(param);
    }

    /** The fields of the dimension's member entity. */
    public List<DimMetaField> getDimProperties() {
        List<DimMetaField> result = new ArrayList<>(16);
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getMemberEntity()).getProperties()) {
            DimMetaField field = new DimMetaField();
            field.setNumber(property.getName());
            field.setName(property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
            result.add(field);
        }
        return result;
    }

    /**
     * The members of the dimension below param parentId (the top level when none), in their sequence, each with its id
     * and the fields of param fields.
     */
    public List<Map<String, Object>> getMemberDataByFieldLazy() {
        List<String> fields = new ArrayList<>(8);
        fields.add("id");
        if (param.get("fields") instanceof List) {
            for (Object field : (List<?>) param.get("fields")) {
                if (!fields.contains(String.valueOf(field))) {
                    fields.add(String.valueOf(field));
                }
            }
        }
        long parentId = param.get("parentId") == null ? 0L : LongUtil.toLong(param.get("parentId"));
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(getMemberEntity(), String.join(",", fields), new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("dimension", "=", getDimensionId()),
                new QFilter("parent", "=", parentId)}, "dseq")) {
            Map<String, Object> data = new LinkedHashMap<>(fields.size());
            fields.forEach(field -> data.put(field, row.get(field)));
            result.add(data);
        }
        return result;
    }

    /** The ids of the members that param memberId with param range (a RangeEnum value) covers. */
    public List<Long> getMemberIdByRange() {
        int range = Integer.parseInt(String.valueOf(param.get("range")));
        return new ArrayList<>(QueryMemberDetailsHelper.queryMemberIdsByRange(getMemberEntity(), LongUtil.toLong(param.get("memberId")),
                range, String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
    }

    private Long getDimensionId() {
        return LongUtil.toLong(param.get("dimensionId"));
    }

    private String getMemberEntity() {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("id", "=", getDimensionId())});
        if (dimension == null) {
            throw new IllegalArgumentException("dimension " + getDimensionId() + " not found");
        }
        return dimension.getString("membermodel");
    }
}
