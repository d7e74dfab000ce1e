package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.compress.utils.Sets;

/**
 * Plugin for the adjustment offset report. It handles split-screen opening, column visibility
 * toggles, drill-through to check reports, regrouped recalculation and exchange-rate difference
 * entries.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    /**
     * 分屏打开调整分录容器页面
     */
    private void showSpiltScreanView() {
        setPageRelation(getView().getPageId(), GlobalIdUtil.genGlobalLongId()+"");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);// 以新窗口样式打开
        formShowParameter.setFormId("bcm_adjust_container");
        formShowParameter.getCustomParams().putAll(getCommonCustomParamMap());
        formShowParameter.setCustomParam("name", getAdjustModel().getName());
        formShowParameter.setCustomParam("number", getAdjustModel().getNumber());
        formShowParameter.setCustomParam("spiltscrean_pageId", getSpiltScreanPageId());
        formShowParameter.setCustomParam("spiltscrean_pageId", getSpiltScreanPageId());
        formShowParameter.setCustomParam("mainview_pageId", getMainPageId());
        if (GuidePageUtils.isFromGuide(getView())) {// 如果是从引导页带过来就加上标识
            formShowParameter.setCustomParam("from_guide_page", Boolean.TRUE);
        }
        getView().showForm(formShowParameter);
        this.setReportPanel(true);
    }

    /**
     * 保存后根据用户自定义的列展示设置刷新列的可见性
     */
    @Override
    public void invokeSaveEvent(String saveStatus) {
        super.invokeSaveEvent(saveStatus);
        // Column visibility is applied again after the base save, from the user's hover-button
        // settings.
        this.setColumnVisble();
    }

    private boolean isBtnKeyShow(String btnKey) {
        // The flag lives only in the page cache: the key holding "1" means shown, and an absent
        // key means hidden.
        return ConfigServiceHelper.resolverConfigParam(getPageCache().get(btnKey));
    }

    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            getPageCache().remove(btnKey);
        }
    }

    /**
     * 更新hover列按钮状态
     */
    private void switchHoverBtn(String btnKey) {
        // The order matters here. The cached flag is flipped first, then columns are refreshed
        // from it, then the label is built from the new state.
        setBtnKeyShow(btnKey, !isBtnKeyShow(btnKey));
        // 设置列相关可见不可见
        this.setColumnVisble();
        this.setBtnKeyShowName(btnKey, isBtnKeyShow(btnKey));

    }

    /**
     * 根据参数设置 hover按钮名称
     */
    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        String btnName = "";
        switch (btnKey) {
            case "btn_showcalcount":
                btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin", new Object[0]);
                break;
            // The cached flag for this button is recomputed from the columns: it is set only while
            // no dimension column is hidden.
            case "btn_showsamecolmun":
                // 设置隐藏相同维度列
                this.setBtnKeyShow("btn_showsamecolmun",
                        getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null).noneMatch(Colmun::isHidden));
                btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        // The label is a verb plus the column name. While the columns are shown, the button reads
        // "隐藏…", and while hidden it reads "显示…".
        getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text",
                new LocaleString((btnKeyShow ? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62",
                        "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin", new Object[0])) + btnName)));
    }

    /**
     * 打开对账报告穿透
     */
    public void openCheckDetailPage() {
        // 获取选中分录关联的对账记录id
        Set<Long> recordIds = new HashSet<>(16);
        List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
        Set<Long> entryIds = new HashSet<>(16);

        Sheet sheet = getEffectiveSheet();
        Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");
        // With no range selections, the selector's start and end rows are used instead. Negative
        // rows mean nothing is selected there and are skipped.
        if (CollectionUtils.isEmpty(selections)) {
            for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
                if (row < 0) continue;
                Cell cell = sheet.getCell(row, groupNumColIndex);
                if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                    Map info = (Map) cell.getUserObject("adjustDataInfo");
                    // An id of 0 marks a row without a saved entry and is ignored.
                    if (info != null && LongUtil.toLong(info.get("id")) != 0) {
                        entryIds.add(LongUtil.toLong(info.get("id")));
                    }
                }
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
                    // Every column reads the same group-number cell of its row, so wide selections
                    // only repeat ids, and the set keeps each once.
                    for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); col++) {
                        if (col < 0 || row < 0) continue;
                        Cell cell = sheet.getCell(row, groupNumColIndex);
                        if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                            Map info = (Map) cell.getUserObject("adjustDataInfo");
                            if (info != null && LongUtil.toLong(info.get("id")) != 0) {
                                entryIds.add(LongUtil.toLong(info.get("id")));
                            }
                        }
                    }
                }
            }
        }
        // When no selected row carries an entry id, the lookup widens to every check record linked
        // to the whole adjustment.
        if (entryIds.isEmpty()) {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", Long.valueOf(getAdjustModel().getId()))));
        } else {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
        }
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        openCheckDetailPage(new ArrayList<Long>(recordIds));
    }

    public void openCheckDetailPage(List<Long> ids) {
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        // 初始化参数
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id ends with the hash of the joined ids, for example [5, 7] gives "5_7". The
        // same id list in the same order therefore reopens the same tab.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();

        // 判断当前页内是否已存在
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            // 激活已存在的页签
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);

        } else {
            // 创建页签，相当于新页签弹出新页面
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            // 判断当前用户是否有model管理员权限
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            param.setCustomParam("KEY_ISROOT", isAdmin);
            param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
            param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
            param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
            CheckParam checkParam = new CheckParam(
                    Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())),
                    Pair.onePair(getAdjustModel().getScenarioId(), MemberReader.findScenaMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getScenarioId())).getNumber()),
                    Pair.onePair(getAdjustModel().getYearId(), MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber()),
                    Pair.onePair(getAdjustModel().getPeriodId(), MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getPeriodId())).getNumber()),
                    Pair.onePair(getAdjustModel().getMergeId(), MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getMergeId())).getNumber()), null, true, true,
                    null , "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
            // The check parameters travel as serialized bytes in the custom parameters.
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("showstyle", "numbername");
            // A page without a parent opens the tab from itself, otherwise from its parent.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),
                        param);
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
        //记录日志
        if (ids != null && ids.size() > 0) {
            writeMultiLangLog(OpItemEnum.DETIALREPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%s条记录查看成功。", "RptAdjustOffsetPlugin_70",
                    "fi-bcm-formplugin", new String[]{String.valueOf(ids.size())}));
        }
    }

    private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
        Set<Long> recordIds = new HashSet<>(16);
        // Only mappings of this model whose business type is check record are read.
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
                "elim.id,elimentry.id,linkid", new QFilter[]{
                        new QFilter("model", "=", Long.valueOf(getModelId())),
                        new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        qFilter
                });
        if (mappings == null || mappings.isEmpty()) return recordIds;

        // A mapping's linkid is matched against check-record entry row ids, and the parent record
        // ids are collected. Either empty query returns an empty set.
        QFilter qfCheck = new QFilter("entryentity.id", "in", mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));

        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
        if (records == null || records.isEmpty()) return recordIds;
        recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        return recordIds;
    }

    /**
     * 重新计算数据
     */
    public void recollectdata() {
        // Maps group number to row to value. A value is a BigDecimal, the "BN()" marker, or a
        // pending expression status. Keys use string concatenation, so a null group value groups
        // under "null".
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        // 获取到所有的行,且是有数据的所有行
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell groupCell = null;
        String ruleexpr = null;
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(Long.valueOf(getAdjustModel().getModelId())),
                Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId()),
                Long.valueOf(getAdjustModel().getPeriodId()), Long.valueOf(getAdjustModel().getScenarioId()));
        calContext.setProperty("model", getAdjustModel().getModelId());
        calContext.setProperty("modelId", getAdjustModel().getModelId());
        calContext.setProperty("modelNum", MemberReader.findModelNumberById(getAdjustModel().getModelId()));
        calContext.setProperty("yearId", getAdjustModel().getYearId());
        calContext.setProperty("year", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Year", getAdjustModel().getYearId()).getNumber());
        calContext.setProperty("periodId", getAdjustModel().getPeriodId());
        calContext.setProperty("period", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Period", getAdjustModel().getPeriodId()).getNumber());
        calContext.setProperty("scenarioId", getAdjustModel().getScenarioId());
        calContext.setProperty("scenario", BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Scenario", getAdjustModel().getScenarioId()).getNumber());
        calContext.setProperty("orgId", getAdjustModel().getBelongOrg());
        calContext.setProperty("executeOrgId", getAdjustModel().getBelongOrg());
        IDNumberTreeNode belongOrg = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Entity", getAdjustModel().getBelongOrg());
        calContext.setProperty("orgUnitNumber", belongOrg.getNumber());
        calContext.setProperty(DimTypesEnum.PROCESS.getShortNumber(), getAdjustModel().getProcess());
        calContext.setProperty("currency", belongOrg.getCurrency());
        CalculateService calcService = new CalculateService(calContext);
        // Row 0 is skipped. Every remaining non-empty, non-separator row must have a group cell,
        // or getUserObject fails.
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row)) continue;
            groupCell = getEffectiveSheet().getCell(row, groupIndex);
            ruleexpr = (String) groupCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(groupCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                // Expressions are only registered here and the returned status is kept in the
                // table; their results exist only after batchCalculate, so evalExpress must not
                // run before that call.
                value = calcService.addCalculateExpress(ruleexpr);
            }
            // A null value is stored as 0 so every data row of the group still counts in the sums.
            calTable.put(groupCell.getValue() + "", row, value == null ? 0 : value);
        }
        // 计算结果
        calcService.batchCalculate();
        /**
         * 计算结果关联到具体行
         */
        Integer deIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        Integer ceIndex = createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        // This is a holder because the lambda below cannot reassign a local. It keeps the column
        // picked for the most recently visited row.
        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();

        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                // The target column follows the row's current debit cell: a null or zero debit
                // sends the result to credit, and any other amount keeps it on debit.
                BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey(), deIndex, BigDecimal.class);
                if (cellValue == null || BigDecimal.ZERO.compareTo(cellValue) == 0) {
                    realIndex.set(ceIndex);
                } else {
                    realIndex.set(deIndex);
                }
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                } else {
                    if (valueOb instanceof ExpressStatus) {
                        valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
                        valueOb = valueOb == null ? BigDecimal.ZERO : valueOb;
                        // Each evaluated row is written to the sheet at once and the table
                        // cleared, so the debit and credit sums below read the freshly calculated
                        // values, not the old cell contents.
                        summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
                        handleMutiUpdateSummuryValue(summoryDataTable);
                        summoryDataTable.clear();
                    }
                    debitSum = debitSum
                            .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
                    creditSum = creditSum
                            .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

                }
            }
            // Debits of 100 and credits of 60 give 40. The value is written as -40 when the
            // balancing row has a debit cell, and as 40 when it has none. It goes into the column
            // chosen for the last row visited in the group.
            if (blRow != null) {
                summoryDataTable.put(blRow, realIndex.get(),
                        getEffectiveSheet().getCell(blRow, deIndex) == null ? (debitSum.subtract(creditSum))
                                : (debitSum.subtract(creditSum)).negate());
            }
        });
        //赋值
        handleMutiUpdateSummuryValue(summoryDataTable);

    }

    /**
     * 添加汇差
     */
    public void adddiffentry() {
        // The model id comes from the page cache and must be present and numeric, or parseLong
        // throws.
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        // Rate differences are calculated only for an entry that exists and a model that converts
        // at entry exchange rates.
        if (isExist() && isEntryExchangeRate) {
            OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
                    getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Sets.newHashSet(new Long[]{getAdjustModel().getId()}));
            // A run that produced no bills is treated like success, and the sheet is rebuilt all
            // the same.
            if (op.isSuccess() || op.getBillCount() == 0) {
                // 重置调整数据
                getAdjustModel().setSpreadJson(null);
                // 重新构建sheet
                this.buildSpreadData();
                getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                // 修改编辑标记
                setModifyStatus(false);
                // 记录日志
                writeMultiLangLog(new OpNameMultiLangEnumBridge("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", "adddiffentry"), new OPDescMultiLangEnumBridge("汇率差计算已完成。", "RptAdjustdListPlugin_138", "fi-bcm-formplugin"));
            } else {
                ShowOperationMsgUtil.showOperationResultMulti(op, ResManager.loadKDString("汇率差计算",
                        "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), this.getView(), null);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));

        }
    }
}
