package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Recalculates the shareholding ratios of merge organisations in a period.
 * <p>
 * Static ratios (bcm_invrelation, kept under the base member of the merge organisation in
 * "orgunit"): from the live direct relations (relation type 1, shareholder holds equvscale % of the
 * investee, type 2) the merge organisation's holding in every company it reaches is the sum over
 * the holding chains of the products of the ratios; each such company gets an indirect relation
 * (type 1) of the merge organisation with that equity ratio, its confirmed ratio (the same for a new
 * relation; for an existing one only when the calculation type recalculates confirmed ratios) and
 * the minority ratio 100 less the confirmed one. Indirect relations of companies no longer reached
 * are marked deleted.
 * <p>
 * Dynamic ratios (bcm_dynamicstockratio of the merge organisation): the closing ratio of each live
 * row is its opening plus its change, for the ratios and the confirmed ratios.
 */
public class InvCalculateShareRelaService {

    private static final String RELATION = "bcm_invrelation";

    private static final String DYNAMIC = "bcm_dynamicstockratio";

    private static final String RELATION_FIELDS = "id,model,scenario,year,period,orgunit,shareholder,investeecompany,"
            + "invrelatype,equvscale,confirmscale,minconfirmscale,isdelete,relaseq,"
            + "creator,createtime,modifier,modifytime";

    private static final String DYNAMIC_FIELDS = "id,merge,status,openscale,changescale,sharescale,confirmopenscale,"
            + "confirmchangescale,confirmsharescale,modifierid,modifytime";

    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    /** The relation type (tab) of direct holdings, the one whose rows carry the rule and confirmed flags. */
    private static final int DIRECT = 2;

    /** The relation type (tab) of the merge organisation's indirect holdings. */
    private static final int INDIRECT = 1;

    /** The calculation type that recalculates the confirmed ratios of existing relations too. */
    private static final int CALC_TYPE_ALL = 1;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    private static final int SCALE = 4;

    private final InvRelationSearchConfig config;

    private final boolean isCalcStaticStock;

    private final boolean isCalcDynamicStock;

    private final int calcType;

    private final Set<Long> orgIds;

    private boolean logDetailMsg;

