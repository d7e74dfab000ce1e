/*
 * Runs a multi-tab spreadsheet form in which each tab holds one investment elimination working
 * paper. Tab descriptors live in a SheetTabManager and each tab's spreadsheet model lives in a
 * SheetTabModel, and SheetCacheService persists both in the page cache between requests. Selecting
 * a tab first caches the outgoing tab's model, then changes the selection, drops the cached
 * template and spread, and reloads the layout and values into the client "report" spread. Spread
 * events are intercepted to apply report-unit scaling, currency rounding, a text-length limit and
 * modification tracking. Changing a dimension F7 rewrites the common-filter JSON in the page cache
 * and reloads the matching paper record. Saving is two-step: the client is asked for its spread
 * JSON, and the actionSaveSpreadJson callback writes the record. Yes/No dialogs come back through
 * confirmCallBack by callback id.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.power.PowerUserServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.invest.multi.SheetCacheService;
import kd.fi.bcm.formplugin.invest.multi.SheetModelTypeEnum;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabManager;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.report.IActiveReportTab;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.ShortcutSelectStrategy;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.model.UserObject;

/*
 * 多页签插件
 */
public abstract class AbstractMultiSheetPlugin extends AbstractSheetBasePlugin
        implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    /**
     * Keys of the row, column and value entries in each cell map that the multi-value update
     * handler reads from the client's posted data.
     */
    private static final String R = "r";
    private static final String C = "c";
    private static final String V = "v";
    /**
     * Created in initialize over this page's cache. It holds the tab manager and one model per
     * tab, so it must exist before any tab lookup.
     */
    protected SheetCacheService cacheService;

    /**
     * Request-local copy of the tab manager, loaded lazily by getReportTabInfoManager. Changes
     * only reach later requests after cacherReportTabManager writes it back.
     */
    private SheetTabManager manager;
    /**
     * Model of the selected tab. initCurrentTabModel and reInitModel set it, and
     * getCurrentTabModel fills it lazily from the cache service.
     */
    protected SheetTabModel currTabModel;

    protected static final String REPORT_TAB = "reporttab";
    /**
     * Nothing in this class sets it, so it stays false. Subclasses decide through the overridable
     * isMockCreateNewData() whether afterCreateNewData registers shortcut keys.
     */
    private boolean isMockCreateNewData = false;
    /**
     * Page-cache flag that initReportTabEnv sets to "true". isModified reports changes only while
     * it is true.
     */
    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";
    /**
     * A Yes on the close-tab save dialog stores this flag together with the tab key under
     * CLOSECACHEKEY. afterSaveReportData reads both and closes that tab once the asynchronous save
     * has finished.
     */
    private static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";
    private static final String CLOSECACHEKEY = "confirmsave_tabkey";
    /**
     * Page-cache key holding the selected tab key. It is written on tab selection and when closing
     * a tab moves the selection. customEvent compares against it to tell whether the tab being
     * closed is the active one.
     */
    protected static final String TABKEYSELECTED = "tabkey_selected";
    /**
     * Custom event names the client raises to close one tab (the argument is the key) or several
     * tabs (the argument is a JSON array of objects with an "id").
     */
    private static final String CMDNAMEKEY = "closeTab";
    private static final String CMDNAMEKEYS = "closeTabs";
    /**
     * Page-cache flag written by setModified and read by isModified.
     */
    private static final String IS_MODIFY = "is_modify";
    /**
     * Marker the UPDATE_FORMULA handler puts on a cell so that cellChangeRecord can tell a
     * user-entered formula from a value edit. cellChangeRecord removes it from the user objects.
     */
    private static final String P_USER_FORMULA = "pre_user_formula";
    /**
     * Page-cache key naming the variable dimension. Variable dimensions get their F7 in the main
     * panel and skip the spread page filter on change.
     */
    protected static final String VARDIM = "vardimension";
    protected static final String CALLBACK_CHANGE_CONFIRM = "change_confirm";
    protected static final String CALLBACK_EXIT_CONFIRM = "exit_confirm";
    protected static final String CALLBACK_REFRESH_CONFIRM = "refresh_confirm";
    protected static final String CALLBACK_CONFIRM_SAVE_CONFIRM = "beforeChangeMember_confirmSave";
    protected static final String CALLBACK_CLOSE_TAB_CONFIRM = "beforeChangeMember_confirmSave_closeTab";

    /**
     * Callback ids for which a Yes answer first runs checkPeriod. When checkPeriod reports a
     * closed or unopened period, confirmCallBack stops there. The close-tab id is absent because
     * it carries a ",key" suffix, so its branch runs checkPeriod itself.
     */
    private static final List checkPeriodList = Arrays.asList(CALLBACK_CHANGE_CONFIRM, CALLBACK_REFRESH_CONFIRM,
            CALLBACK_CONFIRM_SAVE_CONFIRM);

    private static final String MODEL = "model";
    // 展开/收起更多维度的按钮
    private static final String SHOW_MORE = "show_more";
    private static final String SHOW_LESS = "show_less";
    private static final String NUMBER = "number";

    // 币种精度
    private int currencyScale = 2;

    /**
     * Sheet user objects marking the first row and column of the data area. The UPDATE_VALUE check
     * uses them to find the account header cell, and deleteRank uses them as the origin of the
     * area it clears.
     */
    private static final String START_ROW = "startRow";
    private static final String START_COL = "startCol";

    /**
     * Order must match the list built in collectCommonDimensionInfo: entity, scenario, year,
     * currency, period. The index advances past null members, so each key stays paired with its
     * dimension.
     */
    private static String[] entityNums = new String[] { "bcm_entitymembertree", "bcm_scenemembertree",
            "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree" };
    /**
     * Suffix of the key in the main view's page cache that holds the mutex key previously taken by
     * this form.
     */
    private static final String PAGECACHE_OLD_MUTEX_KEY="pageCache_oldMutexKey";
    private AppCacheMutexRequestService appCacheMutexRequestService;
    /**
     * Lazy copy of the "FilterDimensinInfo" page-cache JSON. It is set back to null whenever that
     * JSON is rewritten, so the next read re-parses it.
     */
    private String filterDimensinInfo = null;
    /**
     * Lazily resolved model id, where 0 means not resolved yet. See getModelId.
     */
    private long modelId = 0;
    /**
     * When true, getFilterVal returns the raw currency id from the filter map without translating
     * EC or DC. Nothing in this class sets it.
     */
    private boolean isForConvert = false;

    /**
     * Built at most once per plugin instance, for this view and the "mutexisolation" custom
     * parameter.
     */
    protected AppCacheMutexRequestService getAppCacheMutexRequestService(){
        if(appCacheMutexRequestService==null){
            appCacheMutexRequestService=new AppCacheMutexRequestService(getView(),getMutexCacheKey());
        }

        return appCacheMutexRequestService;
    }

    /**
     * Builds the key from page id, template number and the suffix, and reads it from the main
     * view's page cache, not this page's. The result is null when nothing was stored.
     */
    protected String getLocalMutexKey(){
        String key=getView().getPageId()+getTemplateModel().getNumber()+PAGECACHE_OLD_MUTEX_KEY;
        return getView().getMainView().getPageCache().get(key);
    }

    /**
     * The lock applies only when all three hold: global parameter P001 is on, the form was opened
     * with a non-empty "mutexisolation" parameter, and a main view exists.
     */
    protected boolean isNeedMutexLock(){
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if(StringUtils.isEmpty(getMutexCacheKey())){
            return false;
        }
        if(ObjectUtils.isEmpty(getView().getMainView())){
            return false;
        }
        return true;
    }

    /**
     * Releases the previously taken mutex key when locking applies. It runs on pageRelease, after
     * the base class has released its own resources.
     */
    protected void releaseOldMutexLock(){
        if (!isNeedMutexLock()) {
            return;
        }
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(),true);
    }

    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        releaseOldMutexLock();
    }

    /**
     * bindCtrlMapping reads f7MapFields straight from the page cache. The cache service is created
     * afterwards and is needed by every later tab lookup.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        cacheService = new SheetCacheService(this.getPageCache());

    }

    /**
     * True only when the form's "processtype" custom parameter is "cste". checkCSTECanEdit runs
     * its report-status check only in that case.
     */
    protected boolean isCSTE() {
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        return type != null && "cste".equals(type.toString());
    }

    /**
     * The show-more and show-less buttons get listeners only when the new layout (with
     * morefieldsetpanel) is present. Tab selection is routed to reportTabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "toolbarap1");
        this.addClickListeners("taskcomplete", "taskcancelcomplete");
        if (isNewDisplayStyle()) {
            this.addClickListeners(SHOW_MORE, SHOW_LESS);
        }
        Tab reporttab = this.getControl(REPORT_TAB);
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        this.initSpreadListener();

    }

    /**
     * 注册表格事件监听
     */
    protected void initSpreadListener() {
        // Before a batch update from the client, this compares each posted cell with the server
        // model to decide whether the paper became modified. It then hands the event to
        // beforeUpdateValues whether or not anything changed.
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
            // Drops the "syncSpreadJsData2SpreadModel" page-cache flag whenever a batch update
            // arrives.
            if (this.getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
            }
            // Posted values keyed by row and column, so a later entry for the same cell replaces
            // an earlier one. Entries with a null value are removed from the table and read back
            // as null.
            Table<Integer, Integer, Object> tables = HashBasedTable.create();
            data.getValues().forEach(c -> {
                if (c.get(AbstractMultiSheetPlugin.V) != null) {
                    tables.put((Integer) c.get(AbstractMultiSheetPlugin.R), (Integer) c.get(AbstractMultiSheetPlugin.C),
                            c.get(V));
                } else {
                    tables.remove(c.get(R), c.get(C));
                }
            });
            // 用于判断数据是否变化,如果变化，修改数据变化
            boolean isModified = data.getValues().stream().anyMatch(map -> {
                int row = (Integer) map.get(R);
                int col = (Integer) map.get(C);
                Cell c = this.getEffectiveSheet().getCell(row, col);
                Object updatevalue = tables.get(row, col);
                // A formula cell outside the data area never counts as a change. Neither does a
                // data cell whose formula is plain Excel.
                if (!c.isMdDataDomain() && c.hasFormula()) {
                    return false;
                }
                if (c.isMdDataDomain() && c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                    return false;
                }
                // 增加报告单位
                int dataunit = (Integer) this.getEffectiveSheet().getUserObject("dataunit");
                if (c.isMdDataDomain()) {
                    DataTypeEnum datatype = getCellDataType(c);
                    if ((datatype == DataTypeEnum.DEFAULT) || (datatype == DataTypeEnum.CURRENCY)) {
                        if (updatevalue instanceof BigDecimal) {
                            // The client shows values divided by ten to the report unit (see
                            // changeCellValueDisplayByUnit), so the posted value is scaled back
                            // before comparing. Example with unit 3: 12.345 becomes 12345, which
                            // rounds at 2 places to 12345.00 and is then compared with the stored
                            // value.
                            BigDecimal result = ((BigDecimal) updatevalue).multiply(new BigDecimal(10).pow(dataunit));
                            updatevalue = CurrencyScaleHandler.handleByScaleEnum(result, this.currencyScale);
                            if (c.getValue() instanceof BigDecimal) {
                                return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
                            }
                        }
                    }
                    if (DataTypeEnum.PROPORTION == datatype && updatevalue instanceof BigDecimal) {
                        BigDecimal bigDecimal = (BigDecimal) updatevalue;
                        // Rounding mode 4 is ROUND_HALF_UP, so proportions are compared at 15
                        // decimal places. For example, 0.1234567890123456 becomes
                        // 0.123456789012346.
                        updatevalue = bigDecimal.setScale(15, 4);
                        if (c.getValue() instanceof BigDecimal) {
                            return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
                        }
                    }
                }
                // Numeric cells outside the data domain, and data cells of other types, are shown
                // without the report unit, so they are compared as posted. They skip the
                // currency-scale rounding.
                if (updatevalue instanceof BigDecimal && c.getValue() instanceof BigDecimal) {
                    BigDecimal result = (BigDecimal) updatevalue;
                    return result.compareTo((BigDecimal) c.getValue()) != 0;
                }
                // Non-numeric pairs go through CheckValueUtil.compareObject, and a false result
                // counts as a change.
                return !CheckValueUtil.compareObject(c.getValue(), updatevalue);

            });
            if (isModified) {
                this.setModified(true);
            }
            this.beforeUpdateValues(e);

        });
        // Before a single-cell edit, this limits text-type measures to 66 characters. The measure
        // type is read from the account header cell, which sits in the data area's first column
        // for column-float papers and in its first row otherwise.
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            Object param = e.getParam();
            int row = cell.getRow();
            int col = cell.getCol();
            Sheet sheet = this.getEffectiveSheet();
            String spreadType = InvElimPaperGenerateService.getSpreadType(sheet,
                    LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId()));
            int startRow = (Integer) sheet.getUserObject(START_ROW);
            int startCol = (Integer) sheet.getUserObject(START_COL);
            Cell accCell;
            // Example: on a column-float paper with startCol 2, an edit at row 10, column 5 reads
            // the header at row 10, column 2. On any other paper with startRow 4, it reads row 4,
            // column 5.
            if (InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode().equals(spreadType)) {
                accCell = sheet.getCell(row, startCol);
            } else {
                accCell = sheet.getCell(startRow, col);
            }
            // Chain from the header cell's "id" user object, to its bcm_structofextend record, to
            // that record's datatype. The result is empty if any step yields null.
            Optional<String> optional = Optional.ofNullable(accCell.getUserObject("id")).map(Long.class::cast)
                    .map(extId -> QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name,datatype,parent",
                            new QFBuilder("id", "=", extId).toArray()))
                    .map(accDyn -> accDyn.getString("datatype"));
            if (optional.isPresent() && optional.get().equals(MetricDatatypeEnum.TEXT.getIndex())) {
                // Oversized text is rejected: the cell's current value is pushed back to the
                // client, the edit is cancelled, and a tip is shown.
                if (param != null && param.toString().length() > 66) {
                    Map<String, Object> element = new HashMap<>(3);
                    element.put("r", row);
                    element.put("c", col);
                    element.put("v", cell.getValue());
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
                            Lists.newArrayList(element));
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u6587\u672c\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc766\u4e2a\u6587\u5b57\u3002",
                            "AbstractMultiSheetPlugin_35", "fi-bcm-formplugin", new Object[0]));
                }
            }
        });

        // Adding a row or column is cancelled when isDirectHoriz returns null, which means the
        // sheet has no float area.
        this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::checkRowColCanDeal);
        this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::checkRowColCanDeal);
        // After a single-cell edit, this normalises the value, records the change on the cell,
        // echoes the value to the client and sets the modified flag.
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            DataTypeEnum datatype = getCellDataType(cell);
            if (datatype == DataTypeEnum.ENUMTP) {
                // Enumeration cells keep a numeric value when the text parses. A null or
                // non-numeric value throws inside the try and leaves the cell unchanged.
                try {
                    BigDecimal value = new BigDecimal(cell.getValue().toString());
                    cell.setValue(value);
                } catch (Exception exception) {
                }
            }
            // Only number and currency cells without a formula are rounded and rescaled for
            // display.
            if (datatype == DataTypeEnum.DEFAULT) {
                if (!cell.hasFormula()) {
                    handleCurrencyScale(cell);
                }

            }
            this.cellChangeRecord(cell);
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(),
                    Collections.singletonList(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
            this.setModified(true);
        });
        // Sets the marker before cellChangeRecord so that the formula is kept and stored as
        // user_formula. It is set again afterwards because cellChangeRecord removes it from the
        // user objects. The "logid" user object is dropped too.
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell = (Cell) e.getSource();
            cell.setUserObject(P_USER_FORMULA, Boolean.TRUE);
            this.cellChangeRecord(cell);
            cell.setUserObject(P_USER_FORMULA, Boolean.TRUE);
            cell.removeUserObject("logid");
            // Unless the model shows Excel formulas and this formula is plain Excel, the client
            // formula at the cell is cleared so the spread shows only the value.
            if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "isShowSheetExcelFormula")
                    || !TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), this.getSpreadKey(),
                        Collections.singletonList(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), null)));
            }
        });

        // When the paper no longer exists, this shows the error on the list page named by the
        // "pageId" custom parameter and closes this form. Otherwise, for a real entity with a
        // selected tab, it locks the spread toolbar items outside float areas and refreshes the
        // status bar.
        this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            if (!this.isExistSheet()) {
                IFormView list = this.getView().getMainView()
                        .getView((String) this.getFormCustomParam("pageId"));
                if (list != null) {
                    list.activate();
                    list.showErrorNotification(ResManager.loadKDString("\u5e95\u7a3f\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u3002", "InvLimSheetPlugin_13",
                            "fi-bcm-formplugin", new Object[0]));
                    this.getView().sendFormAction(list);
                }
                this.getView().close();
                return;
            }
            if (noEntity()) {
                return;
            }
            if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
                return;
            }
            LockOrUnlockSpreadItems(!isClickOnFloatArea((SpreadPostDataInfo) e.getSource()));
            setReportStausBar(e);
        });

        // The first column of the selector rectangle (for "C5:E9" the column of C) goes to
        // afterDeleteCol. That hook runs here, before the removal, and only when checkDeleteCol
        // allows it; otherwise the removal is cancelled.
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            String selectorRect = getSelectorRect();
            String[] split = selectorRect.split(":");
            int posxA = ExcelUtils.pos2X(split[0]);
            AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
            List<Integer> changeCols = sourceInfo.getOperationdata();
            if (this.checkDeleteCol(changeCols)) {
                this.afterDeleteCol(posxA);
            } else {
                e.setCancel(true);
            }
        });
        // Same flow as column removal, using the first selected row.
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            String selectorRect = getSelectorRect();
            String[] split = selectorRect.split(":");
            int posyA = ExcelUtils.pos2Y(split[0]);
            AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
            List<Integer> changeRows = sourceInfo.getOperationdata();
            if (this.checkDeleteRow(changeRows)) {
                this.afterDeleteRow(posyA);
            } else {
                e.setCancel(true);
            }
        });
    }

    /**
     * Records that a cell was edited, keeping only what later saving and display need. If the cell
     * has no "number" user object, all its user objects are cleared, and only "fo" and "vo" are
     * restored at the end. The "inv_relation_count" sheet object decides marking: when it is
     * missing or non-zero, a user formula is kept as "user_formula", and any other edit drops
     * "logid" and sets "isChanged", except an Excel formula under the Excel-formula display
     * setting. When the count is 0, nothing is marked.
     */
    private void cellChangeRecord(Cell cell) {
        UserObject userObject = cell.getUserObject();
        Object number = userObject.getUserObject(NUMBER);
        Object formulaChange = userObject.remove(P_USER_FORMULA);
        Object of = userObject.getUserObject("fo");
        Object ov = userObject.getUserObject("vo");
        if (Objects.isNull(number)) {
            userObject.clear();
        }
        Integer floatCount = (Integer) this.getEffectiveSheet().getUserObject("inv_relation_count");
        if (floatCount == null || floatCount != 0) {
            if (cell.hasFormula() && Objects.nonNull(formulaChange)) {
                cell.setUserObject("user_formula", cell.getFormula());
            } else {
                if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "isShowSheetExcelFormula") || !TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                    cell.removeUserObject("logid");
                    userObject.put("isChanged", Boolean.TRUE);
                }
            }
        }
        // A plain value edit clears the model formula. This is skipped when the model shows Excel
        // formulas and the formula is plain Excel.
        if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "isShowSheetExcelFormula") || !TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
            if (Objects.isNull(formulaChange)) {
                cell.setFormula(null);
            }
        }
        if (Objects.nonNull(of)) {
            cell.setUserObject("fo", of);
        }
        if (Objects.nonNull(ov)) {
            cell.setUserObject("vo", ov);
        }

    }

    /**
     * 批量更新单元格值前的处理
     */
    protected abstract void beforeUpdateValues(NotifyEvent notifyEvent);

    /**
     * 检查是否可以删除列、行
     */
    protected boolean checkDeleteCol(List<Integer> cols) {
        return true;
    }

    protected boolean checkDeleteRow(List<Integer> rows) {
        return true;
    }

    /**
     * Runs inside the before-removal handler with the first selected column index, so it sees the
     * sheet before the columns are removed.
     */
    protected void afterDeleteCol(int posxA) {

    }

    protected void afterDeleteRow(int posyA) {

    }

    /**
     * 判断表格是否存在
     */
    protected boolean isExistSheet() {
        return true;
    }

    protected boolean isMockCreateNewData() {
        return isMockCreateNewData;
    }

    /**
     * The "linkquery" control is shown only for the RPT and CM applications. Shortcut keys are
     * registered only when isMockCreateNewData() is false.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!this.isMockCreateNewData()) {
            this.registSpreadShortcutKey();
            if ((ModelUtil.queryApp(this.getView()) != ApplicationTypeEnum.RPT) && (ApplicationTypeEnum.CM != ModelUtil.queryApp(this.getView()))) {
                this.getView().setVisible(false, new String[] { "linkquery" });
            } else {
                this.getView().setVisible(true, new String[] { "linkquery" });
            }

        }
    }

    /**
     * Overrides without calling super, so the base class's afterBindData handling does not run for
     * this form.
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
    }

    /**
     * 按币种精度处理用户输入的数值，并按报告单位刷新显示
     *
     * @param cell
     */
    private void handleCurrencyScale(Cell cell) {
        if (!cell.isMdDataDomain()) {
            return;
        }
        Variant val = cell.getVariant();
        if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
            return;
        }
        if (cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) {
            return;
        }

        BigDecimal numVal = val.toBigDecimal();
        int scale = this.currencyScale;
        if (numVal != null) {
            numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
            cell.setValue(numVal);
        }
        // 增加报告单位
        int unit = this.getReportUnitInfo();
        if (unit != 0 && numVal != null) {
            numVal = numVal.divide(BigDecimal.TEN.pow(unit));
        }
        // 如果存在公式，更新后SPREAD会进行处理，否则需要进行更新操作
        if (!cell.hasFormula()) {
            mergeInvokeUpdateValueCommands(Lists.newArrayList(
                    packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }

    }

    /**
     * Cancels the add-row or add-column event when the sheet has no float area.
     */
    private void checkRowColCanDeal(NotifyEvent e) {
        if (this.isDirectHoriz() == null) {
            e.setCancel(true);
        }
    }

    /**
     * 是否存在水平浮动的方向位
     *
     * @return
     */
    private Boolean isDirectHoriz() {
        for (PositionInfo position : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (position.isFloatPosition()) {
                return position.getBasePoints().get(0).isDirectHoriz();
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u8868\u683c\u6ca1\u6709\u8bbe\u7f6e\u6d6e\u52a8\u3002", "AbstractMultiSheetPlugin_9",
                "fi-bcm-formplugin", new Object[0]));
        return null;
    }

    /**
     * Reports whether any selected column falls inside a horizontal base point's column range, or
     * any selected row inside a vertical one's row range. The nested do-while loops skip columns
     * before the range start and go on past columns after its end; leaving both loops means start
     * <= column <= end. Example: range 3 to 6 and selection [1, 8, 4] gives true, at column 4. The
     * holder object exists because a lambda cannot assign a local variable.
     */
    private boolean isClickOnFloatArea(SpreadPostDataInfo spreadPostDataInfo) {
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        List<Integer> selcols = spreadPostDataInfo.getSelCols();
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach((position) -> {
            position.getBasePoints().forEach((basepoint) -> {
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                if (basepoint.isDirectHoriz()) {
                    Iterator colIterator = selcols.iterator();

                    Integer it;
                    do {
                        do {
                            if (!colIterator.hasNext()) {
                                return;
                            }

                            it = (Integer) colIterator.next();
                        } while (it < rangemodel.getX_start());
                    } while (it > rangemodel.getX_end());

                    record.ison = true;
                    return;
                } else {
                    Iterator rowIterator = selrows.iterator();
                    while (rowIterator.hasNext()) {
                        Integer it = (Integer) rowIterator.next();
                        if (it >= rangemodel.getY_start() && it <= rangemodel.getY_end()) {
                            record.ison = true;
                            break;
                        }
                    }
                }
            });
        });
        return record.ison;
    }

    private void LockOrUnlockSpreadItems(boolean lock) {
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class),
                "report", lock);
    }

    /**
     * The key is cached and the tab switched before loadReport, because loadReport reads the newly
     * selected tab's model.
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        getPageCache().put(TABKEYSELECTED, tabKey);
        switchTab(tabKey);
        loadReport();
    }

    /**
     * checkPermission returns 1 when granted. The check is on the bcm_report_list permission item
     * for the cm application.
     */
    public boolean isHasPerm() {
        int isHasPerm = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                AppMetadataCache.getAppInfo("cm").getId(), "bcm_report_list",
                "4715a0df000000ac");
        return 1 == isHasPerm;
    }

    /**
     * Built lazily from the current tab model, and the filter is applied once per rebuild.
     * resetModel2Null sets it back to null so the next call reloads it.
     */
    @Override
    public SpreadManager getSpreadModel() {
        if (this.spread == null) {
            spread = this.getCurrentTabModel().getSpreadModel();
            this.initSpreadFilter(spread);
        }
        return spread;
    }

    /********************************************************************** 报告页签控制 **********************************************************************/

    protected SheetTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = cacheService.getReportTabInfoManager();
        if (manager == null) {
            manager = new SheetTabManager();
        }

        return manager;
    }

    /**
     * Rebuilds every tab from the postman's pairs. Each tab's name comes from the paper record
     * whose id is the pair's second element. When tabs are not sorted by entity, the record found
     * under querySortPrimaryPK becomes the tab's entity filter. Report list ids are assigned by
     * position, and tabs past the end of that list get none.
     */
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        this.getReportTabInfoManager().releaseAll();
        Map<Object, DynamicObject> names = this.collectSortNameByIds(postman);
        int index = 0;
        for (Pair e : postman.getPairs()) {
            SheetTabInfo tabInfo = new SheetTabInfo(postman.getTabKey(e),
                    names.get(LongUtil.toLong(e.p2)).getString("name"), e.p2, e.p1,
                    this.getLoadReportModelType());
            if (!postman.isSortByEntity()) {
                tabInfo.putFilter("bcm_entitymembertree",
                        convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
            }
            if (postman.getReportListId().size() > index) {
                tabInfo.setReportListId(postman.getReportListId().get(index));
            }
            index++;
            this.getReportTabInfoManager().addReportTabInfo(tabInfo);
        }
        this.cacherReportTabManager();
    }

    /**
     * 根据底稿id获取底稿记录，按id索引
     *
     * @param postman
     * @return
     */
    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap(16);
        if (!postman.getReportListId().isEmpty()) {
            String tmplSelector = "id,name,number";
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_invlimsheetentity",
                    tmplSelector, new QFilter[] { new QFilter("id", "in", postman.getReportListId()) });
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;

    }

    /**
     * Must follow every change to the manager, because each request rebuilds it from the cache.
     */
    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
    }

    /**
     * Reinitialises the spread model, so the tab starts from its stored state rather than a stale
     * in-memory one.
     */
    private void initCurrentTabModel(String tabKey) {
        SheetTabInfo tab = this.getReportTabInfoManager().searchTab(tabKey);
        this.currTabModel = cacheService.getReportTabModel(tab);

        this.currTabModel.reInitSpreadModel();
    }

    /**
     * Reattaches the page cache on every call, because a model taken from the cache does not carry
     * it.
     */
    protected SheetTabModel getCurrentTabModel() {
        if (this.currTabModel == null) {
            this.currTabModel = cacheService.getReportTabModel(this.getCurrentReportTabInfo());
        }
        this.currTabModel.setPageCache(this.getPageCache());

        return this.currTabModel;
    }

    protected SheetTabInfo getCurrentReportTabInfo() {
        return this.getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

    /**
     * Writes the live spread back into the current tab model and caches it. It does nothing when
     * there is no current model, no selected tab or no spread.
     */
    protected void cacheCurrentTabModel() {
        if (this.currTabModel == null) {
            return;
        }
        if (this.getCurrentReportTabInfo() == null || this.getSpreadModel() == null) {
            return;
        }
        this.getCurrentTabModel().setSpreadModel(this.getSpreadModel());

        this.cacheService.cacheReportTabModel(this.getCurrentTabModel());
    }

    /**
     * The outgoing tab's model has to be cached before the selection changes; otherwise its edits
     * are lost or saved under the new tab. After the new model is set up, template and spread are
     * cleared so the getters load the new tab.
     */
    protected void switchTab(String targTabKey) {
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        this.cacheCurrentTabModel();

        this.getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
        // 重新设置当前页签的相关环境变量
        this.initCurrentTabModel(targTabKey);
        this.resetModel2Null();

        this.cacherReportTabManager();
    }

    // 将报表与参数信息分离，页签切换，需要保证获取到最新的数据
    private void resetModel2Null() {
        this.template = null;
        this.spread = null;
    }

    /**
     * Looks up a tab through searchTabByTemplateId with a null id, marks it selected, caches the
     * manager and activates it on the client.
     */
    private void setFirstReportTab2Selected() {
        Object templateId = null;
        SheetTabInfo tab = this.getReportTabInfoManager().searchTabByTemplateId(templateId);
        this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        this.cacherReportTabManager();
        Tab reporttab = this.getControl(REPORT_TAB);
        reporttab.activeTab(tab.getTabKey());
    }

    /**
     * Order matters: the common-filter JSON must exist before tabs are built and loaded, and the
     * visibility flag is what lets isModified report later edits.
     */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        this.resetModel2Null();
        this.collectCommonDimensionInfo(postman);
        this.initReportTabInfoByPostman(postman);
        this.setFirstReportTab2Selected();
        this.contructReportTab();
        this.cacheIsRptTabVisible(true);
    }

    /**
     * Generates the report tab control on the fly, with one closable page per tab in the manager's
     * order and a busy tip shown while data loads.
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList();
        Iterator it = this.getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            SheetTabInfo tab = (SheetTabInfo) it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...", "AbstractMultiSheetPlugin_10",
                "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", Boolean.valueOf(true));
        keys.forEach(key -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
    }

    /**
     * Handles close requests from the tab strip. With a single tab left, the view closes only for
     * the bcm_multireportprocess form. A non-active tab closes directly. The active tab asks to
     * save first when there is a change that may be saved and the user has permission. The tab key
     * is appended after a comma to the callback id so that confirmCallBack can recover it.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if (CMDNAMEKEY.equals(name)) {
            if (this.getReportTabInfoManager().getTabCount() == 1) {
                if ("bcm_multireportprocess".equals(this.getView().getEntityId())) {
                    this.getView().close();
                }
            } else {
                String selectKey = this.getPageCache().get(TABKEYSELECTED);
                if (!key.equals(selectKey)) {
                    this.closeTab(key);
                } else {
                    if (this.needAutoSave() && this.isHasPerm()) {
                        this.showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f", "AbstractMultiSheetPlugin_14",
                                "fi-bcm-formplugin", new Object[0]), String.format("beforeChangeMember_confirmSave_closeTab,%s", key));
                    } else {
                        this.closeTab(key);
                    }

                }
            }
        }
        if (CMDNAMEKEYS.equals(name)) {
            JSONArray keyArray = JSONArray.parseArray(key);
            // Closing every tab at once closes the whole view. Otherwise each listed "id" is
            // closed in turn.
            if (keyArray.size() == this.getReportTabInfoManager().getTabCount()) {
                this.getView().close();
            } else {
                for (Object o : keyArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    String closeKey = jsonObject.getString("id");
                    this.closeTab(closeKey);
                }
            }
        }
    }

    /**
     * Releases the tab from the manager and from the model cache, and re-caches the manager. If
     * getLastTabKey points to a different tab, that tab becomes active before the client closes
     * the page. A null or empty key does nothing.
     */
    private void closeTab(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        SheetTabManager sheetTabManager = this.getReportTabInfoManager();
        sheetTabManager.releaseByKey(key);
        this.cacheService.release(key);
        this.cacheService.cacheReportTabInfoManager(sheetTabManager);
        String lastTabKey = sheetTabManager.getLastTabKey(key);

        if (lastTabKey != null && !lastTabKey.equals(this.getPageCache().get(TABKEYSELECTED))) {
            this.getPageCache().put(TABKEYSELECTED, lastTabKey);
            Tab tab = this.getControl(REPORT_TAB);
            tab.activeTab(lastTabKey);
        }
        this.getView().executeClientCommand("closeTab", new Object[] { key });

    }

    /**
     * 机构，年期间的选择
     */
    protected String getCommonFilterDimensionInfo() {
        if (filterDimensinInfo == null) {
            filterDimensinInfo = getPageCache().get("FilterDimensinInfo");
        }
        return filterDimensinInfo;
    }

    @Override
    public String getModelNumber() {
        return QueryDimensionServiceHelper
                .getModelNumber(LongUtil.toLong(this.getCurrentTabModel().getModelid()));
    }

    /**
     * Uses the "KEY_MODEL_ID" page-cache entry unless it is empty, "0" or "null". In that case it
     * takes the tab model's id and caches it; with no tab model, it returns 0.
     */
    @Override
    public long getModelId() {
        if (modelId == 0) {
            String modelIdStr = getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr) && !"null".equals(modelIdStr)) {
                modelId = Long.parseLong(modelIdStr);
            } else {
                if (getCurrentTabModel() == null)
                    return modelId;
                getPageCache().put("KEY_MODEL_ID", String.valueOf(getCurrentTabModel().getModelid()));
                modelId = LongUtil.toLong(this.getCurrentTabModel().getModelid());
            }
        }
        return modelId;
    }

    /**
     * Writes the entity, scenario, year, currency and period members of the postman into the
     * "FilterDimensinInfo" JSON. The currency is mapped to its member-tree record first. A member
     * that is not found is left out, and its slot is skipped so the other keys keep their
     * positions.
     */
    protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
        DynamicObject dyEntity = this.queryDynamic("bcm_entitymembertree", postman.getEntityPK(null));
        DynamicObject dyScenario = this.queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
        DynamicObject dyYear = this.queryDynamic("bcm_fymembertree", postman.getYearPK());
        DynamicObject dyCurrency = this.fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
        DynamicObject dyPeriod = this.queryDynamic("bcm_periodmembertree", postman.getPeriodPK());
        JSONObject dimInfoMap = new JSONObject();
        int index = 0;
        for (DynamicObject dimObj : Arrays.asList(dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod)) {
            if (dimObj == null) {
                index++;
                continue;
            }
            Map<String, Object> dimItem = new HashMap();
            dimItem.put("name", dimObj.getString("name"));
            dimItem.put("number", dimObj.getString("number"));
            dimItem.put("id", dimObj.getLong("id"));
            dimInfoMap.put(entityNums[index++], dimItem);
        }
        this.getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
    }

    /**
     * Replaces name, number and id of the entry whose key matches, and resets both parsed copies
     * so later reads see the new JSON. A key missing from the JSON is not added, and empty JSON is
     * left as it is.
     */
    protected void changeCommonDimensionInfo(String entity, DynamicObject member) {
        String dimensinInfo = this.getCommonFilterDimensionInfo();
        if (StringUtils.isNotEmpty(dimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(dimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                if (entity.equals(entityNum)) {
                    item.put("name", member.getString("name"));
                    item.put("number", member.getString("number"));
                    item.put("id", member.getLong("id"));
                }
            }
            this.getPageCache().put("FilterDimensinInfo", dims.toJSONString());
            defaultDimInfo = null;
            filterDimensinInfo = null;
        }
    }

    private DynamicObject queryDynamic(String entityNum, Object pk) {
        return QueryServiceHelper.queryOne(entityNum, "id,name,number",
                new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
    }

    protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
        return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
    }

    /**
     * Reloads layout and values for the selected tab behind a loading mask. For style-bearing
     * JSON, the values are merged into the map that reloadReportSchema passed to the client.
     * Otherwise afterLoadReport4WorkPaper runs and the values go out as a separate update. For the
     * root entity, the sheet is locked instead.
     */
    protected void loadReport() {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019...", "AbstractMultiSheetPlugin_10",
                "fi-bcm-formplugin", new Object[0])));
        Map<String, Object> spreadStyle = this.reloadReportSchema();

        if (!this.noEntity()) {
            intWeaveInfo();
            if (Objects.isNull(spreadStyle)) {
                this.afterLoadReport4WorkPaper();
                this.updateClientSpreadValues();
            }
            if (Objects.nonNull(spreadStyle)) {
                this.updateClientSpreadValues(spreadStyle);
            }
        } else {
            SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "report",
                    Collections.singletonList(this.getEffectiveSheet().getSheetName()));
        }
        this.afterLoadReport();
        this.getView().hideLoading();

    }

    /**
     * 设置公共的显示样式，不受模板变化影响，一直保持不变
     */
    protected void setSpreadCommonStyle() {
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report",
                MapInitHelper.ofMap("isHide", Boolean.valueOf(false)));
        SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
        // 隐藏一些右键
        this.hideContextMenuItem();
    }

    /**
     * 报表加载完成后的扩展点
     */
    protected void afterLoadReport() {
    }

    /**
     * 底稿加载后、刷新单元格值前的扩展点
     */
    protected void afterLoadReport4WorkPaper() {
    }

    /**
     * 隐藏一些右键菜单，如过滤，排序，隐藏行列
     */
    private void hideContextMenuItem() {
        List<Map<String, Object>> menuItems = new ArrayList(10);
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.filter,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.valueOf(true)));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report", menuItems);
    }

    /**
     * Does nothing for the root entity. Otherwise, after the base refresh, the paper counts as
     * unmodified.
     */
    @Override
    protected void refreshReport() {
        if (noEntity()){
            return;
        }
        super.refreshReport();
        this.setModified(false);
    }

    /**
     * Reacts to a dimension F7 change. Properties ending in "_id" are skipped. A null new value
     * puts the old member back. A scenario change moves the period to the scenario's first period.
     * A period that is not effective for the organisation is rolled back. A year, period or
     * scenario change reloads the paper matching the new filter and rolls back the JSON when none
     * exists. In every accepted case, the member is remembered on the tab and the report is
     * reloaded.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (this.checkControlKeyPrefix(this.getView(), e.getProperty().getName())
                && !e.getProperty().getName().endsWith("_id")) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String propname = e.getProperty().getName();
            if (member != null) {
                // Marks in the thread cache which property changed during this request.
                ThreadCache.put(propname, propname);
                if ("bcm_scenemembertree".equals(propname)) {
                    // The period is set between beginInit and endInit, in the model's init mode.
                    this.getModel().beginInit();
                    if (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty()) {
                        Long periodid = ((DynamicObjectCollection) member.get("sceneperiod"))
                                .get(0).getDynamicObject("fbasedataid").getLong("id");
                        this.getModel().setValue("bcm_periodmembertree", periodid);
                        this.getView().updateView("bcm_periodmembertree");
                    }
                    this.getModel().endInit();
                }
                boolean result;
                if ("bcm_periodmembertree".equals(propname)) {
                    boolean isEffect = this.checkEffivePeriod();
                    if (!isEffect) {
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        this.getModel().beginInit();
                        this.getModel().setDataChanged(false);
                        this.getModel().getDataEntity().set(e.getProperty().getName(), member);
                        this.getView().updateView("bcm_periodmembertree");
                        this.getModel().endInit();
                        return;
                    }
                }
                if (this.isReportPropertyChanged(propname)) {
                    String oldDimInfo = this.getCommonFilterDimensionInfo();
                    this.changeCommonDimensionInfo(propname, member);
                    // If a paper record exists for the new filter, the old data area is cleared
                    // before reInitModel loads it.
                    if (this.queryReportRecord(this.commonFilterMap(), "id") != null) {
                        this.deleteRank();
                    }
                    // When no paper exists, the previous JSON is restored and the parsed copies
                    // are reset, so the form keeps working on the old filter.
                    result = this.reInitModel();
                    if (!result) {
                        if (StringUtils.isNotEmpty(oldDimInfo)) {
                            this.getPageCache().put("FilterDimensinInfo", oldDimInfo);
                        }
                        defaultDimInfo = null;
                        filterDimensinInfo = null;
                        return;
                    }
                }

                // Remembering the member on the tab comes first, because the tab's filters feed
                // getCurrentReportCommonParam during the reload.
                this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
                if (!isVarDimension(propname)) {
                    this.setDynaFilter2SpreadFilter(member);
                }
                reloadReportSchema();
                intWeaveInfo();
                if (this.noEntity() == false) {
                    afterLoadReport4WorkPaper();
                    this.updateClientSpreadValues();
                }
                if (DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
                    setPageComponentEnable();
                }

            } else {
                member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            }
            this.removeCache("isIgnoreChangeSaved");
        }
        // Runs for every property change, including ones this handler ignores.
        forcePushCache();
    }

    /**
     * Loads the organisations effective in the selected scenario, year and period for this scheme,
     * with currency name and number as extra fields. The period is accepted only when the current
     * organisation is among them.
     */
    private boolean checkEffivePeriod() {
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long yearid = (long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
        long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
        Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(this.getModelId(),
                getSchemeId(), scenarioid, yearid, periodid,
                Pair.onePair((Supplier<String>) () -> "currency.number, currency.name, simplename,",
                        (Function<DynamicObject, Map>) (obj) -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("currency.name", obj.getString("currency.name"));
                    map.put("currency.number", obj.getString("currency.number"));
                    return map;
                }));
        MemberTreeNode currentOrgNode = orgCache.get(this.getCurrentOrgInfo().p1);
        if (currentOrgNode == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6240\u9009\u8d22\u5e74\u671f\u95f4\u672a\u751f\u6548\u3002", "AbstractMultiSheetPlugin_11",
                            "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Wraps the F7 member as the single member of its dimension and swaps it into the spread's
     * page filter.
     */
    private void setDynaFilter2SpreadFilter(DynamicObject member) {
        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        this.getSpreadModel().getFilter().changePageDim(dim);
    }

    protected boolean isFloatRow(String spreadType) {
        return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
    }

    /**
     * 删除表格中的填报数据
     */
    private void deleteRank() {
        Sheet sheet = this.getEffectiveSheet();
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(cells::add);
        if (sheet.getUserObject(START_ROW) == null) {
            return;
        }
        int minRow = (Integer) sheet.getUserObject(START_ROW);
        int maxRow = minRow - 1;
        int minCol = (Integer) sheet.getUserObject(START_COL);
        int maxCol = minCol - 1;
        // Only cells that carry user objects widen the range. If none do, maxRow stays one below
        // the start row, the counts come out as zero, and deleteCellValue's loops do not run.
        for (Cell cell : cells) {
            if (cell.getUserObject().size() == 0) {
                continue;
            }
            maxRow = Math.max(maxRow, cell.getRow());
            maxCol = Math.max(maxCol, cell.getCol());
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(this.getCurrentReportTabInfo()
                .getTemplateId()), "bcm_papertemplate");
        String spreadType = template == null ? "1"
                : template.getString("spreadtype");
        int relaCount = 0;
        if (template != null) {
            relaCount = this.getInvRelasCount(template.getString("invrelationtype"));
        }
        if (!this.isFloatRow(spreadType)) {
            SearchHelper.clearCellsStyle(this.getClientViewProxy(), this.getSpreadKey(), minRow, minCol, maxRow - minRow + 1,
                    2 + relaCount);
            deleteCellValue(minRow, minCol, maxRow - minRow + 1, 2 + relaCount);
        } else {
            SearchHelper.clearCellsStyle(this.getClientViewProxy(), this.getSpreadKey(), minRow, minCol,
                    2 + relaCount, maxCol - minCol + 1);
            deleteCellValue(minRow, minCol, 2 + relaCount, maxCol - minCol + 1);
        }
        sheet.clear();
        cacheSpreadModel(this.getSpreadModel());
    }

    /**
     * Clears an rc-by-cc block starting at (r, c), setting both formulas and values to null in two
     * batched client calls. Example: (5, 2, 2, 3) clears six cells, rows 5 to 6 and columns 2 to
     * 4.
     */
    private void deleteCellValue(int r, int c, int rc, int cc) {
        List<Map<String, Object>> formulaList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        for (int i = 0; i < rc; i++) {
            for (int j = 0; j < cc; j++) {
                Map<String, Object> formula = new HashMap<>();
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), r + i);
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), c + j);
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaList.add(formula);

                updateList.add(packedUpdateCellMap(r + i, c + j, null));
            }
        }
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), this.getSpreadKey(), formulaList);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), updateList);
    }

    /**
     * Finds the paper for the current common filter and points the selected tab at its record and
     * template. It then forces the tab model to reload. The old spread's filter is pruned and
     * carried over to the new model, and the new model and spread replace the current ones and are
     * cached. It returns false with a tip when no paper exists.
     */
    private boolean reInitModel() {
        DynamicObject report = queryReportRecord(this.commonFilterMap(), "id,template.id");
        SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (report == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6761\u4ef6\u4e0b\u4e0d\u5b58\u5728\u62b5\u9500\u5e95\u7a3f\u3002", "AbstractMultiSheetPlugin_12",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        } else {
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
            SheetTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
            this.correctModelFilter();
            tabModel.getSpreadModel().setFilter(this.getSpreadModel().getFilter());
            this.spread = tabModel.getSpreadModel();
            this.currTabModel = tabModel;
            cacheCurrentTabModel();
            this.cacherReportTabManager();
            return true;
        }

    }

    /**
     * 矫正变量维度切换后的过滤维度
     *
     * @return
     */
    private boolean correctModelFilter() {
        List<String> pDims = new ArrayList(16);
        List<String> vDims = new ArrayList(16);
        this.getTemplateModel().getPageDimensionEntries().forEach((v) -> pDims.add(v.getDimension().getNumber()));
        this.getTemplateModel().getPagePropEntries().forEach((v) -> pDims.add(v.getDimension().getNumber()));
        this.getTemplateModel().getViewPointDimensionEntries().forEach((v) -> vDims.add(v.getDimension().getNumber()));
        boolean isVRemove = this.getSpreadModel().getFilter().getViewPointDomain().getDimensions()
                .removeIf((v) -> !vDims.contains(v.getNumber()));
        boolean isPRemove = this.getSpreadModel().getFilter().getPageDomain().getDimensions()
                .removeIf((v) -> !pDims.contains(v.getNumber()));
        return isVRemove && isPRemove;
    }

    /**
     * 年、期间、场景是否发生变化
     *
     * @param propname
     * @return
     */
    private boolean isReportPropertyChanged(String propname) {
        if (!"bcm_fymembertree".equals(propname)) {
            if (!"bcm_periodmembertree".equals(propname)) {
                if (!"bcm_scenemembertree".equals(propname)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 页面维度值转化成 Spread 控件的缓存数据
     *
     * @param member
     * @return
     */
    protected Map<String, Object> convertDyna2Map(DynamicObject member) {
        Map<String, Object> cacheItem = new HashMap();
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));
        if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
            cacheItem.put("isleaf", member.get("isleaf"));
        }
        if (member.getDataEntityType().getProperties().containsKey("parent")) {
            cacheItem.put("parent", member.get("parent"));
        }
        return cacheItem;
    }

    /**
     * 填充单元格值至Client端
     */
    protected void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        this.changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        cacheSpreadModel();
    }

    /**
     * 获取投资关联总数量
     * 
     * @param invRelaType 投资关联类型
     * @return 投资关联总数量 int
     */
    public int getInvRelasCount(String invRelaType) {
        return 0;
    }

    /**
     * 将单元格值写入表格样式数据
     */
    protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
        List<Map<String, Object>> cellValues = this.getEffectiveSheet().createClientValuesConfig();
        this.changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            if (spread == null) {
                spread = spreadStyle;
            }
            Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
                for (Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<>();
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<>();
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    /**
     * 重新加载报表布局
     *
     * @return
     */
    protected Map<String, Object> reloadReportSchema() {
        Map<String, Object> spreadStyle = null;
        String spreadStr = this.getCurrentTabModel().getSpreadJson();
        if (spreadStr.startsWith("base64")) {
            // 转换底稿sheet名称
            spreadStr = updateWorkPaperSheetName(spreadStr);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
            if (sps != null && sps.containsKey("styles")) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", spreadStr);
            }
        }

        this.setSpreadCommonStyle();
        return spreadStyle;
    }

    /**
     * 修改工作底稿的sheet名称，子类可重写
     *
     * @param spreadStr
     * @return
     */
    protected String updateWorkPaperSheetName(String spreadStr) {
        return spreadStr;
    }

    protected void setPageComponentEnable() {
    }

    /**
     * Stores the member on the selected tab and caches the manager, so the choice survives a tab
     * switch.
     */
    protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
        SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        tabInfo.putFilter(k, v);
        this.cacherReportTabManager();
    }

    /**
     * Adds an F7 control for each field named in the ";"-separated "f7MapFields" page-cache entry.
     */
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequenceNoHw);
    }

    /**
     * Fields already on the entity type are skipped, so repeated calls add each field once. A
     * field goes to the main panel under the old layout, when it has a display sequence under the
     * new layout, or when it is the variable dimension; otherwise it goes to the "more" panel.
     */
    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
            DataEntityPropertyCollection props, Map<String, Integer> displaySequenceMap) {
        for (String field : fields) {
            if (props.containsKey(field)) {
                continue;
            }
            if ((displaySequenceMap.containsKey(field) && isNewDisplayStyle())
                    || !isNewDisplayStyle() ||
// new display style
                    isVarDimension(field) // variable dimension
            ) {
                DataEntityUtils.addBasedataF7ToMainEntity(
                        (Container) this.getControl("fieldsetpanelap"), mainEntityType, field,
                        unpackEntityNumber(field), this.getModel(), this.getView());
            } else {
                DataEntityUtils.addBasedataF7ToMainEntity(
                        (Container) this.getControl("morefieldsetpanel"), mainEntityType, field,
                        unpackEntityNumber(field), this.getModel(), this.getView());
            }
        }
    }

    /**
     * All user-defined dimensions share the bcm_userdefinedmembertree entity; other keys are
     * entity numbers already.
     */
    private String unpackEntityNumber(String f7Key) {
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    /**
     * The new layout is recognised by the presence of the morefieldsetpanel control.
     */
    private boolean isNewDisplayStyle() {
        return this.getControl("morefieldsetpanel") != null;
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
    }

    /**
     * Hands out a clone so that F7 properties added by bindCtrlMapping go to this form's copy
     * rather than the original type object.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    /**
     * Toggles the extra dimension panel and its buttons, and caches the state as
     * "has_display_more".
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
        case SHOW_MORE:
            this.getView().setVisible(true, "morefieldsetpanel", SHOW_LESS);
            this.getView().setVisible(false, SHOW_MORE);
            cacheTrueOrFalseFlag("has_display_more", true);
            break;
        case SHOW_LESS:
            this.getView().setVisible(false, "morefieldsetpanel", SHOW_LESS);
            this.getView().setVisible(true, SHOW_MORE);
            cacheTrueOrFalseFlag("has_display_more", false);
            break;
        default:
        }
    }

    /**
     * Export uses the tab model's name as the file name and logs a successful export. Close asks
     * for confirmation only when there are changes and the template record still exists.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        case "query_export":
            Map<String, Object> map = new HashMap();
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), this.getCurrentTabModel().getName());
            SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "report", map);
            OpNameMultiLangEnumBridge opName = OpNameMultiLangEnumBridge
                    .genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), "export");
            this.writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName());
            break;
        case "btn_close":
            if (this.isModified() && QueryServiceHelper.exists("bcm_papertemplate",
                    new QFBuilder("id", "=", LongUtil.toLong(this.getCurrentReportTabInfo().getTemplateId())).toArray())) {
                this.showConfirm(ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u53d1\u751f\u53d8\u5316,\u662f\u5426\u653e\u5f03\u4fee\u6539\u5e76\u9000\u51fa\uff1f", "AbstractMultiSheetPlugin_36",
                        "fi-bcm-formplugin", new Object[0]), CALLBACK_EXIT_CONFIRM);
            } else {
                this.getView().close();
            }
            break;
        default:
            break;
        }

    }

    /**
     * A float status of true is cleared and the tab model cached before saving. The save itself
     * finishes later, in actionSaveSpreadJson, once the client returns its JSON.
     */
    protected void saveOp() {
        Boolean floatStaus = (Boolean) this.getEffectiveSheet().getUserObject("floatStaus");
        if (floatStaus != null && floatStaus == true) {
            this.setFloatStaus(null);
            this.cacheCurrentTabModel();
        }
        removeSpreadClientFormula();
        syncDataAndSave();
        setRefreshListFlag();
        this.setReportStausBar(null);
        this.hideNoDataRow();
    }

    protected abstract void removeSpreadClientFormula();

    /**
     * Stored as a sheet user object, so it is saved and cached with the spread model.
     */
    protected void setFloatStaus(Object o) {
        this.getEffectiveSheet().putUserObject("floatStaus", o);
    }

    /**
     * Returns false here.
     */
    protected boolean saveCheck() {
        return false;
    }

    public void setRefreshListFlag() {
        cacheTrueOrFalseFlag("refresh_list", true);
    }

    protected void cacheIsRptTabVisible(Boolean isVisible) {
        this.getPageCache().put(ISVISIBLE_RPT_TAB, isVisible.toString());
    }

    /**
     * The callback id comes back unchanged in confirmCallBack's MessageBoxClosedEvent.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * With unsaved changes, this asks first; the refresh then happens in confirmCallBack.
     * Otherwise it refreshes, pushes values and reapplies row hiding at once.
     */
    protected void refresh() {
        if (this.isModified()) {
            this.showConfirm(ResManager.loadKDString("\u6570\u636e\u53d1\u751f\u4e86\u53d8\u5316\uff0c\u662f\u5426\u5237\u65b0\uff1f", "AbstractMultiSheetPlugin_37",
                    "fi-bcm-formplugin", new Object[0]), CALLBACK_REFRESH_CONFIRM);
        } else {
            this.refreshReport();
            this.updateClientSpreadValues();
            this.hideNoDataRow();
        }
    }

    /**
     * isVisible is the "btn_shownodatarow" page-cache flag. When it is set and the licence is V6
     * or later, every row and column is unhidden in one range call. Otherwise the empty rows or
     * columns are collected and their visibility set to the flag's value, which hides them when it
     * is off.
     */
    protected void hideNoDataRow() {
        boolean isVisible = this.isBtnKeyShow("btn_shownodatarow");
        if (isVisible && !BcmLicenceControl.lessThanV6()) {
            // new Hide
            SpreadClientInvoker.invokeHideRow(this.getClientViewProxy(), this.getSpreadKey(),
                    SpreadEasyInvoker.packHideMap(0, this.getEffectiveSheet().getMaxRowCount()), false);
            SpreadClientInvoker.invokeHideCol(this.getClientViewProxy(), this.getSpreadKey(),
                    SpreadEasyInvoker.packHideMap(0, this.getEffectiveSheet().getMaxColumnCount()), false);
        }else {
            // hide
            Set<Integer> hideRow = new HashSet<>(this.getEffectiveSheet().getMaxRowHeaderSize());
            Set<Integer> hideCol = new HashSet<>(this.getEffectiveSheet().getMaxColHeaderSize());
            this.collectNoDataRowOrCol(hideRow, hideCol, isVisible);
            if (!hideCol.isEmpty()) {
                int[] col = hideCol.stream().mapToInt(Number::intValue).toArray();// 集合转数组
                SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), this.getSpreadKey(), col, isVisible);
            }

            if (!hideRow.isEmpty()) {
                int[] row = hideRow.stream().mapToInt(Number::intValue).toArray();// 集合转数组
                SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), this.getSpreadKey(), row, isVisible);
            }
        }
    }

    /**
     * 收集无数据的行列
     *
     * @param hideRow 隐藏行集合
     * @param hideCol 隐藏列集合
     * @param isVisible 行列显示
     */
    public void collectNoDataRowOrCol(Set<Integer> hideRow, Set<Integer> hideCol, boolean isVisible) {
        Set<Integer> noHideRow = new HashSet(16);// 非空取反集合
        Set<Integer> noHideCol = new HashSet(16);
        String spreadType = InvElimPaperGenerateService.getSpreadType(this.getEffectiveSheet(),
                this.getTemplateModel().getId());
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(
                this.getEffectiveSheet(), spreadType);
        boolean isFloatRow = invPaperSheetIteratorService.isFloatRow();
        invPaperSheetIteratorService.iterationValueCellAxis((rltObj, orgObj, shareholderObj, investedObj, accObj, valueObj) -> {
            Cell rltCell = rltObj;
            Cell orgCell = orgObj;
            Cell shareholderCell = shareholderObj;
            Cell investedCell = investedObj;
            Cell accCell = accObj;
            Cell valueCell = valueObj;
            String shareholder = (String) shareholderCell.getUserObject("number", "");
            String investOrg = (String) investedCell.getUserObject("number", "");
            String unitOrg = (String) orgCell.getUserObject("number", "");
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String accountNumber = (String) accCell.getUserObject("number", "");
            if (AdjustOperationHelper.isEmptyValue(shareholder) || AdjustOperationHelper.isEmptyValue(investOrg)
                    || AdjustOperationHelper.isEmptyValue(accountNumber) || AdjustOperationHelper.isEmptyValue(categorized) || AdjustOperationHelper.isEmptyValue(unitOrg)) {
                return;
            }
            if (!isVisible && !AdjustOperationHelper.isEmptyValue(valueCell.getValue())) {
                noHideRow.add(valueCell.getRow());
                noHideCol.add(valueCell.getCol());
            } else {
                hideRow.add(valueCell.getRow());
                hideCol.add(valueCell.getCol());
            }
        });
        if (!isVisible) {
            if (isFloatRow) {// 行浮动，需要显示所有行
                hideRow.clear();
                hideCol.removeAll(noHideCol);
            } else {
                hideRow.removeAll(noHideRow);
                hideCol.clear();
            }
        }
    }

    /**
     * The button flag is set when the model parameter isInvestHideNoDataRow is off.
     */
    protected void initBtnKeyShowStyle() {
        this.setBtnKeyShow("btn_shownodatarow", !ConfigServiceHelper.getBoolParam(this.getModelId(), "isInvestHideNoDataRow"));
    }

    /**
     * The flag is "1" or absent, and the button text changes with it.
     */
    protected void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            getPageCache().remove(btnKey);
        }
        this.setBtnKeyShowName(btnKey, isShow);
    }

    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        String btnName = "";
        if ("btn_shownodatarow".equals(btnKey)) {
            btnName += btnKeyShow ? ResManager.loadKDString("\u9690\u85cf\u65e0\u6570\u636e\u884c", "InvLimSheetPlugin_48",
                    "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("\u663e\u793a\u65e0\u6570\u636e\u884c", "InvLimSheetPlugin_47", "fi-bcm-formplugin", new Object[0]);
        }
        this.getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text", new LocaleString(btnName)));
    }

    protected boolean isBtnKeyShow(String btnKey) {
        return "1".equals(getPageCache().get(btnKey));
    }

    /**
     * True only when model parameter CM012 is on and the period status check for the current
     * organisation, scenario, year and period returns false.
     */
    public boolean checkPeriodCanNotSave() {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
        String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long yearid = (long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
        long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
        return isEnable && !isOpen;
    }

    /**
     * Hook to rebuild row data after a refresh. It is empty here.
     */
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
    }

    /**
     * Routes every Yes/No dialog by callback id. A Yes on an id in checkPeriodList stops when the
     * period check fails. A No answer falls through to its own branch.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // 期间已关闭或未开启时不再继续处理
        if (checkPeriodList.contains(callBackId) && e.getResult().equals(MessageBoxResult.Yes) && this.checkPeriod()) {
            return;
        } else if (CALLBACK_CHANGE_CONFIRM.equals(callBackId)) {
            boolean isClearChangeStatus = false;
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.doSave();
                isClearChangeStatus = true;
            }
            // When the page is closing and the user declined to save, the cells are marked
            // unchanged before closing so no further prompt follows.
            if (this.isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
                this.updateCellValIsNotChangedState();
                this.getView().close();
            }
        } else if (CALLBACK_REFRESH_CONFIRM.equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.getCurrentTabModel().reInitSpreadModel();
                this.loadReport();
                this.buildRowData(this.getCurrentTabModel(), this.getSpreadModel());
                this.clearDeleteListCache();
                this.setModified(false);
            }
        } else if (CALLBACK_EXIT_CONFIRM.equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().close();
            }
        } else if (CALLBACK_CONFIRM_SAVE_CONFIRM.equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.doSave();
            } else {
                // 不保存数据，设置忽略变更保存的标志
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
            this.setModified(false);
            // "f7closeValue" holds a serialized pair of property name and two values. The pair's
            // first value is applied after a Yes and its second after a No, and the entry is then
            // removed.
            String serStr = this.getPageCache().get("f7closeValue");
            if (serStr != null && !serStr.isEmpty()) {
                Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getModel().setValue(old2NewV.p1, old2NewV.p2.p1);
                } else {
                    this.getModel().setValue(old2NewV.p1, old2NewV.p2.p2);
                }
                this.getPageCache().remove("f7closeValue");
            }
            this.clearDeleteListCache();
        } else if (callBackId.startsWith(CALLBACK_CLOSE_TAB_CONFIRM)) {
            // The tab key follows the comma added by customEvent. After a Yes, the close happens
            // in afterSaveReportData; after a No, the tab closes at once with changes discarded.
            String key = callBackId.split(",")[1];
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (this.checkPeriod()) {
                    return;
                }
                this.getPageCache().put(CLOSESIGNCACHEKEY, "true");
                this.getPageCache().put(CLOSECACHEKEY, key);
                this.doSave();
            } else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                this.setModified(false);
                this.clearDeleteListCache();
                this.closeTab(key);
            }
        }

    }

    protected abstract void doSave();

    protected abstract void saveClick();

    protected abstract void clearDeleteListCache();

    /**
     * Returns true, after showing a tip, when the current organisation's data period blocks
     * saving. Callers stop on true.
     */
    public boolean checkPeriod() {
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")
                && this.checkPeriodCanNotSave()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u3002",
                            "AbstractMultiSheetPlugin_16",
                            "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 判断当前填报单元是否已报完成或已提交
     * 
     * @return boolean
     */
    public boolean isCommitOrCompleteForReport() {
        SheetTabInfo reportTabInfo = this.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        if (reportId == null || reportId.equals(0L)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(reportId));
        filter.and("reportstatus", "in",
                Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
        return QueryServiceHelper.exists("bcm_reportentity", filter.toArray());
    }

    /**
     * Asks the client for its spread JSON. The client answers through "invokeAction", which calls
     * actionSaveSpreadJson. "fromCopy" is removed from the sheet first.
     */
    public void invokeSaveSpreadJsonEvent() {
        this.getEffectiveSheet().getUserObject().remove("fromCopy");
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Get json by maybe postback, must implements this action method!!!
     *
     * @param spreadJson
     */
    public void actionSaveSpreadJson(String spreadJson) {
        DynamicObject record = QueryServiceHelper.queryOne("bcm_invlimsheetentity",
                "id,creator,createtime,spreadjson", new QFilter[] { (new QFilter("id", "=",
                LongUtil.toLong(this.getCurrentReportTabInfo().getReportId()))) });
        //metrics
        long start = System.currentTimeMillis();
        try {
            this.saveReportRecord(spreadJson, record);
            this.afterSaveReportData();
            if (this.isTrueFlagInCache("isClosePageConfirm")) {
                this.getView().close();
                this.getPageCache().remove("isClosePageConfirm");
            }
            /*
             * 日志: 写入当前 操作数据
             */
            String action = ResManager.loadKDString("\u4fdd\u5b58", "AbstractMultiSheetPlugin_24", "fi-bcm-formplugin",
                    new Object[0]);
            this.writeLog(action, String.format(
                    ResManager.loadKDString("\u6743\u76ca\u5e95\u7a3f%s\u6210\u529f\u3002", "AbstractMultiSheetPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    action));
            if (this.isNotifyFlag()) {
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("\u6743\u76ca\u5e95\u7a3f%s\u6210\u529f\u3002", "AbstractMultiSheetPlugin_19",
                                        "fi-bcm-formplugin", new Object[0]),
                                action));
            }
        } finally {
            this.getView().hideLoading();
            Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
            String yearNumber = (String) numberMap.get(DimTypesEnum.YEAR);
            String periodNumber = (String) numberMap.get(DimTypesEnum.PERIOD);
            String scenarioNumber = (String) numberMap.get(DimTypesEnum.SCENARIO);
            String entityNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
            BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.INV_WORK_PAPER_SAVE, ImmutableMap.of("modelId",this.getModelId() + "",
                            "Entity", entityNumber,
                            "sceneId", scenarioNumber,
                            "year", yearNumber,
                            "PERIOD", periodNumber),
                    System.currentTimeMillis() - start);
        }

    }

    private void updateCellValIsNotChangedState() {
        SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
        this.cacheSpreadModel();
    }

    /**
     * The mask is hidden in actionSaveSpreadJson, which runs after the client answers.
     */
    protected void syncDataAndSave() {
        // 保存前立即同步一次
        this.invokeSaveSpreadJsonEvent();
        this.getView()
                .showLoading(new LocaleString(
                        ResManager.loadKDString("\u5904\u7406\u4e2d...", "AbstractMultiSheetPlugin_26", "fi-bcm-formplugin", new Object[0])));
    }

    /**
     * 保存底稿记录
     *
     * @param spreadJson 上传的json
     * @param record
     */
    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return this.saveReportRecord(spreadJson, record, true);
    }

    /**
     * Uses the given record or one found by common filter. It reloads the full entity, or creates
     * a new one when none exists, and saves it. The value push, tab list fields, report id, status
     * bar and cached tab model are then updated so the tab reflects the stored state.
     */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        Map<String, Long> filterMap = this.commonFilterMap();
        record = record == null ? this.queryReportRecord(filterMap) : record;
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        record = record == null ? ORM.create().newDynamicObject("bcm_invlimsheetentity")
                : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_invlimsheetentity");
        this.fillValue2Record(record, filterMap, isExists, spreadJson);
        Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });
        this.setModified(false);
        this.updateClientSpreadValues();

        this.getCurrentReportTabInfo().setReportListModifier(this.getUserId());
        this.getCurrentReportTabInfo().setReportListModifytime(this.getCurrentSysTime());
        this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
        this.getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
        
        this.getCurrentReportTabInfo().setReportId(record.getString("id"));
        this.cacherReportTabManager();
        // 更新状态
        this.setReportStausBar(null);
        this.getCurrentTabModel().setSpreadJson(spreadJson, this.getSpreadModel());
        this.cacheCurrentTabModel();
        return result;
    }

    /**
     * The entity column holds a base member id. An entity filter on the tab overrides the common
     * one. The spread filter is removed during serialisation so "data" excludes it, then restored.
     * An auto-created paper turns into a stored one unless "isCalculate" is set, and that flag is
     * dropped on every save. Creator fields are set only on new records.
     */
    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists,
            String spreadJson) {
        // 预保存entity.id
        filterMap.entrySet().forEach(e -> {
            if ("bcm_entitymembertree".equals(e.getKey())) {
                record.set(this.getPropertyName(e.getKey()),
                        getEntityBaseMemberId(this.getFilterVal(e.getKey(), filterMap)));
            }
        });
        this.handleEntityFilter(filterMap).ifPresent(
                e -> record.set(this.getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue())));

        record.set("modifier", this.getUserId());
        record.set("modifytime", this.getCurrentSysTime());
        record.set("model", this.getModelId());
        record.set("spreadjson", spreadJson);
        FilterView fv = this.getSpreadModel().getFilter();
        // 选择性序列化，过滤视图
        this.getSpreadModel().setFilter(null);
        this.getEffectiveSheet().getUserObject().remove("fromCopy");
        record.set("data", JsonSerializerUtil.toJson(this.getSpreadModel()));
        // 还原过滤视图
        this.getSpreadModel().setFilter(fv);
        String from = (String) record.get("from");
        if (StringUtils.isEmpty(this.getPageCache().get("isCalculate"))) {
            if (!(StringUtils.isBlank(from)) && from.equals(SheetStatusEnum.AUTO.status())) {
                record.set("from", SheetStatusEnum.STORAGE.status());
            }
        }
        this.getPageCache().remove("isCalculate");
        if (!isExists) {
            record.set("creator", this.getUserId());
            record.set("createtime", this.getCurrentSysTime());
        }
    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        return queryReportRecord(filterMap, null);
    }

    /**
     * query report record
     *
     * @param filterMap
     * @param select
     * @return
     */
    private DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        if (null == this.getCurrentReportTabInfo().getReportId()) {
            return null;
        }
        // 当前底稿记录，用其编码限定查询结果
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(this.getCurrentReportTabInfo().getReportId(),
                "bcm_invlimsheetentity");
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo() == null || this.noEntity()) {
            return null;
        }
        QFBuilder qf = new QFBuilder();
        filterMap.entrySet().forEach(e -> {
            if (!"bcm_entitymembertree".equals(e.getKey())) {
                qf.add(this.getPropertyName(e.getKey()), "=", this.getFilterVal(e.getKey(), filterMap));
            } else {
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(this.getCurModelNumber(), "Entity",LongUtil.toLong( this.getFilterVal(e.getKey(), filterMap)));
                qf.add("entity.number", "=", orgNode.getNumber());
            }
        });
        this.handleEntityFilter(filterMap).ifPresent(
                e -> qf.add(this.getPropertyName("bcm_entitymembertree"), "=",
                getEntityBaseMemberId(e.getValue())));
        qf.add("model", "=", this.getModelId());
        qf.add("number", "=", draft.getString("number"));

        return QueryServiceHelper.queryOne("bcm_invlimsheetentity",
                StringUtils.isEmpty(select) ? "spreadjson,data,model,from,name,id" : select, qf.toArray());

    }

    /**
     * 获取当前视图的维度信息，按指定字段返回；按名称取时组织名称取生效版本
     *
     * @return
     */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap();
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()),
                    this.getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });

        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo()
                    .getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
        }
        if ("name".equals(filtField) && commonParam.containsKey(DimTypesEnum.ENTITY)) {
            // 如果名称，需要转化组织的版本号
            Long orgId = getYearOrPeriodBySign("bcm_entitymembertree", filterMap);
            Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
            Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
            String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, this.getModelId(), yearId, periodId);
            commonParam.put(DimTypesEnum.ENTITY, orgName);
        }
        return commonParam;
    }

    /**
     * 获取年或期间的id，优先取当前页签上的维度值，否则取公用维度值
     *
     * @param sign
     * @return
     */
    private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        SheetTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            return parentCommonFilterMap.get(sign);
        }
        return (Long) filterVal.get("id");
    }

    /**
     * 获取当前视图的维度信息，以维度编码为键，按指定字段返回
     *
     * @return
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Object> commonParam = new HashMap();
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()).getNumber(),
                    this.getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });

        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo()
                    .getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }

    /**
     * 获取当前视图的维度信息，(id,number)形式返回
     */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap();
        filterMap.entrySet().forEach(e -> {
            Pair pair = commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()).getNumber(), Pair.onePair(
                            (Long) this.getDimNumberFromDynamic(e.getKey(), () -> "id"),
                            (String) this.getDimNumberFromDynamic(e.getKey(), () -> "number")));
        });
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo()
                    .getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }

    /**
     * Tries, in order: the field on the form's F7 object, a query by the form's "_id" value, and
     * the common-filter JSON entry. Example: for "number" on a dimension the form lacks, the JSON
     * entry's number is returned.
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        Object val = (this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && this.getModel().getDataEntity().getDynamicObject(ctrlKey) != null)
                        ? this.getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get())
                        : null;
        if (val == null) {
            if (this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = this.queryDynamic(ctrlKey, this.getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }

    /**
     * When the JSON entry lacks the field, it is read by a query on the entity using the entry's
     * id. Keys with no entry yield null.
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                if (item.get(s.get()) == null) {
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(),
                            new QFilter[] { new QFilter("id", "=", item.get("id")) }).get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    /**
     * Parsed form of the common-filter JSON. It is reset to null together with filterDimensinInfo
     * whenever the JSON changes.
     */
    private JSONObject defaultDimInfo;

    private JSONObject getDefaultDimJsonObject() {
        if (defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }

    /**
     * Keys outside these six return null.
     */
    private DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
        case "bcm_entitymembertree":
            type = DimTypesEnum.ENTITY;
            break;
        case "bcm_fymembertree":
            type = DimTypesEnum.YEAR;
            break;
        case "bcm_periodmembertree":
            type = DimTypesEnum.PERIOD;
            break;
        case "bcm_scenemembertree":
            type = DimTypesEnum.SCENARIO;
            break;
        case "bcm_currencymembertree":
            type = DimTypesEnum.CURRENCY;
            break;
        case "bcm_eb_versionmembertree":
            type = DimTypesEnum.VERSION;
        }
        return type;
    }

    /**
     * 计算机构的过滤条件
     *
     * @param filterMap
     * @return
     */
    private Optional<QFilter> handleEntityFilter(Map<String, Long> filterMap) {
        QFilter entityFilter = null;
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo()
                    .getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(this.getPropertyName("bcm_entitymembertree"), "=",
                    map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    /**
     * 通过过滤条件获取默认的值，币种为EC/DC时换算为实际币种
     *
     * @param key
     * @param filterMap
     * @return
     */
    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        if ("bcm_currencymembertree".equals(key)) {
            if (this.isForConvert) {
                return filterMap.get(key);
            }

            Object currency = this.getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.CURRENCY);
            if (CurrencyEnum.EC.getNumber().equals(currency)) {

                Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId((long) orgId,
                        Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                        Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return currencyDynaObj.getLong("id");
            } else {

                String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(),
                        DimTypesEnum.PROCESS.getNumber());
                if (CurrencyEnum.DC.getNumber().equals(currency)) {
                    if (process != null) {
                        String cuDim = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelNumber(),
                                (long) this.getRealOrgInfo().p1, process, CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                        long curId = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), cuDim).getId();
                        return curId;
                    } else {
                        return MemberReader
                                .findCurrencyMemberByNum(this.getModelNumber(),
                                        MemberReader.findEntityMemberById(this.getModelNumber(),
                                                (long) this.getRealOrgInfo().p1).getCurrency())
                                .getId();
                    }
                }
            }
        }
        return this.getModel().getDataEntityType().getProperties().containsKey(key)
                ? this.getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }

    /**
     * 获取维度控件对应的底稿属性名
     *
     * @param key
     * @return
     */
    private String getPropertyName(String key) {
        String propName = null;
        switch (key) {
        case "bcm_entitymembertree":
            propName = "entity";
            break;
        case "bcm_fymembertree":
            propName = "year";
            break;
        case "bcm_periodmembertree":
            propName = "period";
            break;
        case "bcm_scenemembertree":
            propName = "scenario";
            break;
        case "bcm_currencymembertree":
            propName = "currency";
            break;
        case "bcm_eb_versionmembertree":
            propName = "version";
        }
        return propName;
    }

    /**
     * 公用的维度数据，取自人工选择的过的维度值，主要用于实体，年，期间，币种，场景
     *
     * @return
     */
    protected Map<String, Long> commonFilterMap() {
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>();
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                filterMap.put(entityNum, item.getLong("id"));
                if ("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }
        if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            Recorder<Object> r = new Recorder(null);
            this.handleEntityFilter(filterMap).ifPresent(f -> r.setRecord(f.getValue()));
            orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();

            DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId(orgId,
                    filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree"));
            if (currencyDynaObj != null) {
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }

        }
        return filterMap;
    }

    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    /********************************************************************** 报告页签控制 **********************************************************************/

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        Map<Object, DynamicObject> names = this.collectSortNameByIds(postman);
        // 最终选择的页签
        List<String> newTabSelKey = new ArrayList(1);

        postman.getPairs().forEach(e -> {
            SheetTabInfo tabInfo = new SheetTabInfo(postman.getTabKey(e),
                    names.get(LongUtil.toLong(e.p2)).getString("name"), e.p2,
                    postman.getTemplatePK(e), this.getLoadReportModelType());
            if (!postman.isSortByEntity()) {
                // 将组织缓存到页签上
                if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
                    if (this.getFormCustomParam("org") != null) {
                        DynamicObject org = BusinessDataServiceHelper
                                .loadSingleFromCache(Long.valueOf(this.getFormCustomParam("org").toString()),
                                        "bcm_entitymembertree", "id,name,number,isleaf");
                        tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
                    }
                } else {
                    tabInfo.putFilter("bcm_entitymembertree",
                            convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
                }
            }
            boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        // 缓存当前变更的状态
        this.cacherReportTabManager();
        if (!newTabSelKey.isEmpty()) {
            this.contructReportTab();
            Tab reporttab = this.getControl(REPORT_TAB);
            reporttab.activeTab(newTabSelKey.get(0));
        }
        if (this.getReportTabInfoManager().getTabCount() == 1) {
            this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            this.cacheCurrentTabModel();
            this.cacherReportTabManager();
        }
        forcePushCache();

    }

    /**
     * Matches by tab name, not key, and activates the first match. An unknown name does nothing.
     */
    @Override
    public void activeReportTab(String tab) {

        SheetTabManager sheetTabManager = this.getReportTabInfoManager();
        List<SheetTabInfo> tabsInfo = sheetTabManager.getTabs();

        for (SheetTabInfo tabInfo : tabsInfo) {
            if (tab.equals(tabInfo.getTabName())) {
                Tab reportTab = this.getControl(REPORT_TAB);
                reportTab.activeTab(tabInfo.getTabKey());
                break;
            }
        }

    }

    protected SheetModelTypeEnum getLoadReportModelType() {
        return SheetModelTypeEnum.REPORT;
    }

    /**
     * Save is offered only for modified papers that may still be edited, whose data flow is not
     * submitted and whose report is neither complete nor committed.
     */
    private boolean needAutoSave() {
        // 修改状态 ，才做保存数据
        boolean isModified = this.isModified();
        if (!isModified) {
            return false;
        }
        return this.checkCSTECanEdit() && !this.checkECSubmitStatus() && !this.isCommitOrCompleteForReport();
    }

    /**
     * 检查对应报表是否未提交，可编辑
     */
    private boolean checkCSTECanEdit() {
        if (isCSTE()) {
            Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
            if (!pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
                    || !pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
                return true;
            }
            QFilter model = new QFilter("model", "=", this.getModelId());
            QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
            QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
            QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
            QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
            QFilter currency = new QFilter("currency", "=",
                    pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
            QFilter temfilter = new QFilter("template", "=", this.getTemplateModel().getId());
            QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
            DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                    new QFilter[] { org, scenario, year, period, currency, model, temfilter, type });

            return dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        }
        return true;
    }

    /**
     * 检查当前操作是否改变了值
     */
    protected boolean isModified() {
        return this.isTrueFlagInCache(ISVISIBLE_RPT_TAB) && this.isTrueFlagInCache(IS_MODIFY) && !noEntity();
    }

    /**
     * 记录当前的操作值 0 false 1 true
     *
     * @param isModified
     */
    protected void setModified(boolean isModified) {
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    /**
     * 获取保存成功是否提示的标志
     *
     */
    protected boolean isNotifyFlag() {
        return this.isTrueFlagInCache("afsa_cmp");
    }

    /**
     * 设置状态
     *
     * @param isNotifyFlag
     */
    protected void setNotifyFlag(boolean isNotifyFlag) {
        cacheTrueOrFalseFlag("afsa_cmp", isNotifyFlag);
    }

    /**
     * 填充编制信息（单位、日期、币种）单元格
     */
    private void intWeaveInfo() {
        this.getPageCache().remove("positionOfUnit");
        this.getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = this.getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = this.getCurrentReportCommonParam("name");
        sheet.iteratorCells(cell -> {
            if (cell != null) {
                String formlua = cell.getFormula();
                if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
                    String cellvalue = null;
                    if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                        String ss = formlua.substring(5, formlua.length() - 1);
                        cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);
                    } else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                        String ss = formlua.substring(5, formlua.length() - 1);
                        cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
                    } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        String ss = formlua.substring(9, formlua.length() - 1);
                        String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                        if (ResManager.loadKDString("\u9ed8\u8ba4\u5e01", "AbstractMultiSheetPlugin_27", "fi-bcm-formplugin",
                                new Object[0]).equals(curname)) {
                            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                            DynamicObject cur = this.getCurrencyDynaObjByOrgId(
                                    Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
                                    Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                                    Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                            if (cur != null)
                                curname = cur.getString("name");
                        }
                        if (ResManager.loadKDString("\u4eba\u6c11\u5e01", "AbstractMultiSheetPlugin_28", "fi-bcm-formplugin",
                                new Object[0]).equals(curname)) {
                            curname = ResManager.loadKDString("\u5143", "AbstractMultiSheetPlugin_29", "fi-bcm-formplugin",
                                    new Object[0]);
                        }
                        cellvalue = ss + " " + curname;

                        getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                    }
                    if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                        cell.setChangeVal(true);
                        cell.setValue(cellvalue);
                    }
                }

            }
        });
    }

    @Override
    public void spreadF7Click(int row, int col) {
    }

    /**
     * Sends updates to the "report" spread.
     */
    @Override
    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
    }

    /**
     * Resolves id and number with two separate common-parameter lookups, so both reflect the tab's
     * entity filter.
     */
    @Override
    protected Pair<Long, String> getCurrentOrgInfo() {
        // 公用的维度数据，取自人工选择的过的维度值
        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam(NUMBER);
        return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
                numbers.get(DimTypesEnum.ENTITY).toString());
    }

    /**
     * 取得当前组织的id集合
     *
     * @return
     */
    @Override
    public Set<Long> unionPermEntityIds() {
        Set<Long> entityIds = new HashSet<>();
        Pair<Long, String> currentOrgInfo = this.getCurrentOrgInfo();
        entityIds.add(currentOrgInfo.p1);
        return entityIds;
    }

    @Override
    protected void checkDimensionMembers() {
    }

    /**
     * Seeds "dataunit" with 0 when missing. Later casts of that user object rely on this.
     */
    private int getReportUnitInfo() {
        Sheet activeSheet = this.getEffectiveSheet();
        if (activeSheet.getUserObject("dataunit") == null) {
            activeSheet.putUserObject("dataunit", 0);
            return 0;
        }
        return (Integer) activeSheet.getUserObject("dataunit");
    }

    /**
     * Divides numeric default-type values in place by ten to the report unit; unit 0 leaves the
     * list as it is. Example with unit 4: 25000 becomes 2.5. Strings are parsed, and other values
     * must be BigDecimal.
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = this.getEffectiveSheet();
        int unitSize = this.getReportUnitInfo();
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");
            int row = (Integer) cellData.get("r");
            int col = (Integer) cellData.get("c");
            Cell cell = activeSheet.getCell(row, col);
            if (value == null || getCellDataType(cell) != DataTypeEnum.DEFAULT) {
                continue;
            }

            if (!StringUtil.checkNumber(value.toString())) {
                continue;
            }

            if (value instanceof String) {
                cellData.put("v", new BigDecimal(value.toString()).divide(unit));
            } else {
                cellData.put("v", ((BigDecimal) value).divide(unit));
            }

        }
    }

    /**
     * Currency is folded into default. Any data-area type other than default, proportion,
     * non-currency and enumeration becomes text, and the cell's value is turned into a string as a
     * side effect. Cells outside the data area are text.
     */
    protected DataTypeEnum getCellDataType(Cell cell) {
        if (cell.isMdDataDomain()) {
            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(this.getModelId(), cell, this.getPageCache(),
                    this.getSpreadModel(), new HashMap<>());
            if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                return DataTypeEnum.DEFAULT;
            } else if (DataTypeEnum.PROPORTION == dataType) {
                return DataTypeEnum.PROPORTION;
            } else if (DataTypeEnum.UNCURRENCY == dataType) {
                return DataTypeEnum.UNCURRENCY;
            } else if (DataTypeEnum.ENUMTP == dataType) {
                return DataTypeEnum.ENUMTP;
            } else {
                Object value = cell.getValue();
                if (value != null) {
                    cell.setValue(String.valueOf(value));
                }
                return DataTypeEnum.TXT;
            }
        } else {
            return DataTypeEnum.TXT;
        }
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.createConvertInfoFromEntity());

        return sb.toString();
    }

    /**
     * Builds "orgNumber(ownCurrency->parentCurrency)" for the status bar. Organisations below
     * level 3 get an empty string. A missing own currency raises KDBizException.
     */
    private String createConvertInfoFromEntity() {
        Map<String, Object> map = this.getCurrentReportCommonParam4StringKey("id");
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        DynamicObject org = this.getRealOrg();
        long orgId = org.getLong("id");
        if (org.getInt("level") < 3) {
            return sb.toString();
        }
        DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        KDAssert.assertTrue(before != null,
                () -> new KDBizException(String.format(ResManager.loadKDString("\u6210\u5458\u7ec4\u7ec7%1$s\u5728\u5f53\u524d\u8d22\u5e74\u671f\u95f4\u7684\u9ed8\u8ba4\u5e01\u79cd\u5b58\u5728\u95ee\u9898\uff0c\u8bf7\u68c0\u67e5\u3002", "AbstractMultiSheetPlugin_39",
                        "fi-bcm-formplugin", new Object[0]), org.getString("number"))));

        IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId, this.getModelId());
        sb.append(org.getString("number")).append('(')
        // 组织自身币种
        .append(before.getString("name")).append("->")
        // 获取其父节点.币种
        .append(cyNode.getName()).append(')');
        return sb.toString();
    }

    private DynamicObject getRealOrg() {
        QFilter qFilter = new QFilter("id", "=", this.getRealOrgInfo().p1);
        StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
        return QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(), new QFilter[] { qFilter });
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), "report", statusBarModel);
    }

    /**
     * 设置状态栏
     *
     * @param e
     */
    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getAreaCellMessage(e));
        String reportStatus = this.getCurrentReportStatus();
        String statusStr = SheetStatusEnum.getStatusEnumBy(reportStatus).text();
        statusBarModel.setStatus(statusStr);
        // 机构中间带个括号，拼接币种转换关系
        StringBuilder info = new StringBuilder();
        Object tabKey = this.getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.ENTITY);
        if (StringUtils.isNotEmpty(this.getPageCache().get("ConvertInfo" + tabKey))) {
            info.append(this.getPageCache().get("ConvertInfo" + tabKey));
        } else {
            String convertInfo = this.getConvertInfo();
            this.getPageCache().put("ConvertInfo" + tabKey, convertInfo);
            info.append(convertInfo);
        }
        statusBarModel.setConvertStatus(info.toString());
        this.invokeSetDisplayContentMethod(statusBarModel);
    }

    private DynamicObject getDraftRecord() {
        return queryReportRecord(commonFilterMap());
    }

    /**
     * 获取当前报告的状态
     *
     * @return
     */
    public String getCurrentReportStatus() {
        DynamicObject record = this.getDraftRecord();
        String curReportStatus = (record == null || StringUtils.isEmpty(record.getString("from")))
                ? "0" : record.getString("from");
        this.getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }

    /**
     * 获取选中单元格在状态栏上的提示信息
     *
     * @param e
     * @return
     */
    private String getAreaCellMessage(NotifyEvent e) {
        if (this.getSpreadSelector().getStartRow() == -1) {
            return "";
        }
        if (this.getSpreadSelector().getStartCol() == -1) {
            return "";
        }
        Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(),
                this.getSpreadSelector().getStartCol());
        if (e != null) {
            HideLogicImpl.checkAndFixHideMember(this.getModelId(), this.getSpreadModel(), cell, false);
        }
        // 检查当前的点击的单元格
        if (!cell.isMdDataDomain()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    /**
     * Runs after each save and closes the tab recorded by the close-tab dialog, if there is one.
     */
    protected void afterSaveReportData() {
        if ("true".equals(this.getPageCache().get(CLOSESIGNCACHEKEY))) {
            String key = this.getPageCache().get(CLOSECACHEKEY);
            this.closeTab(key);
            this.getPageCache().remove(CLOSESIGNCACHEKEY);
        }
    }

    /**
     * Checked only when a process member is in the page view. Ids come from the page view first,
     * then the common filter, and any missing one gives false. DC and EC are translated before
     * comparison. Only when the currency equals the organisation's own does it return true for
     * non-power users, or the data flow's submit state for power users.
     */
    private boolean checkECSubmitStatus() {
        Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                commonFilterMap.put(this.getDimTypesEnumByPropKey(entry.getKey()).getNumber(),
                        Pair.onePair(item.getLong("id"), item.getString("number")));
            }
            String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            String orgNum = pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
                    ? pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p2
                    : commonFilterMap.get(DimTypesEnum.ENTITY.getNumber()).p2;
            long orgId = this.getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
            long scenarioId = this.getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
            long yearId = this.getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
            long periodId = this.getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
            String currencyNum = pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())
                    ? pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p2
                    : commonFilterMap.get(DimTypesEnum.CURRENCY.getNumber()).p2;
            if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
                return false;
            }
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), orgId, processNum,
                        currencyNum, yearId, periodId);
                currencyNum = pair.p2;
            }
            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            String orgCurrencyNum = orgCurrency.getString("number");
            if (currencyNum.equals(orgCurrencyNum)) {
                if (!PowerUserServiceHelper.isPowerUserThreadCache(modelId)) {
                    //非超级管理员不需要校验数据状态
                    return true;
                }
                Status flow = DataFlowControlStatusAccess
                        .getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId)
                        .getFlow();
                return flow.isSubmit();
            }
        }
        return false;
    }

    /**
     * Page-view member first, otherwise the common filter's. The common filter must contain the
     * dimension.
     */
    private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum,
            Map<String, Pair<Long, String>> commonFilterMap) {
        long id = 0;
        if (pageViewMemberMap.containsKey(dimNum)) {
            id = pageViewMemberMap.get(dimNum).p1;
        } else {
            id = commonFilterMap.get(dimNum).p1;
        }
        return id;
    }

    /**
     * Resolves the spread filter's viewpoint members, then its page members, to id and number. A
     * page member replaces a viewpoint member of the same dimension, and unknown members are
     * skipped.
     */
    public Map<String, Pair<Long, String>> getPageViewMember() {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<String, Pair<Long, String>> map = new HashMap<>(16);
        this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });
        this.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });
        return map;
    }

    /**
     * Set by cacheSpreadModel. beforeDestroy writes the tab model to the cache only when it is
     * set, then resets it.
     */
    private boolean isCacheSpreadModel = false;

    @Override
    public void cacheSpreadModel() {
        cacheSpreadModel(this.getSpreadModel());
    }

    /**
     * Takes the live spread rather than the argument and only puts it in the tab model. The write
     * to the cache is deferred to beforeDestroy.
     */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        isCacheSpreadModel = true;
        this.getCurrentTabModel().setSpreadModel(this.getSpreadModel());
    }

    @Override
    protected void beforeDestroy() {
        if (isCacheSpreadModel) {
            this.getCurrentTabModel().cache();
        }
        isCacheSpreadModel = false;
    }

    protected boolean isVarDimension(String dimension) {
        return dimension.equals(getPageCache().get(VARDIM));
    }

    /**
     * 获取方案id
     * 
     * @return long
     */
    private long getSchemeId() {
        long schemeId = 0;
        if (this.getFormCustomParam("cslscheme") != null) {
            schemeId = Long.parseLong((String) this.getFormCustomParam("cslscheme"));
        } else if (this.getView().getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = (long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        }
        return schemeId;
    }

    /**
     * 判定当前组织是否为 Entity 根成员
     * 
     * @return boolean
     */
    protected boolean noEntity() {
        return "Entity".equals(getRealOrgInfo().p2);
    }

    /**
     * Mutable holder so the lambdas in isClickOnFloatArea can report a hit.
     */
    private static class ClickOnFloatRecord {
        private Boolean ison = false;
    }

    protected enum ComponentType {
        LABEL, F7, TEXTAREA, RICHTXT
    }
}
