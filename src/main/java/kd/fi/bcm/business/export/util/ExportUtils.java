package kd.fi.bcm.business.export.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Looks up, by number, what a report export asked for through the open API needs: members of the
 * model, its currencies, and the template and organisation rows of the export (as the export
 * screen's entries hold them: report_number with its defined number and name, org_number with its
 * member range).
 */
public class ExportUtils {

    private static final String MEMBER_FIELDS = "id,number,name,longnumber,parent,storagetype,dimension,model";

    private ExportUtils() {
    }

    /** The model's member of that number in the member entity, or null when there is none. */
    public static DynamicObject getMemberDy(long modelId, String number, String entityName) {
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entityName, MEMBER_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The model's currency members by number. */
    public static Map<String, DynamicObject> getModelCyDys(long modelId) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject cy : BusinessDataServiceHelper.load("bcm_currencymembertree", MEMBER_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            result.put(cy.getString("number"), cy);
        }
        return result;
    }

    /** The model's period member of that number, or null when there is none (as getMemberDy). */
    public static DynamicObject getMemberDy4Period(Long modelId, String number, String entityName) {
        return getMemberDy(modelId, number, entityName);
    }

    /** The template rows of an export asked for by another service (as getTempDoc). */
    public static DynamicObjectCollection getTempDoc4AEF(List<String> tmpNumbers, Long modelId) {
        return getTempDoc(tmpNumbers, modelId);
    }

    /** One row per template number found in the model, in the order asked, each referring to its template (report_number). */
    public static DynamicObjectCollection getTempDoc(List<String> tmpNumbers, long modelId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String number : tmpNumbers) {
            DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_templateentity", "id,number,name,model,templatetype,sequence",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
            if (temp != null) {
                DynamicObject row = new DynamicObject();
                row.set("report_number", temp);
                row.set("report_number_id", temp.getLong("id"));
                // the export's own number and name for the template, left empty as on a new export row
                row.set("definednumber", "");
                row.set("definedname", "");
                rows.add(row);
            }
        }
        return rows;
    }

    /** One row per organisation number found in the model, in the order asked: the member itself (range "only itself"). */
    public static DynamicObjectCollection getOrgDoc(List<String> orgNumbers, long modelId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String number : orgNumbers) {
            DynamicObject org = getMemberDy(modelId, number, DimEntityNumEnum.getEntieyNumByNumber("Entity"));
            if (org != null) {
                DynamicObject row = new DynamicObject();
                row.set("org_number", org);
                row.set("org_number_id", org.getLong("id"));
                row.set("membrange", RangeEnum.VALUE_10.getValue());
                rows.add(row);
            }
        }
        return rows;
    }

    /** Per dimension number, the model's member of the given number in that dimension; members not found are left out. */
    public static Map<String, DynamicObject> getDimNum2Items(Map<String, String> dim2Mems, long modelId) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, String> entry : dim2Mems.entrySet()) {
            DynamicObject member = getMemberDy(modelId, entry.getValue(), DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()));
            if (member != null) {
                result.put(entry.getKey(), member);
            }
        }
        return result;
    }
}
