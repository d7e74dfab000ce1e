package kd.fi.bcm.formplugin.importhelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

/**
 * Base of the app's import plugins: imports of the app's own entities run through the host's
 * import start form (bos_importstart), where the import plugin named handles the rows of the
 * entity's import template for the model.
 * <p>
 * The import of a batch: the ids of the rows (those of stored records, new ones for the rows to
 * add), the check of each row, then the rows are added or written over by the import type; a row
 * that fails is shown in the import log with its reason.
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    /**
     * Opens the import of the entity with the import plugin for the model of the app, titled
     * caption: the plugin as the start's enabled entry of "plugins", the model also as BcmModelId,
     * the import option the import plugins read; the close call back hears when it is done.
     */
    public static void invokeOperation(String entityNumber, String pluginClassName, CloseCallBack closeCallBack, long modelId,
            ApplicationTypeEnum application, IFormView view, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importstart");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("BillFormId", entityNumber);
        parameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        parameter.setCustomParam("plugins", Collections.singletonList(ImmutableMap.of("ClassName", pluginClassName, "Enabled", Boolean.TRUE)));
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
        parameter.setCustomParam("BcmModelId", modelId);
        parameter.setCustomParam("appnum", application == null ? null : application.getAppnum());
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** the rows of the batch that add records (they got new ids) */
    private final Set<ImportBillData> newRows = new HashSet<>(16);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        newRows.clear();
        beforeValidation(rowdatas);
        List<ImportBillData> passed = new ArrayList<>(rowdatas.size());
        for (ImportBillData row : rowdatas) {
            Optional<String> refusal = validateBillData(row);
            if (refusal.isPresent()) {
                logger.log(row.getStartIndex(), refusal.get()).fail();
            } else {
                passed.add(row);
            }
        }
        Map<Object, String> errors = passed.isEmpty() ? new HashMap<>(0) : saveBatch(passed);
        errors.forEach((row, message) -> logger.log(Integer.valueOf(row.toString()), message).fail());
        ApiResult result = new ApiResult();
        result.setSuccess(logger.getFailed() == 0);
        return result;
    }

    /** The match field of the rows and the stored records. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** Before the checks: the rows of stored records get their ids, the others (when added) new ones. */
    public void beforeValidation(List<ImportBillData> rowDatas) {
        updateWithExistId(rowDatas, ImportHelper.getImportType(ctx) != ImportOperateType.OVERRIDE);
    }

    /** Why the row cannot be imported; empty when it can. */
    protected Optional<String> validateBillData(ImportBillData bill) {
        return Optional.empty();
    }

    /** The stored record the row writes over, if any. */
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        return Optional.empty();
    }

    /** Rows with a stored record take its id; the others get new ids when addNew. */
    protected void updateWithExistId(List<ImportBillData> rowDatas, boolean addNew) {
        List<ImportBillData> newDataList = new ArrayList<>(rowDatas.size());
        for (ImportBillData row : rowDatas) {
            Optional<DynamicObject> old = getDbOld(row);
            if (old.isPresent()) {
                row.getData().put("id", old.get().getPkValue());
            } else if (addNew) {
                newDataList.add(row);
            }
        }
        if (!newDataList.isEmpty()) {
            updateWithNewId(newDataList);
        }
    }

    /** The rows add records: each gets a new id. */
    protected void updateWithNewId(List<ImportBillData> rowDatas) {
        for (ImportBillData row : rowDatas) {
            row.getData().put("id", DBServiceHelper.genGlobalLongId());
            newRows.add(row);
        }
    }

    /** Stores the checked rows by the import type; returns the reasons of the rows that failed by row. */
    public Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        try {
            switch (ImportHelper.getImportType(ctx)) {
                case OVERRIDE:
                    return saveOverride(billDataList);
                case OVERRIDENEW:
                    return saveOverrideNew(billDataList);
                default:
                    return saveNew(billDataList);
            }
        } catch (RuntimeException e) {
            return buildErrorMap(billDataList, e, new HashMap<>(8));
        }
    }

    /**
     * The reasons of the rows of a batch whose save failed with the exception: each row (by its start index)
     * fails with the exception's message.
     */
    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object, String> errorMap) {
        for (ImportBillData row : billDataList) {
            errorMap.put(row.getStartIndex(), e.getMessage());
        }
        return errorMap;
    }

    /** Adds the rows that got new ids; a row of a stored record is refused. */
    protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
        Map<Object, String> errors = new HashMap<>(8);
        List<ImportBillData> inserts = new ArrayList<>(billDataList.size());
        for (ImportBillData row : billDataList) {
            if (newRows.contains(row)) {
                inserts.add(row);
            } else {
                errors.put(row.getStartIndex(), ResManager.loadKDString("数据已存在。", "AbsCommonImport_2", "fi-bcm-formplugin"));
            }
        }
        if (!inserts.isEmpty()) {
            batchInsertDBOpt(inserts);
        }
        return errors;
    }

    /** Writes over the stored records of the rows; a row without one is refused. */
    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        Map<Object, String> errors = new HashMap<>(8);
        List<ImportBillData> updates = new ArrayList<>(billDataList.size());
        for (ImportBillData row : billDataList) {
            if (row.getData().get("id") != null && !newRows.contains(row)) {
                updates.add(row);
            } else {
                errors.put(row.getStartIndex(), ResManager.loadKDString("数据不存在，不能覆盖。", "AbsCommonImport_3", "fi-bcm-formplugin"));
            }
        }
        if (!updates.isEmpty()) {
            batchUpdateDBOpt(updates);
        }
        return errors;
    }

    /** Adds the rows that got new ids and writes over the others. */
    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        List<ImportBillData> inserts = new ArrayList<>(billDataList.size());
        List<ImportBillData> updates = new ArrayList<>(billDataList.size());
        for (ImportBillData row : billDataList) {
            (newRows.contains(row) ? inserts : updates).add(row);
        }
        if (!inserts.isEmpty()) {
            batchInsertDBOpt(inserts);
        }
        if (!updates.isEmpty()) {
            batchUpdateDBOpt(updates);
        }
        return new HashMap<>(0);
    }

    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        SaveServiceHelper.save(buildInsertDynamicObject(billDataList));
    }

    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        SaveServiceHelper.save(buildUpdateDynamicObject(billDataList));
    }

    /** The records the rows add: the row's fields on a new record of the entity. */
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] records = new DynamicObject[billDataList.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.newDynamicObject(entityName);
            copyFields(billDataList.get(i), records[i]);
        }
        return records;
    }

    /** The stored records the rows write over, with the row's fields. */
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] records = new DynamicObject[billDataList.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.loadSingle(billDataList.get(i).getData().get("id"), entityName);
            copyFields(billDataList.get(i), records[i]);
        }
        return records;
    }

    private void copyFields(ImportBillData row, DynamicObject record) {
        row.getData().forEach((field, value) -> {
            if (record.getDynamicObjectType().getProperties().containsKey(field)) {
                record.set(field, value);
            }
        });
    }
}
