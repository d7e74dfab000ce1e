package kd.fi.bcm.formplugin.analytics;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {


    /**
     * 是否被修改过
     */
    protected boolean isModified;

    protected boolean isCacheSpreadModel = false;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A cleared value is never accepted: the old member's id is written back and the method
        // returns without re-querying. An old value that is also null leaves the field empty.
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
            // Dropping the solution keys makes the new model start without the previous model's
            // analysis solution.
            getPageCache().remove("solution_serial");
            getPageCache().remove("solutionId");
            // Marker for the rebuild below. While it is set, any propertyChanged raised during the
            // rebuild skips the query at the end of this method, because that block runs only when
            // "queryData" is absent. It must be put after clearPageCache, which removes it, and
            // removed again once the rebuild is done.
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
            // Filter toggles rebuild only when checkModel(false) returns false. click treats a
            // true result the same way and ignores the event.
            if (!checkModel(false)) {
                if ("filternodatamember".equals(e.getProperty().getName())) {
                    // The no-data filter is also copied into the cached solution as
                    // "filternodata", so the rebuild below reads the new setting.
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
            // A null or non-Boolean value counts as export mode off.
            boolean exportMode = value instanceof Boolean && (Boolean) value;
            sheet.setExportMode(exportMode);
            MultiDimQAStyleService.setRowColHeaderValue(sheet, rangeWindow, key, getClientViewProxy(), "report");
            cacheSpreadModel();
        }
        forcePushCache();
        if (null == getPageCache().get("queryData")) {
            // A refresh that sets this thread flag ends here, before any query runs.
            if (ThreadCache.get("from_entity_refresh") != null) {
                return;
            }
            // The query runs only when every page-dimension filter has a member. Otherwise nothing
            // happens and no message is shown.
            if (checkPageDimAllSelect(false)) {
                // With no-data filtering on, the row and column layout is rebuilt from the
                // solution. Without it, only the values in the current range window are refilled.
                if (isOpenFliterNoDataMmeber()) {
                    clearSpreadModel();
                    // 代表从刷新按钮过来
                    if (ThreadCache.get("from_btn_refresh") != null) {
                        return;
                    }
                    DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                    DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
                    DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
                    // Sorting by order index must happen before buildRowColDimNumberList, so the
                    // cached number lists follow the configured order.
                    rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
                    colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
                    AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);
                    if (isOpenFliterNoDataMmeber() && ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewHideData")) {
                        // The pair is passed as p2 then p1; keep this order if either side
                        // changes.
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
                    if (isEmptySheet(false)) {
                        return;
                    }
                    Sheet sheet = getEffectiveSheet();
                    // Old values are wiped first, so cells that get no new data do not keep stale
                    // numbers.
                    MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), "report", sheet);
                    // This thread flag is set just before buildSpreadData and is not removed in
                    // this method.
                    ThreadCache.put("null_value_notupdate",true);
                    RangeWindow curLastWindow = getRangeWindow();
                    buildSpreadData(curLastWindow, sheet, true);
                    setReportStatusBar();
                }
            }
        }

    }

    /**
     * Same marker order as the model change: clear the cache, set "queryData", rebuild, remove it,
     * then push the cache.
     */
    private void refreshAndRebuildData() {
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
        // Both buttons are handled in click.
        addClickListeners("btn_hide", "btn_float");
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);

        // Every single-member F7 on the page gets the same custom data, applied after the parent's
        // setup.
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
            case "btn_hide":
                getView().setVisible(false, "designerpanel");
                // An open designer is closed and its page id dropped from the cache before the
                // filter panel is shown. showPageDim shows the panel only while "designer" is
                // absent.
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
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber", getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                // The designer's page id comes from getPageIdAndCache, which is passed this page's
                // cache.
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
        this.getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。", "MultiDimQueryAnalysisPlugin_44", "fi-bcm-formplugin", new Object[0]));
    }

    protected void hidePageDim() {
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.up, true);
    }

    /**
     * true gives a flex-draggable floating panel 270px wide and first closes any open designer.
     * false gives 150px.
     */
    private void showPageDim(boolean width) {

        if (width && getPageCache().get("designer") != null) {
            getView().setVisible(false, "designerpanel");
            if (getPageCache().get("designer") != null) {
                String pageId = getPageCache().get("designer");
                IFormView childFormView = getView().getMainView() == null ? getView().getView(pageId) : getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
                getPageCache().remove("designer");
            }
        }

        // The filter panel is shown only while neither "POV" nor "designer" is in the page cache.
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
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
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
        // Dragging widens the filter fields to 290px. Dropping or closing sets them back to 150px.
        if ("flexpanelDrag".equals(eventName)) {
            setPageDimF7Width(key, 290);
        }
        if ("flexpanelDrop".equals(eventName) || "flexpanelClose".equals(eventName)) {
            setPageDimF7Width(key, 150);
        }
    }

    /**
     * Every element in the area is cast to BaseEditElement and has its style reset. updatePage
     * then sends the changed page to the view.
     */
    private void setPageDimF7Width(String key, int width) {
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
        boolean showExportMode = ParamSettingServiceHelper.getBoolean(getModelId(), "IsShowExportMode");
        // When the checkbox is hidden, export mode is forced off whatever value the field holds.
        getView().setVisible(showExportMode,"exportmode");
        boolean exportMode = false;
        if (showExportMode) {
            Object value = getModel().getValue("exportmode");
            exportMode = (value instanceof Boolean) && (Boolean) value;
        }
        getEffectiveSheet().setExportMode(exportMode);
    }

    /**
     * The extended-data trace is tried first. The header-mode trace runs only when that returns
     * false, and the log records failure only when both return false. A log entry is written
     * either way.
     */
    public void openDataTrace() {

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

        // A log entry is written whether the trace opens or not.
        OPDescMultiLangEnumBridge result = new OPDescMultiLangEnumBridge("底稿式追溯成功", "MultiDimQueryAnalysisPlugin_63", "fi-bcm-formplugin", null);
        // 底稿式追溯
        if (!DataTraceHelper.openLinkData(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("即席分析：底稿式追溯", "MultiDimQueryAnalysisPlugin_69", "fi-bcm-formplugin", new Object[0]), null)) {
            result = new OPDescMultiLangEnumBridge("底稿式追溯失败", "MultiDimQueryAnalysisPlugin_64", "fi-bcm-formplugin", null);
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("底稿式追溯", "MultiDimQueryAnalysisPlugin_65", "fi-bcm-formplugin", "Script Traceability"), result);

    }

    public void linkDataSource() {
        // 联查数据来源
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("即席分析：联查明细来源。", "MultiDimQueryAnalysisPlugin_61", "fi-bcm-formplugin", new Object[0]), null, null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled and the user is asked to save. The answer comes back under
        // "btn_close_cf".
        if (this.isModified()) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }
    }

    @Override
    public void cacheSpreadModel() {
        isCacheSpreadModel = true;
    }

    @Override
    protected void beforeDestroy() {
        // The flag is reset after each cache, so a later beforeDestroy caches again only if
        // cacheSpreadModel was called again.
        if (isCacheSpreadModel) {
            cacheSpreadModel(getSpreadModel());
        }
        isCacheSpreadModel = false;
    }



    /**
     * An empty filter area counts as all selected. One element with a null value makes this false.
     */
    private boolean checkPageDimAllSelect(boolean isShowMsg) {
        Page page = getPage(getView());
        Area pageDimArea = page.findAreaBySign("pagedimpanel");
        List<Element> elementList = pageDimArea.getElementListList();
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
        AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(getView(), getModelId(), new CloseCallBack(this, "selectNewSolutionCallback"));
    }

    /**
     * 打开另存为和保存界面
     */
    public void openAddOrSaveOtherPage(String key) {
        // The close callback id depends on the key: "bar_info" returns under "save_other_info",
        // anything else under "save_other".
        AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(getView(), getPageCache(),
                new CloseCallBack(this, "bar_info".equals(key) ? "save_other_info" : "save_other"), key, getPageDimValueMap(), getModelId());
    }

    /**
     * 保存分析方案
     */
    public void saveSolution() {
        AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(getView(), getPageCache(), getModelId(), getBizEntityNumber(), getPageDimValueMap());
    }

    /**
     * Maps each page dimension's id to the selected member id, or null when nothing is selected.
     * Two elements with the same id keep the later value.
     */
    private Map<Long, Object> getPageDimValueMap() {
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

    /**
     * "queryData" is removed here too, so a caller that needs the marker must set it after calling
     * this.
     */
    private void clearPageCache() {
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
