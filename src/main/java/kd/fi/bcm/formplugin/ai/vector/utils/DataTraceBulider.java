/*
 * Turns a cell's dimension-to-member-number map into the form parameter for drilling into where
 * that value came from, or null when no drill target applies. buildShowParameter joins the member
 * numbers into a key, looks up a source type for that key in keySourceMap, and sends the request
 * to one of three builders: the formula or integration trace form, the adjustment-entry query
 * list, or the extended-data link form. When the type resolves to no enum value, it tries them in
 * that order, and it checks that adjustment data exists before building the adjustment list. The
 * builders share member IDs resolved once by buildDimIdMap; a dimension whose member cannot be
 * found is left out of that ID map.
 */
package kd.fi.bcm.formplugin.ai.vector.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;

public class DataTraceBulider {
public static final String PAGESIGN="bcm_datatrace_virtual";
    public static final String MODELNUMBER = "modelnumber";
    public static final String DIMMAP = "dimMap";
    private static final String SPLIT = "|";
    /**
     * Process member numbers for which buildAdjustFormParameter returns null and offers no
     * adjustment drill-through.
     */
    private static final Set<String> DO_NOT_SHOW_HYPERLINK;
    /**
     * Dimensions kept out of the leaf-member VALUE_90 branch in buildAdjustFormParameter, so they
     * fall through to the process, fixed-header or audit-trail checks.
     */
    private static final Set<String> DO_NOT_INCLUDE_SUB;
    /**
     * Process numbers replaced by another process number in the processNumber parameter of the
     * adjustment query, e.g. SCADJ is sent as CADJ.
     */
    private static final Map<String, String> TRANSFER_PROCESS;
    /**
     * Lowercase dimension numbers, compared against lowercased dimMap keys; a dimension that
     * reaches that check and is not listed here gets the VALUE_90 scope.
     */
    private static final List<String> FIX_HEAD;
    /**
     * Scenario, Year and Period get no QFilter in checkExistAdjustData, because their IDs go to
     * queryAdjustIds as separate arguments.
     */
    private static final List<String> NOT_INCLUDE_DIM_FILTER;

