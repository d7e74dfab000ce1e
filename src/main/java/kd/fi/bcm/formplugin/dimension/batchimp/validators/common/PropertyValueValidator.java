/*
 * Parses the property text into pairs and looks up each property in the model's dimension and each
 * value under that property, one query each. It stops at the first bad part, and only when all
 * parts pass is the map stored with the row under DEFINED_PROPS.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The row's custom property values ("property number:value number", several separated by ";"):
 * each property of the dimension and each value of that property must exist; they are kept with
 * the row as property number -> (the member field's sequence, value id).
 */
public class PropertyValueValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        String text = ImportHelper.getImportBillProp(bill, "dproperty").toString().trim();
        if (text.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Pair<Integer, Long>> props = new LinkedHashMap<>(8);
        // Both ASCII and full-width separators are accepted, so "Color:Red；Size：L" gives two
        // parts. A trailing separator adds no empty part, but an empty part between two others
        // fails the format check.
        for (String part : text.split("[;；]")) {
            String[] kindAndValue = part.trim().split("[:：]");
            // Each part needs exactly one colon with text on both sides: "Color" and
            // "Color:Red:Dark" both fail.
            if (kindAndValue.length != 2 || kindAndValue[0].trim().isEmpty() || kindAndValue[1].trim().isEmpty()) {
                return Optional.of(ImportMsgUtils.formatErrorOfDpro());
            }
            DynamicObject property = QueryServiceHelper.queryOne("bcm_definedproperty", "id,number,propertyn",
                    new QFilter("model", "=", getModelId()).and("dimension", "=", getDimensionId())
                            .and("number", "=", kindAndValue[0].trim()).toArray());
            if (property == null) {
                return Optional.of(ImportMsgUtils.notExistDpro());
            }
            DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id",
                    new QFilter("propertyid", "=", property.getLong("id")).and("number", "=", kindAndValue[1].trim()).toArray());
            if (value == null) {
                return Optional.of(ImportMsgUtils.notExistDproValue());
            }
            // All non-digits are dropped from propertyn, so a field name such as "prop3" yields 3.
            int seq = Integer.parseInt(property.getString("propertyn").replaceAll("\\D", ""));
            // The map is keyed by property number: a property given twice keeps its first position
            // but takes the last value.
            props.put(property.getString("number"), Pair.onePair(seq, value.getLong("id")));
        }
        RowDataExtUtil.addExtObject(bill, props, RowDataExtUtil.DEFINED_PROPS);
        return Optional.empty();
    }
}