    /**
     * @param calcType 1 recalculates the confirmed ratios of existing relations too, any other keeps them
     * @param calcRange the range the callers chose; they hand over its organisations in orgIds
     */
    public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean isCalcStaticStock,
            boolean isCalcDynamicStock, int calcType, int calcRange, Set<Long> orgIds) {
        this.config = config;
        this.isCalcStaticStock = isCalcStaticStock;
        this.isCalcDynamicStock = isCalcDynamicStock;
        this.calcType = calcType;
        this.orgIds = orgIds;
    }

    public void setLogDetailMsg(boolean logDetailMsg) {
        this.logDetailMsg = logDetailMsg;
    }

    public boolean isLogDetailMsg() {
        return logDetailMsg;
    }

    /** Whether the model's relation parameters have equity recalculation by rule on (bcm_invrelationset). */
    public boolean isSupportRuleExc() {
        DynamicObject set = QueryServiceHelper.queryOne("bcm_invrelationset", "supportruleexc",
                new QFilter[]{new QFilter("model", "=", config.getModelId())});
        return set != null && set.getBoolean("supportruleexc");
    }

    /**
     * The reasons the static ratios can't be recalculated: a company whose direct holdings add up to
     * more than 100 %, holdings that run in a circle. Empty when the calculation may run.
     */
    public List<String> doCheck() {
        List<String> msgs = new ArrayList<>(4);
        if (!isCalcStaticStock) {
            return msgs;
        }
        for (IDNumberTreeNode merge : mergeOrgs()) {
            List<DynamicObject> directs = liveRelations(merge, DIRECT);
            Map<String, BigDecimal> totals = new LinkedHashMap<>(16);
            for (DynamicObject direct : directs) {
                totals.merge(numberOf(direct, "investeecompany"), scaleOf(direct), BigDecimal::add);
            }
            totals.forEach((investee, total) -> {
                if (total.compareTo(HUNDRED) > 0) {
                    msgs.add(String.format(ResManager.loadKDString("%1$s：被投资单位%2$s的直接持股比例合计为%3$s%%，超过100%%。",
                            "InvCalculateShareRelaService_0", FI_BCM_BUSINESS), merge.getNumber(), investee,
                            total.stripTrailingZeros().toPlainString()));
                }
            });
            Set<String> circle = new TreeSet<>(reached(merge.getNumber(), directs).keySet());
            circle.removeAll(equities(merge.getNumber(), directs).keySet());
            if (!circle.isEmpty()) {
                msgs.add(String.format(ResManager.loadKDString("%1$s：持股关系存在循环，涉及%2$s。", "InvCalculateShareRelaService_1",
                        FI_BCM_BUSINESS), merge.getNumber(), String.join(", ", circle)));
            }
        }
        return msgs;
    }

    /** Recalculates the chosen ratios and saves them; the result lines name what changed per organisation. */
    public List<String> doCalculate() {
        List<String> results = new ArrayList<>(8);
        for (IDNumberTreeNode merge : mergeOrgs()) {
            if (isCalcStaticStock) {
                calculateStatic(merge, results);
            }
            if (isCalcDynamicStock) {
                calculateDynamic(merge, results);
            }
        }
        results.add(ResManager.loadKDString("重算股权成功。", "InvCalculateShareRelaService_2", FI_BCM_BUSINESS));
        return results;
    }

    private void calculateStatic(IDNumberTreeNode merge, List<String> results) {
        List<DynamicObject> directs = liveRelations(merge, DIRECT);
        Map<String, BigDecimal> equities = equities(merge.getNumber(), directs);
        equities.remove(merge.getNumber());
        Map<String, DynamicObject> investees = new HashMap<>(16);
        directs.forEach(direct -> investees.putIfAbsent(numberOf(direct, "investeecompany"),
                direct.getDynamicObject("investeecompany")));
        Map<String, DynamicObject> indirects = new HashMap<>(16);
        int seq = 0;
        for (DynamicObject indirect : liveRelations(merge, INDIRECT)) {
            indirects.put(numberOf(indirect, "investeecompany"), indirect);
            seq = Math.max(seq, indirect.getInt("relaseq") + 1);
        }
        // the merge organisation as the shareholder its own direct relations name (an internal company member)
        Object holder = directs.stream().filter(direct -> merge.getNumber().equals(numberOf(direct, "shareholder")))
                .map(direct -> direct.getDynamicObject("shareholder").getPkValue()).findFirst().orElse(merge.getId());
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> toSave = new ArrayList<>(16);
        int added = 0;
        for (Map.Entry<String, BigDecimal> equity : equities.entrySet()) {
            BigDecimal ratio = equity.getValue().setScale(SCALE, RoundingMode.HALF_UP);
            DynamicObject indirect = indirects.remove(equity.getKey());
            boolean isNew = indirect == null;
            if (isNew) {
                indirect = BusinessDataServiceHelper.newDynamicObject(RELATION);
                indirect.set("model", config.getModelId());
                indirect.set("scenario", config.getScenarioId());
                indirect.set("year", config.getYearId());
                indirect.set("period", config.getPeriodId());
                indirect.set("orgunit", merge.getId());
                indirect.set("shareholder", holder);
                indirect.set("investeecompany", investees.get(equity.getKey()).getLong("id"));
                indirect.set("invrelatype", INDIRECT);
                indirect.set("isdelete", Boolean.FALSE);
                indirect.set("relaseq", seq++);
                indirect.set("creator", userId);
                indirect.set("createtime", now);
                added++;
            }
            indirect.set("equvscale", ratio);
            if (isNew || calcType == CALC_TYPE_ALL || indirect.get("confirmscale") == null) {
                indirect.set("confirmscale", ratio);
            }
            indirect.set("minconfirmscale", HUNDRED.subtract(indirect.getBigDecimal("confirmscale")));
            indirect.set("modifier", userId);
            indirect.set("modifytime", now);
            toSave.add(indirect);
            if (logDetailMsg) {
                results.add(String.format("%1$s -> %2$s: %3$s%%", merge.getNumber(), equity.getKey(),
                        ratio.stripTrailingZeros().toPlainString()));
            }
        }
        for (DynamicObject stale : indirects.values()) {
            stale.set("isdelete", Boolean.TRUE);
            stale.set("modifier", userId);
            stale.set("modifytime", now);
            toSave.add(stale);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        results.add(String.format(ResManager.loadKDString("%1$s：间接持股%2$s条（新增%3$s条），移除%4$s条。",
                "InvCalculateShareRelaService_3", FI_BCM_BUSINESS), merge.getNumber(), equities.size(), added,
                indirects.size()));
    }

    private void calculateDynamic(IDNumberTreeNode merge, List<String> results) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> toSave = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(DYNAMIC, DYNAMIC_FIELDS, periodFilters("merge", merge))) {
            if (!"0".equals(row.getString("status"))) {
                continue;
            }
            row.set("sharescale", zeroIfNull(row.getBigDecimal("openscale")).add(zeroIfNull(row.getBigDecimal("changescale"))));
            row.set("confirmsharescale", zeroIfNull(row.getBigDecimal("confirmopenscale"))
                    .add(zeroIfNull(row.getBigDecimal("confirmchangescale"))));
            row.set("modifierid", userId);
            row.set("modifytime", now);
            toSave.add(row);
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        results.add(String.format(ResManager.loadKDString("%1$s：动态股比%2$s条。", "InvCalculateShareRelaService_4",
                FI_BCM_BUSINESS), merge.getNumber(), toSave.size()));
    }

    /** The base members of the organisations to calculate, each once, by number. */
    private List<IDNumberTreeNode> mergeOrgs() {
        Map<Long, IDNumberTreeNode> merges = new LinkedHashMap<>(16);
        for (Long orgId : new TreeSet<>(orgIds)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(config.getModelId(), orgId);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            IDNumberTreeNode base = node.getBaseTreeNode();
            merges.putIfAbsent(base.getId(), base);
        }
        List<IDNumberTreeNode> list = new ArrayList<>(merges.values());
        list.sort((a, b) -> a.getNumber().compareTo(b.getNumber()));
        return list;
    }

    private QFilter[] periodFilters(String orgField, IDNumberTreeNode merge) {
        return new QFilter[]{new QFilter("model", "=", config.getModelId()),
                new QFilter("scenario", "=", config.getScenarioId()), new QFilter("year", "=", config.getYearId()),
                new QFilter("period", "=", config.getPeriodId()), new QFilter(orgField, "=", merge.getId())};
    }

    private List<DynamicObject> liveRelations(IDNumberTreeNode merge, int type) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load(RELATION, RELATION_FIELDS, periodFilters("orgunit", merge), "relaseq")) {
            if (!row.getBoolean("isdelete") && row.getInt("invrelatype") == type
                    && row.getDynamicObject("shareholder") != null && row.getDynamicObject("investeecompany") != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The companies the holder reaches through the direct relations, each with the relations it holds. */
    private static Map<String, List<DynamicObject>> reached(String holder, List<DynamicObject> directs) {
        Map<String, List<DynamicObject>> byHolder = new HashMap<>(16);
        directs.forEach(direct -> byHolder.computeIfAbsent(numberOf(direct, "shareholder"), k -> new ArrayList<>()).add(direct));
        Map<String, List<DynamicObject>> reached = new LinkedHashMap<>(16);
        Deque<String> todo = new ArrayDeque<>();
        todo.add(holder);
        while (!todo.isEmpty()) {
            String company = todo.poll();
            if (reached.containsKey(company)) {
                continue;
            }
            List<DynamicObject> held = byHolder.getOrDefault(company, new ArrayList<>());
            reached.put(company, held);
            held.forEach(direct -> todo.add(numberOf(direct, "investeecompany")));
        }
        return reached;
    }

    /**
     * The holder's equity ratio (in %) in each company it reaches, the holder itself at 100; companies
     * in a circle of holdings are left out.
     */
    private static Map<String, BigDecimal> equities(String holder, List<DynamicObject> directs) {
        Map<String, List<DynamicObject>> reached = reached(holder, directs);
        Map<String, Integer> holders = new HashMap<>(16);
        reached.values().forEach(held -> held.forEach(direct -> holders.merge(numberOf(direct, "investeecompany"), 1, Integer::sum)));
        Map<String, BigDecimal> equities = new LinkedHashMap<>(16);
        Deque<String> ready = new ArrayDeque<>();
        Set<String> done = new LinkedHashSet<>();
        if (!holders.containsKey(holder)) {
            equities.put(holder, HUNDRED);
            ready.add(holder);
        }
        while (!ready.isEmpty()) {
            String company = ready.poll();
            done.add(company);
            BigDecimal equity = equities.getOrDefault(company, BigDecimal.ZERO);
            for (DynamicObject direct : reached.get(company)) {
                String investee = numberOf(direct, "investeecompany");
                equities.merge(investee, equity.multiply(scaleOf(direct)).divide(HUNDRED), BigDecimal::add);
                if (holders.merge(investee, -1, Integer::sum) == 0 && !done.contains(investee)) {
                    ready.add(investee);
                }
            }
        }
        equities.keySet().retainAll(done);
        return equities;
    }

    private static String numberOf(DynamicObject relation, String field) {
        return relation.getDynamicObject(field).getString("number");
    }

    private static BigDecimal scaleOf(DynamicObject relation) {
        return zeroIfNull(relation.getBigDecimal("equvscale"));
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
