/*
 * Imports the entry lines of an equity worksheet template ("bcm_invsheetttplentrys") from bills
 * that each hold header fields and a list of "invelimtplentry" lines. save() drives one batch in
 * order. It reads the model, template and process from the parent form, then fetches every
 * referenced dimension member, relation type and catalog with bulk queries. It validates each bill
 * and turns the valid ones into dynamic objects, matches them by number against stored entries,
 * splits them into updates and inserts, and saves them in one transaction. Any failure logged
 * along the way fails the whole batch, and the outcome is written to the operation log.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.invest.util.InvRelaTypeConfigUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvSheetTemplatetSettingImportPlugin extends BatchImportPlugin {
    public static final String SEPARATOR = "@@@";
    public static final String SHEETTEMPLATE = "sheettemplate";
    public static final String MYCOMPANY = "mycompany";
    public static final String INTERNALCOMPANY = "internalcompany";

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return 50000;
    }

    private static Log log = LogFactory.getLog(InvSheetTemplatetSettingImportPlugin.class);
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Context state set by intModelAndPermMap at the start of each save() and read by every later
     * step; modelId stays 0 if that lookup fails, and dataFromDB checks for that.
     */
    private long modelId;
    DynamicObject modelDy;
    DynamicObject sheettemplate;
    DynamicObject process;
    String templateNumber;
    Long templateId;
    List<Long> relationTypeList;
    /**
     * Highest stored entry sequence for the template, kept as a string; collectionData parses it
     * with Integer.parseInt, so it must hold digits only.
     */
    String maxEntrySeq;
    /**
     * Members of the template's account layout keyed by number, keeping the first on duplicates;
     * ruleexpr and ruleexprdept values must be keys here (or "bn") and are replaced by the member
     * ids.
     */
    Map<String, DynamicObject> dimMemberMaps;

    /**
     * Dimensions whose values are not checked per entry line; they are still collected and
     * queried, but removed from allDim before validation.
     */
    private String[] noDealDims = new String[]{"scenario", "model", "entity", "period", "year", "currency"};

    /**
     * Removed from allDim before validation like noDealDims, and exempt from the leaf-member rule
     * in validDimMember.
     */
    private String[] entityDims = new String[]{"process"};

    /**
     * Maps the model's dimension field names to the user-defined dimension keys used in the import
     * JSON; getAllDims applies it, e.g. "dim3" becomes "userdefine3".
     */
    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    {
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");
    }

    /**
     * Inverse of userdefineMap2Nums; validDimMember uses it to go from "userdefine3" back to
     * "dim3" and from there to the display name of that dimension.
     */
    private final Map<String, String> userdefineMap2fields = new HashMap<>();
    {
        userdefineMap2fields.put("userdefine1", "dim1");
        userdefineMap2fields.put("userdefine2", "dim2");
        userdefineMap2fields.put("userdefine3", "dim3");
        userdefineMap2fields.put("userdefine4", "dim4");
        userdefineMap2fields.put("userdefine5", "dim5");
        userdefineMap2fields.put("userdefine6", "dim6");
    }

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // Failures logged while the framework parsed the rows mean nothing is saved;
        // failedBeforeSave reports the whole batch as failed.
        if (logger.getFailed() != 0) {
            return failedBeforeSave(importBillDataList, logger);
        }

        ApiResult result;
        try {
            // Must run first: every later step reads modelId, the template, the process, the
            // layout members and the max sequence set here.
            intModelAndPermMap();
            Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport =
                    getEffectiveData(importBillDataList, logger, modelId, "bcm_invsheetttplentrys");
            // getEffectiveData only logs problems per row; this turns any of them into one
            // exception so no bill of the batch is saved.
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // Only bills that carried a number are rows of p1, so only those are matched against
            // stored entries; numberless bills wait in p2 until collectionData numbers them.
            Map<String, DynamicObject> dataFromDB = selectDataFromDB(effectiveDataFromImport.p1);
            ImportOperateType importType = ImportHelper.getImportType(ctx);
            // collectionData adds newly numbered entries into p1, and buildResult relies on that
            // to find their import rows.
            Set<DynamicObject> dataCollection = collectionData(effectiveDataFromImport.p1, effectiveDataFromImport.p2, dataFromDB, importType, logger);
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));
            DynamicObject[] entryEntity = doSave(dataCollection);
            result = buildResult(effectiveDataFromImport.p1, entryEntity);

            logSuccess();
        } catch (KDBizException e) {
            log.error(e);
            // the whole batch fails; attach the message to the last logged row
            int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseThrow(() -> e);
            // When no row had been logged, the orElseThrow above rethrows the exception unchanged.
            // Otherwise every bill of the batch is counted as failed and an empty result flagged
            // as successful is returned, so the per-row outcome comes only from the logger.
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
            result = new ApiResult();
            result.setSuccess(true);
            result.setData(Collections.emptyList());
            // Runs even when the model was never loaded; writeOperationLog then passes a null
            // model id.
            logFail();
        }
        return result;
    }

    private Map<String, DynamicObject> selectDataFromDB(Table<String, String, EffectiveData> effectiveDataFromImport) {
        // The row keys are the numbers of the imported bills, so one query fetches every stored
        // entry of this model and template that an import row could update.
        Set<String> allInvestedCompany = effectiveDataFromImport.rowKeySet();
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId).and(SHEETTEMPLATE, "=", templateId)
                .and(NUMBER, "in", allInvestedCompany);
        // Ids are queried first and the full objects loaded afterwards, so the update path in
        // collectionData gets complete objects whose entry lines cvtDynamicObject can rebuild.
        DynamicObjectCollection tpls = QueryServiceHelper
                .query("bcm_invsheetttplentrys", "id", qfBuilder.toArray());
        List<Long> ids = tpls.stream()
                .map(tpl -> tpl.getLong("id"))
                .collect(Collectors.toList());
        DynamicObject[] tplDys = BusinessDataServiceHelper
                .load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bcm_invsheetttplentrys"));
        // Keyed by number; if two stored entries share a number, the first loaded one is kept.
        return Arrays.stream(tplDys).collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v1));
    }

    /**
     * Splits the imported rows into updates of existing entries and new entries,
     * numbering new entries without a number after the template's highest sequence.
     */
    private Set<DynamicObject> collectionData(Table<String, String, EffectiveData> effectiveDataMap,
                                              List<EffectiveData> effectiveDataList, Map<String, DynamicObject> dataFromDB,
                                              ImportOperateType importType, ImportLogger logger) {
        Set<DynamicObject> updateSet = new HashSet<>(16);
        Set<DynamicObject> addSet = new HashSet<>(16);
        Set<DynamicObject> resultSet = new HashSet<>();

        // The counter starts at the stored maximum and is raised by imported numbers of the form
        // template number plus three digits, so it never starts below either.
        AtomicInteger maxSeq = new AtomicInteger(Integer.parseInt(maxEntrySeq));
        effectiveDataMap.cellSet().forEach(cell -> {
            String key = cell.getRowKey();
            EffectiveData data = cell.getValue();
            // An imported number found in the database means an update of that entry; otherwise
            // the bill becomes a new entry.
            DynamicObject dyfromdb = dataFromDB != null ? dataFromDB.get(key) : null;
            if (dyfromdb != null) {
                // Import type NEW forbids touching existing entries; the row is failed and save()
                // later aborts the batch.
                if (ImportOperateType.NEW == importType) {
                    String msg = ResManager.loadKDString("\u6570\u636e\u5df2\u5b58\u5728\uff0c\u4e0d\u53ef\u65b0\u589e\u3002", "InvSheetTemplatetSettingImportPlugin_1", FI_BCM_FORM_PLUGIN);
                    logger.logAll(data.startIndex, new String[]{msg}).fail();
                } else {
                    // The stored object is overwritten from the bill's raw JSON, not from the
                    // object already converted, so fields absent from the file keep their stored
                    // values while entry lines are rebuilt from scratch.
                    DynamicObject dynamicObject = cvtDynamicObject(dataFromDB.get(key), data.dataJson, data.dimdys, (dy, dataJson) ->
                            cvtExtDimId(dimMemberMaps, (DynamicObject) dy, (JSONObject) dataJson));
                    updateSet.add(dynamicObject);
                }
            } else {
                String number = data.data.getString(NUMBER);
                // A new number must pass BCMNumberRule.checkNumber and be shorter than 45 bytes in
                // the platform default charset; a 44-character ASCII number passes, a 45-character
                // one fails, and non-ASCII characters count several bytes each.
                if (BCMNumberRule.checkNumber(number)){
                    if (number.getBytes().length < 45){
                        addSet.add(data.data);
                    } else {
                        String msg = ResManager.loadKDString("\u8bf7\u68c0\u67e5\u5bfc\u5165\u5206\u5f55\u7f16\u7801\uff0c\u540d\u79f0\u957f\u5ea6\u5e94\u5c0f\u4e8e\u7b49\u4e8e45\u5b57\u7b26\u3002", "InvSheetTemplatetSettingImportPlugin_2", FI_BCM_FORM_PLUGIN);
                        logger.logAll(data.startIndex, new String[]{msg}).fail();
                    }
                }else {
                    String msg = ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "InvSheetTemplatetSettingImportPlugin_3", FI_BCM_FORM_PLUGIN);
                    logger.logAll(data.startIndex, new String[]{msg}).fail();
                }

                // keep the sequence above numbers of the form <template number><3 digits>
                if (number.startsWith(templateNumber)) {
                    // E.g. with template number "T1", the imported number "T1007" leaves substring
                    // "007", which raises maxSeq to at least 7; "T107" (two digits) and "T1ABC" do
                    // not count.
                    String substring = number.substring(templateNumber.length());
                    if (StringUtils.isNumeric(substring) && substring.length() == 3) {
                        maxSeq.set(Math.max(maxSeq.get(), Integer.parseInt(substring)));
                    }
                }
            }
        });
        // Updates are returned in every import mode, new entries only when the mode is not
        // OVERRIDE, so OVERRIDE never inserts.
        resultSet.addAll(updateSet);
        if (ImportOperateType.OVERRIDE != importType) {
            if (CollectionUtils.isNotEmpty(effectiveDataList)) {
                effectiveDataList.stream().forEach(data -> {
                    // Each numberless bill gets the next counter value formatted to three digits;
                    // e.g. template "T1" with maxSeq 5 gives "T1006", then "T1007".
                    maxSeq.getAndIncrement();
                    String number = String.format("%03d", maxSeq.get());
                    data.data.set(NUMBER, templateNumber + number);
                    addSet.add(data.data);
                    // Registers the generated number in the table so buildResult can map the saved
                    // entry back to its import row.
                    effectiveDataMap.put(templateNumber + number, buildBizUniKey(data.data), data);
                });
            }
            resultSet.addAll(addSet);
        }

        return resultSet;
    }

    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // Falls back to row 5 when nothing was logged; the failed count adds the batch size to the
        // failures already recorded.
        int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(() -> 5);
        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size() + logger.getFailed());
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }

    private String getFailMsg() {
        return ResManager.loadKDString("\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u6309\u63d0\u793a\u4fee\u6539\u540e\u91cd\u65b0\u5bfc\u5165\u3002", "InvSheetTemplatetSettingImportPlugin_4", FI_BCM_FORM_PLUGIN);
    }

    private DynamicObject[] doSave(Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            // An id of 0 marks an object with no stored id, such as those built by
            // newDynamicObject in getEffectiveData; objects loaded from the database are updates.
            if (datum.getLong("id") == 0L) {
                addNew.add(datum);
                continue;
            }
            update.add(datum);
        }
        // Updates and inserts share one required transaction; any exception marks it for rollback
        // and is rethrown, so save() handles a KDBizException per row and other exceptions
        // propagate.
        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                tx.markRollback();

                log.error(ex);
                throw ex;
            }
        }

        // Returns the same objects that were passed to the save calls; buildResult reads their
        // ids.
        return data.toArray(new DynamicObject[0]);
    }

    private ApiResult buildResult(Table<String, String, EffectiveData> effectiveData, DynamicObject[] entryEntity) {
        List<Map<String, Object>> billResults = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");
            String rowKey = buildRowKey(dynamicObject);
            String bizkey = buildBizUniKey(dynamicObject);
            // Each saved entry is found again by its number and its name@@@model key; the stored
            // dataIndex tells the framework which import row the id belongs to.
            EffectiveData effectiveDatum = effectiveData.row(rowKey).get(bizkey);

            BillResult billResult = new BillResult();
            billResult.setId(id);
            billResult.setIndex(effectiveDatum.dataIndex);
            billResult.setSucess(true);
            billResults.add(billResult.toMap());
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }

    private String buildRowKey(DynamicObject relation) {
        return relation.getString(NUMBER);
    }

    private String buildBizUniKey(DynamicObject dy) {
        // The model value is the id set by cvtDynamicObject, so within one import two rows differ
        // in this key only by name.
        return dy.getString("name") + SEPARATOR + dy.get(MODEL);
    }

    private void intModelAndPermMap() {
        try {
            // the import context keeps the form view in a private field
            Class<? extends ImportContext> contextClass = (Class<? extends ImportContext>) ((Object) ctx).getClass();
            Field viewField = contextClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(viewField);
            IFormView formView = (IFormView) viewField.get(ctx);
            // The parent view's model supplies the model, template and process that this import is
            // bound to.
            IFormView parentView = formView.getParentView();
            modelDy = (DynamicObject) parentView.getModel().getValue(MODEL);
            modelId = modelDy.getLong("id");
            sheettemplate = (DynamicObject) parentView.getModel().getValue(SHEETTEMPLATE);
            process = (DynamicObject) parentView.getModel().getValue("process");
            templateId = sheettemplate.getLong("id");
            templateNumber = sheettemplate.getString(NUMBER);
            // Relation types linked to the template; validInvrelaType rejects any other type.
            relationTypeList = InvSheetTemplateService.getInvSheetTempRelationType(templateId);
            DynamicObject[] tempRefExtdims = InvSheetTemplateService.getInvSheetAccLayout(templateId);
            dimMemberMaps = Arrays.stream(tempRefExtdims).collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));
            // Read here because collectionData parses it as the starting point for generated
            // numbers.
            maxEntrySeq = InvSheetTemplateService.getMaxEntrySeq(modelId, templateId, templateNumber);

        } catch (Exception e) {
            // Errors are only logged; fields not reached keep their previous values and later
            // steps work with those.
            log.error(e);
        }
    }

    private Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> getEffectiveData(List<ImportBillData> importBillDataList,
                                                                                                                         ImportLogger logger,
                                                                                                                         Long modelId, String entityName) {
        // Dimension keys as used in the import JSON, with dim1 to dim6 already turned into
        // userdefine1 to userdefine6.
        List<String> allDim = getAllDims(modelId);

        HashMultimap multimap = HashMultimap.create();
        Set<String> templateRelationNumbers = new HashSet<>(16);
        Set<String> templateChangeTypeNumbers = new HashSet<>(16);
        Set<String> templateElimCatalogNumbers = new HashSet<>(16);
        // A first pass gathers every number the batch refers to, so members, relation types and
        // catalogs are fetched with one query per kind rather than one per row.
        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            JSONArray invelimtplentry = data.getJSONArray("invelimtplentry");
            collectionDimMember(allDim, multimap, data, invelimtplentry);
            collectionRelationType(templateRelationNumbers, templateChangeTypeNumbers, data);
            Optional<String> number = Optional.ofNullable((JSONObject) data.get("adjustcatalog"))
                    .map(catalog -> catalog.getString(NUMBER));
            if (number.isPresent()){
                templateElimCatalogNumbers.add(number.get());
            }
        });

        // Maps each dimension to its members by number, only for dimensions that had at least one
        // value; data sort members are stored under "datasource".
        Map<String, Map<String, DynamicObject>> dbNumbers = dataFromDB(multimap, allDim);

        Map<String, DynamicObject> templateRelationTypeFromDB = templateRelationTypeFromDB(templateRelationNumbers, templateChangeTypeNumbers);

        Map<String, DynamicObject> templateElimCatalogFromDB = templateElimCatalogFromDB(templateElimCatalogNumbers);

        Table<String, String, EffectiveData> effectiveDatas = HashBasedTable.create();
        Map<String, EffectiveData> bizDatas = new HashMap<>(16);
        // rows without a number; they are numbered later
        List<EffectiveData> addNewEffectiveDatas = new ArrayList<>(16);

        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);
        List<String> entityDimList = Arrays.asList(entityDims);
        // Removed only now, after the lookups, so the context-given dimensions and process skip
        // the per-line checks below.
        allDim.removeAll(Arrays.asList(noDealDims));
        allDim.removeAll(entityDimList);
        Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);
        // Counts "bn" lines; it is reset at the start of every bill, so validRuleexpr allows one
        // balance line per bill.
        AtomicInteger index = new AtomicInteger(0);
        importBillDataList.forEach(importBillData -> {
            index.set(0);
            JSONObject dataEntity = importBillData.getData();
            // Header checks write into the shared rowLogs, and validInvrelaType also swaps the
            // relation type for its id; a bill failing them is logged at its start row and its
            // lines are not checked.
            validInvrelaType(invRelaTypeConfig, rowLogs, dataEntity, templateRelationTypeFromDB);
            // Per bill: the members resolved for its header and lines, which cvtDynamicObject
            // later uses to turn numbers into ids.
            Map<String, Map<String, DynamicObject>> dimDys = new HashMap<>(16);
            validTemplateElimCatalog(templateElimCatalogFromDB, rowLogs, dimDys, dataEntity);

            if (CollectionUtils.isNotEmpty(rowLogs)) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
                return;
            }

            JSONArray invelimtplentry = dataEntity.getJSONArray("invelimtplentry");

            // logIndex is a line's offset from the bill's start row, so line n is logged at
            // startIndex + n.
            int logIndex = 0;
            boolean isPass = true;

            for (Object json : invelimtplentry) {
                JSONObject data = (JSONObject) json;
                List<ImportLogger.ImportLog> entryRowLogs = new ArrayList<>(16);

                validDimMember(allDim, dbNumbers, entryRowLogs, dimDys, data);
                validRuleexpr(data, entryRowLogs, index, dimMemberMaps);
                // The flag is true when the process is not a relation process, and then
                // validEntity requires entitycomb "1".
                validEntity(data, entryRowLogs, !OrgRelaProcessMembPool.isRelaProcess(process.getString(NUMBER)));
                if (!entryRowLogs.isEmpty()) {
                    isPass = false;
                    // errors of the first entry line belong to the bill's own row
                    if (logIndex == 0) {
                        rowLogs.addAll(entryRowLogs);
                    } else {
                        logger.logAll(importBillData.getStartIndex() + logIndex, entryRowLogs).fail();
                    }
                    entryRowLogs.clear();
                }
                logIndex++;
            }

            // A bill is converted only if none of its lines failed; otherwise the first-line
            // messages gathered in rowLogs are logged at its start row.
            if (isPass) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                // The conversion gets cvtExtDimId, so ruleexpr numbers on the header and on every
                // line become layout member ids.
                dynamicObject = cvtDynamicObject(dynamicObject, dataEntity, dimDys, (dy, data) ->
                        cvtExtDimId(dimMemberMaps, (DynamicObject) dy, (JSONObject) data));
                EffectiveData effectiveData = new EffectiveData(importBillData.getDataIndex(),
                        importBillData.getStartIndex(), dynamicObject, dataEntity, dimDys);
                // Numbered bills go into the table keyed by number and name@@@model, and
                // numberless ones are queued for numbering; a repeated number fails the later
                // bill.
                collectEffectiveData(effectiveData, logger, bizDatas, effectiveDatas, addNewEffectiveDatas);
            } else {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
            }
        });
        return new Tuple<>(effectiveDatas, addNewEffectiveDatas, bizDatas);
    }

    private void cvtExtDimId(Map<String, DynamicObject> dimMemberMaps, DynamicObject dy, JSONObject data) {
        // Each side is mapped on its own; a blank side or "bn" in any case is left as
        // cvtDynamicObject set it.
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");
        if (Objects.nonNull(dimMemberMaps)) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexpr)
                    && !ruleexpr.toLowerCase(Locale.ENGLISH).equals("bn")) {
                // The value is expected to be a key of dimMemberMaps, as validRuleexpr checked for
                // each line.
                dy.set("ruleexpr", dimMemberMaps.get(ruleexpr).get("id"));
            }
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexprdept)
                    && !ruleexprdept.toLowerCase(Locale.ENGLISH).equals("bn")) {
                dy.set("ruleexprdept", dimMemberMaps.get(ruleexprdept).get("id"));
            }
        }
    }

    private void collectionRelationType(Set<String> templateRelationNumbers,
                                        Set<String> templateChangeTypeNumbers,
                                        JSONObject data) {
        // Bills of the relation category add their relation type number to one set and all other
        // categories to the change-type set; templateRelationTypeFromDB queries each set with its
        // own category.
        String categorized = data.getString("categorized");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
            templateRelationNumbers.add(data.getJSONObject("relationtype").getString(NUMBER));
        } else {
            templateChangeTypeNumbers.add(data.getJSONObject("relationtype").getString(NUMBER));
        }
    }

    private void collectionDimMember(List<String> allDim, HashMultimap multimap, JSONObject data, JSONArray invelimtplentry) {
        // Header values are stored under the lower-cased dimension name, and line values under the
        // dimension name itself, read from "datasource" for the data sort dimension.
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            String dimValue = data.getJSONObject(dimLow) != null ? data.getJSONObject(dimLow).getString(NUMBER) : null;
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(dimValue)) {
                multimap.put(dimLow, dimValue);
            }
            // the data sort dimension is stored in the "datasource" field of the entry
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dimLow = "datasource";
            }
            for (Object json : invelimtplentry) {
                JSONObject finalJson = (JSONObject) json;
                String entryValue = finalJson.getJSONObject(dimLow) != null ? finalJson.getJSONObject(dimLow).getString(NUMBER) : null;
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(entryValue)) {
                    dimValue = entryValue;
                    multimap.put(dim, dimValue);
                }
            }
        });
    }

    private Map<String, DynamicObject> templateElimCatalogFromDB(Set<String> templateElimCatalogNumbers) {
        if (CollectionUtils.isNotEmpty(templateElimCatalogNumbers)) {
            // Filtered by the model's permission filter only, not by the collected numbers, so
            // every permitted catalog is returned; on duplicate numbers the last row wins.
            QFilter adjustCatalogFilter = AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId);
            return QueryServiceHelper
                    .query("bcm_templatecatalog", "id,number", new QFilter[]{adjustCatalogFilter})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER),
                            dy -> dy, (v1, v2) -> v2));
        }
        return Collections.emptyMap();
    }

    private Map<String, DynamicObject> templateRelationTypeFromDB(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(templateRelationNumbers)) {
            // Keys combine number and category, e.g. number "R1" gives "R1_" followed by the
            // category code, matching the lookup in validInvrelaType.
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateRelationNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());

            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                            InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"),
                            dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        if (CollectionUtils.isNotEmpty(templateChangeTypeNumbers)) {
            // Change types use the same shape of query; a number present in both categories yields
            // two distinct keys.
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateChangeTypeNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());

            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                            InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"),
                            dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    private void validTemplateElimCatalog(Map<String, DynamicObject> templateElimCatalogFromDB,
                                          List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys,
                                          JSONObject dataEntity) {
        // Localized label for the catalog column, handed to the helper together with rowLogs.
        String tplName = ResManager.loadKDString("\u5206\u5f55\u5206\u7c7b", "InvSheetTemplatetSettingImportPlugin_5", FI_BCM_FORM_PLUGIN);
        JSONObject adjustcatalog = (JSONObject) dataEntity.get("adjustcatalog");
        // Bills without an adjustcatalog skip this check entirely.
        if (Optional.ofNullable(adjustcatalog).isPresent()) {
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity, "adjustcatalog", tplName,
                    templateElimCatalogFromDB, dy -> {
                    });
            if (dynamicObject != null) {
                // The resolved catalog is stored under "adjustcatalog" so that cvtDynamicObject
                // writes its id into that property.
                Map<String, DynamicObject> dimMap = dimDys.get("adjustcatalog");
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put("adjustcatalog", dimMap);
            }
        }

    }

    private void validEntity(JSONObject data, List<ImportLogger.ImportLog> entryRowLogs, Boolean adjustment) {
        String entityComb = data.getString("entitycomb");
        // getEffectiveData passes true when the process is not a relation process.
        if (adjustment) {
            // Under that process any entitycomb other than "1" fails the line.
            if (!entityComb.equals("1")) {
                entryRowLogs.add(
                        new ImportLogger.ImportLog(ResManager.loadKDString("\u8c03\u6574\u7c7b\u6a21\u677f\uff0c\u201c\u7ec4\u7ec7\u201d\u5b57\u6bb5\u53ea\u80fd\u9009\u62e9\u6295\u8d44\u5355\u4f4d\u3002",
                                "InvSheetTemplatetSettingImportPlugin_6", FI_BCM_FORM_PLUGIN)));
            }
        }
    }

    private void validInvrelaType(Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig,
                                  List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
                                  Map<String, DynamicObject> templateRelationTypeFromDB) {
        // Read from the nested JSON object; on success this method replaces that object with the
        // id, so it must run once per bill.
        String invrelatype = dataEntity.getJSONObject("relationtype").getString(NUMBER);
        String categorized = dataEntity.getString("categorized");
        // Checks run in order and stop at the first failure: relation type disabled in the model's
        // configuration (relation category only), not found in this model, not linked to the
        // template, and, outside a relation process, not the direct type.
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized) &&
        invRelaTypeConfig.get(invrelatype) != null && !invRelaTypeConfig.get(invrelatype).getInUse()){
            String msg = String.format(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6301\u80a1\u7c7b\u578b\u201c%s\u201d\u4e0d\u53ef\u7528\u3002", "InvSheetTemplatetSettingImportPlugin_7", FI_BCM_FORM_PLUGIN),
                    InvRelaTypeEnum.valueof(invrelatype).getDesc());
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }

        // Key built as number + "_" + category, the same form that templateRelationTypeFromDB
        // uses.
        DynamicObject relationTypeDy = templateRelationTypeFromDB.get(invrelatype + "_" + categorized);
        if (Objects.isNull(relationTypeDy)){
            String msg = String.format(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6301\u80a1\u7c7b\u578b\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "InvSheetTemplatetSettingImportPlugin_8", FI_BCM_FORM_PLUGIN),
                    invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }

        if (!relationTypeList.contains(relationTypeDy.getLong("id"))){
            String msg = String.format(ResManager.loadKDString("\u6301\u80a1\u7c7b\u578b\u201c%s\u201d\u672a\u5173\u8054\u5f53\u524d\u6a21\u677f\u3002", "InvSheetTemplatetSettingImportPlugin_9", FI_BCM_FORM_PLUGIN),
                    invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }

        if (!OrgRelaProcessMembPool.isRelaProcess(process.getString(NUMBER))
                && !InvRelaTypeEnum.DirectRelaType.getType().equals(invrelatype)) {
            rowLogs.add(new ImportLogger.ImportLog(
                    ResManager.loadKDString("\u5355\u4f53\u8fc7\u7a0b\u5e95\u7a3f\u53ea\u80fd\u9009\u62e9\u76f4\u63a5\u6301\u80a1\u7c7b\u578b\u3002",
                            "InvSheetTemplatetSettingImportPlugin_10", FI_BCM_FORM_PLUGIN)));
            return;
        }
        // replace the relation type number with its id for conversion
        dataEntity.put("relationtype", relationTypeDy.getLong("id"));
    }

    private List<String> getAllDims(Long modelId) {
        // Takes the values of the dimension number map; user-defined field names are renamed
        // through userdefineMap2Nums and others pass unchanged.
        List<String> allDim = DimensionServiceHelper.getDimensionNumMapped(modelId)
                .values().stream().map(dim -> {
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(userdefineMap2Nums.get(dim))) {
                        dim = userdefineMap2Nums.get(dim);
                    }
                    return dim;
                }).collect(Collectors.toList());
        return allDim;
    }

    private void validRuleexpr(JSONObject data, List<ImportLogger.ImportLog> rowLogs, AtomicInteger index,
                               Map<String, DynamicObject> extDimMemberFromDB) {
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");
        // exactly one of the two sides must be filled
        boolean isCreditBlank = org.apache.commons.lang3.StringUtils.isBlank(ruleexpr);
        boolean isDebitBlank = org.apache.commons.lang3.StringUtils.isBlank(ruleexprdept);
        String val = null;
        // XOR is true only when exactly one side is blank; e.g. ruleexpr "A" with an empty
        // ruleexprdept passes, while both filled or both blank go to the else branch.
        if (isCreditBlank ^ isDebitBlank) {
            val = isCreditBlank ? ruleexprdept : ruleexpr;
            try {
                // "bn" marks the balance line, allowed once per group
                if ("bn".equalsIgnoreCase(val)
                        && (index.getAndIncrement() > 0)) {
                    // The first "bn" of a bill sees 0 and passes; each later one sees 1 or more
                    // and fails. Because of short-circuit evaluation the counter moves only for
                    // "bn" values.
                    rowLogs.add(new ImportLogger.ImportLog(
                            ResManager.loadKDString("\u5206\u7ec4\u5185\u53ea\u80fd\u51fa\u73b0\u4e00\u4e2a\u5e73\u8861\u6570\u3002",
                                    "InvSheetTemplatetSettingImportPlugin_12", FI_BCM_FORM_PLUGIN)));
                    // Returning skips the layout check, which a "bn" value would pass anyway.
                    return;
                }
            } catch (Throwable t) {
                rowLogs.add(new ImportLogger.ImportLog(AdjustmentServiceHelper.toString_Adj(t)));
            }
            // Within this branch the filled side is taken as ruleexprSoruce, and ruleexprdept wins
            // if both are non-empty.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexpr) || org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexprdept)) {
                String ruleexprSoruce = "";
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexpr)) {
                    ruleexprSoruce = ruleexpr;
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(ruleexprdept)) {
                    ruleexprSoruce = ruleexprdept;
                }
                // Fails when the layout map is missing, or when the value is neither a layout
                // member number nor "bn" in any case.
                if (Objects.isNull(dimMemberMaps) || (!dimMemberMaps.containsKey(ruleexprSoruce)
                        && !ruleexprSoruce.toLowerCase(Locale.ENGLISH).equals("bn"))) {
                    String msg = String.format(ResManager.loadKDString("\u5173\u8054\u62d3\u5c55\u7ef4\u6210\u5458\u201c%s\u201d\u672a\u5728\u6a21\u677f\u5e03\u5c40\u4e2d\u914d\u7f6e\u3002", "InvSheetTemplatetSettingImportPlugin_13", FI_BCM_FORM_PLUGIN), ruleexprSoruce);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                }
            }
        } else {
            String msg = ResManager.loadKDString("\u501f\u8d37\u65b9\u4e0d\u80fd\u540c\u65f6\u8d4b\u503c\u6216\u8005\u540c\u65f6\u4e3a\u7a7a\u3002",
                    "InvSheetTemplatetSettingImportPlugin_11", FI_BCM_FORM_PLUGIN);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
    }

    private void validDimMember(List<String> allDim,
                                Map<String, Map<String, DynamicObject>> dbNumberS, List<ImportLogger.ImportLog> rowLogs, Map<String,
            Map<String, DynamicObject>> dimDys, JSONObject data) {
        // userName gives the names of user-defined dimensions by dimension number; numMapped gives
        // field names such as "dim3" by dimension number.
        Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, false);
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
        allDim.stream().forEach(dim -> {
            AtomicReference<String> dimName = new AtomicReference<>("");
            String finalDim = dim;
            // For "userdefine3" the field "dim3" is found among numMapped's values and its key
            // selects the display name; other dimensions take their name from DimTypesEnum.
            if (userdefineMap2fields.containsKey(dim)) {
                numMapped.entrySet().forEach(e -> {
                    if (e.getValue().equals(userdefineMap2fields.get(finalDim))) {
                        dimName.set(userName.get(e.getKey()));
                    }
                });
            } else {
                dimName.set(DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }
            // Data sort members are read from the line's "datasource" field, the key under which
            // dataFromDB stored them.
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dim = "datasource";
            }
            Map<String, DynamicObject> dynamicObjectMap = dbNumberS.get(dim);
            // The leaf rule runs on the member the helper found; process and account members may
            // be non-leaf.
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, data, dim, dimName.get(), dynamicObjectMap, dy -> {
                // apart from process and account, only leaf members are allowed
                if (!Arrays.asList(entityDims).contains(finalDim) && !finalDim.equals(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ROOT))) {
                    if (!dy.getBoolean("isleaf")) {
                        String msg = String.format(ResManager.loadKDString("\u7ef4\u5ea6\u4fe1\u606f\u201c%s\u201d\u4e0d\u80fd\u4e3a\u975e\u660e\u7ec6\u6210\u5458\u3002", "InvSheetTemplatetSettingImportPlugin_14", FI_BCM_FORM_PLUGIN), dimName);
                        rowLogs.add(new ImportLogger.ImportLog(msg));
                    }
                }
            });
            // Resolved members accumulate per dimension across the bill's lines, so
            // cvtDynamicObject can map every line's number to an id.
            if (dynamicObject != null) {
                Map<String, DynamicObject> dimMap = dimDys.get(dim);
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put(dim, dimMap);
            }
        });
    }

    private DynamicObject cvtDynamicObject(DynamicObject dynamicObject, JSONObject data, Map<String, Map<String, DynamicObject>> dimDys, BiConsumer<Object, Object> otherCvt) {
        // Walks every property of the object's type; the first matching branch decides how the
        // value is set.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        properties.stream().forEach(field -> {
            String name = field.getName();
            if (name.equals(MODEL)) {
                // Model and template always come from the context, whatever the file says.
                dynamicObject.set(MODEL, modelDy.getLong("id"));
            } else if (name.equals(SHEETTEMPLATE)) {
                dynamicObject.set(SHEETTEMPLATE, sheettemplate.getLong("id"));
            } else if (dimDys.get(name) != null) {
                dynamicObject.set(name, dimDys.get(name).get(((JSONObject) data.get(name)).getString(NUMBER)).get("id"));
            } else if (!name.equals("creator") && !name.equals("modifier")) {
                // Entry properties are cleared and rebuilt from the JSON array with Seq counted
                // from 1, and each line is converted recursively with the same dimDys and
                // otherCvt.
                if (field instanceof EntryProp) {
                    DynamicObjectCollection entryDyCol = dynamicObject.getDynamicObjectCollection(name);
                    entryDyCol.clear();
                    JSONArray entryJsons = (JSONArray) data.get(name);
                    if (CollectionUtils.isNotEmpty(entryJsons)) {
                        for (int i = 0; i < entryJsons.size(); i++) {
                            JSONObject entryData = (JSONObject) entryJsons.get(i);
                            DynamicObject entryDynamicObject = entryDyCol.addNew();
                            entryDynamicObject.set("Seq", i + 1);
                            cvtDynamicObject(entryDynamicObject, entryData, dimDys, otherCvt);
                        }
                    }
                    dynamicObject.set(name, entryDyCol);
                } else if (field instanceof MuliLangTextProp) {
                    Object map = data.get(name);
                    if (Objects.nonNull(map)) {
                        dynamicObject.set(name, map);
                    }
                } else {
                    // Other fields are copied only when present, so on update a missing field
                    // keeps its stored value.
                    if (data.get(name) != null) {
                        dynamicObject.set(name, data.get(name));
                    }
                }
            } else {
                // Reached for both creator and modifier; each time it stamps the current user and
                // time into all four audit fields, also on updates.
                Date now = TimeServiceHelper.now();
                long currUserId = RequestContext.get().getCurrUserId();
                dynamicObject.set("creator", currUserId);
                dynamicObject.set("createtime", now);
                dynamicObject.set("modifier", currUserId);
                dynamicObject.set("modifytime", now);
            }
        });
        // Runs after the properties are set, and also for each entry line through the recursive
        // call.
        if (Objects.nonNull(otherCvt)) {
            otherCvt.accept(dynamicObject, data);
        }
        return dynamicObject;
    }


    private void collectEffectiveData(EffectiveData effectiveData, ImportLogger logger, Map<String, EffectiveData> bizDatas,
                                      Table<String, String, EffectiveData> dataMap, List<EffectiveData> addNewData) {
        String rowKey = buildRowKey(effectiveData.data);
        String bizKey = buildBizUniKey(effectiveData.data);
        // Numberless bills are queued here; collectionData numbers them later.
        if (org.apache.commons.lang3.StringUtils.isEmpty(rowKey)) {
            addNewData.add(effectiveData);
            return;
        } else {
            Map<String, EffectiveData> row = dataMap.row(rowKey);
            // The first bill with a number wins; a later one fails with a message citing the first
            // bill's start row plus one, e.g. start row 4 is cited as 5.
            if (row.isEmpty()) {
                dataMap.put(rowKey, bizKey, effectiveData);
            } else {
                int startIndex = effectiveData.startIndex;
                int firstStartIndex = row.values().stream()
                        .map(v -> v.startIndex)
                        .findFirst().get();
                String msg = String.format(
                        ResManager.loadKDString("\u6570\u636e\u884c\u4e0e\u7b2c%1$s\u884c\u7f16\u7801\u76f8\u540c\u3002",
                                "InvSheetTemplatetSettingImportPlugin_15", FI_BCM_FORM_PLUGIN),
                        firstStartIndex + 1);
                logger.log(startIndex, msg).fail();
            }
        }
    }

    private Map<String, Map<String, DynamicObject>> dataFromDB(HashMultimap multimap, List<String> allDim) {
        // Throws if intModelAndPermMap did not produce a model id.
        KDAssert.assertFalse(modelId == 0, () -> new KDBizException(
                ResManager.loadKDString("\u5f53\u524d\u9875\u9762\u4f53\u7cfb\u5f02\u5e38\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002",
                        "InvSheetTemplatetSettingImportPlugin_16", FI_BCM_FORM_PLUGIN)));
        Map<String, Map<String, DynamicObject>> dimDatas = new HashMap<>(16);
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            // Only dimensions that appear in the batch are queried.
            Set set = multimap.get(dimLow);
            if (CollectionUtils.isNotEmpty(set)) {
                QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", set);
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimLow);
                // When the member entity has a storage type field, shared members are excluded.
                if (DataEntityUtils.isIncludeShareField(entityNum)) {
                    qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                // company dimensions also accept the investing and invested unit variables
                if (MYCOMPANY.equals(dimLow) || INTERNALCOMPANY.equals(dimLow)) {
                    // Company dimensions also accept the two system variable numbers.
                    qFilters.or(NUMBER, "in", new String[]{SystemVarsEnum.MC_INV_UNIT.getNumber(), SystemVarsEnum.MC_SUB_UNIT.getNumber()});
                }
                if ("account".equals(dimLow)) {
                    // Account members must be offset accounts and leaf members, with a storagetype
                    // other than "3".
                    qFilters.and(QFilter.of("accountpart.isaccountoffset = ?", true));
                    qFilters.and(QFilter.of("storagetype != ?", "3"));
                    qFilters.and(QFilter.of("isleaf =?","1"));
                }
                if ("audittrail".equals(dimLow)) {
                    qFilters.and("datasource", "=", "3");
                }

                // Fields come from getDimField; on duplicate numbers the last row wins.
                Map<String, DynamicObject> dimValues = QueryServiceHelper.query(entityNum, getDimField(dimLow), new QFilter[]{qFilters})
                        .stream()
                        .collect(Collectors.toMap(dy -> dy.getString(NUMBER),
                                dy -> dy, (v1, v2) -> v2));
                // Data sort members are stored under "datasource", the field name used on the
                // lines.
                if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                    dimLow = "datasource";
                }
                dimDatas.put(dimLow, dimValues);
            }
        });
        return dimDatas;
    }

    public static String getDimField(String dimNum) {
        // E.g. "Entity" is lower-cased and gets the entity field list with currency and
        // isindependentorg; every list includes isleaf for the leaf check in validDimMember.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "id,name,number,currency,isindependentorg,isleaf";
            case INTERNALCOMPANY:
                return "id,name,number,longnumber,isleaf";
            default:
                return "id,name,number,isleaf";
        }
    }
    private static class EffectiveData {
        /**
         * dataIndex goes into the result, startIndex is the log row, data is the converted object,
         * dataJson is the raw bill JSON reused when a stored entry is updated, and dimdys holds
         * the resolved members.
         */
        final int dataIndex;
        final int startIndex;
        final DynamicObject data;
        final Map<String, Map<String, DynamicObject>> dimdys;
        public JSONObject dataJson;

        public EffectiveData(int dataIndex, int startIndex, DynamicObject data, JSONObject dataJson,
                             Map<String, Map<String, DynamicObject>> dimdys) {
            this.dataIndex = dataIndex;
            this.startIndex = startIndex;
            this.data = data;
            this.dimdys = dimdys;
            this.dataJson = dataJson;
        }
    }

    private void logSuccess() {
        // Puts the template number into the localized format that names the template in the log
        // entry.
        String f7Msg = String.format(ResManager.loadKDString("%1$s\u6a21\u677f",
                "InvSheetTemplatetSettingImportPlugin_17", FI_BCM_FORM_PLUGIN), templateNumber);
        String desc = String.format(ResManager.loadKDString("\u5bfc\u5165\u6743\u76ca\u5e95\u7a3f\u6a21\u677f\u5206\u5f55\u6210\u529f\u3002",
                "InvSheetTemplatetSettingImportPlugin_18", FI_BCM_FORM_PLUGIN));
        writeOperationLog(f7Msg, desc);
    }

    private void logFail() {
        String f7Msg = String.format(ResManager.loadKDString("%1$s\u6a21\u677f",
                "InvSheetTemplatetSettingImportPlugin_17", FI_BCM_FORM_PLUGIN), templateNumber);
        String desc = ResManager.loadKDString("\u5bfc\u5165\u6743\u76ca\u5e95\u7a3f\u6a21\u677f\u5206\u5f55\u5931\u8d25\u3002",
                "InvSheetTemplatetSettingImportPlugin_19", FI_BCM_FORM_PLUGIN);
        writeOperationLog(f7Msg, desc);
    }

    public void writeOperationLog(String f7Msg, String msgDesc) {
        String opName = ResManager.loadKDString("\u5bfc\u5165", "InvSheetTemplatetSettingImportPlugin_20", FI_BCM_FORM_PLUGIN);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The model id is null when the model was never loaded; the log is filed against the entry
        // entity.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, f7Msg + msgDesc, modelDy == null ? null : (Long) modelDy.getPkValue(), "bcm_invsheetttplentrys");
        logService.addLog(logInfo);
    }
}
