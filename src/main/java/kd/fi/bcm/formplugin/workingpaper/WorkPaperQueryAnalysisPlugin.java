/*
 * Drives a read-only working-paper query view on a spreadsheet. It loads a template-based report,
 * refreshes its data, recalculates selected formula cells, scales numeric values by the chosen
 * unit and pushes changed cells to the browser through batched invoker calls. Most view state
 * lives in the page cache under keys that getCacheKey prefixes with the selected tab id, so hidden
 * rows, hidden columns, "+/-" fold labels, the data range and the formula columns are kept per
 * tab. Property changes and tab switches clear or reuse those entries, reload, and then re-apply
 * the formula, unit and hide steps in a fixed order. Toolbar clicks and double-clicks drive column
 * folding, data tracing, version snapshots and opening another working paper for a selected cell's
 * organization.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.SheetCellLimitEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.MDQueryAnalysisStyleHandle;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.linkdata.util.LinkDataTraceHelper;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperVersionHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工作底稿-查询分析（只读）
 */
public class WorkPaperQueryAnalysisPlugin extends AbstractMultiReportPlugin {

    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages of this
     * class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Cache key suffix for the Base64-serialized column list read by getColumnListFromCache. Both
     * the fold spans from getSpanInfo and the formula-column set from getFormulaColIndexs are
     * derived from that list.
     */
    private static final String COLUMN_LIST = "column_list";

    /**
     * Prefix of the page cache key that stores the row/column header display type per tab. No
     * separator is added, so tab t1 gives "cache_showtypet1".
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";

    /**
     * Suffix for the per-tab JSON list of hidden column indexes. The list is fed both by hiding
     * no-data columns and by folding column spans with a double-click.
     */
    private static final String CACHE_HIDECOL = "hidecol";

    /**
     * Suffix for the per-tab JSON list of rows hidden by hideNoDataRowCol and shown again by
     * restoreNoDataRowCol.
     */
    private static final String CACHE_HIDEROW = "hiderow";

    /**
     * Suffix for the per-tab JSON list of single-entry maps from a column index, stored as a
     * string, to the "+"/"-" fold label shown on the row above the data area.
     */
    private static final String CACHE_PLUSCELL = "pluscell";

    /**
     * Data types whose numeric values are divided by the report unit. Because getCellDataType
     * reports CURRENCY as DEFAULT, in practice only cells it returns as DEFAULT are scaled.
     */
    private static final Set<DataTypeEnum> unitDataTypeEnums = Sets.newHashSet(DataTypeEnum.DEFAULT, DataTypeEnum.CURRENCY);

    /**
     * Set when a spreadsheet update event reports a cell whose value changed. refreshReport resets
     * it, and afterSpreadEventHandle copies a true value into the superclass modified state that
     * needAutoSave reads.
     */
    private boolean isModified;

    /**
     * Runs the tab post-processing in a fixed order: formula recalculation, then unit rescaling of
     * client values, then a restore followed by a fresh hide of no-data rows and columns. The
     * restore-then-hide order builds the hidden set from the newly selected tab's data rather than
     * on top of earlier state. Finally the organization display buttons are synced to the cached
     * or default display type.
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        calculateFormulas();
        refreshClientRptValue();
        restoreNoDataRowCol();
        hideNoDataRowCol();
        WorkPaperUtil.updateOrgDisplay(getView(), getOrgDisPlay());
    }

    /**
     * Superclass hook for newrptinfo formulas. It delegates to calculateFormulas, which also
     * recalculates Excel-only formulas and runs at most once per thread for each tab.
     */
    @Override
    protected void calculateNewrptinfoFormulas() {
        calculateFormulas();
    }

    /**
     * Replaces the superclass client refresh with a unit display update only, so values already on
     * the client are re-expressed in the current unit.
     */
    @Override
    protected void refreshClientRptValue() {
        // 刷新数据后要处理单位
        changeDataUnitDisplay();
    }

    /**
     * After the working-paper report loads, the spread model is cached and the more/less panels
     * are toggled from the isShowMore flag (default false).
     */
    @Override
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();

        cacheSpreadModel();

