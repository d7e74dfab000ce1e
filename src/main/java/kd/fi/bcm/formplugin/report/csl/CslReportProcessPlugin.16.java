package kd.fi.bcm.formplugin.report.csl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.reportenum.ReportAreaEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.ConFilterHelper;
import kd.fi.bcm.formplugin.report.floatreport.PageService;
import kd.fi.bcm.formplugin.report.floatreport.ResultPageManager;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.TableChangeTracker;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.RCFilterDimDomian;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 新报表-管控组控制层 <br>
 *
 */
@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    protected TableChangeTracker tk;

    private PermPackageList permMap;

    /**
     * 锁套区,不包括说明区
     *
     */
    @Override
    protected void lockDataAreaRange(SpreadEasyInvoker invoker){
        getSpreadModel().getAreaManager().getPostionInfoSet().forEach(e -> {
            RangeModel rangeModel = new RangeModel(e.getAreaRange());
            // RangeModel Y is the row axis and X the column axis, so the start row comes first.
            invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize(),
                    rangeModel.getColSize());
        });

    }

    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle){
        controlSpreadStyleMethod(spreadStyle);
    }

    public void controlSpreadStyleMethod(Map<String, Object> spreadStyle){
        // 超过一定数量时，不进行逐格锁定
        long param = ParamSettingServiceHelper.getInt(getModelId(),"lockReportCellSize");
        // Cell count is rows times columns of the effective sheet, e.g. 2000 rows by 50 columns
        // gives 100000. If that reaches the model parameter lockReportCellSize, the whole sheet is
        // locked as one range instead of styling and locking cell by cell.
        int cellSize = getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        reportStyleHandle.markSource();
        if (cellSize >= param){
            List<Map<String, Object>> cells = new ArrayList<>();
            Map<String, Object> cell = new HashMap<>();
            // One range from row 0, column 0, spanning the sheet's maximum row and column counts.
            cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
            cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
            cells.add(cell);

            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);

            // Records in the page cache that the single whole-sheet lock was used. Only this
            // branch sets the flag, and nothing here clears it.
            getPageCache().put("lockReportCellSize", "1");
        } else {
            // 根据spreadStyle编辑样式
            super.controlSpreadStyle(spreadStyle);
            lockSheetWithUnit();
        }
    }

    @Override
    public void invokeUnitChangeClickEvent(String itemKey){
        // The unit size is the integer after the first eight characters of the item key. Any other
        // tail throws NumberFormatException before any state changes.
        int newUnitSize = Integer.parseInt(itemKey.substring(8));
        // The old unit must be read before the superclass applies the new one; afterwards
        // getReportUnitInfo would return the new value.
        int oldUnitSize = getReportUnitInfo();
        getView().getPageCache().put("oldunit", oldUnitSize + "");
        super.invokeUnitChangeClickEvent(itemKey);
        lockSheetWhenUnitChange(newUnitSize, oldUnitSize);
    }

    private void lockSheetWhenUnitChange(int newUnitSize, int oldUnitSize){
        // The sheet lock for units runs only when model parameter CM059 is on.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM059")){
            return;
        }

        // Only a move from zero to non-zero locks the sheet. A move from non-zero to zero unlocks
        // it and reapplies the cell styles, unless the page cache marks NOT_UNIT_SHEET_LOCK as
        // "true". Non-zero to non-zero, or zero to zero, changes nothing.
        if (oldUnitSize == 0 && newUnitSize != 0){
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
        } else if (oldUnitSize != 0 && newUnitSize == 0 && !"true".equals(getPageCache().get(NOT_UNIT_SHEET_LOCK))){
            SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
            super.controlSpreadStyle(null);
        }
    }

    private void lockSheetWithUnit(){
        int unit = getReportUnitInfo();
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM059") && unit != 0){
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
                    Collections.singletonList(getEffectiveSheet().getSheetName()));
        }
    }

    //如果有Scenario，Year，Period，Org，取当前数据，否则取当前报表的默认数据
    private String[] getCommonSceneYearPeriod(){
        Map<String, String> memberMap = getCommonMemberMap();
        Map<DimTypesEnum,Object> numberParam = getCurrentReportCommonParam("number");
        // Each member comes from the common member map if present, else from the report's
        // defaults. If both are missing, toString throws NullPointerException.
        String scenario = memberMap.get("Scenario") != null ? memberMap.get("Scenario") : numberParam.get(DimTypesEnum.SCENARIO).toString();
        String year =memberMap.get("Year") != null ? memberMap.get("Year") : numberParam.get(DimTypesEnum.YEAR).toString();
        String period =memberMap.get("Period") != null ? memberMap.get("Period") : numberParam.get(DimTypesEnum.PERIOD).toString();
        String org =memberMap.get("Entity") != null ? memberMap.get("Entity") : numberParam.get(DimTypesEnum.ENTITY).toString();
        // Callers rely on this order: 0 scenario, 1 year, 2 period, 3 entity.
        return new String[]{scenario,year,period ,org};
    }

    @SuppressWarnings("unchecked")
    private void cacheOrgPermVersion(){
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        boolean isroot = modelIds.contains(getModelId());
        // When the model is in the user's limited model list, getOrgMemberPerm grants read-write
        // to every org without any permission lookup.
        getPageCache().put("isroot", String.valueOf(modelIds.contains(modelId)));
        if(!isroot) {
            String[] param = getCommonSceneYearPeriod();
            PermissionService permService = PermissionServiceImpl.getInstance(modelId);
            PermPackageList permByVersion = permService.getOrgPermByVersion(param[0], param[1], param[2]);
            // The key is ORG_PERM_CACHE_KEY, scenario, year and period joined by "#", e.g.
            // "key#S1#Y1#P1". The entity is not part of it, so one entry serves every org for that
            // version.
            getPageCache().put(String.join("#", PermCacheKey.ORG_PERM_CACHE_KEY, param[0], param[1], param[2])
                    , SerializationUtils.toJsonString(permByVersion));
        }
    }

    @SuppressWarnings("unchecked")
    private PermPackageList getCachePermMap(){
        // Once loaded, this field is returned on every later call, even if scenario, year or
        // period have changed since.
        if(permMap != null) return permMap;
        String[] param = getCommonSceneYearPeriod();
        String permMap =getPageCache().get(String.join("#", PermCacheKey.ORG_PERM_CACHE_KEY, param[0], param[1], param[2]));
        // No cached entry yields null, and getOrgMemberPerm then reports no permission.
        if(permMap==null) return null;
        this.permMap= (PermPackageList) SerializationUtils.fromJsonString(permMap,PermPackageList.class);
        return this.permMap;
    }

    @SuppressWarnings("unchecked")
    protected Integer getOrgMemberPerm(String memId){
        if(Boolean.parseBoolean(getPageCache().get("isroot"))){
            return PermEnum.READWRITE.getValue();
        }
        // A missing cache entry or a member absent from the package both map to NOPERM, so access
        // is denied by default.
        PermPackageList permMap = getCachePermMap();
        PermEnum permNum = null;
        if(permMap!=null)
            permNum = permMap.getPermEnum(memId);
        if(permNum!=null){
            return permNum.getValue();
        }
        return PermEnum.NOPERM.getValue();
    }

    @Override
    public boolean isOrgRead() {
       // The org counts as read-only either when its permission is read-only or when a usage-query
       // template is shown.
       return isOnlyRead() || isUsageQueryTemplate();
    }

    @Override
    protected boolean isOnlyRead(){
        boolean isOrgReadOnle = false;
        String[] param = getCommonSceneYearPeriod();
        String orgNum =param[3];
        // With an entity number, read-only is decided from the cached permission for that member.
        // Without one, the view's orgpermvalue custom parameter is compared with the READONLY
        // value as text.
        if(StringUtils.isNotEmpty(orgNum)){
            IDNumberTreeNode orgNode =MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()),orgNum);
            isOrgReadOnle = (getOrgMemberPerm(orgNode.getId().toString()).intValue()==PermEnum.READONLY.getValue());
        } else {
            String orgPermValue = (String) getView().getFormShowParameter().getCustomParam("orgpermvalue");
            isOrgReadOnle = String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue);
        }
        return isOrgReadOnle;
    }

    /**
     * 通过组织和版本获取权限
     */
    @Override
    protected  Integer getOrgMemberPermByVersion(Long orgId){
        // The version comes from the current scenario, year and period in
        // getCommonSceneYearPeriod, not from an argument.
        return getOrgMemberPerm(orgId+"");
    }

    @Override
    protected  void initOrgMemberPermVersionCache(){
        cacheOrgPermVersion();
    }

    /**
     * 获取缓存在page中的TableChangeTracker
     */
    @Override
    public TableChangeTracker getTableChangeTracker() {
        String tableChange = getPageCache().get("tablechangetracker");
        // The tracker is restored from the page cache only once per plugin instance. Later changes
        // persist only through cacheTableChangeTracker.
        if (tk == null) {
            if (tableChange == null) {
                tk = new TableChangeTracker();
            } else {
                tk = (TableChangeTracker) ObjectSerialUtil.deSerializedBytes(tableChange);
            }
        }
        return tk;
    }

    /**
     * 缓存TableChangeTracker
     */
    @Override
    public void cacheTableChangeTracker(TableChangeTracker tk) {
        getPageCache().put("tablechangetracker", ObjectSerialUtil.toByteSerialized(tk));
    }

    public void removeTableChangeTrackerCache() {
        getPageCache().remove("tablechangetracker");
    }

    @Override
    public DataTypeEnum getCellDataType(Cell cell, boolean isDetail){
        return super.getCellDataType(cell,isDetail);
    }


    public void autoFitRows(){
        Map<String,Object> featureMap = new HashMap<>();
        featureMap.put(SpreadProperties.AutoFitRows.R.k(), getSpreadSelector().getAllRows());
        SpreadClientInvoker.invokeAutoFitRows(getClientViewProxy(), getSpreadKey(), featureMap);
    }


    public void autoFitColumns(){
        Map<String,Object> featureMap = new HashMap<>();
        featureMap.put(SpreadProperties.AutoFitColumns.C.k(), getSpreadSelector().getAllCols());
        SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
    }
    ///////////////////////////////////////////////////////////////////////////
    //
    // Listener
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"filtermember","btn_query","btn_cancelfilter","clear"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control)evt.getSource()).getKey();
        switch (itemKey) {
            case "filtermember":
                showFilterMemberForm();
                break;
            case "btn_query":
                filterQuery();
                break;
            case "btn_cancelfilter":
                cacelFilter();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("clearentry".equals(key)) {
            DynamicObjectCollection doc = getModel().getEntryEntity("filterentry");
            //清除单元格缓存的值
            for (int i = 0; i < doc.size(); i++) {
                Object value = getModel().getValue("filterdim", i);
                getPageCache().remove(value + "filter_data" + i);
            }
            getModel().deleteEntryData("filterentry");
        }
    }


    public void cacelFilter(){
        if (!isCompleteCache()) {
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        // The base point is taken before the filter is cleared and the report refreshed, so the
        // paging view can be pointed back at the same area.
        BasePointInfo basePos = getCurSelBasePointInfo();
        // A null filter domain means no row or column filter is applied on the next refresh.
        getSpreadModel().getFilter().setRcFilterDimDomian(null);
        cacheSpreadModel();
        itemClickFresh();
        String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging", getCurrentReportTabInfo().getTabKey());
        IFormView pageView = getView().getView(pageId);
        if (pageView != null && basePos != null) {
            FormShowParameter formShowParameter = pageView.getFormShowParameter();
            ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
            resultPageManager.setCurrentBPos(basePos);
            formShowParameter.setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(basePos));
            formShowParameter.setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(resultPageManager));
            pageView.cacheFormShowParameter();
            sendCurPageManagerToPageView(basePos, -1);
        }
        getView().hideLoading();
    }

    /**
     * 过滤主动查询
     */
    public void filterQuery(){
        if (!isCompleteCache()) {
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        RCFilterDimDomian rcFilterDimDomian = new RCFilterDimDomian();
        DynamicObjectCollection doc = getModel().getEntryEntity("filterentry");
        // With no filter rows, the current filter is left in place and only the loading mask is
        // removed.
        if (doc == null || doc.isEmpty()){
            getView().hideLoading();
            return;
        }
        List<BasePointInnerLineInfo> rcFilterScopes = new ArrayList<>(16);
        for (DynamicObject dy:doc){
            // Rows whose member selection is blank are skipped. If every row is blank, an empty
            // scope list is still applied.
            if(StringUtils.isEmpty(dy.getString("filter_data"))){
                continue;
            }
            // filter_data holds a JSON list of string maps, as written by the member selection
            // form.
            List<Map<String,String>> scopes = SerializationUtils.fromJsonString(dy.getString("filter_data"), List.class);
            BasePointInnerLineInfo lineInfo = ConFilterHelper.transLineInfo(scopes, dy.getString("filterdim"));
            rcFilterScopes.add(lineInfo);
        }
        rcFilterDimDomian.setScopes(rcFilterScopes);
        BasePointInfo basePos = getCurSelBasePointInfo();
        rcFilterDimDomian.setCurBaseInfo(basePos);
        getSpreadModel().getFilter().setRcFilterDimDomian(rcFilterDimDomian);
        cacheSpreadModel();
        itemClickFresh();
        String pageId = PageService.getUniqueKey(getView().getPageId(), "bcm_report_paging", getCurrentReportTabInfo().getTabKey());
        IFormView pageView = getView().getView(pageId);
        if (pageView != null && basePos != null) {
            FormShowParameter formShowParameter = pageView.getFormShowParameter();
            ResultPageManager resultPageManager = ResultPageManager.getResultPageManager(getPageCache());
            // With no result pages, the paging view is sent a null position so it shows no pages.
            if(resultPageManager ==null || resultPageManager.isEmpty()){
                sendCurPageManagerToPageView(null, -1);
                getView().hideLoading();
                return;
            }
            resultPageManager.setCurrentBPos(basePos);
            formShowParameter.setCustomParam("currentArea", ObjectSerialUtil.toByteSerialized(basePos));
            formShowParameter.setCustomParam("resultPageManager", ObjectSerialUtil.toByteSerialized(resultPageManager));
            pageView.cacheFormShowParameter();
            sendCurPageManagerToPageView(basePos, -1);
        }
        getView().hideLoading();
    }

    /**
     * 根据数据区域获取积极查询过滤所带出的维度成员
     */
    public void showFilterMemberForm(){
        BasePointInfo curBPos = getCurSelBasePointInfo();
        if(curBPos ==null){
            getView().showTipNotification(ResManager.loadKDString("请先选中浮动数据区域的单元格。",
                    "AbstractMultiReportPlugin_507", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        EntryGrid entryGrid = getView().getControl("filterentry");
        if(entryGrid.getSelectRows() ==null || entryGrid.getSelectRows().length==0){
            return;
        }
        // Only the first selected row is used when several are selected.
        int selRow = entryGrid.getSelectRows()[0];
        Object value = getModel().getValue("filterdim",selRow);
        if(value ==null){
            getView().showTipNotification(ResManager.loadKDString("请输入维度信息。",
                    "CslReportProcessPlugin_306", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dim = String.valueOf(value);
        FormShowParameter para = ConFilterHelper.getMultiF7FormShowParameter(dim,curBPos,getModelId());
        // The sign ties the selection result to one dimension and row. For dimension "X" at row 2
        // it is "Xfilter_data2".
        para.setCustomParam("sign",dim+"filter_data"+selRow);
        CloseCallBack closeCallBack = new CloseCallBack(this, "filtermember");
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    @Override
    public void refreshFilterPanel() {
        PositionInfo curPos = getCurPointInfo();
        BasePointInfo basePos = getCurSelBasePointInfo();
        // The filter panel and query button stay disabled unless both a current position and a
        // floating base point exist.
        if(curPos==null){
            getView().setEnable(false,"filtersplitpanelap");
            getView().setEnable(false,"btn_query");
            return ;
        }
        if(basePos==null){
            getView().setEnable(false,"filtersplitpanelap");
            getView().setEnable(false,"btn_query");
            return ;
        }
        getView().setEnable(true,"filtersplitpanelap");
        getView().setEnable(true,"btn_query");
        //刷新区域坐标
        getModel().setValue("dataarea", basePos.getDynaRange());
        //处理积极数据域
        if (curPos.getExtendInfo() != null){
            getModel().setValue("dataareatype", ReportAreaEnum.EXTEND.getBridge().getLocaleString());
        } else {
            getModel().setValue("dataareatype", ReportAreaEnum.FLOAT.getBridge().getLocaleString());
            //刷新维度
            loadFilterEntryComboItem(basePos);
        }
    }


    protected void loadFilterEntryComboItem(BasePointInfo basePos){
        List<Pair<String, String>> dim2Names = ConFilterHelper.getConFilterDims(getModelId(),basePos);
        List<ComboItem> items = new ArrayList<>(16);
        for(Pair<String, String> dim2Name:dim2Names){
            // Pair p2 is shown as the caption and p1 is stored as the value.
            items.add(new ComboItem(new LocaleString(dim2Name.p2), dim2Name.p1));
        }
        ComboEdit comboEdit =getControl("filterdim");
        comboEdit.setComboItems(items);
    }

}
