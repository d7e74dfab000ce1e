/*
 * Selects, validates and runs ETL extraction tasks whose target application is cm, and records
 * each run per task, organization and currency in bcm_etltaskrecord. doEtlCollect is the main
 * path. It resolves organization numbers and currencies and loads existing records. It then checks
 * each task's parameter and mapping dimensions against the requested year, period, scenario,
 * entity and currency, building one (task, org, currency) triple per passing pair. The triples
 * either run in parallel on the integration thread pool, with records written after every call
 * returns, or are saved as queued and published as one MQ message. Status lookups join the record
 * table with epdm_etl_running_status and translate between ETL state codes and collect status
 * values.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * ETL 子任务采集公共工具类
 */
public class EtlTaskCollectHelper {

    /**
     * Shared by all static methods: JSON parse errors, failed ETL calls, status query errors and
     * an interrupted wait are logged here instead of being thrown.
     */
    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(EtlTaskCollectHelper.class);

    /** epdm_etl_task 表单标识 */
    public static final String ETL_TASK_FORM_ID = "epdm_etl_task";

    /** epdm_etl_running_status 表单标识 */
    public static final String ETL_RUNNING_STATUS_FORM_ID = "epdm_etl_running_status";

    /** ETL 采集目录固定树节点 ID */
    public static final String ETL_TASK_TREE_NODE_ID = "etl_task_catalog";

    /** ETL 任务树节点 ID 前缀，格式为 etl_{etltaskId} */
    public static final String ETL_TASK_PREFIX = "etl_";

    /** ETL 运行中任务 ID 缓存键 */
    public static final String CACHE_ETL_RUNNING_IDS = "cache_etl_running_ids";

    /** ETL 任务明细按钮标识 */
    public static final String BTN_ETL_TASK_DETAIL = "btn_etltaskdetail";

    /** 维度集合 */
    public static final List<String> DIMS = Arrays.asList("Entity", "Year", "Scenario", "Period", "Currency");

    /** 全局维度（固定单值，参与校验） */
    private static final String[] GLOBAL_DIMS = {"Year", "Period", "Scenario"};

    /**
     * 虚拟 ETL 状态码：排队中
     * 与 ETL 原生状态（R/S/F/C/P/H/B 等）区分
     */
    private static final String VIRTUAL_ETL_LINEUP = "L";

