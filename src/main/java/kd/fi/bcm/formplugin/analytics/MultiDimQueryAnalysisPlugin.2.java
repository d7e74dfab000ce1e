package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;

public class MultiDimQueryAnalysisPlugin  extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {


    /**
     * 编辑部分区域
     */
    public RangeWindow getRangeWindow() {
        if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM065")) {
            Header rowHeader = getEffectiveSheet().getRowHeader();
            Header colHeader = getEffectiveSheet().getColHeader();
            int rowDimSize = rowHeader.getDimNums().size();
            int colDimSize = colHeader.getDimNums().size();
            // The editable window starts just past the headers: top row is the number of column
            // dimensions and left column the number of row dimensions. With 2 column dims, 3 row
            // dims, getMaxRowHeaderSize() 10 and getMaxColHeaderSize() 6, the window is rows 2 to
            // 9 and columns 3 to 5.
            return new RangeWindow(colDimSize, getEffectiveSheet().getMaxRowHeaderSize() - 1, rowDimSize,
                    getEffectiveSheet().getMaxColHeaderSize() - 1);
        } else {
            // With CM065 on, the window comes from the page cache under "rangedow" instead of from
            // the header layout.
            String serial = this.getPageCache().get("rangedow");
            RangeWindow rangeWindow;
            if (org.apache.commons.lang3.StringUtils.isEmpty(serial)) {
                // Nothing cached yields the shared (0,0,0,0) window rather than null.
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
        public int topRow;
        public int bottomRow;
        public int leftCol;
        public int rightCol;

        public static RangeWindow emtyWindow = new RangeWindow(0,0,0,0);

        public RangeWindow(int topRow, int bottomRow, int leftCol, int rightCol) {
            this.topRow = topRow;
            this.bottomRow = bottomRow;
            this.leftCol = leftCol;
            this.rightCol = rightCol;
        }

        /**
         * All four keys must be present, since each Integer is unboxed into an int field.
         */
        public RangeWindow(LinkedHashMap<String, Integer> rangeData) {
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

    private void addContextMenuItem() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);
        // The calculate and smart-merge items appear only on this app type, each gated by its own
        // operation permission.
        if (ConfigServiceHelper.isHwApp()) {
            if(checkOperationPermission("bcm_mergecontrol","4730fc9f000025ae")){
                invoker.addContextMenuItem("execcalculate",ResManager.loadKDString("报表计算", "MultiDimQueryAnalysisPlugin_27", "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"});

            }
            if(checkOperationPermission("bcm_mergecontrol","13X5UC=DY6XF")){
                invoker.addContextMenuItem("onekeymerge",ResManager.loadKDString("智能合并", "MultiDimQueryAnalysisPlugin_28", "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"});
            }
        }
        List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);
        // 联查菜单
        SpreadEasyInvoker.addContextSubMenuItem("openDataTrace",
                ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"}, lindAndFromMenuItems);
        // Worksheet-style tracing is offered only when CM054 is on for the model.
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), ConfigEnum.CM054.getNumber())){
            SpreadEasyInvoker.addContextSubMenuItem("newLinkData",
                    ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
        SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
                ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"}, lindAndFromMenuItems);
        // The parent "linkAndForm" item is added only when it has at least one sub-item.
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

        // The data change query menu depends on the global P004 parameter, not a model parameter.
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

        // Batch mode was switched on above; this call ends the batch.
        invoker.startToInvoke();

    }

    public void queryOlapOp() {
        checkPerm("queryOlapOp");
        Map<String, Object> cellInfo = this.getCellInfo();
        // A null cell info stops the query with no message.
        if(cellInfo == null){
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        // A cell carrying a "p" user object shows the no-permission tip and no log page opens.
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权。", "AbstractMultiReportPlugin_856", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        // The new audit log is keyed by member id and number. Any reflection failure is rethrown
        // as KDBizException carrying only the message.
        if (isUserNewAuditLog) {
            //新审计使用成员的id和number，通过反射调用OlapAuditServiceHelper
            try {
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }
            Map<String, List<Map<String, Object>>> memberMap = new HashMap<>(16);
            // Each dimension maps to a one-element list holding the member's id and number,
            // resolved within the current model.
            Map<String, String> cellInfoMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            for( Map.Entry<String, String> entry : cellInfoMap.entrySet()){
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                Long memberId =  MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                        dimNumber, memberNumber).getId();
                memberInfoMap.put("id", memberId);
                memberInfoMap.put("number",memberNumber);
                memberMap.put(dimNumber, Lists.newArrayList(memberInfoMap));
            }
            // This is called by name so that the overload taking the member-list map is used.
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper","openOpLogPage", new Object[]{getView(), getModelId(), memberMap, logPageParam });
        }else {
            // The older log page takes the dimension-number to member-number map unchanged.
            OlapAuditServiceHelper.openOpLogPage(getView(), getModelId(), (Map<String, String>) cellInfo.get("dimNumber2MembNumber"), logPageParam);
        }
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("queryData".equals(com.getOperation())) {
            // The "queryData" cache entry is present only while the page-dimension values are
            // being set from the message; it is removed before the data reload.
            this.getPageCache().put("queryData", "queryData");
            List<Object> param = com.getParam();
            if (param != null && !param.isEmpty()) {
                // The first parameter maps dimension id to member value. Page dimensions with no
                // entry keep their current value.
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
            // With no-data member filtering on, the sheet is cleared and rebuilt, because a plain
            // refresh keeps the existing rows and columns.
            if(isOpenFliterNoDataMmeber()){
                //清除数据重新加载
                clearSpreadModel();
                buildAllData();
            }else{
                this.refreshData(false, true);
            }
        } else if ("dimdesigner".equals(com.getOperation())) {
            String solutionSerial = (String) com.getParam().get(0);
            if (StringUtils.isNotEmpty(solutionSerial)) {
                this.getPageCache().put("queryData", "queryData");
                DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial, oldSolution);
                String checkTableCount = getPageCache().get("checkTableHeadCount");
                // The row and column member thread cache is cleared before either branch so
                // members are read again for the new solution.
                AnalyticsDimMemService.clearRowColMemberThreadCache();
                // A full rebuild happens when the solution differs from the cached one, when
                // "checkTableHeadCount" is "true", or when members without data are filtered.
                // Otherwise only the page dimensions and data are refreshed.
                if (isChange || ("true".equals(checkTableCount)) || isOpenFliterNoDataMmeber()) {
                    invokeHideRC(true, true);
                    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
                    //对比出修改了，清空表，全新构建
                    clearSpreadModel();
                    buildAllData();
                } else {
                    //未修改，省略重建表，只刷新数据
                    DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
                    DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
                    Map<Long, Long> pageDimMember = new HashMap<>(16);
                    for (DynamicObject dy : pageDimList) {
                        // A repeated dimid keeps only its last member.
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
                    // The page model is written back so the page-dimension values set above are
                    // kept.
                    setPage(getView(), getPage(getView()));
                    invokeHideRC(true, true);
                    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
                    this.refreshData(true, true);
                }
                // The spread model is cached after both the rebuild and the refresh paths.
                this.cacheSpreadModel();
                this.getPageCache().remove("queryData");
            }
        } else if ("setModified".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
        } else if ("savedataAndRefresh".equals(com.getOperation())) {
            // Data is saved and the member thread cache cleared before the design page is told to
            // refresh, so it reads the saved state.
            saveDataEvent();
            AnalyticsDimMemService.clearRowColMemberThreadCache();
            CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
            sendMsg(getView(), commandParam);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_save" -> {
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Saving from this prompt also requires CM008 on the model. Otherwise only a
                    // tip is shown.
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
                    checkPerm("btn_savedata");
                    this.saveDataEvent();
                } else {
                    // Declining to save reloads data from the source, dropping unsaved edits.
                    this.refreshData(true, true);
                }
                // The modified flag is cleared whether the edits were saved or discarded by
                // reloading.
                this.setModified(false);
            }
            case "btn_close_cf" -> {
                // The flag is cleared before the answer is read. Yes saves and leaves the view
                // open; any other answer closes it without saving.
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
        for(Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()){
            // The entity page dimension must not be set to its root member, whose number equals
            // the dimension number itself. Saving there is refused with a tip.
            if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(e.getSign())){
                DynamicObject col = (DynamicObject)this.getValue(e.getSign());
                if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(col.getString("number"))){
                    this.getView().showTipNotification(ResManager.loadKDString("组织根节点不能修改数据。",
                            "MultiDimQueryAnalysisPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // The result of saveData decides how the following refresh runs, and the spread model is
        // cached after it.
        boolean isRefresh = this.saveData();
        this.refreshData(false, isRefresh);
        this.cacheSpreadModel();
    }

}
