/*
 * Imports investment elimination templates (entity bcm_invelimtemplate) in batches. Each bill's
 * JSON is checked against the current model, then turned into a new or loaded DynamicObject and
 * saved in one transaction. save drives the path: intModelAndPermMap reads the model,
 * getEffectiveData queries the referenced base data in bulk and validates every bill and entry,
 * collectionData chooses insert or update and numbers new rows, dbUniValid checks name clashes
 * with stored templates, and doSave writes. Rows are keyed two ways, by billno and by
 * name@@@model, and held in a Guava Table of EffectiveData. The instance fields modelId, modelDy,
 * pageCache and the dimension name maps are shared state, so intModelAndPermMap must run before
 * any query or check.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.formula.model.DimFloatScopePackage;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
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
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvElimTemplatetImportPlugin extends BatchImportPlugin {
	
	public static final String SEPARATOR = "@@@";
	/**
	 * Dimension keys that dataFromDB widens so the SystemVarsEnum numbers MC_INV_UNIT and
	 * MC_SUB_UNIT can also be found as members.
	 */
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

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    /**
     * Fills two inverse lookup maps between the field names dim1 to dim6 and the numbers
     * userdefine1 to userdefine6. getAllDims uses the first to rename user-defined dimensions, and
     * validDimMember uses the second to get back the scheme field for a dimension and its display
     * name.
     */
    public InvElimTemplatetImportPlugin(){
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

        userdefineMap2fields.put("userdefine1", "dim1");
        userdefineMap2fields.put("userdefine2", "dim2");
        userdefineMap2fields.put("userdefine3", "dim3");
        userdefineMap2fields.put("userdefine4", "dim4");
        userdefineMap2fields.put("userdefine5", "dim5");
        userdefineMap2fields.put("userdefine6", "dim6");
    }
    private static Log log = LogFactory.getLog(InvElimTemplatetImportPlugin.class);
    private static final String NUMBER="number";
    private static final String MODEL="model";
    private static final String FI_BCM_FORM_PLUGIN="fi-bcm-formplugin";
    /**
     * Model id read from the parent page cache; every query filters on it. It stays 0 on a fresh
     * instance if the read fails, which getEffectiveData rejects.
     */
    private long modelId;
    /**
     * Parent view's page cache, also handed to FormulaServiceHelper.analyFullFormula in
     * validRuleexpr.
     */
    IPageCache pageCache;
    /**
     * Holds the current model's id and shownumber; checkModel compares imported codes with it and
     * cvtDynamicObject writes its id into the model field.
     */
    DynamicObject modelDy;
    public final Map<String, String> userdefineMap2Nums = new HashMap<>();
    private final Map<String, String> userdefineMap2fields = new HashMap<>();
    @Override
    @SuppressWarnings("unchecked")
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        ApiResult result;
        // Rows already failed before this plugin ran stop the import before any query;
        // failedBeforeSave adds one summary message.
        if (logger.getFailed() != 0) {
            return failedBeforeSave(importBillDataList, logger);
        }
        try {
        	// Must run first: it sets modelId, modelDy, pageCache and the dimension name maps read
        	// by every later step. Exceptions inside it are only logged.
        	intModelAndPermMap();
            // p1 holds rows with a billno, keyed by billno and then name@@@model; p2 holds rows
            // without a billno; p3 holds every accepted row keyed by name@@@model.
            Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport = getEffectiveData(importBillDataList, logger, modelId, "bcm_invelimtemplate");
            // The stages log row errors instead of throwing; each assert turns a non-zero failed
            // count into one KDBizException, so nothing is saved once any row has failed.
            KDAssert.assertTrue(logger.getFailed() == 0,
                    () -> new KDBizException(getFailMsg()));
            // Loads full template objects for the billnos named in the file, so updates keep their
            // id and stored fields.
            Map<String, DynamicObject> dataFromDB = selectDataFromDB(effectiveDataFromImport.p1);
            Set<DynamicObject> dataCollection = collectionData(effectiveDataFromImport.p1, effectiveDataFromImport.p2, dataFromDB, logger);
            KDAssert.assertTrue(logger.getFailed() == 0,
                    () -> new KDBizException(getFailMsg()));
            // Runs after collectionData has written generated billnos onto new rows; p3 holds the
            // same EffectiveData objects, so buildRowKey sees those numbers here.
            dbUniValid(logger, effectiveDataFromImport.p3, dataFromDB);
            KDAssert.assertTrue(logger.getFailed() == 0,
                    () -> new KDBizException(getFailMsg()));
            // doSave writes inserts and updates together; buildResult then maps each saved object
            // back to its import row through the Table keys.
            DynamicObject[] entryEntity = doSave(dataCollection);
            result = buildResult(effectiveDataFromImport.p1, entryEntity);
        } catch (KDBizException e) {
            log.error(e);
            // Puts the summary message on the highest row that already has a log entry; if nothing
            // was logged, the exception is rethrown unchanged.
            int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo)
                    .orElseThrow(() -> e);
            // setFailed with the list size marks every bill of the batch failed, since the save
            // did not go through for any of them.
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
            result = new ApiResult();
            result.setSuccess(true);
            result.setData(Collections.emptyList());
        }
        return result;
    }

    /**
     * 重复校验
     */
    protected void dbUniValid(ImportLogger logger, Map<String, EffectiveData> effectiveDataFromImport,Map<String, DynamicObject> dataFromDB) {
        // Loads every template of the model keyed by name@@@model; each imported row, keyed the
        // same way in effectiveDataFromImport, is checked against it.
        Map<String, DynamicObject> dataFromDBByBizKey = selectDataFromDBByBizKey();
        effectiveDataFromImport.entrySet().stream().forEach(data -> {
                String key=data.getKey();
                EffectiveData value = data.getValue();
                String bizUniKey = buildBizUniKey(value.data);
                // For a row imported without a billno this is the number that collectionData
                // assigned, so dataFromDB has no match and any stored name clash fails.
                String rowKey = buildRowKey(value.data);
                DynamicObject dyFromDb = dataFromDB.get(rowKey);
                // A name and model pair already stored is rejected, unless this row updates, by
                // billno, the very record that stores that pair. For
                // example, with "A@@@7" stored under billno T1, re-importing T1 named "A" passes,
                // while a new row or T2 named "A" fails.
                if (dataFromDBByBizKey.containsKey(key) && (dyFromDb==null || !rowKey.equals(dataFromDBByBizKey.get(key).getString("billno")))){
                    logger.logAll(value.startIndex, new String[]{ResManager.loadKDString("“名称”、“体系”的组合值与其他表单重复。",
                            "InvElimTemplatetImportPlugin_1",FI_BCM_FORM_PLUGIN, new Object[0])}).fail();

                }
            }
        );
    }
    /**
     * 根据组合唯一键查询
     */
    protected Map<String, DynamicObject> selectDataFromDBByBizKey(){
        // Reads only id, name, model and billno, sorted by name and model; when two stored rows
        // share a key, toMap keeps the first.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id,name,model,billno",
                qfBuilder.toArray(), "name,model");
        return tpls.stream().collect(Collectors.toMap(k->buildBizUniKey(k),v->v, (v1, v2) -> v1));
    }

    private Map<String, DynamicObject> selectDataFromDB(Table<String, String, EffectiveData> effectiveDataFromImport) {
        // Table row keys are the billnos given in the file; rows without a billno are not in the
        // Table yet, so only stored templates named by number are loaded.
        Set<String> allInvestedCompany = effectiveDataFromImport.rowKeySet();
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId)
                .and("billno", "in", allInvestedCompany);
        // Queries ids first, then loads the complete objects with their entry collections, which
        // cvtDynamicObject clears and rebuilds on update.
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id",qfBuilder.toArray());
        List<Long> ids = tpls.stream().map(tpl -> tpl.getLong("id")).collect(Collectors.toList());
        DynamicObject[] tplDys = BusinessDataServiceHelper.load(ids.toArray(new Long[0]),
                MetadataServiceHelper.getDataEntityType("bcm_invelimtemplate"));
        return Arrays.stream(tplDys)
                .collect(Collectors.toMap(dy -> dy.getString("billno"), dy -> dy));
    }

    /**
     * Returns the objects for doSave. A billno that matches a stored template makes the row an
     * update, unless the import type is NEW, which logs it as a failure. An unknown billno makes
     * an insert once BCMNumberRule.checkNumber accepts its format. Rows without a billno are
     * numbered afterwards from the coding rule. Under OVERRIDE neither those rows nor the
     * unknown-billno inserts are returned, so only updates are saved.
     */
    Set<DynamicObject> collectionData(Table<String, String, EffectiveData> effectiveDataMap, List<EffectiveData> effectiveDataList, Map<String, DynamicObject> dataFromDB, ImportLogger logger){
        Set<DynamicObject> updateSet = new HashSet<>(16);
        Set<DynamicObject> addSet = new HashSet<>(16);
        Set<DynamicObject> resultSet=new HashSet<>();
        // The import type from the context selects the branches below; NEW forbids updates and
        // OVERRIDE forbids inserts.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        effectiveDataMap.cellSet().forEach(cell -> {
            String key=cell.getRowKey();
            EffectiveData data = cell.getValue();
            DynamicObject dyfromdb = dataFromDB!=null?dataFromDB.get(key):null;
            if (dyfromdb != null) {
                if (ImportOperateType.NEW == importType) {
                    String msg = ResManager.loadKDString("数据已存在，不可新增。","InvElimTemplatetImportPlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]);
                    logger.logAll(data.startIndex, new String[]{msg}).fail();
                } else {
                    // A stored template whose billstatus is C is logged as failed; the assert
                    // after collectionData in save then stops the whole batch.
                    if("C".equals(dyfromdb.getString("billstatus"))){
                        String msg = ResManager.loadKDString("数据已启用，不可更新。","InvElimTemplatetImportPlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]);
                        logger.logAll(data.startIndex, new String[]{msg}).fail();

                    }
                    // Applies the row's JSON onto the loaded object, so its id and any fields
                    // absent from the JSON stay, while entry collections are rebuilt.
                    DynamicObject updateDy = cvtDynamicObject(modelDy,dataFromDB.get(key), data.dataJson,data.dimdys);
                    updateSet.add(updateDy);
                }
            } else {
                // A billno supplied for a new template must pass the numbering format check before
                // it is inserted.
                if(BCMNumberRule.checkNumber(data.data.getString("billno"))) {
                    addSet.add(data.data);
                } else {
                    String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","InvElimTemplatetImportPlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]);
                    logger.logAll(data.startIndex, new String[]{msg}).fail();
                }
            }
        });
        resultSet.addAll(updateSet);
        if (ImportOperateType.OVERRIDE != importType) {
            if (CollectionUtils.isNotEmpty(effectiveDataList)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
                String[] billNos;
                try {
                    // Requests one number per row without a billno, passing a blank template
                    // object as the rule's data. Any failure, including a short or empty result
                    // from the length check below, ends as the same KDBizException, which save
                    // turns into a batch-wide failure.
                    billNos = CodeRuleServiceHelper.getBatchNumber("bcm_invelimtemplate", dynamicObject, null,
                            effectiveDataList.size());
                    if (billNos.length < 1 || billNos.length != effectiveDataList.size()) {
                        throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。","InvElimTemplatetImportPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。","InvElimTemplatetImportPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
                }
                // Numbers are handed out in list order: with three rows and numbers N1, N2, N3,
                // the first row gets N1 and the third N3.
                AtomicInteger index = new AtomicInteger();
                effectiveDataList.stream().forEach(data -> {
                    String billNo = billNos[index.get()];
                    data.data.set("billno", billNo);
                    index.getAndIncrement();
                    addSet.add(data.data);
                    // Adds the numbered row to the Table so buildResult can find it by its new
                    // billno and name key.
                    effectiveDataMap.put(billNo,buildBizUniKey(data.data), data);
                });
            }
            resultSet.addAll(addSet);
        }
        return resultSet;
    }


    /**
     * Handles a batch that already had failures: one summary message goes on the highest logged
     * row, or row 5 when none was logged, and the failed count becomes the list size plus the
     * existing count.
     */
    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(() -> 5);
        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size()+logger.getFailed());
        ApiResult result = new ApiResult();
        // Success is set with no bill data; the failures are carried only by the logger.
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }

    private String getFailMsg() {
        return ResManager.loadKDString("校验失败，请按提示修改后重新导入。","InvElimTemplatetImportPlugin_6",FI_BCM_FORM_PLUGIN, new Object[0]);
    }

    /**
     * Splits objects by id: an id of 0 means not yet saved and goes to the insert batch, any other
     * id to the update batch. Both batches run in one required transaction; on any exception it is
     * marked for rollback, logged and rethrown, so neither batch is kept. Only a KDBizException is
     * caught again by save.
     */
    private DynamicObject[] doSave(Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            if (datum.getLong("id")==0L) {
                addNew.add(datum);
                continue;
            }
            update.add(datum);
        }
        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save((update.toArray(new DynamicObject[0])));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save((addNew.toArray(new DynamicObject[0])));
                }
                // Returns every object, updates and inserts alike, for buildResult.
                return data.toArray(new DynamicObject[0]);
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }



    private ApiResult buildResult(Table<String, String, EffectiveData> effectiveData, DynamicObject[] entryEntity) {
        List<Map<String, Object>> billResults = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");
            String rowKey = buildRowKey(dynamicObject);
            String bizkey = buildBizUniKey(dynamicObject);
            EffectiveData effectiveRow = effectiveData.row(rowKey).get(bizkey);
            BillResult billResult = new BillResult();
            billResult.setId(id);
            billResult.setIndex(effectiveRow.dataIndex);
            billResult.setSucess(true);
            billResults.add(billResult.toMap());
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }

    /**
     * Row key: the template number. It is empty for rows imported without a billno until
     * collectionData assigns one.
     */
    String buildRowKey(DynamicObject relation) {
        return relation.getString("billno");
    }

    /**
     * Business key: name and model joined by SEPARATOR; dbUniValid and collectEffectiveData use it
     * to find duplicates, and the Table uses it as column key.
     */
    String buildBizUniKey(DynamicObject dy) {
        return dy.getString("name") + SEPARATOR + dy.get(MODEL);
    }

    /**
     * Reads the import context's declared field view by reflection, takes the parent form's page
     * cache and parses its KEY_MODEL_ID entry. From that id it loads the model's id and
     * shownumber, the user-defined dimension names and the dimension number mapping. Any
     * exception, such as a missing cache entry failing Long.parseLong, is only logged and leaves
     * the remaining fields as they were.
     */
    private void intModelAndPermMap() {
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            pageCache = parentView.getPageCache();
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
            modelDy=QueryServiceHelper.queryOne("bcm_model", "id,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});
            userDefineDimName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId,false);
            dimNumMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
        } catch (Exception e) {
            log.error(e);
        }
    }
    /**
     * validDimMember finds the dimNumMapped key whose value is a field name such as dim1 and looks
     * that key up in userDefineDimName to name the dimension in messages.
     */
    private Map<String, String> userDefineDimName;
    private Map<String, String> dimNumMapped;
    /**
     *<String, String, EffectiveData> EffectiveData唯一编码-名称-有效数据
     * p1-> effectiveDatas  p2->addenews p3-> bizDatas 名称体系唯一性校验
     */
    Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> getEffectiveData(List<ImportBillData> importBillDataList, ImportLogger logger, Long modelId, String entityName) {
        // Dimension list of the model with user-defined ones renamed to userdefine1 to
        // userdefine6; collecting and querying numbers below use this full list before it is
        // trimmed for entries.
        List<String> allDim = getAllDims(modelId);
        KDAssert.assertFalse(modelId == 0,
                () -> new KDBizException(ResManager.loadKDString(
                        "当前页面体系异常，无法导入。","InvElimTemplatetImportPlugin_7",FI_BCM_FORM_PLUGIN, new Object[0])));
        // Dimension key to member numbers seen anywhere in the file; being set-backed, repeated
        // numbers are stored once.
        HashMultimap multimap = HashMultimap.create();
        Set<String> templateCatalogNumbers = new HashSet<>(16);
        Set<String> templateRelationNumbers = new HashSet<>(16);
        Set<String> templateChangeTypeNumbers = new HashSet<>(16);
        Set<String> templateScenariosNumbers = new HashSet<>(16);
        Set<String> templateEffectYearsNumbers = new HashSet<>(16);
        Set<String> templateEffectPeriodsNumbers = new HashSet<>(16);
        Set<String> templateElimCatalogNumbers = new HashSet<>(16);
        // First pass only gathers every referenced number so each kind of base data is queried
        // once; the second pass below validates each bill against those maps.
        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            JSONArray invelimtplentry = data.getJSONArray("invelimtplentry");
            collectDimNumbers(allDim, multimap, data, invelimtplentry);
            Optional<String> templatCatalogNumber = Optional.ofNullable((JSONObject) data.get("templatecatalog")).map(catalog -> catalog.getString("number"));
            if (templatCatalogNumber.isPresent()) {
                templateCatalogNumbers.add(templatCatalogNumber.get());
            }
            Optional<String> number = Optional.ofNullable((JSONObject) data.get("adjustcatalog")).map(catalog -> catalog.getString("number"));
            if (number.isPresent()) {
                templateElimCatalogNumbers.add(number.get());
            }
            collectRelationNubmers(templateRelationNumbers, templateChangeTypeNumbers, data);
            collectScenceNumbers(templateScenariosNumbers, data);
            collectPeriodNumbers(templateEffectYearsNumbers, templateEffectPeriodsNumbers, data);
        });
        // One query per dimension and per kind of base data, each keyed by number, so the per-bill
        // checks below run no further queries.
        Map<String, Map<String,DynamicObject>> dbNumberS= dataFromDB(multimap,allDim);
        Map<String, DynamicObject> templateCatalogFromDB = templateCatalogFromDB(templateCatalogNumbers);
        Map<String, DynamicObject> templateElimCatalogFromDB = templateElimCatalogFromDB(templateElimCatalogNumbers);
        //<number_categorized, dy>
        Map<String, DynamicObject> templateRelationTypeFromDB = templateRelationTypeFromDB(templateRelationNumbers, templateChangeTypeNumbers);
        Map<String, DynamicObject> templateScenariosFromDB = templateScenariosFromDB(templateScenariosNumbers);
        Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB = templateEffectPeriodFromDB(templateEffectYearsNumbers, templateEffectPeriodsNumbers);
        Table<String, String, EffectiveData> effectiveDatas = HashBasedTable.create();
        Map<String, EffectiveData> bizDatas = new HashMap<>(16);
        List<EffectiveData> addNewEffectiveDatas = new ArrayList<>(16);
        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);
        // The header dimension check covers only the entityDims list (process); entries are
        // checked against the remaining dimensions after removing noDealDims and process.
        List<String> entityDimList = Arrays.asList(getEntityDims());
        allDim.removeAll(Arrays.asList(getNoDealDims()));
        allDim.removeAll(entityDimList);
        // Holding-type configuration of the model, used by validInvrelaType to require that a
        // relation type is in use.
        Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);
        importBillDataList.stream().forEach(importBillData -> {
            JSONObject dataEntity = importBillData.getData();
            // A wrong or missing model fails the bill at once, before any member check runs for
            // it.
            if (!checkModel(modelDy, rowLogs, dataEntity)) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
                return;
            }
            // Per field key, the base data this bill resolved by number, shared by header and
            // entries; cvtDynamicObject later reads it to set ids.
            Map<String, Map<String, DynamicObject>> dimDys = new HashMap<>(16);
            validDimMember(entityDimList, dbNumberS, rowLogs, dimDys, dataEntity, null);
            validProcess(rowLogs, dataEntity);
            validTemplateCatalog(templateCatalogFromDB, rowLogs, dimDys, dataEntity);
            validInvrelaType(invRelaTypeConfig, rowLogs, dataEntity, templateRelationTypeFromDB);
            validApplyScence(templateScenariosFromDB, rowLogs, dataEntity, dimDys);
            validEffectPeriod(templateEffectPeriodFromDB, rowLogs, dataEntity, dimDys);
            validTemplateElimCatalog(templateElimCatalogFromDB, rowLogs, dimDys, dataEntity);
            // Read once per bill; validEntity uses it to restrict entitycomb on every entry.
            Boolean adjustment = dataEntity.getBoolean("adjustment");
            JSONArray invelimtplentry = dataEntity.getJSONArray("invelimtplentry");
                // Counts balance lines across all entries of this bill, so validRuleexpr allows
                // only one BN line per bill.
                AtomicInteger index=new AtomicInteger();
                // Offset of the entry within the bill, used to place entry errors on the entry's
                // own import row.
                int logIndex = 0;
                SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
                String modelNum = MemberReader.findModelNumberById(modelId);
                for (Object json : invelimtplentry) {
                    JSONObject data = (JSONObject) json;
                    List<ImportLogger.ImportLog> entryRowLogs = new ArrayList<>(16);
                    // Float scope of this entry, built from
                    // InvelimTemplatePlugin.masScheduleMapping: for each mapped scheme field that
                    // has a dimension and a JSON value, a number containing @ is read as a comma
                    // list of member@text items.
                    DimFloatScopePackage dimFloatScope = new DimFloatScopePackage();
                    InvelimTemplatePlugin.masScheduleMapping.forEach((field, pair) -> {
                        Dimension dim = schemeContext.getDimensionByField(pair.p1);
                        if (dim == null) {
                            return;
                        }
                        JSONObject jsonObject = data.getJSONObject(pair.p2);
                        if (jsonObject == null) {
                            return;
                        }
                        String dimFloatScopePackageStr = jsonObject.getString(NUMBER);
                        // Values without @ are ordinary members and are left to validDimMember.
                        if (dimFloatScopePackageStr != null && dimFloatScopePackageStr.contains("@")) {
                            DimensionScope dimensionScope = new DimensionScope(modelId + "", dim);
                            for (String childScope : dimFloatScopePackageStr.split(",")) {
                                // Only items splitting into exactly two parts count, and only the
                                // part before @ is used: "A01@x,B02@y" adds A01 and B02, while
                                // "A01" alone adds nothing.
                                String [] paramItem = childScope.split("@");
                                if (paramItem.length ==2) {
                                    IDNumberTreeNode memNode;
                                    // A first part with a colon is looked up, by the text after
                                    // the colon, among the cached bcm_definedpropertyvalue nodes
                                    // of this dimension for the model; otherwise the part is read
                                    // as a member number.
                                    if (paramItem[0].contains(":")) {
                                        Map<String, IDNumberTreeNode> number2Node = (Map) MemberReader
                                            .getAllNodeByNumberFromCache("bcm_definedpropertyvalue", modelNum)
                                            .get(dim.getNumber());
                                        memNode = number2Node.getOrDefault(paramItem[0].split(":")[1],
                                        IDNumberTreeNode.NotFoundTreeNode);
                                    } else {
                                        memNode = BcmThreadCache.findMemberByNum(modelNum, dim.getNumber(), paramItem[0]);
                                    }
                                   // Unknown members are skipped without an error; each found
                                   // member is added to the scope with RangeEnum.VALUE_90.
                                   if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        dimensionScope.addDimeMemRange(memNode.getId().longValue(), RangeEnum.VALUE_90.getValue());
                                    }
                                }
                            }
                            // Only dimensions with at least one found member enter the float
                            // scope; validDimMember then skips those dimensions for this entry.
                            if (!dimensionScope.isEmpty()) {
                                dimFloatScope.addDimensionScope(dim, dimensionScope);
                            }
                        }
                    });
                    // Must run after the float scope is built, since dimensions in the scope are
                    // excluded from the member check.
                    validDimMember(allDim, dbNumberS, entryRowLogs, dimDys, data, dimFloatScope);
                    validRuleexpr(data, entryRowLogs, index,dimFloatScope);
                    validEntity(data, entryRowLogs, adjustment);
                    // Stored in the entry JSON so cvtDynamicObject can write floatscope and
                    // dimscope rows for the entry.
                    data.put("dimfloatscope", dimFloatScope);
                    if (!entryRowLogs.isEmpty()) {
                        // Errors of the first entry join the bill's own list and its start row;
                        // later entries log on their own row. A bill starting at row 10 with a bad
                        // third entry logs that entry at row 12.
                        if (logIndex == 0) {
                            rowLogs.addAll(entryRowLogs);
                        } else {
                            logger.logAll(importBillData.getStartIndex()+logIndex, entryRowLogs).fail();
                        }
                        entryRowLogs.clear();
                    }
                    logIndex++;
                }
            // rowLogs holds only header and first-entry errors; errors of later entries are
            // already in the logger, and the assert in save stops the batch for them.
            if (rowLogs.isEmpty()) {
                DynamicObject dynamicObject = cvtDynamicObject(modelDy,BusinessDataServiceHelper.newDynamicObject(entityName), dataEntity, dimDys);
                moreNewAdd(dynamicObject);
                // dataIndex is later reported in the result, startIndex is the row used for log
                // messages.
                EffectiveData effectiveData = new EffectiveData(importBillData.getDataIndex(), importBillData.getStartIndex(), dynamicObject, dataEntity, dimDys);
                collectEffectiveData(effectiveData, logger, importBillDataList, bizDatas, effectiveDatas, addNewEffectiveDatas);
            } else {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
            }
        });
        return new Tuple<>(effectiveDatas, addNewEffectiveDatas, bizDatas);
    }

    /**
     * The imported numbers only decide whether to query; the query reads every catalog the
     * AdjustCatalogUtil permission filter allows for the model, keyed by number, the later row
     * winning on duplicates.
     */
    private Map<String, DynamicObject> templateElimCatalogFromDB(Set<String> templateElimCatalogNumbers) {
        if (CollectionUtils.isNotEmpty(templateElimCatalogNumbers)) {
            QFilter adjustCatalogFilter = AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId);
            return QueryServiceHelper.query("bcm_templatecatalog", "id,number", new QFilter[]{adjustCatalogFilter})
                .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
        }
        return Collections.emptyMap();
    }

    /**
     * Sorts each bill's invrelatypenum into relation or change-type numbers by categorized;
     * anything other than the relation code, including null, counts as change type.
     */
    private void collectRelationNubmers(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers, JSONObject data) {
        String categorized =data.getString("categorized");
        if(InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)){
            templateRelationNumbers.add(data.getString("invrelatypenum"));
        }else{
            templateChangeTypeNumbers.add(data.getString("invrelatypenum"));
        }
    }

    /**
     * Gathers year and period numbers from every effective row; rows lacking either part simply
     * add nothing for it.
     */
    private void collectPeriodNumbers(Set<String> templateEffectYearsNumbers, Set<String> templateEffectPeriodsNumbers, JSONObject data) {
        JSONArray effectPeriods = (JSONArray) data.get("effective");
        if (Optional.ofNullable(effectPeriods).isPresent()) {
            effectPeriods.forEach(effectPeriod -> {
                Optional<Object> yearNumber = Optional.ofNullable(((JSONObject) effectPeriod).get("effectiveyear"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if(yearNumber.isPresent()){
                    templateEffectYearsNumbers.add((String) yearNumber.get());
                }
                Optional<Object> periodNumber = Optional.ofNullable(((JSONObject) effectPeriod).get("effectiveperiod"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if(periodNumber.isPresent()){
                    templateEffectPeriodsNumbers.add((String) periodNumber.get());
                }
            });
        }
    }

    /**
     * Gathers the scenariomeb number of every scenario row; missing members are skipped here and
     * reported by validApplyScence.
     */
    private void collectScenceNumbers(Set<String> templateScenariosNumbers, JSONObject data) {
        JSONArray scenarios = (JSONArray) data.get("scenarios");
        if(Optional.ofNullable(scenarios).isPresent()){
            scenarios.forEach(scen->{
                Optional<Object> number = Optional.ofNullable(((JSONObject) scen).get("scenariomeb"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if (number.isPresent()) {
                    templateScenariosNumbers.add((String) number.get());
                }
            });
        }
    }

    /**
     * Checks each effective row: yearscope and applytype must be set, and at least one of year and
     * period. Year and period are resolved through validApplyDim against the maps stored under the
     * YEAR and PERIOD dimension numbers. Each row is then compared with the earlier ones by
     * checkRepeatEffectPeriod; after the first overlap flag stays false, so later rows are no
     * longer compared and one overlap message is logged.
     */
    void validEffectPeriod(Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB,
        List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, Map<String, DynamicObject>> dimDys) {
        JSONArray effectperiods = (JSONArray) dataEntity.get("effective");
        String yearName = ResManager.loadKDString("财年", "InvElimTemplatetImportPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0]);
        String periodName = ResManager.loadKDString("期间","InvElimTemplatetImportPlugin_9",FI_BCM_FORM_PLUGIN, new Object[0]);
        List<Map<String, Object>> checkUp = new ArrayList<>(16);
        if (Optional.ofNullable(effectperiods).isPresent()) {
            AtomicBoolean flag = new AtomicBoolean(true);
            effectperiods.forEach(effectperiod -> {
                JSONObject yearJson = ((JSONObject) effectperiod).getJSONObject("effectiveyear");
                JSONObject periodJson = ((JSONObject) effectperiod).getJSONObject("effectiveperiod");
                String yearScop = ((JSONObject) effectperiod).getString("yearscope");
                String applytype = ((JSONObject) effectperiod).getString("applytype");
                if (StringUtils.isBlank(yearScop) || StringUtils.isBlank(applytype)) {
                    String msg = ResManager.loadKDString("适用类型或财年范围不能为空。","InvElimTemplatetImportPlugin_10", FI_BCM_FORM_PLUGIN, new Object[0]);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return;
                }
                if (Objects.isNull(yearJson) && Objects.isNull(periodJson)) {
                    String msg = ResManager.loadKDString("财年编码期间编码不能都为空。","InvElimTemplatetImportPlugin_11", FI_BCM_FORM_PLUGIN, new Object[0]);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return;
                }
                if (Objects.nonNull(yearJson)) {
                    validApplyDim(rowLogs, (JSONObject) effectperiod, templateEffectPeriodFromDB.get(DimTypesEnum.YEAR.getNumber()), dimDys, yearName,
                            "effectiveyear");
                }
                if (Objects.nonNull(periodJson)) {
                    validApplyDim(rowLogs, (JSONObject) effectperiod, templateEffectPeriodFromDB.get(DimTypesEnum.PERIOD.getNumber()), dimDys, periodName,
                            "effectiveperiod");
                }
                if (flag.get()) {
                    String yearNumber = "";
                    String periodNumber = "";
                    if(Optional.ofNullable(yearJson).isPresent()){
                         yearNumber = yearJson.getString(NUMBER);
                    }
                    if(Optional.ofNullable(periodJson).isPresent()){
                         periodNumber = periodJson.getString(NUMBER);
                    }
                    // An absent year becomes the empty string and an absent period becomes the ALL
                    // set in getRowMap.
                    Map<String, Object> temp = getRowMap(yearScop, yearNumber, periodNumber);
                    flag.set(checkRepeatEffectPeriod(rowLogs, checkUp, temp));
                    checkUp.add(temp);
                }
            });
        }
    }

    /**
     * Every scenario row is resolved by its scenariomeb number; a bill with no scenarios array
     * fails, while an empty array passes with no scenario.
     */
    void validApplyScence(Map<String, DynamicObject> templateScenariosFromDB, List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, Map<String, DynamicObject>> dimDys) {
        JSONArray scenarios = (JSONArray) dataEntity.get("scenarios");
        String scenarioName = ResManager.loadKDString("情景", "InvElimTemplatetImportPlugin_12", FI_BCM_FORM_PLUGIN, new Object[0]);
        if (Optional.ofNullable(scenarios).isPresent()) {
            scenarios.forEach(scen -> {
                validApplyDim(rowLogs, (JSONObject) scen, templateScenariosFromDB, dimDys, scenarioName, "scenariomeb");
            });
        } else {
            String msg = ResManager.loadKDString("无适用情景设置，请检查。","InvElimTemplatetImportPlugin_13", FI_BCM_FORM_PLUGIN, new Object[0]);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
    }

    /**
     * Header values are stored under the lower-cased dimension key and entry values under the key
     * as given, with the data sort dimension read from the entry JSON under datasource. Only
     * non-empty numbers are stored.
     */
    private void collectDimNumbers(List<String> allDim, HashMultimap multimap, JSONObject data, JSONArray invelimtplentry) {
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            //1.表单头数据存入multimap
            String dimValue = data.getJSONObject(dimLow)!=null ? data.getJSONObject(dimLow).getString(NUMBER) : null;
            if (StringUtils.isNotEmpty(dimValue)) {
                multimap.put(dimLow, dimValue);
            }
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dimLow="datasource";
            }
            //2.表单体数据存入multimap
            for (Object json : invelimtplentry) {
                JSONObject finalJson = ((JSONObject) json);
                String entryValue = finalJson.getJSONObject(dimLow)!=null ? finalJson.getJSONObject(dimLow).getString(NUMBER) : null;
                if (StringUtils.isNotEmpty(entryValue)) {
                    dimValue=entryValue;
                    multimap.put(dim, dimValue);
                }
            }
        });
    }

    /**
     * Defaults balancetype to BalanceTypeEnum.BALANCE when the file leaves it empty; existing
     * values are kept.
     */
    private void moreNewAdd(DynamicObject dynamicObject) {
        if(dynamicObject.get("balancetype")==null){
            dynamicObject.set("balancetype",BalanceTypeEnum.BALANCE.getIndex());
        }
    }

    /**
     * Two effective rows clash when both years and periods overlap. Years overlap if either type
     * is ALL or sourceIsInTarget says so; periods overlap if either set holds ALL or removeAll
     * reports a shared period. With an earlier row ">=" FY2020 P03 and a new row "=" FY2022 P03,
     * FY2022 sorts after FY2020 and the earlier type is ">=", P03 is shared, so the new row fails.
     */
    boolean checkRepeatEffectPeriod(List<ImportLogger.ImportLog> rowLogs, List<Map<String, Object>> checkUp, Map<String, Object> temp) {
        for (Map<String, Object> check : checkUp) {
            String sourceType = temp.get("type").toString();
            String targetType = check.get("type").toString();
            String sourceYear = temp.get("year").toString();
            String targetYear = check.get("year").toString();
            Set<String> sourcePeriod = (Set<String>) temp.get("period");
            Set<String> targetPeriod = (Set<String>) check.get("period");
            if ("ALL".equals(sourceType) || "ALL".equals(targetType) || sourceIsInTarget(sourceType, targetType, sourceYear, targetYear)) {
                // removeAll returns true when the sets share a member, and it also drops those
                // periods from the new row's set.
                if (sourcePeriod.removeAll(targetPeriod) || sourcePeriod.contains("ALL") || targetPeriod.contains("ALL")) {
                    String msg = ResManager.loadKDString("财年期间组合存在重复行，请检查。","InvElimTemplatetImportPlugin_14", FI_BCM_FORM_PLUGIN, new Object[0]);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * yearscope 2, 3 and 4 map to =, <= and >=, anything else to ALL years. yearscope 3 with year
     * FY2021 and a blank period gives type <=, year FY2021 and period set {ALL}. A null yearscope
     * would fail the switch, which validEffectPeriod prevents by rejecting blanks first.
     */
    private Map<String, Object> getRowMap(String yearscope, String yearNum, String period) {
        Map<String, Object> map = new HashMap<>(16);
        String type = "ALL";
        Set<String> periodSet = new HashSet<>(Collections.singletonList("ALL"));
        switch (yearscope) {
            case "2":
                type = "=";
                break;
            case "3":
                type = "<=";
                break;
            case "4":
                type = ">=";
                break;
            default:
                break;
        }
        if (StringUtils.isNotBlank(period)) {
            periodSet.clear();
            periodSet.add(period);
        }
        map.put("type", type);
        map.put("year", yearNum==null ? "" : yearNum);
        map.put("period", periodSet);
        return map;
    }

    /**
     * Compares year numbers as strings, so the order is lexicographic. The same year always
     * overlaps; otherwise rows overlap only if the earlier year reaches forward (>=) or the later
     * one reaches back (<=). A source FY2019 "<=" against a target FY2021 "=" gives no overlap,
     * since the target is not "<=" and the source is not ">=".
     */
    private boolean sourceIsInTarget(String sourceType, String targetType, String sourceYear, String targetYear) {
        if (sourceYear.equals(targetYear)) {
            return true;
        } else {
            if (sourceYear.compareTo(targetYear) > 0) {
                return ">=".equals(targetType) || "<=".equals(sourceType);
            } else {
                return "<=".equals(targetType) || ">=".equals(sourceType);
            }
        }
    }

    /**
     * Queries year and period members of the model whose storagetype is not SHARE, one map each
     * keyed by number and stored under the YEAR or PERIOD dimension number; a kind with no
     * imported numbers gets no entry.
     */
    Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB(Set<String> templateEffectYearsNumbers, Set<String> templateEffectPeriodsNumbers) {
        Map<String, Map<String, DynamicObject>> resultMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(templateEffectYearsNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateEffectYearsNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_fymembertree", getDimField("scenario"), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.put(DimTypesEnum.YEAR.getNumber(),maps);
        }
        if(CollectionUtils.isNotEmpty(templateEffectPeriodsNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateEffectPeriodsNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_periodmembertree", getDimField("scenario"), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.put(DimTypesEnum.PERIOD.getNumber(),maps);
        }
        return resultMap;
    }

    /**
     * Resolves the number under dimMappingField through BatchImportHelper.doCheckNumberThenGet
     * with no extra check. A member that comes back is added to dimDys under that field name,
     * creating the inner map on first use, so cvtDynamicObject can set its id on the matching
     * field.
     */
    private void validApplyDim(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, DynamicObject> templateScenariosFromDB, Map<String, Map<String, DynamicObject>> dimDys, String dimName, String dimMappingField) {
        DynamicObject dynamicObject = BatchImportHelper
                .doCheckNumberThenGet(rowLogs, dataEntity, dimMappingField, dimName, templateScenariosFromDB, dy -> {
                });
        if (dynamicObject != null) {
            Map<String, DynamicObject> dimMap = dimDys.get(dimMappingField);
            if (dimMap == null) {
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
            dimDys.put(dimMappingField, dimMap);
        }
    }

    /**
     * Scenario members of the model whose storagetype is not SHARE, keyed by number; empty when
     * the file names none.
     */
    private Map<String, DynamicObject> templateScenariosFromDB(Set<String> templateScenariosNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(templateScenariosNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateScenariosNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_scenemembertree", getDimField("scenario"), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * Relation and change types are queried separately with their own categorized filter and
     * merged under keys of number, underscore and categorized, so the same number can exist once
     * in each category; validInvrelaType looks them up with that key.
     */
    Map<String, DynamicObject> templateRelationTypeFromDB(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(templateRelationNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateRelationNumbers)
                .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                    InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters}).stream()
                .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        if (CollectionUtils.isNotEmpty(templateChangeTypeNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateChangeTypeNumbers)
                .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                    InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters}).stream()
                .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * For adjustment templates every entry's entitycomb must be 1; other templates skip the check.
     */
    void validEntity(JSONObject data, List<ImportLogger.ImportLog> entryRowLogs, Boolean adjustment) {
        String entityComb = data.getString("entitycomb");
        if (adjustment && !entityComb.equals("1")) {
            entryRowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString(
                "调整类模板，“组织”字段只能选择投资单位。","InvElimTemplatetImportPlugin_15",FI_BCM_FORM_PLUGIN, new Object[0])));
        }
    }

    /**
     * Relation-category types must also be configured and in use for the model; either failure
     * logs one message and stops further checks of the type. A type found in the queried map has
     * its id written to invrelatypebase for cvtDynamicObject to copy.
     */
    void validInvrelaType(Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig, List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity, Map<String, DynamicObject> templateRelationTypeFromDB) {
        String invrelatype = dataEntity.getString("invrelatypenum");
        String categorized = dataEntity.getString("categorized");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)
            && (Objects.isNull(invRelaTypeConfig.get(invrelatype)) || !invRelaTypeConfig.get(invrelatype).getInUse())) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型“%s”不可用。","InvElimTemplatetImportPlugin_16",FI_BCM_FORM_PLUGIN, new Object[0]),
                InvRelaTypeEnum.valueof(invrelatype).getDesc());
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        DynamicObject relationTypeDy = templateRelationTypeFromDB.get(invrelatype + "_" + categorized);
        if (Objects.isNull(relationTypeDy)) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型“%s”不存在。","InvElimTemplatetImportPlugin_17",FI_BCM_FORM_PLUGIN, new Object[0]), invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        dataEntity.put("invrelatypebase", relationTypeDy.getLong("id"));
    }

    /**
     * Maps each value of the model's dimension mapping, renaming dim1 to dim6 to userdefine1 to
     * userdefine6 and keeping the others as they are.
     */
    List<String> getAllDims(Long modelId) {
        List<String> allDim = DimensionServiceHelper.getDimensionNumMapped(modelId).values().stream().map(dim -> {
            if(StringUtils.isNotEmpty(userdefineMap2Nums.get(dim))) {
                dim = userdefineMap2Nums.get(dim);
            }
            return  dim;
        }).collect(Collectors.toList());
        return allDim;
    }

    /**
     * Reads the process member number from the header JSON and requires it to be one of
     * InvProcessEnum's numbers.
     */
    void validProcess(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity) {
        String process =
            ((JSONObject) dataEntity.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH))).getString(NUMBER);
        if (!InvProcessEnum.getAllNumber().contains(process)) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString(
                    "过程配置不在范围中（EJE、CCADJ、CADJ、ADJ、RAdj、ERAdj），请检查。",
                "InvElimTemplatetImportPlugin_18",FI_BCM_FORM_PLUGIN, new Object[0])));
        }
    }

    /**
     * Exactly one of the credit formula ruleexpr and the debit formula ruleexprdept must be set.
     * The set formula is parsed to find a BN function, which marks a balance line; such a line is
     * refused when the entry has a float scope or the bill already had one. The formula is then
     * expanded by FormulaServiceHelper and converted by transFormula.
     */
    private void validRuleexpr(JSONObject data, List<ImportLogger.ImportLog> rowLogs, AtomicInteger index,DimFloatScopePackage dimFloatScope) {
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");
        boolean isCreditBlank = StringUtils.isBlank(ruleexpr);

        boolean isDebitBlank = StringUtils.isBlank(ruleexprdept);
        String val = null;
        // Blank ruleexpr with set ruleexprdept passes; two set or two blank formulas fail with the
        // message below.
        if (isCreditBlank ^ isDebitBlank) {
            val = isCreditBlank ? ruleexprdept : ruleexpr;
            try {
                Expression expression = ExcelFormulaPaserHelper.parse(val);
                AtomicBoolean isBlanceLine = new AtomicBoolean(false);
                // Walks every node of the parsed expression; any function call named BN, in any
                // letter case, marks the entry as a balance line.
                AdjustFormulaParseHelper.walkExpress(expression, node -> {
                    if( node instanceof FunctionExpr ){
                        String funcName = ((FunctionExpr) node).getFuncionName();
                        if("BN".equalsIgnoreCase(funcName)){
                            isBlanceLine.set(true);
                        }
                    }
                    return node;
                });
                if(isBlanceLine.get()){
                    if (dimFloatScope != null && !dimFloatScope.getFloatScope().isEmpty()) {
                        rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString(
                                "已经开启浮动，不能设置为平衡数。","InvElimTemplatetImportPlugin_20", FI_BCM_FORM_PLUGIN, new Object[0])));
                        return;
                    }
                    // The first balance line of a bill moves the counter from 0 to 1; any later
                    // one finds it above 0 and fails.
                    if(index.getAndIncrement()>0){
                        rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString(
                                "分组内只能出现一个平衡数。","InvElimTemplatetImportPlugin_21", FI_BCM_FORM_PLUGIN, new Object[0])));
                        return;
                    }
                }
            } catch (Throwable t) {
                rowLogs.add(new ImportLogger.ImportLog(AdjustmentServiceHelper.toString_Adj(t)));
            }
            // The expanded text is turned into display form and written back on the side that held
            // the formula, while ruleexprsource keeps the formula as imported.
            if (StringUtils.isNotEmpty(ruleexpr) || StringUtils.isNotEmpty(ruleexprdept)) {
                String ruleexprSoruce="";
                if(StringUtils.isNotEmpty(ruleexpr)){
                    ruleexprSoruce = ruleexpr;
                }
                if(StringUtils.isNotEmpty(ruleexprdept)){
                    ruleexprSoruce = ruleexprdept;
                }
                try {
                    String fullFormula = FormulaServiceHelper.analyFullFormula(ruleexprSoruce, pageCache, modelId, null, false);
                    String formulaName = transFormula(fullFormula);
                    if(StringUtils.isNotEmpty(ruleexpr)){
                        data.put("ruleexpr", formulaName);
                    }else {
                        data.put("ruleexprdept", formulaName);
                    }
                    data.put("ruleexprsource", ruleexprSoruce);
                } catch (Exception e) {
                    String msg = ResManager.loadKDString("公式解析问题，请检查公式。","InvElimTemplatetImportPlugin_22", FI_BCM_FORM_PLUGIN, new Object[0]);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return;
                }
            }
        } else {
            String msg = ResManager.loadKDString("借贷方不能同时赋值或者同时为空。","InvElimTemplatetImportPlugin_19", FI_BCM_FORM_PLUGIN, new Object[0]);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
    }

    /**
     * Splits the text at every brace and keeps each piece with no comma as it is; for a piece with
     * one comma, it keeps the trimmed part after the comma without its first and last character.
     * Pieces with more commas are dropped. Tracing a{b,"c"}d: the pieces are a, b,"c" and d,
     * giving acd.
     */
    public static String transFormula(String formula) {
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            strLs.addAll(Arrays.asList(rightStrs));
        }
        StringBuilder name = new StringBuilder();
        for (String str : strLs) {
            String[] split = str.split(",");
            if (split.length == 1) {
                name.append(split[0]);
                continue;
            }
            if (split.length == 2) {
                name.append(split[1].trim().substring(1, split[1].trim().length() - 1));
                continue;
            }
        }
        return name.toString();
    }

    /**
     * Template catalogs of the model with the given numbers, keyed by number; empty when the file
     * names none.
     */
    private Map<String, DynamicObject> templateCatalogFromDB(Set<String> templateCatalogNumbers) {
        if(CollectionUtils.isNotEmpty(templateCatalogNumbers)){
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateCatalogNumbers);
            return QueryServiceHelper.query("bcm_invtemplatecatalog", getDimField("templatecatalog"), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
        }else {
            return Collections.emptyMap();
        }
    }

    /**
     * Resolves templatecatalog by number and records the match in dimDys under templatecatalog.
     */
    void validTemplateCatalog(Map<String, DynamicObject> templateCatalogFromDB, List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys, JSONObject dataEntity) {
        String tplName = ResManager.loadKDString("模板分类","InvElimTemplatetImportPlugin_23",FI_BCM_FORM_PLUGIN, new Object[0]);
        DynamicObject dynamicObject = BatchImportHelper
                .doCheckNumberThenGet(rowLogs, dataEntity, "templatecatalog", tplName, templateCatalogFromDB, dy -> {
                });
        if (dynamicObject != null) {
            Map<String, DynamicObject> dimMap = dimDys.get("templatecatalog");
            if (dimMap == null) {
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
            dimDys.put("templatecatalog", dimMap);
        }
    }

    /**
     * The adjustment catalog is optional: only a bill that sets adjustcatalog is checked, and a
     * match is recorded in dimDys.
     */
    void validTemplateElimCatalog(Map<String, DynamicObject> templateElimCatalogFromDB, List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys, JSONObject dataEntity) {
        String tplName = ResManager.loadKDString("分录分类","InvElimTemplatetImportPlugin_24",FI_BCM_FORM_PLUGIN, new Object[0]);
        JSONObject adjustcatalog = (JSONObject) dataEntity.get("adjustcatalog");
        if(Optional.ofNullable(adjustcatalog).isPresent()) {
            DynamicObject dynamicObject = BatchImportHelper
                    .doCheckNumberThenGet(rowLogs, dataEntity, "adjustcatalog", tplName, templateElimCatalogFromDB, dy -> {
                    });
            if (dynamicObject != null) {
                Map<String, DynamicObject> dimMap = dimDys.get("adjustcatalog");
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put("adjustcatalog", dimMap);
            }
        }
    }

    /**
     * Resolves each dimension's number in the JSON against the queried members. With a float
     * scope, dimensions held in it are skipped. The display name comes from the user-defined name
     * maps or DimTypesEnum. Members of process and account may be non-leaf; any other member must
     * be a leaf.
     */
    void validDimMember(List<String> allDim, Map<String, Map<String, DynamicObject>> dbNumberS,
        List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys, JSONObject data,
        DimFloatScopePackage dimFloatScope) {
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(modelId);
        allDim.stream().filter(dim -> {
            if (dimFloatScope == null) {
                return true;
            }
            // The scheme is addressed by field name, so userdefine1 is looked up as dim1 while
            // other dimensions use their own name.
            Dimension dimension = schemeContext.getDimensionByField(userdefineMap2fields.getOrDefault(dim, dim));
            return !dimFloatScope.containDimension(dimension);
        }).forEach(dim -> {
            AtomicReference<String> dimName = new AtomicReference<>("");
            String finalDim = dim;
            if (userdefineMap2fields.containsKey(dim)) {
                dimNumMapped.forEach((key, value) -> {
                    if (value.equals(userdefineMap2fields.get(finalDim))) {
                        dimName.set(userDefineDimName.get(key));
                    }
                });
            } else {
                dimName.set(DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }
            // Data sort members are queried and stored under datasource, matching the JSON key.
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dim = "datasource";
            }
            Map<String, DynamicObject> dynamicObjectMap = dbNumberS.get(dim);
            DynamicObject dynamicObject =
                BatchImportHelper.doCheckNumberThenGet(rowLogs, data, dim, dimName.get(), dynamicObjectMap, dy -> {
                    if (!Arrays.asList(getEntityDims()).contains(finalDim) && !finalDim.equals(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ROOT)) && !dy.getBoolean("isleaf")) {
                        String msg = String.format(
                            ResManager.loadKDString("维度信息“%s”不能为非明细成员。", "InvElimTemplatetImportPlugin_25", FI_BCM_FORM_PLUGIN, new Object[0]), dimName);
                        rowLogs.add(new ImportLogger.ImportLog(msg));
                    }
                });
            // Matches are kept per dimension key, shared by header and all entries of the bill.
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

    /**
     * Copies the JSON onto the object property by property: model takes the current model's id;
     * properties with resolved base data take the id matched by the JSON number; creator and
     * modifier set user and time, creator only once; entry properties are cleared and rebuilt from
     * the JSON by recursion with 1-based Seq; multilingual text is read as a LocaleString and
     * trimmed; other values are copied when not null.
     */
    DynamicObject cvtDynamicObject(DynamicObject modelDy,DynamicObject dynamicObject, JSONObject data,Map<String, Map<String, DynamicObject>> dimDys) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        properties.stream().forEach(field -> {
            String name = field.getName();
            if (name.equals(MODEL)) {
                dynamicObject.set(MODEL,modelDy.get("id"));
            }else if (dimDys.get(name) != null) {
                Optional<Map<String, DynamicObject>> map = Optional.ofNullable(dimDys.get(name));
                Optional<String> dataNumber = Optional.ofNullable(data.get(name)).map(obj -> ((JSONObject) obj).getString(NUMBER));
                if (map.isPresent() && dataNumber.isPresent()){
                    DynamicObject dimMember = map.get().get(dataNumber.get());
                    if(Objects.nonNull(dimMember)){
                        dynamicObject.set(name, dimMember.getLong("id"));
                    }
                }
            } else if (name.equals("creator") || name.equals("modifier")) {
                Date now = TimeServiceHelper.now();
                long currUserId = RequestContext.get().getCurrUserId();
                if (dynamicObject.get("creator") == null) {
                    dynamicObject.set("creator", currUserId);
                    dynamicObject.set("createtime", now);
                }
                dynamicObject.set("modifier", currUserId);
                dynamicObject.set("modifytime", now);
            } else {
                if (field instanceof EntryProp) {
                    DynamicObjectCollection entryDyCol = dynamicObject.getDynamicObjectCollection(name);
                    entryDyCol.clear();
                    JSONArray entryJsons = (JSONArray) data.get(name);
                    if (CollectionUtils.isNotEmpty(entryJsons)) {
                        for (int i = 0; i < entryJsons.size(); i++) {
                            JSONObject entryData = (JSONObject) entryJsons.get(i);
                            DynamicObject entryDynamicObject = entryDyCol.addNew();
                            entryDynamicObject.set("Seq", i + 1);
                            cvtDynamicObject(null,entryDynamicObject, entryData,dimDys);
                            if (!(entryData.get("dimfloatscope") instanceof DimFloatScopePackage)) {
                                continue;
                            }
                            ((DimFloatScopePackage) entryData.get("dimfloatscope")).getFloatScope()
                                .forEach((dimension, scope) -> {
                                    // Each float scope adds its dimension rows to dimscope and one
                                    // floatscope row with the dimension id.
                                    scope.getDys(entryDynamicObject.getDynamicObjectCollection("dimscope"));
                                    entryDynamicObject.getDynamicObjectCollection("floatscope").addNew()
                                        .set("fbasedataid", dimension.getId());
                                });
                        }
                    }
                    dynamicObject.set(name, entryDyCol);
                } else if (field instanceof MuliLangTextProp) {
                    dynamicObject.set(name, LocaleString.fromMap((Map) data.get(name)).toString().trim());
                } else {
                    if (data.get(name) != null) {
                        dynamicObject.set(name, data.get(name));
                    }
                }
            }
        });
        return dynamicObject;
    }


    void collectEffectiveData(EffectiveData effectiveData, ImportLogger logger, List<ImportBillData> importBillDataList, Map<String, EffectiveData> bizDatas, Table<String, String, EffectiveData> dataMap, List<EffectiveData> addNewData) {
        String rowKey = buildRowKey(effectiveData.data);
        String bizKey = buildBizUniKey(effectiveData.data);
        if (Objects.nonNull(bizDatas.putIfAbsent(bizKey, effectiveData))) {
            int startIndex = effectiveData.startIndex;
            int startIndex1 = bizDatas.get(bizKey).startIndex;
            String msg = String.format(ResManager.loadKDString("数据行与第%1$s行相同。","InvElimTemplatetImportPlugin_26",FI_BCM_FORM_PLUGIN, new Object[0]), startIndex1 + 1);
            logger.log(startIndex, msg).fail();
            return;
        }
        if (StringUtils.isEmpty(rowKey)) {
            addNewData.add(effectiveData);
            return;
        }
        Map<String, EffectiveData> row = dataMap.row(rowKey);
        if (row.isEmpty()) {
            dataMap.put(rowKey, bizKey, effectiveData);
        } else {
            int startIndex = effectiveData.startIndex;
            int startIndex1=row.values().stream().map(v->v.startIndex).findFirst().get();
            String msg = String.format(ResManager.loadKDString("数据行与第%1$s行编码相同。","InvElimTemplatetImportPlugin_27",FI_BCM_FORM_PLUGIN, new Object[0]), startIndex1 + 1);
            logger.log(startIndex, msg).fail();
        }
    }

    /**
     * The model JSON may give shownumber or, failing that, number; either must equal the current
     * model's shownumber.
     */
    boolean checkModel(DynamicObject modelDy, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        JSONObject modelJson = data.getJSONObject(MODEL);
        if (modelJson == null) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("体系不能为空。","InvElimTemplatetImportPlugin_28",FI_BCM_FORM_PLUGIN, new Object[0])));
            return false;
        }
        String shownumber = modelJson.getString("shownumber");
        if(shownumber==null){
            shownumber = modelJson.getString(NUMBER);
        }
        if (!modelDy.getString("shownumber").equals(shownumber)) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请确认录入体系编码为当前体系。","InvElimTemplatetImportPlugin_29", FI_BCM_FORM_PLUGIN, new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * Queries the members of each dimension that has imported numbers, keyed by number. Shared
     * copies are excluded where the entity has the share field. Account members must be leaf,
     * offset-enabled and not of storagetype 3; audittrail members need datasource 3. mycompany and
     * internalcompany also match the two SystemVarsEnum numbers.
     */
    private Map<String, Map<String, DynamicObject>> dataFromDB(HashMultimap multimap, List<String> allDim) {
        Map<String, Map<String, DynamicObject>> dimDatas = new HashMap<>(16);
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            Set set = multimap.get(dimLow);
            if (CollectionUtils.isNotEmpty(set)) {
                QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", set);
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimLow);
                if (DataEntityUtils.isIncludeShareField(entityNum)) {
                    qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                if (MYCOMPANY.equals(dimLow) || INTERNALCOMPANY.equals(dimLow)) {
                    qFilters.or(NUMBER, "in", new String[]{SystemVarsEnum.MC_INV_UNIT.getNumber(),SystemVarsEnum.MC_SUB_UNIT.getNumber()});
                }
                if ("account".equals(dimLow)) {
                    qFilters.and(QFilter.of("accountpart.isaccountoffset = ?", new Object[] {true}));
                    qFilters.and(QFilter.of("storagetype != ?", new Object[] {"3"}));
                    qFilters.and(QFilter.of("isleaf =?", new Object[] {"1"}));
                }
                if ("audittrail".equals(dimLow)) {
                    qFilters.and("datasource","=","3");
                }
                Map<String, DynamicObject> dimValues = QueryServiceHelper.query(entityNum, getDimField(dimLow),
                        new QFilter[]{qFilters}).stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
                if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                    dimLow = "datasource";
                }
                dimDatas.put(dimLow, dimValues);
            }
        });
        return dimDatas;
    }

    /**
     * Field list for member queries: entity adds currency and isindependentorg, internalcompany
     * adds longnumber, the others read id, name, number and isleaf.
     */
    public static String getDimField(String dimNum) {
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "id,name,number,currency,isindependentorg,isleaf";
            case INTERNALCOMPANY :
                return "id,name,number,longnumber,isleaf";
            default:
                return "id,name,number,isleaf";
        }
    }

    /**
     * One accepted bill: its data and start row indexes, the new object, its JSON and the base
     * data resolved for it.
     */
    static class EffectiveData {

        final int dataIndex;
        final int startIndex;
        final DynamicObject data;
        final Map<String, Map<String, DynamicObject>> dimdys;
        public JSONObject dataJson;

        public EffectiveData(int dataIndex, int startIndex, DynamicObject data, JSONObject dataJson, Map<String, Map<String, DynamicObject>> dimdys) {
            this.dataIndex = dataIndex;
            this.startIndex = startIndex;
            this.data = data;
            this.dimdys = dimdys;
            this.dataJson = dataJson;
        }
    }

    /**
     * Dimensions left out of entry member checks; entityDims lists the only dimension checked on
     * the header.
     */
    private  String[] noDealDims = new String[]{"scenario", "model", "entity", "period", "year", "currency"};
    private  String[] entityDims = new String[]{"process"};

    public String[] getEntityDims() {
        return entityDims;
    }

    public String[] getNoDealDims() {
        return noDealDims;
    }
}
