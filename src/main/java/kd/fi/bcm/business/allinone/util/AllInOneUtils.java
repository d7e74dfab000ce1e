package kd.fi.bcm.business.allinone.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.Status;

/**
 * The all-in-one (smart) consolidation of organisations.
 */
public final class AllInOneUtils {

    private AllInOneUtils() {
    }

    /**
     * Whether the smart consolidation flow (entity currency) of each organisation (by number) is submitted in the
     * period; an organisation without a merge control record is not.
     */
    public static Map<String, Boolean> isSubmittedBatch(long modelId, Collection<String> orgNumbers, long scenarioId, long yearId,
                                                        long periodId) {
        Map<String, Boolean> result = new HashMap<>(orgNumbers.size());
        orgNumbers.forEach(number -> result.put(number, Boolean.FALSE));
        for (DynamicObject row : QueryServiceHelper.query(McStatus.ENTITY, "orgnumber,flowstatus", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("orgnumber", "in", orgNumbers),
                new QFilter("currencytype", "=", "EC")})) {
            if (new Status(row.getString("flowstatus")).isSubmit()) {
                result.put(row.getString("orgnumber"), Boolean.TRUE);
            }
        }
        return result;
    }

    /** Whether the smart consolidation flow (entity currency) of one organisation is submitted in the period. */
    public static boolean isSubmitted(long modelId, String orgNumber, long scenarioId, long yearId, long periodId) {
        return Boolean.TRUE.equals(isSubmittedBatch(modelId, Collections.singleton(orgNumber), scenarioId, yearId,
                periodId).get(orgNumber));
    }
}
