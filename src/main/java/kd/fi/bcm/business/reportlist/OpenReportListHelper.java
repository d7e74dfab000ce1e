package kd.fi.bcm.business.reportlist;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Reads what a page opening the report list passed to it.
 */
public class OpenReportListHelper {

    private static final String TEMPLATE_NODE = "templateselectedNodeId";

    private OpenReportListHelper() {
    }

    /**
     * The member id passed under the key (a number, its text or a member row), 0 when absent.
     */
    public static Long getIdFromParams(String key, Map<String, Object> customParams) {
        Object value = customParams.get(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.valueOf(value.toString().trim());
    }

    /**
     * The template tree node selected on the page, else the one the opener passed.
     */
    public static String getTemplateselectedNodeId(IFormView view) {
        String nodeId = view.getPageCache().get(TEMPLATE_NODE);
        if (nodeId == null) {
            Object param = view.getFormShowParameter().getCustomParam(TEMPLATE_NODE);
            nodeId = param == null ? null : param.toString();
        }
        return nodeId;
    }
}