    /**
     * Only static helpers exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private EtlTaskCollectHelper() {
    }

    /**
     * 查询目标应用为 cm 的 ETL 任务列表
     * 筛选条件: apptar=cm, status=2, usable=E, tartype=multids
     * 并按 Epdm 数据权限过滤
     *
     * @param modelId 模型ID
     * @return ETL 任务 DynamicObjectCollection
     */
    public static DynamicObjectCollection queryEtlTasksForCM(Long modelId) {
        // All five filters are passed together to load, so a task must have target app cm, the
        // given target model, status 2, usable E and target type multids.
        QFilter appFilter = new QFilter("apptar", "=", "cm");
        QFilter modelFilter = new QFilter("modeltar", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter usableFilter = new QFilter("usable", "=", "E");
        QFilter tartypeFilter = new QFilter("tartype", "=", "multids");

        // Custom parameters for the permission handler: the business entity number, and the
        // creator_id key paired with this entity's creater_id field.
        Map<String, String> customPram = new HashMap<>(16);
        customPram.put("bizNum", "epdm_etl_task");
        customPram.put("creator_id", "creater_id");
        // A null ids collection adds no id restriction; any non-null collection, even an empty
        // one, is added as an id in-list.
        Collection<Long> ids = BizDataPermService.INSTANCE.getBizRecords(createPermContext(customPram), null);
        if(ids != null){
            // The permission ids are chained onto modelFilter, so they apply together with the
            // other four filters.
            modelFilter.and("id","in", ids);
        }

        // params and mapping_entries with their sub-fields are loaded because isValid reads both
        // entry collections from these objects.
        String selectFields = "id, number, name, status, datamodetar, apptar, creater_id,mapping_entries,params,params.param_number,params.param_value,params.param_refdata,mapping_entries.tar_column,mapping_entries.src_column,mapping_entries.mappedtype,mapping_entries.fixed_value";

        DynamicObject[] result = BusinessDataServiceHelper.load(
                ETL_TASK_FORM_ID,
                selectFields,
                new QFilter[]{appFilter, statusFilter, usableFilter, tartypeFilter,modelFilter}
        );

        // Copies the loaded array into a collection, the type filterEtlTasks accepts.
        DynamicObjectCollection dys= new DynamicObjectCollection();
        Collections.addAll(dys,result);

        return dys;
    }

    /**
     * ETL 采集数据权限检查上下文
     *
     * @param obj 自定义参数
     * @return 权限上下文
     */
    private static BizTreeListPermContext createPermContext(Object obj) {
        // Read-write data permission on epdm_etl_task, evaluated by the Epdm handler with the
        // custom parameters supplied by queryEtlTasksForCM.
        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_etl_task",DataPermTypeEnum.READ_WRITE);
        bizTreeListPermContext.setCustomParam(obj);
        bizTreeListPermContext.setHandler(new EpdmBizDataPermHandler());
        return bizTreeListPermContext;
    }

    /**
     * 从 ETL 任务列表中过滤出符合条件的任务，并按组织拆分
     * 校验逻辑: 任务参数引用的维度必须包含 DIMS 中全部维度，
     * 且映射类型为固定值的维度，其固定值必须与实际参数一致（Entity 须包含在 orgRangeId 中）
     *
     * @param tasks       ETL 任务列表
     * @param orgRangeId  组织范围（key=组织编号, value=组织ID）
     * @param yearNum     年份编号
     * @param periodNum   期间编号
     * @param currencyNum 币种编号
     * @param scenarioNum 场景编号
     * @return 按组织 ID 分组的 ETL 任务集合，key=组织ID, value=ETL任务列表
     */
    public static Map<Long, DynamicObjectCollection> filterEtlTasks(
            DynamicObjectCollection tasks, Map<String, Long> orgRangeId,
            String yearNum, String periodNum, String currencyNum, String scenarioNum) {

        Map<Long, DynamicObjectCollection> resultMap = new HashMap<>();
        // With no tasks or no organization in range nothing can be assigned, so an empty map is
        // returned.
        if (tasks == null || tasks.isEmpty() || orgRangeId == null || orgRangeId.isEmpty()) {
            return resultMap;
        }

        for (DynamicObject task : tasks) {
            // Validation runs once per task, not per organization: a fixed Entity value only has
            // to appear among the keys of orgRangeId.
            boolean valid = isValid(task, yearNum, periodNum, currencyNum, scenarioNum, orgRangeId);
            if (!valid) {
                continue;
            }
            // 有效任务加入范围内每个组织
            for (Long orgId : orgRangeId.values()) {
                // A valid task is added to every organization in range. For example, with org ids
                // 10 and 20 both keys receive the same task object.
                resultMap.computeIfAbsent(orgId, k -> new DynamicObjectCollection()).add(task);
            }
        }
        return resultMap;
    }

    /**
     * Structural check only: true when the task's parameter references cover Entity, Year,
     * Scenario, Period and Currency. No fixed mapping values are compared.
     */
    public static boolean isValid(DynamicObject task){
        // 获取映射的参数所有维度，包含Entity、Year、Scenario、Period、Currency，自定义维度...
        Map<String, String> refDims = buildRefDataDimSet(task);
        Set<String> taskRefDimSet = refDims.keySet();
        for (String dim : DIMS) {
            if (!taskRefDimSet.contains(dim)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验 ETL 任务维度映射是否满足筛选条件
     *
     * @param task        ETL 任务
     * @param yearNum     年份编号
     * @param periodNum   期间编号
     * @param currencyNum 币种编号
     * @param scenarioNum 场景编号
     * @param orgRangeId  组织范围（key=组织编号, value=组织ID）
     * @return true=任务映射维度合法
     */
    public static boolean isValid(DynamicObject task, String yearNum, String periodNum, String currencyNum, String scenarioNum, Map<String, Long> orgRangeId) {
        // 获取映射的参数所有维度，包含Entity、Year、Scenario、Period、Currency，自定义维度...
        Map<String, String> taskRefDimSet = buildRefDataDimSet(task);
        // Keys are dimension numbers read from param_refdata; the parameter numbers held as values
        // are not needed here.
        Set<String> refDims = taskRefDimSet.keySet();
        // Target column to mapping info, used to find dimensions mapped to a fixed value.
        Map<String, DimMappingInfo> dimMap = buildDimMappingMap(task);
        for (String dim : DIMS) {
            if (!refDims.contains(dim)) {
                return false;
            }
            DimMappingInfo info = dimMap.get(dim);
            // Only mapping type 2, the fixed-value type per the method doc, is compared; a
            // dimension with no mapping row or another type passes. matchDimDefault rejects an
            // empty fixed value, so a fixed mapping with no value fails the task.
            if (info != null && "2".equals(info.mappedType) && !matchDimDefault(info.fixedValue, dim, yearNum, periodNum, currencyNum, scenarioNum, orgRangeId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 构建 refData 维度集合（含自定义维度）
     *
     * @param task ETL 任务
     * @return 维度编号 → 参数编号
     */
    private static Map<String, String> buildRefDataDimSet(DynamicObject task) {
        // Keyed by the dimension number found in each param's refdata JSON, valued by that param's
        // param_number; runEtlTask later uses these values as the parameter keys for each
        // dimension.
        Map<String, String> dims2ref = new HashMap<>(16);
        DynamicObjectCollection params = task.getDynamicObjectCollection("params");
        if (params == null) {
            return dims2ref;
        }
        for (DynamicObject param : params) {
            String refData = param.getString("param_refdata");
            // Params without a reference carry plain values and contribute no dimension.
            if (StringUtils.isEmpty(refData)) {
                continue;
            }
            try {
                // IgnoreAutoType makes fastjson ignore any @type entry in the stored text, so the
                // result is a plain JSONObject.
                JSONObject json = JSON.parseObject(refData, Feature.IgnoreAutoType);
                String number = json.getString("number");
                // Falls back to the value key when number is absent or empty; for example a
                // refdata with value Year on param p1 yields Year -> p1.
                if (StringUtils.isEmpty(number)) {
                    number = json.getString("value");
                }
                if (StringUtils.isNotEmpty(number)) {
                    // A later param that references the same dimension overwrites the earlier
                    // parameter number.
                    dims2ref.put(number,param.getString("param_number"));
                }
            } catch (Exception e) {
                // A malformed reference is logged and skipped, so one bad param does not stop the
                // remaining params from being read.
                logger.error("parse param_refdata error, value=" + refData, e);
            }
        }
        return dims2ref;
    }

    /**
     * 校验维度的默认值是否符合条件
     *
     * @param fixedValue  维度默认值
     * @param dim         维度编号
     * @param yearNum     年份编号
     * @param periodNum   期间编号
     * @param currencyNum 币种编号
     * @param scenarioNum 场景编号
     * @param orgRangeId  组织范围
     * @return true=符合校验规则
     */
    private static boolean matchDimDefault(String fixedValue, String dim, String yearNum, String periodNum, String currencyNum, String scenarioNum, Map<String, Long> orgRangeId) {
        // An empty fixed value never matches, whatever the dimension.
        if (StringUtils.isEmpty(fixedValue)) {
            return false;
        }
        if ("Entity".equals(dim)) {
            // Entity is compared with organization numbers, the keys of orgRangeId, not with ids.
            return orgRangeId != null && orgRangeId.containsKey(fixedValue);
        }
        if ("Year".equals(dim)) {
            return fixedValue.equals(yearNum);
        }
        if ("Scenario".equals(dim)) {
            return fixedValue.equals(scenarioNum);
        }
        if ("Period".equals(dim)) {
            return fixedValue.equals(periodNum);
        }
        if ("Currency".equals(dim)) {
            return fixedValue.equals(currencyNum);
        }
        // Any dimension outside the five named ones has no requested value to compare with and
        // passes.
        return true;
    }

    /**
     * Immutable result per (org, task) from batchQueryLatestRunningStatusMultiOrg: the
     * running-status row or a synthetic one, the task log id (0 when no run id was recorded), and
     * the modifier and operation time taken from the record.
     */
    public static class TaskStatusResult {
        public final DynamicObject runStatus;
        public final Long taskLogId;
        public final Long modifier;
        public final Date optime;

        public TaskStatusResult(DynamicObject runStatus, Long taskLogId, Long modifier, Date optime) {
            this.runStatus = runStatus;
            this.taskLogId = taskLogId;
            this.modifier = modifier;
            this.optime = optime;
        }
    }


    /** 目标维度的映射信息（src_column, mappedtype, fixed_value） */
    private static class DimMappingInfo {
        /**
         * srcColumn is stored lowercased by buildDimMappingMap; mappedType and fixedValue are kept
         * as read.
         */
        final String srcColumn;
        final String mappedType;
        final String fixedValue;

        DimMappingInfo(String srcColumn,String mappedType,String fixedValue) {
            this.srcColumn = srcColumn;
            this.mappedType = mappedType;
            this.fixedValue = fixedValue;
        }
    }

    /**
     * Pairs the two per-task maps built by buildRefDataDimSet and buildDimMappingMap, so
     * doEtlCollect checks every organization against a single load of the task.
     */
    private static class TaskDimInfo {
        final Map<String, String> refDims;
        final Map<String, DimMappingInfo> dimMap;
        TaskDimInfo(Map<String,String>refDims, Map<String, DimMappingInfo> dimMap) {
            this.refDims = refDims;
            this.dimMap = dimMap;
        }
    }

    /**
     * 批量加载 ETL 任务维度信息
     * @param taskIds 任务 ID 列表
     * @return taskId → TaskDimInfo
     */
    private static Map<Long, TaskDimInfo> batchLoadTaskDimInfo(Collection<Long> taskIds) {
        // Returns an immutable empty map without querying.
        if (taskIds == null || taskIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // 构建查询条件
        QFilter filter = new QFilter("id", "in", taskIds);
        String fields = "id,mapping_entries,mapping_entries.tar_column," +
                "mapping_entries.mappedtype,mapping_entries.fixed_value," +
                "params,params.param_refdata,params.param_number,mapping_entries.src_column";
        // One load for all ids; ids that are not found are absent from the result, and
        // doEtlCollect skips them.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                ETL_TASK_FORM_ID, fields, filter.toArray());

        Map<Long, TaskDimInfo> result = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            result.put(task.getLong("id"), new TaskDimInfo(buildRefDataDimSet(task), buildDimMappingMap(task)));
        }
        return result;
    }

    /**
     * 校验全局维度（Year/Period/Scenario）映射值是否与实际参数匹配
     * @param dimMap    任务维度映射（由 buildDimMappingMap 构建）
     * @param yearNum   年份编号
     * @param periodNum 期间编号
     * @param scenarioNum 场景编号
     * @return true=所有全局维度校验通过
     */
    private static boolean matchGlobalDimDefaults(Map<String, DimMappingInfo> dimMap,
                                                  String yearNum, String periodNum, String scenarioNum) {
        // Unlike matchDimDefault, a fixed-value mapping with an empty value passes here. Entity
        // and Currency are left to the per-organization checks.
        for (String dim : GLOBAL_DIMS) {
            DimMappingInfo info = dimMap.get(dim);
            if (info != null && "2".equals(info.mappedType)) {
                String expected = info.fixedValue;
                if (!StringUtils.isEmpty(expected)) {
                    // Year mapped as type 2 with a fixed value that differs from yearNum returns
                    // false at once; Period and Scenario follow the same rule.
                    if ("Year".equals(dim) && !expected.equals(yearNum)) return false;
                    if ("Period".equals(dim) && !expected.equals(periodNum)) return false;
                    if ("Scenario".equals(dim) && !expected.equals(scenarioNum)) return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验 Entity 维度映射的固定值是否与组织编号一致
     * @param dimMap     任务维度映射（由 buildDimMappingMap 构建）
     * @param orgNum 单个组织编号
     * @return true=通过校验
     */
    private static boolean matchEntityDimDefault(Map<String, DimMappingInfo> dimMap, String orgNum) {
        // Passes when Entity has no fixed-value mapping or its fixed value is empty; otherwise the
        // fixed value must equal this single organization's number.
        DimMappingInfo info = dimMap.get("Entity");
        if (info != null && "2".equals(info.mappedType) && StringUtils.isNotEmpty(info.fixedValue)) {
            return info.fixedValue.equals(orgNum);
        }
        return true;
    }

    /** 校验 Currency 维度映射的固定值是否匹配币种
     * @param dimMap      任务维度映射（由 buildDimMappingMap 构建）
     * @param currencyNum 币种编号
     * @return true=通过校验
     */
    private static boolean matchCurrencyDimDefault(Map<String, DimMappingInfo> dimMap, String currencyNum) {
        // Same rule as the Entity check, against the currency number resolved for the
        // organization. A null currencyNum fails only when a non-empty fixed value exists.
        DimMappingInfo info = dimMap.get("Currency");
        if (info != null && "2".equals(info.mappedType) && StringUtils.isNotEmpty(info.fixedValue)) {
            return info.fixedValue.equals(currencyNum);
        }
        return true;
    }

    /**
     * 从任务映射条目构建维度映射 Map（tar_column → srcColumn, mappedtype, fixedValue）
     * 源列名统一转小写
     */
    private static Map<String, DimMappingInfo> buildDimMappingMap(DynamicObject task) {
        // Keyed by tar_column; a later row with the same target column replaces the earlier one.
        Map<String, DimMappingInfo> map = new HashMap<>(16);
        DynamicObjectCollection mappingEntries = task.getDynamicObjectCollection("mapping_entries");
        if (mappingEntries == null) {
            return map;
        }
        for (DynamicObject row : mappingEntries) {
            String tarCol = row.getString("tar_column");
            // Rows without a target column cannot be looked up by dimension, so they are skipped.
            if (StringUtils.isEmpty(tarCol)) {
                continue;
            }
            String srcCol = row.getString("src_column");
            String mappedType = row.getString("mappedtype");
            String fixedValue = row.getString("fixed_value");
            // Locale.ROOT keeps lowercasing independent of the server locale; a null source column
            // stays null.
            map.put(tarCol, new DimMappingInfo(srcCol != null ? srcCol.toLowerCase(Locale.ROOT) : null, mappedType,fixedValue));
        }
        return map;
    }

    /**
     * 从任务 params 构建参数键值 Map
     * key 为 param_number 去除最后一个 _ 后的部分
     */
    private static Map<String, String> buildParamValueMap(DynamicObject task) {
        // Keys are param_number up to its last underscore; values are the raw param_value.
        Map<String, String> paramValueMap = new HashMap<>(16);
        DynamicObjectCollection params = task.getDynamicObjectCollection("params");
        if (params == null) {
            return paramValueMap;
        }
        for (DynamicObject param : params) {
            String paramNumber = param.getString("param_number");
            String paramValue = param.getString("param_value");
            if(StringUtils.isNotEmpty(paramNumber)){
                // Example: a_b_c gives key a_b. A number with no underscore gives index -1 and is
                // skipped.
                int index = paramNumber.lastIndexOf("_");

                if (index != -1) {
                    paramValueMap.put(paramNumber.substring(0, index), paramValue);
                }
            }
        }
        return paramValueMap;
    }


    /**
     * 判断 nodeId 是否为 ETL 任务树节点（含采集目录节点和任务子节点）
     *
     * @param nodeId 树节点 ID
     * @return true=ETL 任务树节点
     */
    public static boolean isEtlTaskNode(String nodeId) {
        // True for the catalog id and for any id with the etl_ prefix; the catalog id itself also
        // begins with that prefix.
        return nodeId != null && (nodeId.startsWith(ETL_TASK_PREFIX) || ETL_TASK_TREE_NODE_ID.equals(nodeId));
    }

    /**
     * 判断是否为 ETL 采集目录固定节点
     *
     * @param nodeId 树节点 ID
     * @return true=采集目录节点
     */
    public static boolean isEtlTaskCatalogNode(String nodeId) {
        return ETL_TASK_TREE_NODE_ID.equals(nodeId);
    }

    /**
     * 从 ETL 任务树节点 ID 中提取 ETL 任务 ID
     *
     * @param nodeId ETL 任务树节点 ID（格式：etl_{etltaskId}）
     * @return ETL 任务 ID，不是有效的 ETL 任务节点返回 null
     */
    public static Long extractEtlTaskId(String nodeId) {
        // Example: etl_123 returns 123. etl_task_catalog passes the prefix check, but task_catalog
        // is not a number, so null is returned.
        if (nodeId == null || !nodeId.startsWith(ETL_TASK_PREFIX)) {
            return null;
        }
        try {
            return Long.parseLong(nodeId.substring(ETL_TASK_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 执行单个 ETL 任务并返回响应
     *
     * @param taskId       ETL 任务 ID
     * @param yearNum      年份编号
     * @param periodNum    期间编号
     * @param ScenarioNum  场景编号
     * @param currency     币种编号
     * @param org          组织编号
     * @param refDims      维度编号 → 参数编号
     * @return 执行结果响应，运行状态 ID 存放在 data 中；异常时返回 null
     */
    public static EPDMDataResponse<Object> runEtlTask(Long taskId,String yearNum, String periodNum, String ScenarioNum, String currency,String org, Map<String,String> refDims) {
        try {
            // Parameter keys are the task's own parameter numbers taken from refDims, so each
            // requested value lands in the parameter that references its dimension.
            Map<String, Object> params = new HashMap<>();
            params.put(refDims.get("Year"), yearNum);
            params.put(refDims.get("Period"), periodNum);
            params.put(refDims.get("Scenario"), ScenarioNum);
            params.put(refDims.get("Currency"), currency);
            params.put(refDims.get("Entity"), org);
            // Remote service call with the task id, the parameter map and an empty string as the
            // third argument; the caller reads the running-status id from the response data.
            EPDMDataResponse<Object> response = (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService(
                    "epm", "epdm", "EtlTaskMsService", "runningEtlTask2",
                    new Object[]{taskId, params,""});
            return response;
        } catch (final Exception e) {
            // Any failure becomes null, which extractRunningId and extractErrorMsg turn into 0 and
            // a blank message.
            logger.error("runEtlTask error, taskId=" + taskId, e);
            return null;
        }
    }

    /**
     * 查询 ETL 运行状态
     *
     * @param runningId 运行状态 ID
     * @return 运行状态 DynamicObject，查询失败或不存在返回 null
     */
    public static DynamicObject queryRunningStatus(Long runningId) {
        // A null id returns null without querying.
        if (runningId == null) {
            return null;
        }
        try {
            String selectFields = "id, state, task, createtime, modifytime, endtime, runtime";
            QFilter idFilter = new QFilter("id", "=", runningId);
            // queryOne returns a plain row with the listed fields; query errors are logged and
            // reported as null.
            return QueryServiceHelper.queryOne(ETL_RUNNING_STATUS_FORM_ID, selectFields, new QFilter[]{idFilter});
        } catch (Exception e) {
            logger.error("queryRunningStatus error, runningId=" + runningId, e);
            return null;
        }
    }

    /**
     * 批量查询多组织多任务的最近一次 ETL 运行状态
     *
     * @param modelId      模型ID
     * @param taskIds      ETL 任务ID集合
     * @param orgCurrencyMap 组织 ID → 币种 ID
     * @param scence       场景 ID
     * @param year         年份 ID
     * @param period       期间 ID
     * @return org_id → (task_id → (runStatus, taskLogId, modifier, optime))
     */
    public static Map<Long, Map<Long, TaskStatusResult>> batchQueryLatestRunningStatusMultiOrg(
            long modelId, Collection<Long> taskIds,Map<Long,Long> orgCurrencyMap,long scence,long year,long period) {

        Map<Long, Map<Long, TaskStatusResult>> result = new HashMap<>();
        // Empty task or organization input returns an empty map without querying.
        if (taskIds == null || taskIds.isEmpty() || orgCurrencyMap == null || orgCurrencyMap.isEmpty()) {
            return result;
        }
        try {
            // 批量查询 bcm_etltaskrecord（一次查询所有 org+currency 组合）
            Set<Long> currencyIds = new HashSet<>(orgCurrencyMap.values());
            QFilter qf = new QFilter("model","=",modelId);
            qf.and("org","in",orgCurrencyMap.keySet())
                    .and("scenario","=",scence)
                    .and("fy","=",year)
                    .and("period","=",period)
                    .and("currency", "in", currencyIds)
                    .and("task", "in", taskIds);
            // One query covers every org, currency and task combination for the given model,
            // scenario, year and period.
            DynamicObjectCollection tasklogs = QueryServiceHelper.query("bcm_etltaskrecord",
                    "tasklog,org,currency,task,optime,collectstatus,modifier", qf.toArray());
            if(!tasklogs.isEmpty()){
                Set<Long> validLogIds = new HashSet<>();
                Map<Long, Long> logIdToOrgMap = new HashMap<>(16);
                Map<Long, Long> logIdToTasklogId = new HashMap<>(16);


                // orgId -> (TaskId -> Modifier)，同一任务只保留第一条记录
                Map<Long, Map<Long, Long>> taskModifierMap = new HashMap<>(16);
                Map<Long, Map<Long, Date>> taskOptimeMap = new HashMap<>(16);

                for (DynamicObject taskLog : tasklogs) {
                    Long orgId = taskLog.getLong("org");
                    Long logCurrencyId = taskLog.getLong("currency");
                    Long expectedCurrencyId = orgCurrencyMap.get(orgId);
                    // The in-filter can return a record whose currency belongs to a different
                    // organization. Such a record is skipped, as is one whose org has no entry in
                    // the map.
                    if (expectedCurrencyId == null || !expectedCurrencyId.equals(logCurrencyId)) {
                        continue;
                    }

                    // A tasklog of 0 means the record holds no ETL run id, for example one queued
                    // by doAsyncExecute or a failed call in doSyncExecute.
                    long logId = taskLog.getLong("tasklog");  // 可能为 0L
                    long taskId = taskLog.getLong("task");

                    // Modifier and operation time are cached per (org, task) with putIfAbsent, so
                    // values from the first record returned for the pair are used by the
                    // running-status branch below.
                    Long modifier = taskLog.getLong("modifier");
                    Date optime = taskLog.getDate("optime");

                    // 缓存 modifier
                    taskModifierMap.computeIfAbsent(orgId, k -> new HashMap<>())
                            .putIfAbsent(taskId, modifier);

                    taskOptimeMap.computeIfAbsent(orgId, k -> new HashMap<>())
                            .putIfAbsent(taskId, optime);

                    // Without a run id there is no running-status row, so a transient one is built
                    // from the record's collect status via toVirtualEtlStatus. Both createtime and
                    // endtime are set to the operation time, and the object is not saved.
                    if (logId == 0L) {
                        // 尚未生成运行记录，直接存入 result 结构
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ETL_RUNNING_STATUS_FORM_ID);
                        dy.set("state", toVirtualEtlStatus(taskLog.getString("collectstatus")));
                        dy.set("createtime", optime);
                        dy.set("endtime",optime);
                        //临时数据，直接putIfAbsent
                        result.computeIfAbsent(orgId, k -> new HashMap<>()).putIfAbsent(taskId, new TaskStatusResult(dy, 0L, modifier, optime));
                    } else {
                        // Records with a run id are resolved in one batch query; the maps remember
                        // which organization each run id belongs to.
                        validLogIds.add(logId);
                        logIdToOrgMap.put(logId, orgId);
                        logIdToTasklogId.put(logId, logId);
                    }
                }
                if(!validLogIds.isEmpty()){
                    String selectFields = "deployid, state, task, createtime, modifytime, endtime, runtime";
                    // Running-status rows are matched on deployid, against the ids stored in the
                    // records' tasklog field.
                    QFilter taskFilter = new QFilter("deployid", "in", validLogIds);
                    DynamicObjectCollection records = QueryServiceHelper.query(ETL_RUNNING_STATUS_FORM_ID, selectFields, new QFilter[]{taskFilter});
                    // 构建 orgId → (taskId → (runStatus, taskLogId, modifier, optime)) 映射
                    for(DynamicObject record : records) {
                        Long logId = record.getLong("deployid");
                        Long orgId = logIdToOrgMap.get(logId);
                        Long taskLogId = logIdToTasklogId.get(logId);
                        Long taskId = record.getLong("task");
                        // putIfAbsent keeps an entry already stored for the same (org, task),
                        // whether synthetic or real, so only the first running-status row per task
                        // is used.
                        if(orgId != null) {
                            Long modifier = getModifierFromMap(taskModifierMap, orgId, taskId);
                            Date optime = getOptimeFromMap(taskOptimeMap, orgId, taskId);
                            result.computeIfAbsent(orgId, k -> new HashMap<>()).putIfAbsent(taskId, new TaskStatusResult(record, taskLogId, modifier, optime));
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Errors are logged and the entries built so far are returned, so callers get a
            // partial map instead of an exception.
            logger.error("batchQueryLatestRunningStatusMultiOrg error", e);
        }

        return result;
    }

    /**
     * 从缓存的 map 中安全获取 modifier
     */
    private static Long getModifierFromMap(Map<Long, Map<Long, Long>> taskModifierMap, Long orgId, Long taskId) {
        // Missing org or task yields null instead of a NullPointerException.
        Map<Long, Long> modifierMap = taskModifierMap.get(orgId);
        return modifierMap != null ? modifierMap.get(taskId) : null;
    }

    /**
     * Same null-tolerant lookup as getModifierFromMap, for the cached operation time.
     */
    private static Date getOptimeFromMap(Map<Long, Map<Long, Date>> taskOptimeMap, Long orgId, Long taskId) {
        Map<Long, Date> optimeMap = taskOptimeMap.get(orgId);
        return optimeMap != null ? optimeMap.get(taskId) : null;
    }

    /***
     * ETL相关的状态转换
     * **/
    public static int mapEtlStatusToCollectStatus(String etlStatus) {
        // A null status maps to 1, the same as any unknown code.
        if (etlStatus == null) {
            return 1;
        }
        // R, C and S1 give 2; F, X, H and B give 4; S and P give 3; the virtual L gives the LINEUP
        // value. A LINEUP record turned into L by toVirtualEtlStatus maps straight back to LINEUP
        // here.
        switch (etlStatus) {
            case "R":
            case "C":
            case "S1":
                return 2;
            case "F":
            case "X":
            case "H":
            case "B":
                return 4;
            case "S":
            case "P":
                return 3;
            case "L":
                return CollectStatusEnum.LINEUP.getValue();
            default:
                return 1;
        }
    }
    /**
     * Turns a stored collect status string back into an ETL state code for records without a run,
     * so they go through mapEtlStatusToCollectStatus like real runs. Null, and any status other
     * than LINEUP, RUNNING, SUCCESS or COMPLETE, become F.
     */
    private static String toVirtualEtlStatus(String collectStatus) {
        if(collectStatus == null ) {
            return "F";
        }
        if(String.valueOf(CollectStatusEnum.LINEUP.getValue()).equals(collectStatus) ) {
            return VIRTUAL_ETL_LINEUP;
        }
        if(String.valueOf(CollectStatusEnum.RUNNING.getValue()).equals(collectStatus) ) {
            return "R";
        }
        if(String.valueOf(CollectStatusEnum.SUCCESS.getValue()).equals(collectStatus) || String.valueOf(CollectStatusEnum.COMPLETE.getValue()).equals(collectStatus)) {
            return "S";
        }
        return "F";
    }
    /**
     * 判断该 ETL 状态是否为终态（不需要轮询）
     */
    public static boolean isTerminalStatus(String etlStatus) {
        // Terminal codes are F, X, H, B, P and S. The virtual L is neither terminal here nor
        // polled by needPolling.
        return "F".equals(etlStatus) || "X".equals(etlStatus) || "H".equals(etlStatus)
                || "B".equals(etlStatus) || "P".equals(etlStatus) || "S".equals(etlStatus);
    }

    /**
     * 判断该 ETL 状态是否需要轮询
     */
    public static boolean needPolling(String etlStatus) {
        // R, C and S1 are polled; these are also the codes that mapEtlStatusToCollectStatus maps
        // to 2.
        return "C".equals(etlStatus) || "R".equals(etlStatus) || "S1".equals(etlStatus);
    }


    /**
     * ETL 采集主入口：校验数据范围、调用 ETL 服务并更新采集状态
     *
     * @param modelId        模型 ID
     * @param orgIds         选中的组织 ID 集合
     * @param taskIds        ETL 任务 ID 集合
     * @param scenarioId     场景 ID
     * @param yearId         年份 ID
     * @param periodId       期间 ID
     * @param currencyId     币种 ID
     * @param yearNum        年份编号
     * @param periodNum      期间编号
     * @param scenarioNum    场景编号
     * @param currencyNum    币种编号（EC/DC 时取各组织默认币种）
     * @param isSync         是否同步执行（true=同步，false=异步）
     */
    public static void doEtlCollect(
            long modelId, Collection<Long> orgIds, Collection<Long> taskIds,
            long scenarioId, long yearId, long periodId, long currencyId,
            String yearNum, String periodNum, String scenarioNum, String currencyNum,
            boolean isSync) {

        // Without organizations or tasks there is nothing to run and nothing is written.
        if (orgIds == null || orgIds.isEmpty() || taskIds == null || taskIds.isEmpty()) {
            return;
        }
        // ---- 1. 构建组织编号 Map ----
        Map<Long, String> orgNumMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Each org id must resolve to an entity member in the model, because getNumber is
            // called on the lookup result directly.
            orgNumMap.put(orgId, MemberReader.findEntityMemberById(modelId, orgId).getNumber());
        }

        // ---- 2. 构建组织→币种 ID 映射（EC/DC 场景用各组织的默认币种，其他场景用统一 currencyId） ----
        Map<Long, Long> orgCurrencyIdMap = buildOrgCurrencyMap(modelId, orgIds, currencyId, currencyNum);

        // ---- 3. 构建组织→币种编号 Map（EC/DC 场景用各组织默认币种编号） ----
        Map<Long, String> orgCurrencyNumMap = new HashMap<>(16);
        Map<String, Long> currencyNum2idMap = new HashMap<>(16);
        // For EC or DC each organization takes its own default currency number. An org without one
        // gets no entry, so its currency number is null while buildOrgCurrencyMap still gives it
        // the shared currencyId.
        if ("EC".equals(currencyNum) || "DC".equals(currencyNum)) {
            Map<Long, DynamicObject> orgCurrencys = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, orgIds);
            for (Long orgId : orgIds) {
                DynamicObject cur = orgCurrencys.get(orgId);
                if (cur != null) {
                    orgCurrencyNumMap.put(orgId, cur.getString("number"));
                    currencyNum2idMap.put(cur.getString("number"), cur.getLong("id"));
                }
            }
        } else {
            for (Long orgId : orgIds) {
                // Otherwise every organization uses the requested currency number.
                orgCurrencyNumMap.put(orgId, currencyNum);
            }
            currencyNum2idMap.put(currencyNum, currencyId);
        }

        // ---- 4. 批量加载已有采集状态记录 ----
        QFilter existQf = new QFilter("model", "=", modelId);
        // The currency filter uses the per-org currency ids, so only records under those
        // currencies are loaded and can be updated.
        existQf.and("org", "in", orgIds).and("scenario", "=", scenarioId)
                .and("fy", "=", yearId).and("period", "=", periodId)
                .and("task", "in", taskIds).and("currency", "in", orgCurrencyIdMap.values());
        DynamicObject[] existingRecords = BusinessDataServiceHelper.load(
                "bcm_etltaskrecord",
                "msg,id,task,org,currency,tasklog,collectstatus,modifier,optime,endtime,model,scenario,fy,period",
                existQf.toArray());
        Map<String, DynamicObject> existingRecordMap = new HashMap<>(16);
        for (DynamicObject rec : existingRecords) {
            // The task_org_currency key format must match the key upsertRecord builds from each
            // params triple, or existing records would be inserted again instead of updated.
            String recordKey = rec.getLong("task.id") + "_" + rec.getLong("org.id") + "_" + rec.getLong("currency.id");
            existingRecordMap.put(recordKey, rec);
        }

        // ---- 5. 校验全局维度（任务级别，只校验一次） + 构建执行参数 ----
        // 5.1 批量加载任务维度信息
        Map<Long, TaskDimInfo> taskDimInfoMap = batchLoadTaskDimInfo(taskIds);

        // Each entry is {taskId, orgId, currencyId}, with a missing currency id stored as 0.
        List<long[]> paramsList = new ArrayList<>(16);
        // Task id to its dimension-to-parameter map, passed to runEtlTask on the sync path or
        // placed in the MQ body.
        Map<Long, Map<String, String>> task2dims = new HashMap<>(16);
        for (Long tId : taskIds) {
            TaskDimInfo dimInfo = taskDimInfoMap.get(tId);
            // Tasks not found by the batch load are skipped.
            if (dimInfo == null) continue;
            // 5.2 全局维度校验（Year/Period/Scenario 一次校验，避免每个组织重复校验）
            if (!dimInfo.refDims.keySet().containsAll(DIMS) ||
                    !matchGlobalDimDefaults(dimInfo.dimMap, yearNum, periodNum, scenarioNum)) {
                continue;
            }

            // 5.3 逐组织校验 Entity + Currency 维度
            for (Long orgId : orgIds) {
                String orgNum = orgNumMap.get(orgId);
                // Example: Entity fixed to ORG1 lets only the organization numbered ORG1 through;
                // with no fixed Entity mapping every organization passes.
                if (!matchEntityDimDefault(dimInfo.dimMap, orgNum)) {
                    continue;
                }
                String curNum = orgCurrencyNumMap.get(orgId);
                if (!matchCurrencyDimDefault(dimInfo.dimMap, curNum)) {
                    continue;
                }

                Long curId = orgCurrencyIdMap.get(orgId);
                paramsList.add(new long[]{tId, orgId, curId != null ? curId : 0L});
            }
            // Stored once the global checks pass, whether or not any organization passed.
            task2dims.put(tId, dimInfo.refDims);
        }

        // Returns without writing records when no task-organization pair passed validation.
        if (paramsList.isEmpty()) {
            return;
        }

        // ---- 6. 执行 ----
        if (isSync) {
            doSyncExecute(paramsList, modelId, scenarioId, yearId, periodId,
                    yearNum, periodNum, scenarioNum,
                    orgNumMap, orgCurrencyNumMap,
                    existingRecordMap, task2dims);
        } else {
            doAsyncExecute(paramsList, modelId, scenarioId, yearId, periodId,
                    yearNum, periodNum, scenarioNum,
                    orgNumMap, orgCurrencyNumMap,
                    existingRecordMap, task2dims);
        }
    }
    /**
     * 根据币种编号构建组织→币种 ID 的映射
     * EC / DC 场景下每个组织使用其默认币种 ID（无默认币种时用 currencyId），其他场景使用统一的 currencyId
     *
     * @param modelId      模型 ID
     * @param orgIds       组织 ID 集合
     * @param currencyId   统一的币种 ID
     * @param currencyNum  币种编号
     * @return 组织 ID → 币种 ID 映射
     */
    public static Map<Long, Long> buildOrgCurrencyMap(
            long modelId, Collection<Long> orgIds, long currencyId,String currencyNum) {
        Map<Long, Long> orgCurrencyMap = new HashMap<>(16);
        if ("EC".equals(currencyNum) || "DC".equals(currencyNum)) {
            // Organizations without a default currency fall back to currencyId, so every org in
            // orgIds gets an entry.
            Map<Long, DynamicObject> orgCurrencys = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, orgIds);
            for (Long orgId : orgIds) {
                DynamicObject cur = orgCurrencys.get(orgId);
                orgCurrencyMap.put(orgId, cur != null ? cur.getLong("id") : currencyId);
            }
        } else {
            for (Long orgId : orgIds) {
                orgCurrencyMap.put(orgId, currencyId);
            }
        }
        return orgCurrencyMap;
    }

    /** 同步执行：并发调用 ETL 接口，等待全部返回后更新采集状态 */
    private static void doSyncExecute(
            List<long[]> paramsList, long modelId,
            long scenarioId, long yearId, long periodId,
            String yearNum, String periodNum, String scenarioNum,
            Map<Long, String> orgNumMap, Map<Long, String> orgCurrencyNumMap,
            Map<String, DynamicObject> existingRecordMap,
            Map<Long, Map<String, String>> task2dims) {

        // Responses are keyed by their index in paramsList so each one can be matched to its
        // triple after the parallel calls; a concurrent map is used because worker threads write
        // to it.
        Map<Integer, EPDMDataResponse<Object>> responseMap = new ConcurrentHashMap<>();
        // One count per call. Each worker counts down in finally, so a failing call cannot leave
        // the await hanging.
        CountDownLatch latch = new CountDownLatch(paramsList.size());
        for (int i = 0; i < paramsList.size(); i++) {
            // Values are copied into final locals for use in the lambda.
            final int idx = i;
            final long fTaskId = paramsList.get(i)[0];
            final long fOrgId = paramsList.get(i)[1];
            final String fCurNum = orgCurrencyNumMap.get(fOrgId);
            final String fOrgNum = orgNumMap.get(fOrgId);
            ThreadPoolService.runInIntegrateThread(() -> {
                try {
                    responseMap.put(idx, runEtlTask(fTaskId, yearNum, periodNum, scenarioNum,
                            fCurNum, fOrgNum, task2dims.get(fTaskId)));
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Blocks until every call has counted down.
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and processing continues. Calls that have not
            // finished have no response yet, which is treated as a failure below.
            Thread.currentThread().interrupt();
            logger.error("doSyncExecute interrupted", e);
        }

        Long currUserId = RequestContext.get().getCurrUserId();
        List<DynamicObject> updateLogs = new ArrayList<>(paramsList.size());
        List<DynamicObject> insertLogs = new ArrayList<>(paramsList.size());
        for (int i = 0; i < paramsList.size(); i++) {
            long[] params = paramsList.get(i);
            EPDMDataResponse<Object> response = responseMap.get(i);
            // A missing or unsuccessful response gives runningId 0 and status FAIL; otherwise
            // status is COMPLETE and the run id is stored as tasklog.
            long runningId = extractRunningId(response);
            String msg = extractErrorMsg(response);
            String status = String.valueOf(runningId != 0L ? CollectStatusEnum.COMPLETE.getValue() : CollectStatusEnum.FAIL.getValue());
            upsertRecord(existingRecordMap, updateLogs, insertLogs, params, modelId, scenarioId, yearId, periodId, currUserId, runningId, status, msg);
        }
        // Updates and inserts are saved as two batches after every response has been processed.
        saveRecords(updateLogs);
        saveRecords(insertLogs);
    }
    /** 异步执行：批量更新状态为「排队中」后通过 MQ 异步执行 ETL */
    private static void doAsyncExecute(
            List<long[]> paramsList, long modelId,
            long scenarioId, long yearId, long periodId,
            String yearNum, String periodNum, String scenarioNum,
            Map<Long, String> orgNumMap, Map<Long, String> orgCurrencyNumMap,
            Map<String, DynamicObject> existingRecordMap,
            Map<Long, Map<String, String>> task2dims) {

        // Stored as modifier on updated records; new records built by genTaskRecord set no
        // modifier.
        Long currUserId = RequestContext.get().getCurrUserId();
        String lineupStatus = String.valueOf(CollectStatusEnum.LINEUP.getValue());

        List<DynamicObject> updateLogs = new ArrayList<>(paramsList.size());
        List<DynamicObject> insertLogs = new ArrayList<>(paramsList.size());
        final List<Map<String, Object>> mqTaskList = new ArrayList<>(paramsList.size());

        for (long[] params : paramsList) {
            // Each triple is first recorded as LINEUP with tasklog 0 and a blank message, which
            // batchQueryLatestRunningStatusMultiOrg turns into the virtual L state.
            upsertRecord(existingRecordMap, updateLogs, insertLogs, params, modelId,
                    scenarioId, yearId, periodId, currUserId, 0, lineupStatus, " ");

            // Per-triple payload; the year, period and scenario shared by all triples go in the
            // outer body.
            Map<String, Object> taskParam = new HashMap<>(8);
            taskParam.put("taskId", params[0]);
            taskParam.put("orgId", params[1]);
            taskParam.put("currencyId", params[2]);
            taskParam.put("orgNum", orgNumMap.get(params[1]));            // 组织编号，从外层 map 取
            taskParam.put("currencyNum", orgCurrencyNumMap.get(params[1])); // 币种编号，从 orgCurrencyNumMap 取
            mqTaskList.add(taskParam);
        }

        // Records are saved before publishing, so the queued state exists before the message is
        // sent.
        saveRecords(updateLogs);
        saveRecords(insertLogs);

        Map<String, Object> mqBody = new HashMap<>(16);
        mqBody.put("modelId", modelId);
        mqBody.put("scenarioId", scenarioId);
        mqBody.put("yearId", yearId);
        mqBody.put("periodId", periodId);
        mqBody.put("yearNum", yearNum);
        mqBody.put("periodNum", periodNum);
        mqBody.put("scenarioNum", scenarioNum);
        mqBody.put("taskList", mqTaskList);
        // Carries each task's dimension-to-parameter map, the same map runEtlTask receives on the
        // sync path.
        mqBody.put("task2refDims", task2dims);
        // The whole body is serialized to bytes and published as a single message covering all
        // triples.
        MQCommonPublisher.publishEtlTaskCollect(ObjectSerialUtil.toByteSerialized(mqBody));
    }

    /** 从 ETL 响应中提取 runningId，失败返回 0 */
    private static long extractRunningId(EPDMDataResponse<Object> response) {
        // Only a successful response whose data is a Long yields a run id; any other data type
        // gives 0.
        if (response != null && response.isSuccess()) {
            Object data = response.getData();
            if (data instanceof Long) {
                return (Long) data;
            }
        }
        return 0L;
    }

    /** 从 ETL 响应中提取错误信息，超过 2000 字符时截断至 1990 字符 */
    private static String extractErrorMsg(EPDMDataResponse<Object> response) {
        if (response != null && !response.isSuccess()) {
            String message = response.getMessage();
            if (message != null) {
                // Example: a 2500-character message is cut to its first 1990 characters; a message
                // of 2000 characters or fewer is kept whole.
                return message.length() > 2000 ? message.substring(0, 1990) : message;
            }
        }
        // A single space is returned for success, a null response or a null message, the same
        // blank doAsyncExecute writes.
        return " ";
    }

    /** 复用已有记录更新状态，或生成新记录加入 insertLogs */
    private static void upsertRecord(
            Map<String, DynamicObject> existingRecordMap,
            List<DynamicObject> updateLogs, List<DynamicObject> insertLogs,
            long[] params, long modelId, long scenarioId, long yearId, long periodId,
            Long currUserId, long runningId, String status, String msg) {

        long taskId = params[0];
        long orgId = params[1];
        long curId = params[2];
        // Same task_org_currency key as the map built in doEtlCollect; curId is 0 when no currency
        // id was resolved.
        String recordKey = taskId + "_" + orgId + "_" + curId;
        DynamicObject existingRec = existingRecordMap.get(recordKey);
        if (existingRec != null) {
            // An existing row is overwritten in place: endtime is cleared and optime and modifier
            // are reset for the new run.
            existingRec.set("tasklog", runningId);
            existingRec.set("collectstatus", status);
            existingRec.set("modifier", currUserId);
            existingRec.set("optime", new Date());
            existingRec.set("endtime", null);
            existingRec.set("msg", msg);
            updateLogs.add(existingRec);
        } else {
            // New records are only collected here; saveRecords persists them later.
            insertLogs.add(genTaskRecord(modelId, taskId, orgId, scenarioId, yearId, periodId, curId, runningId, status,msg));
        }
    }

    /** 生成一条 bcm_etltaskrecord 新记录 DynamicObject，不执行保存 */
    private static DynamicObject genTaskRecord(
            long modelId, long taskId, long orgId, long scenarioId, long yearId, long periodId,long currencyId,
            long logId, String status,String msg) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_etltaskrecord");
        dynaObj.set("model", modelId);
        dynaObj.set("task", taskId);
        dynaObj.set("org", orgId);
        dynaObj.set("scenario", scenarioId);
        dynaObj.set("fy", yearId);
        dynaObj.set("period", periodId);
        dynaObj.set("currency", currencyId);
        dynaObj.set("tasklog", logId);
        dynaObj.set("collectstatus", status);
        dynaObj.set("msg", msg);
        dynaObj.set("optime", new Date());
        return dynaObj;
    }
    /** 批量保存记录，不更新修改时间 */
    private static void saveRecords(List<DynamicObject> logs) {
        // Empty lists are skipped so no save call is made without data.
        if (!logs.isEmpty()) {
            OperateOption op = OperateOption.create();
            // The updateModifyDate variable set to false is passed to the save operation so it
            // does not stamp the modify date; optime set by the caller records the action instead.
            op.setVariableValue("updateModifyDate", "false");
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]), op);
        }
    }
}
