package kd.fi.bcm.formplugin.analysishelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analysishelper.utils.NumberDecimalUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.SchemeServiceHelper;

/**
 * Helpers of the analysis helper page opened on selected cells.
 */
public class AnalysisPageServiceHelper {

    private AnalysisPageServiceHelper() {
    }

    /**
     * The dimensions whose member differs between the selected cells (each a dimension -> member
     * map), and whether they are few enough for the analysis (at most two).
     */
    public static Pair<Boolean, List<String>> isHaveOnlyOneChangeDim(Map<String, Map<String, String>> selectedCellsInfoMap,
            long modelId) {
        List<String> changeDims = new ArrayList<>(4);
        Collection<Map<String, String>> cells = selectedCellsInfoMap.values();
        Map<String, String> first = cells.isEmpty() ? null : cells.iterator().next();
        if (first != null) {
            for (Map<String, String> cell : cells) {
                for (Map.Entry<String, String> member : cell.entrySet()) {
                    if (!Objects.equals(member.getValue(), first.get(member.getKey())) && !changeDims.contains(member.getKey())) {
                        changeDims.add(member.getKey());
                    }
                }
            }
        }
        return Pair.onePair(changeDims.size() <= 2, changeDims);
    }

    private static final String SCHEME = "bcm_analysishelper";
    private static final String MEASURE = "FMONEY";
    private static final int MAXSERIES = 12;

    /**
     * Makes sure the analysis data the helper starts from is there: the shared default scheme.
     */
    public static void initStaticAnalysisTemp(Long modelId) {
        SchemeServiceHelper.initDefaultScheme();
    }

