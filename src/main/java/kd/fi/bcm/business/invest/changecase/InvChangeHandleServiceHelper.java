/*
 * Loads change-case records by id together with their cases, and builds the lock key for runs.
 * getDim2CaseMap reads the records, then all their cases in one query, and keeps only the records
 * whose case was found, so that every record maps to a loaded case; the run service takes this
 * pair as input.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;

/**
 * Reads and locks for processing investment change cases (bcm_invcasepagedim records of
 * bcm_invchangecaseentity cases).
 */
public class InvChangeHandleServiceHelper {

    private InvChangeHandleServiceHelper() {
    }

    /** The lock of change-case runs of one model, scenario and year. */
    public static String getLockKey(ExecuteContext context) {
        // For example, model 1, scenario 2 and year 3 give "bcm_invchangehandle_1_2_3", so runs in
        // different years don't share a lock.
        return "bcm_invchangehandle_" + context.getModel().getId() + "_" + context.getScenario().getId() + "_"
                + context.getFy().getId();
    }

    /**
     * The selected change-case records whose case still exists (record id to record) and their
     * cases (case id to case).
     */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] pageDimIds) {
        Map<Long, DynamicObject> dims = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> cases = new HashMap<>(16);
        // Null or empty ids return two empty maps without a query.
        if (pageDimIds == null || pageDimIds.length == 0) {
            return Pair.onePair(dims, cases);
        }
        DynamicObject[] pageDims = BusinessDataServiceHelper.load("bcm_invcasepagedim",
                "id,model,case,scenario,year,period,tarperiod,org,tarparentorg,status",
                new QFilter("id", "in", pageDimIds).toArray());
        // The distinct case ids are collected so that all the cases load in one query.
        Set<Long> caseIds = new HashSet<>(16);
        for (DynamicObject pageDim : pageDims) {
            DynamicObject aCase = pageDim.getDynamicObject("case");
            if (aCase != null) {
                caseIds.add(aCase.getLong("id"));
            }
        }
        if (!caseIds.isEmpty()) {
            for (DynamicObject aCase : BusinessDataServiceHelper.load("bcm_invchangecaseentity", "id,number,name",
                    new QFilter("id", "in", caseIds).toArray())) {
                cases.put(aCase.getLong("id"), aCase);
            }
        }
        // This second pass drops the records whose case is null or wasn't loaded.
        for (DynamicObject pageDim : pageDims) {
            DynamicObject aCase = pageDim.getDynamicObject("case");
            if (aCase != null && cases.containsKey(aCase.getLong("id"))) {
                dims.put(pageDim.getLong("id"), pageDim);
            }
        }
        return Pair.onePair(dims, cases);
    }
}