    static {
        DO_NOT_SHOW_HYPERLINK = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ADJT", "SADJ", "EJET", "SEJE",
                "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ", "SEIC",
                "SEOE", "SEOther", "SEIT", "SECF")));
        DO_NOT_INCLUDE_SUB = Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList("Account", "ChangeType", "Currency", "Process", "AuditTrail")));
        Map<String, String> map = new HashMap<>(4);
        map.put("SADJ", "ADJ");
        map.put("SCADJ", "CADJ");
        map.put("SCCADJ", "CCADJ");
        TRANSFER_PROCESS = Collections.unmodifiableMap(map);

        FIX_HEAD = Arrays.asList("process", "audittrail", "entity", "account", "changetype", "currency");
        NOT_INCLUDE_DIM_FILTER = Arrays.asList(SysDimensionEnum.Scenario.getNumber(),
                SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DataTraceBulider() {
    }

    public static FormShowParameter buildShowParameter(String modelNumber, Map<String, String> dimMap,
                                                       Map<String, String> keySourceMap) {
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        // Members that cannot be resolved are missing from dimIdMap, so later lookups for those
        // dimensions return null.
        Map<String, Long> dimIdMap = buildDimIdMap(modelNumber, dimMap);
        // 根据维度构建key
        StringJoiner key = buildKey(dimMap);
        // 获取key对应的数据来源
        String sourceType = keySourceMap != null ? keySourceMap.getOrDefault(key.toString(), "0") : "0";
        // The key is "0" when keySourceMap is null or has no entry for this key; a stored value
        // that is not numeric makes parseInt throw NumberFormatException.
        OlapSourceEnum enumByType = OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType));
        // 联查拓展数据
        String dimStr = LinkExtDataUtil.getTotalDimStr(new LinkedHashMap<>(dimMap), modelId);
        // 如果查找不到，先查公式和调整，再查拓展数据
        if (enumByType == null) {
            // Fallback order: a formula trace wins, then adjustment data, then extended data; if
            // none applies, the method ends with null.
            FormShowParameter formulaParam = buildFormulaSourceParameter(modelId, dimMap, dimIdMap);
            if (formulaParam != null)
                return formulaParam;
            if (checkExistAdjustData(modelId, modelNumber, dimMap, dimIdMap))
                return buildAdjustFormParameter(modelId, modelNumber, dimMap, dimIdMap);
            if (LinkExtDataUtil.existExtData(dimStr, modelId, false))
                return getLinkExtDataParameter(modelId, dimMap, dimStr);
        } else {
            // 根据来源区分
            switch (enumByType) {
                // F1 and I1 both use the formula trace builder.
                case F1:
                case I1:
                    return buildFormulaSourceParameter(modelId, dimMap, dimIdMap);
                case J1:
                    return buildAdjustFormParameter(modelId, modelNumber, dimMap, dimIdMap);
                // For X1 with no extended data, and for any enum value not listed here, the switch
                // ends without a return and the method returns null.
                case X1:
                    if (LinkExtDataUtil.existExtData(dimStr, modelId, true))
                        return getLinkExtDataParameter(modelId, dimMap, dimStr);
            }
        }
        return null;
    }

    /**
     * 获取联查拓展数据
     */
    private static FormShowParameter getLinkExtDataParameter(Long modelD, Map<String, String> dimNumber,
                                                             String dimStr) {
        // The caller's dimMap itself is passed as dimNumber, and the model ID is passed under the
        // key "modelD" as written.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_linkqueryextdimdata");
        parameter.setCustomParam("modelD", modelD);
        parameter.setCustomParam("dimNumber", dimNumber);
        parameter.setCustomParam("dimStr", dimStr);
        String name = ResManager.loadKDString("联查拓展数据", "LinkExtDataUtil_0", "fi-bcm-formplugin");
        parameter.setCaption(name);
        return parameter;
    }

    private static Map<String, Long> buildDimIdMap(String modelNumber, Map<String, String> dimMap) {
        Map<String, Long> dimIdMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dim = entry.getKey();
            String memberNum = entry.getValue();
            // Each member number is looked up within its own dimension of the model; a miss
            // returns null or the NotFoundTreeNode sentinel, and both are skipped.
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, memberNum);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                dimIdMap.put(dim, node.getId());
            }
        }
        return dimIdMap;
    }

    private static StringJoiner buildKey(Map<String, String> dimMap) {
        // Values are joined in dimMap iteration order and null values are skipped: {Entity=E01,
        // Account=null, Currency=CNY} gives "E01|CNY", and an empty map gives "". keySourceMap
        // keys must use the same order to match.
        StringJoiner key = new StringJoiner(SPLIT);
        for (String val : dimMap.values()) {
            if (val != null) {
                key.add(val);
            }
        }
        return key;
    }

    private static FormShowParameter buildFormulaSourceParameter(long modelId, Map<String, String> dimMap,
                                                                 Map<String, Long> dimIdMap) {
        DataTrace2FromService service = new DataTrace2FromService(modelId, 0L);
        // Returns null when no trace-from record exists for these members, and also when the
        // record's source code is either data-integration output.
        DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);
        if (dtf == null) {
            return null;
        }

        if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())
                || DataTraceSourceEnum.DI_EX_OUTPUT.getCode().equals(dtf.getF())) {
            // 来源为数据集成输出时, 不生成超链接
            return null;
        }
        String traceInfo = LinkQueryUtil.createDimMember(dimMap, modelId);
        Map<String, Object> commParam = new HashMap<>(16);
        commParam.put("org", dimMap.get("Entity"));
        commParam.put("fy", dimMap.get("Year"));
        commParam.put("period", dimMap.get("Period"));
        commParam.put("model", modelId);
        commParam.put("memberMap", dimMap);

        // Member IDs are added under their dimension numbers, next to the member numbers already
        // stored under org, fy and period.
        commParam.putAll(dimIdMap);
        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(true, JacksonUtils.toJson(dtf),
                dimMap.get("Entity"), dimMap.get("Year"), dimMap.get("Period"), commParam, traceInfo);
        // Each returned parameter gets its own random page ID.
        String pageId = UUID.randomUUID().toString();
        parameter.setPageId(pageId);
        return parameter;
    }


    /**
     * Existence check that mirrors the dimension filters of the adjustment query: Entity filters
     * olaporg by member number; Process filters by member ID, except that RAdj or ERAdj widens the
     * filter to both; any other dimension filters the field that getDimensionNumMapped gives for
     * it. A dimension with no mapped field adds no filter.
     */
    private static boolean checkExistAdjustData(long modelId, String modelNumber, Map<String, String> dimMap,
                                                Map<String, Long> dimIdMap) {
        // 公用情景、年、期间
        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());

        List<QFilter> filters = new ArrayList<>(10);
        Map<String, String> dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
        // 构建dimMap的qFilter
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            if (NOT_INCLUDE_DIM_FILTER.contains(entry.getKey())) {
                continue;
            }
            QFilter qFilter = null;
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                //OLAP组织以编码构建过滤条件
                qFilter = new QFilter("olaporg", "=", entry.getValue());
            } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                // 流程，当流程为RAdj和ERAdj，则直接查询RAdj和ERAdj的数据
                String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
                // If the cell's process is RAdj, the filter is process in {RAdj id, ERAdj id}, so
                // adjustments under either process count.
                if ("RAdj".equals(processNum) || "ERAdj".equals(processNum)) {
                    Long rAdj = MemberReader.findProcessMemberByNum(modelNumber, "RAdj").getId();
                    Long erAdj = MemberReader.findProcessMemberByNum(modelNumber, "ERAdj").getId();
                    qFilter = new QFilter("process", "in", Arrays.asList(rAdj, erAdj));
                } else {
                    // 不是RAdj或者ERAdj，则按当前流程过滤
                    qFilter = new QFilter("process", "=", dimIdMap.get(SysDimensionEnum.Process.getNumber()));
                }
            } else if (dimensionNumMapped.get(entry.getKey()) != null) {
                qFilter = new QFilter(dimensionNumMapped.get(entry.getKey()), "=",
                        dimIdMap.get(entry.getKey()));
            }

            // A dimension that matches no branch leaves qFilter null and contributes nothing, so
            // the query gets looser instead of failing.
            if (qFilter != null) {
                filters.add(qFilter);
            }
        }

        // 是否存在调整数据
        return !AdjustQueryServiceHelper.queryAdjustIds(modelId, scenario, year, period, null, filters).isEmpty();
    }

    /**
     * Builds the adjustment-entry query list parameter only for a leaf account whose audit trail
     * member has the entry-adjustment data source, with permission to the list page; every failed
     * check returns null. The parameter carries an ID, name and scope for each dimension.
     */
    private static ListShowParameter buildAdjustFormParameter(long modelId, String modelNumber,
                                                              Map<String, String> dimMap, Map<String, Long> dimIdMap) {
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        // 流程在DO_NOT_SHOW_HYPERLINK中、EJE非末级或无审计线索时不弹出调整单超链接
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, processNum);
        // && binds tighter than ||, so this reads: excluded process, or (EJE and not a leaf), or
        // no audit trail. Because of short-circuiting, processNode is only dereferenced when the
        // process is EJE.
        if (DO_NOT_SHOW_HYPERLINK.contains(processNum) || "EJE".equals(processNum) && !processNode.isLeaf()
                || auditNum == null) {
            return null;
        }
        Long auditId = dimIdMap.get(SysDimensionEnum.AuditTrail.getNumber());
        // 判断调整来源是否为分录调整
        DynamicObjectCollection query = QueryServiceHelper.query(
                MemberReader.getEntityNumberByDim(modelNumber, SysDimensionEnum.AuditTrail.getNumber()), "datasource",
                new QFBuilder("id", "=", auditId).toArray());
        IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(modelNumber, SysDimensionEnum.Account.getNumber(),
                dimMap.get(SysDimensionEnum.Account.getNumber()));
        // The query returns no row when auditId did not resolve; the first row's datasource must
        // equal the entry-adjustment index.
        if (query.isEmpty() || !DataSourceEnum.ENTRYADJUSTMENT.getOIndex()
                .equals(query.get(0).getString("datasource")) || !accountNode.isLeaf()) {
            return null;
        }
        // 只有是分录调整且科目是末级科目才钻穿到分录查询
        if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(modelId,
                "bcm_rptadjustquery_list")) {
            // Without function permission on the adjustment query list page, no drill-through is
            // offered.
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // 设置调整查询是由联查穿透过来的
        showParameter.setCustomParam("datatrace", 1);
        // 将模型存入
        showParameter.setCustomParam("model", modelId);
        // The model ID is sent twice, as a number under "model" and as a string under
        // KEY_MODEL_ID.
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        showParameter.setCustomParam("year", year);
        showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(modelId, year).getName());
        // Year, period and scenario use scope "10", the same value the loop below uses as its
        // default.
        showParameter.setCustomParam("yearScope", "10");

        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        showParameter.setCustomParam("period", period);
        showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(modelId, period).getName());
        showParameter.setCustomParam("periodScope", "10");

        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        showParameter.setCustomParam("scenario", scenario);
        showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(modelId, scenario).getName());
        showParameter.setCustomParam("scenarioScope", "10");

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId,
                dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
        // The consolidation scheme comes from the cslscheme.id property of the cell's entity
        // member.
        showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));
        // For each dimension the scope starts at "10", and the first matching branch below may
        // change it. Every dimension then gets its ID, name and scope under its lowercased number.
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String scope = "10";
            String dimNum = entry.getKey().toLowerCase();
            IDNumberTreeNode node = MemberReader.findMemberById(modelId,
                    MemberReader.getEntityNumberByDim(modelNumber, entry.getKey()), dimIdMap.get(entry.getKey()));
            // Entity keeps scope "10" and also gets entityNumber.
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                // 如果流程为关联流程，则将父级组织设置为合并节点
                if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                    // For a related-party process the entity's parent becomes the merge node.
                    showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                }
                // 如果是实体，则放入实体编码参数即可
                showParameter.setCustomParam(dimNum + "Number", entry.getValue());
            } else if (!DO_NOT_INCLUDE_SUB.contains(entry.getKey()) && node.isLeaf()) {
                // A leaf member of a dimension not in DO_NOT_INCLUDE_SUB gets VALUE_90, e.g. a
                // leaf member of a custom dimension. Process is in that set, so it always reaches
                // the process branch.
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                if (TRANSFER_PROCESS.containsKey(entry.getValue())) {
                    showParameter.setCustomParam(dimNum + "Number", TRANSFER_PROCESS.get(entry.getValue()));
                }

                String audiNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
                // 如果传入的流程为EJE且审计线索为分录类，范围设为30
                if ("EJE".equalsIgnoreCase(entry.getValue()) && ("ADJE".equalsIgnoreCase(audiNum)
                        || "ManualJournal".equalsIgnoreCase(audiNum) || "AutoJournal".equalsIgnoreCase(audiNum)
                        || "LinkageJournal".equalsIgnoreCase(audiNum))) {
                    // An EJE process paired with a journal-type audit trail (ADJE, ManualJournal,
                    // AutoJournal or LinkageJournal, in any letter case) gets scope "30".
                    scope = "30";
                }
                // 如果传入的流程为ADJT，标记为特殊处理
                if ("ADJT".equalsIgnoreCase(entry.getValue())) {
                    showParameter.setCustomParam("specialAdjt", true);
                }
            } else if (!FIX_HEAD.contains(dimNum)) {
                // 非固定表头维度，强制使用VALUE_90范围
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            } else if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())
                    && "ADJE".equals(entry.getValue())) {
                // Audit trail ADJE, matched with exact case here, gets scope "30"; any other
                // fixed-header dimension keeps "10".
                scope = "30";
            }
            // node is the member found by ID in that dimension's entity, and its name fills the
            // Name parameter.
            showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
        }
        showParameter.setCustomParam("status", "3");
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表","DataTracePlugin_12","fi-bcm-formplugin"));
        String pageId = UUID.randomUUID().toString();
        showParameter.setPageId(pageId);
        return showParameter;
    }

}
