/*
 * Imports members under the fixed parent "ICOEntity" of the preset internal-company dimension,
 * writing to the entity "bcm_icmembertree". Before validation, rows are matched by number against
 * stored members of the current model. Matched rows get their id and loaded record attached, and
 * unmatched rows get new ids only when the import type allows adding. beforeSave then resolves the
 * model, dimension and parent ids that buildDyn needs, and insert and update build their records
 * the same way. Inserted members are saved, logged as imported, and then created in the
 * multidimensional store, in that order.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

/**
 * description: 快速导入插件
 */
public class DimensionFastImport extends AbsCommonImport {
    /**
     * Null until beforeSave runs. buildDyn reads all three, so saving needs
     * beforeSave to have run first.
     */
    private Long modelId;
    private Long dimId;
    private Long parentId;

    /**
     * Sets the target entity after the base setup, so the queries, loads and saves in this class
     * use "bcm_icmembertree".
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        entityName = "bcm_icmembertree";
        return this;
    }

    /**
     * OVERRIDE goes to saveOverride, while OVERRIDENEW and NEW share saveOverrideNew. Any other
     * import type stops the batch with an error.
     */
    @Override
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        switch (importType) {
            case OVERRIDE:
                return saveOverride(billDataList);
            case OVERRIDENEW:
            case NEW:
                return saveOverrideNew(billDataList);
            default:
                throw new KDBizException(ResManager.loadKDString("导入类型有误。", "AbsCommonImport_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * With OVERRIDE, only rows whose number already exists get an id, so new numbers stay without
     * one. OVERRIDENEW and NEW also pass unmatched rows to updateWithNewId. Other import types
     * leave the rows untouched.
     */
    @Override
    public void beforeValidation(List<ImportBillData> rowDatas) {
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        switch (importType) {
            case OVERRIDE:
                updateWithExistId(rowDatas, false);
                break;
            case OVERRIDENEW:
            case NEW:
                updateWithExistId(rowDatas, true);
                break;
        }
    }

    /**
     * Rows are matched to stored members by their number.
     */
    @Override
    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * The parent is looked up by the number "ICOEntity" in the model's internal-company dimension,
     * so every new row built later sits under that one member.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        dimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.INTERNALCOMPANY_DIM);
        parentId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), MemberReader.getDimensionNumById(dimId), "ICOEntity").getId();
    }


    /**
     * Checks run in order and the first failure's message is returned: dynamic storage, then share
     * storage, then the number format. An empty Optional means the row passes.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        if (StorageTypeEnum.DYNAMIC.index.equals(data.get("storagetype"))) {
            return Optional.of(ImportMsgUtils.leafNodeShouldNotDynamic());
        }
        if (StorageTypeEnum.SHARE.index.equals(data.get("storagetype"))) {
            return Optional.of(ImportMsgUtils.curDimensionNotSupportShareMem());
        }
        String checkMsg = DimensionUtils.checkNumber(data.getString("number"));
        if (checkMsg != null) {
            return Optional.of(checkMsg);
        }

        return Optional.empty();
    }

    /**
     * One query finds the stored ids for all distinct numbers, and then each matching row gets its
     * id and a fully loaded record, with one load per row. For example, with rows A and B where
     * only A is stored as id 100, A gets id 100 and its record, while B goes to updateWithNewId
     * only when addNew is true.
     */
    @Override
    protected void updateWithExistId(List<ImportBillData> rowDatas, boolean addNew) {
        List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(rowDatas.size());
        Set<String> numbers = rowDatas.stream().map(r -> r.getData().getString("number")).collect(Collectors.toSet());
        Map<String, Long> numberMap = getExistNumber(numbers);
        Set<String> existsNumbers = numberMap.keySet();
        for (ImportBillData rowData : rowDatas) {
            String number = rowData.getData().getString("number");
            if (existsNumbers.contains(number)) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(numberMap.get(number), entityName);
                rowData.getData().put("id", numberMap.get(number));
                rowData.getData().put("existingRecordDy", data);
            } else if (addNew) {
                newDataList.add(rowData);
            }
        }
        if (!CollectionUtils.isEmpty(newDataList)) {
            updateWithNewId(newDataList);
        }
    }

    /**
     * Always empty, so no stored record comes through this path; buildDyn reads matched records
     * from the row data under "existingRecordDy".
     */
    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {


        return Optional.empty();
    }


    /**
     * Reads the model id directly from the import option, so it works before beforeSave sets
     * modelId. If two stored rows share a number, the first id returned is kept.
     */
    private Map<String, Long> getExistNumber(Set<String> numbers) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(ctx.getOption().get("BcmModelId")));
        filter.and("number", "in", numbers);
        return QueryServiceHelper.query(entityName, "id,number", filter.toArray()).stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (v1, v2) -> v1));
    }

    /**
     * Insert and update both use buildDyn; a row is treated as existing only if it carries
     * "existingRecordDy".
     */
    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        return buildDyn(billDataList);
    }

    private DynamicObject[] buildDyn(List<ImportBillData> billDataList) {
        List<DynamicObject> records = new ArrayList<>(billDataList.size());
        // Only new rows use a sequence. The first follows the parent's highest one and each later
        // one gets the next integer, e.g. 7, then 8, 9. Existing rows keep their dseq.
        int seq = MemberServiceHelper.getMaxSeqByParent(entityName, modelId, parentId) + 1;
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName);
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            String number = data.getString("number");
            String name = data.getString("name");
            DynamicObject dyn;
            // Rows matched in updateWithExistId reuse their loaded record. Other rows are
            // initialized under the ICOEntity parent, stamped with the current user and time, and
            // marked as non-system members.
            if (data.get("existingRecordDy") != null) {
                dyn = (DynamicObject) data.get("existingRecordDy");
            } else {
                dyn = MemberServiceHelper.initCommonDyObject(entityName, modelId, dimId, number, name, parent, seq);
                dyn.set("creator", RequestContext.get().getCurrUserId());
                dyn.set("createtime", TimeServiceHelper.now());
                dyn.set("issysmember", DimMemTypeEnum.UNSYSMEM.getIndex());
                dyn.set("dseq", seq++);
            }
            // Model and name are written for both kinds of row, so an update replaces the stored
            // name with the row's value.
            dyn.set("model", modelId);
            dyn.set("name", data.get("name"));
            records.add(dyn);
        }
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * Saving runs first. Then each number is logged with its name as an import and created in the
     * multidimensional store with its storage type under "ICOEntity". If a number appears twice,
     * the log map keeps the last name.
     */
    @Override
    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        DynamicObject[] dys = buildInsertDynamicObject(billDataList);
        SaveServiceHelper.save(dys);
        Map<String, String> members = new HashMap<>(dys.length);
        List<Tuple<String, Integer, String>> memberList = new ArrayList<>(dys.length);
        for (DynamicObject obj : dys) {
            members.put(obj.getString("number"), obj.getString("name"));
            memberList.add(Tuple.create(obj.getString("number"), obj.getInt("storagetype"), "ICOEntity"));
        }
        //插入变更日志
        MemberServiceHelper.modifyLog(modelId, dimId, members, DimMemberOperateTypeEnum.IMPORT_NEW);
        //同步创建多维库维度成员
        OlapServiceHelper.batchCreateDimensionMembers(MemberReader.findModelNumberById(modelId), MemberReader.getDimensionNumById(dimId), memberList);
    }
}
