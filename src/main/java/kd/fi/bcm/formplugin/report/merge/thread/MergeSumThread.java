/*
 * Runs one template's in-report merge summary on a background thread and reports progress through
 * a page cache that a page can poll. The run method builds an execution context from the model and
 * the entity, year, period and scenario pairs, then takes the member scopes from the template's
 * spreadsheet. It runs the merge service once per complete scope and updates the progress figure
 * after each one. For templates saved by dimension it may then merge extension-dimension data,
 * runs the template's temporary rules and writes an operation log. Errors go into the cache, and
 * the progress is forced to 100 at the end.
 */
package kd.fi.bcm.formplugin.report.merge.thread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.merge.util.MergeSumMemberUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ExtDataMergeUtil;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Instances are set up through the constructor and the two setters before run is called, because
 * run reads the flags once it starts.
 */
public class MergeSumThread implements Runnable {

    private WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * The cache key under which progress is kept as a whole-number percentage string, from "1" at
     * start to "100" at the end.
     */
    private final static String CACHE_KEY_PROGRESS = "datacollect_progress";
    /**
     * Keyed by dimension number; run reads only the Entity, Year, Period and Scenario entries,
     * using p1 as the id passed to services and p2 as the text put into filters and log messages.
     */
    private Map<String, Pair<Long, String>> commonParam;
    private Pair<Long, String> model;
    private Long templateId;
    private String pageId;
    /**
     * Passed into the execution context and also picks which success or failure log message is
     * written.
     */
    private boolean isContainNotMergeMember = false;// 是否包含不参与合并的数据
    /**
     * Passed only to the extension-data merge step.
     */
    private boolean keepEntity = true;
    /**
     * Dimensions whose members come from the execution context, so they are kept out of the
     * per-scope dimension list built in run.
     */
    private static final List<String> notNeedScopeDimNumber = Arrays.asList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail", "MyCompany");

