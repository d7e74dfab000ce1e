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

/**
 * 多维数据查询分析
 *
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /** 页面维度容器标识 **/
    public static final String PAGE_DIM_PANEL = "pagedimpanel";

    protected static final String SPREADKEY = "report";

    protected static final String FILTERIC = "filteric";

    protected static final String FILTERIC_PAGEDIM = "filtericWithPageDim";

    protected static final String DIMNUM_ORD = "dinNumOrder";

    /**
     * Unmodifiable, so this shared static list cannot be changed by subclasses.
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

    protected static final String CONFIRM_SAVE = "confirm_save";

    protected boolean unNumTip = false;

    protected boolean isModified;

    protected boolean isDoubleClick;

    // 是否缓存spread model，默认不缓存
    protected boolean isCacheSpreadModel = false;

    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /** 页面缓存中窗口范围的键 */
    public static final String RANGEWINDOW = "rangedow";

    @Override
    public void initialize() {
        super.initialize();

        this.addItemClickListeners("toolbarap");
        // The page object can be absent, so control mapping is bound only when it exists.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREADKEY;
    }

    /**
     * Returns true when the caller should stop. The listed buttons need a non-empty sheet. The
     * unfold actions and double-click locking are refused while the no-data filter is on.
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
        // Returns true when no model is selected. The tip is suppressed for double-click callers.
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
        // A sheet counts as empty only when its max row count is 0.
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
     * The presence of "ishide" in the page cache records that no-data rows and columns are
     * currently hidden.
     */
    private void invokeHideRC(boolean isVisible, boolean isFromItem) {
        boolean isExitHide = this.getPageCache().get("ishide") != null;

        // 菜单点击行为，控制缓存，防止重复操作
        if (isFromItem) {
            // A menu click that asks for the state already in effect is ignored, so the client is
            // not told to hide or show twice.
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
        // An open POV panel is always closed first, even when the designer is already open and the
        // method returns early.
        if (getPageCache().get(POV) != null) {
            // 关闭已打开的POV面板
            String pageId = getPageCache().get(POV);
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
        // Solution type "1" opens the extension designer instead of the dimension designer.
        if ("1".equals(solution.get("solutiontype"))) {// 定制扩展解决方案
            formId = "bcm_analyticsextdesign";
        }
        showParameter.setFormId(formId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DESIGNER);

        String pageId = getPageIdAndCache(getPageCache(), formId);
        showParameter.setPageId(pageId);
        showParameter.setCaption(
                ResManager.loadKDString("查询设计器", "MultiDimQueryAnalysisPlugin_13", "fi-bcm-formplugin", new Object[0]));
        this.getView().setVisible(Boolean.TRUE, new String[]{"designerpanel"});
        this.getView().showForm(showParameter);
        // Caching the page id under DESIGNER is what makes a second call return early instead of
        // opening another designer.
        this.getPageCache().put(DESIGNER, pageId);
        hidePageDim();
    }

    /**
     * 打开展开到指定级次的确认框
     */
    public void unfoldToX() {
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

        if (beforeCheckEmptySheet("btn_unfoldtox")) {
            return;
        }

        // -9999 asks unfoid to expand every level below the selected member.
        unfoid(-9999);

    }

    /**
     * 展开x级下级
     */
    public void unfoldAllDescendants(int x) {

        // Unlike unfoldDescendants, this overload skips the empty-sheet and no-data-filter check.
        unfoid(x);

    }

    public void unfoldDescendants(int x) {
        if (beforeCheckEmptySheet("btn_unfoldtox")) {
            return;
        }
        unfoid(x);
    }

    /**
     * 多级展开核心方法，x为-9999时展开所有下级
     */
    private void unfoid(int x) {
        // x must be positive, or exactly -9999, the sentinel for expanding every level.
        if (x <= 0 && x != -9999) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();


        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        // This check must run before tuple.p1 is used below, because it is what rejects a null
        // tuple, a leaf member and a "more" cell.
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
        // Fetches the single deepest level of this dimension in the current model ("level desc",
        // one row). A depth at or beyond that level means the same as expanding everything, so x
        // is turned into the -9999 sentinel.
        DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                "id,level", qfBuilder.toArray(), "level desc", 1);
        if (x >= Integer.parseInt(array.get(0).getString("level"))) {
            x = -9999;
        }

        // 单元格，所处级次
        Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);
        // Converts the relative depth into an absolute target level, but only when the cell
        // reports an Integer level and "expand all" was not chosen. For example, a member at level
        // 2 with x = 3 expands down to level 5.
        if (level instanceof Integer && x != -9999) {
            x = x + Integer.parseInt(level.toString());
        }
        sheet.getColHeader().getDimNums().size();
        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);

        // Strips leading full-width and ASCII spaces used as indentation, so the "+  " / "-  "
        // marker can be read. The row branch tests the raw value and the column branch tests the
        // stripped one.
        String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
        boolean flag = false;

        // The open count is read before and after expanding. If it is unchanged, nothing new was
        // opened and the user gets a tip.
        int openedCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0).intValue();

        // 对于已经展开的维度进行收缩
        if (tuple.p3) {
            if (showValue.toString().startsWith("+  ")) {
                flag = true;
            } else if (showValue.toString().startsWith("-  ")) {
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

        if (flag) {
            // 操作行列隐藏，只处理前端样式
            invokeHideRC(true, false);

            this.expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);// 展开几层
        }
        // 页面维度全选时，按上次窗口重建数据
        if (checkPageDimAllSelect(false)) {
            RangeWindow curLastWindow = getRangeWindow();
            buildSpreadData(curLastWindow, sheet, true);
        }

        int toOpenCount = MDQADataQueryHelper.getValue(memberMap, "openCount", 0).intValue();

        if (openedCount == toOpenCount) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("单元格所有下级已展开，无需重复操作。",
                            "MultiDimQueryAnalysisPlugin_62", "fi-bcm-formplugin", new Object[0]));
        }

    }

    public boolean checkUnFold() {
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
        getEffectiveSheet().clear();
        // The model is re-cached after clearing, so the cached copy matches the empty sheet.
        cacheSpreadModel();
    }

    /**
     * 拿到有效的sheet
     *
     * @return
     */
    @Override
    public Sheet getEffectiveSheet() {
        // Always uses the first sheet and re-applies the configured cell limit on every call.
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
        Sheet sheet = getEffectiveSheet();
        sheet.clear();
        addContextMenuItem();
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        // Row headers are built first. If either axis yields no members, the client gets a 0x0
        // sheet and the model is cleared.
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
        // The sheet is sized with column-dimension header rows above the data and row-dimension
        // header columns to its left. For example, 2 row dims, 1 col dim, 50 row members and 10
        // col members give 51 rows by 12 columns.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                MultiDimQAStyleService.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));
        MultiDimQAStyleService.resetSpreadStyle(getClientViewProxy(), sheet, SPREADKEY);

        // 参数CM065开启时，此处不设置行列表头值
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            MultiDimQAStyleService.setRowColHeaderValue(sheet, this.getModel().getValue(SHOWTYPE).toString(),
                    getClientViewProxy(), SPREADKEY);
        }

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        // In batch mode the styling calls are queued and sent together at startToInvoke, which
        // must run before loadSpreadData.
        invoker.setBatch(true);
        // Column-header rows are 34 high and data rows 18. The top-left corner, colDimSize by
        // rowDimSize, is merged and both header blocks are locked.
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
     * 渲染sheet和填充数据
     * <br/>过滤零行列处理
     *
     * @param rowDimList
     * @param colDimList
     * @param modelId
     */
    private void buildSpreadAndData4filterZero(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
            long modelId, Set<String> colMems, Set<String> rowMems) {
        // This builds the same layout as buildSpreadAndData, but each axis keeps only the members
        // in rowMems or colMems.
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

        showLoading();

        try {

            LinkedHashMap<String, Integer> rangeData = (LinkedHashMap) data;

            Header rowHeader = getEffectiveSheet().getRowHeader();
            int rowSize = rowHeader.getObjects().size();
            Header colHeader = getEffectiveSheet().getColHeader();
            int colSize = colHeader.getObjects().size();
            RangeWindow rangeWindow = new RangeWindow(rangeData);
            // A window past the last header object is pulled back to the last index. For example,
            // with 120 rows a bottomRow of 150 becomes 119.
            if (rangeWindow.getBottomRow() > rowSize) {
                rangeWindow.bottomRow = rowSize - 1;
            }
            if (rangeWindow.getRightCol() > colSize) {
                rangeWindow.rightCol = colSize - 1;
            }
            // The window is cached before rebuilding, so later rebuilds that read the cached
            // window see this page.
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
        // The window is stored in serialized form under RANGEWINDOW in the page cache.
        this.getPageCache().put(RANGEWINDOW, toByteSerialized(rangeWindow));
    }


}
