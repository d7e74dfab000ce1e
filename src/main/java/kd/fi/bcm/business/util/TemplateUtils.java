package kd.fi.bcm.business.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small helpers of templates: versions and the text of a member selection.
 */
public final class TemplateUtils {

    private TemplateUtils() {
    }

    /** For each template, its version in effect in the period (see TemplateUtil). */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }

    /** The templates and every other version of their template groups. */
    public static Set<Long> getAllVersionTemplateIds(Set<Long> templateIds) {
        Set<Long> ids = new LinkedHashSet<>(templateIds);
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            if (row.getLong("group") != 0L) {
                groups.add(row.getLong("group"));
            }
        }
        if (!groups.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("group", "in", groups)})) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Appends "dim:name;" (the dimension's short number and the member's name) to the shown text. */
    public static void appendShowName(StringBuilder showName, String name, String showDim) {
        showName.append(showDim).append(':').append(name).append(';');
    }

    /** Appends "dim|member!" (the dimension's short number and the member's number) to the saved text. */
    public static void appendShowNum(StringBuilder saveNumber, String showDim, String memberNumber) {
        saveNumber.append(showDim).append('|').append(memberNumber).append('!');
    }
}
