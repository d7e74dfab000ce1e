package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;

/**
 * The fields of the extends model an inner trade template is built on.
 */
public class ExtDimHelper {

    /** The show type of a field that takes dimension members. */
    private static final String SHOW_TYPE_F7 = "F7";

    private ExtDimHelper() {
    }

    /**
     * The seller and buyer fields, then the dimensions and the extended fields of the extends model, each
     * field referring to its dimension or extended field.
     */
    public static List<IntrField> getTmpFieldInludeBuySelll(Long extModelId) {
        List<IntrField> fields = new ArrayList<>(16);
        IntrField seller = new IntrField(0L, IntrConstant.FIELD_ORG_NUMBER, IntrConstant.getSellerName());
        seller.setShowType(SHOW_TYPE_F7);
        seller.setRequired(true);
        seller.setUnique(true);
        fields.add(seller);
        IntrField buyer = new IntrField(0L, IntrConstant.FIELD_IC_NUMBER, IntrConstant.getBuyerName());
        buyer.setShowType(SHOW_TYPE_F7);
        buyer.setRequired(true);
        buyer.setUnique(true);
        fields.add(buyer);
        ExtendsModel model = new ExtendsModel(extModelId);
        for (DimFieldEntry entry : model.getDimFieldEntry()) {
            IntrField field = new IntrField(entry.getDimension().getId(), entry.getNumber(), entry.getName());
            field.setShowType(SHOW_TYPE_F7);
            field.setLinkDim(true);
            field.setRequired(entry.getIsNecessary());
            field.setUnique(entry.getUniqueCheck());
            field.setExtFieldRefType(FieldTypeEnum.DIM_FIELD.getType());
            field.setExtFieldRefId(entry.getDimension().getId());
            fields.add(field);
        }
        for (ExtFieldEntry entry : model.getExtFieldEntry()) {
            IntrField field = new IntrField(entry.getExtField().getId(), entry.getNumber(), entry.getName());
            field.setShowType(entry.getExtField().getDataType());
            field.setDataType(entry.getExtField().getDataType());
            field.setRequired(entry.getIsNecessary());
            field.setUnique(entry.getUniqueCheck());
            field.setExtFieldRefType(FieldTypeEnum.EXT_FIELD.getType());
            field.setExtFieldRefId(entry.getExtField().getId());
            fields.add(field);
        }
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).setSeq(i + 1);
        }
        return fields;
    }

    /** The dimension fields of the dimensions (ids), in the dimensions' order; each refers to its dimension ("dim"). */
    public static List<IntrField> getDimFieldByRefIds(Set<Long> dimensionIds) {
        List<IntrField> fields = new ArrayList<>(dimensionIds.size());
        if (dimensionIds.isEmpty()) {
            return fields;
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name",
                new QFilter[]{new QFilter("id", "in", dimensionIds)}, "dseq,id")) {
            IntrField field = new IntrField(dim.getLong("id"), dim.getString("number"), dim.getString("name"), "dim",
                    dim.getLong("id"), SHOW_TYPE_F7, null, null, null, null);
            field.setSeq(fields.size() + 1);
            fields.add(field);
        }
        return fields;
    }

    /**
     * The extended fields (bcm_structofextend ids) of the model, in their order, numbered on after the dimension
     * fields; each refers to its field ("ext") and links a dimension when its association entry names one.
     */
    public static List<IntrField> getExtendFieldsByRefIds(long modelId, Set<Long> extFieldIds) {
        List<IntrField> fields = new ArrayList<>(extFieldIds.size());
        if (extFieldIds.isEmpty()) {
            return fields;
        }
        int seq = 1000;
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend",
                "id,number,name,datatype", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("id", "in", extFieldIds)}, "id")) {
            boolean linkDim = QueryServiceHelper.exists("bcm_structofextend", new QFilter[]{
                    new QFilter("id", "=", row.getLong("id")),
                    new QFilter("entryentityasso.assodim", ">", 0L)});
            IntrField field = new IntrField(row.getLong("id"), row.getString("number"), row.getString("name"), "ext",
                    row.getLong("id"), row.getString("datatype"), row.getString("datatype"), null, null, linkDim);
            field.setSeq(++seq);
            fields.add(field);
        }
        return fields;
    }

    /** The values (bcm_enumvalue: id, enumvalue, dseq) of the enumeration the extended field takes its values from. */
    public static DynamicObjectCollection getEnumValuesByExtendFieldId(long extFieldId) {
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "enumitem",
                new QFilter[]{new QFilter("id", "=", extFieldId)});
        long enumItemId = field == null ? 0L : field.getLong("enumitem");
        return QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue,dseq",
                new QFilter[]{new QFilter("enumitemid", "=", enumItemId)}, "dseq");
    }

    /** The field of the extends model with the number (seller, buyer, dimension or extended field); null when it has none. */
    public static IntrField getTmpFieldByNum(long extModelId, String number) {
        for (IntrField field : getTmpFieldInludeBuySelll(extModelId)) {
            if (field.getNumber() != null && field.getNumber().equals(number)) {
                return field;
            }
        }
        return null;
    }

    /** The extended field (bcm_structofextend) of the id as a template field; null when there is none. */
    public static IntrField getTmpFieldById(Long fieldId) {
        if (fieldId == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bcm_structofextend",
                "id,number,name,datatype", new QFilter[]{new QFilter("id", "=", fieldId)});
        if (row == null) {
            return null;
        }
        IntrField field = new IntrField(row.getLong("id"), row.getString("number"), row.getString("name"));
        field.setDataType(row.getString("datatype"));
        field.setExtFieldRefType("ext");
        field.setExtFieldRefId(row.getLong("id"));
        return field;
    }

    /**
     * The field of an extends model (bcm_extmodelfield id: its extended field; bcm_extmodeldim id: its dimension,
     * "dim") as a template field; null when the id is neither.
     */
    public static IntrField getTmpFieldByRefId(Long fieldId) {
        if (fieldId == null) {
            return null;
        }
        QFilter[] byId = {new QFilter("id", "=", fieldId)};
        DynamicObject field = QueryServiceHelper.queryOne("bcm_extmodelfield",
                "extfield.id", byId);
        if (field != null) {
            IntrField ext = getTmpFieldById(field.getLong("extfield.id"));
            if (ext != null) {
                ext.setLinkDim(QueryServiceHelper.exists("bcm_structofextend", new QFilter[]{
                        new QFilter("id", "=", ext.getId()),
                        new QFilter("entryentityasso.assodim", ">", 0L)}));
            }
            return ext;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_extmodeldim",
                "dimension.id,dimension.number,dimension.name", byId);
        return dim == null ? null : new IntrField(dim.getLong("dimension.id"), dim.getString("dimension.number"),
                dim.getString("dimension.name"), "dim", dim.getLong("dimension.id"), SHOW_TYPE_F7, null, null, null, null);
    }
}
