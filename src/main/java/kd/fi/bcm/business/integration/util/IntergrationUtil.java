package kd.fi.bcm.business.integration.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;

/**
 * Helpers of the data integration schemes.
 */
public class IntergrationUtil {

    /** Configuration key: "true" when the application runs as the XK edition (its own ledger product XKACC). */
    public static final String XK_EPM = "bcm.xk.epm";

    private IntergrationUtil() {
    }

    public static boolean isXkEpm() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString(XK_EPM));
    }

    /**
     * The ids of the integration records (bcm_intergration_entity) the template has in the model for the org: the
     * org's own ones, or those kept under org 0 when the org has none.
     */
    public static Set<String> getAcctByTemplateSet(String templateId, String modelId, String orgId) {
        Set<String> own = new HashSet<>(16);
        Set<String> common = new HashSet<>(16);
        QFilter filter = new QFilter("template", "=", Long.valueOf(templateId))
                .and("model", "=", Long.valueOf(modelId))
                .and("org", "in", Arrays.asList(Long.valueOf(orgId), 0L));
        for (DynamicObject row : QueryServiceHelper.query(
                "bcm_intergration_entity", "id,org", filter.toArray())) {
            (row.getLong("org") == 0L ? common : own).add(row.getString("id"));
        }
        return own.isEmpty() ? common : own;
    }
}
