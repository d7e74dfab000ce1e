package kd.fi.bcm.formplugin.innertrade.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * Base of the inner trade report pages. Once the model, scenario, year, period and org are chosen, every inner trade
 * template of the model (a paper template with an extends model, bcm_papertemplate.mergenode) becomes a tab; its
 * table starts in the row below the template's field area (areapoint) with the fields in the area's columns. A tab
 * shows the template's sheet with the org's saved rows. The table is locked while the org's period is not open
 * (data period for the consolidation report, check period for the working paper). Saving asks the client for its
 * sheet first, so that every edit has reached the spread model, then keeps the rows read from the model.
 */
public abstract class AbstractIntrReportPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String SPREAD_KEY = "report";
    private static final String REPORT_TAB = "reporttab";
    private static final String TAB_MANAGER = "intr_tab_manager";
    private static final String IS_MODIFIED = "is_modified";
    private static final String SHOW_TYPE_F7 = "F7";
    private static final String ENTITY = "entity";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final List<String> CONDITIONS = Arrays.asList("model", SCENARIO, YEAR, PERIOD, ENTITY);

    private SpreadManager spread;

    private IntrReportTabManager manager;

    /** Registers the page's own spread listeners. */
    public abstract void initSubSpreadListener();

    /** True for the consolidation report, false for the working paper. */
    protected abstract boolean isClsReport();

    protected abstract void updateStyle(boolean lock);

    protected abstract void handleMenuItem(boolean lockTable);

    /** Sets the sheet up for the tab's template before the rows are written. */
    protected abstract void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager);

    /** Called with the values the user put into the sheet. */
    protected abstract void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet,
            List<LinkedHashMap<String, Object>> values);

    /** Makes the sheet hold needtotalrows rows, inserting at copyIndex. */
    protected abstract void insertRows(Sheet sheet, int copyIndex, int needtotalrows);

    protected abstract int getMaxRowCount(Sheet sheet);

    /** Checks the rows before a save; shows its own tip when they fail. */
    protected abstract boolean validateData();

    protected abstract List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager);

    /** Called once the rows are written, with a batch invoker sent afterwards. */
    protected abstract void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker,
            Sheet sheet, List<IntrField> head);

    /** Called after a save. */
    protected abstract void afterSaveSubAction();

    @Override
    public void initialize() {
        super.initialize();
        initSubSpreadListener();
        registerAfterEvent(ActionName.UPDATE_MULVALUE, e -> afterUpdateValues((SpreadPostDataInfo) e.getSource()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = getControl(REPORT_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this::reportTabSelected);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initReportTabs();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (CONDITIONS.contains(e.getProperty().getName())) {
            initReportTabs();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
                getView().showTipNotification(ResManager.loadKDString("请完善搜索条件。",
                        "IntrMultiTabReportFillInPlugin_5", FI_BCM_FORMPLUGIN));
                return;
            }
            invokeSaveSpreadJsonEvent();
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            String serial = getPageCache().get(KEY_SPREAD_MODEL);
            if (StringUtils.isNotEmpty(serial)) {
                spread = JsonSerializerUtil.toSpreadManager(serial);
            }
        }
        return spread;
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        spread = sm;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(sm));
    }

    protected IntrReportTabManager getReportTabInfoManager() {
        if (manager == null) {
            String serial = getPageCache().get(TAB_MANAGER);
            manager = StringUtils.isEmpty(serial) ? new IntrReportTabManager()
                    : (IntrReportTabManager) deSerializedBytes(serial);
        }
        return manager;
    }

    private void cacheReportTabInfoManager(IntrReportTabManager tabManager) {
        manager = tabManager;
        getPageCache().put(TAB_MANAGER, toByteSerialized(tabManager));
    }

    protected boolean isModified() {
        return "true".equals(getPageCache().get(IS_MODIFIED));
    }

    protected void setModified(boolean modified) {
        getPageCache().put(IS_MODIFIED, String.valueOf(modified));
    }

    /** Whether the model, scenario, year, period and org are all chosen. */
    protected boolean validateCondition() {
        for (String key : CONDITIONS) {
            if (getModel().getValue(key) == null) {
                return false;
            }
        }
        return true;
    }

    private long getConditionId(String key) {
        return ((DynamicObject) getModel().getValue(key)).getLong("id");
    }

    protected Sheet getEffectiveSheet(SpreadManager spreadManager) {
        return spreadManager.getBook().getSheet(0);
    }

    /** The member number a cell holds, else its value. */
    protected Object getCellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        Object number = cell.getUserObject("number");
        return number != null ? number : cell.getValue();
    }

    private Object getCellValue(List<Cell> row, int col) {
        return col < row.size() ? getCellValue(row.get(col)) : null;
    }

    /** The values of the fields joined, which two rows share when they repeat each other. */
    protected String getUniqueKey(IntrReportTabInfo tab, List<IntrField> uniqueFields, List<Cell> row) {
        StringJoiner key = new StringJoiner("|");
        for (IntrField field : uniqueFields) {
            Object value = getCellValue(row, tab.getColIndex(field.getNumber()));
            key.add(value == null ? "" : value.toString().trim());
        }
        return key.toString();
    }

    /**
     * Whether the members in the row's member fields exist in their dimensions (the seller and buyer in Entity);
     * shows a tip for the first that does not.
     */
    protected boolean validateDim(String modelNumber, IntrReportTabInfo tab, int rowIndex, List<Cell> row,
            List<IntrField> dimFields) {
        for (IntrField field : dimFields) {
            Object value = getCellValue(row, tab.getColIndex(field.getNumber()));
            if (value == null || StringUtils.isBlank(value.toString())) {
                continue;
            }
            String dimNumber = field.isLinkDim() ? field.getNumber() : DimTypesEnum.ENTITY.getNumber();
            if (!MemberReader.isExistMember(modelNumber, dimNumber, value.toString())) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "第%1$s行\"%2$s\"的成员[%3$s]不存在，请检查数据后再保存。", "AbstractIntrReportPlugin_0",
                        FI_BCM_FORMPLUGIN), rowIndex + 1, field.getName(), value));
                return false;
            }
        }
        return true;
    }

    /**
     * The orgs below the org (the one chosen on the page when null) that are in effect at the end of the chosen
     * period, by number.
     */
    protected Map<String, IDNumberTreeNode> getEffectiveEntity(DynamicObject entity) {
        DynamicObject org = entity != null ? entity : (DynamicObject) getModel().getValue(ENTITY);
        long modelId = getModelId();
        Map<Long, IDNumberTreeNode> below = new LinkedHashMap<>(16);
        MemberReader.findEntityMemberById(modelId, org.getLong("id")).getAllChildren()
                .forEach(node -> below.put(node.getId(), node));
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, getConditionId(SCENARIO),
                getConditionId(YEAR), getConditionId(PERIOD));
        Map<String, IDNumberTreeNode> effective = new LinkedHashMap<>(16);
        for (Long id : EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, below.keySet()).keySet()) {
            IDNumberTreeNode node = below.get(id);
            effective.putIfAbsent(node.getNumber(), node);
        }
        return effective;
    }

    protected IntrParam getIntrParam(IntrReportTabInfo tab) {
        DynamicObject entity = (DynamicObject) getModel().getValue(ENTITY);
        Map<String, String> orgs = new LinkedHashMap<>(16);
        getEffectiveEntity(entity).forEach((number, node) -> orgs.put(number, node.getLongNumber()));
        return new IntrParam(tab.getModelId(), tab.getTemplateId(), getConditionId(SCENARIO), getConditionId(YEAR),
                getConditionId(PERIOD), entity.getLong("id"), entity.getString("longnumber"), tab.getFileds(), orgs);
    }

    protected String getLogDescription(IntrReportTabInfo tab, String opName) {
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(tab.getModelId(), tab.getTemplateId());
        StringJoiner desc = new StringJoiner(" ");
        desc.add(template == null ? String.valueOf(tab.getTemplateId()) : template.getString("number"));
        for (String key : Arrays.asList(ENTITY, SCENARIO, YEAR, PERIOD)) {
            desc.add(((DynamicObject) getModel().getValue(key)).getString("number"));
        }
        return desc.add(opName).toString();
    }

    /** A tab per inner trade template of the model; the first is selected and shown. */
    private void initReportTabs() {
        IntrReportTabManager tabs = new IntrReportTabManager();
        if (validateCondition()) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("mergenode", "!=", 0L);
            for (DynamicObject template : QueryServiceHelper.query("bcm_papertemplate", "id,mergenode,areapoint,data",
                    new QFilter[]{filter}, "sequence,number")) {
                IntrReportTabInfo tab = buildReportTab(template);
                if (tab != null) {
                    tabs.addReportTabInfo(tab);
                }
            }
        }
        IntrReportTabInfo first = tabs.getTabs().isEmpty() ? null : tabs.getTabs().get(0);
        if (first != null) {
            tabs.setSelectReportTabInfo(first.getTabKey());
        }
        cacheReportTabInfoManager(tabs);
        if (first != null) {
            Tab tab = getControl(REPORT_TAB);
            if (tab != null) {
                tab.activeTab(first.getTabKey());
            }
            loadReport(first);
        }
    }

    /** The tab of a template whose field area is set; null when it is not. */
    private IntrReportTabInfo buildReportTab(DynamicObject template) {
        String area = template.getString("areapoint");
        String data = template.getString("data");
        if (StringUtils.isEmpty(area) || !area.contains(":") || StringUtils.isEmpty(data)) {
            return null;
        }
        String[] points = area.split(":");
        int headRow = ExcelUtils.pos2Y(points[0]);
        int startCol = ExcelUtils.pos2X(points[0]);
        Map<String, IntrField> modelFields = new HashMap<>(16);
        for (IntrField field : ExtDimHelper.getTmpFieldInludeBuySelll(template.getLong("mergenode"))) {
            modelFields.put(field.getNumber(), field);
        }
        Sheet sheet = getEffectiveSheet(JsonSerializerUtil.toSpreadManager(data));
        List<IntrField> fields = new ArrayList<>(16);
        for (int col = startCol; col <= ExcelUtils.pos2X(points[1]); col++) {
            Cell cell = sheet.getCell(headRow, col);
            Object number = cell.getUserObject("number");
            if (number == null) {
                return null;
            }
            IntrField field = modelFields.get(number.toString());
            fields.add(field != null ? field
                    : new IntrField(0L, number.toString(), String.valueOf(cell.getUserObject("name"))));
        }
        long templateId = template.getLong("id");
        return new IntrReportTabInfo("tab_" + templateId, getModelId(), templateId, fields,
                Pair.onePair(headRow + 1, startCol));
    }

    private void reportTabSelected(TabSelectEvent evt) {
        IntrReportTabManager tabs = getReportTabInfoManager();
        tabs.setSelectReportTabInfo(evt.getTabKey());
        cacheReportTabInfoManager(tabs);
        IntrReportTabInfo tab = tabs.getCurrSelectReportTabInfo();
        if (tab != null) {
            loadReport(tab);
        }
    }

    /** Shows the tab's template with the org's saved rows. */
    private void loadReport(IntrReportTabInfo tab) {
        DynamicObject ts = IntrTemplateHelper.getTemplateSpread(tab.getModelId(), tab.getTemplateId());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, ts.getString("spreadjson"));
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
        IntrTemplateHelper.repairTableRow(sm);
        updateTemplateConfig(tab, sm);
        updateTab(tab, sm, IntrMergeHelper.queryData(getIntrParam(tab)));
        updateButtonAndStyle(tab);
        setModified(false);
    }

    /**
     * Writes the rows into the spread model from the tab's start row on (a member field keeps the member number as
     * its user object too), sends them to the client and keeps the model as the page's.
     */
    protected void updateTab(IntrReportTabInfo tab, SpreadManager spreadManager, IntrTable table) {
        Sheet sheet = getEffectiveSheet(spreadManager);
        List<IntrField> head = tab.getFileds();
        int startRow = tab.getStartPoint().p1;
        List<IntrRow> rows = table.getRows();
        insertRows(sheet, startRow, startRow + rows.size());
        List<Map<String, Object>> values = new ArrayList<>(rows.size() * head.size());
        for (int i = 0; i < rows.size(); i++) {
            for (IntrField field : head) {
                Object value = rows.get(i).get(field.getNumber());
                Cell cell = sheet.getCell(startRow + i, tab.getColIndex(field.getNumber()));
                cell.setValue(value);
                if (SHOW_TYPE_F7.equals(field.getShowType()) && value != null) {
                    cell.setUserObject("number", value.toString());
                }
                values.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value));
            }
        }
        if (!values.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), values);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        afterUpdateSpread(tab, table, invoker, sheet, head);
        invoker.startToInvoke();
        cacheSpreadModel(spreadManager);
    }

    /** Locks the table and the save and calculate buttons while the org's period is not open. */
    protected void updateButtonAndStyle(IntrReportTabInfo tab) {
        DynamicObject entity = (DynamicObject) getModel().getValue(ENTITY);
        boolean lock = !PeriodSettingHelper.checkPeriodStatus(tab.getModelId(), entity.getString("number"),
                getConditionId(SCENARIO), getConditionId(YEAR), getConditionId(PERIOD),
                isClsReport() ? "datastatus" : "checkstatus");
        getView().setEnable(!lock, "btn_save", "btn_caculate");
        updateStyle(lock);
        handleMenuItem(lock);
    }

    /**
     * Edited member cells take the typed value as their member number; then the page's own handling of the
     * values runs.
     */
    @SuppressWarnings("unchecked")
    private void afterUpdateValues(SpreadPostDataInfo data) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tab == null) {
            return;
        }
        setModified(true);
        Set<Integer> memberCols = new HashSet<>(16);
        for (IntrField field : tab.getFileds()) {
            if (SHOW_TYPE_F7.equals(field.getShowType())) {
                memberCols.add(tab.getColIndex(field.getNumber()));
            }
        }
        List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) (List<?>) data.getValues();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        for (Map<String, Object> value : values) {
            int row = Integer.parseInt(value.get("r").toString());
            int col = Integer.parseInt(value.get("c").toString());
            if (row >= tab.getStartPoint().p1 && memberCols.contains(col)) {
                Cell cell = sheet.getCell(row, col);
                Object member = cell.getValue();
                if (member == null || StringUtils.isBlank(member.toString())) {
                    cell.removeUserObject("number");
                } else {
                    cell.setUserObject("number", member.toString().trim());
                }
            }
        }
        extendRowStyle(tab, sheet, values);
    }

    /** Asks the client for its sheet; the client answers through actionSaveSpreadJson. */
    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
    }

    /** Second half of the save: the rows of the spread model are checked and kept as the org's report. */
    public void actionSaveSpreadJson(String spreadJson) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tab == null || !validateData()) {
            return;
        }
        IntrMergeHelper.saveData(getIntrParam(tab), getAllRowData(tab, getSpreadModel()));
        setModified(false);
        writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "AbstractIntrReportPlugin_1", FI_BCM_FORMPLUGIN, "Save"),
                OPDescMultiLangEnumBridge.genUnTransBridge(getLogDescription(tab,
                        ResManager.loadKDString("保存", "AbstractIntrReportPlugin_1", FI_BCM_FORMPLUGIN))));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractIntrReportPlugin_2",
                FI_BCM_FORMPLUGIN));
        afterSaveSubAction();
    }

    /**
     * Opens the extension report of the selected row's seller (the buyer when the buyer column is selected) for
     * the chosen scenario, year and period.
     */
    protected void linkReport() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        SpreadSelector selector = getSpreadSelector();
        if (tab == null || selector.getStartRow() < tab.getStartPoint().p1) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "AbstractIntrReportPlugin_3",
                    FI_BCM_FORMPLUGIN));
            return;
        }
        boolean buyer = selector.getStartCol() == tab.getColIndex(IntrConstant.FIELD_IC_NUMBER);
        Object org = getCellValue(getEffectiveSheet(getSpreadModel()).getCell(selector.getStartRow(),
                tab.getColIndex(buyer ? IntrConstant.FIELD_IC_NUMBER : IntrConstant.FIELD_ORG_NUMBER)));
        if (org == null || StringUtils.isBlank(org.toString())) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "AbstractIntrReportPlugin_3",
                    FI_BCM_FORMPLUGIN));
            return;
        }
        long modelId = tab.getModelId();
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(modelId, tab.getTemplateId());
        DynamicObject extTemplate = IntrTemplateHelper.getExtTemplate(modelId,
                template.getLong(buyer ? "purchaser.id" : "seller.id"), getConditionId(YEAR), getConditionId(PERIOD));
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),
                org.toString());
        DynamicObject report = extTemplate == null ? null : IntrReportHelper.getExtReport(modelId,
                extTemplate.getLong("id"), orgNode.getId(), getConditionId(SCENARIO), getConditionId(YEAR),
                getConditionId(PERIOD));
        if (report == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("[%s]没有可联查的拓展维报表。",
                    "AbstractIntrReportPlugin_4", FI_BCM_FORMPLUGIN), org));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_cslreportprocess");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("reportId", report.getLong("id"));
        getView().showForm(param);
    }
}
