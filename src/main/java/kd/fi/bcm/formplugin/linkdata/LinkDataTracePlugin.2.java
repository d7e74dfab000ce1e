package kd.fi.bcm.formplugin.linkdata;
import com.google.common.collect.Lists;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.linkdata.util.DataTraceSchemeUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * @Description spread联查form插件
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

    /**
     * Lower-cased dimension numbers that keep scope "10" when tracing adjustment entries. Every
     * other non-entity dimension is given the VALUE_90 range.
     */
    private static final List<String> FIX_HEAD = Arrays.asList("process",
            "audittrail",
            "entity",
            "account",
            "changetype",
            "currency");

    /**
     * 联查调整抵销分录
     */
    public void linkAdjust() {
        // Checked first, so that no query runs without the list page's function permission.
        if (!BcmFunPermissionHelper.isHasModelFuncPermToPage(getModelId(),"bcm_rptadjustquery_list")) {
            getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin"));
            return;
        }

        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        // Only the top-left cell of the selection is traced.
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Keys are dimension numbers. p1 is the member id and p2 the member number. Page and
        // hidden dimensions are merged with the cell's row and column members.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, getPageAndHideDimMapNow(),r,c);
        Map<String, String> dimMap = new HashMap<>(16);
        Map<String, Long> dimIdMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
            dimMap.put(entry.getKey(), entry.getValue().p2);
            dimIdMap.put(entry.getKey(), entry.getValue().p1);
        }

        // 获取调整抵销过程
        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        QFilter qFilter = new QFilter("number", "in", new String[]{"DADJ", "DEJE"});
        QFilter qFilter2 = new QFilter("model", "=", getModelId());
        qFilter2.and("isleaf", "=", "1");
        qFilter2.and("longnumber", "like", "Process!CCTotal!%");
        // The filter reads: model matches AND (number is DADJ or DEJE, OR a leaf whose long number
        // starts with Process!CCTotal!). Only these process members can hold adjustment entries.
        qFilter.or(qFilter2);
        builder.and(qFilter);
        DynamicObjectCollection obs = QueryServiceHelper.query("bcm_processmembertree", "number", builder.toArray());
        String processNum = dimMap.get(SysDimensionEnum.Process.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(),processNum);
        Set<String> cans = obs.stream().map(ob -> ob.getString("number")).collect(Collectors.toSet());
        Set<String> includeP = new HashSet<>(16);
        // A leaf process qualifies only if it is itself a candidate. A parent process is replaced
        // by those of its returned children that are candidates, so the list is filtered by the
        // parent's qualifying children rather than the parent itself.
        if(processNode.isLeaf() && cans.contains(processNum)){
            includeP.add(processNode.getNumber());
        }
        if(!processNode.isLeaf()){
            for(IDNumberTreeNode allChild : processNode.getAllChildren()) {
                if(cans.contains(allChild.getNumber())){
                    includeP.add(allChild.getNumber());
                }
            }
        }

        // No qualifying process means no entries; a tip is shown and no list is opened.
        if (includeP.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("过程“%s”上不存在分录数据。", "DataTracePlugin_31", "fi-bcm-formplugin"), processNum));
            return;
        }

        // 获取可过滤的审计线索
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.and("isleaf", "=", "1");
        // 调整抵销审计线索
        qf.and("datasource", "=", "3");

        Set<String> includeA = new HashSet<>(16);
        DynamicObjectCollection cols = QueryServiceHelper.query(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "number", qf.toArray());
        Set<String> audits = cols.stream().map(ob -> ob.getString("number")).collect(Collectors.toSet());
        //校验审计线索维度叶子节点
        String auditNum = dimMap.get(SysDimensionEnum.AuditTrail.getNumber());
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(getCurModelNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),auditNum);
        // Same rule as for the process: a leaf audit trail must be a leaf with data source 3, and
        // a parent is replaced by its qualifying children.
        if(auditNode.isLeaf() && audits.contains(auditNum)){
            includeA.add(auditNode.getNumber());
        }
        if(!auditNode.isLeaf()){
            for(IDNumberTreeNode allChild : auditNode.getAllChildren()) {
                if(audits.contains(allChild.getNumber())){
                    includeA.add(allChild.getNumber());
                }
            }
        }

        // Same stop for the audit trail: no qualifying member, so no list.
        if (includeA.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("审计线索“%s”上不存在分录数据。", "DataTracePlugin_32", "fi-bcm-formplugin"), auditNum));
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", getModelId());

        // The model id is sent twice: as a Long under "model" and as a String under KEY_MODEL_ID.
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));

        Long year = dimIdMap.get(SysDimensionEnum.Year.getNumber());
        showParameter.setCustomParam("year", year);
        showParameter.setCustomParam("yearName", MemberReader.findFyMemberById(getModelId(),year).getName());
        showParameter.setCustomParam("yearScope", "10");

        Long period = dimIdMap.get(SysDimensionEnum.Period.getNumber());
        showParameter.setCustomParam("period", period);
        showParameter.setCustomParam("periodName", MemberReader.findPeriodMemberById(getModelId(),period).getName());
        showParameter.setCustomParam("periodScope", "10");

        Long scenario = dimIdMap.get(SysDimensionEnum.Scenario.getNumber());
        showParameter.setCustomParam("scenario", scenario);
        showParameter.setCustomParam("scenarioName", MemberReader.findScenaMemberById(getModelId(),scenario).getName());
        showParameter.setCustomParam("scenarioScope", "10");

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(),dimIdMap.get(SysDimensionEnum.Entity.getNumber()));
        showParameter.setCustomParam("schemeId", entityNode.getProperty("cslscheme.id"));

        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            // Year, period and scenario were already set above with their names. Skipping them
            // here keeps those values from being overwritten.
            if (SysDimensionEnum.Year.getNumber().equals(entry.getKey()) || SysDimensionEnum.Period.getNumber().equals(entry.getKey())
                    || SysDimensionEnum.Scenario.getNumber().equals(entry.getKey()) ) {
                continue;
            }

            String dimNum = entry.getKey().toLowerCase();
            String scope = "10";
            String entityNum = MemberReader.getEntityNumberByDim(getModelNumber(),entry.getKey());
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),entityNum,dimIdMap.get(entry.getKey()));
            // Every remaining dimension passes its member id under the lower-cased dimension
            // number, before the special cases below.
            showParameter.setCustomParam(entry.getKey().toLowerCase(), dimIdMap.get(entry.getKey()));
            // Process and audit trail pass the filtered member sets instead of a name and scope.
            // Without these continues, the name lookup below would overwrite their parameters.
            if (SysDimensionEnum.Process.getNumber().equals(entry.getKey())) {
                showParameter.setCustomParam("specialProcess", includeP);
                showParameter.setCustomParam("processScope", "10");
                continue;
            }
            if (SysDimensionEnum.AuditTrail.getNumber().equals(entry.getKey())) {
                showParameter.setCustomParam("specialAudit", includeA);
                showParameter.setCustomParam("audittrailScope", "10");
                continue;
            }
            if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                // For a relation process, the entity's parent id is also passed as mergeId.
                if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                    showParameter.setCustomParam("mergeId", entityNode.getParent().getId());
                }
                // The entity also passes its member number under "entityNumber" and keeps scope
                // "10".
                dimNum += "Number";
                showParameter.setCustomParam(dimNum, entry.getValue());
            } else if (!FIX_HEAD.contains(dimNum)) {
                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
            }
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Name", node.getName());
            showParameter.setCustomParam(entry.getKey().toLowerCase() + "Scope", scope);
        }

        showParameter.setCustomParam("status","3");
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin"));
        // A fresh page id is used for every trace, so each call opens its own list page.
        String pageId = UUID.randomUUID().toString();
        showParameter.setPageId(pageId);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        getView().showForm(showParameter);

    }

    /**
     * Builds the shared parameter map. Dimensions missing from dimIdMap map to null.
     */
    private Map<String,Object> getCommonParamId(Map<String,String> memberMap,Map<String,Long> dimIdMap){
        Map<String,Object> result = new HashMap<>();
        result.put("model",getModelId());
        result.put(DimTypesEnum.ENTITY.getNumber(),dimIdMap.get(DimTypesEnum.ENTITY.getNumber()));
        result.put(DimTypesEnum.SCENARIO.getNumber(),dimIdMap.get(DimTypesEnum.SCENARIO.getNumber()));
        result.put(DimTypesEnum.YEAR.getNumber(), dimIdMap.get(DimTypesEnum.YEAR.getNumber()));
        result.put(DimTypesEnum.PERIOD.getNumber(), dimIdMap.get(DimTypesEnum.PERIOD.getNumber()));
        result.put(DimTypesEnum.CURRENCY.getNumber() , dimIdMap.get(DimTypesEnum.CURRENCY.getNumber()));
        result.put("memberMap",memberMap);
        return result;
    }

    /**
     * 展开层级
     */
    private void unfoldLevelToX() {
        // Opens a modal confirmation. Its result comes back in closedCallBack under "unfoldtox" as
        // the level to unfold to.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Return data is unboxed to int and must be an Integer. A close without data is ignored.
        if ("unfoldtox".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            int x = (int) closedCallBackEvent.getReturnData();
            unfold(x);
        } else if ("openScheme".equals(actionId) &&closedCallBackEvent.getReturnData() != null) {
            initLeftTree();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scheme is prepared before the page meta, left tree and spread head are built.
        DataTraceSchemeUtils.prepareScheme(getModelId(),false);
        setModelAndCsl();

        buildPageMeta();
        initLeftTree();
        buildSpreadHead();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        spreadEasyInvoker.addContextMenuItem("linkData",
                ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin"), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkDetail",
                ResManager.loadKDString("联查明细来源", "LinkDataTracePlugin_0", "fi-bcm-formplugin"), new String[]{"viewport"});
        spreadEasyInvoker.addContextMenuItem("linkAdjust",
                ResManager.loadKDString("联查调整抵销分录", "LinkDataTracePlugin_21", "fi-bcm-formplugin"), new String[]{"viewport"});

        // The data change query menu, with the OLAP operation record as its single sub-item, is
        // added only while global parameter P004 is on.
        if (ConfigServiceHelper.getGlobalBoolParam("P004")) {
            List<Map<String, Object>> changeSubMenuItems = new ArrayList<>(16);
            SpreadEasyInvoker.addContextSubMenuItem("queryOlapOp",
                    ResManager.loadKDString("多维数据操作记录","CslReportProcessPlugin_29",
                            "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"},changeSubMenuItems);
            spreadEasyInvoker.addContextMenuItemAndSubMenu("dataChangeQuery",
                    ResManager.loadKDString("数据变动查询", "AbstractMultiReportPlugin_284",
                            "fi-bcm-formplugin"), new String[]{"viewport"},changeSubMenuItems);

        }
        // Runs after all items are added and hides the spread's built-in sort entry.
        hideContextMenu(getClientViewProxy(), getSpreadKey());
    }

    public void queryOlapOp(){
        checkPerm("queryOlapOp");
        SpreadSelector selector = getSpreadSelector();
        Sheet sheet = getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();

        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap,r,c);

        // A non-null "p" user object on the cell marks it as not viewable by the user. cellInfo is
        // already built by then, but nothing is opened.
        if (cell.getUserObject("p") != null) {
            getView().showTipNotification(ResManager.loadKDString("无可查看的数据：用户无权限。","AbstractMultiReportPlugin_856", "fi-bcm-formplugin"));
            return;
        }

        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();

        logPageParam.setVisibleFalse(Lists.newArrayList("model"));
        // 组装查询条件    <维度编码，成员编码>
        Map<String, String> dimNumber2MemberNumber = cellInfo.entrySet().stream().collect(
            Collectors.toMap(Map.Entry::getKey, dim -> dim.getValue().p2));

        boolean isUserNewAuditLog = ClassUtil.isUseNewAuditLog();
        if (isUserNewAuditLog) {
            try {
                // setNewVersion is looked up by reflection. Any lookup or call failure is rethrown
                // as KDBizException and ends the query.
                Method method = OlapAuditServiceHelper.LogPageParam.class.getMethod("setNewVersion", boolean.class);
                method.invoke(logPageParam,true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new KDBizException(e.getMessage());
            }

            // The new log format maps each dimension to a one-element list of {id, number}. The
            // old branch passes the plain number map.
            Map<String,List<Map<String,Object>>> newMemberMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : dimNumber2MemberNumber.entrySet()) {
                String dimNumber = entry.getKey();
                String memberNumber = entry.getValue();
                Map<String,Object> memberInfoMap = new HashMap<>(16);
                Long memberId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),dimNumber,memberNumber).getId();
                memberInfoMap.put("id",memberId);
                memberInfoMap.put("number",memberNumber);

                newMemberMap.put(dimNumber,Lists.newArrayList(memberInfoMap));
            }
            InvokeUtils.invokeStaticMethod("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper",
                "openOpLogPage", new Object[]{getView(), getModelId(), newMemberMap, logPageParam});
        } else {
            OlapAuditServiceHelper.openOpLogPage(getView(), getModelId(), dimNumber2MemberNumber, logPageParam);
        }
    }

    public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {
        List<Map<String, Object>> MenuItems =  new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey,MenuItems );
    }

    private boolean isRefreshHead() {
        // True unless the current thread's cache already holds the "isRefreshHead" key.
        return !ThreadCache.exists("isRefreshHead");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Toggling iscontainson always rebuilds the whole page.
        if (name.equals("iscontainson")) {
            refreshPage();
        } else if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject){
            // 刷新时需要判断是否为维度成员选择触发
            boolean containNoData = (boolean) getModel().getValue("iscontainson");
            // A member selection with iscontainson set keeps the layout and only clears and
            // refills the data range. Otherwise the page is rebuilt.
            if (containNoData) {

                Sheet sheet = getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), getSpreadKey(),sheet);
                // 刷新是在已有数据的基础上叠加的
                refreshSpreadData(getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
            } else {
                refreshPage();
            }
        }
    }

    private void refreshPage() {
        // 先清空
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), MultiDimQAStyleService.getInitSpreadJson(0,0));
        // The server sheet is cleared as well as the client JSON, so the model cached next starts
        // empty like the client.
        getEffectiveSheet().clear();

        // 更新缓存
        cacheSpreadModel();

        // 渲染spread
        buildSpreadHead();
        // 初始化页面维度信息

        initLeftTree();
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        Sheet sheet = getEffectiveSheet();
        // Double clicks on the cross area are ignored.
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            return;
        }

        // 加载中，请稍候...
        getView().showLoading(
                ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4",
                        "fi-bcm-formplugin"));

        try {

            this.doubleClickRowColHeaderCell(row, col);
            // Cached after the expansion, so the stored model includes the expanded headers.
            this.cacheSpreadModel();

        } catch (Exception e) {
            // Errors are logged and shown, not rethrown. The finally block always removes the
            // loading mask.
            log.error("expand error",e);
            getView().showErrorNotification(e.getMessage());
        } finally {
            getView().hideLoading();
        }
    }

}
