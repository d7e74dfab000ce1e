package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org structure checks of adjustment entries.
 */
public class AdjustCheckServiceHelper {

    private AdjustCheckServiceHelper() {
    }

    /**
     * The direct child of the merge node on the org's path (its long number, members joined by
     * "!"), i.e. the org under the merge node the data is reported through; the merge node itself
     * when the org is the merge node, null when the org is not below it.
     */
    public static String getParentDirectChild(String mergeNumber, String orgLongNumber) {
        if (mergeNumber == null || orgLongNumber == null) {
            return null;
        }
        String[] path = orgLongNumber.split("!");
        for (int i = 0; i < path.length; i++) {
            if (path[i].equals(mergeNumber)) {
                return i + 1 < path.length ? path[i + 1] : mergeNumber;
            }
        }
        return null;
    }

    /**
     * The ids of the members of the dimension with the numbers, in their order; numbers without a
     * member are left out.
     */
    public static List<Long> transfNum2Ids(String modelNumber, String dimNumber, Collection<String> numbers) {
        List<Long> ids = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    /** Row field of an adjustment data row -> the cube dimension and member tree of its member. */
    private static final String[][] SYNC_DIMS = {{"entity", "Entity", "bcm_entitymembertree"},
            {"account", "Account", "bcm_accountmembertree"}, {"process", "Process", "bcm_processmembertree"},
            {"currency", "Currency", "bcm_currencymembertree"}, {"audittrail", "AuditTrail", "bcm_audittrialmembertree"},
            {"internalcompany", "InternalCompany", "bcm_icmembertree"}, {"mycompany", "MyCompany", "bcm_mycompanymembertree"},
            {"changetype", "ChangeType", "bcm_changetypemembertree"}, {"datasort", "DataSort", "bcm_datasortmembertree"}};

    /**
     * Writes the entries' rows into the model's cube at the scenario, year and period: each row's members (org,
     * account, process, currency, audit trail, counterparty, my company, change type, data sort; those it holds)
     * make a cell whose FMONEY is the sum of the rows' summoney (debit less credit) there. The operation name and
     * the entry-to-source numbers are the trace of the sync; with isAdd the amounts add to the cells, else they
     * replace them.
     */
    public static void doSysToMddWithTraceLog(String opName, Map<String, Set<String>> adjustToSourceNumbers,
            Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds, boolean isAdd) {
        String cube = MemberReader.findModelNumberById(modelId);
        Map<List<String>, Map<List<String>, BigDecimal>> cellsByDims = new LinkedHashMap<>(4);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "id,entity,account,process,currency,audittrail,internalcompany,mycompany,changetype,datasort,debit,credit",
                new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            List<String> dims = new ArrayList<>(SYNC_DIMS.length);
            List<String> members = new ArrayList<>(SYNC_DIMS.length);
            for (String[] dim : SYNC_DIMS) {
                Object value = row.get(dim[0]);
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                if (id == null || id.toString().isEmpty() || "0".equals(id.toString())) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, dim[2], Long.valueOf(id.toString()));
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    dims.add(dim[1]);
                    members.add(node.getNumber());
                }
            }
            BigDecimal amount = AdjustOperationUtils.handleSummoney(row.getBigDecimal("debit"), row.getBigDecimal("credit"));
            cellsByDims.computeIfAbsent(dims, k -> new LinkedHashMap<>(8)).merge(members, amount, BigDecimal::add);
        }
        String[] fixed = {"Scenario", "bcm_scenemembertree", String.valueOf(scenarioId), "Year", "bcm_fymembertree", String.valueOf(yearId),
                "Period", "bcm_periodmembertree", String.valueOf(periodId)};
        cellsByDims.forEach((dims, cells) -> {
            OlapSaveBuilder builder = new OlapSaveBuilder(cube);
            for (int i = 0; i < fixed.length; i += 3) {
                builder.addFixedDimension(fixed[i], MemberReader.findMemberById(modelId, fixed[i + 1], Long.valueOf(fixed[i + 2])).getNumber());
            }
            builder.setCrossDimensions(dims.toArray(new String[0]));
            builder.setMeasures(new String[]{"FMONEY"});
            List<Pair<String[], Object>> cellSet = new ArrayList<>(cells.size());
            cells.forEach((members, amount) -> cellSet.add(Pair.onePair(members.toArray(new String[0]),
                    isAdd ? amount.add(cellValue(cube, builderMembers(fixed, modelId, dims, members))) : amount)));
            builder.setCellSet(cellSet);
            builder.doSave();
        });
    }

    private static Map<String, String> builderMembers(String[] fixed, Long modelId, List<String> dims, List<String> members) {
        Map<String, String> coordinate = new LinkedHashMap<>(16);
        for (int i = 0; i < fixed.length; i += 3) {
            coordinate.put(fixed[i], MemberReader.findMemberById(modelId, fixed[i + 1], Long.valueOf(fixed[i + 2])).getNumber());
        }
        for (int i = 0; i < dims.size(); i++) {
            coordinate.put(dims.get(i), members.get(i));
        }
        return coordinate;
    }

    private static BigDecimal cellValue(String cube, Map<String, String> coordinate) {
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addSelectField(coordinate.keySet().toArray(new String[0]));
        sql.addMeasures("FMONEY");
        coordinate.forEach(sql::addFilter);
        BigDecimal sum = BigDecimal.ZERO;
        for (Row row : OlapServiceHelper.queryData(sql).getRows()) {
            Object value = row.getOriginalValue("FMONEY");
            sum = value == null ? sum : sum.add(new BigDecimal(value.toString()));
        }
        return sum;
    }
}