        // show_less and the extra field panel are visible exactly when show_more is hidden, so
        // only one of the two toggle buttons is offered at a time.
        getView().setVisible(isVisible("isShowMore", false), "show_less");
        getView().setVisible(!isVisible("isShowMore", false), "show_more");
        getView().setVisible(isVisible("isShowMore", false), "morefieldsetpanel");
    }

    @Override
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        // After the superclass builds the tab info, each tab's template is fetched by id. A
        // template flagged as old is upgraded through WorkPaperUpdataService before the tab is
        // used.
        super.initReportTabInfoByPostman(postman);

        // wp 更新模板
        for (ReportTabInfo repTab : getReportTabInfoManager().getTabs()) {
            TemplateModel template = ModelDataProvider.getTemplateModel(repTab.getTemplateId());
            if(template.isOldTemplate()){
                WorkPaperUpdataService.updateWorkPaperTemplate(template);
            }
        }
    }

    /**
     * 获取有效的Sheet（第0个sheet页）
     *
     * @return Sheet 有效的Sheet
     */
    @Override
    public Sheet getEffectiveSheet() {
        // Always sheet 0. The cell limit is read from the model configuration and applied on every
        // call, and dealSpreadManagerForWp calls this method only for that effect, without using
        // the result.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        int sheetCellLimit = ConfigServiceHelper.getSheetCellLimit(getModelId(), SheetCellLimitEnum.WORKPAPER.getNumber());
        sheet.initMaxSize(sheetCellLimit);
        return sheet;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The needCheckPerm thread flag is consumed by updateClientSpreadValues, which runs the
        // no-permission styling once and then removes the flag.
        ThreadCache.put("needCheckPerm", true);

        // Before any change is applied, the template is loaded from cache. A missing template or
        // one whose status is 0 aborts the change with a business exception.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTemplateId()), "bcm_templateentity");
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("当前模板已删除。", "WorkPaperQueryAnalysisPlugin_1", FI_BCM_FORMPLUGIN));
        }
        if (template.getInt("status") == 0) {
            throw new KDBizException(ResManager.loadKDString("当前模板已禁用。", "WorkPaperQueryAnalysisPlugin_2", FI_BCM_FORMPLUGIN));
        }
        // A cleared field (new value null) is set back to its old member, and scene/period
        // dependants are reset via changeSceneAndPeriod. The report is not reloaded in this
        // branch.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            getModel().getDataEntity().set(e.getProperty().getName(), member);
            changeSceneAndPeriod(member, e.getProperty().getName());
            return;
        }
        final String propertyName = e.getProperty().getName();
        // For a period or fiscal-year change, checkEffivePeriod decides whether the current
        // organization is effective. If it is not, the old member is written back between
        // beginInit and endInit with the data-changed flag cleared, only that field is refreshed
        // on the client, and no reload happens.
        if ("bcm_periodmembertree".equals(propertyName)
                || "bcm_fymembertree".equals(propertyName)) {
            boolean isEffect = this.checkEffivePeriod();
            if (!isEffect) {
                getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryAnalysisPlugin_3", FI_BCM_FORMPLUGIN));
                DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                getModel().beginInit();
                getModel().setDataChanged(false);
                getModel().getDataEntity().set(e.getProperty().getName(), member);
                getView().updateView(propertyName);
                getModel().endInit();
                return;
            }
        }
        // For an accepted change, the superclass applies it first. The per-tab hide, data-range
        // and formula-column caches are then dropped before loadReport, because they describe the
        // layout for the previous member selection.
        super.propertyChanged(e);
        deleteHideCache();
        loadReport();
        forcePushCache();
    }

    /**
     * 把特殊单元格取出来，再次计算，防止有单元格出现引用值 newrptinfo
     */
    private void calculateFormulas() {
        // Guard stored in ThreadCache under a tab-specific key. Repeated calls in the same thread
        // for the same tab (tab switch, refresh, newrptinfo hook) therefore calculate only once.
        String cacheKey = getCacheKey("calculateFormulas");
        if (ThreadCache.exists(cacheKey)) {
            return;
        }
        ThreadCache.put(cacheKey, true);
        // The calculation context uses the current entity, year, period and scenario numbers, plus
        // the concrete currency that getConcreteCY resolves from the page currency member.
        Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
        String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
        cur = getConcreteCY(cur);
        String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
        ICalContext ctx = new CalContext(getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
                numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
        FormulaCheckModel formulaCheckModel = new FormulaCheckModel();
        // Only cells whose formula FormulaCheckModel classes as Excel-only, or whose formula
        // begins with newrptinfo in any letter case, are recalculated. Calculation errors go to an
        // empty handler and are ignored.
        List<String> cellAxis = ReportCalculateHelper.calculateSheet(getEffectiveSheet(), ctx, cell -> {
            if (cell.hasFormula() && (formulaCheckModel.isOnlyExcel(cell.getFormula())
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo"))) {
                return true;
            }
            return false;
        }, error -> {

        });

        // Each recalculated address is mapped back to its cell. An exception result is cleared to
        // null on the server. A non-null result has its change flag cleared and is queued in one
        // batched client update, so updateClientSpreadValues does not send it again.
        if (!cellAxis.isEmpty()) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(),"report");
            invoker.setBatch(true);
            cellAxis.forEach(axis -> {
                Point p = ExcelUtils.pos2Point(axis);
                Cell c = getEffectiveSheet().getCell(p.y, p.x);
                Object v = c.getValue();
                if (v instanceof Exception) {
                    // 计算异常时置空
                    c.setValue(null);
                } else if (c.getValue() != null) {
                    c.setChangeVal(false);
                    invoker.updataValue(c.getRow(),c.getCol(),c.getValue());
                }
            });
            invoker.startToInvoke();
        }
    }

    /**
     * 处理工作底稿特殊逻辑（+ - 号隐藏行列）时的缓存
     */
    private void deleteHideCache() {
        // Dropping these keys forces the hidden rows and columns, fold labels, data range and
        // formula-column set to be rebuilt on the next load of this tab.
        this.getPageCache().remove(getCacheKey(CACHE_HIDECOL));
        this.getPageCache().remove(getCacheKey(CACHE_HIDEROW));
        this.getPageCache().remove(getCacheKey(CACHE_PLUSCELL));

        // 模板查询改变单位时要重新获取数据区域
        this.getPageCache().remove(getCacheKey("getAreaRangeModel"));

        // mode 变化时，要重新获取公式列
        this.getPageCache().remove(getCacheKey("getFormulaColIndexs"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar dispatch. The five btn_name-style keys change the organization display, the
        // btn_row_ keys change the row/column header display, the btn_unit keys go to the
        // superclass unit handler, and unknown keys are ignored.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 刷新
            case "btn_refresh":
                // needCheckPerm is set after refreshReport, so the client update that follows
                // applies the no-permission styling exactly once.
                refreshReport();
                ThreadCache.put("needCheckPerm", true);
                updateClientSpreadValues();
                break;
            case "btn_datatrace":
                linkData();
                break;
            case "btn_name":
            case "btn_number":
            case "btn_simple":
            case "btn_numname":
            case "btn_numsimple":
                changeDimMemberDisplay(true, itemKey);
                break;
            case "btn_clear":
                // Clear hides no-data rows and columns; restore shows them again. Each writes an
                // operation log whose description joins the clear or restore item name with the
                // no-data-row item name.
                hideNoDataRowCol();

                String opNameDes = OpItemEnum.CLEAR.getName() + OpItemEnum.NODATAROW.getName();
                this.writeClearRestoreLog(new OpNameMultiLangEnumBridge("隐藏无数据行列。", "WorkPaperQueryAnalysisPlugin_10", FI_BCM_FORMPLUGIN, "hide nodatarow"), opNameDes);
                break;
            case "btn_restore":
                restoreNoDataRowCol();
                writeClearRestoreLog(new OpNameMultiLangEnumBridge("还原无数据行列。", "WorkPaperQueryAnalysisPlugin_11", FI_BCM_FORMPLUGIN, "restore nodatarow"),
                        OpItemEnum.RESTORE.getName() + OpItemEnum.NODATAROW.getName());
                break;
            case "btn_close":
                getView().close();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":
                changeDimMemberDisplay(false, itemKey);
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
                invokeUnitChangeClickEvent(itemKey);
                break;
            case "query_export":
                invokeExportEvent(this.getBizEntityNumber());
                break;
            case "btn_saveversion":
                showSaveVersion();
                break;
            case "btn_viewversion":
                showReportVersionView();
                break;
            default:
                break;
        }
    }

    /**
     * 查看快照
     */
    public void showReportVersionView() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        // 设置页面显示为模态。
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setFormId("bcm_workpaperversionview");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_workpaperversionview"));

        // The version record is looked up with the same snapshot context that is later passed to
        // the viewer. If none is found, a tip is shown and the form is not opened.
        WorkPaperSnapshotService.WSnapshotContext context = this.getWPSnapshotContext();

        DynamicObject verrpt = WorkPaperVersionHelper.getReportVersion(context, null);
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", FI_BCM_FORMPLUGIN));
            return;
        }
        // The viewer receives the version id, the context serialized to bytes, and the current
        // sheet name, in addition to the model id under both KEY_MODEL_ID and model.
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        formShowParameter.setCustomParam("wsnapshotcontext", toByteSerialized(context));
        formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the version comparison dialog for the selected cell. An existing report version for
     * the current snapshot context is required. The dialog then receives the selection's row,
     * column and value, the full-dimension info text when getCellInfo(true, true) returns a map,
     * and the serialized context and version id.
     */
    public void compareverdata() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_versiondatacompare");
        formShowParameter.setParentPageId(this.getView().getPageId());
        // 设置页面显示为模态。
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_workpaperversion"));
        WorkPaperSnapshotService.WSnapshotContext context = this.getWPSnapshotContext();

        DynamicObject verrpt = WorkPaperVersionHelper.getReportVersion(context, null);
        if (verrpt == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表无版本数据。", "CslReportProcessPlugin_296", FI_BCM_FORMPLUGIN));
            return;
        }
        // 取选中的单元格信息
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            formShowParameter.setCustomParam("value", getEffectiveSheet().getCell(row, col).getValue());

            // 全维度
            Map<String, Object> cellInfo = this.getCellInfo(true, true);
            if (cellInfo != null) {
                formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());
            }
        }

        formShowParameter.setCustomParam("wsnapshotcontext", toByteSerialized(context));
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a snapshot context from the current page members. It uses the numbers for scenario,
     * year, period and currency, the base member id resolved from the selected entity id, this
     * tab's template as the only template, and an empty dimension map.
     */
    private WorkPaperSnapshotService.WSnapshotContext getWPSnapshotContext() {

        Map<DimTypesEnum, Object> numParam = getCurrentReportCommonParam("number");
        String yearNum = (String) numParam.get(DimTypesEnum.YEAR);
        String periodNum = (String) numParam.get(DimTypesEnum.PERIOD);
        String sceneNum = (String) numParam.get(DimTypesEnum.SCENARIO);
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        String cyNum = (String) numParam.get(DimTypesEnum.CURRENCY);

        WorkPaperSnapshotService.WSnapshotContext context = new WorkPaperSnapshotService.WSnapshotContext(getModelId(), sceneNum, yearNum, periodNum, cyNum,
                orgId, Lists.newArrayList(getTemplateId()), new HashMap<>(16));
        return context;
    }

    /**
     * Opens the save-version dialog for the current template only. Unlike getWPSnapshotContext, it
     * passes the raw entity id, fills the dimension map with the entity, scenario, year, period
     * and currency numbers, and marks the context as not coming from the list view.
     */
    private void showSaveVersion() {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, String> combine = new HashMap<>(16);
        long orgId = (Long) getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY);
        String orgNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String sceneNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.SCENARIO);
        String yearNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
        String periodNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD);
        String cyNum = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
        combine.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
        combine.put(DimTypesEnum.SCENARIO.getNumber(), sceneNum);
        combine.put(DimTypesEnum.YEAR.getNumber(), yearNum);
        combine.put(DimTypesEnum.PERIOD.getNumber(), periodNum);
        combine.put(DimTypesEnum.CURRENCY.getNumber(), cyNum);
        List<Long> ids = Lists.newArrayList(getTemplateId());
        WorkPaperSnapshotService.WSnapshotContext context = new WorkPaperSnapshotService.WSnapshotContext(getModelId(), sceneNum, yearNum, periodNum, cyNum,
                orgId, ids, combine);
        context.setFromlistView(false);
        formShowParameter.setFormId("bcm_workpaperversion");
        formShowParameter.setCustomParam("wsnapshotcontext", toByteSerialized(context));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_workpaperversion"));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 改变维度成员显示方式
     *
     * @param isOrg   是组织  还是  表头
     * @param itemKey id
     */
    private void changeDimMemberDisplay(boolean isOrg, String itemKey) {
        // The display type is resolved from the button key. Organization buttons update the org
        // display type and its toolbar state; other buttons set the row/column header type. The
        // choice is cached per tab before dealDisplayType queues cell updates on one batched
        // invoker, so later reloads read the same type back through getDimMemberDisplayTypeEnum.
        DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(itemKey);

        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", this.getTemplateModel(), this.getSpreadModel());

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        invoker.setBatch(true);

        if (isOrg) {
            // 设置当前组织展示类型
            workPaperQueryHelper.setOrgDisplayType(displayTypeEnum);
            // 切换组织，和组织行显示交互
            WorkPaperUtil.updateOrgDisplay(getView(), displayTypeEnum);

        } else {
            // 设置行列表头维度展示类型
            workPaperQueryHelper.setRowColDimensionDisplayType(displayTypeEnum);
        }
        this.cacheShowType(isOrg, displayTypeEnum);
        // 处理
        workPaperQueryHelper.dealDisplayType(displayTypeEnum, isOrg, invoker);
        invoker.startToInvoke();
        this.writeDisplayOpLog(isOrg ? OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ORGDISPLAY.getMultiLangEnumBridge(), "orgdisplay") :
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DISPALYSTYLE.getMultiLangEnumBridge(), "dispalystyle"),
                this.getOpItemEnum(itemKey).getName());
    }

    /**
     * 缓存显示类型 key
     *
     * @param isOrg       true 组织维 false 非组织维
     * @param displayType 展示类型
     */
    private void cacheShowType(boolean isOrg, DimensionMemberDisplayTypeEnum displayType) {
        // Stores the enum index as a string; getDimMemberDisplayTypeEnum parses it back and
        // ignores a value that is not an integer.
        getPageCache().put(getCacheDisplayKey(isOrg), displayType.getIndex() + "");
    }

    /**
     * 获取缓存成员显示类型的key
     *
     * @param isOrg true 组织维 false 非组织维
     * @return key
     */
    private String getCacheDisplayKey(boolean isOrg) {
        // Keys depend on the selected tab id. Tab t1 gives "orgdisplayforwp_t1" for the
        // organization dimension and "cache_showtypet1" otherwise, so each tab keeps its own
        // display choice.
        String tabid = getPageCache().get("tabkey_selected");
        String cacheKey;
        if (isOrg) {
            cacheKey = "orgdisplayforwp_" + tabid;
        } else {
            cacheKey = CACHE_SHOWTYPE + tabid;
        }
        return cacheKey;
    }

    @Override
    public long getModelId() {
        // The model id is read again from the "model" form parameter on every call, defaulting to
        // 0, and is written back into the inherited field before being returned.
        this.modelId = getFormCustomParam("model", 0L);
        return this.modelId;
    }

    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.TEMPLATE;
    }

    /**
     * 获取维度显示方式，优先取缓存的，如果没有，组织维取当前用户上次使用的，非组织维取模板设置的，都没有默认名称编码
     *
     * @param isOrg true 组织维;行表头 false 非组织维;列表头
     */
    protected DimensionMemberDisplayTypeEnum getDimMemberDisplayTypeEnum(boolean isOrg) {
        // Resolution order: the per-tab cached index first. Failing that, organization uses the
        // user's last choice for this application and model, while headers use the sheet's
        // wb_showType user object read as a button key. Without any of these, number-and-name is
        // used. A cached string that does not parse as an integer is skipped.
        String s = getPageCache().get(getCacheDisplayKey(isOrg));
        DimensionMemberDisplayTypeEnum displayTypeEnum = null;
        if (StringUtils.isNotEmpty(s)) {
            try {
                displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }

        if (displayTypeEnum == null) {
            if (isOrg) {
                displayTypeEnum = WorkPaperUtil.getOrgDisplayFromUserSelect(getApplicationType(), getModelId());
            } else {
                Object wbShowType = this.getEffectiveSheet().getUserObject("wb_showType");
                if (wbShowType != null) {
                    displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(wbShowType.toString());
                } else {
                    // 默认名称 /编码
                    displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
                }
            }
        }
        return displayTypeEnum;
    }

    /**
     * 写前端改变维度显示的操作日志
     */
    private void writeDisplayOpLog(OpNameMultiLangEnumBridge opName, String btnName) {
        // The log text combines organization name, template number and name, the change item, the
        // button's operation name and the success label, through the localized six-placeholder
        // pattern.
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        // 模板编码
        String templateNumber = templateModel.getNumber();
        // 模板名称
        String templateName = templateModel.getName();

        // The organization name is looked up with the model number and the first element of the
        // current organization info pair.
        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), this.getCurrentOrgInfo().p1).getName();
        String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s显示%6$s", "WorkPaperQueryAnalysisPlugin_4", FI_BCM_FORMPLUGIN, new Object[0])
                , orgName, templateNumber, templateName
                , OpItemEnum.CHANGE.getName(), btnName, ResultStatusEnum.SUCCESS.getName());
        writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(logs));
    }

    /**
     * Maps both organization and row/column display buttons to an operation item for logging.
     * btn_numname, btn_row_numname and any unlisted key all log as number-and-name.
     */
    private OpItemEnum getOpItemEnum(String itemKey) {
        OpItemEnum opItemEnum;
        switch (itemKey) {
            case "btn_number":
            case "btn_row_number":
                opItemEnum = OpItemEnum.NUMBER;
                break;
            case "btn_name":
            case "btn_row_name":
                opItemEnum = OpItemEnum.NAME;
                break;
            case "btn_simple":
                opItemEnum = OpItemEnum.SIMPLE;
                break;
            case "btn_numsimple":
                opItemEnum = OpItemEnum.NUMSIMPLE;
                break;
            case "btn_numname":
            case "btn_row_numname":
            default:
                opItemEnum = OpItemEnum.NUMNAME;
                break;
        }
        return opItemEnum;
    }

    /**
     * 还原隐藏的行列
     */
    protected void restoreNoDataRowCol() {
        // Rows hidden earlier are made visible from the cached list, but the row entry itself
        // stays in the cache. Only the column entry is removed, after its columns are shown.
        String row = getPageCache().get(getCacheKey(CACHE_HIDEROW));
        if (row != null) {
            List<Integer> hideRow = (List<Integer>) SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(),
                    true);
        }
        String cacheKey = getCacheKey(CACHE_HIDECOL);
        String col = getPageCache().get(cacheKey);

        if (col != null) {
            List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(),
                    true);
            // After the columns are shown, changePlusCellSymbol4Restore resets the fold labels to
            // "-" and clears the per-span fold flags. This runs before the column cache entry is
            // removed.
            changePlusCellSymbol4Restore();
            getPageCache().remove(cacheKey);
        }
    }

    /**
     * 根据缓存的列信息，获取编码相同的连续列（起始列，列数）
     */
    private List<Pair<Integer, Integer>> getSpanInfo() {
        // Groups adjacent entries of the cached column list that share a number into runs of two
        // or more, and returns each run as (index of its first column, run length). Columns are
        // pushed while the number repeats, and a one-column run is discarded when the number
        // changes. For example, numbers A,A,A,B,C at indexes 3 to 7 give the single pair (3,3).
        // Callers treat a run as the consecutive columns p1 to p1+p2-1.
        List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();
        java.util.Stack<Column> stack = new Stack<>();

        for (Column column : getColumnListFromCache()) {
            if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
                stack.push(column);
            }
            if (!column.getNumber().equals(stack.peek().getNumber())) {
                if (stack.size() == 1) {
                    stack.clear();
                    stack.push(column);
                }
                else if (stack.size() >= 2) {
                    int colLenth = stack.size();
                    for (int i = 0; i < colLenth - 1; i++) {
                        stack.pop();
                    }
                    Column start = stack.pop();
                    int colStart = start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart, colLenth));
                    stack.push(column);
                }
            }
        }
        // A run still on the stack after the last column is closed the same way. For example,
        // A,B,B at indexes 3 to 5 yields (4,2).
        if (stack.size() >= 2) {
            int colLenth = stack.size();
            for (int i = 0; i < colLenth - 1; i++) {
                stack.pop();
            }
            Column start = stack.pop();
            int colStart = start.getColIndex();
            spanInfo.add(Pair.onePair(colStart, colLenth));
        }
        return spanInfo;
    }

    /**
     * Resets every cached fold label to "-" on the row just above the first data area, and clears
     * each span's visibility flag. A flag's key is the string form of the span's non-first
     * columns: span (3,3) gives columns [4, 5] and key "[4, 5]". The labels go to the client in
     * one update, and the cache is rewritten with the "-" versions.
     */
    private void changePlusCellSymbol4Restore() {
        String cacheKey = getCacheKey(CACHE_PLUSCELL);
        if (null == getPageCache().get(cacheKey)) {
            return;
        }
        List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
        AreaRangeEntry firstArea = getTemplateModel().getAreaRangeEntries().get(0);
        Point start = ExcelUtils.pos2Point(firstArea.getStartPosition());
        // 数据区域的前一行
        int row = start.y - 1;

        List<Map<String, Object>> plus = new ArrayList<>();
        List<Map<Object, Object>> plusCell2 = new ArrayList<>();
        for (Map<Object, Object> cell : plusCell) {
            for (Map.Entry<Object, Object> entry : cell.entrySet()) {
                Object key = entry.getKey();
                String name = (String) entry.getValue();
                // Only the first character is replaced, so a label such as "+Cost" becomes
                // "-Cost". The map key is the column index as a string and is parsed to an int for
                // the client update.
                name = "-" + name.substring(1);
                int keyNum = Integer.parseInt((String) key);
                plus.add(SpreadEasyInvoker.packedUpdateCellMap(row, keyNum, name));
                HashMap<Object, Object> map = Maps.newHashMap();
                map.put(key, name);
                plusCell2.add(map);
            }
        }
        List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
        for (Pair<Integer, Integer> pair : spanInfo) {

            int[] array = new int[pair.p2 - 1];
            for (int i = 1; i < pair.p2; i++) {
                array[i - 1] = pair.p1 + i;
            }
            String key = Arrays.toString(array);
            getPageCache().remove(key);
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", plus);
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(plusCell2));
    }

    /**
     * wp 锁定数据区域
     */
    @Override
    protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
        // Locks the header ranges found around the data range and then the data range itself. Each
        // data row whose row-header members are not fully bound is then unlocked across the full
        // data width, so only those rows stay editable.
        RangeModel dataRange = getAreaRangeModel();
        // 锁定头部
        TemplateVerification.getHeaderRangeModel(getEffectiveSheet(), dataRange)
                .forEach(rangeModel -> invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(),
                        rangeModel.getRowSize(), rangeModel.getColSize()));

        invoker.lockCell(dataRange.getY_start(), dataRange.getX_start(), dataRange.getRowSize(), dataRange.getColSize());
        // 未完全设置维度行不锁定
        this.getCanSetFormulDataArea(dataRange).forEach(row -> invoker.unlockCell(row, dataRange.getX_start(), 1, dataRange.getColSize()));
    }

    @Override
    protected void callBackChangeConfrim(boolean periodCanNotSave) {
        // 导出excel
        invokeExportEvent(getBizEntityNumber());
        getPageCache().remove("isClosePageConfirm");
    }

    @Override
    protected boolean needAutoSave() {
        // Reads the superclass modified state, which afterSpreadEventHandle sets from the local
        // isModified flag.
        return isModified();
    }

    @Override
    public boolean isCanSave() {
        // Saving is always refused in this read-only view.
        return false;
    }

    @Override
    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        // 工作底稿提示
        e.setCancel(true);
        // Closing is cancelled and replaced by a confirmation that offers an Excel export of draft
        // data. The close-confirm flag is cached and the is_modify entry removed before the dialog
        // is shown.
        cacheTrueOrFalseFlag("isClosePageConfirm", true);
        getPageCache().remove("is_modify");
        showConfirm(ResManager.loadKDString("工作底稿中存在草稿数据，是否需要导出到本地暂存？", "WorkPaperQueryAnalysisPlugin_0", FI_BCM_FORMPLUGIN), "change_confirm");
    }

    /**
     * 写隐藏无数据行列、还原无数据行列改操作日志
     */
    private void writeClearRestoreLog(OpNameMultiLangEnumBridge opName, String opDes) {
        // Same log layout as writeDisplayOpLog, but formatted with a fixed, non-localized pattern:
        // organization, template number and name, then the operation description and success
        // label.
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        // 模板编码
        String templateNumber = templateModel.getNumber();
        // 模板名称
        String templateName = templateModel.getName();

        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), this.getCurrentOrgInfo().p1).getName();
        String logs = String.format("%s %s %s%s%s"
                , orgName, templateNumber, templateName, opDes, ResultStatusEnum.SUCCESS.getName());
        writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(logs));
    }

    /**
     * 维度绑定未完全的行不锁定
     */
    private Set<Integer> getCanSetFormulDataArea(RangeModel dataRange) {
        // Walks the row-header objects from the data range's start row to its end row. It keeps
        // the index of each object that MDQADataQueryHelper reports as lacking complete members
        // for the header dimensions. The result is empty when the sheet has no row header.
        Set<Integer> rows = new HashSet<>(16);
        Header rowHeader = getEffectiveSheet().getRowHeader();
        if (rowHeader != null) {
            List<String> dimNums = rowHeader.getDimNums();
            rowHeader.iteratorObjects(dataRange.getY_start(), dataRange.getY_end(), h -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(h, dimNums, true)) {
                    rows.add(h.getIndex());
                }
            });
        }
        return rows;
    }

    /**
     * 隐藏无数据行列
     */
    protected void hideNoDataRowCol() {
        Set<Integer> hideRow = new HashSet<>(16);
        Set<Integer> hideCol = new HashSet<>(16);

        MultiDimQAStyleService.collectNoDataRowOrCol(getEffectiveSheet(), getAreaRangeModel(), hideRow, hideCol, cell -> {
            // A cell counts as having data when its value is non-null, its text is non-empty, and
            // it is either not a BigDecimal or a non-zero BigDecimal. Zeros therefore count as no
            // data, and rows or columns without any data cell are collected for hiding.
            if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                return false;
            }
            return !(cell.getValue() instanceof BigDecimal) || ((BigDecimal) cell.getValue()).compareTo(BigDecimal.ZERO) != 0;
        }, false);

        // The cached row list is replaced only when some row qualifies, so an earlier list stays
        // otherwise. Columns are merged with the columns already hidden, such as folded spans, so
        // a later restore shows all of them.
        if (!hideRow.isEmpty()) {
            getPageCache().put(getCacheKey(CACHE_HIDEROW), SerializationUtils.toJsonString(hideRow));
        }
        if (!hideCol.isEmpty()) {
            String cacheKey = getCacheKey(CACHE_HIDECOL);
            String col = getPageCache().get(cacheKey);
            if (col != null) {
                List<Integer> oldHideCol = (List<Integer>) SerializationUtils.fromJsonString(col, List.class);
                hideCol.addAll(oldHideCol);
            }
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(hideCol));
        }
        // Both sets are sent to the client as hidden, even when one is empty.
        int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
        int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();

        SpreadEasyInvoker.setRowsVisble(getClientViewProxy(), "report", row, false);
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report", col, false);
    }

    private List<Column> getColumnListFromCache() {
        // Returns an empty list when nothing is cached for this tab, and getSpanInfo and
        // getFormulaColIndexs then find no spans or formula columns.
        String cache = getPageCache().get(getCacheKey(COLUMN_LIST));
        if (StringUtils.isNotEmpty(cache)) {
            return (List<Column>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new ArrayList<>();
    }

    @Override
    public void dealSpreadManagerForWp() {
        // Prepares the working-paper spread model for the current tab. The model id is cached,
        // sheet 0 gets its cell limit, and WorkPaperQueryHelper is given the org and header
        // display types before initSMForWp runs. The tab manager is cached afterwards.
        ReportTabModel reportTabModel = getCurrentTabModel();
        TemplateModel templateModel = reportTabModel.getTemplateModel();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        this.getEffectiveSheet();
        SpreadManager spreadManager = reportTabModel.getSpreadModel();

        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", templateModel, spreadManager);
        workPaperQueryHelper.setOrgDisplayType(getOrgDisPlay());
        workPaperQueryHelper.setRowColDimensionDisplayType(getDimMemberDisplayTypeEnum(false));
        workPaperQueryHelper.initSMForWp();
        templateModel = workPaperQueryHelper.getTemplate();
        spreadManager = workPaperQueryHelper.getSm();

        this.cacherReportTabManager();
    }

    @Override
    protected void refreshReport() {
        // Nothing happens until every filter condition is filled. The current and previous year
        // are set on the spread model before refreshData; afterwards debit/credit columns and
        // special formulas are reprocessed and both modified states are cleared.
        if (!checkFilterConditionIsAllFilled()) {
            return;
        }
        SpreadManager sm = getSpreadModel();
        // 给年赋值
        initYear(sm);
        MDQADataQueryHelper.refreshData(sm, getModelNumber(), getOrgRelaMembSupplier());

        handleDebitCreditColum();
        // 重算公式引用报表公式
        calculateNewrptinfoFormulas();
        this.setModified(false);
        this.isModified = false;
    }

    private void initYear(SpreadManager sm) {
        // With no year member on the page, the spread model's years are left unchanged. Otherwise
        // the previous year is derived by PeriodUtils from the model number and the current year
        // number.
        Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
        Object year = commonParam.get(DimTypesEnum.YEAR);
        if (year != null) {
            String yearNum = year.toString();
            sm.setCurrentYear(yearNum);
            sm.setLastYear(PeriodUtils.lastYear(this.getModelNumber(), yearNum));
        }
    }

    protected DimensionMemberDisplayTypeEnum getOrgDisPlay() {
        return this.getDimMemberDisplayTypeEnum(true);
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        // A double-click on a fold label toggles the non-first columns of the span that contains
        // the column. For example, span (3,3) toggles columns 4 and 5.
        if (isInFoldArea(row, col)) {
            List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
            for (Pair<Integer, Integer> pair : spanInfo) {
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    int[] array = new int[pair.p2 - 1];
                    for (int i = 1; i < pair.p2; i++) {
                        array[i - 1] = pair.p1 + i;
                    }
                    // When the cached flag reads false, the span columns are added to the hidden
                    // list and hidden; otherwise they are removed from the list and shown. The
                    // flag is then inverted, and the label becomes "+" when hidden or "-" when
                    // shown.
                    boolean isVisiable = getVisiable(array);
                    String cacheHideColKey = getCacheKey(CACHE_HIDECOL);
                    String hidecolStr = this.getPageCache().get(cacheHideColKey);
                    List<Integer> hidecol = Lists.newArrayList();
                    if (StringUtils.isNotEmpty(hidecolStr)) {
                        hidecol = (List<Integer>) SerializationUtils.fromJsonString(hidecolStr, List.class);
                    }
                    List<Integer> arrayList = Arrays.stream(array).boxed().collect(Collectors.toList());
                    if (!isVisiable) {
                        hidecol.addAll(arrayList);
                    } else {
                        hidecol.removeAll(arrayList);
                    }
                    this.getPageCache().put(cacheHideColKey, SerializationUtils.toJsonString(hidecol));
                    SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report", array, isVisiable);
                    cacheVisiable(array);
                    changePlusCellSymbol(pair, isVisiable, row);
                    // If the span's first column is itself in the hidden list, for example because
                    // hideNoDataRowCol hid it, that column is made visible again so its fold label
                    // stays on screen.
                    String colstr = this.getPageCache().get(cacheHideColKey);
                    if (StringUtils.isNotEmpty(colstr)) {
                        List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(colstr, List.class);
                        if (hideCol.contains(pair.p1)) {
                            SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "report", new int[]{pair.p1}, true);
                        }
                    }
                }
            }
        }
    }

    private void cacheVisiable(int[] array) {
        // Stores the inverse of the current flag under the span key, so successive double-clicks
        // alternate between hiding and showing.
        String key = Arrays.toString(array);
        cacheTrueOrFalseFlag(key, !getVisiable(array));
    }

    private boolean getVisiable(int[] array) {
        String key = Arrays.toString(array);
        return isTrueFlagInCache(key);
    }

    private boolean isInFoldArea(int row, int col) {
        // True only for the row directly above the first data area's start row, and only for a
        // column inside a span, including the span's first column.
        Point point = ExcelUtils
                .pos2Point(getTemplateModel().getAreaRangeEntries().get(0).getStartPosition());
        if (point.y - 1 == row) {
            List<Pair<Integer, Integer>> spanInfo = this.getSpanInfo();
            for (Pair<Integer, Integer> pair : spanInfo) {
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Timing starts after the superclass call and covers loading the tab environment and the
        // client setup below.
        long start = System.currentTimeMillis();

        ThreadCache.put("needCheckPerm", true);
        // A mock creation returns before any report loading or client setup.
        if (isMockCreateNewData()) {
            return;
        }

        // The serialized report postman form parameter is required; without it creation fails.
        // Otherwise it is deserialized and used to set up the tab environment.
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);

        // Copy, cut and clear-contents are removed from the spreadsheet context menu in a single
        // client call.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        // 隐藏菜单
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);

        WorkPaperUtil.updateOrgDisplay(getView(), getOrgDisPlay());

        // Elapsed milliseconds are reported as a work-paper query metric tagged with the template
        // number.
        long cost = System.currentTimeMillis() - start;
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.WORK_PAPER_QUERY, ImmutableMap.of("tempNum", getTemplateModel().getNumber()), cost);
    }

    @Override
    protected boolean isView() {
        return true;
    }

    @Override
    protected boolean isReportStyleShow() {
        return true;
    }

    private void changePlusCellSymbol(Pair<Integer, Integer> pair, boolean isVisiable, int row) {
        // Finds the first cached label map that holds the span's first column. Its first character
        // is flipped to "-" when visible or "+" when hidden, that single cell is pushed, and the
        // method stops. When no map matches, nothing is sent.
        List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(this.getPageCache().get(getCacheKey(CACHE_PLUSCELL)), List.class);
        for (Map<Object, Object> cell : plusCell) {
            String name = (String) cell.get(String.valueOf(pair.p1));
            if (name != null) {
                if (isVisiable) {
                    name = "-" + name.substring(1);
                } else {
                    name = "+" + name.substring(1);
                }
                List<Map<String, Object>> plus = new ArrayList<>(16);
                plus.add(SpreadEasyInvoker.packedUpdateCellMap(row, pair.p1, name));
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", plus);
                return;
            }
        }
    }

    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        // The spreadStyle argument is not read. The sheet is marked as locked in the page cache,
        // and lockDataAreaRange runs on one batched invoker.
        this.getPageCache().put("locksheet", "true");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);
        this.lockDataAreaRange(invoker);
        invoker.startToInvoke();
    }

    /**
     * 更新前端单元格值
     */
    @Override
    public void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        RangeModel rangeModel = getAreaRangeModel();
        // Only data-range cells whose change flag is set are sent, and the flag is cleared so they
        // are not sent again.
        getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> {
            if (cell != null && cell.isChangeVal()) {
                cell.setChangeVal(false);
                cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        // wp 要根据设置的单位处理数值
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        // Hide-zero is switched off after each push. No-permission styling runs only when
        // needCheckPerm was set in this thread, and the flag is removed so it runs once.
        SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        if (ThreadCache.exists("needCheckPerm")) {
            noPermControl();
            ThreadCache.remove("needCheckPerm");
        }
        // 刷新后要缓存 模型
        cacheSpreadModel();
    }

    /**
     * wp 无权处理
     */
    private void noPermControl() {
        // Model managers skip this step. For other users, MDQueryAnalysisStyleHandle applies its
        // unit-data control using the page view members.
        if (!MemberPermHelper.isModelManager(getModelId())) {
            new MDQueryAnalysisStyleHandle(getView(), getSpreadKey(), getModelId(), getSpreadModel(), getPageViewMember())
                    .unitDataControl();
        }
    }

    @Override
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        // Scales the entries in place before they are pushed. Nothing changes when the list is
        // empty or the report unit exponent is 0. For example, exponent 4 gives 10000, so
        // "1234500" becomes 123.45.
        if (CollectionUtils.isEmpty(cellsUpdate)) {
            return;
        }
        Sheet sheet = getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);

        // Data types are reloaded into the shared dataTypeMap field, which getCellDataType reads
        // through CellDataTypeUtil.
        this.dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());

        cellsUpdate.forEach(cellData -> {
            Object value = cellData.get(SpreadProperties.UpdataValueMethod.V.k());
            // 空值跳过
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return;
            }
            // 非数字
            if (!new Variant(value.toString()).isNumeric()) {
                return;
            }
            int row = (int) cellData.get(SpreadProperties.UpdataValueMethod.R.k());
            int col = (int) cellData.get(SpreadProperties.UpdataValueMethod.C.k());
            Cell cell = sheet.getCell(row, col);

            if (unitDataTypeEnums.contains(getCellDataType(cell, false))) {
                // A string value is parsed to BigDecimal first; any other numeric value is cast to
                // BigDecimal, so numeric values here are expected to be BigDecimal.
                if (value instanceof String) {
                    cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                } else {
                    cellData.put("v", ((BigDecimal) value).divide(unit));
                }
            }
        });
    }

    /**
     * 默认，币种做处理，其它不处理
     */
    @Override
    public boolean isChangeUnitType(Cell cell) {
        return unitDataTypeEnums.contains(getCellDataType(cell, false));
    }

    @Override
    protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
        // Cells outside the data range, or in a formula column, are treated as text and never
        // scaled.
        RangeModel rangeModel = getAreaRangeModel();
        Set<Integer> formulaColIndexs = getFormulaColIndexs();
        // 公式列不处理
        if (rangeModel.checkIsInArea(cell) && !formulaColIndexs.contains(cell.getCol())) {
            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap, isDetail, true);
            // wp 处理默认问题
            if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                return DataTypeEnum.DEFAULT;
            } else if (DataTypeEnum.TXT == dataType && cell.getValue() != null) {
                // 文本类型的值转为字符串
                cell.setValue(String.valueOf(cell.getValue()));
            }
            return dataType;
        }
        return DataTypeEnum.TXT;
    }

    public String getCacheKey(String suffix) {
        // Joins the selected tab id and the suffix with "_"; tab t1 with hidecol gives
        // "t1_hidecol".
        String tabid = getPageCache().get("tabkey_selected");
        return String.join("_", tabid, suffix);
    }

    private RangeModel getAreaRangeModel() {
        // The range is cached per tab as its string form and rebuilt from the spread model when
        // absent. deleteHideCache removes the entry so that a reload recomputes it.
        String cacheKey = getCacheKey("getAreaRangeModel");
        if (StringUtils.isNotEmpty(cacheKey) && getPageCache().get(cacheKey) != null) {
            return new RangeModel(getPageCache().get(cacheKey));
        }
        RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(getSpreadModel());
        if (StringUtils.isNotEmpty(cacheKey)) {
            getPageCache().put(cacheKey, rangeModel.toString());
        }
        return rangeModel;
    }

    private Set<Integer> getFormulaColIndexs() {

        // The indexes come from cached columns that report a formula, and are cached per tab as
        // serialized bytes. deleteHideCache drops the entry.
        String cacheKey = getCacheKey("getFormulaColIndexs");
        if (StringUtils.isNotEmpty(cacheKey) && getPageCache().get(cacheKey) != null) {
            return (Set<Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(cacheKey));
        }
        Set<Integer> formulaColIndex = new HashSet<>(16);
        getColumnListFromCache().forEach(c -> {
            if (c.hasFormula()) {
                formulaColIndex.add(c.getColIndex());
            }
        });
        if (StringUtils.isNotEmpty(cacheKey)) {
            getPageCache().put(cacheKey, ObjectSerialUtil.toByteSerialized(formulaColIndex));
        }
        return formulaColIndex;
    }

    /**
     * 切换单位动作入口
     */
    @Override
    public void updateClientValuesWhenUnitChange() {
        // Rebuilds the client values of every non-null data-range cell outside the formula
        // columns. Numeric unit-type cells are divided by ten to the unit exponent and rounded
        // half-up to the currency scale plus the exponent; other cells are sent unchanged. For
        // example, scale 2 and exponent 4 turn 1234567.891 into 123.4567891, rounded to
        // 123.456789.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        int unit = getReportUnitInfo();
        this.dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());

        int scale = this.getCurrencyScale();
        Variant right = Variant.getTenPow(unit);
        // 排除公式列
        Set<Integer> formulaCols = getFormulaColIndexs();
        getEffectiveSheet().iteratorRangeCells(getAreaRangeModel(), cell -> {
            // 排除公式列
            if (!formulaCols.contains(cell.getCol()) && cell.getValue() != null) {
                Variant value = cell.getVariant();
                Object newVal = value.getValue();
                if (value != null && value.isNumeric() && isChangeUnitType(cell)) {
                    // A numeric value that is not a number type is not divided; it is only
                    // converted and rounded to the target scale.
                    Variant newData = value.isNumber() ? new Variant(value).divide(right) : value;
                    // 处理币种数据精度
                    newVal = newData.toBigDecimal().setScale(scale + unit, RoundingMode.HALF_UP);
                }
                cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), newVal));
            }
        });
        // No-permission styling is reapplied only when there were values to push, while hide-zero
        // is switched off in every case.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            noPermControl();
        }
        SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
    }

    @Override
    protected void afterRefreshData() {
    }

    /**
     * 获取组织成员在所选年、期间生效的名称
     */
    @Override
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {

        // Finds the entity member in this model's Entity dimension. A parent_child number such as
        // P_C filters by parent P and number C. Without one, a member number containing "_" is
        // reduced to its second part, so A_B searches for B. The name effective in the given year
        // and period is then resolved from the loaded row.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", getModelId());
        qfBuilder.add("dimension.number", "=", "Entity");
        String memberNum = dimMember.getNumber();
        String par_SonNum = dimMember.getPar_SonNum();
        if (!StringUtil.isEmptyString((par_SonNum))) {
            String[] nums = par_SonNum.split("_");
            // index= 0:父； 1： 子
            qfBuilder.add("parent.number", "=", nums[0]);
            qfBuilder.add("number", "=", nums[1]);
        } else {
            if (dimMember.getNumber().contains("_")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "dimension.name,number,name", qfBuilder.toArray());
        return EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
    }

    @Override
    protected DynamicObject queryReportRecord(Map<String, Long> filterMap,String select) {
        // No report record is queried in this view; callers always get null.
        return null;
    }

    @Override
    protected boolean isCommonFilterInPV(String ctrlKey) {
        return true;
    }

    /**
     * 处理借贷列
     */
    @Override
    protected void handleDebitCreditColum() {
        // WorkPaperQueryHelper handles the debit/credit columns on the current template and spread
        // model. The spread model it holds afterwards is cached, so later steps read the processed
        // layout.
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", this.getTemplateModel(), this.getSpreadModel());
        // 内置不内置 借贷列处理
        workPaperQueryHelper.handleDebitCreditColum();
        cacheSpreadModel(workPaperQueryHelper.getSm());
    }

    @Override
    public Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        // Computes a cell's dimension-to-member-number map from both headers and the page view
        // members, within the data range. An empty map is returned when the helper yields no info.
        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet().getRowHeader(),
                getEffectiveSheet().getColHeader(), cell.getRow(), cell.getCol(), WorkPaperUtil.getPageViewMember(getSpreadModel()), false, null, null, isParSon, false,
                getAreaRangeModel(), null);
        if (MapUtils.isNotEmpty(cellInfo)) {
            return (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber");
        }
        return new HashMap<>(16);
    }

    /**
     * 获取当前单元格信息
     */
    @Override
    public Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {

        // Only the first cell of the selection is used, together with the special year mappings.
        // Returns null for a cell without info, showing a tip unless hideNotify is true.
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        Map<String, Pair<String, String>> specialYear = getSpecialYear();

        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo4wp(getModelId(), getEffectiveSheet(), r, c, WorkPaperUtil.getPageViewMember(getSpreadModel()),getAreaRangeModel(), specialYear);
        if (MapUtils.isEmpty(cellInfo)) {
            if (!hideNotify) {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", FI_BCM_FORMPLUGIN));
            }
            return null;
        }
        return cellInfo;
    }

    /**
     * 联查用的场景、年、期间成员
     */
    private Map<String, DynamicObject> getDimMemDyoForLinkData() {
        // For each page view member whose dimension is scenario, year or period, one row with id,
        // number and name is queried from that dimension's entity by model and member number.
        Map<String, DynamicObject> map = new HashMap<>(16);
        // 场景、年、期间 联查
        Set<String> dimSet = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
        QFilter qFilter = new QFilter("model", "=", getModelId());
        WorkPaperUtil.getPageViewMember(getSpreadModel()).forEach((k, v) -> {
            if (dimSet.contains(k)) {
                map.put(k, QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(k), "id,number,name", new QFilter[]{qFilter, new QFilter("number", "=", v)}));
            }
        });
        return map;
    }

    @Override
    public void linkData() {

        // Extended data trace is tried first. Header-mode data trace is tried only when the first
        // opens nothing, and the result is logged as a failure only when both fail. The member
        // lookup runs again for the second attempt.
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("联查成功", "MultiDimQueryAnalysisPlugin_39", FI_BCM_FORMPLUGIN, null);

        if(!DataTraceHelper.openExtDataTrace(getModelId(), getEffectiveSheet(), getView(),
                        getDimMemDyoForLinkData(),
                        WorkPaperUtil.getPageViewMember(getSpreadModel()), getSpreadSelector(),
                        ResManager.loadKDString("工作底稿：联查拓展数据", "WorkPaperQueryAnalysisPlugin_5", FI_BCM_FORMPLUGIN),
                        getAreaRangeModel(), getSpecialYear()))
        {
            if (!DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(),
                    getDimMemDyoForLinkData(), WorkPaperUtil.getPageViewMember(getSpreadModel()), getSpreadSelector(),
                    ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", FI_BCM_FORMPLUGIN),
                    getAreaRangeModel(), getSpecialYear()))
            {
                result = new OPDescMultiLangEnumBridge("联查失败", "WorkPaperQueryAnalysisPlugin_8", FI_BCM_FORMPLUGIN, null);
            }
        }

        // 记录联查结果日志
        writeMultiLangLog(new OpNameMultiLangEnumBridge("联查", "MultiDimQueryAnalysisPlugin_29",
                "fi-bcm-formplugin", "linkdata"), result);
    }

    /**
     * 底稿式追溯入口
     */
    @Override
    public void newLinkData() {
        // Collects the selected cells' dimension members, filters them by permission, and opens
        // bcm_linkdata in a new main tab with page and hidden member maps.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", this.getModelId());

        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);

        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);

        Header rHeader = getEffectiveSheet().getRowHeader();
        Header cHeader = getEffectiveSheet().getColHeader();
        // Only dimensions on the row or column header are kept for each cell; any other members
        // returned by the helper are dropped.
        List<String> dimNums = new ArrayList<>(rHeader.getDimNums());
        dimNums.addAll(cHeader.getDimNums());
        // key= 维度编码, value=<成员id, 成员编码>
        Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
        Map<String, String> pageDimMap = new LinkedHashMap<>(10);
        Map<String, Pair<Long, String>> hideMemberMap = new LinkedHashMap<>(10);
        SpreadManager sm = getSpreadModel();
        FilterView filterView = sm.getFilter();
        // Members from the filter's viewpoint domain form pageMemberMap and members from its page
        // domain form hideMemberMap. Both are keyed by dimension number with an (id, number) pair.
        for (IDimMember member : filterView.getViewPointDomain().getAllMembers()) {
            pageMemberMap.put(member.getDimension().getNumber(),
                    Pair.onePair(member.getId(), member.getNumber()));
        }

        for (IDimMember member : filterView.getPageDomain().getAllMembers()) {
            hideMemberMap.put(member.getDimension().getNumber(),
                    Pair.onePair(member.getId(), member.getNumber()));
        }

        String realCurrency = pageMemberMap.get(PresetConstant.CURRENCY_DIM) == null ? "" :
                pageMemberMap.get(PresetConstant.CURRENCY_DIM).p2;
        boolean isPExitPage = pageMemberMap.containsKey(PresetConstant.PROCESS_DIM);
        boolean isEExitPage = pageMemberMap.containsKey(PresetConstant.ENTITY_DIM);
        // Currency translation is needed only when the page currency is DC or EC and both entity
        // and process are in pageMemberMap.
        boolean isNeedExcCurrency = "DC".equals(realCurrency) || "EC".equals(realCurrency);

        List<Map<String, Integer>> selectorSelections = selector.getSelections();

        // 框选联查的情况
        if (selectorSelections != null) {
            for (Map<String, Integer> selection : selectorSelections) {
                for (int row = selection.get("row"); row < selection
                        .get("row") + selection.get("rowCount"); row++) {
                    for (int col = selection.get("col"); col < selection
                            .get("col")
                            + selection.get("colCount"); col++) {
                        if (col < 0 || row < 0) {
                            continue;
                        }
                        Map<String, String> memberMap = MDQADataQueryHelper.getCellDimMemberMap(
                                modelId, rHeader, cHeader, row, col, pageDimMap,
                                getAreaRangeModel(), getSpecialYear());
                        if (memberMap != null && !memberMap.isEmpty()) {
                            Cell cell = getEffectiveSheet().getCell(row, col, false);
                            Map<String, Object> map = new HashMap<>(16);
                            memberMap.forEach((k, v) -> {
                                if (dimNums.contains(k)) {
                                    map.put(k, v);
                                }
                            });
                            Object value = cell == null ? null : cell.getValue();
                            if (ParamSettingServiceHelper.getBoolean(getModelId(), "isFilterNodataMember")) {
                                if (value == null) {
                                    continue;
                                }
                            }
                            map.put("cellValue", value);
                            selectDimCell.add(map);
                        }
                    }
                }
            }
        }
        // 单点联查的情况
        else {
            // Without selection blocks, the rectangle from the selector's start row and column to
            // its end row and column is visited inclusively, with the same rules.
            for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
                for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                    Map<String, String> memberMap = MDQADataQueryHelper.getCellDimMemberMap(modelId,
                            rHeader, cHeader, r, c, pageDimMap, getAreaRangeModel(), getSpecialYear());
                    if (memberMap != null && !memberMap.isEmpty()) {

                        Cell cell = getEffectiveSheet().getCell(r, c, false);

                        Map<String, Object> map = new HashMap<>(16);
                        memberMap.forEach((k, v) -> {
                            if (dimNums.contains(k)) {
                                map.put(k, v);
                            }
                        });

                        Object value = cell == null ? null : cell.getValue();
                        if (ParamSettingServiceHelper.getBoolean(getModelId(), "isFilterNodataMember")) {
                            if (value == null) {
                                continue;
                            }
                        }
                        map.put("cellValue", value);
                        selectDimCell.add(map);
                    }
                }
            }
        }

        // With no usable cell, the tip is shown and nothing opens.
        if (selectDimCell.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "AbstractMultiReportPlugin_5", FI_BCM_FORMPLUGIN));
            return;
        }

        // 当选中币种为DC或EC且实体与流程同时存在时，根据单元格所在实体与流程得到实际币种，并联查该币种下的底稿
        if (isNeedExcCurrency && isEExitPage && isPExitPage) {
            // The entity and process numbers are read from pageDimMap, which was handed to each
            // per-cell lookup. A non-empty translated currency replaces the page currency before
            // the form opens.
            String orgNum = pageDimMap.get(PresetConstant.ENTITY_DIM);
            String processNum = pageDimMap.get(PresetConstant.PROCESS_DIM);
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    BcmThreadCache.findMemberByNum(getModelNumber(), PresetConstant.ENTITY_DIM, orgNum),
                    modelId, processNum, realCurrency);
            if (StringUtils.isNotEmpty(pair.p2)) {
                IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(getModelNumber(), pair.p2);
                pageMemberMap.put(PresetConstant.CURRENCY_DIM, Pair.onePair(currencyNode.getId(), currencyNode.getNumber()));
            }
        }

        // Model administrators keep every cell. For other users, a cell is dropped when any of its
        // members is in the no-permission set for its dimension, and each such dimension|member
        // pair is collected for the message.
        Map<String, Set<String>> noPermMap = LinkDataTraceHelper.getNoPermMap(modelId, selectDimCell);
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);

        List<Map<String, Object>> newSelectCell = new ArrayList<>(10);
        StringJoiner sj = new StringJoiner(",");
        if (modelManage) {
            newSelectCell.addAll(selectDimCell);
        } else {
            selectDimCell.forEach(selectedCell -> {
                boolean havePerm = true;
                for (Map.Entry<String, Object> entry : selectedCell.entrySet()) {
                    if (!"cellValue".equals(entry.getKey())) {
                        if (noPermMap.get(entry.getKey()).contains(entry.getValue().toString())) {
                            havePerm = false;
                            sj.add(entry.getKey() + "|" + entry.getValue());
                        }
                    }
                }
                if (havePerm) {
                    newSelectCell.add(selectedCell);
                }
            });
        }

        // When no cell remains, the message lists the unauthorized members and the form is not
        // opened.
        if (newSelectCell.isEmpty()) {
            String message = String.format(ResManager.loadKDString(
                    "当前用户对%s成员无权，无法对该单元格进行底稿式追溯。",
                    "AbstractMultiReportPlugin_849", FI_BCM_FORMPLUGIN), sj);
            getView().showTipNotification(message);
            return;
        }

        showParameter.setCustomParam("selectDimCell", newSelectCell);

        showParameter.setCaption(ResManager.loadKDString("工作底稿：底稿式追溯", "AbstractMultiReportPlugin_272", FI_BCM_FORMPLUGIN));
        showParameter.setFormId("bcm_linkdata");

        // 如果页面维度里无场景、年、期间，而隐藏维度里有，则将隐藏维度里的成员放至页面维度里
        if (!pageMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && hideMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
            pageMemberMap.put(DimTypesEnum.SCENARIO.getNumber(),
                    hideMemberMap.get(DimTypesEnum.SCENARIO.getNumber()));
            hideMemberMap.remove(DimTypesEnum.SCENARIO.getNumber());
        }
        if (!pageMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
                && hideMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())) {
            pageMemberMap.put(DimTypesEnum.YEAR.getNumber(),
                    hideMemberMap.get(DimTypesEnum.YEAR.getNumber()));
            hideMemberMap.remove(DimTypesEnum.YEAR.getNumber());
        }

        if (!pageMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())
                && hideMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            pageMemberMap.put(DimTypesEnum.PERIOD.getNumber(),
                    hideMemberMap.get(DimTypesEnum.PERIOD.getNumber()));
            hideMemberMap.remove(DimTypesEnum.PERIOD.getNumber());
        }

        if (!pageMemberMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
            if (hideMemberMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
                pageMemberMap.put(DimTypesEnum.AUDITTRIAL.getNumber(),
                        hideMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()));
                hideMemberMap.remove(DimTypesEnum.AUDITTRIAL.getNumber());
            } else {
                // 取第一个选中单元格上的审计线索成员
                Object o = newSelectCell.get(0)
                        .get(DimTypesEnum.AUDITTRIAL.getNumber());
                if (o != null) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), o.toString());
                    pageMemberMap.put(DimTypesEnum.AUDITTRIAL.getNumber(),
                            Pair.onePair(node.getId(), node.getNumber()));
                }
            }
        }

        showParameter.setCustomParam("pageMemberMap", pageMemberMap);
        showParameter.setCustomParam("hideMemberMap", hideMemberMap);
        // When the first selected cell has no entity member, the real organization id is passed
        // separately.
        if (!selectDimCell.get(0).containsKey(DimTypesEnum.ENTITY.getNumber())) {
            showParameter.setCustomParam("orgId", this.getRealOrgInfo().p1);
        }
        getView().showForm(showParameter);
        writeOpLog(OpItemEnum.LINKDATA.getName(), ResultStatusEnum.SUCCESS.getName(), this.getEntityNumber());
    }

    @Override
    public void linkDataSource() {
        // Opens detail-source tracing with the same inputs that linkData uses for its data trace.
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(),
                getDimMemDyoForLinkData(), WorkPaperUtil.getPageViewMember(getSpreadModel()), getSpreadSelector(),
                ResManager.loadKDString("工作底稿：联查明细来源", "WorkPaperQueryAnalysisPlugin_9", FI_BCM_FORMPLUGIN), getAreaRangeModel(), getSpecialYear());
    }

    /**
     * 根据选中单元格的组织打开工作底稿
     */
    public void quickOpenWorkPaper() {
        try {
            // The serialized postman must exist as a form parameter before anything else, even
            // though a new postman is built below.
            String postmanSerial = (String) getFormCustomParam("reportpostman");
            if (StringUtils.isEmpty(postmanSerial)) {
                throw new KDBizException("not found ReportPostman Info!");
            }

            // The selected start cell must resolve to data-area info; no special years are passed
            // here.
            Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo4wp(getModelId(), getEffectiveSheet(), this.getSelectorStartRow(), getSelectorStartCol(), WorkPaperUtil.getPageViewMember(getSpreadModel()), getAreaRangeModel(), Maps.newHashMap());
            if (MapUtils.isEmpty(cellInfo)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", FI_BCM_FORMPLUGIN));
                return;
            }
            String entityNum = "";
            String entityName = "";
            long entityID;
            // The entity comes from the row header at the selected row when the row header carries
            // the organization, and otherwise from the column header at the selected column.
            if (getEffectiveSheet().getRowHeader().isWithOrg()) {
                entityNum = getEffectiveSheet().getRowHeader().get(this.getSelectorStartRow(), true).getMemberNum(DimTypesEnum.ENTITY.getNumber());
                entityName = getEffectiveSheet().getRowHeader().get(this.getSelectorStartRow(), true).getMemberName(DimTypesEnum.ENTITY.getNumber());
                entityID = getEffectiveSheet().getRowHeader().get(this.getSelectorStartRow(), true).getMemberId(DimTypesEnum.ENTITY.getNumber());
            } else {
                entityNum = getEffectiveSheet().getColHeader().get(this.getSelectorStartCol(), true).getMemberNum(DimTypesEnum.ENTITY.getNumber());
                entityName = getEffectiveSheet().getColHeader().get(this.getSelectorStartCol(), true).getMemberName(DimTypesEnum.ENTITY.getNumber());
                entityID = getEffectiveSheet().getColHeader().get(this.getSelectorStartCol(), true).getMemberId(DimTypesEnum.ENTITY.getNumber());
            }

            // A postman is built from the chosen entity id, the current scenario, year, period and
            // currency ids, the model and the template. For an entity-sorted postman, this
            // template is added as a pair.
            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            Map<String, Long> map = new HashMap<>();
            map.put("entity", entityID);
            map.put("scene", (Long) idMap.get(DimTypesEnum.SCENARIO));
            map.put("fyear", (Long) idMap.get(DimTypesEnum.YEAR));
            map.put("period", (Long) idMap.get(DimTypesEnum.PERIOD));
            map.put("currency", (Long) idMap.get(DimTypesEnum.CURRENCY));
            map.put("model", getModelId());
            map.put("tem", getTemplateId());

            AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(true, map);
            if (postman.isSortByEntity()) {
                postman.addPair(getTemplateModel().getId(), null);
            }
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            if (postman != null) {
                // If a page with the same computed id is already open in the main view, it is
                // activated and each plugin implementing IIncreaseReportTab receives the postman
                // to add a tab. Otherwise a new bcm_workpaper form is opened with this form's
                // custom params, the postman serialized to bytes, and the entity number and name.
                String menuPageID = getMenuPageId(postman);
                if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                    IFormView childFormView = mainPageView.getView(menuPageID);
                    childFormView.activate();

                    FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                    AbstractReportPostman pm = postman;
                    pluginProxy.getPlugIns().forEach((plugin) -> {
                        if (IIncreaseReportTab.class.isAssignableFrom(plugin.getClass())) {
                            IIncreaseReportTab.class.cast(plugin).increaseReportTab(pm);
                        }

                    });
                    this.getView().sendFormAction(childFormView);
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setPageId(menuPageID);
                    formShowParameter.setFormId("bcm_workpaper");
                    String moduleName = ResManager.loadKDString("工作底稿", "WorkPaperListPlugin_5", "fi-bcm-formplugin", new Object[0]);
                    formShowParameter.setCaption(moduleName + " : " + entityName);
                    formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                    formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                    formShowParameter.setCustomParam("listPageID", parentView == null ? null : parentView.getPageId());
                    formShowParameter.setCustomParam("model", getModelId());
                    formShowParameter.setCustomParam("entityNumber", entityNum);
                    formShowParameter.setCustomParam("entityName", entityName);

                    // Without a parent view, the form opens in a new tab from this view. With a
                    // parent view, it opens from the parent, whose page id and entity id are
                    // recorded as the parent, and the parent's pending actions are sent.
                    if (parentView == null) {
                        XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
                        this.getView().showForm(formShowParameter);
                    } else {
                        formShowParameter.setParentPageId(parentView.getPageId());
                        formShowParameter.setParentFormId(parentView.getEntityId());
                        XkMergeUtils.setNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);

                        parentView.showForm(formShowParameter);
                        this.getView().sendFormAction(parentView);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the missing-postman exception, is only logged, and the user
            // sees no message.
            log.error(e);
        }

    }

    private String getMenuPageId(AbstractReportPostman pm) {
        // The page id combines the prefix, the entity or template key depending on the sort mode,
        // this view's page id, and the scenario-year-period-currency numbers, e.g. Prefix_Ent_ +
        // key + pageId + S1-Y1-P1-C1. Each combination therefore maps to its own tab.
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.getView().getPageId() + this.isolationByPageFilterInfo(pm);
    }

    private String getMenuPagePrefix() {
        return "Prefix_Ent_";
    }

    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        String modelNum = this.getModelNumber();
        // Looks up the scenario, year, period and currency members by the postman's ids and joins
        // their numbers with "-".
        List<String> otherDim = Lists.newArrayList(new String[]{MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(), MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(), MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(), MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber()});
        return Joiner.on('-').join(otherDim);
    }

    @Override
    protected void setReportStausBar(NotifyEvent e) {

        // The status bar text comes from the selected cell's info, built with "：" and "，"
        // separators. The data source is shown only when the cell has a dimension-to-member map.
        StatusBarModel statusBarModel = new StatusBarModel();

        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet().getRowHeader(), getEffectiveSheet().getColHeader(), this.getSelectorStartRow(),
                        getSelectorStartCol(), WorkPaperUtil.getPageViewMember(getSpreadModel()), true,
                        "：", "，", false, true,
                        getAreaRangeModel(), null);

        if (MapUtils.isNotEmpty(cellInfo)) {
            if (cellInfo.get("infoText") != null) {
                statusBarModel.setCellNameStr(cellInfo.get("infoText").toString());
            }
            Map<String, String> combo = MDQADataQueryHelper.getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>());
            if (MapUtils.isNotEmpty(combo)) {
                statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(getModelId()), combo)));
            }
        }
        invokeSetDisplayContentMethod(statusBarModel);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Copies the local change flag into the superclass modified state after spreadsheet
        // events; it never sets that state back to false.
        if (isModified) {
            setModified(true);
        }
    }

    @Override
    protected void invokeUpdateFormula(NotifyEvent e) {
        // Once the view is modified, later formula updates are not inspected. Otherwise a changed
        // source cell marks the view modified.
        if (isModified){
            return;
        }
        Cell cell = (Cell)e.getSource();
        if (cell.isChangeVal()) {
            this.isModified = true;
        }
    }

    /**
     * These value-update hooks are overridden with empty bodies, so single and multi-value updates
     * run no extra handling before or after here.
     */
    @Override
    protected void beforeUpdateMultiValue(NotifyEvent e) {
    }

    @Override
    protected void beforeUpdateValue(NotifyEvent e) {
    }

    @Override
    protected void afterUpdateValue(NotifyEvent e) {
    }

    @Override
    protected void afterUpdateMultiValue(NotifyEvent e) {
        if (isModified) {
            return;
        }
        // Stops at the first posted row/column pair whose sheet cell has its change flag set.
        List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getSource()).getValues();
        for (LinkedHashMap<String, Object> value : values) {
            Integer r = (Integer) value.get("r");
            Integer c = (Integer) value.get("c");
            if (getEffectiveSheet().getCell(r, c).isChangeVal()) {
                this.isModified = true;
                break;
            }
        }
    }

    @Override
    protected void invokeAddOrRemove(NotifyEvent e) {
    }

    @Override
    protected void invokeCellSelect(NotifyEvent e) {
        // Selecting a cell only refreshes the status bar.
        setReportStausBar(e);
    }
}
