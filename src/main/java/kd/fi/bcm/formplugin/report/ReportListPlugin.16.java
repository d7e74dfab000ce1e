package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @deprecated 报表列表插件
 */
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,IRefreshList, MainPage {

    private static final String period = "period";
    private static List<String> orgUseList_ItemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "btn_delete", "baritemap_checkup");



    //编制完成，取消编制完成，上报，打回
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        Map<String, String> itemkey2name = new HashMap<>(4);
        itemkey2name.put("baritemap_ok", ResManager.loadKDString("\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_cancel", ResManager.loadKDString("\u53d6\u6d88\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_submit", ResManager.loadKDString("\u4e0a\u62a5", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        itemkey2name.put("baritemap_return", ResManager.loadKDString("\u6253\u56de", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]));
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // Stays empty unless the action is complete and the dimension filter resolves, so lookups
        // into it yield null for every other action and the FAIL branch further down can only
        // trigger after a complete check.
        Map<Pair<Long,Long>,CheckResultenum> results = new HashMap<>();
        DynamicObject[] selRptListDys = this.getSelectTemplates(true);
        if ("baritemap_ok".equals(srcItemKey)) {
            //编制完成校验
            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
            Map<String, String> map = this.getCurrentFilterParam(otherDim, "number");
            // A null filter map only shows a tip; processing continues with an empty check result
            // rather than returning.
            if (map == null) {
                //请先选择维度成员。
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6\u6210\u5458\u3002",
                        "ReportListPlugin_57",
                        "fi-bcm-formplugin", new Object[0]));
            } else {
                // True only outside the consolidation view and outside the report-query view.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();
                Object value = this.getModel().getValue("cslscheme");
                if (!(value instanceof DynamicObject)) {
                    //请选择“组织视图”。
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u201c\u7ec4\u7ec7\u89c6\u56fe\u201d\u3002",
                            "ReportListPlugin_184",
                            "fi-bcm-formplugin", new Object[0]));
                    // Returns before any row is touched, so no partial state is written to the
                    // page cache.
                    return;
                }
                long cslschemeId = ((DynamicObject) value).getLong("id");
                results = ReportServiceHelper.checkUpChkForCt(map,selRptListDys, false, fromCompiling, getModelId(), getModelNum(),isCsl(),isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),getSelectedPks(),cslschemeId);
            }
        }

        List<Long> templateIdList = new ArrayList<>(16);
        List<Long> baseEntityIdSet = new ArrayList<>(16);
        Map<Long, Long> entityMap = new HashMap<>(16);
        List<String> orgNums = new ArrayList<>(16);
        HashMultimap<Long, Long> datacollectData = HashMultimap.create();
        if (selRptListDys != null && selRptListDys.length != 0) {
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject modelDyo = (DynamicObject) this.getModel().getValue("model");
            if (sceneObj == null || yearObj == null || period == null || modelDyo == null) {
                //(请先选择财年期间)
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u8d22\u5e74\u671f\u95f4\u3002",
                        "ReportListPlugin_31",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            //初始化完毕操作所需的数据...
            long modelId = this.getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            for (DynamicObject selRptListDy : selRptListDys) {
                long templateId = selRptListDy.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = selRptListDy.getLong("entity.id");
                // Every selected entity is resolved to its base member, and all later queries,
                // maps and the orgId used in the loop are keyed by that base member id, not by the
                // listed entity id.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId, baseMemberId);
                baseEntityIdSet.add(baseMemberId);
                orgNums.add(selRptListDy.getString("entity.number"));
            }
            if ("baritemap_ok".equals(srcItemKey)) {
                //查询执行中或待执行的公式取数记录
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", modelId);
                qfBuilder.add("scenario", "=", sceneId);
                qfBuilder.add("fy", "=", yearId);
                qfBuilder.add("period", "=", periodId);
                qfBuilder.add("org", "in", baseEntityIdSet);
                qfBuilder.add("template", "in", templateIdList);
                // Only records that are executing or waiting to execute block the action; finished
                // or failed formula fetches do not.
                qfBuilder.add("collectstatus", "in", Arrays.asList(new Character[]{Character.valueOf(DataCollectRecordEnum.EXCUTING.index), Character.valueOf(DataCollectRecordEnum.READY.index)}));
                DynamicObjectCollection datacollects = QueryServiceHelper.query("bcm_datacollect", "template, org", qfBuilder.toArray());
                for (DynamicObject datacollect : datacollects) {
                    // Keyed org to template; the multimap drops repeated org-template pairs, so
                    // several pending records count once.
                    datacollectData.put(datacollect.getLong("org"), datacollect.getLong("template"));
                }
            }
        }
        ClientViewProxy proxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.removeAction("showForm");
        if (selRptListDys != null) {
            BCMOperationResult operationResult = new BCMOperationResult();
            // Starts as the number of selected rows; in the cycle-table view it is replaced below.
            operationResult.setBillCount(selRptListDys.length);
            List<Object> successIds = new ArrayList<>(); //成功的报表，后续调用动作
            //未保存的报表模板
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            List<String> WrongStatusTemplateName = new ArrayList<>();
            List<String> CheckErrorTemplateName = new ArrayList<>();
            ReportStatusEnum reportStatus = null;
            String opName = "";
            DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
            DynamicObject period = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
            DynamicObject cyobj = (DynamicObject) this.getModel().getValue("currency");
            long modelId = this.getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(), orgNums, yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));

            QFilter modelid = new QFilter("model", "=", modelId);
            QFilter scenceid = new QFilter("scene", "=", sceneId);
            QFilter fyid = new QFilter("fyear", "=", yearId);
            QFilter periodid = new QFilter("period", "=", periodId);
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,reportstatus,model,fyear,period,scene,currency,entity,template", new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            for (DynamicObject report : reports) {
                // This key must match the one built for unlinked rows, field for field and in the
                // same order (model, year, period, currency, entity, template). Scenario is left
                // out of the key because the query already filters on it.
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"), report.getString("period"), report.getString("currency"), report.getString("entity"), report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }

            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);

            Map<Pair<Object,Object>,DynamicObject> orgCtReportMap = new HashMap<>(16);// 组织循环表与报表关系

            Map<Pair<Object,Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);//组织循环表与循环表状态关系

            Map<Long,String> temNameMap = new HashMap<>(16);

            // Fills temNameMap as a side effect; the returned map is only passed on to
            // mergeOperationResult and the page cache.
            Map<Pair<Long,Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()), temNameMap);
            // Fills orgCtReportMap and ctOrgRptStatusMap in place; both stay empty when there are
            // no cycle-table records.
            getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
            boolean isDoCt = this.isCycleTablesView() && isShowCTStatus();

            //是循环表环境下的话 需要位单据数量增加上位于循环表范围之外的模板
            if (isDoCt){
                // Example with 3 selected rows and 2 org-cycle-table records: complete or submit
                // counts 3 + 2 = 5, while cancel or return counts only the 2 cycle-table records.
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey)&&!"baritemap_return".equals(srcItemKey)?selRptListDys.length+orgCtReportMap.size():orgCtReportMap.size());
            }


            Set<String> failCtList = new HashSet<>(16); // 循环表校验失败列表
            // pair.p1 存成功的报表id p2存循环表失败的id;
            Map<Pair<Object,Object>, Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            // 组织-循环表 对应的模板成功失败信息
            Map<Pair<Object,Object>, Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            // Collects only orgs whose row passed the extension, formula-fetch, versioning and
            // period checks.
            Set<Long> orgSet = new HashSet<>(16);// 需要重新查询最新的循环表与报表关系的组织视图；去除了非上报及完成情况下的组织
            List<Object> successIdsForCt = new ArrayList<>(16); // 循环表状态下，需要在成功表中增加的报表id
            Map<Long,String> allCtNameMap = new HashMap<>(16); //所有循环表名称

            initBatchOperationData(selRptListDys, sceneObj, yearObj, period);
            boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
            Map<Long, String> validateResult = getExtendValidateResult(selRptListDys);

            for (DynamicObject template : selRptListDys) {
                Long orgId = entityMap.get(template.get("entity.id"));
                Set<Long> tems = datacollectData.get(orgId);
                long selDyId = template.getLong("id");
                //扩展插件的校验结果
                if (validateResult.containsKey(selDyId)) {
                    dealOperationResult(operationResult, validateResult.get(selDyId), itemkey2name.get(srcItemKey));
                }
                //校验组织模板是否正在公式取数中
                else if (!CollectionUtils.isEmpty(tems) && tems.contains(template.getLong("template.id"))) {
                    // 组织%1s模板%2s公式取数中，不可执行%3s操作。
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("\u7ec4\u7ec7%1s\u6a21\u677f%2s\u516c\u5f0f\u53d6\u6570\u4e2d\uff0c\u4e0d\u53ef\u6267\u884c%3s\u64cd\u4f5c\u3002",
                            "ReportListPlugin_170",
                            "fi-bcm-formplugin", new Object[0]), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), template.getString("template.name"), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                } else {
                    if (quoteScene) {
                        // Cached per thread under the model number joined with the org id, so
                        // several rows of one org query the versioning state only once.
                        Boolean isVersion = (Boolean) ThreadCache.get(getModelNum() + orgId, () -> MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId));
                        if (!isVersion) {
                            //%1$s：版本化情景下，未执行版本化组织%2$s不可%3$s。
                            dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1$s\uff1a\u7248\u672c\u5316\u60c5\u666f\u4e0b\uff0c\u672a\u6267\u884c\u7248\u672c\u5316\u7ec4\u7ec7%2$s\u4e0d\u53ef%3$s\u3002",
                                    "ReportListPlugin_161",
                                    "fi-bcm-formplugin", new Object[0]), template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                            continue;
                        }
                    }

                    // 开启CM012时，需要判断组织数据期间是否开启
                    if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM012")&&orgUseList_ItemKeys.contains(srcItemKey)&&!getBillListOrgPeriodStatus().contains(template.getString("entity.number"))) {
                        dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s \u7ec4\u7ec7\u6570\u636e\u671f\u95f4\u5df2\u5173\u95ed\u6216\u672a\u5f00\u542f\uff0c\u4e0d\u53ef %3s\u64cd\u4f5c\u3002", "ReportListPlugin_165","fi-bcm-formplugin", new Object[0]), template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")), itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                    } else {
                        orgSet.add(orgId);
                        Pair<Object,Object> pair = Pair.onePair(orgId,template.get("template.id"));
                        Long ctId = null;
                        // ctId stays null for a template outside any cycle table, so pair1 becomes
                        // (orgId, null) and groups all such templates of that org.
                        if (ctOrgRptStatusMap !=null && ctOrgRptStatusMap.containsKey(pair)){
                            ctId = (Long) ctOrgRptStatusMap.get(pair);
                        }
                        Pair<Object,Object> pair1 = Pair.onePair(orgId,ctId);
                        String ctReportStatus = null;
                        String cycleTableName = null;
                        if (ctId !=null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)){
                            DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                            // 判断是组织循环表关系还是循环表模板关系
                            if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
                                ctReportStatus = dynamicObject.getString("cycletabstatus");
                                cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                            } else {
                                ctReportStatus = dynamicObject.getString("reportstatus");
                                cycleTableName = dynamicObject.getString("cycletable.name");
                            }
                            allCtNameMap.put(ctId,cycleTableName);
                        }
                        Long reportid = template.getLong("report.id");
                        String status = template.getString("reportstatus");
                        Long id = template.getLong("template.id");
                        // A report id of 0 means the list row has no linked report, so the report
                        // is looked up by the composite key instead.
                        if (reportid == 0L) {
                            String currencyNumber = template.getString("currency.number");
                            long currencyId;
                            // EC and DC rows carry no concrete currency id and use the org's own
                            // currency. Example: org 101 whose currency pair has p1 = 7 gives a
                            // key ending in "_7_101_" followed by the template id.
                            if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                                currencyId = orgId2CyDys.get(orgId).p1;
                            } else {
                                currencyId = template.getLong("currency.id");
                            }
                            String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"), currencyId, Long.toString(orgId), template.getString("template.id"));
                            DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                            if (reportRecord != null) {
                                reportid = reportRecord.getLong("id");
                                status = reportRecord.getString("reportstatus");
                            }
                        }
                        // Keyed by the listed entity id rather than the base member id.
                        CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"),template.getLong("template.id")));
                        AtomicBoolean flag = new AtomicBoolean(false);
                        boolean isContinue = false;
                        switch (srcItemKey) {
                            case "baritemap_ok"://编制完成
                                // Outside the cycle-table view every row proceeds; inside it, only
                                // rows whose cycle table is neither complete nor committed
                                // proceed.
                                isContinue = !isDoCt; // 非循环表环境 以及循环表环境下 无循环表模板的不进行循环表层面的操作
                                if (isDoCt) {
                                    //循环表环境下 且有循环表成立，那么仅判断循环表状态即可。模板不判断
                                    isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }
                                opName = ResManager.loadKDString("\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
                                verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, result, CheckErrorTemplateName, flag, NotSaveTemplate, WrongStatusTemplateName, opName);

                                reportStatus = ReportStatusEnum.COMPLETE;
                                break;
                            case "baritemap_cancel"://取消编制完成
                                    if (isDoCt){
                                        // 取消编制完成是按循环表纬度校验，所以只需判断循环表状态即可
                                        isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                                    }else {
                                        // 非循环表环境下也是对于循环表模板，判断循环表状态 普通模板仍判断
                                        isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                    }
                                opName = ResManager.loadKDString("\u53d6\u6d88\u7f16\u5236\u5b8c\u6210", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
                                verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, wrongStatusCycleTableName, opName);
                                reportStatus = ReportStatusEnum.WEAVING;
                                // Outside the cycle-table view, a row belonging to a cycle table
                                // that verify did not accept is marked as a cycle-table failure.
                                flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId !=null);
                                break;
                            case "baritemap_submit"://上报
                                // Inside the cycle-table view, submit requires the cycle table to
                                // be complete first.
                                isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                                opName = ResManager.loadKDString("\u4e0a\u62a5", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
                                verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, opName);
                                reportStatus = ReportStatusEnum.COMMIT;
                                // A row counts as failed only if it belongs to a cycle table and
                                // landed in neither success list.
                                flag.set(!successIds.contains(reportid)&&!successIdsForCt.contains(reportid) && ctId !=null);
                                break;
                            case "baritemap_return"://打回
                                if (isDoCt){
                                    // 判断循环表状态 (已上报)
                                    isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }else {
                                    // 非循环表环境下也是对于循环表模板，判断循环表状态 普通模板仍判断
                                    isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                                }
                                opName = ResManager.loadKDString("\u6253\u56de", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
                                verifyBackStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, failCtList, opName);
                                reportStatus = ReportStatusEnum.BACK;
                                flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId !=null );
                                break;
                            default:
                                break;
                        }

                        // 初始化组织-循环表 对应的模板成功失败信息
                        if (!orgCtCheckTemplateResult.containsKey(pair1)){
                            orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16))); // p1中的报表id为校验成功的
                        }
                        if (!orgCtTemplateResult.containsKey(pair1)){
                            orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16),new ArrayList<>(16)));
                        }

                        // 有报表id且循环表状态正确
                        if (reportid != 0L && isContinue) {
                            if (flag.get()){ // 循环表报表上该状态 校验失败 报表id为校验失败的
                                orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                                failCtList.add(cycleTableName);
                                orgCtTemplateResult.get(pair1).p2.add(id);
                            }else {
                                // 循环表环境下成功的报表
                                orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                                orgCtTemplateResult.get(pair1).p1.add(id);
                                if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)){
                                    successIdsForCt.add(reportid);
                                }

                            }
                        }
                        // 编制完成 且无报表id
                        if (reportid ==0L && srcItemKey.equals("baritemap_ok")){
                            if (result == CheckResultenum.FAIL) {
                                orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                                orgCtTemplateResult.get(pair1).p2.add(id);
                            } else {
                                orgCtTemplateResult.get(pair1).p1.add(id);
                            }
                        }

                    }
                }
            }
            // Holds the name of the action for the last row that reached the switch, or "" when no
            // row did.
            getPageCache().put("opName", opName);
            // Only complete and submit merge the per-cycle-table results into the operation
            // result.
            if ("baritemap_ok".equals(srcItemKey)||"baritemap_submit".equals(srcItemKey)){
                mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap,allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
            }
            // 上报、打回增加各任务维度校验
            if (("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
                // Task parameters are built into the page cache before the task check reads them.
                buildUserTaskParams(true);
                String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(isTabUserTask(), isCycleTablesView(), isShowCTStatus(), getPageCache(), orgCtCheckTemplateResult, orgCtReportMap, "baritemap_submit".equals(srcItemKey));
                if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                    dealOperationResult(operationResult, errorMsgByUsertask, opName);
                    // 只能全部通过全部失败! 存在一个查询任务失败都不允许执行上报流程
                    if (!isCycleTablesView()){
                        successIds.clear();
                    }else{// 清空成功的组织循环表
                        orgCtCheckTemplateResult.clear();
                    }
                }
            }
            // Unsaved templates defer the action: everything the confirm callback needs is
            // serialized into the page cache before the prompt.
            if (!NotSaveTemplate.isEmpty()) {
                //说明有未编制的报表要处理
                getPageCache().put("saveReportIds", (String) SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", (String) SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", (String) SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName", (String) SerializationUtils.toJsonString(wrongStatusCycleTableName));
                getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
                // 添加循环表环境下的缓存数据
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt) {
                    getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                // With this global parameter set, the prompt is skipped and completion runs at
                // once from the cached data.
                if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
                    completereport();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("\u90e8\u5206\u62a5\u8868\u672a\u7f16\u5236\uff0c\u662f\u5426\u786e\u8ba4\u6807\u8bb0\u7f16\u5236\u5b8c\u6210\uff1f",
                            "ReportListPlugin_47",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
                }
            } else { //无未编制的报表，直接执行动作
                // Plain report ids are processed before the cycle-table records.
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus, srcItemKey, wrongStatusCycleTableName, failCtList, data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()) {
                    if (!successIdsForCt.isEmpty()){
                        // Cycle-table successes are merged into successIds so that the cycle-table
                        // action and the refresh below cover them too.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus, orgCtCheckTemplateResult, orgCtReportMap, successIds,orgSet ,srcItemKey);
                } else {
                    // 清除列表选择缓存
                    getPageCache().remove("billlist_chose_cache");
                }
                //上报、打回成功后刷新报表状态
                if(!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))){
                    fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
                }
            }

        }
    }
}
