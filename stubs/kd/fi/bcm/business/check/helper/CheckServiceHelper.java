// Stand-in for the door into the application's reconciliation engine (reading both sides' amounts from the cube,
// matching them by template and building elimination entries from the differences), which is not in this tree;
// written from its callers. The difference processing works on the stored reconciliation records only: each
// unconfirmed record named in the run is confirmed with the run's difference mode, or flagged as the callers expect
// (-3 its template doesn't apply to the scenario, -4 its organisation's version is quote-locked); no elimination
// entry is built.
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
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
     * The reconciliation of one merge node (the param's entity; for ActionCheckTask): for each template
     * of the context, the detail organisations under the node are paired with each other (own side the lower number;
     * with counterparty numbers given, one of the two must be among them); an own side's amount is the sum of the cube
     * cells (store entity "olap_cell") of the run's scenario, year and period at Entity = the own side, InternalCompany
     * = the other side and Account among the template row's accounts (detailscope rows signed "accounttree"), put on
     * the debit side for a row whose dc is "1", else on the credit side. A pair with amounts gets one unconfirmed
     * record (status 1, automatic, the run's create type, modified by the current user now, its difference after
     * conversion cvtdifmoney the credits less the debits of both sides) with an entry row a side, replacing the pair's unconfirmed
     * record of that template; a confirmed one is kept and the pair skipped. The data maps the node's number to
     * {3} (no template) or to the ids of its records, and "newCheckRecordIds" to the new ids. A param value "entityKeys"
     * (EntityKey.genKey(own, other)) keeps the run to those pairs.
     */
    public static CheckResult check(CheckContext ctx) {
        CheckParam param = ctx.getCheckParam();
        long modelId = param.getModel().p1;
        String node = param.getEntity().p2;
        Map<String, Object> data = new LinkedHashMap<>(4);
        Set<Long> newIds = new LinkedHashSet<>(8);
        data.put("newCheckRecordIds", newIds);
        Map<String, List<CheckTmpl>> tmplMap = ctx.getCheckTmplMap();
        if (tmplMap == null || tmplMap.isEmpty()) {
            Set<Long> flags = new HashSet<>(2);
            flags.add(CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE);
            data.put(node, flags);
            return CheckResult.success(data);
        }
        String cube = MemberReader.findModelNumberById(modelId);
        Map<String, Long> leaves = new TreeMap<>();
        for (Long id : ctx.getLeafEntitySet()) {
            IDNumberTreeNode n = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id);
            if (n != null) {
                leaves.put(n.getNumber(), id);
            }
        }
        Set<String> ics = param.getIcNumbers() == null ? null : new HashSet<>(Arrays.asList(param.getIcNumbers()));
        Set<Long> nodeIds = new HashSet<>(8);
        for (List<CheckTmpl> list : tmplMap.values()) {
            for (CheckTmpl tmpl : list) {
                DynamicObject tmplRow = BusinessDataServiceHelper.loadSingle(tmpl.getId(), "bcm_checktmpl");
                // account number -> debit side
                Map<String, Boolean> accounts = new LinkedHashMap<>(8);
                for (DynamicObject entry : tmplRow.getDynamicObjectCollection("entryentity")) {
                    for (DynamicObject scope : entry.getDynamicObjectCollection("detailscope")) {
                        if ("accounttree".equals(scope.getString("sign"))) {
                            IDNumberTreeNode acc = MemberReader.findMemberById(modelId,
                                    "bcm_accountmembertree", scope.getLong("memberid"));
                            if (acc != null) {
                                accounts.put(acc.getNumber(), "1".equals(entry.getString("dc")));
                            }
                        }
                    }
                }
                // "own|other" -> {debit, credit}
                Map<String, BigDecimal[]> sides = new LinkedHashMap<>(8);
                for (Map<String, Object> cell : standin.DataStore.get().rows("olap_cell")) {
                    String acc = String.valueOf(cell.get("Account"));
                    String own = String.valueOf(cell.get("Entity"));
                    String other = String.valueOf(cell.get("InternalCompany"));
                    if (!String.valueOf(cell.get("cube")).equalsIgnoreCase(cube) || !accounts.containsKey(acc)
                            || !leaves.containsKey(own) || !leaves.containsKey(other) || own.equals(other)
                            || !param.getScene().p2.equals(String.valueOf(cell.get("Scenario")))
                            || !param.getYear().p2.equals(String.valueOf(cell.get("Year")))
                            || !param.getPeriod().p2.equals(String.valueOf(cell.get("Period"))) || cell.get("FMONEY") == null) {
                        continue;
                    }
                    BigDecimal amount = new BigDecimal(cell.get("FMONEY").toString());
                    BigDecimal[] dc = sides.computeIfAbsent(own + "|" + other,
                            k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    int i = accounts.get(acc) == (amount.signum() >= 0) ? 0 : 1;
                    dc[i] = dc[i].add(amount.abs());
                }
                Set<String> pairs = new TreeSet<>();
                for (String key : sides.keySet()) {
                    String[] p = key.split("\\|");
                    pairs.add(p[0].compareTo(p[1]) < 0 ? p[0] + "|" + p[1] : p[1] + "|" + p[0]);
                }
                for (String pair : pairs) {
                    String[] p = pair.split("\\|");
                    if (ics != null && !ics.contains(p[0]) && !ics.contains(p[1])) {
                        continue;
                    }
                    if (param.get("entityKeys") instanceof Collection
                            && !((Collection<?>) param.get("entityKeys")).contains(EntityKey.genKey(p[0], p[1]))) {
                        continue;
                    }
                    QFilter scope = new QFilter("model", "=", modelId).and(new QFilter("scene", "=", param.getScene().p1))
                            .and(new QFilter("year", "=", param.getYear().p1)).and(new QFilter("period", "=", param.getPeriod().p1))
                            .and(new QFilter("entity", "=", param.getEntity().p1)).and(new QFilter("checktmpl", "=", tmpl.getId()))
                            .and(new QFilter("myentity", "=", leaves.get(p[0]))).and(new QFilter("oppositeentity", "=", leaves.get(p[1])));
                    if (BusinessDataServiceHelper.load("bcm_checkrecord", "id", new QFilter[]{scope.copy().and(new QFilter("status", "=", "2"))}).length > 0) {
                        continue;
                    }
                    DeleteServiceHelper.delete("bcm_checkrecord", new QFilter[]{scope});
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
                    record.set("model", modelId);
                    record.set("number", tmpl.getNumber() + "-" + node + "-" + p[0] + "-" + p[1]);
                    record.set("checktmpl", tmpl.getId());
                    record.set("entity", param.getEntity().p1);
                    record.set("myentity", leaves.get(p[0]));
                    record.set("oppositeentity", leaves.get(p[1]));
                    record.set("scene", param.getScene().p1);
                    record.set("year", param.getYear().p1);
                    record.set("period", param.getPeriod().p1);
                    if (param.getCurrency() != null) {
                        record.set("currency", param.getCurrency().p1);
                    }
                    record.set("status", "1");
                    record.set("isautoelim", "1");
                    record.set("createtype", param.getCreateType().value);
                    record.set("diffmode", tmplRow.getString("diffmode"));
                    record.set("modifier", RequestContext.get().getCurrUserId());
                    record.set("modifytime", TimeServiceHelper.now());
                    BigDecimal difference = BigDecimal.ZERO;
                    DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
                    for (int side = 0; side < 2; side++) {
                        String own = p[side];
                        String other = p[1 - side];
                        BigDecimal[] dc = sides.getOrDefault(own + "|" + other,
                                new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                        DynamicObject entry = entries.addNew();
                        entry.set("seq", side + 1);
                        entry.set("entryorg", leaves.get(own));
                        entry.set("entrymycompany", leaves.get(own));
                        // the counterparty's internal-company member (0: none)
                        entry.set("entrycompany", MemberReader.findMemberByNumber(cube, "InternalCompany", other).getId());
                        entry.set("entrydebit", dc[0]);
                        entry.set("entrycredit", dc[1]);
                        entry.set("entryscene", param.getScene().p1);
                        entry.set("entryyear", param.getYear().p1);
                        entry.set("entryperiod", param.getPeriod().p1);
                        difference = difference.add(dc[1].subtract(dc[0]));
                    }
                    record.set("cvtdifmoney", difference);
                    SaveServiceHelper.save(new DynamicObject[]{record});
                    newIds.add(record.getLong("id"));
                    nodeIds.add(record.getLong("id"));
                }
            }
        }
        data.put(node, nodeIds);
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
            scope.and(new QFilter("checktmpl", "in", Arrays.asList(param.getCheckTmpl().p1)));
        }
        DeleteServiceHelper.delete("bcm_checkrecordsum", new QFilter[]{scope});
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
                n.set("mycvtmoney", BigDecimal.ZERO);
                n.set("opcvtmoney", BigDecimal.ZERO);
                return n;
            });
            if (record.getInt("status") != 2) {
                sum.set("status", 1);
            }
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                BigDecimal debit = entry.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : entry.getBigDecimal("entrydebit");
                BigDecimal credit = entry.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : entry.getBigDecimal("entrycredit");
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
