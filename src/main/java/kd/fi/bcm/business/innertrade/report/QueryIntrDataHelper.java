/*
 * Builds column descriptions for a set of extended field numbers of one model. One query finds the
 * matching bcm_structofextend rows sorted by number, and each row becomes an IntrField carrying
 * its id, number, name, data type and enumeration values.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;

/**
 * Reading the extended fields inner trade data is kept in.
 */
public class QueryIntrDataHelper {

    private QueryIntrDataHelper() {
    }

    /** The model's extended fields (bcm_structofextend) of the numbers, each with the values of its enumeration. */
    public static List<IntrField> queryExtFieldByNumbers(long modelId, Set<String> numbers) {
        List<IntrField> fields = new ArrayList<>(numbers.size());
        // Numbers with no row in the model yield no field, so the list may be shorter than numbers
        // and follows number order, not the set's.
        for (DynamicObject row : QueryServiceHelper.query("bcm_structofextend", "id,number,name,datatype",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)}, "number")) {
            // The short constructor leaves every flag false and extFieldRefId 0.
            IntrField field = new IntrField(row.getLong("id"), row.getString("number"), row.getString("name"));
            field.setDataType(row.getString("datatype"));
            List<Object> values = new ArrayList<>(8);
            // One enumeration lookup per field; each value is kept as its enumvalue string.
            ExtDimHelper.getEnumValuesByExtendFieldId(row.getLong("id")).forEach(v -> values.add(v.getString("enumvalue")));
            field.setEunmList(values);
            fields.add(field);
        }
        return fields;
    }
}
