package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {


    private static final String model = "model";
    private static final String year = "year";
    private static final String period = "period";

    private String permEntity;

    @Override
    public void checkPerm(String opkey) {
        // Only batch export gets the fallback to the counterpart entity. Every other operation is
        // checked against the current entity alone.
        if ("btn_batchexport".equals(opkey)) {
            try {
                setPermEntity(this.getView().getEntityId());
                super.checkPerm(opkey);
            } catch (KDBizException e) {
                //权限判断从当前报表列表的权限实体扩大范围到对应的另外一个实体
                if ("bcm_report_list".equals(this.getView().getEntityId())) {
                    // Widens the check to the paired list entity: a user denied on this list's
                    // entity is still allowed if they hold the same operation on the counterpart.
                    // Any exception from this second check propagates. For any other entity the
                    // same entity is checked again.
                    setPermEntity("bcm_report_search");
                } else if ("bcm_report_search".equals(this.getView().getEntityId())) {
                    setPermEntity("bcm_report_list");
                }
                super.checkPerm(opkey);
            } finally {
                // Runs on success and failure alike, so later permission checks always see the
                // view's own entity again.
                setPermEntity(this.getView().getEntityId());
            }
        } else {
            super.checkPerm(opkey);
        }
    }

    public String getPermEntity() {
        return permEntity;
    }

    public void setPermEntity(String permEntity) {
        this.permEntity = permEntity;
    }


    public void itemclick_refresh() {
        getPageCache().remove("distributemap");
        // 刷新tab的同时，把未被选中的tab里的缓存的一些东西清除一下
        String currentTab = this.getPageCache().get("tabSelected");
        //增加 缓存 参数 itemclick_refresh，标记本次由刷新按钮触发
        if (StringUtils.isNotEmpty(currentTab) && !"tabpageap_entity".equals(currentTab)) {
            // Marks this thread as a refresh-button run, but only when a tab other than the entity
            // tab is active.
            ThreadCache.put("itemclick_refresh", true);
        }
        // An empty tab selection is treated as the entity tab.
        refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);

        refreshTree(null);
        this.getPageCache().remove("llist");
        this.refreshBillList(getF7id(null));
    }


    /**
     * 判断选中的行是否有不是合并上下文对象下的组织
     *
     * @return true 全部都是 对象的下级，可以执行合并
     * false 包含了其他组织
     */
    private boolean checkMergeByTemplateCanExecute() {
        DynamicObjectCollection rptLists = getBilllistSelectRows();
        Set<String> selectOrgNumbers = (Set<String>) rptLists.stream()
                .map(r -> r.getString("entity.number"))
                .collect(Collectors.toSet());

        // Builds the allowed scope as the selected merge node plus its direct children only. Orgs
        // deeper in the tree count as outside the scope.
        String selectedNodeId = (String) getPageCache().get("entityselectedNodeId");
        TreeModel<?> orgRoot = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        OrgTreeNode forceOrgNode = (OrgTreeNode) orgRoot.searchByNodeId(selectedNodeId);
        List<ITreeNode<Object>> children = forceOrgNode.getChildren();
        Set<String> mergeScopeOrgNumberSet = new HashSet<>(16);
        mergeScopeOrgNumberSet.add(forceOrgNode.getNumber());
        children.forEach(r -> mergeScopeOrgNumberSet.add(((OrgTreeNode) r).getNumber()));
        selectOrgNumbers.removeAll(mergeScopeOrgNumberSet);
        // An empty selection leaves nothing outside the scope and returns true.
        if (!selectOrgNumbers.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选编制记录包含的组织不属于当前合并节点及其直接下级，请检查。",
                    "ReportListPlugin_180",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 按模板合并
     */
    private void showMergeParma() {
        if (checkSelected()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_choosemergepparam");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 调用创建合并任务
     *
     * @param param
     */
    private void execMergeByTemplate(Pair<Boolean, Boolean> param) {

        DynamicObject[] templates = getSelectTemplates(true);
        // Stops silently when no template is selected.
        if (templates == null || templates.length == 0) {
            return;
        }

        DynamicObject model = (DynamicObject) this.getModel().getValue(ReportListPlugin.model);
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue(ReportListPlugin.year);
        DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        DynamicObject org = getSelectedEntity();

        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(
                model, scene, year, period, org);
        executeContext.setReports(templates);
        // p1 is passed straight through as "contain not-merge member". p2 is inverted to become
        // keepEntity.
        executeContext.setContainNotMergeMember(param.p1);
        executeContext.setKeepEntity(!param.p2);

        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }


    private void showStatusReport() {
        if (isShowCTStatus() && isCycleTablesView()) {
            this.getView().showTipNotification(ResManager.loadKDString("套表视图下，只有勾选报表记录才能操作，请切换套表内模板状态后再重试。",
                    "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] objects = getSelectTemplates(true);
        if (Objects.nonNull(objects)) {
            List<String> dims = Lists.newArrayList(model, "scenario", year, period);
            Map<String, Long> currentFilterParamId = getCurrentFilterParamId(dims);
            // Each of the four dimensions must resolve to an id. A missing one shrinks the map
            // below four entries and stops the export.
            if (currentFilterParamId == null || dims.size() != currentFilterParamId.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("页面中的体系情景财年期间参数不全，请补全参数后重试。", "ReportListPlugin_23",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            this.getView().showLoading(ResManager.getLocaleString("状态报告导出中，请稍候。",
                    "ReportListPlugin_150", "fi-bcm-formplugin"));
            ResManager.loadKDString("状态报告", "ReportListPlugin_19",
                    "fi-bcm-formplugin", new Object[0]);
            OpNameMultiLangEnumBridge opNm = new OpNameMultiLangEnumBridge(
                    "状态报告", "ReportListPlugin_19",
                    "fi-bcm-formplugin", "statusReport");
            try {
                String url = new StatusReportExportService().exportStatusReport(objects, currentFilterParamId);
                // The file is downloaded only for a non-empty URL. The success log is still
                // written when the URL is empty.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url))
                    this.downloadFile(url, "bcm_report_list", "47150e89000000ac");
                OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge(
                        "导出成功", "ReportListPlugin_18",
                        "fi-bcm-formplugin", null);
                writeMultiLangLog(opNm, opDesc);
            } catch (Exception e) {
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge(
                                "状态报告", "ReportListPlugin_19",
                                "fi-bcm-formplugin", "status report"),
                        new OPDescMultiLangEnumBridge(
                                "导出失败：%s", "ReportListPlugin_42",
                                "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{
                                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)})
                        ));
                throw new KDBizException(
                        String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42",
                                "fi-bcm-formplugin", new Object[0]),
                                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            } finally {
                // Runs on both success and failure, so the loading mask never stays up.
                this.getView().hideLoading();
            }
        }
    }

    private void dataCollect(Object[] PKS) {
        // An empty key array shows a tip and does nothing else.
        if (PKS.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean byOrder = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        QFilter filter = new QFilter("id", "in", PKS);
        String selectFields = "id,template,template.number,entity,entity.number";
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportlistentity", selectFields,
                new QFilter[]{filter});
        if (!report.isEmpty()) {
            //构造Multimap<组织ID, 报表模板ID>对象
            Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();

            // Collects distinct entity ids so the base-member lookup is made once per entity.
            Set<Long> orgs = report.stream().map(r -> r.getLong("entity")).collect(Collectors.toSet());
            Map<Long, Long> entityBaseMemberIds = TreeStructureServiceHelper.getEntityBaseMemberIds(orgs);
            //操作日志集
            List<String> opearInfos = new ArrayList<>(10);
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (DynamicObject dynamicObject : report) {
                // HashMultimap keeps each (org, template) pair once. Two rows mapping to the same
                // base member and template collapse into one collect entry, but each row still
                // adds its own log line.
                dataCollectRowsByOrg.put(entityBaseMemberIds.get(dynamicObject.getLong("entity")),
                        dynamicObject.getLong("template"));
                String msg = String.format(ResManager.loadKDString("%1$s %2$s 组织: %3$s 模板: %4$s , 报表列表公式取数",
                        "ReportListPlugin_153",
                        "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, dynamicObject.getString("entity.number"),
                        dynamicObject.getString("template.number"));
                opearInfos.add(msg);
            }

            // Keys here are entity base member ids, not report-row entity ids. So the leaf test
            // looks up base members.
            List<Long> notLeafOrgs = dataCollectRowsByOrg.keySet().stream()
                    .filter(orgId -> !MemberReader.findEntityMemberById(getModelNum(), orgId).isLeaf())
                    .collect(Collectors.toList());

            List<Long> templateIdWithDim = new ArrayList<>();
            if (!notLeafOrgs.isEmpty()) {
                // 合并节点不能对按维度保存的模板执行取数，
                // 剔除这些模板后，若所有合并节点都没有剩余模板，就不允许执行取数的操作。
                boolean allIsNone = true;
                for (Long notLeafOrg : notLeafOrgs) {
                    Collection<Long> templateIds = dataCollectRowsByOrg.get(notLeafOrg);
                    TemplateModel templateModel = null;
                    for (Long templateId : templateIds) {
                        templateModel = ModelDataProvider.getTemplateModel(templateId);
                        if (templateModel.isSaveByDim()) {
                            // 收集按维度保存的模板，随后从取数范围中剔除
                            templateIdWithDim.add(templateId);
                        }
                    }

                    // get() returns a live view of the multimap. Removing from it takes those
                    // pairs out of dataCollectRowsByOrg itself, so they are never sent to the
                    // collect call below.
                    Collection<Long> templates = dataCollectRowsByOrg.get(notLeafOrg);
                    templates.removeAll(templateIdWithDim);
                    // The check is blocked only when every non-leaf org is left with no template.
                    // Leaf orgs do not count here, and when there are no non-leaf orgs this whole
                    // block is skipped.
                    if (allIsNone) {
                        if (!templates.isEmpty()) {
                            allIsNone = false;
                        }
                    }
                }
                if (allIsNone) {
                    this.getView().showTipNotification(ResManager.loadKDString("批量取数，合并节点不能执行有维度报表。",
                            "ReportListPlugin_133",
                            "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
            }

            boolean isClearData = false;
            // Consumes the one-time clear-data choice stored in the page cache. It is removed
            // after reading, so only this run uses it, and a later run defaults to not clearing.
            if (this.getPageCache().get("reData") != null) {
                Map<String, Object> reData = SerializationUtils.fromJsonString(
                        getPageCache().get("reData"), Map.class);
                isClearData = (Boolean) reData.get("isClearData");
                getPageCache().remove("reData");
            }

            ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNewWithClearData(
                    dataCollectRowsByOrg, (DynamicObject) this.getModel().getValue("model"),
                    (DynamicObject) this.getModel().getValue("scenario"),
                    (DynamicObject) this.getModel().getValue(year), (DynamicObject) this.getModel().getValue(period),
                    reCal, byOrder, realSelectRow, GlobalIdUtil.genGlobalLongId(), isClearData);

            // On failure an exception payload shows its message. A null payload means no
            // org/template pair was usable. Any other payload is shown as text.
            if (!apiResponseModel.isSuccess()) {
                if (apiResponseModel.getBackData() instanceof Exception) {
                    this.getView().showTipNotification((((Exception) apiResponseModel.getBackData())).getMessage());
                } else {
                    //无返回信息时提示无可用的组织模板
                    String msg =
                            Objects.isNull(apiResponseModel.getBackData()) ?
                                    ResManager.loadKDString("无可用的组织模板,不能执行公式取数。",
                                            "DataCollectCheckUtils_2",
                                            "fi-bcm-formplugin", new Object[0]) :
                                    apiResponseModel.getBackData().toString();
                    this.getView().showTipNotification(msg);
                }
            } else {
                // A non-null payload on success is shown as the running-task hint. Otherwise a
                // general notice is shown about which report states take part.
                if (apiResponseModel.getBackData() != null) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("取数执行中 %s...", "ReportListPlugin_142",
                                    "fi-bcm-formplugin", new Object[0]),
                                    apiResponseModel.getBackData().toString()));
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。",
                                    "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]
                            ));
                }

                // Operation logs are written only after a successful submit, one entry per queried
                // row.
                if (!opearInfos.isEmpty()) {
                    OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("报表列表公式取数",
                                    "ReportListPlugin_152", "fi-bcm-formplugin", new Object[0]),
                            opearInfos, Long.valueOf(getModelId()));
                }
            }

        }
    }

    /**
     * Fills idParams and numberParams only when every check passes. On any failed check a tip is
     * shown and both maps are left as they were, so callers can tell failure by the missing
     * entries.
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, String itemKey) {
        DynamicObject selectorg = this.getSelectedEntity();
        // Level 1 is the root org. Both a null selection and the root fall through to the "select
        // a non-root org" tip.
        if (selectorg != null && 1 != selectorg.getInt("level")) {
            DynamicObject modelDyo = (DynamicObject) getModel().getValue(model);
            DynamicObject scenarioDyo = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDyo = (DynamicObject) getModel().getValue(year);
            DynamicObject periodDyo = (DynamicObject) getModel().getValue(period);
            DynamicObject currencyDyo = (DynamicObject) getModel().getValue("currency");
            String curc = "";
            boolean isConvert = "btn_convert".equals(itemKey);
            // Conversion does not need a currency. For it the currency number stays an empty
            // string in numberParams.
            if (isConvert) {
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31",
                                    "fi-bcm-formplugin",
                                    new Object[0]
                            )
                    );
                    return;
                }
            } else {
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null
                        || currencyDyo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。",
                            "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    curc = currencyDyo.getString("number");
                }
            }

            long modelId = modelDyo.getLong("id");
            queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());

            long scenarioId = scenarioDyo.getLong("id");
            long yearId = yearDyo.getLong("id");
            long periodId = periodDyo.getLong("id");
            long orgId = selectorg.getLong("id");
            // 如果是版本化的话，需要再判断数据是否已经基准版本初始化, 如果未初始化，不允许操作
            boolean isInitByBaseVersion = MergeControlHelper.isQuoteScene(modelId, scenarioId);
            // In a versioned (quote) scene the org must already be initialised from the base
            // version for this period. Otherwise the operation named by itemKey is refused.
            if (isInitByBaseVersion) {
                // 是否有基准版本下
                boolean isInitHasBaseVersion = MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId,
                        periodId, orgId);
                if (!isInitHasBaseVersion) {
                    String opName = "";
                    // Unlisted item keys leave opName empty, so the tip is shown without an
                    // operation name.
                    switch (itemKey) {
                        case "btn_convert":
                            opName = OpItemEnum.EXEC_CONVERT.getName();
                            break;
                        case "btn_report_calculate":
                            opName = OpItemEnum.EXEC_CALCULATE.getName();
                            break;
                        case "btn_stagecommit":
                            opName = StageOpTypeEnum.COMMIT.getText();
                            break;
                        case "btn_stageback":
                            opName = StageOpTypeEnum.BACK.getText();
                            break;
                        default:
                            break;
                    }

                    this.getView()
                            .showTipNotification(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。",
                                    "ReportListPlugin_73", "fi-bcm-formplugin", new Object[0]), opName));
                    return;
                }
            }

            // Requires exactly read-write. Read-only or any other permission value is refused.
            if (getOrgMemberPerm(orgId + "").intValue() != PermEnum.READWRITE.getValue()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该组织的读写权限。", "ReportListPlugin_13",
                                "fi-bcm-formplugin", new Object[0]

                        )
                );
                return;
            }
            idParams.put("entity", orgId);
            idParams.put(model, modelId);
            idParams.put("scenario", scenarioId);
            idParams.put("year", yearId);
            idParams.put("period", periodId);
            numberParams.put("entity", selectorg.getString("number"));
            numberParams.put(model, modelDyo.getString("number"));
            numberParams.put("scenario", scenarioDyo.getString("number"));
            numberParams.put("year", yearDyo.getString("number"));
            numberParams.put("period", periodDyo.getString("number"));
            numberParams.put("currency", curc);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30",
                            "fi-bcm-formplugin",
                            new Object[0]
                    )
            );
        }
    }

}
