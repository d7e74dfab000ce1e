/*
 * Imports data-lock range settings for one model in a forced batch of up to 100000 rows. Each row
 * names a lock plan by number and lists dimension, member and scope entries. save first validates
 * every row, resolving plan, dimension and member numbers to ids in place and flagging bad rows
 * with an isError key. buildDyn then turns each unflagged row into two setting records. Existing
 * settings of the affected plans are deleted before the new ones are saved, so an import replaces
 * a plan's settings rather than adding to them, and those plans' lock-scope caches are cleared
 * afterwards. beforeSave must run before save, because it sets the model id.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.impexport.BillResult;

public class DataLockSettingImportPlugin extends BatchImportPlugin {

    /**
     * Model id read from the import options in beforeSave; every query, permission check and new
     * record in this class uses it, so it is null until beforeSave has run.
     */
    private Long modelId;
    private static final String entityName = "bcm_datalocksetting_new";
    /**
     * Shared result of one save call: save resets it to success, log switches it to failure on any
     * error, and validateBillData attaches one map per input row as its data.
     */
    private final ApiResult apiResult = new ApiResult();

    @Override
    protected int getBatchImportSize() {
        // The 15-rows-per-plan limit in validateBillData is counted per save call, so this size
        // bounds how many rows share one count.
        return 100000;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected void beforeSave(List<ImportBillData> list, ImportLogger importLogger) {
        super.beforeSave(list, importLogger);
        // Read here because validateBillData and buildDyn both rely on the field.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
    }

    @Override
    protected ApiResult save(List<ImportBillData> list, ImportLogger importLogger) {
        apiResult.setSuccess(true);
        validateBillData(list, importLogger);
        // Rows flagged during validation produce no records, so failed rows are left out while
        // valid rows in the same batch are still saved.
        DynamicObject[] dys = buildDyn(list);
        // Only plans that still have at least one valid row are touched; a plan whose rows all
        // failed keeps its existing settings.
        Set<Long> planIds = Arrays.stream(dys).map(planId -> planId.getLong("plan")).collect(Collectors.toSet());
        // The delete of all existing settings for these plans runs before the save in the same
        // executeWithTX callback, so each plan's settings are replaced as a whole.
        PlatUtil.executeWithTX((txHandle) -> {
            DeleteServiceHelper.delete(entityName, new QFBuilder("plan", "in", planIds).toArray());
            SaveServiceHelper.save(dys);
        });
        // Clearing follows the write so later lock-scope reads for these plans are rebuilt from
        // the saved records.
        planIds.forEach(DataLockHelper::clearLockScopeSettingCache);
        return apiResult;
    }

    /**
     * Checks rows in input order. For each row it stops at the first plan-level failure: empty
     * number, unknown plan, no write permission or empty lock scope. Within a row's scope it
     * reports every bad dimension or member. A row that passes has its plan id and resolved ids
     * written back into its JSON for buildDyn.
     */
    protected void validateBillData(List<ImportBillData> billDatas, ImportLogger log) {
        //校验结果
        List<BillResult> savedBillResults = new ArrayList<BillResult>(16);

        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);


        // Only plans of this model whose stage is not 0 are accepted; if several plans share a
        // number, the first returned by the query is kept.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("stage", "!=", 0L);
        filter.and("number", "in",
                billDatas.stream().map(ImportBillData::getData).map((data) -> data.getString("plannumber")).collect(Collectors.toList()));
        Map<String, DynamicObject> planMap = QueryServiceHelper.query("bcm_datalockplanentity", "id,number", filter.toArray())
                .stream().collect(Collectors.toMap((plan) -> plan.getString("number"), (plan) -> plan, (p1, p2) -> p1));
        // index is the row's position in this call, starting at 0, and is set on every result,
        // including failed rows.
        int index = 0;
        Map<String, AtomicInteger> planNumMap = new HashMap<>(planMap.size());
        for (ImportBillData bill : billDatas) {
            String planNumber = bill.getData().getString("plannumber");
            BillResult result = new BillResult();
            //传入的第几条
            result.setIndex(index++);
            //传入的
            result.setNumber(planNumber);
            //默认成功
            result.setSucess(true);
            result.setData(bill.getData());
            result.setId(GlobalIdUtil.genGlobalLongId());

            savedBillResults.add(result);

            if (StringUtils.isEmpty(planNumber)) {
                result.setSucess(false);
                log(bill, bill.getStartIndex(), ResManager.loadKDString("锁定方案编码不能为空。", "DataLockSettingImportPlugin_1", "fi-bcm-formplugin", new Object[0]), log);
                continue;
            }

            DynamicObject plan = planMap.get(planNumber);
            if (plan == null) {
                result.setSucess(false);
                log(bill, bill.getStartIndex(), ResManager.loadKDString("请录入有效的锁定方案。", "DataLockSettingImportPlugin_2", "fi-bcm-formplugin", new Object[0]), log);
                continue;
            }

            // canWrite caches its answer per plan in the thread, so many rows naming one plan cost
            // a single permission lookup.
            if (!canWrite(plan.getLong("id"))) {
                result.setSucess(false);
                log(bill, bill.getStartIndex(), ResManager.loadKDString("无方案的写入权限。", "DataLockSettingImportPlugin_3", "fi-bcm-formplugin", new Object[0]), log);
                continue;
            }

            JSONArray lockScope = bill.getData().getJSONArray("lockscope");
            if (lockScope == null || lockScope.isEmpty()) {
                result.setSucess(false);
                log(bill, bill.getStartIndex(), ResManager.loadKDString("锁定范围不能为空。", "DataLockSettingImportPlugin_4", "fi-bcm-formplugin", new Object[0]), log);
                continue;
            }

            // Stores the plan id that buildDyn copies into each record.
            bill.getData().put("plan", plan.getLong("id"));

            // row offsets the logged line from the bill's start index by the item's position in
            // lockscope, so errors point at the scope line; non-object items are skipped but still
            // counted.
            int row = 0;
            for (Object item : lockScope) {
                if (item instanceof JSONObject) {
                    JSONObject dimObj = ((JSONObject) item).getJSONObject("dimension");
                    Dimension dim = dimObj == null ? null : schemeContext.getDimensionByNumber(dimObj.getString("number"));
                    if (dim == null) {
                        result.setSucess(false);
                        log(bill, bill.getStartIndex() + row, ResManager.loadKDString("请录入有效维度。", "DataLockSettingImportPlugin_5", "fi-bcm-formplugin", new Object[0]), log);
                        row++;
                        continue;
                    }
                    String membernum = ((JSONObject) item).getString("membernum");
                    // Members are looked up by model number, dimension number and member number;
                    // NotFoundTreeNode is the no-match sentinel and is compared by identity.
                    IDNumberTreeNode member = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(modelId), dim.getNumber(), membernum);
                    if (member == IDNumberTreeNode.NotFoundTreeNode) {
                        result.setSucess(false);
                        log(bill, bill.getStartIndex() + row, ResManager.loadKDString("请录入有效成员。", "DataLockSettingImportPlugin_6", "fi-bcm-formplugin", new Object[0]), log);
                        row++;
                        continue;
                    }
                    ((JSONObject) item).put("dimension", dim.getId());
                    ((JSONObject) item).put("member", member.getId());
                    ((JSONObject) item).put("scope", ((JSONObject) item).getInteger("scope"));
                }
                row++;
            }


            // Only rows that passed every check count toward the limit. For example, with 16 valid
            // rows for plan P in one call, the first 15 raise the count to 15 and the 16th is
            // rejected, while rows that failed earlier take no slot.
            if (!bill.getData().containsKey("isError")) {
                AtomicInteger count = planNumMap.computeIfAbsent(planNumber, (k) -> new AtomicInteger());
                if (count.get() == 15) {
                    result.setSucess(false);
                    log(bill, bill.getStartIndex(), ResManager.loadKDString("单一方案只能维护15行配置。", "DataLockSettingImportPlugin_7", "fi-bcm-formplugin", new Object[0]), log);
                    continue;
                } else {
                    count.incrementAndGet();
                }
            }

        }

        // One result map per input row, in input order, successful or not.
        List<Map<String, Object>> apiResultData = new ArrayList<Map<String, Object>>(10);
        savedBillResults.forEach(t -> apiResultData.add(t.toMap()));
        apiResult.setData(apiResultData);
    }

    /**
     * Each valid row becomes two records with the same plan and scope: one with issubmit 1 and one
     * with issubmit 0. dseq runs across the whole call, so two valid rows give dseq 0 and 1 for
     * the first row and 2 and 3 for the second.
     */
    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        int row = 0;
        for (ImportBillData importBillData : billDataList) {
            // remove both tests for the error flag and strips it from the row data, so a flagged
            // row is dropped here.
            if (importBillData.getData().remove("isError") != null) {
                continue;
            }
            JSONObject data = importBillData.getData();
            JSONArray lockScope = data.getJSONArray("lockscope");
            if (lockScope != null) {
                DynamicObject planSetting = BusinessDataServiceHelper.newDynamicObject(entityName);
                planSetting.set("model", modelId);
                planSetting.set("plan", importBillData.getData().get("plan"));
                planSetting.set("issubmit", "1");
                planSetting.set("dseq", row++);

                lockScope.forEach((item) -> {
                    if (item instanceof JSONObject) {
                        DynamicObject addNew = planSetting.getDynamicObjectCollection("memscope").addNew();
                        addNew.set("dimension", ((JSONObject) item).get("dimension"));
                        addNew.set("member", ((JSONObject) item).get("member"));
                        addNew.set("scope", ((JSONObject) item).getInteger("scope"));
                    }
                });
                records.add(planSetting);

                DynamicObject planSettingCopy = BusinessDataServiceHelper.newDynamicObject(entityName);
                planSettingCopy.set("model", modelId);
                planSettingCopy.set("plan", importBillData.getData().get("plan"));
                planSettingCopy.set("issubmit", "0");
                planSettingCopy.set("dseq", row++);

                lockScope.forEach((item) -> {
                    if (item instanceof JSONObject) {
                        DynamicObject addNew = planSettingCopy.getDynamicObjectCollection("memscope").addNew();
                        addNew.set("dimension", ((JSONObject) item).get("dimension"));
                        addNew.set("member", ((JSONObject) item).get("member"));
                        addNew.set("scope", ((JSONObject) item).getInteger("scope"));
                    }
                });
                records.add(planSettingCopy);

            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * Model managers may always write. Otherwise the current user's permission entries for lock
     * plans in this model are read, and the plan is refused when its id appears under any
     * permission type other than WRITEIN. A plan absent from the map counts as writable. The
     * answer is cached in ThreadCache under permissionCheck# plus the plan id.
     */
    private boolean canWrite(long planId) {
        return ThreadCache.get("permissionCheck#" + planId, () -> {
            if (MemberPermHelper.isModelManager(modelId)) {
                return true;
            }

            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity",
                    String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
            Set<Long> ids = permMap.entries().stream().filter((e) -> !DataTypeEnum.WRITEIN.getIndex().equals(e.getKey()))
                    .map(Map.Entry::getValue).collect(Collectors.toSet());
            return !ids.contains(planId);
        });
    }

    /**
     * Marks the row so that buildDyn skips it and the 15-row count ignores it, switches the whole
     * result to failure, and writes msg to the import log at the given row.
     */
    public void log(ImportBillData bill, Integer row, String msg, ImportLogger log) {
        bill.getData().put("isError", true);
        apiResult.setSuccess(false);
        log.log(row, msg);
    }

}
