package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.ImmutableMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit bdEdit = this.getControl("templatecatalog");
        // The control may be absent from the form, so the listener is added only when it exists.
        if(bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        // The twenty page buttons are only listened to on the linkage page, the only place
        // viewDimensionInfo is called here.
        if (isLinkPage()){
            addClickListeners("pageup1", "pageup2","pageup3","pageup4","pageup5","pageup6","pageup7","pageup8","pageup9","pageup10",
                    "pagedown1", "pagedown2","pagedown3","pagedown4","pagedown5","pagedown6","pagedown7","pagedown8","pagedown9","pagedown10");
        }
        BasedataEdit permissionClass =  this.getControl("permclass");
        if (permissionClass != null){
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell, indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);
        cellValues.forEach(cell ->
                getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k())));
        // Amounts are recalculated only after all returned cells have been written, and then the
        // edited row is marked as changed.
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());
    }

    @Override protected void RemoveOrAddRowCol(NotifyEvent e) {
        super.RemoveOrAddRowCol(e);
        // Adding or removing rows or columns marks the page modified and recalculates amounts.
        setModifyStatus(true);
        calMoney();
    }

    @Override protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        if (EventConstant.ActionName.ADD_ROW == e.getActionName()) {
            // The first operation datum is the start row of the added rows, and the list size is
            // the number of rows whose style is repaired.
            AdjustStyleBuildServiceHelper.repairManualSpreadStyle(getAdjustSheetHandler(), getAdjustModel(), (int)((AskExcuteInfo)e.getSource()).getOperationdata().get(0), ((AskExcuteInfo)e.getSource()).getOperationdata().size());
        }
        setColumnVisble();
    }



    @Override protected void afterSubmit() {
        setReportPanel(true);
        // After submit, the bottom page is locked and then told to refresh through the
        // split-screen websocket.
        CommandParam com=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(getView(), com);
        CommandParam refreshCom=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "refresh");
        AdjustWebSocketCommandProcessor.sendCommandParam(refreshCom.getReceiver(), refreshCom.getReceiver(), getSpiltScreanPageId(), getSpiltScreanPageId(), refreshCom);
    }

    @Override protected void afterBack() {
        setReportPanel(false);
        // Going back unlocks the bottom page again; no refresh command is sent.
        CommandParam com=new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(getView(), com);
    }

    @Override protected void afterRatify() {
        setReportPanel(true);
    }

    private boolean isMultipleCurrency() {
        // Any one of the three flags makes both pre-calculation and saving treat the report as
        // multi-currency.
        return isConvert() || "1".equals(getFormCustomParam("multiplecurrency")) || "1".equals(getAdjustModel().getMultiplecurrency());
    }

    @Override public List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        // Keys like "rate_USD", "credit_USD" or "debit_USD" all give "USD". The LinkedHashSet
        // keeps it once, in first-seen order.
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_")
                || key.startsWith("summoney_"))) {
                String[] split = key.split("_");
                if (split != null && split.length > 1) {
                    numberSet.add(key.split("_")[1]);
                }
            }
        }
        List<DimMember> memberList = new ArrayList<DimMember>(10);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        if (!numberSet.isEmpty()) {
            for (String curNum : numberSet) {
                IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
                // Currency numbers not found in the model are skipped rather than failing.
                if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                    continue;
                }
                kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
                DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
                memb.setId(orgNode.getId());
                memberList.add(memb);
            }
        }
        if (isIncludeDefaultCurrency) {
            // The default currency is appended last. The page cache must hold selectOrgId, yearId
            // and perioId as numeric strings, or Long.parseLong throws.
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(getPageCache().get("selectOrgId"))),
                Long.valueOf(Long.parseLong(getPageCache().get("yearId"))),
                Long.valueOf(Long.parseLong(getPageCache().get("perioId"))));
            long id = defaultCurrency.getLong("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            kd.fi.bcm.spread.model.Dimension dim = new kd.fi.bcm.spread.model.Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(id);
            memberList.add(memb);
        }
        return memberList;
    }

    @Override protected boolean isCalcBefore() {
        return isMultipleCurrency();
    }

    @Override protected boolean isMultiCurrencySave() {
        return isMultipleCurrency();
    }

    /**
     * Only the first selected row and column are used, and the lock always covers a 1x1 range. The
     * row's column-1 text decides: a value containing "-" but not the "===============" separator
     * is left editable, and a null value is never locked.
     */
    private void lockSingleSelectCell(SpreadPostDataInfo data){
        int rowIdx = (int) data.getSelRows().get(0);
        Cell cell =  getEffectiveSheet().getCell(rowIdx,1);
       if (cell.getValue() != null){
           String value = cell.getValue().toString();
           if (value.contains("-") && !value.contains("==============="))
               return;
       }else{
           return;
       }

        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> cel = new HashMap<>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
        cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
        cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cel);
        SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
    }

    @Override protected void handleCellSelectEvent(NotifyEvent e){
        super.handleCellSelectEvent(e);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        if (isLinkPage()){
            // After a debit/credit sort (sortFlag "1") a selection only shows a tip and exits, so
            // no cell is locked and the linkage panel is not refreshed.
            if ("1".equals(getPageCache().get("sortFlag"))){
                this.getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin"));
                return;
            }
            // Row 0 never locks a cell or loads linkage info.
            if ((int) data.getSelRows().get(0) == 0)
                return;
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows());
        }
    }

    public void viewDimensionInfo(List<Integer> rowList){
        // Column 0 of the selected row holds the cell from which the adjust data is read.
        Cell cell = getEffectiveSheet().getCell(rowList.get(0),0);
        // All ten entries and the description are cleared first, so every exit path below leaves
        // no data from an earlier selection.
        this.getModel().deleteEntryData("entity1");
        this.getModel().deleteEntryData("entity2");
        this.getModel().deleteEntryData("entity3");
        this.getModel().deleteEntryData("entity4");
        this.getModel().deleteEntryData("entity5");
        this.getModel().deleteEntryData("entity6");
        this.getModel().deleteEntryData("entity7");
        this.getModel().deleteEntryData("entity8");
        this.getModel().deleteEntryData("entity9");
        this.getModel().deleteEntryData("entity10");
        this.getModel().setValue("linkagedescription", null);
        Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjust != null){
            getView().setVisible(Boolean.TRUE, new String[] { "tabap"});
            getView().setVisible(Boolean.FALSE, new String[] { "picflex"});
            DynamicObjectCollection dataColl = QueryServiceHelper.query(
                    "bcm_rptadjustdata", "id,linksource,account", new QFilter("id","=", adjust.get("id")).toArray());
            long mappingentryId = 0L;
            Set<Long> sourceSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dataColl) {
                // Every linksource goes into the set, so all rows are matched. The variable itself
                // only keeps the last row's value.
                mappingentryId = dynamicObject.getLong("linksource");
                sourceSet.add(mappingentryId);
            }
            DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",
                    "id,name,number,description,entryentity.id", new QFilter("entryentity.id", "in", sourceSet).toArray());
            // With no matching linkage mapping, all ten tags are hidden and the placeholder
            // picture is shown, the same as a cell without adjust data.
            if (mappingColl.isEmpty()){
                String[] items = new String[10];
                for (int i = 0; i < 10; i++){
                    items[i] = "tag" + (i + 1);
                }
                getView().setVisible(Boolean.FALSE, items);
                getView().setVisible(Boolean.FALSE, new String[] { "tabap"});
                getView().setVisible(Boolean.TRUE, new String[] { "picflex"});
                IDataModel model = getModel();
                model.setValue("linkagenumber", null);
                model.setValue("linkagename", null);
                model.setValue("linkagedescription", null);
                return;
            }
            DynamicObject mappingObj = (DynamicObject) mappingColl.get(0);
            boolean single = false;
            // With several mappings, the full list and the shown id are cached for paging; the
            // first mapping in query order is the one displayed.
            if (mappingColl.size() == 1){
                single = true;
            } else {
                IPageCache pageCache = getPageCache();
                List<DynamicObject> dyList = new ArrayList<>(10);
                dyList.addAll(mappingColl);
                pageCache.put("dyList", toByteSerialized(dyList));
                pageCache.put("currentID", mappingObj.get("id").toString());
            }
            initTag(mappingObj, single);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] { "tabap"});
            getView().setVisible(Boolean.TRUE, new String[] { "picflex"});
            IDataModel model = getModel();
            model.setValue("linkagenumber", null);
            model.setValue("linkagename", null);
            model.setValue("linkagedescription", null);
        }
    }

    private void initTag(DynamicObject mappingObj, boolean single) {
        IDataModel model = getModel();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
                "id,name,number,description,status", new QFilter("id","=", mappingObj.get("id")).toArray());
        // A status of "0" appends the disabled marker to the shown number, e.g. the number
        // followed by "(已禁用)".
        model.setValue("linkagename", queryOne.get("name"));
        model.setValue("linkagenumber", queryOne.get("number") +
                ("0".equals(queryOne.getString("status"))?ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin"):""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        // Rows are limited to this model, the ids allowed for the current scenario, and the same
        // mapping number, so every group of that mapping is loaded.
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(getModelId(), getScenarioId()));
        qf.add("number","=",queryOne.get("number"));

        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
                LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        for (DynamicObject toViewSource : viewData) {
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);

            List<DynamicObject> dataSet;
            if ((dataSet = groupMap.get(groupnum)) == null){
                dataSet = new ArrayList<>(10);
            }
            // The entry that matched the selected cell goes to index 0 of its group list, so it
            // fills row 0 of that group's entry, and its tab becomes active.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))){
                dataSet.add(0, toViewSource);
                Tab tab = this.getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        List<String> pageItem = new ArrayList<>(16);
        List<String> visibleItem = new ArrayList<>(16);
        List<String> disVisibleItem = new ArrayList<>(16);
        // Only groups 1 to 10 have tabs. Page buttons are shown for present groups, and all twenty
        // are enabled or disabled together.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                disVisibleItem.add("tag"+i);
            } else {
                visibleItem.add("tag" + i);
                visibleItem.add("pageup" + i);
                visibleItem.add("pagedown" + i);
            }
            pageItem.add("pageup" + i);
            pageItem.add("pagedown" + i);
        }

        if (!disVisibleItem.isEmpty()) {
            getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
        }
        if (!visibleItem.isEmpty()) {
            getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
        }
        // With a single mapping there is nothing to page through, so every page button is
        // disabled.
        getView().setEnable(!single, pageItem.toArray(new String[0]));

        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = this.getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }

        fillEntryDataForTag(groupMap);
    }

    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            // The entry is emptied before rows are added, so rowCount always matches the index of
            // the row just created.
            this.getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                this.getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = this.getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            getView().updateView("entity" + groupKey);
        }
    }



    @Override public void actionSave(String spreadJson) {
        // The measured time covers only the base save, not the view updates that follow.
        long start = System.currentTimeMillis();
        super.actionSave(spreadJson);
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.ADJUST_ENTRY_SAVE,
            ImmutableMap.of("modelId", this.getModelId() + "", "Entity",
                this.getAdjustModel().getMergeId() + "", "number", this.getAdjustModel().getNumber(),
                "sceneId", this.getAdjustModel().getScenarioId() + "", "year",
                this.getAdjustModel().getYearId() + "", "PERIOD",
                this.getAdjustModel().getPeriodId() + ""), System.currentTimeMillis() - start);
        setVisible();
        setColumnVisble();
        // The modified flag is cleared before closing so that the close follows a completed save
        // with no pending changes.
        if ("true".equals(this.getPageCache().get("canCloseWindow"))){
            setModifyStatus(false);
            this.getView().close();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The split-screen page is closed after the base release.
        closeSpiltScreanPage();
    }

    /**
     * 关闭{@link RptAdjustOffsetPlugin}界面时，关闭分屏穿透界面。
     */
    void closeSpiltScreanPage() {
        if (isSpiltScreanModel()) {
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "closeSpiltScreanPage");
            AdjustWebSocketCommandProcessor.sendCommandParam(com.getReceiver(), com.getReceiver(),
                    getSpiltScreanPageId(), getSpiltScreanPageId(), com);
        }
    }

    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim){
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        formShowParameter.setCustomParams(commonDim);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
                QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
        // Without an entity dimension in the model, only a tip is shown and the form is not
        // opened.
        if (queryOne == null){
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }

    @Override
    public boolean isSpiltScreanModel() {
        String newSpiltScreanPageId=this.getSpiltScreanPageId();
        // Split-screen mode needs both the split-screen view and a live websocket for this
        // account, tenant, user and page id.
        return this.getView().getView(newSpiltScreanPageId) != null
                && BcmWebSocketManger.isWSAlive(BcmWebSocketManger.buildWSIdentifytype(
                "bcm_adjustoffset_bottom", RequestContext.getOrCreate().getAccountId(),
                RequestContext.getOrCreate().getTenantId(), RequestContext.getOrCreate().getUserId(), newSpiltScreanPageId));
    }
}
