/*
 * Runs as a background scheduled task that merges and sums report data for one organization, one
 * template at a time. execute deserializes the ExecuteContext from the "executeContext" parameter,
 * builds the organization node with its direct children, and keeps the model's dimension numbers
 * other than the fixed ones in notDimNumber. It then calls doSingleTemplate once per template id
 * or per report row; those calls fill the shared lists completeTemplateNumber and
 * runSuccessTmpNumber. Afterwards execute sets the reports of successful templates to weaving and
 * returns a result map through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.report.merge;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ExtDataMergeUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

public class ReportMergeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportMergeTask.class);
    /**
     * Fixed dimensions left out of the per-template member scope; every other dimension number of
     * the model goes into needScopeDimNumber.
     */
    private static final List<String> notDimNumber = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail", "MyCompany");

    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportMergeTask_0", "fi-bcm-formplugin", new Object[0]), null);
        String executeContextStr = (String) params.get("executeContext");
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);
        // The node must have its direct children extended before doSingleTemplate hands it to
        // ReportMergeExecuteService.
        OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(),
                ctx.getFy().getId(), ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode(ctx.getOrg().getId());
        build.extendDirectChildren(node);

        // 获取维度
        Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", LongUtil.toLong(ctx.getModel().id));
        List<String> needScopeDimNumber = new ArrayList<>(10);
        List<String> runSuccessTmpNumber = new ArrayList<>(10);
        dimNumberMap.forEach((k, v) -> {
            if (!notDimNumber.contains(k.toString())) {
                needScopeDimNumber.add(k.toString());
            }
        });
        String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);
        List<Long> tempids = ctx.getTempids();
        DynamicObject[] reports = ctx.getReports();
        // Template ids take precedence. When tempids is non-empty, each template is treated as
        // UNWEAVE and reports is not read in the loop; otherwise each report row supplies its own
        // status and template id.
        boolean isID = CollectionUtils.isNotEmpty(tempids);
        List<String> completeTemplateNumber = new ArrayList<>(10);
        // For example, 3 tempids give 3 iterations whatever reports holds.
        int time = isID ? tempids.size() : reports.length;
        // 单个模板之间不做复杂处理
        try {
            // One try surrounds the whole loop, so an exception in one template is logged and ends
            // the loop, and later templates are never added to either list.
            for (int i = 0; i < time; i++) {
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                Long templateId;
                if (isID) {
                    templateId = tempids.get(i);
                } else {
                    DynamicObject report = reports[i];
                    reportStatus = report.getString("reportstatus");
                    templateId = report.getLong("template.id");
                }
                doSingleTemplate(templateId, reportStatus, i, time, needScopeDimNumberArray, completeTemplateNumber, ctx, node, runSuccessTmpNumber);
            }
        } catch (Exception e) {
            log.error("MergeSumByTpl error:" + e.getMessage());
            log.error(e);
        }
        // 更新报表审批状态
        try {
            // Only report rows whose template number is in runSuccessTmpNumber and whose entity
            // number equals the context org number are kept, so templateIds can end up empty.
            if (reports != null && reports.length > 0) {
                List<Long> templateIds = new ArrayList<>(16);
                for (DynamicObject rptListObj : reports) {
                    if (runSuccessTmpNumber.contains(rptListObj.getString("template.number")) && ctx.getOrg().getNumber().equals(rptListObj.getString("entity.number"))) {
                        templateIds.add(rptListObj.getLong("template.id"));
                    }
                }
                Long yearId = ctx.getFy().getId();
                Long periodId = ctx.getPeriod().getId();
                Long orgId = ctx.getOrg().getId();
                // The currency of the first report row serves every selected template when the
                // org's default currency id is resolved.
                String cyNum = reports[0].getString("currency.number");
                // Template rules run first; records are then saved as WEAVING, and the returned
                // ids are set to WEAVING as well.
                ReportRecordUtil.execTmpRule(templateIds, ctx.getModel().getId(), OrgCurrencyServiceHelper.getOrgDefaultCyId(ctx.getModel().getId(), orgId, cyNum), orgId, ctx.getScenario().getId(), yearId, periodId);
                List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds, ctx.getModel().getId(), OrgCurrencyServiceHelper.getOrgDefaultCyId(ctx.getModel().getId().longValue(), orgId.longValue(), cyNum), orgId, ctx.getScenario().getId(), yearId, periodId, ReportStatusEnum.WEAVING, false);
                ReportServiceHelper.updateReportStatus(ReportStatusEnum.WEAVING, savereports.toArray());
            }
        } catch (Exception e) {
            log.error(e);
        }

        HashMap<String, Object> result = new HashMap<>();
        boolean success = true;
        // "success" turns false as soon as any template was skipped for being COMPLETE or COMMIT,
        // and those template numbers go under "number".
        if (!completeTemplateNumber.isEmpty()) {
            success = false;
            result.put("number", completeTemplateNumber);
        }
        result.put("success", success);
        result.put("successTmp", runSuccessTmpNumber);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModel().id, ctx.getOrg().id);
        String orgNumber = "";
        String orgName = "";
        // An id of -1 is treated as no entity member found, leaving orgNumber and orgName as empty
        // strings.
        if (orgNode.getId() != -1) {
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        // 额外返回是否有未合并成员
        result.put("isContainNotMergeMember", ctx.isContainNotMergeMember());
        feedbackCustomdata(result);
    }

    /**
     * Merges one template and records the outcome in exactly one list, or in neither when the
     * status is open but the template is not saved by dimension.
     */
    private void doSingleTemplate(Long templateId, String reportStatus, int i, int time, String[] needScopeDimNumberArray, List<String> completeTemplateNumber, ExecuteContext ctx, OrgNode node, List<String> runSuccessTmpNumber) {
        // Checked before each template, so a stop request takes effect between templates.
        if (isStop())
            stop();
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(templateId);
        String desc = String.format(ResManager.loadKDString("开始进行第%1$s/%2$s次循环，合并汇总模板“%3$s”。", "ReportMergeTask_1", "fi-bcm-formplugin", new Object[0]), i + 1, time, templateModel.getNumber());
        // Integer division; for example, i = 1 and time = 3 give 33.
        int progress = 100 * i / time;
        feedbackProgress(progress, desc, null);
        // 只处理需要合并的报表
        if (!ReportStatusEnum.COMPLETE.status().equals(reportStatus)
                && !ReportStatusEnum.COMMIT.status().equals(reportStatus)) {
            // Templates not saved by dimension add nothing to either list, so they are neither
            // merged nor reported.
            if (templateModel.isSaveByDim()) {
                // 查询表单管理器
                SpreadManager sm = SpreadMemUtil.querySpreadManager(templateId);
                // A template without a spread manager counts as successful without any merge.
                if (sm == null) {
                    runSuccessTmpNumber.add(templateModel.getNumber());
                    return;
                }
                List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(false, sm, templateModel, needScopeDimNumberArray);
                int index = 0;
                for (Map<String, Set<String>> memScope : scopeList) {
                    // Only scopes that cover every needed dimension are merged; for example, with
                    // 5 needed dimensions a scope with 4 keys is skipped. index still increases,
                    // so the logged index matches the position in scopeList.
                    if (needScopeDimNumberArray.length == memScope.size()) {
                        Map<String, Set<String>> scope = MergeSumMemberUtil.replaceDynamicMemberToLeafMember(ctx.getModel().getId(), memScope);
                        log.info(String.format("MergeSumForTpl = [%s], MemberScopeIndex=[%s], Scope=%s", templateModel.getNumber(), index, scope));
                        // ctx is reused and its scope and template number are overwritten for each
                        // scope before executeService runs.
                        ctx.setTmpscope(scope);
                        ctx.setTemplateNumber(templateModel.getNumber());
                        new ReportMergeExecuteService(node).executeService(ctx);
                    }
                    index++;
                }
                // Runs only after all scopes are merged, and only when the global flag is on and
                // the model has an extension dimension.
                if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge") && ExtConvertServiceHelper.checkIsExistExtDimension(ctx.getModel().getId())) {
                    // 开启了扩展维的合并，支持合并层级表合并到扩展维
                    // 初始化层级表数据，组织节点数据
                    try {
                        IRelaMembSupplier orgSup = new OrgRelaMembSupplier(ctx.getOrg().getId(), ctx.getOrg().getNumber(), ctx.getModel().getId());
                        Map<String, String> dimMap = new HashMap<>(16);
                        // The sheet filter is fixed to the context org, scenario, year and period,
                        // plus process ERpt, audit trail ATTotal and currency DC. Existing
                        // extension data is cleared before it is merged again.
                        dimMap.put(DimTypesEnum.ENTITY.getNumber(), ctx.getOrg().getNumber());
                        dimMap.put(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenario().getNumber());
                        dimMap.put(DimTypesEnum.YEAR.getNumber(), ctx.getFy().getNumber());
                        dimMap.put(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriod().getNumber());
                        dimMap.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
                        dimMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                        dimMap.put(DimTypesEnum.CURRENCY.getNumber(), "DC");
                        ReportDataUtil.setSpreadFilter(sm, templateModel, dimMap);
                        ExtDataMergeUtil.clearExtData(sm, MemberReader.findModelSNumberById(ctx.getModel().getId()), orgSup);
                        ExtDataMergeUtil.mergeExtData(sm, MemberReader.findModelSNumberById(ctx.getModel().getId()), orgSup, ctx.isKeepEntity());
                    } catch (Exception e) {
                        // An extension merge failure is logged, and the template is not
                        // marked successful.
                        log.error(String.format("MergeExtDataForTpl = [%s], keepEntity = [%s]", templateModel.getNumber(), ctx.isKeepEntity()));
                        log.error(e);
                        return;
                    }
                }
                // Reached when no extension merge was needed or when it finished without an
                // exception.
                runSuccessTmpNumber.add(templateModel.getNumber());
            }
        } else {
            // COMPLETE or COMMIT templates are not merged; listing them here makes execute report
            // success as false.
            completeTemplateNumber.add(templateModel.getNumber());
        }
    }
}
