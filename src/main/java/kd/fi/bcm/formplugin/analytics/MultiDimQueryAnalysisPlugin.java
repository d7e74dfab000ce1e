package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SheetCellLimitEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.HeadObject;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.spread.domain.Cell;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import org.apache.commons.lang.ObjectUtils;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.google.common.collect.Maps;
import java.util.Objects;
import kd.bos.form.FloatingDirection;
import kd.bos.form.OpenStyle;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.model.StatusBarModel;
import java.util.EventObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.common.enums.QuickQueryMultilangOpEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;


/**
 * 多维数据查询分析
 *
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /** 页面维度容器标识 **/
    public static final String PAGE_DIM_PANEL = "pagedimpanel";

    /**
     * Key of the spreadsheet control; most calls below pass the literal "report", which is the
     * same value, so both spellings address the same control.
     */
    protected static final String SPREADKEY = "report";

    /**
     * Page-cache key that containPeriodYearAndIc sets to "row" or "col" when Year, Period and
     * InternalCompany all sit on one axis; getShowChilds and getInvalidIC4AllInRowCol then drop
     * intercompany members not valid for the year and period of the same header entry.
     */
    protected static final String FILTERIC = "filteric";

    /**
     * Page-cache key set to "row" or "col" when one of Year or Period is a page dimension and the
     * other, together with InternalCompany, sits on that axis; read by
     * getInvalidIC4periodOrYearInPage.
     */
    protected static final String FILTERIC_PAGEDIM = "filtericWithPageDim";

    /**
     * Page-cache key holding the serialized, ordered list of dimension numbers of the axis
     * recorded under FILTERIC or FILTERIC_PAGEDIM; the index of each dimension in it gives the
     * header offset used to find the Year or Period cell next to an intercompany cell.
     */
    protected static final String DIMNUM_ORD = "dinNumOrder";

    /**
     * Dimensions handed to the default-solution builder in getDefaultSolution; the list is
     * unmodifiable, so callers can only read it.
     */
    protected static final List<String> doNotSaveDim = Collections
            .unmodifiableList(Arrays.asList(DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()));
    /**
     * 展示方式标识
     */
    protected static final String SHOWTYPE = "showtype";

    /**
     * 保存导出类型标识
     */
    protected static final String EXPORTMODE = "exportmode";

    /**
     * 计量单位
     */
    protected static final String DATAUNIT = "dataunit";

    protected static final String BTN_QUERY = "btn_query";

    /**
     * 查询设计器面板标识
     */
    protected static final String DESIGNER = "designer";

    /**
     * Page-cache key holding the page id of an open POV panel; showDimDesigner closes that view
     * before opening the designer, and the openPageDim close callback removes the key so
     * showPageDim can dock the filter panel again.
     */
    protected static final String POV = "POV";

    /**
     * 隐藏面板按键标识
     */
    protected static final String BTN_HIDE = "btn_hide";
    /**
     * 悬浮面板按键标识
     */
    protected static final String BTN_FLOAT = "btn_float";

    /**
     * 新增保存按钮标识
     */
    protected static final String BTN_SAVE_NEW = "btn_save_new";

    /**
     * 另存为按钮标识
     */
    protected static final String BTN_SAVE_AS = "btn_save_as";

    /**
     * Callback id of the save-data confirmation; itemClick passes the same text as a literal and
     * confirmCallBack matches it in its switch.
     */
    protected static final String CONFIRM_SAVE = "confirm_save";

    /**
     * Set to true after the first non-numeric entry is rejected in updateValueBeforeEvent, so
     * later rejected entries in the same plugin instance are cleared without another tip.
     */
    protected boolean unNumTip = false;

    /**
     * Raised by updateValueAfterEvent when a data-area cell value actually changes;
     * afterSpreadEventHandle forwards it through setModified, while the isModified() method reads
     * the page-cache flag rather than this field.
     */
    protected boolean isModified;

    /**
     * True only while doubleClickRowColHeaderCell runs, reset in its finally block; getShowChilds
     * then pages the children through filterThresholdChilds instead of writing openCount directly.
     */
    protected boolean isDoubleClick;

    // 是否缓存spread model，默认不缓存
    protected boolean isCacheSpreadModel = false;

    /**
     * Per-instance cache handed to CellDataTypeUtil.getCellDataType, which getCellDataType uses to
     * tell text cells from numeric ones before an edit is accepted.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /** 页面缓存中窗口范围的键 */
    public static final String RANGEWINDOW = "rangedow";

    @Override
    public void initialize() {
        super.initialize();

        // Registers the toolbar click listener; getPage can return null, as the check shows, and
        // then no page-dimension control mapping is bound.
        this.addItemClickListeners("toolbarap");
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREADKEY;
    }

    /**
     * Returns true when the action for key must stop. Data-dependent buttons (export, trace,
     * show-type switches, hide, save, unit switches) need a non-empty sheet, and expand actions
     * are refused while the no-data filter is on. Example: "btn_export" on a sheet with zero rows
     * shows the empty-sheet tip and returns true, while "btn_save" always returns false here.
     */
    boolean beforeCheckEmptySheet(final String key) {
        List<String> DsBtnList = Lists.newArrayList("btn_export", "btn_linkdata", "btn_name", "btn_number", "btn_numname",
                "btn_hidenodata", "btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8");
        if (DsBtnList.contains(key)) {
            return isEmptySheet(true);
        }

        // 展开行列、展开子级、双击锁定单元格：开启过滤无数据行列时直接跳出
        if (Lists.newArrayList("btn_unfolddescendant", "btn_unfoldtox", "doubleclicklockcell").contains(key)) {
            if (isOpenFliterNoDataMmeber()) {
                this.getView().showTipNotification(ResManager.loadKDString("“过滤无数据行列”选项开启时不允许收起展开，如需收起展开请先关闭该选项。",
                        "MultiDimQueryAnalysisPlugin_55", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * 检查模型是否为空
     *
     * @param isDoubleClick
     * @return
     */
    public boolean checkModel(boolean isDoubleClick) {
        // Returns true, so the caller stops, when the model field is null or blank. Double clicks
        // pass true to suppress the tip, so a double click on a page without a model does nothing
        // visible.
        Object model = this.getModel().getValue("model");
        boolean flag = false;
        if (model == null || StringUtils.isEmpty(model.toString())) {
            if (!isDoubleClick) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 检查表格是否为空
     *
     * @param needTips
     * @return
     */
    public boolean isEmptySheet(boolean needTips) {
        // Emptiness is judged by the sheet model's row count, which is 0 after clearSpreadModel;
        // the grid shown on the client is not consulted.
        if (getEffectiveSheet().getMaxRowCount() == 0) {
            if (needTips) {
                this.getView().showTipNotification(ResManager.loadKDString("当前方案表格无数据，请调整页面或行列维后再重试。",
                        "MultiDimQueryAnalysisPlugin_54", "fi-bcm-formplugin", new Object[0]));
            }
            return true;
        }
        return false;
    }

    /**
     * Shows or hides data rows and columns without values, keeping the state in page-cache key
     * ishide. From a menu item (isFromItem true) a request matching the current state is ignored,
     * otherwise it is applied and the key updated; from other callers it only acts when ishide
     * exists and leaves the key alone. Example: before an expansion invokeHideRC(true, false)
     * shows hidden rows while keeping ishide, and invokeHideRC(false, false) afterwards hides
     * no-data rows again.
     */
    private void invokeHideRC(boolean isVisible, boolean isFromItem) {
        boolean isExitHide = this.getPageCache().get("ishide") != null;

        // 菜单点击行为，控制缓存，防止重复操作
        if (isFromItem) {
            if ((isExitHide && !isVisible) || (!isExitHide && isVisible)) {
                return;
            }
            MultiDimQAStyleService.hideOrShowNoDataRC(getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
            if (isVisible) {
                this.getPageCache().remove("ishide");
            } else {
                this.getPageCache().put("ishide", "true");
            }
        } else if (isExitHide) {// 已有隐藏缓存时，按缓存处理隐藏空行列
            MultiDimQAStyleService.hideOrShowNoDataRC(getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
        }
    }

    /**
     * 打开设计器
     */
    protected void showDimDesigner() {
        // An open POV panel is closed first. If a designer page id is already cached the method
        // returns before opening a second designer, which also skips the hidePageDim call at the
        // end.
        if (getPageCache().get(POV) != null) {
            // 关闭已打开的POV面板
            String pageId = getPageCache().get(POV);
            // The child view is found through the main view and the close is sent with
            // sendFormAction so the client is told about it.
            IFormView childFormView = getView().getMainView().getView(pageId);
            childFormView.close();
            getView().sendFormAction(childFormView);
        }
        if (getPageCache().get(DESIGNER) != null) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("modelNumber", getModelNumber());
        DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService()
                .getAnalyticsSolutionDynamicObject(getView(), getPageCache());
        String formId = "bcm_analyticsdimdesign";
        if ("1".equals(solution.get("solutiontype"))) {// 定制扩展解决方案
            formId = "bcm_analyticsextdesign";
        }
        showParameter.setFormId(formId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DESIGNER);

        // The page id is stored under DESIGNER only after showForm; btn_hide, btn_float,
        // showPageDim, selectNewSolution and propertyChanged read or remove that key to close or
        // reopen the designer.
        String pageId = getPageIdAndCache(getPageCache(), formId);
        showParameter.setPageId(pageId);
        showParameter.setCaption(
                ResManager.loadKDString("查询设计器", "MultiDimQueryAnalysisPlugin_13", "fi-bcm-formplugin", new Object[0]));
        this.getView().setVisible(Boolean.TRUE, new String[]{"designerpanel"});
        this.getView().showForm(showParameter);
        this.getPageCache().put(DESIGNER, pageId);
        hidePageDim();
    }

    /**
     * 打开展开到指定级次的确认框
     */
    public void unfoldToX() {
        // checkUnFold validates the selected cell before the level dialog opens. The dialog's
        // answer arrives in closedCallBack under "unfoldtox", is cached, and the client is asked
        // for the spread json, whose reply reaches unfoldtox(String) and then unfoldDescendants.
        if (checkUnFold()) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(
                ResManager.loadKDString("操作确认", "MultiDimQueryAnalysisPlugin_14", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * 展开所有下级
     */
    public void unfoldAllDescendants() {

        // -9999 is the all-levels sentinel understood by unfoid and expandRowOrColDimMemsToXLevel;
        // the key "btn_unfoldtox" reuses the expand check, which stops here while the no-data
        // filter is on.
        if (beforeCheckEmptySheet("btn_unfoldtox")) {
            return;
        }

        unfoid(-9999);

    }

    /**
     * 展开x级下级
     */
    public void unfoldAllDescendants(int x) {

        // Unlike unfoldDescendants, this overload skips beforeCheckEmptySheet and goes straight to
        // unfoid.
        unfoid(x);

    }

    public void unfoldDescendants(int x) {
        // Entry used by the fixed-level buttons and by unfoldtox(String); x is a level count
        // relative to the selected cell, not an absolute level.
        if (beforeCheckEmptySheet("btn_unfoldtox")) {
            return;
        }
        unfoid(x);
    }

    /**
     * 多级展开核心方法，x为-9999时展开所有下级
     */
    private void unfoid(int x) {
        // Rejects zero and negative counts except the -9999 sentinel; -8888, used by double-click
        // expansion, is refused here and is only passed straight to expandRowOrColDimMems.
        if (x <= 0 && x != -9999) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();


        // tuple.p1 is the header object, tuple.p2 the dimension number at the cell, and tuple.p3
        // is true for a row-header cell, as its later use as isRow shows.
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        // checkUnFold reads the same selection and returns true for a null tuple, a leaf member or
        // a "more" cell, so tuple is non-null past this point.
        if (checkUnFold()) {
            return;
        }
        Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(getModelId()));

        String dimNum = tuple.p2;
        // Fetches one member of this dimension in the model, ordered by level descending, which
        // gives the deepest level the dimension has.
        DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                "id,level", qfBuilder.toArray(), "level desc", 1);
        // A target at or beyond that deepest level becomes the all-levels sentinel. Example:
        // deepest level 4 and x = 5 gives x = -9999.
        if (x >= Integer.parseInt(array.get(0).getString("level"))) {
            x = -9999;
        }

        // 单元格，所处级次
        Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
        // Turns the relative count into an absolute level. Example: a cell at level 2 with x = 1
        // gives 3, and expandRowOrColDimMemsToXLevel stops after the direct children because the
        // cell level equals x - 1.
        if (level instanceof Integer && x != -9999) {
            x = x + Integer.parseInt(level.toString());
        }
        sheet.getColHeader().getDimNums().size();
        // cellSelectRow is the row offset expandRowOrColDimMems uses when locking inserted header
        // rows; forcing 1 starts the lock on the row right after the expanded member, whatever the
        // selection height was.
        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);

        // Strips leading ideographic and ordinary spaces used as indentation so the "+  " and "-
        // " prefix tests work; the column branch below tests this stripped text, the row branch
        // the raw showValue.
        String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
        boolean flag = false;

        // Open count before the operation, compared with the count afterwards to detect that
        // nothing new was added.
        int openedCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0).intValue();

        // 对于已经展开的维度进行收缩
        if (tuple.p3) {
            if (showValue.toString().startsWith("+  ")) {
                flag = true;
            } else if (showValue.toString().startsWith("-  ")) {
                // An already expanded member is packed up first and its parents' open counts
                // updated, then re-expanded below to the requested level; a collapsed member goes
                // straight to expansion.
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY),
                        memberMap, r, c, sheet, true);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                flag = true;
            }
        } else {
            if (values.startsWith("+  ")) {
                flag = true;
            } else if (values.startsWith("-  ")) {
                int openCount = MultiDimQAStyleService.packUpRowOrCol(new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY),
                        memberMap, r, c, sheet, false);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                flag = true;
            }
        }

        // Both prefixes lead to expansion; a cell showing neither prefix is left untouched.
        if (flag) {
            // 操作行列隐藏，只处理前端样式
            invokeHideRC(true, false);

            this.expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);// 展开几层
        }
        // 页面维度全选时，按上次窗口重建数据
        if (checkPageDimAllSelect(false)) {
            // Reloads values for the current range window so the newly inserted header entries get
            // data; with an incomplete page-dimension selection nothing is queried.
            RangeWindow curLastWindow = getRangeWindow();
            buildSpreadData(curLastWindow, sheet, true);
        }

        int toOpenCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0).intValue();

        // Equal counts mean no new children were inserted, for example when every descendant up to
        // the level was already open.
        if (openedCount == toOpenCount) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("单元格所有下级已展开，无需重复操作。",
                            "MultiDimQueryAnalysisPlugin_62", "fi-bcm-formplugin", new Object[0]));
        }

    }

    public boolean checkUnFold() {
        // Shared guard for unfoldToX and unfoid: returns true after a tip when the selection is
        // not a header cell, is a leaf member, or is a "more" placeholder that only a double click
        // can continue.
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();

        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return true;
        }

        if (tuple.p1.isLeaf(tuple.p2)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        if (MDQADataQueryHelper.isMoreCells(tuple.p1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("更多行或列，只能通过双击单元格展开。", "MultiDimQueryAnalysisPlugin_8",
                            "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 展示加载..
     **/
    protected void showLoading() {
        this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候。", "MultiDimQueryAnalysisPlugin_16", "fi-bcm-formplugin"));
    }

    /**
     * 隐藏加载
     */
    protected void hideLoading() {
        this.getView().hideLoading();
    }

    /**
     * 清空表格
     */
    protected void clearSpreadModel() {
        // The cleared model is only flagged for caching; beforeDestroy writes it, so an empty
        // result still replaces the stored sheet.
        getEffectiveSheet().clear();
        cacheSpreadModel();
    }

    /**
     * 拿到有效的sheet
     *
     * @return
     */
    @Override
    public Sheet getEffectiveSheet() {
        // Always sheet 0. The analysis cell limit from configuration is applied to it on every
        // call, so each caller sees the limit of the current model.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        int sheetCellLimit = ConfigServiceHelper.getSheetCellLimit(getModelId(), SheetCellLimitEnum.ANALY.getNumber());
        sheet.initMaxSize(sheetCellLimit);
        return sheet;
    }

    /**
     * 渲染sheet和填充数据
     *
     * @param rowDimList
     * @param colDimList
     * @param modelId
     */
    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
            long modelId) {
        // Order matters: the row header is built first with the column-dimension count as its
        // offset, virtual mode is enabled before the column header, and the client grid is sized
        // only after both are known. Either header being empty resets the client to a 0 x 0 grid
        // and clears the model.
        Sheet sheet = getEffectiveSheet();
        sheet.clear();
        addContextMenuItem();
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        int rowSize = buildTable(rowDimList, true, modelId, colDimSize);
        if (rowSize == 0) {
            // 查询后无数据，初始化表格
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }

        // 参数CM065开启时，表格开启虚拟模式
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            SpreadClientInvoker.invokeSetsetVirtualMode(getClientViewProxy(), SPREADKEY);
        }

        int colSize = buildTable(colDimList, false, modelId, rowDimSize);
        if (colSize == 0) {
            // 查询后无数据，初始化表格
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }
        // Grid size is header entries plus the other axis's dimension count. Example: 2 row
        // dimensions, 1 column dimension, 10 row entries and 5 column entries give 11 rows by 7
        // columns.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                MultiDimQAStyleService.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));
        MultiDimQAStyleService.resetSpreadStyle(getClientViewProxy(), sheet, SPREADKEY);

        // 参数CM065开启时，此处不设置行列表头值
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            // When CM065 virtual mode is on, header text is written per visible window by nextPage
            // instead of for the whole sheet here.
            MultiDimQAStyleService.setRowColHeaderValue(sheet, this.getModel().getValue(SHOWTYPE).toString(),
                    getClientViewProxy(), SPREADKEY);
        }

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        // Column-header rows get height 34 and the row-entry rows below them 18.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDimSize, 34);// 行列维度的高度
        MultiDimQAStyleService.setRowsHeight(invoker, colDimSize, rowSize + colDimSize,
                18);
        // Merges the top-left corner block, colDimSize rows by rowDimSize columns, which holds no
        // member.
        invoker.setSpan(0, 0, colDimSize, rowDimSize);
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDimSize);
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        // Locks both header blocks; bindCellF7Mapping later marks header cells lock-clickable so
        // members are still chosen through F7.
        MultiDimQAStyleService.lockTableHead(invoker, 0, 0, rowSize + colDimSize, rowDimSize);
        MultiDimQAStyleService.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        // All batched style calls go to the client in one request here, before loadSpreadData
        // queries values.
        invoker.startToInvoke();
        loadSpreadData(sheet, true);
    }

    /**
     * 渲染sheet和填充数据
     * <br/>过滤零行列处理
     *
     * @param rowDimList
     * @param colDimList
     * @param modelId
     */
    private void buildSpreadAndData4filterZero(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
            long modelId, Set<String> colMems, Set<String> rowMems) {
        // Same steps as buildSpreadAndData, but each header is built only from the member numbers
        // in rowMems or colMems, those that had data; an empty set yields 0 entries and the blank
        // grid.
        Sheet sheet = getEffectiveSheet();
        sheet.clear();
        addContextMenuItem();
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        int rowSize = buildTable4filterZero(rowDimList, true, modelId, colDimSize, rowMems);
        if (rowSize == 0) {
            // 查询后无数据，初始化表格
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }

        // 参数CM065开启时，表格开启虚拟模式
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            SpreadClientInvoker.invokeSetsetVirtualMode(getClientViewProxy(), SPREADKEY);
        }
        int colSize = buildTable4filterZero(colDimList, false, modelId, rowDimSize, colMems);
        if (colSize == 0) {
            // 查询后无数据，初始化表格
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                MultiDimQAStyleService.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));
        MultiDimQAStyleService.resetSpreadStyle(getClientViewProxy(), sheet, SPREADKEY);

        // 参数CM065开启时，此处不设置行列表头值
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            MultiDimQAStyleService.setRowColHeaderValue(sheet, this.getModel().getValue(SHOWTYPE).toString(),
                    getClientViewProxy(), SPREADKEY);
        }

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDimSize, 34);// 行列维度的高度
        MultiDimQAStyleService.setRowsHeight(invoker, colDimSize, rowSize + colDimSize,
                18);
        invoker.setSpan(0, 0, colDimSize, rowDimSize);
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDimSize);
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        MultiDimQAStyleService.lockTableHead(invoker, 0, 0, rowSize + colDimSize, rowDimSize);
        MultiDimQAStyleService.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        invoker.startToInvoke();
        loadSpreadData(sheet, true);
    }


    /**
     * 跳转至上一页/下一页
     */
    public void nextPage(Object data) {

        // data is the client's visible window as a map with topRow, bottomRow, leftCol and
        // rightCol. Bottom and right are clamped to the last header index, the window is cached
        // for getRangeWindow, header text is written for it and values are queried only inside it;
        // any exception is logged and the loading mask is always removed.
        showLoading();

        try {

            LinkedHashMap<String, Integer> rangeData = (LinkedHashMap) data;

            Header rowHeader = getEffectiveSheet().getRowHeader();
            int rowSize = rowHeader.getObjects().size();
            Header colHeader = getEffectiveSheet().getColHeader();
            int colSize = colHeader.getObjects().size();
            RangeWindow rangeWindow = new RangeWindow(rangeData);
            // Example: 120 row-header entries and a requested bottomRow of 150 give bottomRow 119.
            if (rangeWindow.getBottomRow() >= rowSize) {
                rangeWindow.bottomRow = rowSize - 1;
            }
            if (rangeWindow.getRightCol() >= colSize) {
                rangeWindow.rightCol = colSize - 1;
            }
            cacheRangeWindow(rangeWindow);

            MultiDimQAStyleService.setRowColHeaderValue(getEffectiveSheet(), rangeWindow,
                    this.getModel().getValue(SHOWTYPE).toString(), getClientViewProxy(), SPREADKEY);
            buildSpreadData(rangeWindow, getEffectiveSheet(), true);
        } catch (Exception e) {
            log.error(e);
        } finally {
            hideLoading();
        }

    }

    public void cacheRangeWindow(RangeWindow rangeWindow) {
        // Stored as a serialized string under RANGEWINDOW; getRangeWindow reads the same key back
        // when CM065 is on.
        this.getPageCache().put(RANGEWINDOW, toByteSerialized(rangeWindow));
    }





    /**
     * 编辑部分区域
     */
    public RangeWindow getRangeWindow() {
        // Without CM065 the window is the whole data area: rows from colDimSize to the last row
        // entry, columns from rowDimSize to the last column entry. Example: 1 column dimension, 2
        // row dimensions, a row-header size of 11 and a column-header size of 7 give topRow 1,
        // bottomRow 10, leftCol 2, rightCol 6. With CM065 the window cached by nextPage is
        // returned, or the all-zero emtyWindow when none is cached.
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            Header rowHeader = getEffectiveSheet().getRowHeader();
            Header colHeader = getEffectiveSheet().getColHeader();
            int rowDimSize = rowHeader.getDimNums().size();
            int colDimSize = colHeader.getDimNums().size();
            return new RangeWindow(colDimSize, getEffectiveSheet().getMaxRowHeaderSize() - 1, rowDimSize,
                    getEffectiveSheet().getMaxColHeaderSize() - 1);
        } else {
            String serial = this.getPageCache().get("rangedow");
            RangeWindow rangeWindow;
            if (org.apache.commons.lang3.StringUtils.isEmpty(serial)) {
                rangeWindow = RangeWindow.emtyWindow;
            } else {
                rangeWindow = (RangeWindow) deSerializedBytes(serial);
            }
            return rangeWindow;
        }

    }

    /**
     * 设置cell值可编辑范围
     */
    public static class RangeWindow  implements Serializable{
        /**
         * Bounds are inclusive sheet indexes, as nextPage clamps bottomRow and rightCol to size -
         * 1; the class is Serializable so it can be stored in the page cache.
         */
        public int topRow;
        public int bottomRow;
        public int leftCol;
        public int rightCol;

        /**
         * Returned by getRangeWindow when no window is cached under CM065; all four bounds are 0.
         */
        public static RangeWindow emtyWindow = new RangeWindow(0,0,0,0);

        public RangeWindow(int topRow, int bottomRow, int leftCol, int rightCol) {
            this.topRow = topRow;
            this.bottomRow = bottomRow;
            this.leftCol = leftCol;
            this.rightCol = rightCol;
        }

        public RangeWindow(LinkedHashMap<String, Integer> rangeData) {
            // All four keys must be present, since unboxing a missing one throws
            // NullPointerException.
            this.topRow = rangeData.get("topRow");
            this.bottomRow = rangeData.get("bottomRow");
            this.leftCol = rangeData.get("leftCol");
            this.rightCol= rangeData.get("rightCol");
        }

        public int getTopRow() {
            return topRow;
        }

        public int getBottomRow() {
            return bottomRow;
        }

        public int getLeftCol() {
            return leftCol;
        }

        public int getRightCol() {
            return rightCol;
        }
    }

    /**
     * Rebuilds the right-click menu whenever the sheet is rebuilt. The calculate and merge items
     * appear only when isHwApp is true and the user holds the matching operation permission; each
     * item key matches a public method of this class with the same name.
     */
    private void addContextMenuItem() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);
        if (ConfigServiceHelper.isHwApp()) {
            if(checkOperationPermission("bcm_mergecontrol","4730fc9f000025ae")){
                invoker.addContextMenuItem("execcalculate",ResManager.loadKDString("报表计算", "MultiDimQueryAnalysisPlugin_27", "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"});

            }
            if(checkOperationPermission("bcm_mergecontrol","13X5UC=DY6XF")){
                invoker.addContextMenuItem("onekeymerge",ResManager.loadKDString("智能合并", "MultiDimQueryAnalysisPlugin_28", "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"});
            }
        }
        // Sub-items collected here form the linked-trace submenu; the worksheet-style trace entry
        // is added only when model parameter CM054 is on.
        List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);
        // 联查菜单
        SpreadEasyInvoker.addContextSubMenuItem("openDataTrace",
                ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"}, lindAndFromMenuItems);
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), ConfigEnum.CM054.getNumber())){
            SpreadEasyInvoker.addContextSubMenuItem("newLinkData",
                    ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
        SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
                ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"}, lindAndFromMenuItems);
        if (lindAndFromMenuItems.size() > 0) {
            invoker.addContextMenuItemAndSubMenu("linkAndForm",
                    ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
        invoker.addContextMenuItem("unfoldAllDescendants",
                ResManager.loadKDString("展开所有下级", "MultiDimQueryAnalysisPlugin_31", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        invoker.addContextMenuItem("fetchCellInfo",
                ResManager.loadKDString("维度及字段信息", "MultiDimQueryAnalysisPlugin_32", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});

        // The data-change submenu with the OLAP operation record entry depends on global parameter
        // P004.
        if (ConfigServiceHelper.getGlobalBoolParam("P004")) {
            List<Map<String, Object>> changeSubMenuItems = new ArrayList<>(16);
            // 多维数据操作记录
            SpreadEasyInvoker.addContextSubMenuItem("queryOlapOp",
                    ResManager.loadKDString("多维数据操作记录",
                            "CslReportProcessPlugin_29", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, changeSubMenuItems);
            invoker.addContextMenuItemAndSubMenu("dataChangeQuery",
                    ResManager.loadKDString("数据变动查询", "AbstractMultiReportPlugin_284",
                            "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, changeSubMenuItems);
        }

        // One batched call sends every menu change to the client.
        invoker.startToInvoke();

    }

    public void queryOlapOp() {
        // Permission is checked first; a null cell info returns without a tip, and a cell carrying
        // user object "p" is reported as not permitted.
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = this.getCellInfo();
        if(cellInfo == null){
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        // With the new audit log, setNewVersion(true) is set by reflection and each dimension maps
        // to a one-element list holding member id and number, then openOpLogPage is called by
        // class and method name through InvokeUtils; reflection failures become a KDBizException
        // carrying the message. Otherwise the plain dimension-to-member-number map is passed.
        if (isUserNewAuditLog) {
            //新审计使用成员的id和number，通过反射调用OlapAuditServiceHelper
            try {
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            Map<String, List<Map<String, Object>>> memberMap = new HashMap<>(16);
            Map<String, String> cellInfoMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            for( Map.Entry<String, String> entry : cellInfoMap.entrySet()){
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                // Member ids are looked up by model number, dimension number and member number for
                // every dimension in the cell info.
                Long memberId =  MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                        dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number",memberNumber);
                memberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper","openOpLogPage", new Object[]{getView(), getModelId(), memberMap, logPageParam });
        }else {
            OlapAuditServiceHelper.openOpLogPage(getView(), getModelId(), (Map<String, String>) cellInfo.get("dimNumber2MembNumber"), logPageParam);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        // queryData: param 0 maps page-dimension ids to member values and each matching filter
        // field is set. The queryData page-cache key is held while setting, so propertyChanged
        // skips its per-field refresh, then one refresh follows: a full rebuild when the no-data
        // filter is on, since header members then depend on the data, otherwise a value reload.
        if ("queryData".equals(com.getOperation())) {
            this.getPageCache().put("queryData", "queryData");
            List<Object> param = com.getParam();
            if (param != null && !param.isEmpty()) {
                Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
                List<Element> pageDimElementList = getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList();
                for (Element e : pageDimElementList) {
                    Long dimId = (Long) e.getUserObject("id");
                    Object memberValue = pageDimValueMap.get(dimId);
                    if (memberValue != null) {
                        this.setValue(e.getSign(), memberValue);
                    }
                }

            }
            this.getPageCache().remove("queryData");
            if(isOpenFliterNoDataMmeber()){
                //清除数据重新加载
                clearSpreadModel();
                buildAllData();
            }else{
                this.refreshData(false, true);
            }
        } else if ("dimdesigner".equals(com.getOperation())) {
            // dimdesigner: param 0 is the serialized solution from the designer. A full rebuild
            // happens when it differs from the cached one, when the last build exceeded the cell
            // limit (checkTableHeadCount) or when the no-data filter is on; otherwise only the new
            // page-dimension members are applied and values reloaded. Row and column member thread
            // caches are cleared first so both paths read fresh members.
            String solutionSerial = (String) com.getParam().get(0);
            if (StringUtils.isNotEmpty(solutionSerial)) {
                this.getPageCache().put("queryData", "queryData");
                DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial, oldSolution);
                String checkTableCount = getPageCache().get("checkTableHeadCount");
                AnalyticsDimMemService.clearRowColMemberThreadCache();
                if (isChange || ("true".equals(checkTableCount)) || isOpenFliterNoDataMmeber()) {
                    invokeHideRC(true, true);
                    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
                    //对比出修改了，清空表，全新构建
                    clearSpreadModel();
                    buildAllData();
                } else {
                    //未修改，省略重建表，只刷新数据
                    DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
                    // The member field is named menberid; each entry maps its dimension id to the
                    // chosen member id, and setValue with cachePage false applies them before
                    // setPage stores the page.
                    DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
                    Map<Long, Long> pageDimMember = new HashMap<>(16);
                    for (DynamicObject dy : pageDimList) {
                        pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
                    }
                    List<Element> pageDimElementList = getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList();
                    for (Element e : pageDimElementList) {
                        Long dimId = (Long) e.getUserObject("id");
                        Object memberValue = pageDimMember.get(dimId);
                        if (memberValue != null) {
                            this.setValue(e.getSign(), memberValue, false);
                        }
                    }
                    setPage(getView(), getPage(getView()));
                    invokeHideRC(true, true);
                    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
                    this.refreshData(true, true);
                }
                this.cacheSpreadModel();
                this.getPageCache().remove("queryData");
            }
        } else if ("setModified".equals(com.getOperation())) {
            // setModified: param 0 is the Boolean written to page-cache flag is_modify, without
            // sending it back to the designer.
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
        } else if ("savedataAndRefresh".equals(com.getOperation())) {
            // savedataAndRefresh saves, clears the row and column member caches, then sends
            // refresh to the designer page.
            saveDataEvent();
            AnalyticsDimMemService.clearRowColMemberThreadCache();
            CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
            sendMsg(getView(), commandParam);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the three confirmations opened by this plugin; any other callback id falls
        // through to the empty default after the base class has handled it.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_save" -> {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // CM008 is checked again at confirm time before saving, as saveData also does.
                    boolean canSaveData = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM008");
                    if (!canSaveData) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据",
                                "MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    this.saveDataEvent();
                }
            }
            case "refresh_cf" -> {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Yes saves after the save-data permission check; No reloads values. The
                    // modified flag is cleared on both answers.
                    checkPerm("btn_savedata");
                    this.saveDataEvent();
                } else {
                    this.refreshData(true, true);
                }
                this.setModified(false);
            }
            case "btn_close_cf" -> {
                // Clearing the flag first means the close issued on No does not trigger
                // beforeClosed's prompt again; Yes saves and leaves the page open.
                setModified(false);
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata");
                    this.saveDataEvent();
                } else {
                    getView().close();
                }
            }
            default -> {
            }
        }
    }


    private void saveDataEvent() {
        // Blocks saving while the entity page dimension holds the root member, recognised by a
        // member number equal to the entity dimension number; getValue has already stripped any
        // parent prefix from entity numbers.
        for(Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()){
            if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(e.getSign())){
                DynamicObject col = (DynamicObject)this.getValue(e.getSign());
                if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(col.getString("number"))){
                    this.getView().showTipNotification(ResManager.loadKDString("组织根节点不能修改数据。",
                            "MultiDimQueryAnalysisPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // saveData reports whether anything was saved; refreshData uses that result to decide
        // whether unit and lock states are reapplied after the reload.
        boolean isRefresh = this.saveData();
        this.refreshData(false, isRefresh);
        this.cacheSpreadModel();
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Order: close is ignored, a missing model stops everything, the analysis helper goes to
		// the base class while every other key gets a permission check, then beforeCheckEmptySheet
		// may stop the key before the switch.
		String key = evt.getItemKey();
		if ("btn_close".equals(key)) {
			return;
		}

		if (this.checkModel(false)) {
			return;
		}

		if ("btn_analysishelper".equals(key)) {
			super.itemClick(evt);
		} else {
			QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, this.getBizAppId());
		}
		if (beforeCheckEmptySheet(key)) {
			return;
		}
		switch (key) {
		case "btn_save":
			// 表头维度成员过多时，提示减少成员
			if ("true".equals(getPageCache().get("checkTableHeadCount"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请减少成员，再保存方案。", "MultiDimQueryAnalysisPlugin_1", "fi-bcm-formplugin"));
				break;
			}
			// Saves the solution definition, not cell values; cell values go through btn_savedata.
			this.saveSolution();
			cacheSpreadModel();
			break;
		case "btn_dimcfg":
			showDimDesigner();
			// Called here as well because showDimDesigner returns before its own hidePageDim when
			// a designer is already cached.
			hidePageDim();
			break;
		case "btn_list":
			openSolutionList();
			break;
		case "btn_export": {
			// 开启参数CM065时，导出前重新设置行列头并加载数据
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM065")) {
				// Covers the whole sheet including headers, from row 0 and column 0 to the last
				// entries, so the export gets header text and values for every cell instead of
				// only the last visible window.
				RangeWindow rangeWindow = new RangeWindow(0, getEffectiveSheet().getMaxRowHeaderSize() - 1, 0,
						getEffectiveSheet().getMaxColHeaderSize() - 1);
				// 按当前显示方式设置行列头
				MultiDimQAStyleService.setRowColHeaderValue(this.getEffectiveSheet(), rangeWindow,
						this.getModel().getValue("showtype").toString(), this.getClientViewProxy(), "report");
				this.buildSpreadData(rangeWindow, this.getEffectiveSheet(), true);
			}
			Map<String, Object> map2 = new HashMap<>(16);
			map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析", "MultiDimQueryAnalysisPlugin_2",
					"fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map2);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin",
					"export"), new OPDescMultiLangEnumBridge("导出成功", "MultiDimQueryAnalysisPlugin_4",
							"fi-bcm-formplugin", null));
			break;
		}
		case "btn_packup": {
			// Collapse-all rebuilds the whole sheet; refreshAndRebuildData clears ishide through
			// clearPageCache, so the hide state is read before and put back after.
			if (beforeCheckEmptySheet("btn_unfoldtox")) {
				return;
			}
			boolean isExitHide = getPageCache().get("ishide") != null;
			this.refreshAndRebuildData();
			if (isExitHide) {
				getPageCache().put("ishide", "true");
				invokeHideRC(true, false);
			}
			break;
		}
		case "btn_unfolddescendant":
			this.unfoldAllDescendants();
			// 展开后，要把隐藏的空白重新隐藏
			invokeHideRC(false, false);
			// Expand-all reapplies hiding afterwards only if ishide is set.
			break;
		case "btn_unfoldto1":
			// Levels are relative to the selected member: 1 opens its children, 2 also
			// grandchildren, and so on.
			this.unfoldDescendants(1);
			break;
		case "btn_unfoldto2":
			this.unfoldDescendants(2);
			break;
		case "btn_unfoldto3":
			this.unfoldDescendants(3);
			break;
		case "btn_unfoldtox":
			this.unfoldToX();
			break;
		// 打开数据追踪
		case "btn_linkdata":
			this.openDataTrace();
			break;
		case "btn_name":
		case "btn_number":
		case "btn_numname": {
			// 行、列头的代码和名称的显示切换后，需要重新调整的样式
			Sheet sheet = this.getEffectiveSheet();
			// Header text is rewritten only inside the current range window; with CM065 that is
			// the visible window, otherwise the whole data area.
			RangeWindow rangeWindow = getRangeWindow();
			MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, this.getClientViewProxy(), "report");
			this.getModel().setValue("showtype", key);
			// 切换显示内容后，要重新设计元表切换状态
			if ((int) sheet.getUserObject("dataunit") != 0) {
				// A non-zero dataunit, which initParam sets to 0, marks a switched unit, so the
				// cached unit is reapplied to the redrawn cells; otherwise statusControl re-runs
				// the lock handling.
				String dataUnit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
				MultiDimQAStyleService.changeDataUnit(this.getView(), dataUnit, this.getEffectiveSheet(), false,
						new SpreadEasyInvoker(getClientViewProxy(), "report"));
			} else {
				getMDQueryAnalysisStyleHandle().statusControl();
			}
			cacheSpreadModel();
			break;
		}
		case "btn_hidenodata": {
			invokeHideRC(false, true);
			break;
		}
		case "btn_restore": {
			invokeHideRC(true, true);
			break;
		}
		case "bar_info":
		case "btn_saveother":
		case "btn_add": {
			// bar_info closes with callback save_other_info, which switches solution directly;
			// btn_saveother and btn_add close with save_other, which goes through the spread-json
			// round trip.
			openAddOrSaveOtherPage(key);
			cacheSpreadModel();
			break;
		}
		case "btn_savedata":
			// Saving cell values needs every page dimension set and isModified() true; the Yes
			// answer is handled in confirmCallBack under confirm_save.
			if (!checkPageDimAllSelect(true)) {
				break;
			}
			// 未允许保存数据或者数据没改变，不需要保存
			if (!isModified()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有改变任何值，不需要保存。", "MultiDimQueryAnalysisPlugin_5", "fi-bcm-formplugin"));
				break;
			}
			this.getView().showConfirm(
					ResManager.loadKDString("是否保存已修改的数据？", "MultiDimQueryAnalysisPlugin_6", "fi-bcm-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_save", this));
			break;
		case "btn_query": {
			showPageDim(true);
			break;
		}
		case "btn_refresh": {
			// showToolBtn re-reads the model parameters first; with unsaved changes the user
			// chooses between saving and reloading through refresh_cf.
			showToolBtn(getModelId());
			if (isModified()) {
				this.getView().showConfirm(
						ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("refresh_cf", this));
			} else {
				this.refreshData(true, true);
			}
			break;
		}
		case "btn_analysishelper":
			this.openAnalysisHelperView(false);
			break;
		case "btn_unit0":
			// Switching back to the base unit caches it under dataunit and re-runs statusControl,
			// then refreshes the analysis helper only if it is already open.
			MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), true,
					new SpreadEasyInvoker(getClientViewProxy(), "report"));
			this.cacheSpreadModel();
			this.getMDQueryAnalysisStyleHandle().statusControl();
			getPageCache().put("dataunit", key);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("元表", "MultiDimQueryAnalysisPlugin_9", "fi-bcm-formplugin",
					"Amount in One"), new OPDescMultiLangEnumBridge("切换元表成功",
							"MultiDimQueryAnalysisPlugin_10", "fi-bcm-formplugin", null));
			openAnalysisHelperView(true);
			break;
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8": {
			MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), true,
					new SpreadEasyInvoker(getClientViewProxy(), "report"));
			this.getMDQueryAnalysisStyleHandle().unitDataControl();
			this.cacheSpreadModel();
			getPageCache().put("dataunit", key);
			// "btn_unit" has 8 characters, so substring(8) yields the digit, for example 6 for
			// "btn_unit6"; when no unit name maps to it no log is written.
			OpNameMultiLangEnumBridge multiLangUnitName = MultiDimQAStyleService
					.getMultiLangUnitName(Integer.parseInt(key.substring(8)));
			if (multiLangUnitName != null) {
				writeMultiLangLog(multiLangUnitName,
						new OPDescMultiLangEnumBridge("切换%s元表成功", "MultiDimQueryAnalysisPlugin_12",
								"fi-bcm-formplugin", new String[]{MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))}));
			}
			openAnalysisHelperView(true);
			break;
		}
		default:
			break;
		}
	}

	private boolean isModified() {
		// True only when saving is enabled by CM008, the is_modify flag is set and the sheet model
		// reports a change; all three are needed.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
		return canSaveData && isTrueFlagInCache("is_modify")
				&& MDQADataQueryHelper.hasChange(getEffectiveSheet());
	}

	private void setModified(boolean isModified) {
		// Writes is_modify and tells the designer page, so both pages agree on whether there are
		// unsaved values.
		cacheTrueOrFalseFlag("is_modify", isModified);
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
				"setModified", isModified);
		sendMsg(this.getView(), commandParam);
	}

	private void doubleClickRowColHeaderCell(int r, int c) {
		Sheet sheet = this.getEffectiveSheet();
		// pair.p1 is the member map of the cell and pair.p2 is true for a row header. Leaf members
		// return quietly, before the loading mask is shown.
		Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
		Map<String, Object> memberMap = pair.p1;
		Object showValue = memberMap.get("msv");
		if (memberMap.isEmpty() || showValue == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin"));
			return;
		}
		// 叶子节点，不扩展
		if (MDQADataQueryHelper.getValue(memberMap, "isleaf", true)) {
			return;
		}
		showLoading();
		try {
			// 扩展前，先恢复被隐藏的行列
			invokeHideRC(true, false);
			// For a merged column-header cell, c is shifted by mergeCount before the member is
			// handled. Example: isMerge 1, mergeCount 2 and a click at column 5 give column 7.
			Integer isMerge = MDQADataQueryHelper.getValue(memberMap, "isMerge", 0);
			Integer mergeCount = MDQADataQueryHelper.getValue(memberMap, "mergeCount", 0);
			isDoubleClick = true;
			if (pair.p2) {
				// row header
				if (showValue.toString().startsWith("+  ")) {
					// -8888 marks double-click expansion; the first true asks for an immediate
					// data load and the second for parent count updates.
					this.expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, true);
				} else {
					int openCount = MultiDimQAStyleService.packUpRowOrCol(
							new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, true);
					MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
				}
			} else {
				// col header
				if (isMerge != null && isMerge.equals(1)) {
					c += mergeCount;
				}
				if (showValue.toString().startsWith("+  ")) {
					this.expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, false);
				} else {
					int openCount = MultiDimQAStyleService.packUpRowOrCol(
							new SpreadEasyInvoker(getClientViewProxy(), "report"), memberMap, r, c, sheet, false);
					MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
				}
			}
			// 重置边框线条
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
			// After expand or collapse, borders, header styles and data-cell locks are redrawn in
			// one batch, values are reloaded, and no-data rows are hidden again if ishide is set.
			invoker.setBatch(true);
			MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
			MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
			MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
			invoker.startToInvoke();
			loadSpreadData(sheet, true);
			// 扩展后，重新隐藏空白
			invokeHideRC(false, false);
		} finally {
			// The mask and the isDoubleClick field are reset even if expansion throws, for example
			// from showMoreThanTips.
			hideLoading();
			isDoubleClick = false;
		}
	}

	private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
		// rc and cc are the data-area height and width. With an incomplete page-dimension
		// selection the whole data area is locked and nothing is queried; otherwise lock states
		// are set, the null_value_notupdate thread flag is raised and values are queried for the
		// current window.
		int rowDimSize = sheet.getRowHeader().getDimNums().size();
		int colDimSize = sheet.getColHeader().getDimNums().size();
		int rc = sheet.getMaxRowHeaderSize() - colDimSize;
		int cc = sheet.getMaxColHeaderSize() - rowDimSize;
		if (!checkPageDimAllSelect(true)) {
			new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(colDimSize, rowDimSize, rc, cc);
			cacheSpreadModel();
		} else {
			MultiDimQAStyleService.setDataCellLockStatus(new SpreadEasyInvoker(getClientViewProxy(), "report"), sheet, getModelId());
			try {
				ThreadCache.put("null_value_notupdate", true);
				RangeWindow curLastWindow = getRangeWindow();
				this.buildSpreadData(curLastWindow, sheet, isControlLocked);
			} catch (MDQueryException exception) {
				String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
				int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "MultiDimQueryAnalysisPlugin_33",
						"fi-bcm-formplugin"));
				int strEndIndex = msg
						.indexOf(ResManager.loadKDString("元素", "MultiDimQueryAnalysisPlugin_34", "fi-bcm-formplugin")) + 2;
				String result = exception.getMessage();
				// strEndIndex is 1 when the end marker is not found
				if (strStartIndex != -1 && strEndIndex != 1 && strEndIndex >= strStartIndex) {
					// Narrows a query error to the text from the start marker through the end
					// marker by adding 2 to the end index, for example characters 10 to 22 when
					// the start is at 10 and the end marker at 20; otherwise the whole exception
					// message is shown.
					result = msg.substring(strStartIndex, strEndIndex);
				}
				this.getView().showTipNotification(result);
			}
		}
	}

	private List<IDNumberTreeNode> getShowChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
			String dimNum, Sheet sheet) {
		// Looks the member up by id; when that node has no children it tries again by number, then
		// applies the filters below in order, sorts by dSeq and either pages (double click) or
		// records openCount.
		long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
		long modelId = this.getModelId();
		IDNumberTreeNode node = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum),
				memberId);
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(modelId);
			String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}
		List<IDNumberTreeNode> childs = node.getChildren();
		// With Year, Period and InternalCompany on one axis, intercompany children not valid for
		// that header entry's year and period are dropped.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && this.getPageCache().get("filteric") != null) {
			String order = this.getPageCache().get("dinNumOrder");
			if (!org.apache.commons.lang3.StringUtils.isEmpty(order)) {
				Set<Long> invalidICs = getInvalidIC4AllInRowCol(r, c, sheet, memberId, modelId, order);
				if (CollectionUtils.isNotEmpty(invalidICs)) {
					childs = childs.stream().filter(e -> !invalidICs.contains(e.getId())).collect(Collectors.toList());
				}
			}
		}
		Object yearAndPeriodCache = SearchHelper.getObjectCache(this.getView(), "yearAndPeriod");
		// With both Year and Period on the page, validity is checked against those page members;
		// lookup errors are logged and leave the list unfiltered.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && yearAndPeriodCache instanceof Map) {
			Set<Long> invalidIC = new HashSet<>(16);
			try {
				@SuppressWarnings("unchecked")
				Map<String, Long> dimNums2MemId = (Map<String, Long>) yearAndPeriodCache;
				VersionParam versionParam = new VersionParam(modelId, 0L, dimNums2MemId.get("Year").longValue(),
						dimNums2MemId.get("Period").longValue());
				MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null,
						RangeEnum.VALUE_30, false, modelId);
				Set<Long> invalidICs = item.getInvalidIC(versionParam);
				if (invalidICs != null) {
					invalidIC.addAll(invalidICs);
				}
			} catch (Exception e) {
				log.error(e);
			}
			if (!invalidIC.isEmpty()) {
				childs = childs.stream().filter(e -> !invalidIC.contains(e.getId())).collect(Collectors.toList());
			}
		}

		Object periodOrYearInPage = SearchHelper.getObjectCache(this.getView(), "periodOrYear");
		// With one of Year or Period on the page, the other is read from the same header entry.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && periodOrYearInPage instanceof Map) {
			Set<Long> invalidIC4periodOrYearInPage = getInvalidIC4periodOrYearInPage(r, c, sheet, memberId, modelId);
			if (CollectionUtils.isNotEmpty(invalidIC4periodOrYearInPage)) {
				childs = childs.stream().filter(e -> !invalidIC4periodOrYearInPage.contains(e.getId())).collect(Collectors.toList());
			}
		}

		Object filteragg = this.getView().getModel().getValue("filteragg");
		boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;
		// Year and Period drop their LastYear/CurrentYear and LastPeriod/CurrentPeriod members;
		// Entity drops RateEntity and the disabled organizations returned by getDisableOrg.
		if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
			childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastYear")&& !StringUtil.equals(child.getNumber(), "CurrentYear")).collect(Collectors.toList());
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			childs = childs.stream().filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")&& !StringUtil.equals(child.getNumber(), "CurrentPeriod")).collect(Collectors.toList());
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			// 移除组织新增、停用的缓存
			AnalyticsDimMemService.removeOrgCache(getPageCache(), childs);
			List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), modelId, null);
			childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity")&& !idList.contains(n.getId())).collect(Collectors.toList());
		}
		// With the filteragg field on, children whose aggregation operator is SKIP are dropped.
		if (filterAgg) {
			childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt()))
					.collect(Collectors.toList());
		}
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		// A double click hands the sorted list to filterThresholdChilds, which may return only one
		// page of it; other expansions record the full child count as openCount.
		if (isDoubleClick) {
			childs = this.filterThresholdChilds(r, c, memberMap, isShowRow, childs);
		} else {
			memberMap.put("openCount", childs.size());
		}
		boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
		// Non-admin users with filterperm on keep only permitted members; filterPermMems works on
		// an id-keyed map whose insertion order keeps the dSeq order.
		if (!admin && this.isFilterPerm() && CollectionUtils.isNotEmpty(childs)) {
			Map<Long, IDNumberTreeNode> num2node = new LinkedHashMap<>(16);
			for (IDNumberTreeNode child : childs) {
				num2node.put(child.getId(), child);
			}
			AnalyticsDimMemService.filterPermMems(modelId, dimNum, num2node);
			if (MapUtils.isEmpty(num2node)) {
				childs = new ArrayList<>();
			} else {
				childs = new ArrayList<>(num2node.values());
			}
		}
		// An empty result only shows a tip; the empty list is still returned, which makes
		// getRowColIDNumberTreeNodes return null.
		if (CollectionUtils.isEmpty(childs)) {
			this.getView().showTipNotification(ResManager.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。",
					"MultiDimQueryAnalysisPlugin_53", "fi-bcm-formplugin"));
		}
		return childs;
	}

	private Set<Long> getInvalidIC4AllInRowCol(int r, int c, Sheet sheet, long memberId, long modelId,String order) {
		try {
			// order lists the axis dimensions in header order, so the positions of Year and Period
			// relative to InternalCompany locate their cells in the same header entry. Example:
			// order [Entity, Year, Period, InternalCompany] on rows with the intercompany cell at
			// column 3 gives Year at column 1 and Period at column 2. Any failure is logged and
			// yields an empty set.
			List<String> dimNums = (List)ObjectSerialUtil.deSerializedBytes(order);
			int icIndex = dimNums.indexOf("InternalCompany");
			int yearIndex = dimNums.indexOf("Year");
			int periodIndex =dimNums.indexOf("Period");
			String rowColFlag = this.getPageCache().get("filteric");
			if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)) {
				return new HashSet<>();
			}
			Tuple<HeadObject, String, Boolean> yearTuple;
			Tuple<HeadObject, String, Boolean> periodTuple;
			if ("row".equals(rowColFlag)) {// row
				int periodC = c - icIndex + periodIndex;
				int yearC = c - icIndex + yearIndex;
				yearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, yearC, sheet);
				periodTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodC, sheet);
			} else {
				int periodR = r - icIndex + periodIndex;
				int yearR = r - icIndex + yearIndex;
				yearTuple = MDQADataQueryHelper.getHeadObjectTuple(yearR, c, sheet);
				periodTuple = MDQADataQueryHelper.getHeadObjectTuple(periodR, c, sheet);
			}
			long yearId  = MDQADataQueryHelper.getValue(yearTuple.p1.getSingleDimMember(yearTuple.p2), "id", 0L);
			long periodId  = MDQADataQueryHelper.getValue(periodTuple.p1.getSingleDimMember(periodTuple.p2), "id", 0L);
			VersionParam versionParam = new VersionParam(modelId, 0L, yearId, periodId);
			MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
			return item.getInvalidIC(versionParam);
		} catch (Exception e) {
			log.error(e);
			return new HashSet<>();
		}
	}
	
	private Set<Long> getInvalidIC4periodOrYearInPage(int r, int c, Sheet sheet, long memberId, long modelId) {
		Set<Long> result = new HashSet<>(16);
		try {
			Object periodOrYearInPage = SearchHelper.getObjectCache(getView(),"periodOrYear");
			String rowColFlag = this.getPageCache().get("filtericWithPageDim");
			String order = this.getPageCache().get("dinNumOrder");
			// Needs filtericWithPageDim, a map of the page Year or Period, and the stored order;
			// otherwise nothing is filtered.
			if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)||!(periodOrYearInPage instanceof Map) || org.apache.commons.lang3.StringUtils.isEmpty(order)) {
				return result;
			}
			if (periodOrYearInPage instanceof Map) {
				List<String> dimNums = (List)ObjectSerialUtil.deSerializedBytes(order);
				int icIndex = dimNums.indexOf("InternalCompany");
				Map<String,Long> dimNums2MemId = (Map)periodOrYearInPage;
				boolean yearInPage = dimNums2MemId.containsKey("Year");
				// The page holds one of Year or Period, so the other is read from the header.
				// Example: Year on the page, Period at order index 1, the intercompany cell at
				// index 3 and column 5: Period is read from column 3 of the same row.
				String dimNumInRowCol  = yearInPage?"Period":"Year";
				int periodOryearIndex = dimNums.indexOf(dimNumInRowCol);
				Tuple<HeadObject, String, Boolean> periodOrYearTuple;
				if ("row".equals(rowColFlag)) {// row
					int periodOrYearC = c - icIndex + periodOryearIndex;
					periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(r , periodOrYearC, sheet);
				} else {
					int periodOrYearR = r - icIndex + periodOryearIndex;
					periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(periodOrYearR, c, sheet);
				}
				long periodOrYearId  = MDQADataQueryHelper.getValue(periodOrYearTuple.p1.getSingleDimMember(periodOrYearTuple.p2), "id", 0L);
				// The version parameter combines the page member and the header member in year,
				// period order.
				VersionParam versionParam = yearInPage?new VersionParam(modelId, 0L, dimNums2MemId.get("Year"), periodOrYearId):
					new VersionParam(modelId, 0L, periodOrYearId, dimNums2MemId.get("Period"));			
				MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
				Set<Long> invalidIC = item.getInvalidIC(versionParam);
				if (CollectionUtils.isNotEmpty(invalidIC)) {
					result.addAll(invalidIC);
				}
			}
			return result;
		} catch (Exception e) {
			log.error(e);
			return result;
		}
	}
	
	public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c) {
		// Builds one member list per header dimension for inserting new entries: the clicked
		// dimension gets the children, every other dimension keeps its current member. Returns
		// null for a non-header cell or when there are no children.
		Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
		if (tuple == null)
			return null;
		HeadObject headObject = tuple.p1;
		List<IDNumberTreeNode>[] result = null;
		if (headObject != null) {
			boolean isRow = tuple.p3;
			Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
			List<String> dimNums = header.getDimNums();
			Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
			List<IDNumberTreeNode> idNumberTreeNodes = getShowChilds(r, c, memberMap, isRow, tuple.p2, sheet);
			// isleaf is true when there are at least two children; it only affects the Process
			// override below.
			boolean isleaf = idNumberTreeNodes.size() > 1;
			if (!idNumberTreeNodes.isEmpty()) {
				result = new List[dimNums.size()];
				// Row-header dimensions are sheet columns, so the clicked dimension's index is c
				// for rows and r for columns.
				int index = isRow ? c : r;
				for (int i = 0; i < result.length; i++) {
					if (i == index) {
						result[i] = idNumberTreeNodes;
					} else {
						String dimNum = dimNums.get(i);
						// In openFirstOrg mode, Process is set to member Rpt when there is at most
						// one child and AuditTrial always to ATTotal; other dimensions take their
						// current member by id.
						if (getFormCustomParam("openFirstOrg") != null && PresetConstant.PROCESS_DIM.equalsIgnoreCase(dimNum)
								&& !isleaf) {
							IDNumberTreeNode node = MemberReader.findProcessMemberByNum(this.getModelNumber(), "Rpt");
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						} else if (getFormCustomParam("openFirstOrg") != null
								&& PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(dimNum)) {
							IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(),
									DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						} else {
							Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
							IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(),
									DimEntityNumEnum.getEntieyNumByNumber(dimNum),
									MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						}
					}
				}
			}
		}
		return result;
	}

	private List<IDNumberTreeNode> filterThresholdChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, List<IDNumberTreeNode> childs) {
		// Limits one double click to about one million new cells: the page size is 1,000,000
		// divided by the entry count of the other axis, at least 1. solution_currentcell in
		// memberMap holds the position for the next page, 0 or absent on the first. Example: 300
		// other-axis entries give pages of 3333; with 5000 children the first click takes 0-3332
		// and stores 3334, the next starts at index 3333, finds the rest fits, takes 3333-4999 and
		// removes the marker.
		Sheet sheet = getEffectiveSheet();
		int exitRowOrColSize = isShowRow ? sheet.getMaxColHeaderSize() : sheet.getMaxRowHeaderSize();
		int row = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0);
		int size = (int) Math.floor(1000000 / exitRowOrColSize);
		if (size == 0)
			size = 1;
		boolean isFirst = row == 0;
		int count = row;
		List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
		int start = row;
		if (row != 0) {
			start = row - 1;
		}
		if (childs.size() > start + size) {
			for (int i = start; i < start + size; i++) {
				nodeList.add(childs.get(i));
			}
			childs = nodeList;
			count = isFirst ? childs.size() + 1 : count + childs.size();
			memberMap.put("solution_currentcell", count);
		} else {
			memberMap.remove("solution_currentcell");
			count = childs.size();
			if (!isFirst) {
				for (int i = start; i < count; i++) {
					nodeList.add(childs.get(i));
				}
				childs = nodeList;		}
		}
		// The first page sets openCount on the clicked member; later pages add to the original
		// parent found by fillMoreCellOpenCount.
		if (isFirst) {
			memberMap.put("openCount", count);

		} else {
			fillMoreCellOpenCount(sheet, MDQADataQueryHelper.getValue(memberMap, "openParent", ""), isShowRow, r, c, childs.size());
		}
		return childs;
	}

	private void fillMoreCellOpenCount(Sheet sheet, String openParent, boolean isRow, int r, int c,int count) {
		// Scans the entries before the current one for the member whose cellFlag equals
		// openParent, adds count to its openCount and records its index under ThreadCache key
		// trueparentshowmoreindex, which expandRowOrColDimMems reads for a "more" cell. Nothing
		// happens when no entry matches.
		Header header = sheet.getHeader(isRow);
		String dimNum = header.getDimNums().get(isRow ? c : r);
		int end = isRow ? r : c;
		for (int i = 0; i < end; i++) {
			HeadObject headObject = header.get(i, false);
			if (headObject != null) {
				Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
				if (MDQADataQueryHelper.getValue(sMap, "cellFlag", "").equals(openParent)) {
					sMap.put("openCount", count+MDQADataQueryHelper.getValue(sMap, "openCount", 0));
					ThreadCache.put("trueparentshowmoreindex", i);
					return;
				}
			}
		}
	}

	public void expandRowOrColDimMemsToXLevel(Sheet sheet,Map<String, Object> map, int r, int c,boolean isRow,int x) {
		// Expands the member, then walks the newly inserted entries and expands those still
		// collapsed below level x, or every one with -9999. end grows by each nested insert, so
		// nested children are visited too. Example: 3 children at rows 6-8 under row 5; expanding
		// row 6 adds 2, end becomes 10 and rows 7-10 are scanned.
		int curLevel =   MDQADataQueryHelper.getValue(map, "level", 0);
		int insertCount = expandRowOrColDimMems(sheet, r, c, false, true, x, map, isRow);
		// Direct children already reach the target level, so no deeper pass is needed.
		if (curLevel == x - 1) {
			return;
		}
		int insertCountSum = insertCount;
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		if (insertCount > 0) {
			int start = (isRow ? r : c) + 1;
			int end = isRow ? r + insertCount : c + insertCount;
			String dimNum = dimNums.get(isRow ? c : r);
			for (int i = start; i < end + 1; i++) {
				HeadObject headObject = header.get(i, false);
				if (headObject != null) {
					Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
					String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
					value = value.replaceAll("^[\u3000 ]+", "");
					int level =  MDQADataQueryHelper.getValue(sMap, "level",0);
					if(value.startsWith("+  ")&& (x==-9999 ||level<x)) {
						int rIndex = isRow ? i : r;
						int cIndex = isRow ? c : i;
						// Nested expansions do not update parents themselves;
						// updateParenOpenRowCount is called here with the scan start, and the
						// total reaches the root member after the loop.
						int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, false, x, sMap,isRow);//不更新父级
						if (addSzie>0) {
							end += addSzie;
							insertCountSum += addSzie;
							MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1,i);
						}
					}	
				}
			}
		}
		// For a real level target, the summed inserts become the root member's openCount and are
		// added to its parents; the sentinel modes update counts inside expandRowOrColDimMems.
		if(x!=-9999 && x!=-8888) {
			int end = isRow ?r: c;
			MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
			map.put("openCount", insertCountSum);
		}
	}
	 

	private int expandRowOrColDimMems(Sheet sheet, int r, int c,boolean isNeedLoadDta, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
		// Expands one header member in place and returns the number of inserted entries, 0 when
		// nothing was inserted. The header entry must hold a member for every header dimension,
		// otherwise a tip is shown.
		Header header = sheet.getHeader(isRow);
		int index;
		if(isRow) {
			index = r;
		}else {
			index = c;
		}
		int dimSize = header.getDimNums().size();
		HeadObject headObject = header.get(index, false);
		if (headObject != null && dimSize == headObject.size()) {
			boolean isMoreCell = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) != 0;
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
			String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");
			List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c);
			// No children: openCount is set to 0 and nothing is inserted.
			if (dimAndMember == null) {
				memberMap.put("openCount", 0);
				return 0;
			}
			// flag is true unless this is a continuation page from a "more" cell; only
			// continuations get a new "more" cell and its highlight style.
			boolean flag = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) == 0;
			int insertCount = MultiDimQAStyleService.insertSpaceRowOrCol(this.getClientViewProxy(), "report",dimAndMember, r, c, sheet,isRow,flag);
			// The expanded prefix "-  " replaces "+  " in the member map, the model cell and the
			// client, the client text being converted first in export mode.
			String newCellValue = value.replace("+  ", "-  ");
			memberMap.put("msv", newCellValue);
			sheet.getCell(r, c).setValue(newCellValue);
			if(sheet.getExportMode()) {
				newCellValue = MultiDimQAStyleService.getCellValueForExportMode(newCellValue);
			}
			invoker.updataValue(r, c,newCellValue);
			invoker.setBatch(true);
			addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker,isRow);
			if(!flag) {
				MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
			}
			if (updateParent) {
				// With a sentinel x, parent counts are updated from openCount, or, for a
				// continuation, from insertCount - 1 on the original parent found through
				// trueparentshowmoreindex; with a level x only a member at level x - 1 updates its
				// parents.
				int ctIndex = isRow?r:c;
				int x_cell = Integer.parseInt(memberMap.get("level").toString());
				if(x==-9999||x == -8888) {
					Map<String, Object>	moreMap = new HashMap<>(16);
					int count;
					if(isMoreCell) {
						ctIndex = (int) ThreadCache.get("trueparentshowmoreindex");
						moreMap =  MDQADataQueryHelper.getSingleDimMemPair(isRow ? ctIndex : r, isRow ? c : ctIndex, sheet).p1;
						count = insertCount - 1;
					}else {
						moreMap = memberMap;
						count = MDQADataQueryHelper.getValue(moreMap, "openCount", 0);
					}
					MDQADataQueryHelper.updateParenOpenRowCount(header, moreMap, count, true, ctIndex);
				}
				if(x_cell == x - 1)
				MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, insertCount, true,ctIndex);
			}
			// jumpCount, read from cellSelectRow, is the row offset where locking of the new
			// header rows starts.
			int jumpCount = (int)SearchHelper.getObjectCache(getView(),"cellSelectRow");
			if (isRow) {
				// New row entries get their header cells locked and greyed and their data cells'
				// styles cleared; new column entries are handled the same way and also get width
				// 150.
				invoker.lockCell(r + jumpCount, 0, insertCount, dimSize);
				MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
				invoker.clearCellsStyle(r + jumpCount, dimSize, insertCount, sheet.getMaxColHeaderSize() - dimSize);
			}else {
				List<Integer> colIndexs = new ArrayList<>(16);
				for (int i = 0; i < insertCount; i++) {
					colIndexs.add(i+c+1);
				}
				invoker.setColumnsWidth(colIndexs, 150);
				invoker.lockCell(0, c + 1, dimSize, insertCount);
				MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1,dimSize, insertCount, "#D9D9D9", false);
				invoker.clearCellsStyle(dimSize, c + 1,  sheet.getMaxRowHeaderSize()-dimSize, insertCount);
			}
			// Values are loaded right away only when asked for and all page dimensions are set;
			// continuation pages then get the highlight on their trailing "more" cell.
			if (isNeedLoadDta && checkPageDimAllSelect(false)) {
				RangeWindow curLastWindow = getRangeWindow();
				buildSpreadData(curLastWindow, sheet, true);
				if(!flag) {
					setStyleForlockMoreCell(memberMap, r, c,insertCount, sheet, isRow, invoker);
				}
			}
			invoker.startToInvoke();
			// The clicked "more" placeholder is deleted after the batch has been sent.
			if(isMoreCell) {
				deleteMoreCell(isRow,r,c,sheet);
			}
			return  insertCount;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString(
					"本行或本列有部分维度没有设置成员，请先给所有维度设置成员。", "MultiDimQueryAnalysisPlugin_40", "fi-bcm-formplugin", new Object[0]));
		}
		return 0;
	}

	private void deleteMoreCell(boolean isRow,int r,int c,Sheet sheet) {
		// Deletes the row or column at the clicked position in both the sheet model and the
		// client.
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		if(isRow) {
			sheet.delRow(r);
			easyInvoker.batchDelRow(r, 1);
		}else {
			sheet.delColumn(c);
			easyInvoker.batchDelCol(c, 1);
		}
	}

	private void setStyleForlockMoreCell(Map<String, Object> memberMap,int r,int c,int insertCount,Sheet sheet,boolean isRow,SpreadEasyInvoker invoker) {
		// Highlights the entry right after the inserted block, at r + insertCount for rows or c +
		// insertCount for columns, across the whole sheet width or height; rows also get an indent
		// of ti + 2, or 0 in export mode.
		int sr = isRow ? r + insertCount: 0;
		int sc = isRow?0:c + insertCount;
		int rc = isRow ? 1 : sheet.getMaxRowHeaderSize();
		int cc = isRow ? sheet.getMaxColHeaderSize() : 1;
		if (isRow) {// 行设置缩进
			int indent = sheet.getExportMode() ? 0
					: MDQADataQueryHelper.getValue(memberMap, "ti", 0) + 2;
			MultiDimQAStyleService.setIndent(invoker, sr, c, 1, 1, indent);
		}
		MultiDimQAStyleService.setCellBackColor(invoker, sr, sc,rc, cc, "#8594f0", false);
		
	}

	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<IDNumberTreeNode>[] dimAndMember,SpreadEasyInvoker invoker, boolean isRow) {
		int start;
		int dimIdx;
		if(isRow) {
			start = r;
			dimIdx = c;
		}else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		// Creates the header entry at start if needed. New children take openParent from a "more"
		// placeholder, or the member's cellFlag otherwise, linking them back to the member that
		// opened them.
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		String openParent;
		if (MDQADataQueryHelper.isMoreCells(headObject)) {
			openParent = MDQADataQueryHelper.getValue(memMap, "openParent", null);
		} else {
			openParent  = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
		}
		Map<String, String> orgNameMap = new HashMap<>(16);
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			orgNameMap = getOrgNameMap(dimAndMember);
		}
		// The cell-limit check runs only while the thread is in double-click mode;
		// showMoreThanTips ends by throwing.
		if(ThreadCache.get("isDoubleClick") !=null &&AnalyticsSolutionHelper.checkSheetSize(dimAndMember, getEffectiveSheet(), isRow)) {
			showMoreThanTips();
			return;
		}
		// Builds the new entries starting right after start and gets their count, then writes
		// their header text in the current show type; row entries also get indentation.
		int i = MDQADataQueryHelper.buildRowColHeader(sheet, dimAndMember, isRow, orgNameMap, start + 1, false,openParent);
		MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, start, start + i, getModel().getValue("showtype").toString(), isRow);
		if(isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);	
		}
	}

	@Override
	public void doubleClickLockedCell(int r, int c) {
		// Double clicks are ignored for solution type "1" and, quietly, without a model. Data-area
		// cells explain why they are locked; header cells expand or collapse unless the no-data
		// filter blocks it.
		if (ObjectUtils.equals("1", this.getView().getPageCache().get("solutiontype"))) {
			return;
		}
		if (checkModel(true)) {
			return;
		}
		// Marks the thread as double-click for the cell-limit check in addNewRowOrColHeaderObj.
		ThreadCache.put("isDoubleClick", true);
		SearchHelper.setObjectCache(this.getView(),"cellSelectRow", 1);
		if(!doubleClickDataAreaCell(r, c)) {
			if(beforeCheckEmptySheet("doubleclicklockcell")) {
				return;
			}else {
				doubleClickRowColHeaderCell(r, c);
			}
			
		}
	}

    /**
     * 展开组织维度（行或列方向）上所有可展开的成员
     */
    protected void expandAllOrgsDirectChildren() {
        // Used in openFirstOrg mode: expands every collapsed Entity member one level, on the row
        // axis when Entity is a row dimension, otherwise on the column axis, then redraws styles,
        // loads values and rehides no-data rows if ishide is set.
        Sheet sheet = getEffectiveSheet();
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();

        boolean entityInRow = rowDims.contains("Entity");
        boolean entityInCol = colDims.contains("Entity");

        if (!entityInRow && !entityInCol) {
            return;
        }

        // 展开所有组织维度
        if (entityInRow) {
            // Row entries start at row colDimSize, the first row below the column header.
            int orgDimCol = rowDims.indexOf("Entity");
            int colDimSize = colDims.size();
            int startRow = colDimSize;
            expandAllOrgsInRow(sheet, startRow, orgDimCol);
        } else {
            int orgDimRow = colDims.indexOf("Entity");
            int rowDimSize = rowDims.size();
            int startCol = rowDimSize;
            expandAllOrgsInCol(sheet, orgDimRow, startCol);
        }

        // 使用批量执行器
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);  // 开启批量模式，所有操作在startToInvoke中一次性执行
        MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
        MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, getModelId());
        invoker.startToInvoke();

        // 加载数据
        loadSpreadData(sheet, true);

        // 隐藏行列数据
        invokeHideRC(false, false);
    }

    /**
     * 展开行方向的所有组织维度
     */
    private void expandAllOrgsInRow(Sheet sheet, int startRow, int orgDimCol) {
        int i = startRow;
        // The size is re-read each pass because expansion grows the header. After an expansion the
        // loop skips the inserted children, so only members present before are expanded. Example:
        // expanding row 3 adds 4 rows, so the next row checked is 8.
        while (i < sheet.getMaxRowHeaderSize()) {
            Header rowHeader = sheet.getRowHeader();
            HeadObject headObject = rowHeader.get(i, false);
            if (headObject == null) {
                i++;
                continue;
            }

            // 检查组织维度是否可展开
            List<String> dimNums = rowHeader.getDimNums();
            // Stops if the Entity column index lies outside the header dimensions.
            if (orgDimCol >= dimNums.size()) {
                break;
            }

            String dimNum = dimNums.get(orgDimCol);
            Map<String, Object> memberMap = headObject.getSingleDimMember(dimNum);
            if (memberMap == null || memberMap.isEmpty()) {
                i++;
                continue;
            }

            // 检查是否可展开（非叶子节点且以 "+  " 开头）
            boolean isLeaf = MDQADataQueryHelper.getValue(memberMap, "isleaf", true);
            Object showValue = memberMap.get("msv");
            boolean canExpand = !isLeaf && showValue != null && showValue.toString().startsWith("+  ");

            if (canExpand) {
                int rowsBefore = sheet.getMaxRowHeaderSize();
                // Double-click mode enables the cell-limit check for each inserted block; the
                // isDoubleClick field stays false, so all children are inserted at once.
                ThreadCache.put("isDoubleClick", true);
                expandRowOrColDimMems(sheet, i, orgDimCol, false, true, -8888, memberMap, true);
                int rowsAfter = sheet.getMaxRowHeaderSize();

                int insertCount = rowsAfter - rowsBefore;
                i += insertCount + 1;
            } else {
                i++;
            }
        }
    }

    /**
     * 展开列方向的所有组织维度
     */
    private void expandAllOrgsInCol(Sheet sheet, int orgDimRow, int startCol) {
        int i = startCol;
        // Same walk as expandAllOrgsInRow along the column header, starting at column rowDimSize.
        while (i < sheet.getMaxColHeaderSize()) {
            Header colHeader = sheet.getColHeader();
            HeadObject headObject = colHeader.get(i, false);
            if (headObject == null) {
                i++;
                continue;
            }

            // 检查组织维度是否可展开
            List<String> dimNums = colHeader.getDimNums();
            if (orgDimRow >= dimNums.size()) {
                break;
            }

            String dimNum = dimNums.get(orgDimRow);
            Map<String, Object> memberMap = headObject.getSingleDimMember(dimNum);
            if (memberMap == null || memberMap.isEmpty()) {
                i++;
                continue;
            }

            // 检查是否可展开（非叶子节点且以 "+  " 开头）
            boolean isLeaf = MDQADataQueryHelper.getValue(memberMap, "isleaf", true);
            Object showValue = memberMap.get("msv");
            boolean canExpand = !isLeaf && showValue != null && showValue.toString().startsWith("+  ");

            if (canExpand) {
                int colsBefore = sheet.getMaxColHeaderSize();
                ThreadCache.put("isDoubleClick", true);
                expandRowOrColDimMems(sheet, orgDimRow, i, false, true, -8888, memberMap, false);
                int colsAfter = sheet.getMaxColHeaderSize();

                int insertCount = colsAfter - colsBefore;
                i += insertCount + 1;
            } else {
                i++;
            }
        }
    }

    /**
     * 检查数据区被占用/加锁的单元格 双击提示锁定原因。
     *
     * @param r 行
     * @param c 列
     */
    private boolean doubleClickDataAreaCell(int r, int c) {
        // Returns true and shows the lock reason when the cell is in the data area (ONCROSS);
        // false lets the caller treat it as a header cell.
        Sheet sheet = getEffectiveSheet();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet)) {
            String msg = null;
            // With a switched unit, entry is refused until the unit is switched back; otherwise
            // the style handle explains the lock.
            if (((Integer) sheet.getUserObject("dataunit")).intValue() != 0) {
                msg = ResManager.loadKDString("请切换元表再录入数据。", "MultiDimQueryAnalysisPlugin_37", "fi-bcm-formplugin");
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(msg)) {
                msg = getMDQueryAnalysisStyleHandle().getLockMsg(r, c);
            }
            getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * @param dimList     参与创建表头的维度集合，行维集合、列维集合
     * @param isRow       为true时创建行维表头，为false时创建列维表头
     * @param modelId
     * @param otherDimSize 另一方向维度列表大小
     */
    private int buildTable(DynamicObjectCollection dimList, boolean isRow, long modelId, int otherDimSize) {
        // 获取维度成员信息
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getAllDimMemberInfo(dimList, isRow, modelId, this.getPageCache(), this.getView());

        // 检验维度（成员）是否缺失或不存在数据，若缺失或不存在数据，直接返回。
        if (checkRowColNotExitMember(dimList, dimAndMember, true, isRow)) {
            // Missing dimensions or members stop the build with 0 after a tip; the caller then
            // resets the grid.
            return 0;
        }

        // showMoreThanTips always throws, so an oversized header aborts the build with a
        // KDBizException that propagates to the caller.
        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(), isRow)) {// 判断报表分别是否超出行列上限
            showMoreThanTips();
            return 0;
        }

        int rowCount = 0;
        try {
            // Any error while building is reported as the cell-limit tip and yields 0.
            rowCount = MDQADataQueryHelper.buildRowColHeader(getEffectiveSheet(),
                    dimAndMember, isRow, getOrgNameMap(dimAndMember), otherDimSize, true, null);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin"));
            return 0;
        }

        return rowCount;
    }

    /**
     * 按有数据的成员创建表头（过滤零行或零列）
     *
     * @param dimList     参与创建表头的维度集合，行维集合、列维集合
     * @param isRow       为true时创建行维表头，为false时创建列维表头
     * @param modelId
     * @param otherDimSize 另一方向维度列表大小
     */
    private int buildTable4filterZero(DynamicObjectCollection dimList, boolean isRow, long modelId,
                                       int otherDimSize, Set<String> members) {
        // No member with data means no header and no tip; the caller shows the blank grid.
        if (CollectionUtils.isEmpty(members)) {
            return 0;
        }
        // 获取维度成员信息
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getAllDimMemberInfo(dimList, isRow, modelId, this.getPageCache(), this.getView());

        // 检验维度（成员）是否缺失或不存在数据，若缺失或不存在数据，直接返回。
        if (checkRowColNotExitMember(dimList, dimAndMember, true, isRow)) {
            return 0;
        }

        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, this.getEffectiveSheet(), isRow)) {// 判断报表分别是否超出行列上限
            showMoreThanTips();
            return 0;
        }

        int rowCount = 0;
        try {
            rowCount = MDQADataQueryHelper.buildRowColHeader4filterZero(getEffectiveSheet(),
                    dimAndMember, isRow, otherDimSize, getOrgNameMap(dimAndMember), members);
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin"));
            return 0;
        }

        return rowCount;
    }

    /**
     * 获取组织成员名称
     *
     * @param dimAndMember
     * @return
     */
    private Map<String, String> getOrgNameMap(List<IDNumberTreeNode>[] dimAndMember) {
        // 获取所有组织成员编码
        Set<String> orgNums = new HashSet<>(16);
        // Collects Entity member numbers; each list is read until its first non-Entity node, so a
        // non-Entity dimension list contributes nothing. Versioned names are fetched only when
        // getYearPeriodMap reports the year and period on the page; otherwise an empty map is
        // returned.
        for (List<IDNumberTreeNode> nodeList : dimAndMember) {
            for (IDNumberTreeNode node : nodeList) {
                if (!DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())) {
                    break;
                }
                orgNums.add(node.getNumber());
            }
        }
        // 组织名称
        Map<String, Object> yearPeriodMap = AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(getView(), getPageCache(), getModelId(), null);
        if (!orgNums.isEmpty() && (Boolean) yearPeriodMap.get("isInPageDim")) { // 通过组织版本获取组织名称
            return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()), orgNums.stream().collect(Collectors.toList()),
                    yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
                    LongUtil.toLong(yearPeriodMap.get("sceneId")));
        } else {
            return new HashMap<>(16);
        }
    }

    private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
    }

    private void buildSpreadData(RangeWindow rangeWindow, Sheet sheet, boolean isControlLocked) {
        // CM065 开启时同一线程只执行一次
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),"CM065")){
            // With CM065, the query runs at most once per thread; later calls in the same thread
            // return at once.
            if (ThreadCache.exists("isExcute")){
                return;
            }
            ThreadCache.put("isExcute","1");
        }
        // Queries with the current sheet headers (isMainTable true), writes values inside
        // rangeWindow into the sheet model, then styles those cells on the client.
        List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues(queryData(null, null, true), sheet, rangeWindow, false, null);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), "report", sheet, cellValues);

        if (isControlLocked) {
            // The lock range is built from leftCol, rightCol, topRow and bottomRow in that order.
            // After lock handling, a unit other than btn_unit0 is reapplied to the fresh values.
            getMDQueryAnalysisStyleHandle().statusControl(new RangeModel(rangeWindow.leftCol, rangeWindow.rightCol, rangeWindow.topRow, rangeWindow.bottomRow));

            // 再处理数据单位
            String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");

            if (!"btn_unit0".equals(key)) {
                // 默认元为初始状态，只有其他单位才操作更改单位。
                MultiDimQAStyleService.changeDataUnit(this.getView(), key, this.getEffectiveSheet(), false,
                        new SpreadEasyInvoker(this.getClientViewProxy(), "report"));
            }
        }

        // 缓存到后台
        cacheSpreadModel();

    }

    /**
     * @param rcDimList 参与创建表头的维度，或称为行维名称和编号集合，或称为列维名称和编号集合。
     * @param rcDimAndMember 维度成员，包含维度编号、成员编号、成员名称。
     * @param isNeedTips 值为true提示，值为false不提示。
     * @return 有不存在或缺失的维度返回true，反之返回false。
     */
    private boolean checkRowColNotExitMember(DynamicObjectCollection rcDimList, List<IDNumberTreeNode>[] rcDimAndMember, boolean isNeedTips, boolean isRow) {
        // A missing axis always gives a tip, even with isNeedTips false; a null member list means
        // the query has no data, and an empty list names its dimension. rcDimAndMember[i] belongs
        // to rcDimList entry i.
        if (CollectionUtils.isEmpty(rcDimList)) { // 判断行（列）维是否未选择
            String s = isRow ? ResManager.loadKDString("行", "MultiDimQueryAnalysisPlugin_52", "fi-bcm-formplugin") :ResManager.loadKDString("列", "MultiDimQueryAnalysisPlugin_57", "fi-bcm-formplugin");
            // 缺失行维，请重新设置行维成员。 缺失列维，请重新设置列维成员。
            getView().showTipNotification(String.format(ResManager.loadKDString("缺失%1$s维，请重新设置%2$s维成员。", "MultiDimQueryAnalysisPlugin_58", "fi-bcm-formplugin"),s, s));
            return true;
        }
        String memIdName = isRow ? "rowdimid" : "columndimid";
        for (int i = 0; i < rcDimAndMember.length; i++) {
            if (null == rcDimAndMember[i]) {
                if (isNeedTips) {
                    getView().showTipNotification(ResManager.loadKDString("本次查询无多维数据，请切换方案或修改维度成员后重试。", "MultiDimQueryAnalysisPlugin_56", "fi-bcm-formplugin"));
                }
                return true;
            }

            if (rcDimAndMember[i].isEmpty()) {// 维度成员为空
                if (isNeedTips) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”没有找到有效成员，请重新设置。", "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin"),
                            rcDimList.get(i).getDynamicObject(memIdName).getString("name")));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 多维分析取数入口
     *
     * @param rows
     * @param cols
     * @return
     */
    private  Map<String, Object>  queryData(DynamicObjectCollection rows, DynamicObjectCollection cols, boolean isMainTable) {
        // Main-table queries take row and column filters from the sheet headers; otherwise members
        // are resolved from the given dimension lists, as firstFilterRCMember needs before headers
        // exist, and a missing member quietly returns an empty map.
        List<IDNumberTreeNode>[] rowDimAndMember = new List[0], colDimAndMember = new List[0];
        if (!isMainTable) {
            rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rows, true, getModelId(), this.getPageCache(), this.getView());
            colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(cols, false, getModelId(), this.getPageCache(), this.getView());

            if (checkRowColNotExitMember(rows, rowDimAndMember, false, true) || checkRowColNotExitMember(cols, colDimAndMember, false, false)) {
                return new HashMap<>(16);
            }
        }

        // The query dimensions are the row and column dimension numbers cached by
        // buildRowColDimNumberList, with the money field as the only measure.
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });

        List<String> dimNumberList = getDimNumberList(true);
        // 维度参数校验（不存在的维度成员）
        AtomicBoolean isBreak = new AtomicBoolean(false);
        AtomicLong mainOrgId = new AtomicLong(0L);
        // Each page dimension becomes a one-member filter. The lambda cannot assign locals, so an
        // AtomicBoolean stops later items after a missing member or the Entity root; both return
        // an empty map without a query.
        dimNumberList.forEach(e -> {
            if (isBreak.get()) {
                return;
            }

            // Page fields are named with the lowercase dimension number, as buildPageDim creates
            // them.
            DynamicObject dyo = (DynamicObject) getValue(e.toLowerCase(Locale.ENGLISH));
            if (dyo == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”没有找到有效成员，请重新设置。", "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin"),
                        MemberReader.getDimNumberMapNameById(getModelId()).get(e)));
                isBreak.set(true);
                return;
            }

            String number = dyo.getString("number");
            queryInfo.addFilter(e, new String[] { number });
            if (DimTypesEnum.ENTITY.getNumber().equals(e)) {
                // The page Entity member's id is passed to the query as the main organization.
                mainOrgId.set(dyo.getLong("id"));
                if ("Entity".equals(number)) {
                    isBreak.set(true);
                }
            }
        });

        if (isBreak.get()) {
            return new HashMap<>(16);
        }

        if (isMainTable) {
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getRowHeader(), false, null);
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getColHeader(), false, null);
        } else {
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, rowDimAndMember);
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, colDimAndMember);
        }

        // Only the first Entity filter is inspected: one holding just the root Entity returns an
        // empty map.
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            if (!DimTypesEnum.ENTITY.getNumber().equals(filterItem.getName())) {
                continue;
            }
            List<String> values = filterItem.getValues();
            if (values != null && values.size() == 1 && values.contains("Entity")) {
                return new HashMap<>(16);
            }
            break;
        }
        return DCQueryHelper.queryData(queryInfo, MemberReader.findModelNumberById(getModelId()), mainOrgId.get(), null, true);
    }

    /**
     * 无数据成员过滤开关是否打开
     *
     * @return
     */
    private boolean isOpenFliterNoDataMmeber() {
        // Only a Boolean true counts; null or any other type means off.
        Object value = this.getModel().getValue("filternodatamember");
        return value instanceof Boolean && (boolean) value;
    }

    /**
     * 按查询数据过滤行列维中无数据的成员
     *
     * @param rowDimList 行维列表
     * @param colDimList 列维列表
     * @return 有数据的行、列成员编码
     */
    private Pair<Set<String>, Set<String>> firstFilterRCMember(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        // 首先，清理维度成员缓存
        AnalyticsDimMemService.clearRowColMemberThreadCache();
        // Clears the row and column member thread cache, queries with the solution's member lists,
        // collects numbers of row and column members that have data and filters both member arrays
        // by the data map. Returns (row numbers, column numbers); buildAllData passes p2 as
        // colMems and p1 as rowMems.
        Map<String, Object> data = queryData(rowDimList, colDimList, false);
        Map<String, Set<String>> exitDataMap = new HashMap<>(16);
        Set<String> rowMemNums = new HashSet<>(16), colMemNums = new HashSet<>(16);
        List<String> rowDims = new ArrayList<>(16), colDims = new ArrayList<>(16);
        if (data != null && !data.isEmpty()) {
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            for (DynamicObject obj : rowDimList) {// 行维
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowDims.add(dim.getString("number"));
            }

            for (DynamicObject obj : colDimList) {// 列维
                DynamicObject dim = obj.getDynamicObject("columndimid");
                colDims.add(dim.getString("number"));
            }

            // rowMemNums and colMemNums are passed in to be filled here; with no data both stay
            // empty and the zero-filter build shows a blank grid.
            exitDataMap = MDQADataQueryHelper.getExitDataDimMembers(data, rowDims, colDims, rowMemNums, colMemNums);
        }

        AnalyticsDimMemService service = AnalyticsDimMemService.getAnalyticsDimMemService();
        // 获取维度成员信息
        List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList, true, getModelId(), this.getPageCache(), this.getView());
        List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList, false, getModelId(), this.getPageCache(), this.getView());

        // 有效数据交集
        service.filterNoDataRCMember(exitDataMap, rowDimAndMember, true);
        service.filterNoDataRCMember(exitDataMap, colDimAndMember, false);


        return new Pair<>(rowMemNums, colMemNums);
    }

    protected void initSpreadListener() {
        // Cell selection and value updates are checked before the client change is applied; the
        // after-update hook handles header edits and the modified flag.
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, this::cellSelectEvent);
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueBeforeEvent);
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueAfterEvent);
    }

    /**
     * @return 快捷键删除把锁定单元格删除后，是否需要发送回写请求。true发送，false不发送。
     */
    @Override
    public boolean isDeleteLockedSendRequest() {
        return true;
    }

    private void updateValueBeforeEvent(NotifyEvent event) {
        // Only data-area cells are checked. Text-typed cells keep the value as a string; any other
        // non-null, non-numeric value is cancelled, cleared in the model and sent back to the
        // client as null, with a tip only the first time.
        Cell cell = (Cell) event.getSource();
        Sheet sheet = this.getEffectiveSheet();
        int row = cell.getRow();
        int col = cell.getCol();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            boolean isTxtType = false;
            DataTypeEnum cellDataType = getCellDataType(sheet, row, col);
            isTxtType = DataTypeEnum.TXT == cellDataType;
            Variant val = new Variant(event.getParam());
            if (isTxtType && !val.isNull()) {
                String value = String.valueOf(val.getValue());
                cell.setValue(value);
                event.setCheckParam(value);
            } else if (!val.isNull() && !val.isNumber()) {
                event.setCancel(true);
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(row, col, null)));
                if (!unNumTip) {
                    unNumTip = true;
                    String message = ResManager.loadKDString("不支持填入非数值内容。", "MultiDimQueryAnalysisPlugin_42", "fi-bcm-formplugin");
                    getView().showTipNotification(message);
                }
            }

        }
    }

    private DataTypeEnum getCellDataType(Sheet sheet, int row, int col) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        Map<String, String> pageDim2mem = new HashMap<>(10);
        Object common = sheet.getUserObject().get("dim2mem");
        if (common instanceof Map) {
            pageDim2mem.putAll(((Map<String, String>) common));
        }

        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();

        Map<String, String> rowColDim2Mem = new HashMap<>(10);
        HeadObject rowMem = rowHeader.get(row, false);
        HeadObject colMem = colHeader.get(col, false);

        // Row and column members are merged first and page members last, so a page dimension wins
        // over a header entry with the same key; dim2mem and modelId come from buildPageDim.
        rowColDim2Mem.putAll(rowMem.getCombineMap(rowDims));
        rowColDim2Mem.putAll(colMem.getCombineMap(colDims));
        rowColDim2Mem.putAll(pageDim2mem);

        Long modelId = LongUtil.toLong(sheet.getUserObject().get("modelId"));
        return CellDataTypeUtil.getCellDataType(modelId, rowColDim2Mem, dataTypeMap);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Once the field is true, every later spread event sends setModified(true) again.
        if (isModified) {
            setModified(true);
        }
    }

    private void cellSelectEvent(NotifyEvent event) {
        // Records the number of selected rows under cellSelectRow, refreshes the status bar text
        // and refreshes the analysis helper only when it is already open.
        if (checkModel(false)) {
            return;
        }
        SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
        SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
        // 更新状态栏
        setReportStatusBar();
        openAnalysisHelperView(true);
    }

    /**
     * 监听编辑下拉列表值变化
     */
    public void updateValueAfterEvent(NotifyEvent event) {
        // Typed header edits: the dimension comes from the header column for row entries or the
        // header row for column entries; a typed name is resolved to a member id in the current
        // show type and applied like an F7 choice. A changed data cell only raises isModified.
        Cell cell = (Cell) event.getSource();
        Object value = cell.getValue();
        int r = cell.getRow();
        int c = cell.getCol();
        Sheet sheet = getEffectiveSheet();
        PositionTypeEnum positionTypeEnum = MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet);
        String dimNum = null;
        if (PositionTypeEnum.ONROW == positionTypeEnum) {
            dimNum = sheet.getRowHeader().getDimNums().get(c);
        } else if (PositionTypeEnum.ONCOL == positionTypeEnum) {
            dimNum = sheet.getColHeader().getDimNums().get(r);
        } else if (PositionTypeEnum.ONCROSS == positionTypeEnum && cell.isChangeVal()) {
            isModified = true;
        }

        if (value != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dimNum)) {
            String showType = getModel().getValue("showtype").toString();
            long memberId = AnalyticsSolutionService.getAnalyticsSolutionService().getMemberIdByName(showType, dimNum,
                    value.toString(), getModelId());
            if (memberId > 0) {
                showF7CellValue(getModelId(), r, c, sheet, sheet.getColHeader().getDimNums().size(), memberId, dimNum,
                        PositionTypeEnum.ONROW == positionTypeEnum);
                // 缓存表格模型
                cacheSpreadModel();
            } else {
                getView().showTipNotification(ResManager
                        .loadKDString("当前维度成员不存在。", "MultiDimQueryAnalysisPlugin_43", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 查看单元格维度信息
     */
    public void fetchCellInfo() {
        // Opens a modal showing the infoText of the selected cell's dimension combination.
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);

    }

    private boolean showTips(Map<String, Object> cellInfo) {
        // Returns true to stop: null cell info means a non-data cell, an empty map an incomplete
        // dimension combination.
        boolean isBreak = false;
        if (cellInfo == null) {
            isBreak = true;
            getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
        } else if (cellInfo.isEmpty()) {
            isBreak = true;
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
        }
        return isBreak;
    }

    /**
     * 计算
     */
    public void execcalculate() {
        //获取选中单元格的维度信息
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        // Calculation needs an Entity member in the combination; without it the
        // incomplete-combination tip is shown.
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (org.apache.commons.lang3.StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * get selected cell's cross info
     *
     * @return cell info
     */
    private Map<String, Object> getCellInfo() {
        // Uses the top-left cell of the selection together with the page-dimension member numbers.
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        return getCellInfo(r, c, getPageDimValueNumberMap());
    }

    private void setReportStatusBar() {
        StatusBarModel statusBarModel = new StatusBarModel();
        SpreadSelector spreadSelector = getSpreadSelector();
        int r = spreadSelector.getStartRow();
        int c = spreadSelector.getStartCol();
        String msg = "";
        // -1 means nothing is selected and leaves the status text empty; otherwise the full-width
        // colon and comma passed here separate the parts of the text.
        if (r != -1 && c != -1) {
            Sheet sheet = getEffectiveSheet();
            Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), sheet.getRowHeader()
                    , sheet.getColHeader(), r, c, this.getPageDimValueNumberMap(), true, "：", "，", false, true);
            if (cellInfo != null && cellInfo.get("infoText") != null) {
                msg = cellInfo.get("infoText").toString();
            }
        }
        statusBarModel.setCellNameStr(msg);
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }

    /**
     * get cross info by row, column and page dim infos
     *
     * @param r            row index
     * @param c            column index
     * @param pageDimMap   page dim infos 存储（key:维度编码，value:成员编码）
     * @return cross info
     */
    private Map<String, Object> getCellInfo(int r, int c, Map<String, String> pageDimMap) {
        return MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet(), r, c, pageDimMap, null);
    }

    /**
     * 一键合并
     */
    public void onekeymerge() {
        // Same checks as execcalculate, then runs the merge for the cell's combination.
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    private Map<String, DynamicObject> getPageDimMemDyoMap() {
        Map<String, DynamicObject> map = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
        // Keys are model dimension numbers looked up case-insensitively from the lowercase field
        // signs; unset fields are skipped.
        Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        for (Element e : pageDimElementList) {
            String sign = e.getSign();
            DynamicObject memberDyo = (DynamicObject) this.getValue(sign);
            if (memberDyo != null) {
                map.put(dimMap.get(sign), memberDyo);
            }
        }
        return map;
    }

    private Map<String, String> getPageDimValueNumberMap() {
        Map<String, String> pageDimMap = new HashMap<>(16);
        this.getPageDimMemDyoMap().forEach((k, v) -> {
            if (v != null) {
                String memberNumber = v.getString("number");
                // Entity members with a parent get parent number, underscore, member number,
                // restoring the prefix getValue strips. Example: parent G01 and member E02 give
                // G01_E02.
                if (DimTypesEnum.ENTITY.getNumber().equals(k) && v.getDynamicObject("parent") instanceof DynamicObject) {
                    memberNumber = String.join("_", v.getDynamicObject("parent").getString("number"), memberNumber);
                }
                pageDimMap.put(k, memberNumber);
            }
        });
        return pageDimMap;
    }

    /**
     * get page dim info : { dimNum, [ memberId, memberNumber ] }
     */
    public Map<String, Pair<Long, String>> getPageDimParam() {
        // Maps the member's own dimension number to its id and number for every set page field.
        Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            DynamicObject mem = (DynamicObject) this.getValue(e.getSign());
            if (mem != null) {
                DynamicObject dim = (DynamicObject) mem.get("dimension");
                Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
                pageDimParamMap.put(dim.getString("number"), pair);
            }
        }
        return pageDimParamMap;
    }

    /**
     * open analysis helper view
     * 创建/刷新数据分析助手
     *
     * @param isCellSelect 是否单元格选中事件触发打开/刷新
     */
    private void openAnalysisHelperView(boolean isCellSelect) {
        // isCellSelect true only refreshes a helper that is already open; otherwise a missing
        // helper is opened. The helper page is looked up in this view, then in the main view, with
        // lookup errors ignored; a stale id found on cell select is removed.
        String pageId = this.getPageCache().get("AnalysisHelperPageId");
        if (pageId == null && isCellSelect) {
            return;
        }
        IFormView helperView = null;
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(pageId)) {
            try {
                helperView = this.getView().getView(pageId);
                if (helperView == null) {
                    helperView = this.getView().getMainView().getView(pageId);
                }
            } catch (Exception e) {
            }
        }

        if (helperView == null && isCellSelect) {
            this.getPageCache().remove("AnalysisHelperPageId");
        } else {
            boolean isOpenAnalysisHelper = helperView == null;
            //存放选择的单元格对应的维度值
            Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
            //页面维度（key:维度编码，value:成员编码）
            Map<String, String> pageDimMap = this.getPageDimValueNumberMap();
            // resolveDimMembers returns null after showing a tip (stop), an empty string when
            // every cell resolved, or a message to pass to an open helper.
            String errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, pageDimMap);
            if (errorMsg == null) {
                return;
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(errorMsg)) {
                // The last argument is true unless Entity, Process and Currency are all page
                // dimensions. A permission message stops opening by throwing, but only travels as
                // errorMsg on refresh.
                errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(new QueryStatusCommandInfo(MemberReader.findModelNumberById(getModelId())), pageDimMap, selectedCellsInfoMap,
                        !(pageDimMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageDimMap.containsKey(DimTypesEnum.PROCESS.getNumber()) && pageDimMap.containsKey(DimTypesEnum.CURRENCY.getNumber())));
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg) && isOpenAnalysisHelper) {
                    throw new KDBizException(errorMsg);
                }
            }
            Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
            Sheet effectiveSheet = getEffectiveSheet();
            int unit = (Integer) effectiveSheet.getUserObject("dataunit");
            if (isOpenAnalysisHelper) {
                // More than one changing dimension across the selected cells blocks opening; on
                // refresh the flag is passed along instead.
                if (!checkResult.p1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                Sheet sheet = getEffectiveSheet();
                List<String> rowColDimNumberList = new ArrayList<>(16);
                rowColDimNumberList.addAll(sheet.getRowHeader().getDimNums());
                rowColDimNumberList.addAll(sheet.getColHeader().getDimNums());

                // The new helper floats at the bottom right; cell info and axis dimensions are
                // passed serialized, together with the unit and model id.
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Floating);
                param.setFormId("bcm_analysis_helper");
                String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
                this.getPageCache().put("AnalysisHelperPageId", newPageId);
                param.setPageId(newPageId);
                OpenStyle openStyle = param.getOpenStyle();
                openStyle.setShowType(ShowType.Floating);
                openStyle.setFloatingDirection(FloatingDirection.BottomRight);
                param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
                param.setCustomParam("changeDim", checkResult.p2);
                param.setCustomParam("isMutilchangeDim", !checkResult.p1);
                param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
                param.setCustomParam("unit", String.valueOf(unit));
                param.setCustomParam("KEY_MODEL_ID", getModelId());
                this.getView().showForm(param);

            } else {
                // An open helper gets new custom parameters and a refresh message rather than
                // being reopened.
                CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analysis_helper", "refresh", isCellSelect);
                helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
                helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !checkResult.p1);
                helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
                helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
                helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
                this.sendMsg(this.getView(), commandParam);
            }

        }
    }

    /**
     * 解析维度成员
     *
     * @param isOpenAnalysisHelper    true:打开数据分析助手 false刷新数据分析助手。
     * @param selectedCellsInfoMap    每个单元格包含哪些维度成员
     * @param pageDimMap              页面维度（key:维度编码，value:成员编码）
     * @return 错误信息
     */
    private String resolveDimMembers(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> pageDimMap) {
        // With a selections list, each entry's row and col are resolved and the first stop or
        // message is returned. Otherwise every cell of the start-to-end rectangle is tried, bounds
        // inclusive; a message ends the row loop and is returned.
        String errorMsg = "";

        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, selection.get("row").intValue(), selection.get("col").intValue(), pageDimMap);
                if (Objects.isNull(errorMsg)) {
                    return null;
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                    return errorMsg;
                }
            }
        } else {
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1 && !org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg); i++) {
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, i, j, pageDimMap);
                    if (Objects.isNull(errorMsg)) {
                        return null;
                    } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMsg)) {
                        break;
                    }
                }
            }
        }
        return errorMsg;
    }

    private String resolveDimMembers(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, int r, int c, Map<String, String> pageDimMap) {
        // When opening, the tip is shown and null returned; when refreshing, the text is returned
        // as a message instead. A resolved cell is stored under its position key from
        // ExcelUtils.xy2Pos.
        String errorMsg = "";
        Map<String, Object> cellInfo = this.getCellInfo(r, c, pageDimMap);
        if (cellInfo == null) {
            if (isOpenAnalysisHelper) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("请选择数据区域的单元格。", "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]);
        }
        if (cellInfo.isEmpty()) {
            if (isOpenAnalysisHelper) {
                this.getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]);
        }
        selectedCellsInfoMap.put(ExcelUtils.xy2Pos(r, c), (LinkedHashMap) cellInfo.get("dimNumber2MembNumber"));
        return errorMsg;
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        // Header cells only: an empty dimension number means a data cell and nothing opens. The
        // dimension row is loaded by model and number, and the chosen member returns through
        // closedCallBack under cellf7callback.
        Sheet sheet = this.getEffectiveSheet();
        String dimNum = MDQADataQueryHelper.getDimNum(sheet, row, col);
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNum);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), modelId, dimObj.getLong("id"), "cellf7callback", null, true);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        f7.setCustomData(customParam);
        f7.setCallBackClassName(this.getClass().getName());
        // All-year and all-period members are not offered in this F7.
        f7.setDisplayAllFyOrPeriodMemb(false);
        f7.click();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        String dimNum = MDQADataQueryHelper.getDimNum(getEffectiveSheet(), args.getR(), args.getC());
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimNum)) {
            return;
        }
        // Type-ahead lookup runs against the member entity of the cell's dimension, limited to
        // this model.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "report", entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = getEffectiveSheet();
        String dimNum = MDQADataQueryHelper.getDimNum(sheet, arg.getR(), arg.getC());
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = this.getModelId();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // A row index at or beyond the number of column dimensions counts as a row-header cell.
        // With 2 column dimensions, row 2 is a row cell, while row 1 still belongs to the column
        // header.
        boolean isRow = arg.getR() >= colDimSize;
        long memberId = arg.getId();
        // After filling, checkCompleteDimMem re-checks whether the row or column now has a member
        // for every dimension.
        showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimNum, isRow);
        // 检测行列的维度点是否都已填写完成
        AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, isRow, arg.getR(), arg.getC());
    }

    private void showF7CellValue(long modelId, int r, int c, Sheet sheet, int colDimSize, Long memberId, String dimNum, boolean isRow) {

        // Writes a chosen member into the header entry at start, creating it when start is beyond
        // the current size, updates the cell text, then locks the entry's data cells while any
        // dimension is missing and unlocks them otherwise.
        int max = isRow ? sheet.getMaxRowHeaderSize() : sheet.getMaxColHeaderSize();
        int start = isRow ? r : c;
        // 数据单元格的起始坐标
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        int rDimSzie = rHeader.getDimNums().size();
        // 需要锁定/解锁的单元格的起始坐标
        int cur = isRow ? r : colDimSize;
        int cuc = isRow ? rDimSzie : c;
        // 根据维度类别、成员ID找出该成员节点
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId,
                DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // An id that does not resolve leaves the header and cell unchanged.
        if (treeNode == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // 如果是行元素，获取行表头对象；否则，列表头
        Header header = isRow ? rHeader : cHeader;
        // 将选择的成员填入对应点的表头信息
        HeadObject headObject = header.get(start, start >= max);
        // 获取组织视图的节点名称与节点编号的对应关系
        Map<String, String> orgNameMap = new HashMap<>(16);
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            List<IDNumberTreeNode>[] dimAndMember = new List[1];
            dimAndMember[0] = Collections.singletonList(treeNode);
            orgNameMap = getOrgNameMap(dimAndMember);
        }
        headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(treeNode, orgNameMap));
        // 刷新前台单元格的信息
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        String showValue = headObject.getShowValue(getModel().getValue("showtype").toString(), dimNum);
        invoker.updataValue(r, c, showValue);
        sheet.getCell(r, c).setValue(showValue);
        // 是否行列的维度点都已经成员数据
        boolean notCompleteDimMem = MDQADataQueryHelper.isNotCompleteDimMem(headObject, header.getDimNums());
        // 锁定或解锁数据单元格
        if (notCompleteDimMem) {
            // A row entry spans one row across all data columns, a column entry one column across
            // all data rows. Example: editing row 7 with 2 row dimensions and 12 column-header
            // entries affects row 7, columns 2 to 11.
            invoker.lockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
                    isRow ? cHeader.getObjects().size() - rDimSzie : 1);
        } else {
            invoker.unlockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize,
                    isRow ? cHeader.getObjects().size() - rDimSzie : 1);
        }
        // The edited header cell itself stays locked, so further changes go through F7.
        MultiDimQAStyleService.lockTableHead(invoker, r, c, 1, 1);

        // A complete entry with all page dimensions set is queried at once; otherwise borders and
        // header styles are redrawn and the entry's cells get the default back and fore colours.
        if (!notCompleteDimMem && checkPageDimAllSelect(true)) {
            MultiDimQueryAnalysisPlugin.RangeWindow curLastWindow = this.getRangeWindow();
            buildSpreadData(curLastWindow, sheet, true);
        } else {
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            // 这一块单元格的样式，重新设置回原来的样式
            Map<String, Object> style = new HashMap<>(16);
            style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MultiDimQAStyleService.DEFAULT_BACKCOLOR);
            style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), MultiDimQAStyleService.DEFAULT_FORECOLOR);
            invoker.setStyle(isRow ? r : 0, isRow ? 0 : c, isRow ? 1 : sheet.getMaxRowHeaderSize(), isRow ? sheet.getMaxColHeaderSize() : 1, style);
            invoker.startToInvoke();
        }
    }

    private boolean saveData() {
        // Checks run in order: operation permission, CM008, page dimensions, complete row and
        // column members. The save runs in one transaction; a verify result is shown as a tip but
        // still counts as saved, a KDBizException rolls back and returns false, and any other
        // exception rolls back and propagates.
        checkPerm("btn_savedata");
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM008")) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (!checkPageDimAllSelect(true)) {
            return false;
        }
        if (!AnalyticsCheckService.getCheckService().checkDimCompleteBeforeSaveData(getView(), getPageCache())) {
            return false;
        }
        try (TXHandle tx = TX.required()) {
            try {
                VerifyResult verifyResult = MDQADataQueryHelper.saveDataForMDQAD(getEffectiveSheet(), getModelId(),
                        getPageDimParam());
                if (null != verifyResult && !verifyResult.isEmpty()) {
                    getView().showTipNotification(verifyResult.toString());
                }
            } catch (KDBizException biz) {
                tx.markRollback();
                getView().showTipNotification(biz.getMessage());
                return false;
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        cacheSpreadModel();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge("保存数据", "MultiDimQueryAnalysisPlugin_20",
                        "fi-bcm-formplugin", "Save Data"),
                new OPDescMultiLangEnumBridge("保存数据成功", "MultiDimQueryAnalysisPlugin_21",
                        "fi-bcm-formplugin", null));
        return true;
    }

    private void refreshData(boolean isShowMsg, boolean isRefresh) {
        // An empty sheet or the filterperm option forces a full rebuild. Otherwise values are
        // reloaded only with all page dimensions set and row and column members present; isRefresh
        // then reapplies the cached unit and lock state, which loadSpreadData skips in that case.
        // Errors are logged and shown.
        this.showLoading();
        try {
            if (isEmptySheet(false)) {
                buildAllData();
                return;
            }
            if (isFilterPerm()) {
                buildAllData();
                return;
            }
            AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
            if (this.checkPageDimAllSelect(isShowMsg) &&
                    analyticsCheckService.checkRowColDimHasMember(this.getView(), this.getPageCache(), this.getModelId())) {
                Sheet sheet = this.getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), "report", sheet);
                // isControlLocked is the inverse of isRefresh, so lock handling happens once:
                // inside loadSpreadData, or below together with the unit.
                loadSpreadData(sheet, !isRefresh);
                if (isRefresh) {
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
                    getPageCache().remove("saveDataFlag");
                    String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");

                    MultiDimQAStyleService.changeDataUnit(getView(), key, sheet, false, invoker);
                    if ("btn_unit0".equals(key)) {
                        this.getMDQueryAnalysisStyleHandle().statusControl();
                    } else {
                        this.getMDQueryAnalysisStyleHandle().unitDataControl();
                    }
                }
                this.cacheSpreadModel();
            }
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            this.hideLoading();
        }
    }

    private MDQueryAnalysisStyleHandle getMDQueryAnalysisStyleHandle() {
        // A new handle is built on each call from the current spread model and page-dimension
        // members, so it keeps no state between calls.
        return new MDQueryAnalysisStyleHandle(getView(), this.getSpreadKey(), getModelId(), getSpreadModel(), getPageDimParam());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cellf7callback".equals(actionId)) {
            // 获取焦点单元格的坐标
            int row = this.getF7SelectRow();
            // The F7's target cell is read and its cache removed before the returned member is
            // written into the header.
            int col = this.getF7SelectCol();
            removeF7SelectCache();

            Sheet sheet = this.getEffectiveSheet();

            int colDimSize = sheet.getColHeader().getDimNums().size();
            if (closedCallBackEvent.getReturnData() != null) {
                DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
                if (coll == null) {
                    return;
                }

                Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(row, col, sheet);
                if (tuple != null && tuple.p1 != null) {
                    // 将选择的成员回填到单元格
                    showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, coll.getLong("id"), tuple.p2,
                            tuple.p3);
                    this.cacheSpreadModel();
                    AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, tuple.p3, row, col);
                }
            }
        } else if ("selectNewSolutionCallback".equals(actionId)
                || "save_other".equals(actionId)) {
            // selectNewSolutionCallback and save_other return a solution id. If the form parameter
            // model differs from the cached KEY_MODEL_ID the page switches model first; then the
            // id and action are cached and the client is asked for spread json, whose reply
            // reaches selectNewSolution.
            if (closedCallBackEvent.getReturnData() != null) {
                long newModelId = 0;
                if (LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("model"))) {
                    newModelId = (Long) getView().getFormShowParameter().getCustomParam("model");
                }
                long modelid = Long.parseLong(
                        this.getPageCache().get("KEY_MODEL_ID"));
                if (!(newModelId == 0 || newModelId == modelid)) {
                    getModel().setValue("model", newModelId);
                    String newModelNumber = (String) getView().getFormShowParameter().getCustomParam("modelNumber");
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
                    getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
                    showToolBtn(newModelId);
                }
                Long solutionId = (Long) closedCallBackEvent.getReturnData();
                getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
                getPageCache().put("selectNewSolutionCallbackActionId", actionId);
                invokeselectNewSolutionEvent();
            }
        } else if ("save_other_info".equals(actionId)) {
            // save_other_info switches solution directly, without the spread-json round trip.
            Long solutionId = (Long) closedCallBackEvent.getReturnData();
            changeAnalytisSolutionScheme(solutionId);
        } else if ("openPageDim".equals(actionId)) {
            // openPageDim: the POV panel has closed, so its key is dropped and the filter panel
            // docked again.
            this.getPageCache().remove("POV");
            this.showPageDim(false);
        } else if ("unfoldtox".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                // unfoldtox: the chosen level count is cached as text and read back by
                // unfoldtox(String).
                int x = (int) closedCallBackEvent.getReturnData();
                getPageCache().put("unfoldtox", String.valueOf(x));
                invokeSaveEvent();
            }
        }
    }

    private void invokeselectNewSolutionEvent() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        // invokemethod names selectNewSolution, the public method below that receives the returned
        // json.
        params.put("invokemethod", "selectNewSolution");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    private void invokeSaveEvent() {
        // Same round trip for the unfold dialog, ending in unfoldtox(String).
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void selectNewSolution(String json) {
        // json is the client state before the switch and is restored when loading fails with a
        // KDBizException. The designer key is removed before showDimDesigner, which otherwise
        // returns early, and queryData is held during the build.
        try {
            Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
            String actionId = getPageCache().get("selectNewSolutionCallbackActionId");
            clearPageCache();
            getPageCache().remove("solution_serial");
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            buildAllData();
            getPageCache().remove("designer");
            // 重新构造设计器
            showDimDesigner();
            getPageCache().remove("queryData");
            cacheSpreadModel();
            if ("save_other".equals(actionId)) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);
        }
    }

    public void unfoldtox(String json) {
        try {
            // The level cached by closedCallBack; only KDBizException is caught, and it restores
            // the client grid.
            int x = Integer.parseInt(getPageCache().get("unfoldtox"));
            unfoldDescendants(x);
            invokeHideRC(false, false);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);
        }
    }

    private void changeAnalytisSolutionScheme(Long solutionId) {
        // A null id does nothing. Build errors are shown but the designer is still reopened for
        // the new solution.
        if (solutionId != null) {
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            try {
                buildAllData();
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
            }
            getPageCache().remove("designer");
            // 重新构造设计器
            showDimDesigner();
            getPageCache().remove("queryData");
        }
    }

    /**
     * 重写基类的方法，将取到的值放在线程内缓存；组织成员编号只保留下划线后的部分
     */
    @Override
    public Object getValue(String sign) {
        // Values are cached per thread under asdgv plus the sign; both setValue overrides remove
        // that entry. For entity members the number is cut to the part after the first underscore
        // and written back on the object. Example: "G01_E02" becomes "E02", and "A_B_C" becomes
        // "B".
        return ThreadCache.get("asdgv" + sign, () -> {
            Object value = super.getValue(sign);
            if (value != null) {
                DynamicObject o = (DynamicObject) value;
                if ("bcm_entitymembertree".equalsIgnoreCase(o.getDynamicObjectType().getName())) {
                    String number = o.getString("number");
                    String[] codes = number.split("_");
                    if (codes.length > 1) {
                        number = codes[1];
                    }
                    o.set("number", number);
                }

                return o;
            } else {
                return null;
            }
        });
    }

    /**
     * 重写基类方法，清理该属性的线程内缓存
     */
    @Override
    public void setValue(String sign, Object value, boolean cachePage) {
        super.setValue(sign, value, cachePage);
        // Drops the thread cache entry so the next getValue reads the new value.
        ThreadCache.remove("asdgv" + sign);
    }

    @Override
    public void setValue(String sign, Object value) {
        super.setValue(sign, value);
        ThreadCache.remove("asdgv" + sign);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The context menu is hidden before the first build; RPT pages also lose the analysis
        // helper button.
        MultiDimQAStyleService.hideContextMenu(getClientViewProxy(), "report");
        super.afterCreateNewData(e);

        if (isRPT()) {
            getView().setVisible(false, "btn_analysishelper");
        }
        getPageCache().put("mainpageid", getView().getPageId());

        // With key_analyid, the solution id decides and the model comes from getModelId; otherwise
        // the model comes from UserSelectUtil, overridden by a model form parameter, and no model
        // stops creation with a tip.
        Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("key_analyid");
        Long modelId;
        if (solutionId != null) {
            modelId = this.getModelId();
        } else {
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            if (StringUtil.isEmptyString(modelIdStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "MultiDimQueryAnalysisPlugin_22", "fi-bcm-formplugin", new Object[0]));
                hidePageDim();
                return;
            }
            modelId = (Long) getFormCustomParam("model");
            if (modelId == null) {
                modelId = Long.parseLong(modelIdStr);
            }
        }
        // Order: colour toolbar lock, model value and cache, tool buttons, show type, filter
        // default, solution (initParam), full build, designer.
        lockToolbarItems();
        getModel().setValue("model", modelId);
        updateModelCache(modelId);
        showToolBtn(modelId);
        getModel().setValue("showtype", "btn_numname");
        // Defaults to on unless opened from a report; buildAllData then overwrites it with the
        // solution's filternodata.
        getModel().setValue("filternodatamember", !this.getFormCustomParam("open_from_report", false));
        initParam();
        buildAllData();
        showDimDesigner();
        Object openFirstOrg = getFormCustomParam("openFirstOrg");
        // openFirstOrg mode expands every Entity member one level after the first build; the
        // page-cache flag is set only for that expansion.
        if (openFirstOrg != null) {
            getPageCache().put("openFirstOrg", "open");
            SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
            expandAllOrgsDirectChildren();
            getPageCache().put("openFirstOrg", null);
        }
        if (solutionId != null) {
            changeAnalytisSolutionScheme(solutionId);
        }
        getView().setVisible(false, "btn_savelog");
        // The quick-query type in the form parameters selects the log operation name; a type
        // without one writes no log.
        OpNameMultiLangEnumBridge opName = QuickQueryMultilangOpEnum
                .getOpName((String) this.getFormCustomParam("type"));
        if (opName != null) {
            writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("%s查询成功", "MultiDimQueryAnalysisPlugin_24", "fi-bcm-formplugin", opName.loadKDString()));
        }
    }

    private void lockToolbarItems() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),
                SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
    }

    private void updateModelCache(long modelId) {
        // Caches id and number under KEY_MODEL_ID and KEY_MODEL_NUMBER; closedCallBack compares a
        // new model against KEY_MODEL_ID.
        QFilter qfilter = new QFilter("id", "=", modelId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
    }


    private void bindCellF7Mapping() {
        // Marks header cells as F7 cells: row-header columns from the first row entry to 2000 rows
        // past the current size, column-header rows to 50 columns past the column count, leaving
        // room for expansion. Example: 2 row dimensions, 1 column dimension and a row-header size
        // of 11 mark rows 1 to 2010 in columns 0 and 1, 4020 cells.
        Sheet sheet = getEffectiveSheet();
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        if (rowDims.isEmpty() || colDims.isEmpty())
            return;

        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int maxRow = 2000;
        int maxCol = 50;
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (int r = colDimSize; r < maxRow + sheet.getMaxRowHeaderSize(); r++) {
            for (int c = 0; c < rowDimSize; c++) {
                Map<String, Object> feature = new HashMap<>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        for (int r = 0; r < colDimSize; r++) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
                Map<String, Object> feature = new HashMap<>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        // Locked header cells stay clickable so the F7 opens on them.
        features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features);
    }

    protected void buildAllData() {
        // Full rebuild from the cached solution: sort entries, set title and filter flag, add new
        // dimensions, rebuild the page-dimension panel, recompute axis caches, build headers and
        // values, bind F7 cells and name the sheet tab. Errors of any kind are shown and the mask
        // is removed.
        this.showLoading();
        try {
            // Lets showMoreThanTips clear the sheet model when the cell limit is hit during this
            // build.
            ThreadCache.put("buildAllData", true);
            // 查询切片方案、分析方案
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
                    .getAnalyticsSolutionDynamicObject(this.getView(), this.getPageCache());
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");

            // 分录排序
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));

            long modelId = getModelId();
            // 当前分析页面表头 ： 方案名
            getModel().beginInit();
            getModel().setValue("solutionname", so.getString("solutionname"));
            // The solution's filternodata replaces whatever filternodatamember held before.
            getModel().setValue("filternodatamember", so.getBoolean("filternodata"));
            getModel().endInit();

            // 对于缺少的分析维度进行处理
            SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);

            // 构建模型数据和页面区域维数据
            ThreadCache.put("from_btn_refresh", true);
            // from_btn_refresh makes propertyChanged return after clearing the model when the
            // no-data filter is on, so page-dimension values set by buildPageDim do not start
            // nested rebuilds.
            buildPageDim(pageDimList);

            // queryData reads these row and column dimension numbers as its query dimensions.
            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);

            // 根据行列维度中的年、期、往来组织重新记录缓存
            getPageCache().remove("filteric");
            // The intercompany filter keys are cleared and recomputed per axis, so a solution
            // without Year, Period and InternalCompany together leaves none set.
            getPageCache().remove("filtericWithPageDim");
            getPageCache().remove("dinNumOrder");
            containPeriodYearAndIc(rowDimList,"row","rowdimid");
            containPeriodYearAndIc(colDimList,"col","columndimid");
            // Three build modes: with the model parameter isSupportNewHideData, headers contain
            // only members with data; with the filter alone, members are filtered first and the
            // normal build follows; otherwise all members are used.
            if (isOpenFliterNoDataMmeber() && ConfigServiceHelper.getBoolParam(getModelId(),
                    "isSupportNewHideData")) {
                Pair<Set<String>, Set<String>> rowColMems = firstFilterRCMember(rowDimList, colDimList);
                buildSpreadAndData4filterZero(rowDimList, colDimList, modelId, rowColMems.p2, rowColMems.p1);
            } else if (isOpenFliterNoDataMmeber()) {
                firstFilterRCMember(rowDimList, colDimList);
                buildSpreadAndData(rowDimList, colDimList, modelId);
            } else {

                buildSpreadAndData(rowDimList, colDimList, modelId);
            }

            // F7 cells are bound after the headers exist, since the marked ranges depend on their
            // sizes.
            bindCellF7Mapping();
            // 标签页改名 : 方案名
            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", so.getString("solutionname"));
            MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());

        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());

        } catch(Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            this.hideLoading();
        }
    }

    /**
     * 判断行或列维度中是否包含年、期间、往来组织（页面维度中已有的年或期间不计入），
     * 全部包含时记录所在的行列标识和该行列的维度顺序到页面缓存中
     */
    private void containPeriodYearAndIc(DynamicObjectCollection dims, String rowcol, String property) {

        // Targets Year, Period and InternalCompany, minus any of Year or Period already on the
        // page. Example: rows [Entity, Year, Period, InternalCompany] with neither on the page set
        // filteric to row; with Year on the page and Period plus InternalCompany on the columns,
        // filtericWithPageDim becomes col. The full axis order is stored whenever a key is set.
        List<String> perionAndYear = new ArrayList<>(Arrays.asList("Year", "Period", "InternalCompany"));
        Object periodOrYear = SearchHelper.getObjectCache(getView(), "periodOrYear");
        if (periodOrYear instanceof Map){
            @SuppressWarnings("unchecked")
            Map<String, Long> dimNums2MemId = (Map<String, Long>)periodOrYear;
            perionAndYear.removeAll(dimNums2MemId.keySet());
        }
        ArrayList<String> result = new ArrayList<>(8);
        ArrayList<String> dimNum = new ArrayList<>(8);
        for (DynamicObject dim : dims) {
            DynamicObject dimDy = dim.getDynamicObject(property);
            if (Objects.nonNull(dimDy)) {
                String number = dimDy.getString("number");
                dimNum.add(number);
                if (perionAndYear.contains(number)) {
                    result.add(number);
                }
            }
        }
        if (result.size() == perionAndYear.size()) {
            // 三个维度都在行列中，或与页面维度合计包含了三个
            if (result.size() == 3) {
                getPageCache().put("filteric", rowcol);
            } else if (result.size() == 2) {
                getPageCache().put("filtericWithPageDim", rowcol);
            }
            getPageCache().put("dinNumOrder", ObjectSerialUtil.toByteSerialized(dimNum));
        }
    }

    private void initParam() {
        // 分析方案标识
        String solutionSerial = (String)getFormCustomParam("solutionSerial");
        // Without a solution form parameter, the model's solution with turnstatus '1' and scope
        // '0' is loaded, or the default solution when none exists; solutionId is cached or cleared
        // to match. The sheet's dataunit is reset to 0.
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = getModelId();
            // 加载 模型的分析方案
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[] {qfilter});
            if (obj == null) { // 无分析方案时使用默认方案
                DynamicObject newObj = getDefaultSolution();
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(getView(), "solutionId", null);
            } else {
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
        getEffectiveSheet().putUserObject("dataunit", 0);
    }

    public DynamicObject getDefaultSolution() {
        // ACCOUNT and CHANGETYPE (doNotSaveDim) are passed to the default-solution builder.
        return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(), getModelId(), doNotSaveDim);
    }

    /**
     * 构建模型数据和页面区域维数据
     */
    public void buildPageDim(DynamicObjectCollection pageDimList) {
        // Replaces the page-dimension panel: old values are cleared, one F7 per dimension is
        // created with the lowercase dimension number as its sign, and the first id of the
        // comma-separated menberid list is the initial member.
        List<String> dimNumberList = new ArrayList<>(10);
        Page oldPage = getPage(this.getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }

        Page page = new Page();
        Area area = new Area("pagedimpanel");
        Style sl = SearchHelper.getStyleForData();

        Map<String, String> pageDimMem = new HashMap<>(10);
        long modelId = getModelId();
        Map<String, Long> yearAndPeriod = new HashMap<>(8);
        // The year and period caches are cleared first so a solution without them leaves no
        // earlier value behind.
        SearchHelper.removeObjectCache(getView(), "yearAndPeriod");// 清除缓存的年期
        SearchHelper.removeObjectCache(getView(), "periodOrYear");// 清周期或年
        long icMemId = 0;
        boolean admin = PermissionServiceImpl.getInstance(modelId).isAdmin();
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            if (dim == null) {continue;}
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new
                    BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));

            String mem = obj.getString("menberid");
            // An empty menberid yields one empty entry; setPageDimValue skips an empty first
            // entry.
            String[] memList = mem.split(",");
            f7.addUserObject("id",dim.getLong("id"));
            f7.addUserObject("memList", memList);
            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);
            if (memList.length > 0) {
                Long id = LongUtil.toLong(memList[0]);
                String entityNum = DimEntityNumEnum.getEntieyNumByNumber(number);
                IDNumberTreeNode memberNode = MemberReader.findMemberById(modelId, entityNum, id);
                // An id that no longer resolves falls back to the dimension's top member, whose
                // number equals the dimension number, and memList is replaced with its id.
                if (memberNode == IDNumberTreeNode.NotFoundTreeNode) { // 树形成员加载失败
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    IDNumberTreeNode topNode = MemberReader.findMemberByNumber(modelNum, number, number);
                    if (topNode != IDNumberTreeNode.NotFoundTreeNode) { // 可使用顶级替代
                        id = topNode.getId(); // f7和cell关联的为id
                        memberNode = topNode;
                        memList = new String[] {String.valueOf(id)};
                        f7.addUserObject("memList", memList);
                    }
                }

                // 成员存在时记录页面维成员
                if (memberNode != IDNumberTreeNode.NotFoundTreeNode) {
                    // Resolved members are recorded as dimension to member number for the sheet's
                    // dim2mem, and Year, Period and InternalCompany ids are kept for the checks
                    // below.
                    String memNumber = memberNode.getNumber();
                    pageDimMem.put(number, memNumber);
                    if ("Year".equals(number) || "Period".equals(number)) {
                        yearAndPeriod.put(number, id);
                    }
                    if ("InternalCompany".equals(number)) {
                        icMemId = id;
                    }
                    // 页面维度权限处理
                    if (!admin && isFilterPerm()) {
                        // For non-admins with filterperm on, a page member without permission only
                        // triggers an error tip; it stays selected.
                        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, number);
                        Set<String> noPermNumbers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, Collections.singleton(memNumber));
                        if (CollectionUtils.isNotEmpty(noPermNumbers)) {
                            if (noPermNumbers.contains(memNumber)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面维%s成员无权, 请重新选择。", "MultiDimQueryAnalysisPlugin_67",
                                        "fi-bcm-formplugin", new Object[0]), number));
                            }
                        }
                    }
                }
            }
        }

        page.addArea(area);
        getModel().getDataEntity(true);
        setPage(this.getView(), page);
        page.updatePage(this.getView());

        // Values are set after the page is stored, because setPageDimValue and registerTreeF7 read
        // the elements through getPage.
        setPageDimValue();
        this.getView().updateView();
        this.registerTreeF7();
        getEffectiveSheet().putUserObject("dim2mem", pageDimMem);
        getEffectiveSheet().putUserObject("modelId", modelId);

        SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);
        // Both Year and Period on the page: the pair is cached for getShowChilds, and an
        // intercompany page member not valid for them throws, stopping the build.
        if (yearAndPeriod.size() == 2) {
            SearchHelper.setObjectCache(getView(), "yearAndPeriod", yearAndPeriod);
            if (icMemId != 0) {
                IDNumberTreeNode ic = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), "InternalCompany");
                // Invalid members are computed over the whole InternalCompany tree for the page
                // year and period.
                MembRangeItem item = new MembRangeItem("bcm_icmembertree", ic.getId(), ic.getLongNumber(), "InternalCompany", RangeEnum.VALUE_50.getValue(), false, modelId);
                Set<Long> invalidIC = item.getInvalidIC(
                        new VersionParam(modelId, 0L, yearAndPeriod.get("Year").longValue(), yearAndPeriod.get("Period").longValue()));
                if (invalidIC.contains(icMemId)) {
                    throw new KDBizException(ResManager.loadKDString("往来组织成员在版本化下未生效, 请重新选择。", "MultiDimQueryAnalysisPlugin_66",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
        // Only one of Year or Period on the page is cached as periodOrYear for
        // getInvalidIC4periodOrYearInPage and containPeriodYearAndIc.
        if (yearAndPeriod.size() == 1) {
            SearchHelper.setObjectCache(getView(), "periodOrYear", yearAndPeriod);
        }
    }

    private boolean isFilterPerm() {
        try {
            // Missing or non-Boolean values count as off; a failure reading the field is logged
            // and also counts as off.
            Object filterPerm = this.getView().getModel().getValue("filterperm");
            return filterPerm instanceof Boolean ? (Boolean) filterPerm : false;
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    private void setPageDimValue() {
        for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[])e.getUserObject("memList");
            // Only the first id of memList is set; an empty list or empty first entry leaves the
            // field unset.
            if (memList.length > 0 && memList[0].length() > 0) {
                this.setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        List<String> f7List = new ArrayList<>(10);
        for (Element ele : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }
        // Every page-dimension field is registered as a ROOT-type single-member F7.
        asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        this.initSingleMemberF7(map);
    }

    private List<String> getDimNumberList(boolean isCase) {
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        // isCase true maps each lowercase field sign back to the model's dimension number through
        // the cached dimension list, dropping unknown signs; for example "entity" becomes
        // "Entity". With false the signs are returned as they are.
        if (isCase) {
            QFilter qf = new QFilter("model", "=", getModelId());
            Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[]{qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }

        for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    private void showMoreThanTips() {
        // Flags the last build as oversized, which blocks saving the solution and forces a full
        // rebuild on the next designer message. The model is cleared only inside buildAllData, and
        // the method always ends by throwing.
        this.getPageCache().put("checkTableHeadCount", "true");
        this.hideLoading();
        // 全量构建时清空表格模型
        if (ThreadCache.exists("buildAllData")) {
            clearSpreadModel();
        }
        throw new KDBizException(ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36",
                "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The view works on a clone of the original entity type rather than on the original; a
            // failing clone becomes a RuntimeException.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Clearing a field is undone: the old member's id is written back and nothing else runs.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (obj != null) {
                setValue(e.getProperty().toString(), obj.getLong("id"));
            }
            return;
        }

        if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            // 模型变更时事件
            clearPageCache();
            // A model change resets everything: caches and solution parameter cleared, model
            // cached, tool buttons and menu updated, solution reloaded, full rebuild, designer
            // reopened and an open analysis helper closed. queryData is held during the rebuild so
            // page-dimension changes do not refresh on their own.
            getPageCache().remove("solution_serial");
            getPageCache().remove("solutionId");
            getPageCache().put("queryData", "queryData");
            DynamicObject newModel = (DynamicObject) getModel().getValue("model");
            long modelId = newModel.getLong("id");
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), String.valueOf(modelId));
            updateModelCache(modelId);
            // 根据模型上的参数设置，控制小工具栏显隐
            showToolBtn(modelId);
            // 模型变更时将方案置空
            getView().getFormShowParameter().setCustomParam("solutionSerial", null);
            initParam();
            hideAllMenu(modelId);
            buildAllData();
            getPageCache().remove("designer");
            showDimDesigner();

            getPageCache().remove("queryData");
            forcePushCache();

            String aHPageId = getPageCache().get("AnalysisHelperPageId");
            if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(getView().getView(aHPageId))) {
                IFormView pageinterationView = getView().getView(aHPageId);
                pageinterationView.close();
                getView().sendFormAction(pageinterationView);
                getPageCache().remove("AnalysisHelperPageId");
            }
            return;
        } else if ("filteragg".equalsIgnoreCase(e.getProperty().getName())
                || "filternodatamember".equals(e.getProperty().getName())
                || "filterperm".equals(e.getProperty().getName())) {
            // The three filter switches rebuild the sheet; filternodatamember is also written into
            // the cached solution so later builds read the same value.
            if (!checkModel(false)) {
                if ("filternodatamember".equals(e.getProperty().getName())) {
                    DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                    solution.set("filternodata", e.getChangeSet()[0].getNewValue());
                    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
                }
                refreshAndRebuildData();
            }
            return;
        } else if ("exportmode".equalsIgnoreCase(e.getProperty().getName())) {
            Sheet sheet = getEffectiveSheet();
            RangeWindow rangeWindow = getRangeWindow();
            String key = getModel().getValue("showtype").toString();
            Object value = getModel().getValue("exportmode");
            boolean exportMode = value instanceof Boolean && (Boolean) value;
            sheet.setExportMode(exportMode);
            MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, getClientViewProxy(), "report");
            cacheSpreadModel();
        }
        forcePushCache();
        // Page-dimension changes refresh only outside bulk updates (queryData unset) and
        // entity-triggered refreshes, and only when every page dimension is set.
        if (null == getPageCache().get("queryData")) {
            if (ThreadCache.get("from_entity_refresh") != null) {
                return;
            }
            if (checkPageDimAllSelect(false)) {
                // With the no-data filter on, header members depend on the data, so the axes are
                // rebuilt from the solution; during buildAllData the model is only cleared.
                if (isOpenFliterNoDataMmeber()) {
                    clearSpreadModel();
                    // 代表从刷新按钮过来
                    if (ThreadCache.get("from_btn_refresh") != null) {
                        return;
                    }
                    DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                    DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
                    DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
                    rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
                    colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
                    AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);
                    if (isOpenFliterNoDataMmeber() && ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewHideData")) {
                        Pair<Set<String>, Set<String>> rowColMems = firstFilterRCMember(rowDimList, colDimList);
                        buildSpreadAndData4filterZero(rowDimList, colDimList, getModelId(), rowColMems.p2, rowColMems.p1);
                    } else if (isOpenFliterNoDataMmeber()) {
                        firstFilterRCMember(rowDimList, colDimList);
                        buildSpreadAndData(rowDimList, colDimList, getModelId());
                    } else {
                        buildSpreadAndData(rowDimList, colDimList, getModelId());
                    }
                    bindCellF7Mapping();
                    cacheSpreadModel();
                    MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), "report", getEffectiveSheet());
                } else {
                    // Otherwise only data values are cleared and requeried for the current window,
                    // then the status bar is updated.
                    if (isEmptySheet(false)) {
                        return;
                    }
                    Sheet sheet = getEffectiveSheet();
                    MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), "report", sheet);
                    ThreadCache.put("null_value_notupdate",true);
                    RangeWindow curLastWindow = getRangeWindow();
                    buildSpreadData(curLastWindow, sheet, true);
                    setReportStatusBar();
                }
            }
        }

    }

    private void refreshAndRebuildData() {
        // Clears the listed page-cache keys and rebuilds with queryData held, so page-dimension
        // changes during the build do not refresh on their own.
        clearPageCache();
        getPageCache().put("queryData", "queryData");
        buildAllData();
        getPageCache().remove("queryData");
        forcePushCache();
    }

    /**
     * 隐藏右键菜单项
     */
    public void hideAllMenu(long modelId) {
        // Hides the linked-trace, expand-all and cell-info menu items.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "linkAndForm", SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "unfoldAllDescendants", SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "fetchCellInfo", SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MenuItems);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册SpreadListener, 侦听SpreadClient事件

        initSpreadListener();
        // Registers listeners for the spreadsheet events and for the designer panel's hide and
        // float buttons.
        addClickListeners("btn_hide", "btn_float");
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);

        // Page-dimension F7s get the same exchange-rate and currency options as header-cell F7s,
        // plus the from tag.
        Map<String, Object> customParam = new HashMap(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from","DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (checkModel(false)) {
            return;
        }
        switch (key) {
            // btn_hide: the docked designer panel is hidden, the designer closed and its key
            // dropped, and the filter panel docked at normal width.
            case "btn_hide":
                getView().setVisible(false, "designerpanel");
                if (getPageCache().get("designer") != null) {
                    String pageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    IFormView childFormView = getView().getView(pageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                showPageDim(false);
                break;
            case "btn_float":
                // btn_float: opens the designer as a 500px floating window under a new page id,
                // then closes the docked designer; the DESIGNER key is removed, not set to the
                // floating page.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber", getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                String pageId = getPageIdAndCache(this.getPageCache(), "bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(ResManager.loadKDString("设计器", "MultiDimQueryAnalysisPlugin_41", "fi-bcm-formplugin", new Object[0]));
                getView().showForm(showParameter);
                getView().setVisible(false, "designerpanel");
                if (getPageCache().get("designer") != null) {
                    String designPageId = getPageCache().get("designer");
                    getPageCache().remove("designer");
                    IFormView childFormView = getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void showFormulaPanel(int row, int col) {
        // The formula wizard is not offered on this page; only a tip is shown.
        this.getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。", "MultiDimQueryAnalysisPlugin_44", "fi-bcm-formplugin", new Object[0]));
    }

    protected void hidePageDim() {
        // Collapses the upper panel of the split container.
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.up, true);
    }

    private void showPageDim(boolean width) {

        // width true comes from the query button and closes a docked designer first. The filter
        // panel opens only when neither POV nor designer is cached, wide (270) and flex-draggable,
        // or 150 otherwise.
        if (width && getPageCache().get("designer") != null) {
            getView().setVisible(false, "designerpanel");
            if (getPageCache().get("designer") != null) {
                String pageId = getPageCache().get("designer");
                // Falls back to this view when there is no main view.
                IFormView childFormView = getView().getMainView() == null ? getView().getView(pageId) : getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
                getPageCache().remove("designer");
            }
        }

        if (getPageCache().get("POV") == null && getPageCache().get("designer") == null) {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, false);
            Map<String, Object> prop = new HashMap(16);
            prop.put("k", "pagedimpanel");
            prop.put("floatDrag", true);
            if (width) {
                prop.put("isFlexDragFloat", true);
            }
            prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "MultiDimQueryAnalysisPlugin_45", "fi-bcm-formplugin", new Object[0]));
            Map<String, Integer> winStyle = new HashMap(16);
            winStyle.put("h", 5);
            prop.put("docWinStyle", winStyle);
            // The panel options go to the client as action "u", with drag settings, the title and
            // a docked height of 5.
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.addAction("u", prop);
            if (width) {
                setPageDimF7Width("pagedimpanel", 270);
            } else {
                setPageDimF7Width("pagedimpanel", 150);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // Dragging the panel out widens the filter fields to 290; dropping or closing it restores
        // 150.
        if ("flexpanelDrag".equals(eventName)) {
            setPageDimF7Width(key, 290);
        }
        if ("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName)) {
            setPageDimF7Width(key, 150);
        }
    }

    private void setPageDimF7Width(String key, int width) {
        // Restyles every element of the area found by key and pushes the updated page.
        Page page = getPage(getView());
        Area area = (Area) page.seaechSign(key);
        List<Element> elementList = area.getElementListList();
        for (Element element : elementList) {
            BaseEditElement baseEditElement = (BaseEditElement) element;
            baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
            baseEditElement.setWidth(new LocaleString(width + "px"));
        }
        page.updatePage(getView());
    }

    public void showToolBtn(long modelId) {
        // 保存数据按钮的显隐由模型参数控制
        getView().setVisible(ConfigServiceHelper.getBoolParam(modelId, "CM008"), "btn_savedata");
        // The save-data button follows CM008 and the export-mode field follows IsShowExportMode;
        // the sheet is in export mode only when that field is shown and checked.
        boolean showExportMode = ParamSettingServiceHelper.getBoolean(getModelId(), "IsShowExportMode");
        getView().setVisible(showExportMode,"exportmode");
        boolean exportMode = false;
        if (showExportMode) {
            Object value = getModel().getValue("exportmode");
            exportMode = (value instanceof Boolean) && (Boolean) value;
        }
        getEffectiveSheet().setExportMode(exportMode);
    }

    public void openDataTrace() {

        // The extended trace is tried first and the header-mode trace only if it returns false;
        // failure is logged only when both return false.
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("联查成功", "MultiDimQueryAnalysisPlugin_39", "fi-bcm-formplugin", null);
        // 新数据追溯
        if (!DataTraceHelper.openExtDataTrace(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("多维查询分析：联查拓展数据。", "MultiDimQueryAnalysisPlugin_59", "fi-bcm-formplugin", new Object[0]), null, null)
                && !DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("即席分析：数据追溯", "MultiDimQueryAnalysisPlugin_47", "fi-bcm-formplugin", new Object[0]), null, null)) {
            result = new OPDescMultiLangEnumBridge("联查失败", "WorkPaperQueryAnalysisPlugin_8", "fi-bcm-formplugin", null);
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", "linkdata"), result);
    }

    public void newLinkData(){

        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("底稿式追溯成功", "MultiDimQueryAnalysisPlugin_63", "fi-bcm-formplugin", null);
        // 底稿式追溯
        if (!DataTraceHelper.openLinkData(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("即席分析：底稿式追溯", "MultiDimQueryAnalysisPlugin_69", "fi-bcm-formplugin", new Object[0]), null)) {
            // Logs success unless openLinkData returns false.
            result = new OPDescMultiLangEnumBridge("底稿式追溯失败", "MultiDimQueryAnalysisPlugin_64", "fi-bcm-formplugin", null);
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("底稿式追溯", "MultiDimQueryAnalysisPlugin_65", "fi-bcm-formplugin", "Script Traceability"), result);

    }

    /**
     * Opens the detail-source trace for the selection; no operation log is written.
     */
    public void linkDataSource() {
        // 联查数据来源
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("即席分析：联查明细来源。", "MultiDimQueryAnalysisPlugin_61", "fi-bcm-formplugin", new Object[0]), null, null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unsaved values cancel the close and ask; confirmCallBack handles the answer under
        // btn_close_cf.
        if (this.isModified()) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }
    }

    @Override
    public void cacheSpreadModel() {
        // Only sets the flag; the model is written once in beforeDestroy.
        isCacheSpreadModel = true;
    }

    @Override
    protected void beforeDestroy() {
        // Writes the spread model once if anything flagged it since the last reset, then clears
        // the flag.
        if (isCacheSpreadModel) {
            cacheSpreadModel(getSpreadModel());
        }
        isCacheSpreadModel = false;
    }



    private boolean checkPageDimAllSelect(boolean isShowMsg) {
        Page page = getPage(getView());
        Area pageDimArea = page.findAreaBySign("pagedimpanel");
        List<Element> elementList = pageDimArea.getElementListList();
        // Any page field whose getValue is null counts as unselected; values come from getValue's
        // per-thread cache.
        boolean isNotSelectDim = elementList.stream().anyMatch(element -> Objects.isNull(getValue(element.getSign())));
        if (isNotSelectDim) {
            if (isShowMsg) {
                getView().showTipNotification(ResManager.loadKDString("请给所有的过滤条件选择过滤内容。", "AnalyticsCheckService_1", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 打开分析维度方案列表
     */
    private void openSolutionList() {
        // The chosen solution returns through closedCallBack under selectNewSolutionCallback.
        AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(getView(), getModelId(), new CloseCallBack(this, "selectNewSolutionCallback"));
    }

    /**
     * 打开另存为和保存界面
     */
    public void openAddOrSaveOtherPage(String key) {
        AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(getView(), getPageCache(),
                new CloseCallBack(this, "bar_info".equals(key) ? "save_other_info" : "save_other"), key, getPageDimValueMap(), getModelId());
    }

    /**
     * 保存分析方案
     */
    public void saveSolution() {
        // Saves the solution together with the current page-dimension members from
        // getPageDimValueMap.
        AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(getView(), getPageCache(), getModelId(), getBizEntityNumber(), getPageDimValueMap());
    }

    private Map<Long, Object> getPageDimValueMap() {
        // Every page field gets an entry keyed by its dimension id, with null for an unset field.
        Map<Long, Object> dimValueMap = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
        for (Element e : pageDimElementList) {
            Object memberId = null;
            Object col = this.getValue(e.getSign());
            if (col != null) {
                memberId = ((DynamicObject) col).getLong("id");
            }
            dimValueMap.put((Long) e.getUserObject("id"), memberId);
        }
        return dimValueMap;
    }

    private void clearPageCache() {
        // Removes derived build and interface state; designer, POV, dataunit, the model keys and
        // the range window are left, so callers that reopen the designer remove its key
        // themselves.
        getPageCache().remove("saveDataFlag");
        getPageCache().remove("rowColDimNumberList");
        getPageCache().remove("rowColDimNameList");
        getPageCache().remove("rowDimSize");
        getPageCache().remove("colDimSize");
        getPageCache().remove("hidecol");
        getPageCache().remove("hiderow");
        getPageCache().remove("checkTableHeadCount");
        getPageCache().remove("queryData");
        getPageCache().remove("AnalysisHelperPageId");
        getPageCache().remove("is_modify");
        getPageCache().remove("disableorgIds");
        getPageCache().remove("ishide");
        getPageCache().remove("solutiontype");
    }
}
