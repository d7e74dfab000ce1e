/*
 * Checks a data collection request before it runs, putting the failures of three independent
 * checks into one ValidateResult. The requested orgs are first tested for a locked merge flow and
 * then for an archived one, both through the integrationnew IntegrationUtil. The chosen schemes
 * are then read to test whether they are enabled. No check stops the others, so a result can hold
 * several messages at once.
 */
package kd.fi.bcm.business.integration.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.event.DataIntegrationValidator.ValidateContext;
import kd.fi.bcm.business.integration.event.DataIntegrationValidator.ValidateResult;

/**
 * Checks of the data integration (DI) collections.
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /**
     * The check before a DI collection: an org whose merge flow in its own currency is locked (submitted) or
     * archived may not be collected (as the report process page refuses it), nor a scheme that is not enabled.
     */
    public static ValidateResult executeDIIntegrationValidation(ValidateContext context) {
        ValidateResult result = new ValidateResult();
        // The requested entity ids go to both flow lookups as one array; an empty set gives an
        // empty array.
        Long[] orgIds = context.getEntityIds().toArray(new Long[0]);
        Set<Long> locked = kd.fi.bcm.business.integrationnew.util.IntegrationUtil.getMergeECFlowstatusOfOrgs(
                context.getModelId(), context.getScenarioId(), context.getYearId(), context.getPeriodId(), orgIds);
        if (!locked.isEmpty()) {
            result.getInvalidOrgIds().addAll(locked);
            // One message stands for all locked orgs together, while each locked org id goes into
            // the invalid org list.
            result.getMessages().add(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行采集。",
                    "IntegrationUtil_0", "fi-bcm-business", new Object[0]));
        }
        Set<Long> archived = kd.fi.bcm.business.integrationnew.util.IntegrationUtil
                .getMergeECFlowArchiveStatusOfOrgs(context.getModelId(), context.getScenarioId(), context.getYearId(),
                        context.getPeriodId(), orgIds);
        if (!archived.isEmpty()) {
            result.getInvalidOrgIds().addAll(archived);
            result.getMessages().add(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行采集。",
                    "IntegrationUtil_1", "fi-bcm-business", new Object[0]));
        }
        // Only scheme ids that have a bcm_isscheme record are checked, so an id with no record
        // adds nothing to the result.
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number,status",
                new QFilter[]{new QFilter("id", "in", context.getSchemeIds())})) {
            // Only status "1" passes; a null or any other status marks the scheme invalid with a
            // message naming its number.
            if (!"1".equals(scheme.getString("status"))) {
                result.getInvalidSchemeIds().add(scheme.getLong("id"));
                result.getMessages().add(String.format(ResManager.loadKDString("方案%s未启用。", "IntegrationUtil_2",
                        "fi-bcm-business", new Object[0]), scheme.getString("number")));
            }
        }
        // A result with no invalid ids and no messages means every check passed.
        return result;
    }
}
