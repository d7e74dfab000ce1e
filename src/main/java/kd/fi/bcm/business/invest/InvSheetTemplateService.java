package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of an equity worksheet template (bcm_invsheettemplate): the relation types it applies to,
 * its account layout (bcm_invsheetacclayout) and the sequence of its entry lines
 * (bcm_invsheetttplentrys, numbered the template's number and three digits).
 */
public class InvSheetTemplateService {

    private InvSheetTemplateService() {
    }

    /** The ids of the relation types (multi-valued "relationtype") linked to the template. */
    public static List<Long> getInvSheetTempRelationType(long templateId) {
        List<Long> ids = new ArrayList<>(4);
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_invsheettemplate", "id,relationtype",
                new QFilter[]{new QFilter("id", "=", templateId)});
        for (DynamicObject template : templates) {
            DynamicObjectCollection types = template.getDynamicObjectCollection("relationtype");
            if (types != null) {
                types.forEach(row -> ids.add(row.getLong("fbasedataid.id")));
            }
        }
        return ids;
    }

    /** The account-layout lines of the template (id, number, name). */
    public static DynamicObject[] getInvSheetAccLayout(long templateId) {
        return QueryServiceHelper.query("bcm_invsheetacclayout", "id,number,name",
                new QFilter[]{new QFilter("sheettemplate", "=", templateId)}).toArray(new DynamicObject[0]);
    }

    /**
     * The highest sequence among the template's entry lines numbered the template's number and
     * three digits, as digits ("0" without one).
     */
    public static String getMaxEntrySeq(long modelId, long templateId, String templateNumber) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsheetttplentrys", "number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("sheettemplate", "=", templateId)})) {
            String number = row.getString("number");
            if (number != null && templateNumber != null && number.startsWith(templateNumber)) {
                String seq = number.substring(templateNumber.length());
                if (seq.length() == 3 && seq.chars().allMatch(Character::isDigit)) {
                    max = Math.max(max, Integer.parseInt(seq));
                }
            }
        }
        return String.valueOf(max);
    }

    /**
     * The elimination template of the group and number that the model uses in the year and period:
     * one whose effective rows ("effective": effectiveyear, effectiveperiod) hold the year (or
     * none) and the period (or none), or that has no effective rows; null when there is none.
     */
    public static DynamicObject queryPeriodUseTempDyByGroupIdAndNumber(Long groupId, String number, long modelId,
            long yearId, long periodId) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_invelimtemplate",
                "id,number,name,group,effective.effectiveyear,effective.effectiveperiod", new QFilter[]{
                        new QFilter("model", "=", modelId), new QFilter("number", "=", number),
                        new QFilter("group", "=", groupId)});
        for (DynamicObject template : templates) {
            DynamicObjectCollection effective = template.getDynamicObjectCollection("effective");
            if (effective == null || effective.isEmpty()) {
                return template;
            }
            for (DynamicObject row : effective) {
                DynamicObject year = row.getDynamicObject("effectiveyear");
                DynamicObject period = row.getDynamicObject("effectiveperiod");
                if ((year == null || year.getLong("id") == 0L || year.getLong("id") == yearId)
                        && (period == null || period.getLong("id") == 0L || period.getLong("id") == periodId)) {
                    return template;
                }
            }
        }
        return null;
    }
}
