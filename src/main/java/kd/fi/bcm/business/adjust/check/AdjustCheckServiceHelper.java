package kd.fi.bcm.business.adjust.check;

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
    public static java.util.List<Long> transfNum2Ids(String modelNumber, String dimNumber, java.util.Collection<String> numbers) {
        java.util.List<Long> ids = new java.util.ArrayList<>(numbers.size());
        for (String number : numbers) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    /** Row field of an adjustment data row -> the cube dimension and member tree of its member. (added by J7) */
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
     * replace them. (added by J7)
     */
    public static void doSysToMddWithTraceLog(String opName, java.util.Map<String, java.util.Set<String>> adjustToSourceNumbers,
            Long modelId, Long scenarioId, Long yearId, Long periodId, java.util.List<Long> adjustIds, boolean isAdd) {
        String cube = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        java.util.Map<java.util.List<String>, java.util.Map<java.util.List<String>, java.math.BigDecimal>> cellsByDims = new java.util.LinkedHashMap<>(4);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "id,entity,account,process,currency,audittrail,internalcompany,mycompany,changetype,datasort,debit,credit",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("adjust", "in", adjustIds)})) {
            java.util.List<String> dims = new java.util.ArrayList<>(SYNC_DIMS.length);
            java.util.List<String> members = new java.util.ArrayList<>(SYNC_DIMS.length);
            for (String[] dim : SYNC_DIMS) {
                Object value = row.get(dim[0]);
                Object id = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
                if (id == null || id.toString().isEmpty() || "0".equals(id.toString())) {
                    continue;
                }
                kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, dim[2], Long.valueOf(id.toString()));
                if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                    dims.add(dim[1]);
                    members.add(node.getNumber());
                }
            }
            java.math.BigDecimal amount = kd.fi.bcm.common.adjust.AdjustOperationUtils.handleSummoney(row.getBigDecimal("debit"), row.getBigDecimal("credit"));
            cellsByDims.computeIfAbsent(dims, k -> new java.util.LinkedHashMap<>(8)).merge(members, amount, java.math.BigDecimal::add);
        }
        String[] fixed = {"Scenario", "bcm_scenemembertree", String.valueOf(scenarioId), "Year", "bcm_fymembertree", String.valueOf(yearId),
                "Period", "bcm_periodmembertree", String.valueOf(periodId)};
        cellsByDims.forEach((dims, cells) -> {
            kd.fi.bcm.business.olap.OlapSaveBuilder builder = new kd.fi.bcm.business.olap.OlapSaveBuilder(cube);
            for (int i = 0; i < fixed.length; i += 3) {
                builder.addFixedDimension(fixed[i], kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, fixed[i + 1], Long.valueOf(fixed[i + 2])).getNumber());
            }
            builder.setCrossDimensions(dims.toArray(new String[0]));
            builder.setMeasures(new String[]{"FMONEY"});
            java.util.List<kd.fi.bcm.common.Pair<String[], Object>> cellSet = new java.util.ArrayList<>(cells.size());
            cells.forEach((members, amount) -> cellSet.add(kd.fi.bcm.common.Pair.onePair(members.toArray(new String[0]),
                    isAdd ? amount.add(cellValue(cube, builderMembers(fixed, modelId, dims, members))) : amount)));
            builder.setCellSet(cellSet);
            builder.doSave();
        });
    }

    private static java.util.Map<String, String> builderMembers(String[] fixed, Long modelId, java.util.List<String> dims, java.util.List<String> members) {
        java.util.Map<String, String> coordinate = new java.util.LinkedHashMap<>(16);
        for (int i = 0; i < fixed.length; i += 3) {
            coordinate.put(fixed[i], kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, fixed[i + 1], Long.valueOf(fixed[i + 2])).getNumber());
        }
        for (int i = 0; i < dims.size(); i++) {
            coordinate.put(dims.get(i), members.get(i));
        }
        return coordinate;
    }

    private static java.math.BigDecimal cellValue(String cube, java.util.Map<String, String> coordinate) {
        kd.fi.bcm.business.sql.SQLBuilder sql = new kd.fi.bcm.business.sql.SQLBuilder(cube);
        sql.addSelectField(coordinate.keySet().toArray(new String[0]));
        sql.addMeasures("FMONEY");
        coordinate.forEach(sql::addFilter);
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (kd.fi.bcm.business.sql.Row row : kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(sql).getRows()) {
            Object value = row.getOriginalValue("FMONEY");
            sum = value == null ? sum : sum.add(new java.math.BigDecimal(value.toString()));
        }
        return sum;
    }
}
