package kd.fi.bcm.business.convert.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;

/**
 * The currency conversion paths of the orgs.
 */
public class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /**
     * The conversion path (currency member id, number) of the fixed item's org: its own currency
     * first, then the target, which is the PC currency when one is given, else the parent's
     * currency. Empty when the org has no target, no currency of its own or the target is its own currency.
     */
    public static PairList<Long, String> getOrgConvertPath(FixedItem fixedItem, String pcCurrencyNumber) {
        PairList<Long, String> path = new PairList<>();
        String modelNumber = fixedItem.getModelNum();
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, fixedItem.getOrgId());
        String target = pcCurrencyNumber;
        if (target == null || target.isEmpty()) {
            IDNumberTreeNode parent = org.getParent();
            target = parent == null ? null : parent.getCurrency();
        }
        // an org without a currency of its own keeps its data in its parent's: nothing to convert
        if (target == null || target.isEmpty() || org.getCurrency() == null || org.getCurrency().isEmpty() || target.equals(org.getCurrency())) {
            return path;
        }
        IDNumberTreeNode source = MemberReader.findCurrencyMemberByNum(modelNumber, org.getCurrency());
        IDNumberTreeNode dest = MemberReader.findCurrencyMemberByNum(modelNumber, target);
        return path.addPair(source.getId(), source.getNumber()).addPair(dest.getId(), dest.getNumber());
    }

    /**
     * The currencies besides EC and DC that data may be typed in for the org in the period: its own (local) currency,
     * which needs no conversion.
     */
    public static Set<String> getCanInputDataCurrencyNumberSet(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        Set<String> currencies = new HashSet<>(4);
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
        if (org != null && org != IDNumberTreeNode.NotFoundTreeNode && org.getCurrency() != null && !org.getCurrency().isEmpty()) {
            currencies.add(org.getCurrency());
        }
        return currencies;
    }

    /**
     * Whether the currency number is a currency of its own (not one of the members Currency, EC,
     * DC, OC or PC that stand for an org's currencies), which a PC conversion may target.
     */
    public static boolean isEffectPcNumber(String currencyNumber) {
        if (currencyNumber == null || currencyNumber.isEmpty()) {
            return false;
        }
        for (CurrencyEnum e : CurrencyEnum.values()) {
            if (e.getNumber().equals(currencyNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a conversion's org scope is the org alone (scope code "10"; the others, 30 direct
     * level, 50 all levels, 90 all leaves, take lower orgs in).
     */
    public static boolean isSingleOrgConvert(String cvtScope) {
        return cvtScope == null || cvtScope.isEmpty() || "10".equals(cvtScope);
    }

    /**
     * The conversion path for the org in the period: its first step replaced by the currency the
     * org has at the end of that period (the path given may start from the org's currency of
     * another period, or from EC/DC); the other steps as given.
     */
    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPath,
            Long orgId, Long yearId, Long periodId) {
        List<Pair<Long, String>> path = new ArrayList<>(cvtPath);
        if (path.isEmpty()) {
            return path;
        }
        DynamicObject currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        if (currency != null) {
            path.set(0, Pair.onePair(currency.getLong("id"), currency.getString("number")));
        }
        return path;
    }

    /**
     * Converts the org's data along the path (each step from one currency to the next) in the scenario, year and
     * period; the messages of the steps that could not be converted (none when all were). The conversion engine and
     * its exchange-rate tables are not in this tree: a step converts only with a rate org of the model
     * (isexchangerate) holding the pair's rate, and with none nothing is converted and the step says so.
     */
    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> scenario) {
        Set<String> messages = new LinkedHashSet<>();
        boolean hasRateOrg = QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{
                new QFilter("model", "=", model.p1), new QFilter("isexchangerate", "=", Boolean.TRUE)});
        for (int i = 0; i + 1 < cvtPaths.size(); i++) {
            String from = cvtPaths.get(i).p2;
            String to = cvtPaths.get(i + 1).p2;
            if (from.equals(to)) {
                continue;
            }
            messages.add(String.format(hasRateOrg ? "%1$s %2$s %3$s：汇率表中没有%4$s折%5$s的汇率，未折算。"
                    : "%1$s %2$s %3$s：模型没有汇率组织，%4$s未折算为%5$s。", entity.p2, year.p2, period.p2, from, to));
        }
        return messages;
    }

    // ---------------------------------------------------------------- begin period carry and YTD

    private static final String MEASURE = "FMONEY";

    private static final List<String> FIXED_DIMS = Arrays.asList("Entity", "Scenario", "Currency", "Year", "Period", "ChangeType");

    /**
     * The begin-of-period balance of the report's org: the closing balance (change type
     * EndingBalance) of the period before is written as the current period's change type BOP, for
     * the accounts the template shows. False when there is no period before or nothing to carry.
     */
    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency) {
        String[] last = PeriodUtils.getLastPeriodIncludeYear(model.p2, fy.p2, period.p2, false);
        if (last[0] == null) {
            return false;
        }
        List<String> dims = otherDims(model.p1);
        Map<List<String>, BigDecimal> closing = readCells(model.p2, dims,
                fixed(entity.p2, scene.p2, currency.p2, last[0], last[1], "EndingBalance"), templateAccounts(template));
        return writeCells(model.p2, dims, fixed(entity.p2, scene.p2, currency.p2, fy.p2, period.p2, "BOP"), closing);
    }

    /**
     * The year-to-date amounts of the report's org for the accounts the template shows: change
     * type YTD of the period is its closing balance less the closing balance at the end of the
     * year before. With cover, YTD amounts already there are replaced; without, they are kept.
     * False when nothing was written.
     */
    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency, boolean cover) {
        return generateYtd(templateAccounts(template), model, entity, fy, period, scene, currency, cover);
    }

    /**
     * generateDataOfCurrPeriodOrYDT for the given accounts (all accounts when null).
     */
    public static boolean generateYtd(Set<String> accounts, Pair<Long, String> model, Pair<Long, String> entity,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene, Pair<Long, String> currency, boolean cover) {
        List<String> dims = otherDims(model.p1);
        Map<List<String>, BigDecimal> closing = readCells(model.p2, dims,
                fixed(entity.p2, scene.p2, currency.p2, fy.p2, period.p2, "EndingBalance"), accounts);
        String[] yearEnd = PeriodUtils.getLastPeriodIncludeYear(model.p2, fy.p2, "M_M01", false);
        Map<List<String>, BigDecimal> opening = yearEnd[0] == null ? new HashMap<>(0) : readCells(model.p2, dims,
                fixed(entity.p2, scene.p2, currency.p2, yearEnd[0], yearEnd[1], "EndingBalance"), accounts);
        Map<String, String> target = fixed(entity.p2, scene.p2, currency.p2, fy.p2, period.p2, "YTD");
        Map<List<String>, BigDecimal> existing = cover ? new HashMap<>(0) : readCells(model.p2, dims, target, accounts);
        Map<List<String>, BigDecimal> ytd = new LinkedHashMap<>(closing.size());
        closing.forEach((key, value) -> {
            if (!existing.containsKey(key)) {
                ytd.put(key, value.subtract(opening.getOrDefault(key, BigDecimal.ZERO)));
            }
        });
        return writeCells(model.p2, dims, target, ytd);
    }

    /** The model's dimensions other than the fixed ones, in the order of bcm_dimension. */
    private static List<String> otherDims(long modelId) {
        List<String> dims = new ArrayList<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            if (!FIXED_DIMS.contains(dim.getString("number"))) {
                dims.add(dim.getString("number"));
            }
        }
        return dims;
    }

    private static Map<String, String> fixed(String entity, String scene, String currency, String year, String period, String changeType) {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        fixed.put("Entity", entity);
        fixed.put("Scenario", scene);
        fixed.put("Currency", currency);
        fixed.put("Year", year);
        fixed.put("Period", period);
        fixed.put("ChangeType", changeType);
        return fixed;
    }

    /** The account members the template's sheet shows, null when it shows none (no limit). */
    private static Set<String> templateAccounts(TemplateModel template) {
        String data = template.getRptData();
        if (data == null || data.isEmpty()) {
            return null;
        }
        return sheetAccounts(JsonSerializerUtil.toSpreadManager(data));
    }

    /** The account members the sheet shows (on cells or for the whole sheet), null when none. */
    public static Set<String> sheetAccounts(SpreadManager sm) {
        Set<String> accounts = new HashSet<>(16);
        // a template's stored sheet keeps no filter: its page members are set per org when a report opens
        String common = sm.getFilter() == null ? null : sm.getFilter().getCommonFilterDim2MembNums().get("Account");
        if (common != null) {
            accounts.add(common);
        }
        sm.getEffectiveSheet().iteratorCells(cell -> cell.getMemberFromUserObject().forEach(m -> {
            if ("Account".equals(m.getDimension().getNumber())) {
                accounts.add(m.getNumber());
            }
        }));
        return accounts.isEmpty() ? null : accounts;
    }

    private static Map<List<String>, BigDecimal> readCells(String modelNumber, List<String> dims, Map<String, String> fixed,
            Set<String> accounts) {
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addSelectField(dims.toArray(new String[0]));
        sql.addMeasures(MEASURE);
        fixed.forEach((dim, member) -> sql.addFilter(dim, member));
        if (accounts != null) {
            sql.addFilter("Account", accounts.toArray(new String[0]));
        }
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
        for (Row row : OlapServiceHelper.queryData(sql).getRows()) {
            Object value = row.getOriginalValue(MEASURE);
            if (value != null) {
                List<String> key = new ArrayList<>(dims.size());
                dims.forEach(dim -> key.add(row.getString(dim)));
                cells.put(key, new BigDecimal(value.toString()));
            }
        }
        return cells;
    }

    private static boolean writeCells(String modelNumber, List<String> dims, Map<String, String> fixed, Map<List<String>, BigDecimal> cells) {
        if (cells.isEmpty()) {
            return false;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{MEASURE});
        fixed.forEach(info::addfixedDimension);
        CellSet set = new CellSet(dims.toArray(new String[0]), new String[]{MEASURE});
        cells.forEach((key, value) -> set.set(key.toArray(new String[0]), MEASURE, value));
        OlapServiceHelper.saveData(info, set, modelNumber);
        return true;
    }
}
