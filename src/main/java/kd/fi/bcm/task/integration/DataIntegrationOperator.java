/*
 * Runs integration schemes as a scheduled task step and then waits for them to finish. doOperation
 * parses the JSON parameter map, checks the executor's collect permission, and resolves the year,
 * period and entities. It then narrows the requested scheme ids through permission, enablement,
 * currency and period-version filters before handing them to IntegrateServiceHelper.doCollect.
 * Each filter that drops something adds a localized message to the shared warningMsg set, which
 * every return passes back. waitComplete is called separately with a schedule log id and polls the
 * status rows under it once a minute until all are finished or a configurable timeout passes.
 */
package kd.fi.bcm.task.integration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 数据集成方案任务算子
 */
public class DataIntegrationOperator extends AbstractScheduleOperator {

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Warnings accumulate for the operator's lifetime and are never cleared, so an instance reused
     * for several runs returns earlier messages as well.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    /**
     * modelId, scenarioId and logId are filled from the PlanParam at the start of doOperation;
     * waitComplete does not read them and uses its own logId argument.
     */
    private Long modelId;

    private Long scenarioId;

    private Long logId;

    private static final Log logger = LogFactory.getLog(DataIntegrationOperator.class);

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // With no parameter setting nothing is collected, yet the step still reports true with
        // whatever warnings exist.
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String, String> dimMap = (Map<String, String>) SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            modelId = planParam.getModelId();
            logId = planParam.getLogId();
            long yearId = LongUtil.toLong(dimMap.get("year"));
            long periodId = LongUtil.toLong(dimMap.get("period"));
            scenarioId = planParam.getScenarioId();
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            String scheme = dimMap.get("isscheme");
            long currencyId = LongUtil.toLong(dimMap.get("currency"));
            // The isscheme entry is a comma-separated id list, for example "101,102" becomes [101,
            // 102]; this list is later narrowed in place and then reassigned by the filters below.
            List<Long> schemeList = Arrays.stream(scheme.split(",")).map(Long::parseLong).collect(Collectors.toList());
            // 校验是否可以对方案进行采集
            OperatorHelper.checkPermission(modelId, "bcm_isschemecollectlist2", "1T8/1A25NK8=", planParam.getExecutor());
            // The stored year and period ids go through calYearAndPeriod together with the
            // scenario number, and its pair (p1 year, p2 period) is used for every later lookup
            // instead of the raw ids.
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            String entityJson = dimMap.get("entity");
            entityJson = (String) getOrgIdByApi(planParam, entityJson);
            Pair<Set<Long>, Set<String>> entityPair = OperatorHelper.getEntitySetWithMsg(modelId, scenarioId, yearAndPeriod.p1,
                    yearAndPeriod.p2, entityJson);
            Set<String> entitySet = entityPair.p2;
            if (!CollectionUtil.isEmpty(entitySet)) {
                getWarningMsg().addAll(entitySet);
            }
            List<Long> entityIds = new ArrayList<>(OperatorHelper.toBaseId(modelId,
                    "bcm_entitymembertree", entityPair.p1));
            // When no entity resolves to a base id, the step stops with false before any scheme
            // query; the returned set holds any entity messages gathered above.
            if (CollectionUtils.isEmpty(entityIds)) {
                return Pair.onePair(false, getWarningMsg());
            }
            // 获取当前执行用户无权限的集成方案
            List<Long> noPermList = DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId, Long.valueOf(planParam.getExecutor()));

            // 求出无权限的方案id
            Set<Long> inNoPermIds = new HashSet<>(schemeList.size());
            for (Long schemeId : schemeList) {
                if (noPermList.contains(schemeId)) {
                    inNoPermIds.add(schemeId);
                }
            }
            //处理集成方案无权:从所有要执行的方案中剔除无权限方案
            if (!inNoPermIds.isEmpty()) {
                // Schemes without permission are dropped but do not stop the run; their numbers
                // are joined with spaces into one warning, so ids numbered A1 and B2 give a single
                // message naming "A1 B2".
                schemeList.removeAll(inNoPermIds);
                QFilter filter = new QFilter("id", "in", inNoPermIds);
                DynamicObjectCollection names = QueryServiceHelper.query("bcm_isscheme", "number", filter.toArray());
                List<String> listNames = names.stream().map(row -> (row.getString("number"))).collect(Collectors.toList());
                String result = String.join(" ", listNames);
                String error = String.format(ResManager.loadKDString("当前执行用户无编码为%s的集成方案权限，请联系管理员分配。", "DataIntegrationOperator_3", FI_BCM_FORMPLUGIN,
                        new Object[0]), result);
                getWarningMsg().add(error);
            }
            // 判断id是否可以执行
            removeUnableSchemeIds(schemeList, modelId, currencyId);
            // removeUnableSchemeIds has already shrunk the list in place; an empty list here means
            // every remaining scheme was disabled, deleted or excluded by the currency check.
            if (schemeList.isEmpty()) {
                getWarningMsg().add(ResManager.loadKDString("无可执行方案。", "DataIntegrationOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false, getWarningMsg());
            }

            // 按业务期间过滤有效版本的方案
            schemeList = convertSchemeByPeriodVersion(schemeList, modelId, yearAndPeriod.p1, yearAndPeriod.p2);
            // The version filter can swap an id for another version with the same number, so the
            // list may now hold ids that were not requested; it is empty when no version overlaps
            // the period.
            if (schemeList.isEmpty()) {
                getWarningMsg().add(ResManager.loadKDString("无可执行方案。", "DataIntegrationOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false, getWarningMsg());
            }

            Set<String> tarCollectStatus = new HashSet<>(16);
            // Optional comma-separated target collect statuses; when absent or empty, the set
            // stays empty and is still passed to doCollect.
            String collectStatusStr = dimMap.get("collectstatus");
            if (!StringUtil.isEmptyString(collectStatusStr)) {
                tarCollectStatus.addAll(Arrays.asList(collectStatusStr.split(",")));
            }

            // The step returns true once doCollect returns, with the logId taken from the plan
            // passed through unchanged.
            IntegrateServiceHelper.doCollect(false, logId, modelId, entityIds, scenarioId, yearAndPeriod.p1,
                    yearAndPeriod.p2, currencyId, schemeList, tarCollectStatus);
        }
        return Pair.onePair(true, getWarningMsg());
    }

    /**
     * 按业务期间过滤有效版本的方案，每个编码取与期间相交的最高版本
     *
     * @param schemeIds 采集方案id集合
     * @param modelId   模型id
     * @param yearId    业务期间-年id
     * @param periodId  业务期间-期间id
     * @return          过滤结果
     */
    public static List<Long> convertSchemeByPeriodVersion(List<Long> schemeIds, long modelId, long yearId, long periodId) {
        // 原id为空不用过滤
        if (schemeIds.isEmpty()) {
            // An empty input is returned as the same list object, not a copy.
            return schemeIds;
        }

        QFilter idFilter = new QFilter("id", "in", schemeIds);
        // Only the numbers of the requested ids matter from here on; ids missing from bcm_isscheme
        // contribute nothing, and if none is found the result is an empty list.
        DynamicObjectCollection schemeDocs = QueryServiceHelper.query("bcm_isscheme", "id,number", idFilter.toArray());
        Set<String> schemeNumbers = schemeDocs.stream().map(doc -> doc.getString("number")).collect(Collectors.toSet());
        if (schemeNumbers.isEmpty()) {
            return new ArrayList<>();
        }


        // 查询出同编码的所有启用版本
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numberFilter = new QFilter("number", "in", schemeNumbers);
        QFilter enableFilter = new QFilter("status", "=", "1");
        // Loads every enabled version of those numbers in the model, ordered by number and then
        // highest versionnumber first; the loop below depends on this order to keep the first
        // matching version per number.
        DynamicObject[] allVersions = BusinessDataServiceHelper.load("bcm_isscheme",
                "id, number, effectivedate, expiringdate, versionnumber",
                new QFilter[]{modelFilter, numberFilter, enableFilter}, "number asc, versionnumber desc");

        // 获取期间对象，业务期间上的版本需要按期间过滤
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
        String yearNum = yearNode.getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        QFilter periodQf = new QFilter("model", "=", modelId);
        periodQf.and("number", "=", periodNum);
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
                "id, number, effmonth, effday, expmonth, expday, dseq", periodQf.toArray());
        // If the period member record or either boundary date cannot be found, the input ids are
        // returned as a new list with no version filtering.
        if (periodDate == null) {
            return new ArrayList<>(schemeIds);
        }
        // The call with true yields the date used as the period start and the call with false the
        // date used as the period end in the overlap test below.
        Date effDate = EntityVersioningUtil.getFilterDayNew(true, modelId, yearNum, periodDate);
        Date expDate = EntityVersioningUtil.getFilterDayNew(false, modelId, yearNum, periodDate);
        // 取不到期间日期时不过滤
        if (effDate == null || expDate == null) {
            return new ArrayList<>(schemeIds);
        }

        // 过滤出有效的id
        List<Long> result = new ArrayList<>();
        Set<String> processedNumbers = new HashSet<>();
        for (DynamicObject dyn : allVersions) {
            String number = dyn.getString("number");
            // 按版本号由大到小排序，每个编码只取第一个匹配的版本
            if (processedNumbers.contains(number)) {
                continue;
            }

            // 按期间过滤
            Date schemeEffDate = dyn.getDate("effectivedate");
            Date schemeExpDate = dyn.getDate("expiringdate");
            // A version matches when it does not start after the period ends and does not expire
            // before it starts, and a null date counts as open-ended. With a period of 1 to 31
            // January, a version from 15 December to 10 January matches, while one effective 1
            // February does not.
            if ((schemeEffDate == null || !schemeEffDate.after(expDate))
                    && (schemeExpDate == null || !schemeExpDate.before(effDate))) {
                // A number is marked only when one of its versions matches. A newer version
                // outside the period is therefore skipped and an older overlapping one can still
                // be chosen, while numbers with no overlapping version drop out entirely.
                processedNumbers.add(number);
                result.add(dyn.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Narrows schemeIds in place in two passes: first to ids that still exist with status 1, then
     * to those whose multicurrency flag is false. The second pass is skipped when currencyId is 0
     * or the currency member number is EC. Each pass compares sizes before and after and adds one
     * warning when the list shrank; for example, three ids with one disabled leave two and add the
     * disabled-or-deleted message. Duplicate ids also shrink the count, because each record loads
     * once. The result follows the order of the loaded records, not the input.
     */
    private void removeUnableSchemeIds(List<Long> schemeIds, long modelId, long currencyId) {
        // 原id为空
        if (schemeIds.isEmpty()) {
            return;
        }
        int size = schemeIds.size();
        QFilter filter = new QFilter("id", "in", schemeIds);
        // 判断执行方案是否有效
        QFilter enableFilter = new QFilter("status", "=", "1");
        DynamicObject[] schemeObj = BusinessDataServiceHelper.load("bcm_isscheme", "id",
                new QFilter[]{filter, enableFilter});
        // The list is cleared and refilled rather than replaced, so the caller's reference sees
        // the filtered content.
        schemeIds.clear();
        if (schemeObj.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : schemeObj) {
            schemeIds.add(dynamicObject.getLong("id"));
        }
        if (size != schemeIds.size()) {
            getWarningMsg().add(ResManager.loadKDString("存在禁用或删除的方案。", "DataIntegrationOperator_2",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        }

        // A currencyId of 0 means no currency was chosen, so the multicurrency check is skipped.
        if (schemeIds.size() == 0 || currencyId == 0) {
            return;
        }

        // 判断币别是否可以执行
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode currency = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
        // For the currency member numbered EC the multicurrency check is skipped and all enabled
        // schemes are kept.
        if ("EC".equals(currency.getNumber())) {
            return;
        }
        size = schemeIds.size();
        QFilter idQilter = new QFilter("id", "in", schemeIds);
        QFilter curFilter = new QFilter("multicurrency", "=", false);
        DynamicObject[] schemeCur = BusinessDataServiceHelper.load("bcm_isscheme", "id",
                new QFilter[]{idQilter, curFilter});
        schemeIds.clear();
        if (schemeCur.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : schemeCur) {
            schemeIds.add(dynamicObject.getLong("id"));
        }
        if (size != schemeIds.size()) {
            getWarningMsg().add(ResManager.loadKDString("存在开启原币的方案。", "DataIntegrationOperator_4", FI_BCM_FORMPLUGIN,
                    new Object[0]));
        }

    }

    /**
     * Poll interval for waitComplete in milliseconds, which is one minute.
     */
    private static final int SLEEP_TIME = 60000;

    /**
     * Polls the bcm_schedule_statuslog rows linked to the given schedule log id. Once every row is
     * SUCCESS or FAIL, it returns true if at least one succeeded and false otherwise. It also
     * returns false when no rows exist or the timeout passes. For example, rows SUCCESS, FAIL,
     * SUCCESS give true, and three FAIL rows give false.
     */
    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        QFilter groupQf = new QFilter("schedulelog", "=", logId);
        //control timeouttimes
        String timeStr = ConfigServiceHelper.getStringParamNoModel("IntelscheduleTimeout");
        // The default timeout is 7,200,000 ms, or two hours; the IntelscheduleTimeout parameter
        // replaces it when it parses as a long, otherwise the error is logged and the default
        // kept.
        long timeouttimes = 7200000L;
        if (timeStr != null) {
            try {
                timeouttimes = Long.parseLong(timeStr);
            } catch (NumberFormatException e) {
                logger.error("runningTime turn error", e);
            }
        }
        long startTime = System.currentTimeMillis();
        Pair<Boolean, String> pair;
        while (true) {
            DynamicObject[] execLogs = BusinessDataServiceHelper.load("bcm_schedule_statuslog",
                    "id,integrateexeclog,status", new QFilter[]{groupQf});
            // Finding no rows at all ends the wait immediately with false, even on the first poll.
            if (execLogs == null || execLogs.length == 0) {
                pair = Pair.onePair(Boolean.FALSE, ResManager.loadKDString("未查询到集成采集状态。",
                        "IntelligentSchedulePlan_15", FI_BCM_FORMPLUGIN, new Object[0]));
                return pair;
            }
            // 执行成功的个数
            int success = 0;
            // 执行失败的个数
            int fail = 0;
            for (DynamicObject log : execLogs) {
                String status = log.getString("status");
                if (String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(status)) {
                    // A queued row ends the count early, so success plus fail stays below the row
                    // total and the loop polls again.
                    break;
                } else if (String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(status)) {
                    success++;
                } else if (String.valueOf(CollectStatusEnum.FAIL.getValue()).equals(status)) {
                    fail++;
                }
            }

            // Rows in any status other than queued, success or fail are not counted either, which
            // also keeps the loop waiting.
            if (success + fail == execLogs.length) {
                if (success != 0) {
                    pair = Pair.onePair(Boolean.TRUE, "");
                } else {
                    pair = Pair.onePair(Boolean.FALSE, "");
                }
                break;
            }
            // The timeout is checked after the current rows are evaluated, so a finished set seen
            // on the last poll still wins over the timeout message.
            if ((System.currentTimeMillis() - startTime) >= timeouttimes) {
                pair = Pair.onePair(Boolean.FALSE, ResManager.loadKDString("集成采集超时。", "DataIntegrationOperator_5",
                        FI_BCM_FORMPLUGIN, new Object[0]));
                break;
            }
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait by throwing a KDBizException that
                // wraps the cause.
                throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
            }
        }
        return pair;
    }
}
