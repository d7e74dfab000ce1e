package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report list page operations, with template tree.
 */
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {


    private boolean isOpenWay;


    /**
     * Fields selected for the report list.
     */
    private String getSelector() {
        String selectFiled = "id,template.id,template.number,template.name,template.versionnumber,report.id,"
                + "report.template.number,model.number,model.id,reportstatus,model.reporttype,"
                + "entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,"
                + "template.isfintemplate,template.isoldtemplate,"
                + "scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,"
                + "cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
        return selectFiled;
    }

    /**
     * @Description : hyper link event
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if ("description".equals(args.getFieldName())) {
            ShowDescription();
            args.setCancel(true);
            return;
        }
        if ("openway".equals(args.getFieldName())) {
            // Set only when the openway column link is clicked. Nothing in this class clears it
            // again.
            isOpenWay = true;
        }
        // Opening a report needs the model's data source, so a failed connection aborts before any
        // tab opens or any log is written.
        if (!OlapServiceHelper.checkConnection(getModelNum())) {
            throw new KDBizException(
                    ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。", "ReportListPlugin_124", "fi-bcm-formplugin"));
        }
        // A null id map means the report cannot be located, so the default link handling is
        // cancelled with no page opened.
        HashMap<String, Long> F7idMap = getF7id(null);
        if (F7idMap == null) {
            args.setCancel(true);
            return;
        }
        openMultTabReportProcessPage(getSelectTemplates(true));

        // Cancelled so the platform's own hyperlink handling does not run after the report tabs
        // have been opened.
        args.setCancel(true);
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();

        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);

            // Entries without an org name are not logged. One log line is written per map entry,
            // so a cycle table yields one line for itself and one per template in it.
            if (null != orgName) {
                writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "ReportListPlugin_75", "fi-bcm-formplugin", "view"), new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，查看成功。", "ReportListPlugin_76", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{yearNum, periodNum, orgName, number, name})));
            }
        }

    }

    /**
     * @Description : 单击的时候，显示询注栏
     */
    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();

        // The current row, not the whole selection, decides which record's description is shown.
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = this.getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        // 根据当前行 获取申报状态
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        // The description form gets isCommit true when the row's report is committed or the
        // merge-control status reports submission.
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        boolean isSubmit = checkMCStatus();
        formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
        getView().showForm(formShowParameter);
    }

    /**
     * get log category parameter.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {

        ArrayList selectIdList = new ArrayList();

        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<Object>();
            String orgName = dynamicObject.getString("entity.name");
            String orgNum = dynamicObject.getString("entity.number");
            list.add(orgName);
            list.add(dynamicObject.getString("report.id"));
            // A row in the cycle-table view with template id 0 belongs to a cycle table rather
            // than a single template. It is logged under the cycle table and then expanded to each
            // of its selected templates.
            if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0) {
                list.add(dynamicObject.getString("cycletable.number"));
                list.add(dynamicObject.getString("cycletable.name"));
                list.add("cycletable");
                map.put(dynamicObject.getString("cycletable.id") + "_" + orgNum, list);
                Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));


                // With no selected templates or no cached cycle-table tree, only the cycle-table
                // entry itself is kept.
                if (templateIdSet == null || templateIdSet.isEmpty()) {
                    continue;
                }

                TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
                if (treeModel == null) {
                    continue;
                }

                templateIdSet.forEach(id -> {
                    ArrayList<Object> list1 = new ArrayList<Object>(10);
                    list1.add(orgName);
                    list1.add(dynamicObject.getString("report.id"));

                    // Each selected template id is looked up in the cached tree to get its number
                    // and name.
                    TemplateTreeNode nodeId = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));

                    list1.add(nodeId.getNumber());
                    list1.add(nodeId.getName());
                    map.put(nodeId.getId() + "_" + orgNum, list1);
                });
            } else {
                list.add(dynamicObject.getString("template.number"));
                list.add(dynamicObject.getString("template.name"));
                map.put(dynamicObject.getString("template.id") + "_" + orgNum, list);
            }
        }
        return map;
    }

    /**
     * 检查日志信息
     */
    private Map<String, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>();

        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.id,entity.name,template.number,template.name,report.id";
        selectFields += ",template.id";


        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),
                selectFields, new QFilter[]{new QFilter("id", "in", selectIdList)});

        // LinkedHashMap keeps the query's row order. The key joins entity id and template id with
        // "|", so one org and template pair gives one entry.
        Map<String, List<String>> map = new LinkedHashMap<>(load.size());

        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<String>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id") + "|" + dynamicObject.getString("template.id") , list);
        }
		return map;
    }

    /**
     * @Description : 双击事件，双击联查报表
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        openMultTabReportProcessPage(getSelectTemplates(true));
        evt.setCancel(true);
    }

    /**
     * @Description : 列表点击行时
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        // The selected primary keys are kept in the page cache in serialized form so later
        // requests on this page can read the selection.
        this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));

        BillList billList = (BillList) this.getView().getControl("billlistap");

        // Duplicate keys collapse in the set, so each record is checked once.
        Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
        rowClickEvent(billList, ids);

    }


    private void rowClickEvent(BillList billList, Set<Long> ids) {
        boolean isContainReadOnlyOrg = false;
        boolean hasCommit = false;
        boolean hasPCCommit = false;
        boolean hasArchive = getArchiveStatus();

        // A null from getF7id leaves every button as it was. No status query runs without these
        // ids.
        HashMap<String, Long> F7idMap = getF7id(null);

        if (F7idMap == null) {
            return;
        }


        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] tpls = (DynamicObject[]) QueryServiceHelper
                    .query(billList.getEntityType().getName(),
                            "entity.id,entity.number,template.number" , new QFilter[]{filter})
                    .toArray(new DynamicObject[0]);


            // The read-only scan stops at the first read-only org, since one is enough to block
            // editing.
            if (tpls != null && tpls.length > 0) {
                for (DynamicObject dy : tpls) {

                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }

                }

                Set<Long> orgIds = new HashSet<Long>(16);
                Set<String> orgNums = new HashSet<String>(16);
                Set<String> tmpNums = new HashSet<>(16);
                for (DynamicObject dy : tpls) {
                    orgIds.add(dy.getLong("entity.id"));
                    orgNums.add(dy.getString("entity.number"));
                    tmpNums.add(dy.getString("template.number"));
                }
                Map<String, Long> tmpNum2Stages = ReportServiceHelper.getTmpDisStages(getModelId(), F7idMap.get("scenariof7id").longValue(), tmpNums);

                // 数据归集状态校验
                if (F7idMap != null) {
                    DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
                    String currencyNum = currencyF7model.getString("number");
                    Map<Long, McStatus> mcStatus;
                    // Non-PC currencies read status per org without the currency. PC currencies
                    // need the currency number to find the right merge status.
                    if (!ConvertServiceHelper.isEffectPcNumber(currencyNum)) {
                        mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
                                F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

                    } else {
                        mcStatus = MergeStatusHelper.batchGetMcStatus(F7idMap.get("modelf7id"),
                                F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"),
                                F7idMap.get("periodf7id"), orgIds, currencyNum);
                    }

                    Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id").longValue(), orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
                    // The org currency is read for the first org the set yields, so with several
                    // orgs selected only that org's currency feeds realCyNum and the comparison
                    // further down.
                    String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");
                    // DC and EC stand for the org's own currency here, so the stage lookup below
                    // uses the org currency number in their place; any other currency number is
                    // used as it is.
                    String realCyNum = "DC".equals(currencyNum) || "EC".equals(currencyNum) ? orgCurrencyNum : currencyNum;

                    Table<String, String, Set<Long>> org2CY2stageIds = ReportServiceHelper.getCommitOrAchiveStages(F7idMap.get("modelf7id").longValue(),
                                                        F7idMap.get("scenariof7id").longValue(), F7idMap.get("yearf7id").longValue(), F7idMap.get("periodf7id").longValue(), orgNums);

                    // The period counts as stage-locked when any selected org has, for this
                    // currency, a committed or archived stage whose id is among the disclosure
                    // stages of the selected templates. An org with no stage entry never locks.
                    boolean isStageDataLock = orgNums.stream().anyMatch(org -> {
                        Set<Long> stageIds = org2CY2stageIds.get(org, realCyNum);
                        if (stageIds == null) {
                            return false;
                        }
                        return stageIds.stream().anyMatch(s -> tmpNum2Stages.values().contains(s));
                    });

                    hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                        if (statusEntry.getValue().getFlow().isSubmit()) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    // Archiving in progress or a stage lock disables the actions just like a
                    // submitted flow. This flag also decides below whether the generic button
                    // state is applied at all.
                    hasCommit = hasCommit || hasArchive || isStageDataLock;

                    hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                        if (statusEntry.getValue().getPcFlow().isSubmit()) {
                            return true;
                        } else {
                            return false;
                        }
                    });
                    hasPCCommit = hasPCCommit || hasArchive || isStageDataLock;

                    // Ordinary and currency-level actions follow hasCommit only when the chosen
                    // currency is DC, EC or the org's own currency. Other currencies are handled
                    // only by the PC branch below.
                    if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                        getView().setEnable(!hasCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return",
                                "baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried", "btn_copyhis",
                                "onekeymerge", "btn_report_merge", "btn_datacollect");
                        // modify status by deleting template data
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {
                            getView().setEnable(true, "btn_delete");
                        }
                    }

                    if (!ConvertServiceHelper.isEffectPcNumber(currencyNum)) {
                        DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
                                F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));

                        // The parent-currency check only applies when the org read here has level
                        // 3 or deeper. A missing parent currency at that depth is an error rather
                        // than a skip.
                        if (org.getInt("level") >= 3) {

                            if (org.get("currency.number") == null) {
                                throw new KDBizException("not found org currency");
                            }
                            String parentCurrencyNum = org.getString("currency.number");

                            // Actions are gated by the PC flow only when the selected currency is
                            // the parent's currency.
                            if (parentCurrencyNum.equals(currencyNum)) {
                                getView().setEnable(!hasPCCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return",
                                        "baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried",
                                        "btn_copyhis", "onekeymerge", "btn_report_merge");
                            }

                            // modify status by deleting template data
                            if (ConfigServiceHelper.getBoolParam(getModelId()   , "isResetStatus")) {
                                getView().setEnable(true, "btn_delete");
                            }
                        }

                    } else {
                        getView().setEnable(!hasPCCommit, "baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit",
                                "baritemap_checkup", "btn_delete", "btn_ybcarried", "btn_copyhis", "onekeymerge",
                                "btn_report_merge");

                        // modify status by deleting template data
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isResetStatus")) {
                            getView().setEnable(true, "btn_delete");
                        }
                    }
                }
            }
        }


        // When something is committed, the specific setEnable calls above stay in force. Otherwise
        // a read-only org disables the buttons and any other case enables them.
        if (!hasCommit) {
            if (isContainReadOnlyOrg) {
                setBtnEnable(false);
            } else {
                setBtnEnable(true);
            }

        }


        // Only the first id in the set is checked against the merge structure, and only when
        // nothing is committed and no org is read-only. If that org is filtered out for the chosen
        // scenario, year and period, the buttons are disabled.
        if (!ids.isEmpty()) {
            Optional<Long> orgId = ids.stream().findFirst();

            if (orgId.isPresent()) {
                QFilter filter = new QFilter("id", "=", orgId.get());
                DynamicObject tpl = (DynamicObject) QueryServiceHelper.queryOne(
                        billList.getEntityType().getName(),
                        "entity.id", new QFilter[]{filter});// 获取负责组织主键数据

                // A record that no longer exists leaves the button state set above unchanged.
                if (tpl == null) {
                    return;
                }
                if (!hasCommit && !isContainReadOnlyOrg) {
                    // validate merge org total method
                    DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree",
                            "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate"
                                    + ", bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                            new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());

                    FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),
                            ((DynamicObject)getModel().getValue("scenario")).getLong("id"),
                            ((DynamicObject)getModel().getValue("year")).getString("number"),
                            ((DynamicObject)getModel().getValue("period")).getLong("id"));
                    // filter by merge org dim
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
                    // not exist then disabled
                    setBtnEnable(!orgTree.isEmpty());
                }
            }
        }


    }


    /**
     * 是否存在正在归档的
     */
    public boolean getArchiveStatus() {

        ReportListContextProvider provider = new ReportListContextProvider(this, false);
        // Without a context there is nothing to look up, and archiving is treated as not in
        // progress.
        ReportListContext context = provider.getReportListContextForHBLImport(this);
        if (context != null) {
            // Scenario, year and period ids are turned into member numbers because the archive
            // lock check works on numbers.
            String sceneNum = MemberReader.findScenaMemberById(context.modelId, context.scenceId).getNumber();
            String yearNum = MemberReader.findFyMemberById(context.modelId, context.yearId).getNumber();
            String periodNum = MemberReader.findPeriodMemberById(context.modelId, context.periodId).getNumber();
            return LockScopeServiceHelper.isExistArchiving(context.modelId, sceneNum, yearNum, periodNum);
        }
        return false;
    }

    @Override
    @SdkDeprecated
    public void refreshList() {

        HashMap<String, Long> F7idMap = getF7id(null);

        refreshBillList(F7idMap);
    }

    private void checkmodel() {
        checkmodel(true);
    }

    /**
     * Checks run in the order model, scenario, year, period and then org, and the first missing
     * one throws. needOrg false skips only the org check.
     */
    private void checkmodel(boolean needOrg) {
        String modelid = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin"));
        }
        IDataModel dataModel = this.getModel();
        Object scenceDyn = dataModel.getValue("scenario");
        if (scenceDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“情景”。", "ReportListPlugin_78", "fi-bcm-formplugin"));
        }
        Object yearDyn = dataModel.getValue("year");
        if (yearDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“财年”。", "ReportListPlugin_79", "fi-bcm-formplugin"));
        }
        Object periodDyn = dataModel.getValue("period");
        if (periodDyn == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“期间”。", "ReportListPlugin_80", "fi-bcm-formplugin"));
        }
        if (needOrg && getSelectedEntity() == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择“组织”。", "ReportListPlugin_81", "fi-bcm-formplugin"));
        }
    }

}
