package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,
        TreeNodeClickListener, IRefreshList, MainPage {
    private static final String entity = "entity";

    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin");
                String stageMessage = ResManager.loadKDString("阶段：", "ReportListPlugin_172", "fi-bcm-formplugin");
                // The label prefix follows the same precedence as the helpers below: cycle tables,
                // then stage, then template.
                String labelName = isCycleTablesView() ? ctMessage : isStageView() ? stageMessage : tempMessage;
                orgLabel.setText(labelName + getTabInfo(getTabLabelInfo()).name);
            }

            // The entity tab always uses the entity tree, and one-key merge is enabled only on
            // this tab.
            this.getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, "onekeymerge");

        } else if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab) || "tabpageap_stage".equals(currentTab)) {
            Label orgLabel = this.getView().getControl(getTabOrgLabel());
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin"), getTabInfo("orgTabInfo").name));
            }
            // Template, cycle-table and stage tabs store their own tree key, and one-key merge is
            // disabled on them.
            this.getPageCache().put("treeEntity", getTabTreeView());
            getView().setEnable(false, "onekeymerge");

        }
    }

    /**
     * Each of these key helpers checks cycle-table view before stage view, so when both apply, the
     * cycle-table key wins.
     */
    private String getTabOrgLabel() {

        return isCycleTablesView() ? "orglabel_ctview" : (isStageView() ? "orglabel_stage" : "orglabel");
    }

    private String getTabLabelInfo() {
        return isCycleTablesView() ? "ctTabInfo" : (isStageView() ? "stageTabInfo" : "tempTabInfo");
    }

    private String getTabPageAp() {
        return isCycleTablesView() ? "tabpageap_cycletables" : (isStageView() ? "tabpageap_stage" : "tabpageap_template");
    }

    private String getSelectedNodeIDKey() {

        return isCycleTablesView() ? "ctselectedNodeId" : (isStageView() ? "stageselectedNodeId" : "templateselectedNodeId");
    }

    private String getTabTreeView() {
        return isCycleTablesView() ? "treeview_cycletables" : (isStageView() ? "treeview_stage" : "treeview_template");
    }

    private void setAllCheckbox(boolean value) {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }
    }

    /**
     * Keys missing from the model are skipped, so a status without a checkbox field is ignored
     * without error.
     */
    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            getModel().setValue(key, value);
            getView().updateView(key);
        }
    }

    /**
     * Every per-status counter and the lab_all total are reset to 0.
     */
    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        //返回各维度选中数据的id及其membertree维度id
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            //查找当前选中的维度数据
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            // One unset filter discards everything collected so far and returns null, so callers
            // must check for null.
            if (dynamicObject == null) {
                return null;
            } else {
                // Keys follow "<key>f7id" for the member id. The year tree goes under
                // bcm_fymembertree, and every other key except model goes under
                // bcm_<key>membertree.
                map.put(key + "f7id", dynamicObject.getLong("id"));
                if ("year".equals(key)) {
                    map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                } else if (!"model".equals(key)) {
                    map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                } else {
                    if ("version".equals(key)) {
                        map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    }
                }
            }
        }
        return map;
    }

    //返回各维度选中数据指定字段的值
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            if (dynamicObject == null) {
                // Returns null as soon as any filter value is unset. Otherwise it maps each key to
                // the requested field as a string.
                return null;
            } else {
                map.put(key, dynamicObject.getString(filtField));
            }
        }
        return map;
    }

    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            // Any unset filter returns null rather than a partial map.
            if (dynamicObject == null) {
                return null;
            } else {
                map.put(key, dynamicObject.getLong("id"));
            }
        }
        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":
            case "directLevel_comfirm":
            case "allleaf_comfirm":
                // On Cancel the previous combofield value is restored inside beginInit/endInit, so
                // the reset is treated as initialization rather than as a new user change.
                if (MessageBoxResult.Cancel == evt.getResult()) {
                    String oldValue = this.getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                    break;
                }
                refreshTreeAndBillList(getF7id(null));
                break;
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:
                        // The check-status reset runs only when either of the two model parameters
                        // is on, and it follows the deletion.
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(), this.getView());
                        //参数控制状态重置计算
                        if (ConfigServiceHelper.getBoolParam(getModelId(), "isDeleteChkReportWithReset")
                                || ConfigServiceHelper.getBoolParam(getModelId(), "isDeleteRecordWithReset", DeleteReportSetEnum.CHKRECORD.getNumber())) {
                            resetChkCheckStatus();
                        }
                        String opName = ResManager.loadKDString("状态重置", "TemplateListPlugin_5", "fi-bcm-formplugin");
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null);
                        refreshBillListWithSelectRows("btn_delete");
                        break;
                    default:
                        break;
                }
                break;
            case "confirm_allcompletereport":
                confirmComplete(evt);
                break;
            case "confirm_continuebizrule":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    // 从缓存中获取context
                    ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(getPageCache().getBigObject("covertctx"));
                    ReportMergeTaskHelper.createTask(this, ctx, "3");
                    getPageCache().removeBigObject("covertctx");

                }
                break;

            default:
                break;
        }
    }

    /**
     * 提示框消息
     *
     * @param evt
     */
    private void confirmComplete(MessageBoxClosedEvent evt) {
        // Only Yes proceeds, and any other button leaves the cached data untouched.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        completereport();
    }

    /**
     * 完成
     */
    private void completereport() {
        // 生成成功的报表id
        List<Object> arsuccessIds = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("saveReportIds")).orElse("[]"), List.class);
        // 套表类型生成成功的报表
        List<Object> arsuccessIdsForCt = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("saveReportIdsforct")).orElse("[]"), List.class);
        // 不存在报表记录的模板信息
        List<DynamicObject> NotSaveTemplate = StringUtils.isEmpty(this.getPageCache().get("notSaveTemplate")) ? new ArrayList<DynamicObject>(16)
                : SerializationUtils.deSerializeFromBase64(this.getPageCache().get("notSaveTemplate"));
        // 表单状态非法的模板名称
        List<String> WrongStatusTemplateName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("WrongStatusTemplateName")).orElse("[]"), List.class);
        // 同组织下差异表错误的模板信息
        List<String> CheckErrorTemplateName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("CheckErrorTemplateName")).orElse("[]"), List.class);
        // 无法下审的套表名称
        Set<String> wrongStatusCycleTableName = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);
        // 失败以及不存在组织套表方案
        Set<String> failCtList = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("org_ctnumber_faillist")).orElse("[]"), Set.class);
        // 用户下审选中的组织
        Set<Long> orgSet = SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get("org_select_list")).orElse("[]"), Set.class);
        // 组织-套表方案-状态对应生成数据
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
        // 组织-模板-状态对应套表方案
        Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
        // 根据组织-模板获取到报表（套表下对应模板的状态）
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
        // 模板id-名字map
        Map<Long, String> temNameMap = null;
        // 组织-套表方案-状态-map
        Map<Pair<Long, Long>, Set<Long>> pairMap = null;
        // 套表id-名字map
        Map<Long, String> allCtNameMap = null;
        // 组织-套表方案-状态-模板名字
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;
        // The seven cycle-table caches are read only when the three main keys are all present. The
        // four others may still deserialize to null if absent, and the cycle-table branch below
        // checks only two of the maps.
        if (this.getPageCache().get("org_ct_template_result") != null && this.getPageCache().get("ct_org_rptstatusmap") != null
                && this.getPageCache().get("org_ct_reportList") != null) {
            orgCtCheckTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_template_result"));
            ctOrgRptStatusMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ct_org_rptstatusmap"));
            orgCtReportMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("org_ct_reportList"));
            temNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("temNameMap"));
            pairMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pairMap"));
            allCtNameMap = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("allCtNameMap"));
            orgCtTemplateResult = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("orgCtTemplateResult"));
        }
        //每次使用完数据清空，防止重复操作
        this.getPageCache().put("saveReportIds", null);
        this.getPageCache().put("notSaveTemplate", null);
        this.getPageCache().put("WrongStatusTemplateName", null);
        this.getPageCache().put("wrongStatusCycleTableName", null);
        //======================日志start=========================
        List<Object> successIds = new ArrayList<>();
        // 结果
        BCMOperationResult operationResult = new BCMOperationResult();
        // A result cached by the earlier step wins and is used once. Without one, the bill count
        // is the number of selected templates, 0 when none are selected.
        if (this.getPageCache().get("operationResult") != null) {
            operationResult = (BCMOperationResult) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("operationResult"));
            this.getPageCache().put("operationResult", null);
        } else {
            DynamicObject[] selectTemplates = getSelectTemplates(true);
            operationResult.setBillCount(ArrayUtils.isEmpty(selectTemplates) ? 0 : selectTemplates.length);
        }
        //======================日志end=========================
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject notsave : NotSaveTemplate) {
                    List<Long> templateIds = new ArrayList<>();
                    templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                    // This local variable hides the class constant named entity inside this loop.
                    String entity = notsave.get("entity.copyfrom").toString();
                    //补充单据逻辑，注意翻译成组织id
                    Long orgId = Long.valueOf(StringUtils.equalsIgnoreCase(entity, "0") ? notsave.get("entity.id").toString() : entity);
                    Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
                    try {
                        List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds,
                                ((DynamicObject) this.getModel().getValue("model")).get("id"),
                                DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), orgId, yearId, periodId),
                                orgId, ((DynamicObject) this.getModel().getValue("scenario")).get("id"),
                                yearId, periodId, ReportStatusEnum.WEAVING, isCsl());
                        // Only the first returned id is used, since one template id is passed per
                        // call and one record is expected back.
                        successIds.add(savereports.get(0)); //默认只有一条报表记录

                        operationResult.putSuccessMsgMap(String.valueOf(savereports.get(0)), getSuccessMsgFromTemplate(notsave));

                        // The new report id is appended to the p1 list for the organization and
                        // cycle-table pair, so actionCompleteForCtrpt below also sees reports
                        // created here. Nothing is added when either lookup misses.
                        if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                            Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                            Long id = ctOrgRptStatusMap.get(pair);
                            if (id != null) {
                                Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                if (orgCtCheckTemplateResult.get(onePair) != null && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                    orgCtCheckTemplateResult.get(onePair).p1.add(savereports.get(0));
                                }
                            }
                        }
                    } catch (KDBizException e) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_135", "fi-bcm-formplugin"), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        //生成成功的报表包含审核前生成的报表
        successIds.addAll(arsuccessIds);
        actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE, "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
        // 套表方案的处理
        if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
            if (!arsuccessIdsForCt.isEmpty()) {
                successIds.addAll(arsuccessIdsForCt);
            }
            actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, "baritemap_ok");
            removeCtCache();
        } else {
            // 清除串联状态缓存
            this.getPageCache().remove("billlist_chose_cache");
        }
    }

    private void refreshTreeAndBillList(HashMap<String, Long> dimensionMap) {
        String currentTab = this.getPageCache().get("tabSelected");
        // 刷新左侧树
        if (StringUtils.isNotEmpty(currentTab) && (currentTab.equals("tabpageap_entity") || currentTab.equals("tabpageap_usertask")) && getF7id(null) != null) {
            buildTreeCache(this.getTabPageAp());
        }

        //刷新右侧列表
        refreshBillList(dimensionMap);
    }

    /**
     * 移除下审缓存
     */
    private void removeCtCache() {
        this.getPageCache().put("ct_org_rptstatusmap", null);
        this.getPageCache().put("org_ct_reportList", null);
        this.getPageCache().put("org_ct_template_result", null);
        this.getPageCache().put("org_ctnumber_faillist", null);
        this.getPageCache().put("org_select_list", null);
        this.getPageCache().put("saveReportIdsforct", null);
        this.getPageCache().put("operationResult", null);
        this.getPageCache().put("pairMap", null);
        this.getPageCache().put("orgCtTemplateResult", null);
        this.getPageCache().put("temNameMap", null);
        this.getPageCache().put("allCtNameMap", null);
    }

    /**
     * 状态重置计算
     */
    private void resetChkCheckStatus() {

        // 获取维度过滤器参数
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNum(),mapId.get("model"),mapId.get("year"),mapId.get("period"),mapId.get("scenario"));
        ctx.setProperty("currencyId",mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus", filter.toArray());
        // 组织维度对应模板
        Map<String, List<String>> org2TempNums = doc.values().stream().filter(filterByReportStatus())
                .collect(Collectors.groupingBy(dy -> dy.getString("entity.number")
                        , Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);

        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        // This cannot return null once mapId above is non-null, because currency, year and period
        // are a subset of the dimensions already checked.
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // 状态计算
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable th) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!",th);
            }
        }
    }

    /**
     * Keeps a record only when its status is neither COMPLETE nor COMMIT. A null status passes.
     */
    private Predicate<DynamicObject> filterByReportStatus() {
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus"))
                && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }
}
