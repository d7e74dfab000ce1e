/*
 * Reads every old allocation once, then loads all process assignments and all existing
 * distributions into maps so that the loop below does no further queries. For each allocation with
 * a rule and an object, it finds or creates the distribution for each process and run moment, and
 * adds the rule as an entry if it is absent. Distributions that gained an entry are gathered and
 * written in one save at the end.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Carries the old allocations of business rules (bcm_brallocateentity: a rule on a report or paper template,
 * run on open and/or on save) over to the distributions (bcm_bizruledistribution: one row per model, object,
 * process and run moment, with the rules as entries). A rule is distributed under each process it is allocated
 * to (bcm_bizrulealloprocess), under process 0 when it has none; what is already distributed stays as it is.
 */
public class BizRuleDistributionUpgradeService {

    private static final String OLD = "bcm_brallocateentity";

    private static final String DIST = "bcm_bizruledistribution";

    /**
     * Exec type written for an allocation with execwhenopen set; TEMP_SAVE is the one for
     * execwhensave.
     */
    private static final String TEMP_OPEN = "3";

    private static final String TEMP_SAVE = "4";

    public void upgrade() {
        DynamicObjectCollection olds = QueryServiceHelper.query(OLD,
                "template.id,papertemplate.id,bizrule.id,model.id,execseq,execwhenopen,execwhensave", new QFilter[0]);
        // With no old allocations, neither the process table nor the distributions are read, and
        // nothing is saved.
        if (olds.isEmpty()) {
            return;
        }
        // Rule id to the process member ids it is allocated to, in query order.
        Map<Long, List<Long>> processesOfRule = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.id,member.id", new QFilter[0])) {
            processesOfRule.computeIfAbsent(row.getLong("bizrule.id"), k -> new ArrayList<>()).add(row.getLong("member.id"));
        }
        // Existing distributions are keyed exactly as new ones are, so an allocation lands in a
        // stored row when one matches. New rows are put here too, so later allocations with the
        // same key reuse the same object.
        Map<String, DynamicObject> dists = new LinkedHashMap<>(16);
        for (DynamicObject dist : BusinessDataServiceHelper.load(DIST,
                "model,object,objecttype,process,exectype,creater,entryentity,entryentity.bizrule,entryentity.seq", new QFilter[0])) {
            dists.put(key(dist.getLong("model.id"), dist.getLong("object"), dist.getString("objecttype"),
                    dist.getLong("process.id"), dist.getString("exectype")), dist);
        }
        // Only distributions that received an entry; keyed like dists, so a distribution filled by
        // several allocations is saved once.
        Map<String, DynamicObject> changed = new LinkedHashMap<>(16);
        for (DynamicObject old : olds) {
            long ruleId = old.getLong("bizrule.id");
            long templateId = old.getLong("template.id");
            // A report template wins over a paper template when both are set.
            long objectId = templateId != 0L ? templateId : old.getLong("papertemplate.id");
            if (ruleId == 0L || objectId == 0L) {
                continue;
            }
            String objectType = templateId != 0L ? "bcm_templateentity" : "bcm_papertemplate";
            // An allocation with neither flag set gets no exec types and so is never distributed.
            List<String> execTypes = new ArrayList<>(2);
            if (old.getBoolean("execwhenopen")) {
                execTypes.add(TEMP_OPEN);
            }
            if (old.getBoolean("execwhensave")) {
                execTypes.add(TEMP_SAVE);
            }
            // Example: a rule allocated to processes 10 and 11 and run on open and on save yields
            // four keys; a rule without processes uses only process 0.
            List<Long> processes = processesOfRule.getOrDefault(ruleId, Collections.singletonList(0L));
            long modelId = old.getLong("model.id");
            for (Long process : processes) {
                for (String execType : execTypes) {
                    String key = key(modelId, objectId, objectType, process, execType);
                    DynamicObject dist = dists.get(key);
                    if (dist == null) {
                        dist = BusinessDataServiceHelper.newDynamicObject(DIST);
                        dist.set("model", modelId);
                        dist.set("object", objectId);
                        dist.set("objecttype", objectType);
                        dist.set("process", process);
                        dist.set("exectype", execType);
                        dist.set("creater", RequestContext.get().getCurrUserId());
                        dists.put(key, dist);
                    }
                    DynamicObjectCollection entries = dist.getDynamicObjectCollection("entryentity");
                    // Stored entries may hold the rule as a loaded object, while entries added in
                    // this run hold the bare id; ruleIdOf reads both.
                    boolean present = entries.stream().anyMatch(e -> ruleIdOf(e.get("bizrule")) == ruleId);
                    if (!present) {
                        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
                        entry.set("bizrule", ruleId);
                        // The old execseq becomes the entry's seq unchanged.
                        entry.set("seq", old.getInt("execseq"));
                        entries.add(entry);
                        changed.put(key, dist);
                    }
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Yields 0 for a null rule or id, which never equals a real rule id.
     */
    private static long ruleIdOf(Object bizRule) {
        Object id = bizRule instanceof DynamicObject ? ((DynamicObject) bizRule).getPkValue() : bizRule;
        return id == null ? 0L : Long.parseLong(id.toString());
    }

    /**
     * Example: model 1, object 2, a report template, process 0, open gives
     * "1|2|bcm_templateentity|0|3".
     */
    private static String key(long modelId, long objectId, String objectType, long processId, String execType) {
        return String.join("|", String.valueOf(modelId), String.valueOf(objectId), objectType, String.valueOf(processId), execType);
    }
}