    /**
     * The objects of the entity (schemes or their catalogs) whose permission class gives the user
     * no permission in the model; userType "1" is a user (as bcm_auth_info's).
     */
    public static List<Long> getPermCataLogIds(String entityName, Long modelId, String userId, String userType) {
        return new ArrayList<>(PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId), userId)
                .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }

    /**
     * The alerts of a scheme by data type ("money", "balance", "varaibleproportion",
     * "proportion"): the member pairs compared ("#number") and the alert numbers, from the
     * scheme's alert rows (alertentry: datatype, member1, member2, alertnum).
     */
    public static Map<String, Pair<List<Pair<String, String>>, List<String>>> getAlertNum(Long schemeId) {
        Map<String, Pair<List<Pair<String, String>>, List<String>>> alerts = new LinkedHashMap<>(4);
        for (String type : new String[]{"money", "balance", "varaibleproportion", "proportion"}) {
            alerts.put(type, Pair.onePair(new ArrayList<>(4), new ArrayList<>(4)));
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        if (scheme == null || scheme.getDynamicObjectCollection("alertentry") == null) {
            return alerts;
        }
        for (DynamicObject row : scheme.getDynamicObjectCollection("alertentry")) {
            Pair<List<Pair<String, String>>, List<String>> alert = alerts.get(row.getString("datatype"));
            if (alert == null) {
                continue;
            }
            String member1 = row.getString("member1");
            String member2 = row.getString("member2");
            if (member1 != null && !member1.isEmpty() && member2 != null && !member2.isEmpty()) {
                alert.p1.add(Pair.onePair("#" + member1, "#" + member2));
            }
            String num = row.getString("alertnum");
            if (num != null && !num.isEmpty()) {
                alert.p2.add(num);
            }
        }
        return alerts;
    }

    /**
     * After members (ids as text) were deleted: the alert rows of the analysis schemes that compare
     * a member (member1, member2: numbers of the scheme's analysis dimension) no longer in its
     * dimension are dropped.
     */
    public static void checkAnalysisHelperMember(Collection<String> deletedIds) {
        if (deletedIds == null || deletedIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(4);
        for (DynamicObject scheme : BusinessDataServiceHelper.load(SCHEME, "id,model,analysisdim,alertentry.datatype,alertentry.member1,alertentry.member2,alertentry.alertnum",
                new QFilter[0])) {
            DynamicObject dim = scheme.getDynamicObject("analysisdim");
            if (dim == null || scheme.getDynamicObjectCollection("alertentry") == null) {
                continue;
            }
            DynamicObject dimRow = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                    new QFilter[]{new QFilter("id", "=", dim.getPkValue())});
            if (dimRow == null || dimRow.getString("membermodel") == null || dimRow.getString("membermodel").isEmpty()) {
                continue;
            }
            String entity = dimRow.getString("membermodel");
            long dimId = dimRow.getLong("id");
            boolean removed = scheme.getDynamicObjectCollection("alertentry").removeIf(row ->
                    !existsMember(entity, dimId, row.getString("member1")) || !existsMember(entity, dimId, row.getString("member2")));
            if (removed) {
                changed.add(scheme);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static boolean existsMember(String entity, long dimId, String number) {
        if (number == null || number.isEmpty()) {
            return true;
        }
        return QueryServiceHelper.exists(entity, new QFilter[]{
                new QFilter("dimension", "=", dimId), new QFilter("number", "=", number)});
    }

    /**
     * The analysis dimension of a scheme.
     */
    public static DynamicObject getAnalysisDim(Long schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, SCHEME).getDynamicObject("analysisdim");
    }

    /**
     * The amounts a scheme analyses on the selected cells: per member of the change dimension
     * (the one besides the scheme's analysis dimension) the amount of each analysis member (at
     * most twelve), in the unit; or the message why the scheme can't be used.
     */
    @SuppressWarnings("unchecked")
    public static Object getMoneyData(Long schemeId, String selectedCellsInfoMapStr, Long modelId, List<String> changeDims,
            List<String> rowColDims, String unit) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        DynamicObject analysisDim = scheme.getDynamicObject("analysisdim");
        if (analysisDim == null) {
            return ResManager.loadKDString("当前方案未设置分析维，无法选择此方案。", "AnalysisPageServiceHelper_3", "fi-bcm-formplugin", new Object[0]);
        }
        String analysisNumber = analysisDim.getString("number");
        Map<String, Map<String, String>> cells = (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr);
        String changeNumber = null;
        for (String dim : changeDims == null ? new ArrayList<String>(0) : changeDims) {
            if (!dim.equals(analysisNumber)) {
                changeNumber = dim;
                break;
            }
        }
        if (changeNumber == null) {
            return ResManager.loadKDString("所选单元格中没有分析维之外的变动维，无法选择此方案。", "AnalysisPageServiceHelper_1", "fi-bcm-formplugin", new Object[0]);
        }
        List<String> analysisMembers = new ArrayList<>(MAXSERIES);
        Map<String, Map<String, String>> changeCells = new LinkedHashMap<>(MAXSERIES);
        for (Map<String, String> cell : cells.values()) {
            String member = cell.get(analysisNumber);
            if (member != null && analysisMembers.size() < MAXSERIES && !analysisMembers.contains(member)) {
                analysisMembers.add(member);
            }
            changeCells.putIfAbsent(cell.get(changeNumber), new HashMap<>(cell));
        }
        Map<String, List<Pair<String, BigDecimal>>> data = queryOlapDataCONSTRACT(Pair.onePair(analysisNumber, analysisMembers),
                changeCells, analysisNumber, MemberReader.findModelNumberById(modelId));
        NumberDecimalUtils.valDecimalFormatter(data, unit);
        Map<String, Map<String, String>> names = new HashMap<>(2);
        names.put(analysisNumber, getChangeDimNumberMap(cells, analysisNumber, modelId));
        names.put(changeNumber, getChangeDimNumberMap(cells, changeNumber, modelId));
        validaData(data, analysisMembers, names, changeNumber, analysisNumber, scheme.getBoolean("displaytype"));
        return data;
    }

    /**
     * The cube amounts of the analysis members (dimPair: analysis dimension, members) in each
     * cell given by change member; the cell's other members filter the query.
     */
    public static Map<String, List<Pair<String, BigDecimal>>> queryOlapDataCONSTRACT(Pair<String, List<String>> dimPair,
            Map<String, Map<String, String>> cells, String analysisNumber, String modelNumber) {
        Map<String, List<Pair<String, BigDecimal>>> data = new LinkedHashMap<>(MAXSERIES);
        for (Map.Entry<String, Map<String, String>> cell : cells.entrySet()) {
            SQLBuilder sql = new SQLBuilder(modelNumber);
            sql.addSelectField(dimPair.p1);
            sql.addMeasures(MEASURE);
            for (Map.Entry<String, String> member : cell.getValue().entrySet()) {
                if (!member.getKey().equals(analysisNumber) && member.getValue() != null) {
                    sql.addFilter(member.getKey(), member.getValue());
                }
            }
            sql.addFilter(dimPair.p1, dimPair.p2.toArray(new String[0]));
            Map<String, BigDecimal> amounts = new HashMap<>(16);
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            while (rs.next()) {
                Object value = rs.getOriginalValue(MEASURE);
                amounts.put(rs.getString(dimPair.p1), value == null ? null : new BigDecimal(value.toString()));
            }
            List<Pair<String, BigDecimal>> values = new ArrayList<>(dimPair.p2.size());
            for (String member : dimPair.p2) {
                if (amounts.containsKey(member)) {
                    values.add(Pair.onePair(member, amounts.get(member)));
                }
            }
            data.put(cell.getKey(), values);
        }
        return data;
    }

    /**
     * Puts each change member's amounts in the order of the analysis members, an amount not found
     * as 0; with isDisplayName the members are shown by name (dimNumberAndNameMap: dimension ->
     * number -> name).
     */
    public static void validaData(Map<String, List<Pair<String, BigDecimal>>> data, List<String> analysisMembers,
            Map<String, Map<String, String>> dimNumberAndNameMap, String changeNumber, String analysisNumber, boolean isDisplayName) {
        Map<String, String> changeNames = dimNumberAndNameMap.getOrDefault(changeNumber, new HashMap<>(0));
        Map<String, String> analysisNames = dimNumberAndNameMap.getOrDefault(analysisNumber, new HashMap<>(0));
        Map<String, List<Pair<String, BigDecimal>>> checked = new LinkedHashMap<>(data.size());
        for (Map.Entry<String, List<Pair<String, BigDecimal>>> entry : data.entrySet()) {
            Map<String, BigDecimal> amounts = new HashMap<>(16);
            entry.getValue().forEach(v -> amounts.put(v.p1, v.p2));
            List<Pair<String, BigDecimal>> values = new ArrayList<>(analysisMembers.size());
            for (String member : analysisMembers) {
                BigDecimal amount = amounts.get(member) == null ? BigDecimal.ZERO : amounts.get(member);
                values.add(Pair.onePair(isDisplayName ? analysisNames.getOrDefault(member, member) : member, amount));
            }
            checked.put(isDisplayName ? changeNames.getOrDefault(entry.getKey(), entry.getKey()) : entry.getKey(), values);
        }
        data.clear();
        data.putAll(checked);
    }

    /**
     * The members of the dimension in the selected cells, number -> name.
     */
    public static Map<String, String> getChangeDimNumberMap(Map<String, Map<String, String>> selectedCellsInfoMap, String dimNumber, Long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> members = new LinkedHashMap<>(16);
        for (Map<String, String> cell : selectedCellsInfoMap.values()) {
            String number = cell.get(dimNumber);
            if (number == null || members.containsKey(number)) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            members.put(number, node == null || node.getName() == null ? number : node.getName());
        }
        return members;
    }
}
