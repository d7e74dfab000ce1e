package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustComboEditUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {
    /**
     * 准备弹出层参数
     */
    public Map<String, Object> prepareProperty(Object[] paramData, long idlong) {
        Map<String, Long> commDimMap = Maps.newHashMap();
        DynamicObject model = this.getModel().getDataEntity(true);
        commDimMap.put("model", model.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDy = (DynamicObject)model.getDynamicObject("bcm_scenemembertree_scenario");
        commDimMap.put("scenario", scenarioDy.getLong("id"));
        DynamicObject yearDy = (DynamicObject)model.getDynamicObject("bcm_fymembertree_year");
        commDimMap.put("year", yearDy.getLong("id"));
        DynamicObject periodDy = (DynamicObject)model.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDy.getLong("id");
        commDimMap.put("period", periodId);
        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId", periodId);
        customData.put("scenarioNum", scenarioDy.getString("number"));
        customData.put("periodNum", periodDy.getString("number"));
        customData.put("yearNum", yearDy.getString("number"));
        Map<String, Object> param = Maps.newHashMap();
        param.put("commonDim", commDimMap);
        param.put("customData", customData);
        // Record ids are collected into a set, so duplicates collapse.
        param.put("ids", Stream.of(paramData).collect(Collectors.toSet()));
        param.put("model", idlong);
        return param;
    }

    @Override
    public boolean getOperationPerm(){
        // A form opened as a copy never gets operation permission.
        return !this.isCopyFrom() && super.getOperationPerm();
    }

    private class OpenAdjustPage{
        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        private void openPage() {
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            // The child page id combines this page's id with the record key. Each record therefore
            // opens at most one tab, and opening it again activates the existing tab.
            String pageId = getView().getPageId() + pkId;

            if (mainPageView.getView(pageId) == null) {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process",sProcess);
                param.setCustomParam("multiplecurrency",am.getMultiplecurrency());
                param.setCustomParam("op_scene",getCtx().getScenarioId());
                param.setCustomParam("op_year",getCtx().getFyId());
                param.setCustomParam("op_period",getCtx().getPeriodId());
                // When a check record is present, the entry page opens view-only, with Process and
                // Currency members filled in.
                if(IDUtils.isNotNull(am.getCheckrecordId())){
                    setCheckrecordInfo(am);
                }
                // This Boolean overwrites the string "false" that setCheckrecordInfo stores under
                // the same key.
                am.put("isIncludeLinkage", false);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup",maxgroup);
                // The model is serialized here, so every put on it must happen before this line to
                // reach the opened page.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        protected String getOpenTypeByProcess(String sProcess) {
            String opentype="";
            // Matching is case-insensitive. Any process not listed in either branch opens as
            // "elim".
            if (sProcess.equalsIgnoreCase("IRpt")||sProcess.equalsIgnoreCase("CS")||sProcess.equalsIgnoreCase("DADJ")||sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE") ) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        public void setCheckrecordInfo(AdjustModel am ){
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for(CommDimensionEntry entry : commDimensionEntries){
                // The Process member is always replaced by the model's own process member.
                if("Process".equals(entry.getDimension().getNumber())){
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                }else if("Currency".equals(entry.getDimension().getNumber())){
                    // A Currency member is filled only when none is set. It comes from the
                    // organisation's currency for the merge node, year and period.
                    if(entry.getMember()==null){
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(am.getMergeId()), Long.valueOf(am.getYearId()), Long.valueOf(am.getPeriodId()));
                        DynamicObject currencyDim=QueryServiceHelper.queryOne("bcm_currencymembertree","id,name,number",new QFilter("number", "=", currency.getString("currency.number")).and("model","=",Long.valueOf(am.getModelId())).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            // Both flags are stored as strings here.
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }


    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {// 添加分录到报表
            // Entries cannot be added to a committed or audited adjustment.
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录为“提交”或者“审核”状态，无法生成分录。", "RptAdjustOffsetPlugin_64", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Read-write data permission is required. Any other level only records an error.
                if (getDataPerm() != PermEnum.READWRITE.getValue()) {
                    getErrorCatcher().collectErrorMsg(-1, ResManager.loadKDString("分录无写入权限，无法生成分录。", "RptAdjustOffsetPlugin_65", "fi-bcm-formplugin", new Object[0]));
                } else {
                    addEntryToReport((List<Map<String, Object>>) com.getParam().get(0));
                }
            }
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            this.getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            // Tab keys are joined with a leading ";", which is then cut off. For tabs A and B the
            // cached value is "A;B".
            StringBuilder repTemplateIds = new StringBuilder();
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";").append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            // With no tabs, both cache entries keep their previous values.
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        } else if ("closedSpiltScreanModel".equals(com.getOperation())) {
            String spiltPageId = (String) com.getParam().get(0);
            // Only the split-screen page linked to this view is unlinked. Close messages from
            // other pages are ignored.
            if (StringUtil.equals(spiltPageId, getSpiltScreanPageId())) {
                clearSpiltPageRelation();
                setReportPanel(false);
            }
        }
    }

    /**
     * 添加分录到报表
     * @param entryList
     */
    protected void addEntryToReport(List<Map<String, Object>> entryList) {
        Sheet sheet = getEffectiveSheet();
        if (!entryList.isEmpty()) {

            Map<String, Integer> indexmap = createOrGetIndexMap();
            // Entries are filled from the row below the selector's start row, one row per entry.
            int beginRow = getSelectorStartRow() + 1;//开始填充行

            // Blank rows are inserted before any values are posted, so that entry n of the list
            // lands on row beginRow + n without overwriting existing rows.
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
            Long entryOrgId = LongUtil.toLong(this.getPageCache().get("entryOrgId"));
            for (Map<String, Object> rowData : entryList) {
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    // The Entity column is not filled from the row data. It is filled from the
                    // cached entryOrgId below, so every added row gets the organisation last
                    // chosen through "changeOrg".
                    if ("Entity".equalsIgnoreCase(entry.getKey())) {
                        continue;
                    }
                    Integer colIndex;
                    // The amount goes to the debit or the credit column depending on the account's
                    // balance direction. With multiple currencies it goes to the matching
                    // "cvtbefore" column instead.
                    if ("summoney".equals(entry.getKey())) {
                        String prefixStr = isMultiCurrencySave() ? "cvtbefore" : "";
                        IDNumberTreeNode accNode = BcmThreadCache.findMemberByNum(getCurModelNumber(), "Account", (String) rowData.get("Account"));
                        colIndex = indexmap.get(prefixStr + (DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.index.equals(accNode.getProperty("drcrdirect")) ? "debit" : "credit"));
                    } else {
                        colIndex = indexmap.get(entry.getKey());
                    }
                    // Keys that have no column in the index map are dropped silently.
                    if (colIndex != null) {
                        postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, colIndex, entry.getValue()));
                    }
                }
                // Every added row is described as a manual entry, whatever the incoming data
                // holds.
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("description"), ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0])));
                postDataInfoList.add(MapInitHelper.ofCvMap(beginRow, indexmap.get("Entity"), entryOrgId));
                beginRow++;
            }
            // Fuzzy query is switched off only while the values are posted, and the flag is
            // removed afterwards.
            getCtx().addUserObject("isNeedFuzzyQuery", Boolean.FALSE);
            // Rows were inserted above existing data, so the cached area positions are stale and
            // must be rebuilt.
            getAreaPositionManger().clear();
            handleUpdateMulvalueAfterEvent(postDataInfoList);
            getCtx().getUserObject().removeAll("isNeedFuzzyQuery");
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * 设置选中单元格
     * @param rowStartIndex
     * @param columnStartIndex
     * @param rowCount
     * @param colCount
     */
    @SDKMark
    protected void setSelectCell(int rowStartIndex, int columnStartIndex, int rowCount, int colCount) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), rowStartIndex);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), columnStartIndex);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), colCount);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
    }


    /**
     * 插入空行
     * @param sheet
     * @param rowNumber
     * @param insertCount
     * @return
     */
    @SDKMark
    protected int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // The shared index map is refreshed before the Currency column is looked up below.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", Boolean.TRUE);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        // Each pass inserts at the same index, so earlier blank rows shift down and the block ends
        // up directly below rowNumber - 1. For rowNumber 5 and insertCount 3, the client receives
        // [5, 5, 5] and rows 5 to 7 are blank.
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        // The selection moves to the last inserted row, at the selector column.
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "adjustreport", map);
        List<Integer> nums = new ArrayList<>(insertCount);
        // This lists the new row indexes that get F7 cells. For rowNumber 5 and insertCount 3 that
        // is 5, 6 and 7.
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);

        // The new rows get a white background and grey borders across all columns of the sheet.
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);

        SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        Integer currIndex = indexMap.get("Currency");
        // The Currency column is locked for rows 0 to 3999 on every insert, except in the RAdj
        // process.
        if (null != currIndex && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(cel));

        }
        return insertCount;
    }

    /**
     * 创建之后初始化
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // isInitPage stays true while the initialisation steps below run and is reset only at the
        // end.
        isInitPage = true;
        super.afterCreateNewData(e);
        setDefaultValue();
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
        setModifyStatus(false);
        // The advanced panel starts collapsed.
        AdvContainer advContainer = (AdvContainer) (Object) this.getControl("advconap");
        advContainer.setCollapse(true);
        selectDefaultCell();
        // Balance-type options depend on whether the base is accessible for this adjustment.
        AdjustComboEditUtil.rebuildBalanceTypeComboItemList((ComboEdit) this.getControl("balancetype"), getAdjustModel().isBaseAccessible());
        doAfterSpreadEventHandle();
        isInitPage = false;
    }

    /**
     * 默认选中手工调整单元格
     */
    public void selectDefaultCell() {
        // A group number takes precedence over an adjustment-data id. If neither is given, no cell
        // is selected.
        String groupNum = this.getFormCustomParam("groupnum", "");
        Long adjustDataId = LongUtil.toLong(this.getFormCustomParam("adjustdata.id"));
        if (StringUtils.isNotEmpty(groupNum) || adjustDataId != 0L) {
            Integer groupNumColIndex = this.getAreaPositionManger().getColIndexBySign("groupnum");
            // The first cell in the group number column that matches is marked, and the search
            // stops there.
            List<Cell> cells = this.getEffectiveSheet().getCol(groupNumColIndex);
            for (Cell cell : cells) {
                if (StringUtils.isNotEmpty(groupNum)) {
                    if (Objects.equals(groupNum, cell.getValue())) {
                        cellMark(cell);
                        break;
                    }
                } else {
                    if (adjustDataId == 0L) {
                        break;
                    } else if (cell != null && cell.getUserObject("adjustDataInfo") != null) {
                        Map info = (Map) cell.getUserObject("adjustDataInfo");
                        if (LongUtil.toLong(info.get("id")).equals(adjustDataId)) {
                            cellMark(cell);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 标识选中单元格
     * @param cell
     */
    public void cellMark(Cell cell) {
        this.setSelectCell(cell.getRow(), cell.getCol(), 1, 1);
        List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(cell.getRow(), cell.getCol(), true));
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCellTag", "adjustreport", markRedPoints);
        // The marked cell is kept as "row@col", for example "12@3", so clearCellMark can remove
        // the tag later.
        this.getPageCache().put("linkMarkCell", cell.getRow() + "@" + cell.getCol());
    }


    /**
     * 清除选中单元格标识
     */
    public void clearCellMark() {
        if (this.getPageCache().get("linkMarkCell") != null) {
            // The cached value is split back into row and column, the tag is cleared, and the
            // cache entry is dropped.
            String[] split = this.getPageCache().get("linkMarkCell").split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod((IClientViewProxy) getView().getService(IClientViewProxy.class), "setCellTag", "adjustreport", markRedPoints);
            this.getPageCache().remove("linkMarkCell");
        }
    }


    /**
     * 快捷键注册
     */
    public void registSpreadShortcutKey() {
        // The action names are the names of the two methods below. Keep them in step when renaming
        // either.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showAdjustRecomputeLog", "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "adjustreport", "showVervsionView", "F9", true, true, true);
    }

    /**
     * 显示分录入库日志
     */
    public void showAdjustRecomputeLog() {
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), listShowParameter2);
        listShowParameter2.setCustomParam("model", this.getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志", "RptAdjustOffsetPlugin_27", "fi-bcm-formplugin", new Object[0]));
        // The log list shows only this model's records, newest first.
        listShowParameter2.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "in", Long.valueOf(this.getModelId()))),
                "createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        this.getView().showForm(listShowParameter2);
    }

    /**
     * 显示版本视图
     */
    public void showVervsionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_version_view");
        param.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(param);
    }
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	// The lock check runs after data binding. A non-empty message means another user holds the
    	// lock, and it is only shown as a tip.
    	tryMutexLock();
    }

    /**
     * 检查互斥锁，被锁定时提示
     */
    private void tryMutexLock() {
    	final String mutexLocked = isMutexLocked();
    	if(StringUtils.isNotEmpty(mutexLocked)) {
    		getView().showTipNotification(mutexLocked);
    	}
	}
}
