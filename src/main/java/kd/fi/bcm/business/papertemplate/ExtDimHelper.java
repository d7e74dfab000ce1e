package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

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
}
