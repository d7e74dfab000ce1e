// Stand-in for the door into the application's reconciliation engine (reading both sides' amounts from the cube,
// matching them by template and building elimination entries from the differences), which is not in this tree;
// written from its callers. The difference processing works on the stored reconciliation records only: each
// unconfirmed record named in the run is confirmed with the run's difference mode, or flagged as the callers expect
// (-3 its template doesn't apply to the scenario, -4 its organisation's version is quote-locked); no elimination
// entry is built.
package kd.fi.bcm.business.check.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {

    private CheckServiceHelper() {
    }

    /**
     * Processes the differences of the unconfirmed records of the run (param "checkRecordIds"): the data maps each
     * merge node's number to the ids of its records confirmed, and -3 / -4 for a record refused.
     */
    @SuppressWarnings("unchecked")
    public static CheckResult check(CheckContext ctx, Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        CheckParam param = ctx.getCheckParam();
        Object ids = param.get("checkRecordIds");
        if (!(ids instanceof Collection) || ((Collection<Long>) ids).isEmpty()) {
            return CheckResult.success(new LinkedHashMap<String, Object>(0));
        }
        long modelId = param.getModel().p1;
        long sceneId = param.getScene().p1;
        Set<Long> applyTmpls = CheckUtil.getApplySceneTmpls(modelId, sceneId);
        Map<String, Object> data = new LinkedHashMap<>(8);
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,status,diffmode,isautoelim,checktmpl,entity",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            if (record.getInt("status") != 1) {
                continue;
            }
            DynamicObject entity = record.getDynamicObject("entity");
            String entityNumber = entity == null ? "" : entity.getString("number");
            Set<Long> flags = (Set<Long>) data.computeIfAbsent(entityNumber, k -> new HashSet<Long>(4));
            if (!applyTmpls.contains(record.getLong("checktmpl_id"))) {
                flags.add(-3L);
            } else if (entity != null && MergeControlHelper.isQuoteLocked(modelId, sceneId, param.getYear().p1, param.getPeriod().p1,
                    entity.getLong("id"))) {
                flags.add(-4L);
            } else {
                record.set("status", 2);
                record.set("diffmode", String.valueOf(diffPair.p1.getValue()));
                record.set("isautoelim", param.getIsAutoElim());
                SaveServiceHelper.save(new DynamicObject[]{record});
                flags.add(record.getLong("id"));
            }
        }
        return CheckResult.success(data);
    }

    /**
     * Sums the reconciliation records of the run's merge nodes (scenario, year, period, templates of the param) into
     * summary records (bcm_checkrecordsum), replacing the summaries of that scope: one per template, merge node, own
     * and counterparty organisation; own amount = debit - credit of the own side's entry rows, counterparty amount =
     * credit - debit of the other side's, difference = own - counterparty; confirmed (2) when all its records are.
     */
    public static void sumCheckRecord(CheckParam param) {
        QFilter scope = new QFilter("model", "=", param.getModel().p1).and(new QFilter("scene", "=", param.getScene().p1))
                .and(new QFilter("year", "=", param.getYear().p1)).and(new QFilter("period", "=", param.getPeriod().p1))
                .and(new QFilter("entity", "in", param.getMergeEntityIds()));
        if (param.getCheckTmpl() != null && param.getCheckTmpl().p1 != null) {
            scope.and(new QFilter("checktmpl", "in", java.util.Arrays.asList(param.getCheckTmpl().p1)));
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_checkrecordsum", new QFilter[]{scope});
        Map<String, DynamicObject> sums = new LinkedHashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load("bcm_checkrecord",
                "id,model,scene,year,period,process,currency,checktmpl,entity,myentity,oppositeentity,status,isautoelim,createtype,entryentity",
                new QFilter[]{scope})) {
            long my = record.getLong("myentity_id");
            String key = record.getLong("checktmpl_id") + "|" + record.getLong("entity_id") + "|" + my + "|" + record.getLong("oppositeentity_id");
            DynamicObject sum = sums.computeIfAbsent(key, k -> {
                DynamicObject n = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecordsum");
                for (String f : new String[]{"model", "scene", "year", "period", "process", "currency", "checktmpl", "entity",
                        "myentity", "oppositeentity", "isautoelim", "createtype"}) {
                    n.set(f, record.get(f));
                }
                n.set("number", "SUM-" + (sums.size() + 1));
                n.set("status", 2);
                n.set("mycvtmoney", java.math.BigDecimal.ZERO);
                n.set("opcvtmoney", java.math.BigDecimal.ZERO);
                return n;
            });
            if (record.getInt("status") != 2) {
                sum.set("status", 1);
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                java.math.BigDecimal debit = entry.getBigDecimal("entrydebit") == null ? java.math.BigDecimal.ZERO : entry.getBigDecimal("entrydebit");
                java.math.BigDecimal credit = entry.getBigDecimal("entrycredit") == null ? java.math.BigDecimal.ZERO : entry.getBigDecimal("entrycredit");
                if (entry.getLong("entryorg_id") == my) {
                    sum.set("mycvtmoney", sum.getBigDecimal("mycvtmoney").add(debit.subtract(credit)));
                } else {
                    sum.set("opcvtmoney", sum.getBigDecimal("opcvtmoney").add(credit.subtract(debit)));
                }
            }
        }
        for (DynamicObject sum : sums.values()) {
            sum.set("cvtdifmoney", sum.getBigDecimal("mycvtmoney").subtract(sum.getBigDecimal("opcvtmoney")));
        }
        SaveServiceHelper.save(sums.values().toArray(new DynamicObject[0]));
    }
}
