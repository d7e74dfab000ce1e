/*
 * Checks the row's data type against the data type list. For enum members it resolves the named
 * enum item with one query on model, dimension, and number or name. The found item id is stored
 * with the row as its value; a row without a data type passes untouched.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The row's data type is one of the member data types; an enum member names an enum item of the
 * model's dimension (by number or name), whose id becomes the member's value.
 */
public class EnumAndDataTypeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        Object datatype = data.get("datatype");
        // A missing or empty data type leaves nothing to check.
        if (datatype == null || datatype.toString().isEmpty()) {
            return Optional.empty();
        }
        if (Arrays.stream(DataTypeEnum.values()).noneMatch(x -> x.index.equals(datatype.toString()))) {
            return Optional.of(ImportMsgUtils.importInvalidDatatype());
        }
        // Every other valid type ends here; only the enum type needs an item.
        if (!DataTypeEnum.ENUMTP.index.equals(datatype.toString())) {
            return Optional.empty();
        }
        Object enumItem = data.get("enumitem");
        // There are three forms. Null gives an empty key. A map, or text starting with "{", is
        // read as JSON, taking its number and falling back to its name. Any other value is the key
        // as written. For example, {"name":"High"} gives "High".
        String enumKey = enumItem == null ? "" : enumItem instanceof Map || enumItem.toString().startsWith("{")
                ? String.valueOf(SilentJSONUtils.cast(enumItem.toString(), LinkedHashMap.class).getOrDefault("number",
                        SilentJSONUtils.cast(enumItem.toString(), LinkedHashMap.class).get("name")))
                : enumItem.toString();
        // String.valueOf makes the key "null" when the JSON has neither number nor name, so that
        // key is refused as well.
        if (enumKey.isEmpty() || "null".equals(enumKey)) {
            return Optional.of(ImportMsgUtils.enumTypeError());
        }
        // getDimensionId gives 0 when the import has no dimension.
        QFilter filter = new QFilter("model", "=", getModelId()).and("dimension", "=", getDimensionId());
        filter.and(new QFilter("number", "=", enumKey).or("name", "=", enumKey));
        DynamicObject item = QueryServiceHelper.queryOne("bcm_enumitem", "id", filter.toArray());
        if (item == null) {
            return Optional.of(ImportMsgUtils.invalidEnumError(enumKey));
        }
        // The id is kept under VALUE only after the item is found.
        RowDataExtUtil.addExtObject(bill, item.getLong("id"), RowDataExtUtil.VALUE);
        return Optional.empty();
    }
}
