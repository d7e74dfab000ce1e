package kd.fi.bcm.formplugin.report.csl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.ResultPageManager;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.model.CellChange;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * csl专用报表处理插件
 */
@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin
        implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    /**
     * 隐藏插入行列等菜单
     */
	private void invokeSpreadMenuItems(IClientViewProxy view, String spreadKey, boolean lockinfo) {
        // Every listed item is hidden when lockinfo is true and shown again when it is false. The
        // toolbar lock below follows the same flag.
        List<Map<String, Object>> MenuItems = new ArrayList<>(16);
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertCutCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsRight,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));

        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsRight,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));
        MenuItems.add(
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                        SpreadProperties.ContextMenuItemNamesEnum.insertColsLeft,
                        SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo));

        SpreadClientInvoker.invokeHideContextMenuItems(view,
                spreadKey, MenuItems);
        /* 锁定工具条 */
        SpreadClientInvoker.invokeLockAllToolbarItems(getClientViewProxy(),
                getSpreadKey(), lockinfo);

    }
    
    
    private static void collectPageDim(List<IDimension> pageDims, List<String> pageDimNums) {
        for (IDimension pageDim : pageDims) {
            String dimNumber = pageDim.getNumber();
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            // User-defined dimensions all map to the same entity number, so the dimension number
            // is appended to tell them apart. For example, dimension "UD1" gives
            // "bcm_userdefinedmembertree_ud1".
            if ("bcm_userdefinedmembertree".equals(entityNum)) {
                // 自定义维度按维度编码区分
                entityNum = entityNum + "_" + dimNumber.toLowerCase();
            }
            // One entry is added per page dimension, in the same order as pageDims.
            pageDimNums.add(entityNum);
        }
    }
    
    
        
    @Override
    protected void autoCalculate() {
        // Any non-null "issource" value, even false, skips auto calculation. showSourcePage sets
        // this value on the pages it opens.
        if (getView().getFormShowParameter().getCustomParam("issource") != null) {
            return;
        }
        super.autoCalculate();
    }
    
    
    protected void updateReportStausBar() {
    }
    
    /**
     * 显示数据来源页面
     */
    private void showSourcePage() {
        // The source page is only shown when the model has the source field measure enabled.
        // Otherwise the user gets a tip and nothing opens.
        if (!OlapServiceHelper.checkMeasure(this.getModelNumber(), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            getView().showTipNotification(
                    ResManager.loadKDString("未启用数据来源标记，如需使用请到体系界面修改启用。", "CslReportProcessPlugin_301", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = getNewPageParam();
        // 设置标题
        formShowParameter.setCaption(WorkBenchButtonEnum.BTN_SHOWSOURCE.getText());
        // This marks the new page as a data source view.
        formShowParameter.setCustomParam("issource", Boolean.TRUE);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
    
    @Override
    public boolean isModified() {
        // A source page never reports changes, so closing it never prompts to save.
        if (isSource()) {
            return false;
        }
        if (isBigData() && isWithCwp()){
			// For big data with cwp, only the change tracker is consulted. A null or empty change
			// map counts as unmodified.
			TreeMap<Integer, TreeMap<Integer, CellChange>> changes = getTableChangeTracker().getChanges();
            return changes != null && !changes.isEmpty();
        }else{
			return super.isModified();
        }
    }
    
    /**
     * 打开分屏填报（newtap)
     */
    private void showNewPage() {
        FormShowParameter formShowParameter = getNewPageParam();
        
        // This must run after getNewPageParam, which always sets the form id. When the model's
        // CM055 parameter is on, it switches the form to bcm_unrefreshreport.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM055")) {
            formShowParameter.setFormId("bcm_unrefreshreport");
        }
        formShowParameter.setCustomParam("isewtap", true);
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        // A fresh global id per call gives each split-screen window its own page id, so repeated
        // clicks open separate pages.
        formShowParameter.setPageId("newreporttap" + GlobalIdUtil.genGlobalLongId());

        getView().showForm(formShowParameter);
        // The log entry is written after the form is shown, using the report description for the
        // log text.
        writeMultiLangLog(new OpNameMultiLangEnumBridge("分屏填报", "CslReportProcessPlugin_35", "fi-bcm-formplugin",
                        "newtap"),
                new OPDescMultiLangEnumBridge("%s 打开分屏填报。", "CslReportProcessPlugin_36", "fi-bcm-formplugin", new String[]{getReportMsgForLog()}));
    }
    
    private FormShowParameter getNewPageParam() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// All parent custom parameters are copied first so that the later puts override them. A
		// parent that was opened as a source page therefore passes its "issource" flag on.
		formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
		// The parent page's postman is deserialized and its pairs cleared, so the new page carries
		// exactly one pair: the current report. A missing "reportpostman" parameter fails here,
		// since this form always expects one.
		AbstractReportPostman postman = (AbstractReportPostman) ObjectSerialUtil
				.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportpostman"));
		postman.getPairs().clear();
		DynamicObject record = queryReportRecord(commonFilterMap());
		// With no saved report record for the current filter, the pair still gets added with id 0.
		long repid = record != null ? record.getLong("id") : 0L;
		// The pair key depends on the postman's sort mode. It is the template id when sorted by
		// entity, otherwise the current org id.
		if (postman.isSortByEntity()) {
			postman.addPair(getTemplateId(), repid);
		} else {
			postman.addPair(getCurrentOrgId(), repid);
		}
		// The postman travels as a serialized string inside the custom parameters, so it is
		// written back after being changed.
		formShowParameter.getCustomParams().put("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
		formShowParameter.setCustomParam("sourcepageselect", getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterString());
		formShowParameter.setFormId("bcm_cslreportprocess");
		return formShowParameter;
	}
    
    /**
     * 显示更多或全部数据
     */
    private boolean showMoreData(boolean isShowAll) {
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());
        if (selPos == null) {
            // Returns true only when the selection is outside every float or extend area. In that
            // case a tip is shown and nothing else happens.
            if (isShowAll) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示全部数据。",
                        "AbstractMultiReportPlugin_266", "fi-bcm-formplugin", new Object[] {}));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域或拓展区域的单元格，再点击显示更多数据。",
                        "AbstractMultiReportPlugin_265", "fi-bcm-formplugin", new Object[] {}));
            }
            return true;
        }
        // A position without extend info falls through and returns false without doing anything.
        if (selPos.getExtendInfo() != null) {
            if (isShowAll) { 
                // 显示0值
                ThreadCache.put("extshowzero", true);
                itemClickFresh();
            } else {
                extDataShowMore();
            }
        }
        return false;
    }
    
    public void floatDataShowMore() {
        // Nothing is paged until isCompleteCache passes. On failure it has already shown any
        // message.
        if (!isCompleteCache()) {
            return;
        }
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();

        // 收集未计算浮动公式信息
        ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());

        AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this, this.getView(), true);

        // The suppliers and scheme must be set before nextPageFloat, which builds the next page
        // from them.
        impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
        impl.setPeriodSupplier((IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        impl.setSchemeId(this.getSchemeId());
        impl.nextPageFloat(isBase64Model(), r, c);

        // When the template's entity viewpoint range applies, the refresh uses the viewpoint org
        // supplier instead of the plain org supplier.
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree",
                this.getTemplateModel());

        // The position is read after nextPageFloat has run, and the refresh below uses it together
        // with the new range model.
        PositionInfo selPos = getSpreadModel().getInAreaPositionByRow(getSelectorStartRow(), getSelectorStartCol());

        getReportDataRefleshService().refleshByPosition(getSpreadModel(), selPos, impl.getNextRangeModel(),
                this.getModelNumber(), isInner ? (IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier() : this.getOrgRelaMembSupplier(),
                (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        
        //服务器端清除区域外多余的填充数据区域
        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
        
        // 填充序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(),
                "report"));
        // 浮动计算后，将前台的公式复制到浮动区域内
        ReportFormulaUtil.copyExcel(getSpreadModel(), this.getClientViewProxy(),
                "report");

        // 更新结果到前台视图
        updateFrontFormulaToData();
        convertDateTypeCell();
        // The flag is put only around the client update and removed straight after, so later work
        // on the same thread does not see it.
        ThreadCache.put("needCheckPerm", 1);
        updateClientSpreadValues();
        ThreadCache.remove("needCheckPerm");
        setICMemeberBackgroundColor();
        // The spread model is cached last, after all server and client changes, so the cache holds
        // the final state.
        cacheSpreadModel();
    }

    /**
     * Each call returns a new service instance, and none is kept between calls.
     */
    public ReportDataRefleshService getReportDataRefleshService() {
        return new ReportDataRefleshService();
    }
    
    public boolean isCompleteCache() {
        int pageSize = AutoFloatLogicImpl.getPageSizeSetting(this.getModelId());
        // A page size of -1 means dynamic reports are off, so no paging cache is needed and the
        // check passes.
        if (pageSize == -1) {// 未开启动态表报
            return true;
        }
        final BasePointInfo curBPos = this.getCurSelBasePointInfo();
        // Without a selected base point there is no range to look up, so the check fails silently
        // without any message.
        if (curBPos == null) {
            return false;
        }
        IPageCache pageCache = this.getPageCache();
        Object isExit = pageCache.get(
                "notuse_page" + ResultPageManager.getCacheKey(pageCache)
                        + curBPos.getOriginalDynaRange());
        // When the "not used" page entry for this dynamic range is absent, the app-level
        // completion key decides. If that key is missing, data is still being prepared and the
        // user is told to retry.
        if (isExit == null) {
            if (AppCacheServiceHelper.get(ResultPageManager.getCompleteKey(pageCache)) == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("数据准备中，请稍后重试。", "AbstractMultiReportPlugin_288", "fi-bcm-formplugin", new Object[] {}));
                return false;
            }
        }
        return true;
    }
    
    /**
     * 浮动扩展数据显示更多
     */
    private void extDataShowMore() {
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(),
                "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber,
                this.getSpreadModel(), this.getTemplateModel(), viewHandle);
        // Extend areas take their page size from the extend data setting, not from the dynamic
        // float page size.
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));

        // Old sequence info is cleared before loading the next page, and the sequence column is
        // rebuilt afterwards.
        AutoFloatUtil.clearOldSeqInfo(getSpreadModel());
        modelHandle.nextPageExtDataFloat(this.getTemplateModel().getIsOnlyRead(), this.getSpreadModel(), r, c,
                this.getOrgRelaMembSupplier());
        // 填充序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(),
                "report"));
        // The model is cached before styles and state are applied, and the loading mask is hidden
        // only at the end.
        cacheSpreadModel();
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        getView().hideLoading();
    }
    
}
