package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * 类名: AbstractRptAdjustDraftBasePlugin
 * <p>
 * 描述: 报表调整 流程草稿基类
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    protected static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    public static final String CAL_BALANCE_DATA_SYMBLE = "+";
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";
    protected static final String SPREAD_KEY = "adjustreport";
    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    public static final String CACHE_SORT_FLAG = "sortFlag";
    protected static final List<String> interseq = Arrays.asList(new String[]{"a", "b", "c", "d", "e", "f", "g", "h",
            "i"});
    // 不需要标记为手动修改的列
    private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("entryrowtype");
            add("entrysource");
            add("linksource");
            add("ischanged");
        }
    });

    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        // 从复制页面打开时隐藏创建联动按钮
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(Boolean.FALSE, new String[]{"btn_createlinkage"});
        }
    }

    @Override
    protected Set<String> getNoNeedManualChangedColNumSet() {
        return noNeedManualChangedColNumSet;
    }

    @Override
    public void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
        Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
        Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();//维度成员数据记录
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();//金额，科目，变动类型值
        Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();//其它值
        //key:行索引 value:【debit（原币借方），credit（原币贷方） ，summoney（原币借方-贷方）】
        Map<Integer, String> balanceRows = new LinkedHashMap<>(16);
        List<Integer> refreshOlapOrgRows = new ArrayList<>(16);
        String sign = null;
        Object value = null;
        Set<Integer> rows = new HashSet<>(16);
        Set<Integer> autoFillEntityColumSet = getAutoFillEntityColum();
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            // Cells in columns without a sign are skipped entirely and do not mark their row as
            // changed.
            if (sign == null) {
                continue;
            }
            if ("Entity".equals(sign) || "olaporg".equals(sign)) {
                refreshOlapOrgRows.add(row);
            }
            // A cleared cell arrives as null and is kept as "", so later checks can treat it as an
            // empty string.
            value = Objects.isNull(postDataInfo.get("v")) ? "" : postDataInfo.get("v");
            // 维度处理
            if (sctx.getNumberMap().containsKey(sign)) {
                //非RAdj流程不修改“币别”列
                if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(sign)) {
                    dimMemDataTable.put(row, col, value);
                    if ("Account".equals(sign) || "ChangeType".equals(sign)
                            || "Entity".equals(sign) || "Currency".equals(sign)) {
                        summoryDataTable.put(row, col, value);
                    }
                }
            } else if (sign.startsWith("credit")) {
                // A "+" typed into an amount cell asks for that row to be filled with the group's
                // balancing amount rather than being a number.
                if ("+".equals(value)) {
                    balanceRows.put(row, "credit");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("debit")) {
                if ("+".equals(value)) {
                    balanceRows.put(row, "debit");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("summoney")) {
                if ("+".equals(value)) {
                    // Unlike debit and credit, a "+" in summoney does not override a debit or
                    // credit balance already requested for the same row. A later debit or credit
                    // "+" in the same post still replaces it.
                    balanceRows.computeIfAbsent(row, a -> "summoney");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("cvtbefore") || sign.startsWith("rate")) {//折前借方、贷方、借贷方
                summoryDataTable.put(row, col, value);
            } else {
                otherDataTable.put(row, col, value);
            }
            rows.add(row);

            if (autoFillEntityColumSet.contains(col)) {
                // 自动填充调整组织到维度表中
                if (getAdjustModel().isRADJ() && !"Entity".equals(sign) && !"".equals(value) && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
                    Integer entityCol = (Integer) AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).get("Entity");
                    // 如果调整组织为空，自动填写为合并上下文
                    if (getEffectiveSheet().getCell(row, entityCol).getValue() == null) {
                        dimMemDataTable.put(row, entityCol, getAdjustModel().getMergeId());
                    }
                }
            }
        }
        // 如有隐藏维度且未设置，需设置默认值
        List<Colmun> hiddenColmun = new ArrayList<>(16);
        //需要更新维度值的维度编码
        Set<String> toUpdateDimSet = new LinkedHashSet<String>() {{
            add("Account");
            add("Entity");
            add("Currency");
            //未隐藏的维度
            getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null)
                    .forEach(colmun -> {
                        if (colmun.isHidden()) {
                            hiddenColmun.add(colmun);
                        } else {
                            add(colmun.getDim().getNumber());
                        }
                    });
        }};
        Integer dimIndex = 0;
        for (String dimNum : toUpdateDimSet) {
            // Dimensions without a column in the sheet are skipped.
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
            }
        }
        Object userValue = null;
        // 空的行不做默认值处理
        Set<Integer> emptyRowSet = rows.stream().filter(r -> isEmptyRow(r, true)).collect(Collectors.toSet());
        for (Colmun colmun : hiddenColmun) {
            for (Integer r : rows) {
                userValue = dimMemDataTable.get(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()));
                if ((userValue == null || StringUtils.isEmpty(userValue.toString()))) {
                    dimMemDataTable.put(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()), emptyRowSet.contains(r) ? 0l : colmun.getDefaultValue());
                }
            }
            if ((dimIndex = createOrGetIndexMap().get(colmun.getColKey())) != null) {
                handleMutiUpdateDimensionValue(colmun.getColKey(), dimMemDataTable.column(dimIndex));
            }
        }

        // Order matters. Dimensions are written first and amounts second, because the balance
        // calculation reads member ids and amounts back from the sheet. Other values come after
        // the balance.
        handleMutiUpdateSummuryValue(summoryDataTable);
        calculateGroupBalanceData(balanceRows);
        handleMutiUpdateOtherValue(otherDataTable);
        // Only rows whose Entity or olaporg changed get their olap-org style refreshed. A row
        // counts as valid when it resolves to a non-empty olap org.
        AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), refreshOlapOrgRows, olapOrg-> StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg)));
        addChangeDataSign(rows.toArray(new Integer[]{}));
        setModifyStatus(true);
    }

    public void handleMutiUpdateOtherValue(Table<Integer, Integer, Object> otherDataTable) {
        Integer olapOrgIndex = createOrGetIndexMap().get("olaporg");
        otherDataTable.cellSet().forEach(p -> {
            //特殊处理
            if (olapOrgIndex != null && olapOrgIndex.equals(p.getColumnKey())) {
                // The olap org column goes through validation against the row's entity instead of
                // being written directly, and it is flagged as a manual edit.
                updateOlapOrgCellVal(p.getRowKey(), p.getValue(), true);
            } else {
                getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue());
            }
        });
    }

    /**
     * 更新入库组织
     *
     * @param rowKey             单元格所在行
     * @param value              单元格的值
     * @param isManualModified 是否手动修改的入库组织
     */
    protected void updateOlapOrgCellVal(Integer rowKey, Object value, boolean isManualModified) {
        AreaPositionManger areaPositionManger = getAdjustSheetHandler().getAreaPositionManger();
        Integer olapOrgIndex = areaPositionManger.getColIndexBySign("olaporg");
        if (olapOrgIndex == null) {
            return;
        }
        // The Entity and groupnum columns must exist here. A missing index fails when it is
        // unboxed to int.
        int orgIndex = areaPositionManger.getColIndexBySign("Entity");
        int groupNumIndex = areaPositionManger.getColIndexBySign("groupnum");
        Cell orgCell = getEffectiveSheet().getCell(rowKey, orgIndex);
        Cell groupCell = getEffectiveSheet().getCell(rowKey, groupNumIndex);
        Long orgId = LongUtil.toLong(orgCell.getUserObject("membid"));
        String olapOrg = (String) getInputMemberReader().resolveInputValue("olaporg", value);
        if (LongUtil.isvalidLong(orgId)) {
            // 组织不为空，校验值是否为合法入库组织
            String standardOlapOrg = (String) getInputMemberReader().resolveInputValue("olaporg", orgId);
            // An empty input or one matching the entity's olap org is replaced by the entity's
            // olap org, and the pending check flag is cleared.
            if ((StringUtils.isEmpty(olapOrg) || StringUtil.equals(standardOlapOrg, olapOrg))) {
                getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, standardOlapOrg);
                groupCell.removeUserObject("ischeckolaporg");
                if (isManualModified && !isAdjustTemplatePage() && StringUtils.isEmpty(olapOrg)) {
                    getErrorCatcher().collectMsg(rowKey, ResManager.loadKDString("请输入有效且参与合并的入库组织。", "AbstractRptAdjustDraftBasePlugin_121", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                // 无效入库组织，记录后单独处理，不覆盖显示
                groupCell.setUserObject("ischeckolaporg", isManualModified);
                getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, olapOrg);
            }
        } else {
            // Without a valid entity the olap org is always cleared. A manual entry is reported,
            // except on the template page.
            if (isManualModified && !isAdjustTemplatePage() && value != null && StringUtils.isNotEmpty(value.toString())) {
                getErrorCatcher().collectMsg(rowKey, ResManager.loadKDString("组织为空，不允许先调整入库组织。", "AbstractRptAdjustDraftBasePlugin_122", "fi-bcm-formplugin", new Object[0]));
            }
            groupCell.removeUserObject("ischeckolaporg");
            getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, null);
        }
        // The pending olap-org check only survives when the model ignores the org structure.
        if (!getAdjustModel().isIgnoreOrgStruct()) {
            groupCell.removeUserObject("ischeckolaporg");// 非忽略组织架构关系不校验入库组织
        }
    }

    /**
     * Returns false here, so manual olap-org messages are collected on this page.
     */
    public boolean isAdjustTemplatePage() {
        return false;
    }

    /**
     * 需要要自动添加调整组织的列集
     */
    public Set<Integer> getAutoFillEntityColum() {
        // Columns whose input triggers auto-filling of the adjusting entity: every dimension
        // column plus the six amount columns. Amount columns missing from the sheet add null,
        // which never matches a column index.
        Map<String, Integer> indexmap = createOrGetIndexMap();//科目、币别、组织、借贷方、变动类型、借贷方 这些关键字段对应的列索引
        //维度与指标列（不包含凭证编号、分录编号、附件等）
        Set<Integer> colSet = getAreaPositionManger().createOrGetColmunMap().values().stream()
                .filter(colmun -> colmun.getDim() != null)
                .map(c -> indexmap.get(c.getColKey())).collect(Collectors.toSet());
        colSet.add(indexmap.get("debit"));
        colSet.add(indexmap.get("credit"));
        colSet.add(indexmap.get("summoney"));
        colSet.add(indexmap.get("cvtbeforedebit"));
        colSet.add(indexmap.get("cvtbeforecredit"));
        colSet.add(indexmap.get("cvtbeforesummoney"));
        return colSet;
    }

    /**
     * 计算分组平衡值
     */
    public void calculateGroupBalanceData(Map<Integer, String> balanceRows) {
        if (balanceRows == null || balanceRows.isEmpty()) {
            return;
        }
        AreaPositionManger positionManger = getAreaPositionManger();
        // 根据分组编号分组：key 分组编号、value 表格行号
        int groupNmIndex = positionManger.getColIndexBySign("groupnum");
        // Keyed by group number, so of several balance rows in one group only the last one is
        // filled. A blank group number is grouped under "".
        Map<String, Integer> gNum2RowMap = new HashMap<>(balanceRows.size());
        for (Integer row : balanceRows.keySet()) {
            gNum2RowMap.put(Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, groupNmIndex, String.class)).orElse(""), row);
        }
        if (gNum2RowMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, Long>> groupDataMap = new HashMap<>(16);
        Map<String, BigDecimal> groupSumMap = new HashMap<>(16);
        // Multi-currency saving balances the pre-conversion amounts; otherwise the converted
        // amounts are used.
        int sumIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforesummoney" : "summoney");
        // 获取所有取数维度+科目维度
        Set<String> dimNumSet = AdjustOperationHelper.getUseBalanceDims(getModelId()).stream().map(Dimension::getNumber).collect(Collectors.toSet());
        dimNumSet.add("Account");
        dimNumSet.retainAll(positionManger.createOrGetIndexMap().keySet());
        for (Integer row : getRealEffectRows()) {
            Map<String, Long> rowDimData = new HashMap<>(16);
            // 校验维度是否填写
            for (String dimNum : dimNumSet) {
                Object membid = getAdjustSheetHandler().getUserObject(row, positionManger.getColIndexBySign(dimNum)).get("membid");
                if (LongUtil.isvalidLong(membid)) {
                    rowDimData.put(dimNum, LongUtil.toLong(membid));
                } else {
                    getErrorCatcher().collectErrorMsg(row, String.format(ResManager.loadKDString("“%1$s”为空，请检查数据。", "RptAdjustOffsetPlugin_58", "fi-bcm-formplugin", new Object[0]), dimNum));
                    // One row with a missing balance dimension stops the whole calculation, so no
                    // balance values are written for any group.
                    return;
                }
            }
            String groupNum = Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, createOrGetIndexMap().get("groupnum"), String.class)).orElse("");
            // Balance rows are left out of the group sum and only keep their dimension values,
            // which decide the direction of the amount written back.
            if (gNum2RowMap.containsValue(row)) {
                groupDataMap.put(groupNum, rowDimData);
            } else {
                BigDecimal oldSum = groupSumMap.computeIfAbsent(groupNum, a -> BigDecimal.ZERO);
                BigDecimal sum = Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, sumIndex, BigDecimal.class)).orElse(BigDecimal.ZERO);
                // Each row is added with its sign reversed when its dimension members require
                // reverse direction, so the group sum is on one common basis.
                groupSumMap.put(groupNum, AdjustOperationHelper.isRedirectNegate(getModelId(), rowDimData)
                        ? oldSum.add(sum.negate())
                        : oldSum.add(sum));
            }
        }
        int debitIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        int crebitIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        Table<Integer, Integer, Object> updateValue = HashBasedTable.create();
        gNum2RowMap.forEach((gNum, row) -> {
            String balPos = balanceRows.get(row);
            if (balPos != null) {
                BigDecimal sumVal = groupSumMap.getOrDefault(gNum, BigDecimal.ZERO);
                // 计算平衡数据回填时支持贷反向
                sumVal = AdjustOperationHelper.isRedirectNegate(getModelId(), groupDataMap.get(gNum))
                        ? sumVal.negate()
                        : sumVal;
                // The balance row takes the opposite of the group total so the group nets to zero.
                // Example: the other rows sum to 100, so summoney or debit gets -100 and credit
                // gets 100 after the second negate. If the balance row's dimensions call for
                // reverse direction, the total is flipped once more before this step.
                sumVal = sumVal.negate();
                switch (balPos) {
                    case "summoney":
                        updateValue.put(row, sumIndex, sumVal);
                        break;
                    case "debit":
                        updateValue.put(row, debitIndex, sumVal);
                        break;
                    case "credit":
                        updateValue.put(row, crebitIndex, sumVal.negate());
                        break;
                    default:
                        break;
                }
            }
        });
        handleMutiUpdateSummuryValue(updateValue);
    }

}