    public MergeSumThread(Pair<Long, String> model, Long templateId, Map<String, Pair<Long, String>> commonParam, String pageId) {
        this.model = model;
        this.templateId = templateId;
        this.commonParam = commonParam;
        this.pageId = pageId;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        isContainNotMergeMember = containNotMergeMember;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    /**
     * The steps run in order: context, organisation node, dimension list, per-scope merges,
     * optional extension merge, temporary rules, log. Any exception stops the rest and is handled
     * in the catch block below.
     */
    public void run() {
        // 创建缓存，初始化进度
        final PageCache pageCache = new PageCache(this.pageId);
        // Set before any work so a page polling the cache sees the task as started, even if it
        // fails at once.
        pageCache.put(CACHE_KEY_PROGRESS, "1");
        // A missing pair for any of these four dimensions makes the context build throw, which
        // leads to the error path.
        Pair<Long, String> orgPair = commonParam.get(DimTypesEnum.ENTITY.getNumber());
        Pair<Long, String> yearPair = commonParam.get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> periodPair = commonParam.get(DimTypesEnum.PERIOD.getNumber());
        Pair<Long, String> scenePair = commonParam.get(DimTypesEnum.SCENARIO.getNumber());
        TemplateModel templateModel = null;
        try {
            ExecuteContext executeContext = new ExecuteContext(SimpleItem.newOne(model.p1, model.p2), SimpleItem.newOne(orgPair.p1, orgPair.p2),
                    SimpleItem.newOne(yearPair.p1, yearPair.p2), SimpleItem.newOne(periodPair.p1, periodPair.p2), SimpleItem.newOne(scenePair.p1, scenePair.p2),
                    false);
            // The user id is read from the request context on this thread, so that context must be
            // present where the thread runs.
            executeContext.setUserId(Long.parseLong(RequestContext.get().getUserId()));
            executeContext.setFromRpt(true);
            executeContext.setCsl(false); // 非合并过程
            executeContext.setSkipCheck(true); // 跳过校验
            executeContext.setSkipPcRule(true); // 跳过流程控制
            executeContext.setSkipEcRule(true); // 跳过EC规则
            executeContext.setSkipInvElim(true); // 跳过投资抵消分录
            executeContext.setContainNotMergeMember(isContainNotMergeMember);
            // The node for the chosen entity gets its direct children added, so the merge service
            // can sum the children into it.
            OrgBuilder build = OrgBuilder.build(model.p1, scenePair.p1, yearPair.p1, periodPair.p1);
            OrgNode node = build.genOrgNode(orgPair.p1);
            build.extendDirectChildren(node);

            //获取模型下除了【不用作取值范围维度】以外的所有维度，循环作为散点维度取值
            Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", model.p1);
            // Example: if the model's dimensions are Entity, Year, Account and ChangeType, this
            // list ends up as Account and ChangeType.
            List<String> needScopeDimNumber = new ArrayList<String>(10);
            dimNumberMap.forEach((k, v) -> {
                if (notNeedScopeDimNumber.contains(k.toString()) == false) {
                    needScopeDimNumber.add(k.toString());
                }
            });
            String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);

            templateModel = ModelDataProvider.getTemplateModel(templateId);
            // When the template is not saved by dimension, nothing is merged and no operation log
            // is written; only the progress moves from 1 to 100.
            if (templateModel.isSaveByDim()) {
                SpreadManager sm = SpreadMemUtil.querySpreadManager(templateId);

                // Each map in the list gives, for each scope dimension, the member numbers found
                // in one part of the sheet.
                List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(false, sm, templateModel, needScopeDimNumberArray);
                int count = scopeList.size();
                int index = 0;
                for (Map<String, Set<String>> memScope : scopeList) {
                    // Only a scope that covers every scope dimension is merged. A partial scope is
                    // skipped, but it still counts toward progress.
                    if (needScopeDimNumberArray.length == memScope.size()) {
                        //分析出高层级为动态成员，替换为对应的叶子节点
                        Map<String, Set<String>> scope = MergeSumMemberUtil.replaceDynamicMemberToLeafMember(model.p1, memScope);
                        logger.info(String.format("MergeSumForTpl[%s]MemberScopeIndex[%s]:%s", templateModel.getNumber(), index, scope));

                        // The same context object is reused, so each pass replaces the previous
                        // scope before the merge runs.
                        executeContext.setTmpscope(scope);
                        executeContext.setTemplateNumber(templateModel.getNumber());

                        // 表内合并汇总
                        new ReportMergeExecuteService(node).executeService(executeContext);
                    }

                    index ++;
                    // 更新执行进度
                    double percent = (double) (index * 100) / (double) count;
                    pageCache.put(CACHE_KEY_PROGRESS, String.valueOf((int) percent));
                }

                /*
                 * 跨表多维取数合并开关是否打开，是否存在扩展维度
                 */
                if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge")
                        && ExtConvertServiceHelper.checkIsExistExtDimension(model.p1)) {

                    // A failure in this block is logged with the template number and flag only.
                    // Control then goes on to the temporary rules, so the merge still counts as a
                    // success.
                    try {
                        OrgRelaMembSupplier orgSup = new OrgRelaMembSupplier(orgPair.p1, orgPair.p2, model.p1);

                        // Sets the spreadsheet filter to the current entity, scenario, year and
                        // period, with fixed Process, AuditTrail and Currency members.
                        Map<String, String> dimMap = new HashMap<>(16);
                        dimMap.put(DimTypesEnum.ENTITY.getNumber(), orgPair.p2);
                        dimMap.put(DimTypesEnum.SCENARIO.getNumber(), scenePair.p2);
                        dimMap.put(DimTypesEnum.YEAR.getNumber(), yearPair.p2);
                        dimMap.put(DimTypesEnum.PERIOD.getNumber(), periodPair.p2);
                        dimMap.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
                        dimMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
                        dimMap.put(DimTypesEnum.CURRENCY.getNumber(), "DC");

                        // The filter must be set before the extension data is cleared and merged,
                        // since both steps act on this spread manager.
                        ReportDataUtil.setSpreadFilter(sm, templateModel, dimMap);

                        // 清除扩展维度数据
                        ExtDataMergeUtil.clearExtData(sm, MemberReader.findModelSNumberById(model.p1), (IRelaMembSupplier) orgSup);
                        // 表间扩展维度多维取数
                        ExtDataMergeUtil.mergeExtData(sm, MemberReader.findModelSNumberById(model.p1), (IRelaMembSupplier) orgSup, keepEntity);
                    } catch (Exception e) {
                        logger.error(String.format("MergeExtDataForTpl = [%s], keepEntity = [%s]", templateModel.getNumber(), keepEntity));
                    }
                }

                //  执行临时集合范围内的公式 和合并规则
                ReportRecordUtil
                    .execTmpRule(Lists.newArrayList(templateId), model.p1, OrgCurrencyServiceHelper.getOrgDefaultCyId(model.p1, orgPair.p1, "DC"),
                        orgPair.p1, scenePair.p1, yearPair.p1, periodPair.p1);

                //记录模板操作日志
                if (isContainNotMergeMember) {
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge(
                                    "%1$s %2$s %3$s模板：%4$s,按表合并汇总成功，包含不参与合并的数据。", "MergeSumThread_2", "fi-bcm-formplugin",
                                    new String[]{yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()}),
                            model.p1);
                } else {
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge(
                                    "%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "MergeSumThread_1", "fi-bcm-formplugin",
                                    new String[]{ yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()}),
                            model.p1);
                }

            }
        } catch (Exception e) {
            // Stores the first cause message, up to the depth of 10 passed here, under a separate
            // key so the page can show the error.
            pageCache.put("exterror", ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            // A failure before the template model is loaded, such as a missing dimension pair,
            // leaves no operation log because the message needs the template number.
            if(templateModel != null){
                //记录模板操作日志
                if(isContainNotMergeMember){
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge(
                                    "%1$s %2$s %3$s模板：%4$s,按表合并汇总失败，包含不参与合并的数据。", "MergeSumThread_4", "fi-bcm-formplugin",
                                    new String[]{ yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()}),
                            model.p1);
                } else {
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "MergeSumThread_0", "fi-bcm-formplugin", "reportmerge"),
                            new OPDescMultiLangEnumBridge(
                                    "%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "MergeSumThread_3", "fi-bcm-formplugin",
                                    new String[]{yearPair.p2, periodPair.p2, orgPair.p2, templateModel.getNumber()}),
                            model.p1);
                }
            }
        } finally {
            // Runs on success and on failure, so a polling page always sees the task as finished.
            pageCache.put(CACHE_KEY_PROGRESS, String.valueOf(100));
        }
    }

    /**
     * Builds the log entry for the model under the bcm_cslreportprocess form and submits it
     * through the log service from the service factory.
     */
    private void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge, Long modelId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, "bcm_cslreportprocess");
        logService.addLog(logInfo);
    }
}
