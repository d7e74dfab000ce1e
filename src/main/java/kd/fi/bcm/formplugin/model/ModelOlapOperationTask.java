/*
 * Copies multidimensional cube data from source to target dimension members, or clears it, as a
 * scheduled task driven by the parameter map passed to execute. Copy expands the multi-valued
 * entity, scenario, year, period and currency ranges into target combinations and checks each one
 * for a closed period or a submitted or archived consolidation status. It then writes one "target
 * = source" script expression for each combination that passes. Clear first checks closed periods,
 * submitted or archived flows and audited adjustment entries over the scheme's scope and stops on
 * any hit; otherwise it writes "member = null" expressions. Entity lists above EXCUTE_LIMIT are
 * processed in chunks, and doneHandle saves every outcome to a bcm_modelolap_record row while
 * progress and a code/success/message map go back through the task feedback calls.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.script.RunScriptRecordUtil;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ModelOlapOpResult;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * Runs under the scheduler's AbstractTask contract: execute is the entry point. Progress normally
 * goes from 20 to 60 (or through per-chunk steps) and ends at 100 in a finally block. The one
 * exception is a failed clear pre-check, which returns early with only the result map.
 */
public class ModelOlapOperationTask extends AbstractTask {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelOlapOperationTask.class);
    /**
     * Prefix of mos keys that hold a single-valued source member; getDimensionByFieldKey recovers
     * the dimension by taking the text after the first underscore.
     */
    protected static final String FROM = "from_";

    /**
     * Prefix of mos keys that hold a single-valued target member; in the copy path these are the
     * fixed target coordinates that are checked and written on the target side of each expression.
     */
    protected static final String TO = "to_";

    /**
     * Largest entity count handled in one pass; groupList splits larger entity lists into chunks
     * of this size, e.g. 2500 entities become chunks of 1000, 1000 and 500.
     */
    private static int EXCUTE_LIMIT = 1000;

    /**
     * Lower-cased entity, scenario, year and period dimension numbers; checkDimensionDataStatus
     * expands only these ranges, plus currency, into combinations to check.
     */
    private final static Set<String> checkDimensions = Sets.newHashSet(PresetConstant.ENTITY_DIM.toLowerCase(Locale.ENGLISH), PresetConstant.SCENE_DIM.toLowerCase(Locale.ENGLISH), PresetConstant.FY_DIM.toLowerCase(Locale.ENGLISH), PresetConstant.PERIOD_DIM.toLowerCase(Locale.ENGLISH));


    /**
     * Reads operationStatus (true copies, false clears), the model number, the creator id, a
     * Base64-serialized ModelOlapScheme, the "multiparam" dimension-to-members map and the
     * "dimensions" set. A missing key fails during parsing, before any record is written. The
     * BEGIN status is saved before any work, so the record exists even if the operation later
     * fails.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> resultMap = new HashMap<>(16);
        boolean opeType = (boolean) map.get("operationStatus"); //true为复制 false为清除
        String modelnumber = map.get("modelnumber").toString(); //模型
        long creater = Long.parseLong(map.get("creater").toString());
        ModelOlapScheme modelOlapScheme = (ModelOlapScheme) SerializationUtils.deSerializeFromBase64(map.get("modelOlapScheme").toString());
        // In the copy path a key with more than one member is a bare dimension number and is
        // treated as a range; a key with one member carries the from_ or to_ prefix in front of
        // the dimension number.
        Map<String, List<String>> mos = (Map<String, List<String>>) SerializationUtils.fromJsonString(map.get("multiparam").toString(), Map.class);
        Set<String> dimensions = (Set<String>) SerializationUtils.fromJsonString(map.get("dimensions").toString(), Set.class);
        // Start of the run at 20 percent; the progress text says copy or clear according to
        // opeType.
        feedBack(20, opeType);
        doneHandle(ModelOlapOpResult.BEGIN.getIndex(), modelOlapScheme, null, creater);
        //2.开始执行多维数据操作
        if (opeType) {
            //复制
            opCopyOlapData(resultMap, modelnumber, modelOlapScheme, mos, dimensions, creater);
        } else {
            // Clear is guarded by a pre-check over the scheme's scope. A non-empty result means at
            // least one blocking combination was found, and nothing is cleared.
            Map<String, String> result = checkDimCombs(modelnumber, opeType, mos, dimensions, modelOlapScheme.getSchemeDetails());
            if (result.size() > 0) {
                // checkMsg is the readable text saved as the record remark, while tipMsg, the
                // Base64-serialized raw check map, is returned as the message.
                String msg = result.get("checkMsg");
                doneHandle(ModelOlapOpResult.FAIL.getIndex(), modelOlapScheme, msg, creater);
                resultMap.put("code", "500");
                resultMap.put("success", "false");
                resultMap.put("message", result.get("tipMsg"));
                // Returning here skips the 100 percent progress that the copy and clear methods
                // send from their finally blocks.
                feedbackCustomdata(resultMap);
                return;
            }
            feedBack(60, opeType);
            // Labels the OLAP trace with the clear operation name before any data is written.
            OlapTraceServiceHelper.setTraceOpInfo(ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin"));
            //清除
            opClearOlapData(resultMap, modelnumber, modelOlapScheme, mos, dimensions, creater);
        }
    }

    /**
     * Checks and copies, then turns the merged check lists into one of three outcomes. All
     * combinations blocked gives FAIL with code 500; some blocked gives SUCCESS with a remark and
     * code 200; none blocked gives SUCCESS, code 200 and the elapsed milliseconds. Any exception
     * becomes INTERRUPT with code 502, and the finally block always sends 100 percent progress and
     * the result map.
     */
    private void opCopyOlapData(Map<String, Object> resultMap, String modelnumber, ModelOlapScheme modelOlapScheme, Map<String, List<String>> mos, Set<String> dimensions, long creater) {
        String message = "";
        String type = ResManager.loadKDString("复制", "ModelOlapOperationTask_1", "fi-bcm-formplugin");
        long startTime = System.currentTimeMillis();
        //统一校验结果
        Map<String, List<String>> checkAllResults = new HashMap<>(32);
        try {
            // Only the plain "entity" key is chunked; a missing list or one of at most
            // EXCUTE_LIMIT entities takes the single-pass branch.
            List<String> entityScope = mos.get("entity");
            if (entityScope != null && entityScope.size() > EXCUTE_LIMIT) {
                //分组处理数据
                Map<Integer, List<String>> groupEnts = groupList(new ArrayList<>(entityScope));
                // Chunks share the 40 points between 20 and 60, and integer division rounds down.
                // For example, 3 chunks give 13 each, so progress reads 33, 46, 59; more than 40
                // chunks give 0, so progress stays at 20 until the end.
                int sec = 40 / groupEnts.size();
                // i advances by EXCUTE_LIMIT so that it equals the start-index keys groupList
                // uses, e.g. 0, 1000 and 2000 for 2500 entities.
                for (int i = 0; i < entityScope.size(); i = i + EXCUTE_LIMIT) {
                    // A fresh shallow copy is needed for each chunk because setValueOfFromDims
                    // removes keys from the map it is given; reusing mos would lose the entity,
                    // scenario, year and period keys after the first chunk.
                    Map<String, List<String>> groupMos = new HashMap<>(mos);
                    groupMos.put("entity", new ArrayList<>(groupEnts.get(i)));
                    // Each chunk is checked and copied before the next one starts. Only this
                    // chunk's "success" combinations are copied, while all three lists are
                    // collected for the final outcome and remark.
                    Map<String, List<String>> checkResults = dealDataCheckOfCopy(modelnumber, groupMos, dimensions);
                    List<String> period = checkResults.get("period");
                    List<String> merge = checkResults.get("merge");
                    List<String> success = checkResults.get("success");
                    if (CollectionUtils.isNotEmpty(period)) {
                        checkAllResults.computeIfAbsent("period", k -> new ArrayList<>(10)).addAll(period);
                    }
                    if (CollectionUtils.isNotEmpty(merge)) {
                        checkAllResults.computeIfAbsent("merge", k -> new ArrayList<>(10)).addAll(merge);
                    }
                    if (CollectionUtils.isNotEmpty(success)) {
                        checkAllResults.computeIfAbsent("success", k -> new ArrayList<>(10)).addAll(success);
                    }
                    excuteCopy(modelnumber, groupMos, dimensions, checkResults);
                    // i / EXCUTE_LIMIT + 1 is the one-based chunk number, so the last chunk lands
                    // just below or at 60.
                    feedBack(20 + sec * (i / EXCUTE_LIMIT + 1), Boolean.TRUE);
                }
            } else {
                // In the single pass the same check map drives both the copy and the final outcome
                // below.
                checkAllResults = dealDataCheckOfCopy(modelnumber, mos, dimensions);
                feedBack(60,Boolean.TRUE);
                excuteCopy(modelnumber, mos, dimensions, checkAllResults);
            }
            long totalTime = System.currentTimeMillis() - startTime;
            LOG.info("EA多维数据操作总共耗时:" + totalTime);
            List<String> periodCombs = checkAllResults.get("period");
            List<String> mergeCombs = checkAllResults.get("merge");
            List<String> successCombs = checkAllResults.get("success");
            // No combination passed, which includes a check that produced no lists at all; the
            // period and merge lists become the failure remark.
            if (CollectionUtils.isEmpty(successCombs)) {
                //全部被拦截 复制失败  保存期间未开启以及合并流程数据
                String msg = getMsg(periodCombs, mergeCombs, null);
                doneHandle(ModelOlapOpResult.FAIL.getIndex(), modelOlapScheme, msg, creater);
                resultMap.put("code", "500");
                resultMap.put("success", "false");
                resultMap.put("message", ResManager.loadKDString("维度组合校验失败，详情请查看“体系变动记录”。", "ModelOlapOperationTask_0", "fi-bcm-formplugin"));
            } else if (CollectionUtils.isNotEmpty(periodCombs) || CollectionUtils.isNotEmpty(mergeCombs)) {
                //部分被拦截
                String msg = getMsg(periodCombs, mergeCombs, null);
                doneHandle(ModelOlapOpResult.SUCCESS.getIndex(), modelOlapScheme, msg, creater);
                resultMap.put("code", "200");
                resultMap.put("success", "true");
                resultMap.put("message", ResManager.loadKDString("复制多维数据部分成功，详情请查看“体系变动记录”。", "ModelOlapOperationTask_11", "fi-bcm-formplugin"));
            } else {
                //没有被拦截
                doneHandle(ModelOlapOpResult.SUCCESS.getIndex(), modelOlapScheme, null, creater);
                resultMap.put("code", "200");
                resultMap.put("success", "true");
                resultMap.put("message", String.format(ResManager.loadKDString("%1$s多维数据成功，耗时%2$s毫秒。", "ModelOlapOperationTask_4", "fi-bcm-formplugin"), type, totalTime));
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // When the exception has no message, the remark is null and the formatted message
            // shows the text "null" as the reason.
            doneHandle(ModelOlapOpResult.INTERRUPT.getIndex(), modelOlapScheme, e.getMessage(), creater);
            message = String.format(ResManager.loadKDString("%1$s多维数据失败，失败原因：%2$s。", "ModelOlapOperationTask_5", "fi-bcm-formplugin"), type, e.getMessage());
            resultMap.put("code", "502");
            resultMap.put("success", "false");
            resultMap.put("message", message);
        } finally {
            //4.返回进度
            feedBack(100, Boolean.TRUE);
            feedbackCustomdata(resultMap);
        }
    }

    /**
     * Copies only the combinations listed under "success", each a target combination
     * "entity;scenario;year;period" that passed verifyScript. Every expression goes into one
     * RunScriptBuilder batch, which runs with a single runScript call. An empty or missing list
     * returns before the builder is created.
     */
    private void excuteCopy(String modelnumber, Map<String, List<String>> mos, Set<String> dimensions, Map<String, List<String>> checkResults) {
        List<String> dimCombs = checkResults.get("success");
        if (CollectionUtils.isEmpty(dimCombs)) {
            return;
        }
        RunScriptBuilder run = new RunScriptBuilder(modelnumber);
        //存在来源度量时取A1
        if (OlapServiceHelper.checkMeasure(modelnumber, FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            run.setSourceEnum(OlapSourceEnum.A1);
        }

        //先得到来源维度组合到目标维度组合的映射
        Map<String, String> fromDim2ToDim = setValueOfFromDims(mos, dimCombs);
        //多值维度加入维度范围
        mos.forEach((key, dimmemnums) -> {
            // The remaining multi-valued dimensions become ranges over the whole batch. Their key
            // must equal a dimension number, ignoring case; otherwise get() throws
            // NoSuchElementException.
            if (dimmemnums.size() > 1) {
                run.addDimensionScope(
                        dimensions.stream().filter(x -> x.equalsIgnoreCase(key)).findFirst().get(),
                        dimmemnums.toArray(new String[0])
                );
            }
        });
        //逐个组合拼接 目标=来源 的脚本表达式
        PairList leftpairList = new PairList();
        PairList rightpairList = new PairList();

        fromDim2ToDim.forEach((k, v) -> {
            Map<String, String> leftMap = new HashMap<>(16);
            // Positions 0 to 3 are entity, scenario, year and period, the order in which
            // verifyScript formats combinations; a string with fewer parts throws
            // ArrayIndexOutOfBoundsException here.
            String[] fromDims = k.split(";");
            leftMap.put(PresetConstant.ENTITY_DIM, fromDims[0]);
            leftMap.put(PresetConstant.SCENE_DIM, fromDims[1]);
            leftMap.put(PresetConstant.FY_DIM, fromDims[2]);
            leftMap.put(PresetConstant.PERIOD_DIM, fromDims[3]);
            Map<String, String> rightMap = new HashMap<>(16);
            String[] toDims = v.split(";");
            rightMap.put(PresetConstant.ENTITY_DIM, toDims[0]);
            rightMap.put(PresetConstant.SCENE_DIM, toDims[1]);
            rightMap.put(PresetConstant.FY_DIM, toDims[2]);
            rightMap.put(PresetConstant.PERIOD_DIM, toDims[3]);
            //补齐
            mos.forEach((key, dimmemnums) -> {
                // Only single-valued keys are left to fill in here. A to_ key goes to the target
                // side, and every other single key goes to the source side.
                if (dimmemnums.size() == 1) {
                    if (key.startsWith(TO)) {
                        //去除to_得到纯维度编码
                        rightMap.put(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
                    } else {
                        leftMap.put(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
                    }
                }
            });
            leftMap.forEach((source, target) -> leftpairList.addPair(source, target));
            rightMap.forEach((source, target) -> rightpairList.addPair(source, target));
            // The source coordinates are rendered to text first. The target V(...) is then
            // appended and followed by "=" plus that text, which gives "target = source" for this
            // combination.
            String leftStr = run.parseV(leftpairList);
            run.appendOneV(rightpairList);
            run.appendOneStr("=" + leftStr);
            leftpairList.clear();
            rightpairList.clear();
        });
        // The batch is closed once, after all combinations, and runs as one script.
        run.endBatchRunExpress();
        run.runScript(false);
    }

    /**
     * Maps each source combination string to the target combination it is copied into, and removes
     * the entity, scenario, year and period keys from mos as a side effect. A null list under a
     * lowercase dimension number means that dimension was single-valued, so its source value comes
     * from the matching from_ key. Example: only period single-valued, from_ period list ["P1"],
     * target "E1;S1;Y1;P2" gives the entry "E1;S1;Y1;P1" to "E1;S1;Y1;P2".
     */
    public Map<String, String> setValueOfFromDims(Map<String, List<String>> mos, List<String> dimCombs) {
        Map<String, String> fromDim2ToDim = new HashMap<>(32);
        boolean isSingleEnt = mos.get(PresetConstant.ENTITY_DIM.toLowerCase(Locale.ENGLISH)) == null;
        boolean iSingleSce = mos.get(PresetConstant.SCENE_DIM.toLowerCase(Locale.ENGLISH)) == null;
        boolean isSingleFy = mos.get(PresetConstant.FY_DIM.toLowerCase(Locale.ENGLISH)) == null;
        boolean isSinglePer = mos.get(PresetConstant.PERIOD_DIM.toLowerCase(Locale.ENGLISH)) == null;
        // All four dimensions are ranges, so source and target coordinates are identical and each
        // combination maps to itself.
        if (!isSingleEnt && !iSingleSce && !isSingleFy && !isSinglePer) {
            dimCombs.forEach(ele1 -> fromDim2ToDim.put(ele1, ele1));
        } else {
            //有维度选的是单个来源值 需要把选择的单个值带进去
            List<String> ents = null;
            List<String> scenes = null;
            List<String> fys = null;
            List<String> periods = null;
            if (isSingleEnt) {
                // The from_ lists are removed here and read in the loop below. A single-valued
                // dimension without a from_ entry keeps the target value in its position, so
                // source equals target there.
                ents = mos.remove(FROM + PresetConstant.ENTITY_DIM.toLowerCase(Locale.ENGLISH));
            }
            if (iSingleSce) {
                scenes = mos.remove(FROM + PresetConstant.SCENE_DIM.toLowerCase(Locale.ENGLISH));
            }
            if (isSingleFy) {
                fys = mos.remove(FROM + PresetConstant.FY_DIM.toLowerCase(Locale.ENGLISH));
            }
            if (isSinglePer) {
                periods = mos.remove(FROM + PresetConstant.PERIOD_DIM.toLowerCase(Locale.ENGLISH));
            }
            for (String ele : dimCombs) {
                String[] dims = ele.split(";");
                if (isSingleEnt && ents != null) {
                    dims[0] = ents.get(0);
                }
                if (iSingleSce && scenes != null) {
                    dims[1] = scenes.get(0);
                }
                if (isSingleFy && fys != null) {
                    dims[2] = fys.get(0);
                }
                if (isSinglePer && periods != null) {
                    dims[3] = periods.get(0);
                }
                // The key is the rewritten source combination and the value is the original target
                // combination; both keep the entity;scenario;year;period order.
                fromDim2ToDim.put(String.join(";", dims), ele);
            }
        }
        //去除组织、场景、财年、期间相关的键，它们已体现在维度组合中
        Iterator<Map.Entry<String, List<String>>> iterator = mos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> next = iterator.next();
            String key = next.getKey();
            // Matching is by substring, so the to_ and from_ keys of these dimensions are dropped
            // as well, along with any other key whose text contains one of the four lowercase
            // numbers.
            if (key.contains(PresetConstant.ENTITY_DIM.toLowerCase(Locale.ENGLISH))
                    || key.contains(PresetConstant.SCENE_DIM.toLowerCase(Locale.ENGLISH))
                    || key.contains(PresetConstant.FY_DIM.toLowerCase(Locale.ENGLISH))
                    || key.contains(PresetConstant.PERIOD_DIM.toLowerCase(Locale.ENGLISH))) {
                iterator.remove();
            }
        }
        return fromDim2ToDim;
    }

    /**
     * Clears in one or more passes and then records SUCCESS. The pre-check in execute has already
     * run, so no filtering by combination happens here. Each chunk runs its own script, so a
     * failure in a later chunk leaves the earlier chunks cleared while the record says INTERRUPT.
     */
    private void opClearOlapData(Map<String, Object> resultMap, String modelnumber, ModelOlapScheme modelOlapScheme, Map<String, List<String>> mos, Set<String> dimensions, long creater) {
        String message = "";
        String type = ResManager.loadKDString("清除", "ModelOlapOperationTask_2", "fi-bcm-formplugin");
        long startTime = System.currentTimeMillis();
        try {
            List<String> entityScope = mos.get("entity");
            if (entityScope != null && entityScope.size() > EXCUTE_LIMIT) {
                Map<Integer, List<String>> groupEnts = groupList(new ArrayList<>(entityScope));
                groupEnts.values().forEach(p -> {
                    // mos is changed in place, so after the loop its entity list holds the last
                    // chunk.
                    mos.put("entity", new ArrayList<>(p));
                    excuteClear(modelnumber, mos, dimensions);
                });
            } else {
                excuteClear(modelnumber, mos, dimensions);
            }
            doneHandle(ModelOlapOpResult.SUCCESS.getIndex(), modelOlapScheme, null, creater);
            long totalTime = System.currentTimeMillis() - startTime;
            LOG.info("EA多维数据操作总共耗时:" + totalTime);
            message = String.format(ResManager.loadKDString("%1$s多维数据成功，耗时%2$s毫秒。", "ModelOlapOperationTask_4", "fi-bcm-formplugin"), type, totalTime);
            resultMap.put("code", "200");
            resultMap.put("success", "true");
            resultMap.put("message", message);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            doneHandle(ModelOlapOpResult.INTERRUPT.getIndex(), modelOlapScheme, e.getMessage(), creater);
            message = String.format(ResManager.loadKDString("%1$s多维数据失败，失败原因：%2$s。", "ModelOlapOperationTask_5", "fi-bcm-formplugin"), type, e.getMessage());
            resultMap.put("code", "502");
            resultMap.put("success", "false");
            resultMap.put("message", message);
        } finally {
            //4.返回进度
            feedBack(100, Boolean.FALSE);
            feedbackCustomdata(resultMap);
        }
    }

    /**
     * The first entry produced by iterating mos becomes the dimension written explicitly, and
     * every other entry becomes a range. One "V(dimension member) = null" expression is added per
     * member of that first entry. For example, a first entry to_account with [A1, A2] gives two
     * expressions, both applied over the other ranges, and all of them run in one script.
     */
    private void excuteClear(String modelnumber, Map<String, List<String>> mos, Set<String> dimensions) {
        RunScriptBuilder run = new RunScriptBuilder(modelnumber);
        if (OlapServiceHelper.checkMeasure(modelnumber, FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            // Clear tags its writes with source A2 (copy uses A1) only when the cube has the
            // source measure.
            run.setSourceEnum(OlapSourceEnum.A2);
        }
        // Which entry comes first depends on the map's iteration order, not on any order chosen by
        // the caller.
        Map.Entry<String, List<String>> scope = mos.entrySet().iterator().next();
        String dimennum = getDimensionByFieldKey(scope.getKey(), dimensions);
        mos.forEach((key, dimmemnums) -> {
            if (!key.equalsIgnoreCase(scope.getKey())) {
                run.addDimensionScope(
                        getDimensionByFieldKey(key, dimensions),
                        dimmemnums.toArray(new String[0])
                );
            }
        });
        scope.getValue().forEach(dim -> {
            run.appendV(PairList.newWithParam(dimennum, dim));
            run.appendEqualSign();
            run.appendStr(null);
            run.endRunExpress();
        });
        run.runScript(false);
    }

    /**
     * Splits list into consecutive subList views of at most EXCUTE_LIMIT items, keyed by start
     * index; toIndex actually holds a length. For 2500 items the keys are 0, 1000 and 2000, and
     * the last view holds 500. An empty list gives an empty map, and because the views are backed
     * by list, callers copy each one before use.
     */
    private Map<Integer, List<String>> groupList(List<String> list) {
        int listSize = list.size();
        int toIndex = EXCUTE_LIMIT;
        Map map = new HashMap<>(16);
        for (int i = 0; i < list.size(); i += EXCUTE_LIMIT) {
            // Only the final group can be short, so shrinking toIndex once is enough.
            if (i + EXCUTE_LIMIT > listSize) {
                // 最后一组不足EXCUTE_LIMIT条时只装剩余的条数
                toIndex = listSize - i;
            }
            List newList = list.subList(i, i + toIndex);
            map.put(i, newList);
        }
        return map;
    }

    /**
     * Builds a single copy or clear script directly from resolveParams. For copy, multi-valued
     * keys become ranges, and the single values form one expression with the to_ pairs before the
     * equals sign and all other single pairs after it. For clear, it follows the same pattern as
     * excuteClear.
     */
    private void excute(String modelnumber, Map<String, List<String>> resolveParams, boolean isCopy, Set<String> dimensions) {
        RunScriptBuilder run = new RunScriptBuilder(modelnumber);
        //存在来源度量时复制取A1，清除取A2
        if (OlapServiceHelper.checkMeasure(modelnumber, FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            run.setSourceEnum(isCopy ? OlapSourceEnum.A1 : OlapSourceEnum.A2);
        }
        if (isCopy) {
            dealDataCheckOfCopy(modelnumber, resolveParams, dimensions);
            PairList leftpairList = new PairList();
            PairList rightpairList = new PairList();
            resolveParams.forEach((key, dimmemnums) -> {
                if (dimmemnums.size() > 1) {
                    run.addDimensionScope(
                            dimensions.stream().filter(x -> x.equalsIgnoreCase(key)).findFirst().get(),
                            dimmemnums.toArray(new String[0])
                    );
                } else {
                    (key.startsWith(TO) ? leftpairList : rightpairList).addPair(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
                }
            });
            run.appendV(leftpairList);
            run.appendEqualSign();
            run.appendV(rightpairList);
            run.endRunExpress();
            run.runScript(false);
        } else {
            Map.Entry<String, List<String>> scope = resolveParams.entrySet().iterator().next();
            String dimennum = getDimensionByFieldKey(scope.getKey(), dimensions);
            resolveParams.forEach((key, dimmemnums) -> {
                if (!key.equalsIgnoreCase(scope.getKey())) {
                    run.addDimensionScope(
                            getDimensionByFieldKey(key, dimensions),
                            dimmemnums.toArray(new String[0])
                    );
                }
            });
            scope.getValue().forEach(dim -> {
                run.appendV(PairList.newWithParam(dimennum, dim));
                run.appendEqualSign();
                run.appendStr(null);
                run.endRunExpress();
            });
            run.runScript(false);
        }
    }

    /**
     * Returns the dimension number from dimensions, in the set's own spelling, that equals the
     * text after the first underscore, ignoring case; for example, "to_entity" returns "Entity" if
     * the set holds that spelling. A key without an underscore throws
     * ArrayIndexOutOfBoundsException, text after a second underscore is ignored, and no match
     * throws NoSuchElementException.
     */
    protected String getDimensionByFieldKey(String fieldKey, Set<String> dimensions) {
        return dimensions.stream().filter(x -> x.equalsIgnoreCase(fieldKey.split("\\_")[1])).findFirst().get();
    }

    /**
     * 任务状态跟踪
     */
    private void doneHandle(String status, ModelOlapScheme mos, String remark, long creater) {
        mos.setStoragetype("0");
        mos.setStatus(status);
        mos.setRemark(remark);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bcm_modelolap_record",
                new QFilter[]{new QFilter("model", "=", mos.getModel()), new QFilter("number", "=", mos.getNumber())});
        // A record is built from the scheme only when none exists; an existing record changes only
        // in the fields set by the switch below.
        if (record == null) {
            record = mos.toDy();
            record.set("creater", creater);
        }
        switch (status) {
            case "1":
                //成功
                record.set("modifydate", TimeServiceHelper.now());
                record.set("remark", remark);
                record.set("opresult", ModelOlapOpResult.SUCCESS.getIndex());
                break;
            case "0":
                //失败
                record.set("modifydate", TimeServiceHelper.now());
                record.set("remark", remark);
                record.set("opresult", ModelOlapOpResult.FAIL.getIndex());
                break;
            case "2":
                //中断
                record.set("modifydate", TimeServiceHelper.now());
                record.set("remark", remark);
                record.set("opresult", ModelOlapOpResult.INTERRUPT.getIndex());
                break;
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * Returns an empty map when processing may go ahead, which is always the case for copy
     * (opeType true). For clear it checks the scheme details stored under key "2". If any of the
     * noOpen, merged or adjust lists is non-empty, it returns the code, tipMsg (the
     * Base64-serialized check map) and checkMsg (readable text from getMsg).
     */
    public Map<String, String> checkDimCombs(String modelnumber, boolean opeType, Map<String, List<String>> mos, Set<String> dimensions, Map<String, Map<Dimension, DimensionScope>> schemeDetails) {
        Map<String, String> result = new HashMap<>(16);
        if (!opeType) {
            long modelId = MemberReader.findModelIdByNum(modelnumber);
            Map<String, List<String>> checkMsg = dealDataCheck(modelId, schemeDetails.get("2"), mos, dimensions);
            List<String> noOpen = checkMsg.get("noOpen");
            List<String> merged = checkMsg.get("merged");
            List<String> adjust = checkMsg.get("adjust");
            if (!CollectionUtil.isEmpty(noOpen) || !CollectionUtil.isEmpty(merged) || !CollectionUtil.isEmpty(adjust)) {
                String msg = getMsg(noOpen, merged, adjust);
                result.put("code", "500");
                result.put("tipMsg", SerializationUtils.serializeToBase64(checkMsg));
                result.put("checkMsg", msg);
            }
        }
        return result;
    }

    /**
     * Logs all closed combinations from realDims and returns at most 10 of them as
     * "entity;scenario;year;period" strings, skipping entries with fewer than four parts. The
     * set's iteration order decides which 10 are kept.
     */
    public List<String> checkPeriodOpenDependencies(Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, long modelId) {
        //处理组织、场景、财年、期间是否开启
        Set<String> dimsList = realDims(orgIds, sceneIds, yearIds, periodIds, modelId);
        List<String> tipInfoItem = new ArrayList<>(dimsList.size());
        if (!dimsList.isEmpty()) {
            LOG.error("no open period:" + String.join(",", dimsList));
            for (String key : dimsList) {
                String[] numberStrArray = key.split(";");
                if (numberStrArray.length < 4) {
                    continue;
                }
                tipInfoItem.add(key);
                if (tipInfoItem.size() == 10) {
                    return tipInfoItem;
                }
            }
            return tipInfoItem;
        } else {
            return tipInfoItem;
        }
    }

    /**
     * Walks every scenario, year and period and requests the status of all orgIds at once, so the
     * number of status queries is the product of the three set sizes. An org counts when its
     * status exists and its flow is submitted or it is archived. The labelled break stops all
     * loops at the tenth hit.
     */
    public List<String> checkMergeDependencies(Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, long modelId) {
        List<String> mergedDims = new ArrayList<>(10);
        l1:
        for (Long sceneId : sceneIds) {
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    Map<Long, McStatus> mcs = McStatus.batchGetMcStatus(modelId, orgIds, sceneId, yearId, periodId);
                    for (Iterator<Map.Entry<Long, McStatus>> iterator = mcs.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<Long, McStatus> next = iterator.next();
                        Long orgId = next.getKey();
                        McStatus mc = next.getValue();
                        if (mc == null || !(mc.getFlow().isSubmit() || mc.getArchive().isArchive())) {
                            //不符合条件 直接下一个
                            continue;
                        }
                        // Members are looked up only for hits, and their numbers, not ids, go into
                        // the result string.
                        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
                        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);
                        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
                        IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, orgId);
                        mergedDims.add(String.format("%s;%s;%s;%s", orgNumber.getNumber(), sceneMember.getNumber(), fyMember.getNumber(), periodMember.getNumber()));
                        if (mergedDims.size() == 10) {
                            break l1;
                        }
                    }
                }
            }
        }
        return mergedDims;
    }

    /**
     * Queries audited adjustment entries in the default currency that fall inside every dimension
     * range in mos. Entity filters on olaporg, and other dimensions filter on the number of their
     * mapped field. Returns up to 10 distinct "org;scenario;year;period;process;adjust number"
     * strings, in the order the HashSet yields them.
     */
    public List<String> checkAdjustDependencies(long modelId, Map<String, List<String>> mos, Set<String> dimensions) {
        Set<String> adjustDataDims = new HashSet<>(10);
        QFBuilder qfCopy = new QFBuilder("model", "=", modelId);
        qfCopy.add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
        mos.forEach((dimNum, members) -> {
            Dimension dimension = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(getDimensionByFieldKey(dimNum, dimensions));
            if ("Entity".equals(dimension.getNumber())) {
                qfCopy.add("olaporg", "in", members);
            } else if ("Process".equals(dimension.getNumber())) {
                // ERAdj and RAdj are treated as a pair, so choosing one also matches entries
                // stored under the other; if both are chosen, nothing is added because both are
                // already present.
                Set<String> memberSet = new HashSet<>(members);
                if (members.contains("ERAdj")) {
                    memberSet.add("RAdj");
                } else if (members.contains("RAdj")) {
                    memberSet.add("ERAdj");
                }
                qfCopy.add(dimension.getFieldmapped() + ".number", "in", memberSet);
            } else {
                qfCopy.add(dimension.getFieldmapped() + ".number", "in", members);
            }
        });
        qfCopy.add("isdefaultcurrency", "=", "1");
        Set<String> selectField = new HashSet<>();
        selectField.add("adjust");
        selectField.add("adjust.number");
        selectField.add("olaporg");
        selectField.add("scenario.number");
        selectField.add("year.number");
        selectField.add("period.number");
        selectField.add("process.number");
        // Closed by try-with-resources, so the data set is released even when a row throws.
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(selectField, qfCopy, null, -1)) {
            ds.forEachRemaining(row -> {
                // return only skips the current row. The data set is still read to the end, but no
                // more than 10 strings are kept.
                if (adjustDataDims.size() == 10) {
                    //最多取10个
                    return;
                }
                adjustDataDims.add(String.format("%s;%s;%s;%s;%s;%s", row.getString("olaporg"), row.getString("scenario.number"), row.getString("year.number"), row.getString("period.number"), row.getString("process.number"), row.getString("adjust.number")));
            });
        }
        return new ArrayList<>(adjustDataDims);
    }

    /**
     * Reads the entity, scenario, year, period and process scopes from the scheme, decides which
     * org ids to check, and runs the three clear pre-checks. Only non-empty lists are returned,
     * under noOpen, merged and adjust, so an empty map means the clear may proceed. Expects
     * Scenario, Year and Period scopes in schemeDetails.
     */
    public Map<String, List<String>> dealDataCheck(long modelId, Map<Dimension, DimensionScope> schemeDetails, Map<String, List<String>> mos, Set<String> dimensions) {
        Map<String, List<String>> dimMap = new HashMap<>(16);
        DimensionScope entityScope = schemeDetails.get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Entity"));
        DimensionScope sceneScope = schemeDetails.get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Scenario"));
        DimensionScope yearScope = schemeDetails.get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Year"));
        DimensionScope periodScope = schemeDetails.get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Period"));
        DimensionScope processScope = schemeDetails.get(SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Process"));
        Set<Long> orgIds = new HashSet<>();
        Set<Long> sceneIds = new HashSet<>(sceneScope.getResolveScopeIds());
        Set<Long> yearIds = new HashSet<>(yearScope.getResolveScopeIds());
        Set<Long> periodIds = new HashSet<>(periodScope.getResolveScopeIds());

        //按过程成员是否依赖组织关系分组
        Map<Boolean, List<String>> groupByOrgRelaProcess = processScope == null ? null : processScope.getResolveScopes().stream().collect(Collectors.groupingBy(OrgRelaProcessMembPool::isRelaProcess));
        // Process members not tied to an org relation check the entity ids themselves.
        if (groupByOrgRelaProcess == null || !CollectionUtils.isEmpty(groupByOrgRelaProcess.get(Boolean.FALSE))) {
            orgIds.addAll(entityScope.getResolveScopeIds());
        }
        // Org-relation process members check each entity's direct parent instead: an entity under
        // parent P adds P's id. Entities not found, or sitting directly under the root "Entity",
        // add nothing. Both branches can run, so orgIds may hold both children and parents.
        if (groupByOrgRelaProcess == null || !CollectionUtils.isEmpty(groupByOrgRelaProcess.get(Boolean.TRUE))) {
            for (Long membId : entityScope.getResolveScopeIds()) {
                IDNumberTreeNode memberNode = MemberReader.findEntityMemberById(modelId, membId);
                if (memberNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                //只取上一层父级组织
                if (memberNode.getParent() == null || memberNode.getParent().getNumber().equals("Entity")) {
                    continue;
                }
                orgIds.add(memberNode.getParent().getId());
            }
        }
        //多维数据操作组织:期间未开启
        List<String> noOpen = checkPeriodOpenDependencies(orgIds, sceneIds, yearIds, periodIds, modelId);
        if (!CollectionUtil.isEmpty(noOpen)) {
            dimMap.put("noOpen", noOpen);
        }
        //处理是否是合并流程数据
        List<String> merged = checkMergeDependencies(orgIds, sceneIds, yearIds, periodIds, modelId);
        if (!CollectionUtil.isEmpty(merged)) {
            dimMap.put("merged", merged);
        }
        //check whether adjust audited
        List<String> adjust = checkAdjustDependencies(modelId, mos, dimensions);
        if (!CollectionUtil.isEmpty(adjust)) {
            dimMap.put("adjust", adjust);
        }
        return dimMap;
    }

    /**
     * 处理组织、期间等维度数据依赖关系
     */
    public Set<String> realDims(Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, long modelId) {
        if (!ConfigServiceHelper.getBoolParam(MemberReader.findModelNumberById(modelId), "CM012")) {
            return Sets.newHashSet();
        }
        // 第一步：查询场景成员所关联的期间
        // 保存结果 key:sceneId value:sceneMember.sceneperiod
        Map<String, Set<String>> sceneToPeriodMap = new HashMap<>(16);
        QFBuilder filter = new QFBuilder("model", "=", modelId);
        filter.and("id", "in", sceneIds);
        // Builds a map from scenario id to the ids of its linked periods, both as strings so they
        // can be matched against the parts of the status keys.
        DynamicObject[] sceneDyArray = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,sceneperiod", filter.toArray());
        for (DynamicObject scenedy : sceneDyArray) {
            DynamicObjectCollection coll = (DynamicObjectCollection) scenedy.get("sceneperiod");
            Set<String> periodIdStrSet = new HashSet<>(16);
            coll.forEach(c -> periodIdStrSet.add(c.getString("fbasedataid_id")));
            sceneToPeriodMap.put(scenedy.getString("id"), periodIdStrSet);
        }
        //批量检查数据录入维度组合
        Map<String, Boolean> periodStatusMap = PeriodSettingHelper.batchCheckPeriodStatusOnVersion(modelId, orgIds, sceneIds, yearIds, periodIds, "datastatus");
        // 保存期间关闭情况 key: 组织_场景_财年_期间
        Set<String> closeKey = new HashSet<>(16);
        // 剔除已开启的期间
        for (Map.Entry<String, Boolean> entry : periodStatusMap.entrySet()) {
            if (!entry.getValue()) {
                closeKey.add(entry.getKey());
            }
        }
        Set<String> notOpenKeySet = new HashSet<>(16);
        for (String key : closeKey) {
            String[] idStrArray = key.split("_");
            if (idStrArray.length < 4) {
                continue;
            }
            // The first part goes into the output exactly as it comes from the status key, while
            // scenario, year and period are turned into member numbers.
            String orgNumber = idStrArray[0];
            String sceneIdStr = idStrArray[1];
            String fyIdStr = idStrArray[2];
            String periodIdStr = idStrArray[3];
            // A closed period counts only if the scenario links that period; a scenario missing
            // from the map, or one that does not link the period, is ignored.
            Set<String> periodSet = sceneToPeriodMap.get(sceneIdStr);
            if (null != periodSet && periodSet.contains(periodIdStr)) {
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(sceneIdStr));
                IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, LongUtil.toLong(fyIdStr));
                IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(periodIdStr));
                notOpenKeySet.add(String.format("%s;%s;%s;%s", orgNumber, sceneMember.getNumber(), fyMember.getNumber(), periodMember.getNumber()));
            }
        }
        return notOpenKeySet;
    }

    /**
     * Splits mos into multi-valued ranges, keyed by dimension number, and single to_ target
     * values, then lets checkDimensionDataStatus fill result with period, merge and success lists.
     * Single from_ values play no part, because the checks apply to the target coordinates. For a
     * sandbox cube it returns an empty map without any check.
     */
    private Map<String, List<String>> dealDataCheckOfCopy(String modelnumber, Map<String, List<String>> mos, Set<String> dimensions) {
        Map<String, List<String>> result = new HashMap<>(16);
        if (OlapServiceHelper.isSandBoxCube(modelnumber)) {
            return result;
        }
        Map<String, Set<String>> scopeDims = new HashMap<>(16);
        List<Pair<String, String>> pairList = new ArrayList<>(10);
        mos.forEach((key, dimmemnums) -> {
            if (dimmemnums.size() > 1) {
                scopeDims.put(dimensions.stream().filter(x -> x.equalsIgnoreCase(key)).findFirst().get(), new HashSet<>(dimmemnums));
            } else if (key.startsWith(TO)) {
                Pair<String, String> pair = new Pair(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
                pairList.add(pair);
            }
        });
        checkDimensionDataStatus(scopeDims, pairList, modelnumber, result);
        return result;
    }

    /**
     * Expands only the entity, scenario, year, period and currency ranges into their Cartesian
     * product; other ranges do not affect the check. Each range becomes a list of one-entry maps,
     * so ranges {E1,E2} and {P1,P2} give four rows, such as [{Entity:E1},{Period:P1}].
     */
    private void checkDimensionDataStatus(Map<String, Set<String>> scopeDims, List<Pair<String, String>> pointDims, String cubecatalog, Map<String, List<String>> result) {
        //笛卡尔积 维度-维度成员
        List<List<Map<String, String>>> dimNum2MemNumDims = new ArrayList<>(10);
        for (Iterator<Map.Entry<String, Set<String>>> iterator = scopeDims.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Set<String>> next = iterator.next();
            String key = next.getKey();
            // The key is lower-cased before it is matched against checkDimensions, so the key's
            // case does not matter for those four dimensions.
            if (!checkDimensions.contains(key.toLowerCase(Locale.ENGLISH)) && !PresetConstant.CURRENCY_DIM.equalsIgnoreCase(key)) {
                continue;
            }
            Set<String> scopeDim = next.getValue();
            List<Map<String, String>> dimNum2MemNumLists = new ArrayList<>(scopeDim.size());
            for (String memNum : scopeDim) {
                Map<String, String> dimNum2MemNums = new HashMap<>();
                dimNum2MemNums.put(key, memNum);
                dimNum2MemNumLists.add(dimNum2MemNums);
            }
            dimNum2MemNumDims.add(dimNum2MemNumLists);
        }
        List<List<Map<String, String>>> cartMembers = Lists.cartesianProduct(dimNum2MemNumDims);
        verifyScript(pointDims, cubecatalog, cartMembers, result);
    }

    /**
     * Checks each target combination with verifyCanExecute and files its
     * "entity;scenario;year;period" string under period, merge or success in result. Fixed to_
     * values are resolved first, and each row of cartMembers then supplies the remaining
     * dimensions. When currency is neither fixed nor in the row, it defaults to the entity
     * member's currency. A missing id or currency throws KDBizException("paramError"), which
     * opCopyOlapData turns into INTERRUPT.
     */
    private void verifyScript(List<Pair<String, String>> pointDims, String cubecatalog, List<List<Map<String, String>>> cartMembers, Map<String, List<String>> result) {
        Long entityId = null;
        Long scenarioId = null;
        Long yearId = null;
        Long periodId = null;
        String entityNum = null;
        String storageCurrencyNum = null;
        String scenarioNum = null;
        String fyNum = null;
        String periodNum = null;
        // For fixed target values, ids are looked up by member number in this cube, and the
        // numbers are kept for the result strings.
        for (Pair<String, String> pair : pointDims) {
            String dimNum = pair.p1;
            String memNum = pair.p2;
            if (dimNum.equals(PresetConstant.ENTITY_DIM)) {
                entityId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, memNum);
                entityNum = memNum;
            } else if (dimNum.equals(PresetConstant.SCENE_DIM)) {
                scenarioId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, memNum);
                scenarioNum = memNum;
            } else if (dimNum.equals(PresetConstant.FY_DIM)) {
                yearId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, memNum);
                fyNum = memNum;
            } else if (dimNum.equals(PresetConstant.PERIOD_DIM)) {
                periodId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, memNum);
                periodNum = memNum;
            } else if (dimNum.equals(PresetConstant.CURRENCY_DIM)) {
                storageCurrencyNum = memNum;
            }
        }
        // With no rows, only the fixed values describe a combination, so each list gets at most
        // one entry.
        if (CollectionUtils.isEmpty(cartMembers)) {
            if (entityId != null && storageCurrencyNum == null) {
                storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
            }
            if (entityId == null || scenarioId == null || yearId == null || periodId == null || storageCurrencyNum == null) {
                throw new KDBizException("paramError");
            }
            String msg = verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
            if (StringUtils.isNotEmpty(msg)) {
                if ("period".equals(msg)) {
                    result.put("period", Collections.singletonList(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum)));
                } else if ("merge".equals(msg)) {
                    result.put("merge", Collections.singletonList(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum)));
                }
            } else {
                result.put("success", Collections.singletonList(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum)));
            }
        } else {
            // The flags record which dimensions were not fixed. Only those are overwritten from
            // each row, so fixed values are never replaced.
            boolean scriptNoEntity = entityNum == null;
            boolean scriptNoScenario = scenarioNum == null;
            boolean scriptNoFy = fyNum == null;
            boolean scriptNoPeriod = periodNum == null;
            boolean scriptNoCurrency = storageCurrencyNum == null;
            // 已校验过的组合不重复校验
            List<String> checkedList = new ArrayList<>(10);
            for (List<Map<String, String>> cross : cartMembers) {
                // Currency is reset for each row when it was not fixed, so one row's entity
                // default does not carry over to the next.
                if (scriptNoCurrency) {
                    storageCurrencyNum = null;
                }
                for (Map<String, String> one : cross) {
                    for (Map.Entry<String, String> e : one.entrySet()) {
                        if (scriptNoEntity && e.getKey().equals(PresetConstant.ENTITY_DIM)) {
                            entityId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
                            entityNum = e.getValue();
                        } else if (scriptNoScenario && e.getKey().equals(PresetConstant.SCENE_DIM)) {
                            scenarioId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
                            scenarioNum = e.getValue();
                        } else if (scriptNoFy && e.getKey().equals(PresetConstant.FY_DIM)) {
                            yearId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
                            fyNum = e.getValue();
                        } else if (scriptNoPeriod && e.getKey().equals(PresetConstant.PERIOD_DIM)) {
                            periodId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
                            periodNum = e.getValue();
                        } else if (scriptNoCurrency && e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
                            storageCurrencyNum = e.getValue();
                        }
                    }
                }
                // The key includes currency, so rows that differ only in currency are both
                // checked, yet both produce the same four-part string.
                String checkedKey = String.format("%s|%s|%s|%s|%s", entityNum, scenarioNum, fyNum, periodNum, storageCurrencyNum);
                if (checkedList.contains(checkedKey)) {
                    continue;
                }
                checkedList.add(checkedKey);
                // The default currency is looked up only after the duplicate test, from this row's
                // entity.
                if (entityId != null && storageCurrencyNum == null) {
                    storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
                }
                if (entityId == null || scenarioId == null || yearId == null || periodId == null || storageCurrencyNum == null) {
                    throw new KDBizException("paramError");
                }
                String msg = verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
                if (StringUtils.isNotEmpty(msg)) {
                    if ("period".equals(msg)) {
                        result.computeIfAbsent("period", k -> new ArrayList<>(10)).add(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum));
                    } else if ("merge".equals(msg)) {
                        result.computeIfAbsent("merge", k -> new ArrayList<>(10)).add(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum));
                    }
                } else {
                    result.computeIfAbsent("success", k -> new ArrayList<>(10)).add(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum));
                }
            }
        }
    }

    /**
     * Returns "period" when the entity's base member has a closed period. Returns "merge" when its
     * consolidation status is archived or submitted and the member's own currency equals
     * execCurrency. Otherwise, or when the member has no currency, it returns an empty string. The
     * period test runs first, so a closed period reports "period" even if the status would also
     * block. Results are cached in ThreadCache under the pipe-joined arguments, e.g.
     * "m1|1|2|3|4|c1", so repeats in the same thread skip the queries.
     */
    public static String verifyCanExecute(String modelNum, long entityId, long scenarioId, long fyId, long periodId, String execCurrency) {
        return ThreadCache.get(Joiner.on('|').join(modelNum, entityId, scenarioId, fyId, periodId, execCurrency), () -> {
            IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(modelNum, entityId).getBaseTreeNode();
            if (!OlapDataVerifyServiceHelper.checkPeriodOpenStatus(baseTreeNode.getModelId(), modelNum, baseTreeNode.getNumber(), scenarioId, fyId, periodId)) {
                return "period";
            }
            McStatus mc = McStatus.getMcStatus(MemberReader.findModelIdByNum(modelNum), baseTreeNode.getId(), scenarioId, fyId, periodId);
            String ec = baseTreeNode.getCurrency();
            if(ec == null){
                return "";
            }
            if ((mc.getArchive().isArchive() || mc.getFlow().isSubmit()) && ec.equals(execCurrency)) {
                return "merge";
            } else {
                return "";
            }
        });
    }

    /**
     * 记录提示信息
     */
    private String getMsg(List<String> noOpen, List<String> merged, List<String> adjust) {
        // Builds the remark from a header and a section for each non-empty list; period items are
        // separated by line separators, while merge and adjust items are separated by commas. Once
        // the text reaches 200 characters after an item, "..." is appended and the text is
        // returned, so later items and sections are dropped. The length is tested only after
        // appending, so the text can exceed 200 characters.
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("校验失败：", "ModelOlapOperationTask_6", "fi-bcm-formplugin")).append(ConfigurationUtil.getString("line.separator"));
        if (CollectionUtils.isNotEmpty(noOpen)) {
            sb.append(ResManager.loadKDString("期间未开启：", "ModelOlapOperationTask_7", "fi-bcm-formplugin")).append(ConfigurationUtil.getString("line.separator"));
            for (String msg : noOpen) {
                sb.append(msg);
                if (sb.length() >= 200) {
                    sb.append("...");
                    return sb.toString();
                }
                sb.append(ConfigurationUtil.getString("line.separator"));
            }
        }
        if (CollectionUtils.isNotEmpty(merged)) {
            // The header always makes the builder non-empty, so an extra line separator always
            // comes before this section.
            if (sb.length() > 0) {
                sb.append(ConfigurationUtil.getString("line.separator"));
            }
            sb.append(ResManager.loadKDString("智能合并流程已提交：", "ModelOlapOperationTask_8", "fi-bcm-formplugin")).append(ConfigurationUtil.getString("line.separator"));
            for (String msg : merged) {
                sb.append(msg);
                if (sb.length() >= 200) {
                    sb.append("...");
                    return sb.toString();
                }
                sb.append(",");
            }
        }
        if (CollectionUtils.isNotEmpty(adjust)) {
            if (sb.length() > 0) {
                sb.append(ConfigurationUtil.getString("line.separator"));
            }
            sb.append(ResManager.loadKDString("调整抵销分录已审核：", "ModelOlapOperationTask_9", "fi-bcm-formplugin")).append(ConfigurationUtil.getString("line.separator"));
            for (String msg : adjust) {
                sb.append(msg);
                if (sb.length() >= 200) {
                    sb.append("...");
                    return sb.toString();
                }
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Sends progress num with a description naming copy or clear; opType chooses only the word and
     * has no effect on the value.
     */
    private void feedBack(int num, boolean opType) {
        String opTip = opType ? ResManager.loadKDString("复制", "ModelOlapOperationTask_1", "fi-bcm-formplugin") : ResManager.loadKDString("清除", "ModelOlapOperationTask_2", "fi-bcm-formplugin");
        String desc = String.format(ResManager.loadKDString("开始执行数据%s", "ModelOlapOperationTask_3", "fi-bcm-formplugin"), opTip);
        feedbackProgress(num, desc, null);
    }
}
