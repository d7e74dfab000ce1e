/*
 * Imports consolidation adjustment entries from uploaded Excel files in batches. resolveExcel
 * parses each file against a cloned entity type, and beforeSave resolves the scheme context from
 * the first row's model show number and reloads the business-type combo items. save then runs
 * three steps in order: dealRowDatas groups rows by entry number, readyDataForBatchSave preloads
 * and validates all referenced members, and convert2AdjustModel builds the header and row objects
 * and saves them in one transaction. The fields sctx and modelShowNumber must be set by beforeSave
 * before save runs. During conversion the fields adjustImpModel, memberReader and convertMoneyNode
 * are overwritten for each entry or row.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.formplugin.impexport.AbstractImpModel;
import kd.fi.bcm.formplugin.impexport.AdjustImportValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.impexport.ImpBaseDataModel;
import kd.fi.bcm.formplugin.impexport.ImportPreDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

public class AdjustCommonImportPlugin extends BatchImportPlugin {
    /**
     * Key of the equity-path organisation value that rows carry. getAdjustDataDy also passes it to
     * the member reader for validation.
     */
    private static final String OLAPORG = "olaporg";

    private static final String NUMBER = "number";
    private static final String ENTITY = "entity";

    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String MODEL = "model";
    private static final String SHOW_NUMBER = "shownumber";
    private static final String DEBIT = "debit";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String PROCESS_IMP = "process_imp";

    private static final String DIMENSION = "dimension";
    private static final String DATA_SORT = "datasort";
    private static final String ADJUST = "adjust";
    private static final String GROUP_NUM = "groupnum";

    private static final String TEMPLATE_CATALOG = "templatecatalog";
    private static final String SUM_MONEY = "summoney";
    private static final String CREDIT = "credit";
    private static final String VIEW_MEMB_ID = "viewmemb_Id";
    /**
     * Null until beforeSave finds the model. beforeSave sets it only while it is still null, so
     * the first batch fixes the model for every later batch of this plugin instance.
     */
    private SchemeContext sctx;

    /**
     * Show number that matched the model in beforeSave. readyDataForBatchSave rejects a batch
     * whose model column does not contain this value.
     */
    private String modelShowNumber;


    private static final Log logger_orgin = LogFactory.getLog(AdjustCommonImportPlugin.class);
    /**
     * One reader is shared by every entry and row. getMemberReaderProxy rewrites its default
     * context before each use, so values from the previous call are never relied on.
     */
    private final AdjustInputMemberReader memberReader = new AdjustInputMemberReader();

    /**
     * The entry that convert2AdjustModel is currently converting. getImpBaseDataModel reads it, so
     * that lookup is only meaningful inside the conversion loop.
     */
    private AdjustImpModel adjustImpModel;

    /**
     * Writes the model, scenario, year and period ids into the shared reader's context and returns
     * the same reader, not a new one. User objects that were added earlier, such as process and
     * bcm_mergenode, stay in that context.
     */
    private AdjustInputMemberReader getMemberReaderProxy(Long modelId, Long scene, Long year, Long period) {
        memberReader.getDefaultctx().setModelId(modelId);
        memberReader.getDefaultctx().setScenarioId(scene);
        memberReader.getDefaultctx().setFyId(year);
        memberReader.getDefaultctx().setPeriodId(period);
        return memberReader;
    }

    /**
     * Two radio controls are reported for locking on the import form.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("radiofield1");
        lockUIs.add("radiofield2");
        return lockUIs;
    }

    /**
     * Rows are keyed by the entry number, which is the same value dealRowDatas uses to merge rows
     * of one entry.
     */
    public String getDefaultKeyFields() {
        return NUMBER;
    }

    /**
     * Batch mode is always on, so save receives rows in groups rather than one bill at a time.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Batch size handed to the framework. Every entry in one save call shares the single-model,
     * scenario, year and period check in readyDataForBatchSave.
     */
    @Override
    protected int getBatchImportSize() {
        return 100000;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The model is read from the first bill only, and only while sctx is unset. A later bill
        // naming another model is caught by the show-number check in readyDataForBatchSave.
        if (!CollectionUtils.isEmpty(billdatas)) {
            Object modeltemp = billdatas.get(0).getData().get(MODEL);
            if (modeltemp != null) {
                QFBuilder qfBuilder = new QFBuilder();
                if (sctx == null) {
                    JSONObject modelObj = (JSONObject) modeltemp;
                    // Both computeIfAbsent calls write their default into the JSON when the key is
                    // missing. "importprop" names which key holds the model code and defaults to
                    // "shownumber". Example: {"importprop":"number","number":"M1"} reads key
                    // "number" and gets "M1", which is then matched against the model's shownumber
                    // field.
                    String shownumber = (String) modelObj.computeIfAbsent((String) modelObj.computeIfAbsent("importprop", e -> SHOW_NUMBER), e -> "");
                    qfBuilder.add(SHOW_NUMBER, "=", shownumber);
                    // If no model has that show number, sctx stays null and the check below aborts
                    // the whole batch.
                    DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", qfBuilder.toArray());
                    if (model != null) {
                        sctx = new SchemeContext(model.getLong("id"));
                        modelShowNumber = shownumber;
                    }
                }
            }
        }
        // 导入数据未找到体系
        if (sctx == null) {
            throw new KDBizException(ResManager.loadKDString("体系编码不存在。", "AdjustCommonImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        //动态设置模型已写入的业务类型
        ComboProp comboProp = (ComboProp) mainEntityType.getProperty("bussnesstype");
        List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(sctx.getModel(), Boolean.FALSE);
        List<ValueMapItem> collect = bussinessType.stream().map(e -> new ValueMapItem(null, e.p2, e.p1)).collect(Collectors.toList());
        comboProp.setComboItems(collect);
        // The combo items must be in place before the parent's beforeSave runs.
        super.beforeSave(billdatas, logger);
    }

    /**
     * Parses each uploaded file in turn. A parse failure in one file is logged against that file's
     * URL, and the loop goes on to the next file. The finally block marks every URL as resolved
     * whether parsing succeeded or not.
     */
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = ctx.getOption();
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = service.getInputStream(url)) {
                MainEntityType mainEntityType = buildMainEntityType((JSONObject) null);
                //clone出独立的mainEntityType对象，避免多线程时并发问题
                mainEntityType = (MainEntityType) mainEntityType.clone();
                // The clone is stored on the instance before any QueryEntityType unwrapping, so
                // only the sheet handler receives the unwrapped main type.
                this.mainEntityType = mainEntityType;
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }
                // The parent's heartbeat is read by field name through reflection. If the field
                // cannot be found, null is passed to the handler.
                reader.read(in, new AdjustBatchImportSheetHandler(ctx, mainEntityType, url, option, (HeartBeat) getFieldValueByName("heartbeat")));
            } catch (Throwable ex) {
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    ctx.getLogger(url).log(0, ex);
                } else {
                    Throwable e = ex.getCause();
                    // A KDBizException cause keeps the outer exception's message. Any other cause
                    // is replaced by a generic parse-error text, and the stack trace is logged
                    // only when the system parameter asks for it.
                    String importErrMsg = (e instanceof KDBizException) ? ex.getMessage() : ResManager
                            .loadKDString("解析异常，请查日志分析", "AdjustCommonImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
                    ctx.getLogger(url).log(0, importErrMsg);
                }
                // An empty bill with start and end index 0 is registered, so the failed file still
                // produces a bill entry in the import context.
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * 根据属性名字获取属性的值
     */
    private <T> T getFieldValueByName(String fieldName) {
        // The field is looked up on the runtime class and then on its superclasses. When the
        // field is absent or inaccessible, the error is logged and null is returned instead of
        // throwing.
        try {
            Class<?> clazz = getClass();
            // Climbs one superclass at a time until a class declares the name. If no class
            // declares it, the loop stops at Object, where getDeclaredField throws and the catch
            // returns null.
            while (clazz.getSuperclass() != null && Arrays.stream(clazz.getDeclaredFields()).noneMatch(f -> f.getName().equals(fieldName))) {
                clazz = clazz.getSuperclass();
            }
            Field field = clazz.getDeclaredField(fieldName);
            ReflectionUtils.makeAccessible(field);
            // The cast is unchecked. A field of another type fails at the caller's assignment, not
            // here.
            return (T) field.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger_orgin.error(ThrowableHelper.toString(e));
            return null;
        }
    }

    /**
     * The three steps share the same map. Validation removes failed entries from it and returns
     * their results, conversion appends one result per remaining entry, and the combined list
     * becomes the ApiResult data.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, AdjustImpModel> num2AdjustModels = dealRowDatas(rowdatas);
        List<AdjustBillResult> billResults = readyDataForBatchSave(num2AdjustModels);

        return convert2AdjustModel(num2AdjustModels, billResults, logger);
    }

    /**
     * 执行保存操作
     *
     * @param adjusts     分录
     * @param adjustDatas 分录行
     * @param adjDataDys  分录可能的覆盖更新的数据
     */
    private void excuteSave(List<DynamicObject> adjusts, List<DynamicObject> adjustDatas, DynamicObject[] adjDataDys) {
        // Headers are saved before rows, in chunks of 1000. Example: 2,500 rows go as 1,000, 1,000
        // and 500. Any exception marks the transaction for rollback and is rethrown, so no part of
        // the batch is kept.
        try (TXHandle tx = TX.required()) {
            // 分批插入
            try {
                BatchProcessHelper.batchConsume(adjusts, 1000, e -> {
                    SaveServiceHelper.save(e.toArray(new DynamicObject[0]));
                });
                BatchProcessHelper.batchConsume(adjustDatas, 1000, e -> {
                    SaveServiceHelper.save(e.toArray(new DynamicObject[0]));
                });

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取导入的业务字段，字段为空时抛出异常
     */
    private ImpBaseDataModel getImpBaseDataModel(String field) {
        // The strict form throws a KDBizException that names the missing key.
        return getImpBaseDataModel(field, Boolean.TRUE);
    }

    /**
     * 获取导入的业务字段，不校验时字段不存在返回null
     *
     * @param isCheck true:不为空校验
     */
    private ImpBaseDataModel getImpBaseDataModel(String field, boolean isCheck) {
        // Looks in the header base data of the field adjustImpModel, which must already point at
        // the current entry. A missing key returns null only when isCheck is false.
        ImpBaseDataModel baseDataModel = adjustImpModel.getBasedatas().get(field);
        if (baseDataModel == null && isCheck) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s字段为空。", "AdjustCommonImportPlugin_3", "fi-bcm-formplugin", new Object[0]), field));
        }
        return baseDataModel;
    }

    /**
     * Cache handed to AdjustCatalogHelper for catalog scope lookups. It lives as long as the
     * plugin instance.
     */
    private NoPluginCache pagecache = new NoPluginCache();

    /**
     * 将导入数据转换为分录并保存
     *
     * @param results 校验失败的分录
     */
    @SuppressWarnings("unchecked")
    public ApiResult convert2AdjustModel(Map<String, AdjustImpModel> num2AdjustModels, List<AdjustBillResult> results, ImportLogger logger) {
        // Builds one header and its rows for each entry number and collects them into shared
        // lists. Failures are recorded per entry in a result and do not stop the loop. After the
        // loop, entries whose numbers already exist are dropped, everything left is saved at once,
        // and every result is turned into the response map.
        List<DynamicObject> adjusts = new ArrayList<>(16);
        List<DynamicObject> adjustDatas = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            AdjustBillResult result = new AdjustBillResult();
            try {
                // Sets the shared field that getImpBaseDataModel reads for this entry.
                adjustImpModel = adjustModelEntry.getValue();
                result.setNumber(adjustImpModel.getNumber());
                result.setSucess(true);
                result.setIndex(adjustModelEntry.getValue().getDindex());
                result.setData(adjustImpModel.getData());
                // Scenario, year and period are required. A missing one throws, and the catch at
                // the end of the loop turns it into a message naming the entry.
                result.setScene(getImpBaseDataModel(SCENARIO).getId());
                result.setYear(getImpBaseDataModel(YEAR).getId());
                result.setPeriod(getImpBaseDataModel(PERIOD).getId());

                AdjustModel adjust = new AdjustModel();
                Long adjustid;
                if (adjust.getId() != 0) {
                    adjustid = adjust.getId();
                } else {
                    // A new global id is generated here. Every row of this entry points to it
                    // through its adjust field, and dealNewOrOveride later matches rows to headers
                    // through that same id.
                    adjustid = GlobalIdUtil.genGlobalLongId();
                }
                adjust.setId(adjustid);
                adjust.setModelId(sctx.getModel());
                Map<String, Object> singleFields = adjustModelEntry.getValue().getSingleFields();
                // linkcreatetype defaults to the manual-creation status when the column is absent.
                adjust.setLinkCreateType(singleFields.getOrDefault("linkcreatetype",
                        AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus()).toString());
                adjust.setScenarioId(getImpBaseDataModel(SCENARIO).getId());
                adjust.setYearId(getImpBaseDataModel(YEAR).getId());
                adjust.setPeriodId(getImpBaseDataModel(PERIOD).getId());

                // The header organisation is optional. Without it the merge id is taken from the
                // first built row below.
                ImpBaseDataModel entityModel = getImpBaseDataModel(ENTITY, Boolean.FALSE);
                if (entityModel != null) {
                    adjust.setMergeId(entityModel.getId());
                }
                //分录行所属组织头所属组织放一起校验
                ImpBaseDataModel belongOrgModel = adjustModelEntry.getValue().getBasedatas().get("belongorg");
                if (belongOrgModel != null) {
                    checkBaseData(result, belongOrgModel);
                    adjust.setBelongOrg(belongOrgModel.getId());
                }

                if (!result.isSucess()) {
                    results.add(result);
                    // continue skips the add at the end of the loop body, so this result is added
                    // only once.
                    continue;
                }

                // 从单据头字段获取业务类型
                adjust.setBussnesstype(singleFields.getOrDefault("bussnesstype", "1").toString());
                BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(adjust.getBussnesstype());
                boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(bussEnum.getProcessNumber());
                adjust.setProcess(bussEnum.getProcessNumber());
                adjust.setNumber((String) adjustModelEntry.getValue().getSingleFields().get(NUMBER));
                adjust.setCreateTime(TimeServiceHelper.now());
                // Creator and modifier are the current request user, with the user id string
                // parsed as a long.
                adjust.setCreatorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setStatus("0");
                // Balance type defaults to 1 and journal type to 0. A non-numeric value in either
                // column throws NumberFormatException, which fails the entry.
                adjust.setBalancetype(Integer.parseInt(singleFields.getOrDefault("balancetype", "1").toString()));
                adjust.setJournaltype(Integer.parseInt(singleFields.getOrDefault("journaltype", "0").toString()));
                adjust.setSpreadJson("");
                adjust.setModifierId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
                adjust.setModifyTime(TimeServiceHelper.now());
                adjust.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
                adjust.setIsContinuous("");
                adjust.setInputMode(DEBIT);
                //允许修改股权组织时，由导入列决定是否忽略股权结构
                if (ConfigServiceHelper.getBoolChildParam(adjust.getModelId(), "isStockOrgModifiable", "isStockOrgModifiable")) {

                    adjust.setIgnoreOrgStruct(Boolean.TRUE.equals(singleFields.getOrDefault("ischeckolaporg", Boolean.FALSE)));
                } else {
                    adjust.setIgnoreOrgStruct(Boolean.FALSE);
                }
                adjust.setUpdatecycle(singleFields.getOrDefault("updatecycle", "0").toString());
                ImpBaseDataModel baseDataModel = adjustModelEntry.getValue().getBasedatas().get("cvtbeforecurrency");
                // 0 means no pre-conversion currency. reconvertAdjustData uses this to choose
                // between the converted and the plain money path.
                adjust.setCvtBeforeCurrencyId(baseDataModel == null ? 0L : baseDataModel.getId());
                adjust.setEntrySource("0");
                Object multiplecurrency = adjustModelEntry.getValue().getSingleFields().get("multiplecurrency");
                adjust.setMultiplecurrency(getMultiplecurrencyValue(multiplecurrency));
                // -- 收集页签
                Map<String, Map<String, Object>> commons = getCommonMap(adjust, adjustModelEntry);
                // -- 横展页签
                Map<String, Map<String, Object>> spreads = getSpreadMap(adjust, adjustModelEntry);
                // Dimensions already on the collected tab are removed from the spread tab, so each
                // dimension number is filled into the model once.
                spreads.keySet().removeAll(commons.keySet());
                AdjustModelUtil.handleCommomEntryFilltoAdjustModel(adjust, new ArrayList<>(commons.values()));
                AdjustModelUtil.handleSpreadEntryFilltoAdjustModel(adjust, new ArrayList<>(spreads.values()));
                // The object is generated after both tabs are filled. Name, catalog, continuity,
                // extend and source type are then set on it directly.
                DynamicObject t = adjust.genDynamicObject();
                t.set("name", adjustModelEntry.getValue().getSingleFields().get("name"));
                ImpBaseDataModel catalog = adjustModelEntry.getValue().getBasedatas().get(TEMPLATE_CATALOG);
                t.set(TEMPLATE_CATALOG, catalog == null ? 0L : catalog.getId());
                // Without a catalog, the object gets id 0 and the model gets the string "0".
                adjust.setTemplatecatalog(catalog == null ? "0" : IDUtils.toString(catalog.getId()));
                t.set("iscontinuous", adjustModelEntry.getValue().getSingleFields().get("iscontinuous"));
                t.set("extend", adjust.get("extend"));
                t.set("sourcetype", ElimRptAdjSourceTypeEnum.IMPORT.getValue());

                List<AdjustBillResult> dataResultList = new ArrayList<>(16);
                List<DynamicObject> singleAdjustDatas = new ArrayList<>(16);
                // Starts from the header organisation, or 0 when none was imported.
                Long mergeId = entityModel == null ? 0L : entityModel.getId();
                // A row whose single fields carry "error" fails without being built, and that
                // failure fails the whole entry. A null from getAdjustDataDy marks a linked row,
                // which is left out of the saved rows and still counts as success.
                for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                    AdjustBillResult dataResult = new AdjustBillResult();
                    dataResult.setSucess(true);
                    if (adjustDataImpModel.getSingleFields().containsKey("error")) {
                        dataResult.setSucess(false);
                        dataResult.setMessage(adjustDataImpModel.getSingleFields().get("error") + "");
                        result.setSucess(false);
                    } else {
                        try {
                            DynamicObject adjustData = getAdjustDataDy(adjust, adjustDataImpModel, adjustModelEntry.getValue());
                            if (adjustData != null) {

                                // The catalog combination check runs only when the model's
                                // isImportValDimComb parameter is on.
                                if (ConfigServiceHelper.getBoolParam(adjust.getModelId(), "isImportValDimComb")
                                        && !checkAdjustCatalogAccount(adjust, adjustData)) {
                                    throw new KDBizException(ResManager.loadKDString("维度组合不满足分录分类有效维度组合设置。",
                                            "AdjustCommonImportPlugin_20", "fi-bcm-formplugin", new Object[0]));

                                }
                                // With no header organisation, 0 or -1, the first built row's
                                // entity becomes the merge id for the header and for every later
                                // row. Example: header blank, row 1 entity 101, so row 2 also gets
                                // merge 101.
                                if (mergeId == 0 || mergeId == -1) {
                                    mergeId = adjustData.getLong("entity");
                                }
                                t.set(ENTITY, mergeId);
                                adjustData.set("merge", mergeId);
                                AdjustOperationHelper.fillAdjustDataOfOlapOrg(sctx.getModelNumber(), adjustData, isMerge);
                                dataResult.setId(adjustData.getLong("id"));
                                singleAdjustDatas.add(adjustData);
                            }
                        } catch (Throwable e) {
                            dataResult.setSucess(false);
                            dataResult.setMessage(AdjustmentServiceHelper.toString_Adj(e));
                            result.setSucess(false);
                        }
                    }
                    // Row results carry the absolute sheet index assigned in dealRowDatas, not the
                    // position inside this entry.
                    dataResult.setIndex(adjustDataImpModel.index);
                    dataResult.setData(adjustModelEntry.getValue().getData());
                    dataResultList.add(dataResult);

                }
                // 校验版本
                if (result.isSucess()) {
                    AdjustOperationContext ctx = getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId()).getDefaultctx();
                    Pair<Boolean, String> result1 = AdjustmentServiceHelper.validateSceneVersion(ctx, t, singleAdjustDatas);
                    result.setSucess(result1.p1);
                    result.setMessage(result.getMessage() + result1.p2);
                }

                // On success the header's belongorg copies its entity. Row sequence is reset by
                // group, belong-org values are repaired, and only then are header and rows queued
                // for saving.
                if (result.isSucess()) {
                    t.set("belongorg", t.get(ENTITY));
                    AdjustConvertUtil.resetSeq(singleAdjustDatas, Boolean.TRUE, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(t, singleAdjustDatas, false);
                    adjustDatas.addAll(singleAdjustDatas);
                    adjusts.add(t);
                } else {
                    dataResultList.stream().filter(e -> !e.isSucess() && StringUtils.isNotBlank(e.getMessage())).forEach(e -> sb.append(ResManager.loadKDString("第", "AdjustCommonImportPlugin_5", "fi-bcm-formplugin", new Object[0])).append(e.getIndex() + 1).append(ResManager
                            .loadKDString("行导入失败：失败原因：", "AdjustCommonImportPlugin_6", "fi-bcm-formplugin",
                                    new Object[0])).append(e.getMessage()));
                    result.setMessage(result.getMessage() + sb);

                    result.setSucess(false);
                    sb.setLength(0);
                }
            } catch (Throwable e) {
                // 捕获单个分录异常
                if (e instanceof KDBizException) {
                    result.setMessage(String.format(ResManager.loadKDString("分录数据%s存在异常：", "AdjustCommonImportPlugin_7", "fi-bcm-formplugin", new Object[0]),
                            adjustModelEntry.getKey()) + "\n" + AdjustmentServiceHelper.toString_Adj(e));
                } else {
                    // 非业务异常需要打印堆栈
                    result.setMessage(String.format(ResManager.loadKDString("出现异常，详情请看后台日志：%s", "AdjustCommonImportPlugin_8",
                            "fi-bcm-formplugin", new Object[0]), adjustModelEntry.getKey()));
                    logger_orgin.error(e);
                }
                result.setSucess(false);
            }
            // Successful entries are added here as well, and reduceStatus may later change them to
            // failures.
            results.add(result);
        }

        //处理新增和更新
        DynamicObject[] adjDataDys = dealNewOrOveride(adjusts, adjustDatas, results);

        //保存数据
        excuteSave(adjusts, adjustDatas, adjDataDys);

        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> billResults = new ArrayList<>(10);
        for (BillResult item : results) {
            // The response is marked failed if any single entry failed. Every result, whether
            // success or failure, is added to the data list.
            if (!item.isSucess()) {
                apiResult.setSuccess(false);
            }
            billResults.add(item.toMap());
        }
        apiResult.setData(billResults);
        return apiResult;
    }

    /**
     * Without any catalog scope for this adjustment every row passes. Otherwise the row's account
     * must match at least one scope, and every dimension member of the row must also fit one of
     * those scopes.
     */
    private boolean checkAdjustCatalogAccount(AdjustModel adjust, DynamicObject adjustData) {
        // 分录分类维度组合配置
        List<Map<String, DimensionVersionScope>> catalogScope = AdjustCatalogHelper.getAdjustCatalogScope(pagecache, adjust);
        if (CollectionUtil.isEmpty(catalogScope)) {
            return true;
        }

        String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
        // The account node is found by the row's account id in the thread cache for this model.
        IDNumberTreeNode account = BcmThreadCache.findNodeById(modelNum, "Account", adjustData.getLong("account"));

        List<Map<String, Set<String>>> accountCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(pagecache, adjust, MapInitHelper.ofMap("Account", account.getNumber()));
        if (!accountCatalogScopes.isEmpty()) {
            Map<String, String> commDimMemberMap = new HashMap<>(16);
            SchemeContext context = SchemeContext.getInstanceThreadCahce(adjust.getModelId());
            for (Dimension dim : context.getDimensions()) {
                // Each dimension's member number is read from the row column named by the
                // dimension's field mapping. The resulting map is checked as a whole combination.
                commDimMemberMap.put(dim.getNumber(), BcmThreadCache.findNodeById(modelNum, dim.getNumber(), adjustData.getLong(dim.getFieldmapped())).getNumber());
            }

            return !AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, commDimMemberMap).isEmpty();
        } else {
            // No scope lists this account, so the row is rejected.
            return false;
        }

    }

    private void checkBaseData(AdjustBillResult result, ImpBaseDataModel entityModel) {
        // A number was imported but initAdjustModel found no dimension for it, which means the
        // member was not resolved. The message shows entity number and member number.
        if (StringUtils.isNotEmpty((String) entityModel.get(NUMBER)) &&
                (entityModel.get(DIMENSION) == null)) {

            result.setMessage(String.format(ResManager.loadKDString("%s不存在", "AdjustCommonImportPlugin_9", "fi-bcm-formplugin",
                    new Object[0]), entityModel.getDataEntityNumber() + ":" + entityModel.get(NUMBER)));
            result.setSucess(false);
        }
    }

    private String getMultiplecurrencyValue(Object multiplecurrency) {

        // A missing value is stored as "0". Any other value keeps its string form.
        return multiplecurrency == null ? "0" : multiplecurrency.toString();
    }

    /**
     * 处理已存在的分录，对于已存在的分录， 提示重复导入。
     *
     * @param adjusts     分录
     * @param adjustDatas 分录行
     * @param results     导入结果
     * @return 分录行数据对象
     */
    private DynamicObject[] dealNewOrOveride(List<DynamicObject> adjusts, List<DynamicObject> adjustDatas, List<AdjustBillResult> results) {
        // Queries the headers already saved in the model with the same numbers. If none exist,
        // both lists stay as they are and an empty array is returned.
        Set<Object> adjnumbers = DynamicObjectCollectionUtil.getFieldSet(adjusts, NUMBER);

        // 分录是否已存在
        QFBuilder qfBuilder = new QFBuilder("model.id", "=", sctx.getModel());
        qfBuilder.add(NUMBER, "in", adjnumbers);
        DynamicObject[] adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust", "id,number,status,scenario,year,period"
                , qfBuilder.toArray());
        if (adjustDys.length == 0) {
            return new DynamicObject[0];
        }

        reduceStatus(adjusts, results, adjustDys);
        Set<Long> keptIds = adjusts.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Rows are kept only if their adjust id belongs to a header that survived reduceStatus.
        adjustDatas.removeIf(e -> !keptIds.contains(e.getLong(ADJUST)));
        return adjustDatas.toArray(new DynamicObject[0]);
    }

    /**
     * 剔除已存在的分录
     */
    private void reduceStatus(List<DynamicObject> adjusts, List<AdjustBillResult> results, DynamicObject[] adjustDys) {
        // Only results still marked successful are compared. A match turns the result into a
        // duplicate-import failure, and the header with that number is removed from the save list.
        Set<String> existNumbers = Arrays.stream(adjustDys).map(e -> e.getString(NUMBER)).collect(Collectors.toSet());
        results.stream().filter(BillResult::isSucess).forEach(e -> {

            if (existNumbers.contains(e.getNumber())) {
                e.setSucess(false);
                e.setMessage(ResManager.loadKDString("该分录已经存在不可导入。", "AdjustCommonImportPlugin_10",
                        "fi-bcm-formplugin", new Object[0]));
                existNumbers.add(e.getNumber());
            }
        });

        adjusts.removeIf(e -> existNumbers.contains(e.getString(NUMBER)));
    }

    // 导入节点与维度编码之间的对应关系
    private static final Map<String, String> masScheduleMapping = new HashMap<>();
    /**
     * A single money node is reused for every row. reconvertAdjustData clears it first.
     */
    private ConvertMoneyNode convertMoneyNode = new ConvertMoneyNode();
    // 模板一列读取需要读取的维度字符串
    public static Set<String> dimKeys;


    static {
        // Dimension field name mapped to the import column key for the three fields whose column
        // does not follow the "<field>_imp" pattern. Example: entity uses org_imp, while account
        // uses account_imp by default.
        masScheduleMapping.put("entity", "org_imp");
        masScheduleMapping.put("internalcompany", "icorg_imp");
        masScheduleMapping.put("process", "process_imp1");
        // Import keys treated as dimension columns by getCommonMap and getSpreadMap.
        // "datasort_imp" appears twice, and the set keeps it once.
        dimKeys = Sets.newHashSet("scenario", "year", "period",
                "audittrail", "cvtbeforecurrency",
                "process_imp", "org_imp", "account_imp",
                "datasort_imp", "audittrail_imp",
                "changetype_imp", "mycompany_imp", "multigaap_imp",
                "icorg_imp", "datasort_imp", "dim1_imp", "dim2_imp", "dim3_imp", "dim4_imp", "dim5_imp", "dim6_imp");

    }

    private static final String DEFAULT_DIM = "";

    /**
     * 构建分录行数据对象，关联生成的行返回null
     */
    public DynamicObject getAdjustDataDy(AdjustModel adjust, AdjustDataImpModel adjustDataImpModel, AdjustImpModel adjustImpModel) {
        // 跳过非手工分录关联生成的
        if ("1".equals(adjustDataImpModel.getSingleFields()
                .getOrDefault("islink", "0"))) {
            // Rows flagged islink "1" are not built. The caller treats null as a skipped row.
            return null;
        }
        // Creates a row with a fresh global id that points to the header. Then, for every
        // dimension field of the model, it writes a member id, throwing a KDBizException when a
        // required member is missing. Amounts are copied as imported and recomputed by
        // reconvertAdjustData.
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        adjustData.set("id", GlobalIdUtil.genGlobalLongId());
        adjustData.set(ADJUST, adjust.getId());
        adjustData.set("dseq", adjustDataImpModel.getSingleFields().get("dseq_imp"));
        adjustData.set(GROUP_NUM, adjustDataImpModel.getSingleFields().get(GROUP_NUM));
        adjustData.set("description", adjustDataImpModel.getSingleFields().get("sumary_imp"));
        adjustData.set("entrysource", 7);
        adjustData.set(MODEL, adjust.getModelId());
        adjustData.set("calculatecontent", adjustDataImpModel.getSingleFields().get("calculatecontent"));
        // Keys are the row field names. Values are dimension ids, used only to name the dimension
        // in error messages.
        sctx.getFieldMap().forEach((number, dimId) -> {
            switch (number) {
                case YEAR:
                    adjustData.set(YEAR, adjust.get(YEAR));
                    break;
                case PERIOD:
                    adjustData.set(PERIOD, adjust.get(PERIOD));
                    break;
                case SCENARIO:
                    adjustData.set(SCENARIO, adjust.get(SCENARIO));
                    break;
                case "process":
                    // The process always comes from the header's business type. A row-level
                    // process column is not read here.
                    adjustData.set(number, MemberReader.findProcessMemberByNum(sctx.getModelNumber(),
                            adjust.getProcess()).getId());
                    break;
                case DATA_SORT:
                    // The data-sort member is taken from the header base data, not the row, and
                    // must resolve to a non-zero id.
                    if (adjustImpModel.getBasedatas().get("datasort_imp") == null
                            || adjustImpModel.getBasedatas().get("datasort_imp").getId() == 0) {
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。", "AdjustCommonImportPlugin_11", "fi-bcm-formplugin",
                                new Object[]{sctx.getDimensionById(dimId).getName()}));
                    }
                    adjustData.set(DATA_SORT, adjustImpModel.getBasedatas().get("datasort_imp").getId());
                    break;
                case ENTITY:
                    // The organisation column is org_imp, through masScheduleMapping. Without a
                    // value, the number is null and the id starts at 0.
                    ImpBaseDataModel value1 = adjustDataImpModel.getBasedatas()
                            .get(masScheduleMapping.getOrDefault(number, number + "_imp"));
                    String memNum = value1 == null ? null : value1.getNumber();
                    Long memId = value1 == null ? 0L : value1.getId();
                    String olapOrg = value1 == null ? null : (String) value1.get("olaporg");

                    // For relation processes the organisation id is chosen one of three ways. With
                    // no olaporg, the effective organisation is found under the header merge. With
                    // olaporg and an ignored structure, the olaporg is validated and compared to
                    // the structural one. Otherwise, the first member whose direct child under the
                    // merge equals olaporg is used. In every one of these cases the row's merge is
                    // the header's merge id.
                    if (OrgRelaProcessMembPool.isRelaProcess(adjust.getProcess())) {
                        if (StringUtils.isEmpty(olapOrg)) {

                            memId = InvestServiceHelper.queryEffectiveOrg(adjust.getModelId(),
                                    adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId(),
                                    adjust.getMergeId(), memNum);

                        } else if (adjust.isIgnoreOrgStruct()) {
                            // 导入的数据需要校验导入的olaporg是否合法,这里校验合理性
                            memberReader.getDefaultctx().getUserObject().removeAll("process");
                            memberReader.getDefaultctx().getUserObject().removeAll("bcm_mergenode");
                            memberReader.getDefaultctx().addUserObject("process", adjust.getProcess());
                            memberReader.getDefaultctx().addUserObject("bcm_mergenode", adjust.getMergeId());
                            olapOrg = (String) getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(),
                                    adjust.getYearId(), adjust.getPeriodId()).resolveInputValue(OLAPORG,
                                    olapOrg);

                            // If the reader rejects the olaporg, the id is reset to 0, which leads
                            // to the "no valid organisation" error below.
                            if (StringUtils.isEmpty(olapOrg)) {
                                memId = 0L;
                            } else {
                                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(sctx.getModelNumber(), "Entity", memId);
                                IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(sctx.getModelNumber(), "Entity",
                                        adjust.getMergeId());
                                String autoOlapOrg = AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(),
                                        orgNode.getLongNumber());
                                // 跳过依据股权校验
                                adjustData.set("ischeckolaporg", !StringUtils.equals(autoOlapOrg, olapOrg));
                                if (memId == 0L) {

                                    memId = BcmThreadCache.findMemberByNum(sctx.getModelNumber(), "Entity", memNum).getId();
                                }

                            }
                        } else {
                            // Looks up the effective organisation ids for this member number under
                            // the header merge. If there are none, the id is reset to 0.
                            Set<Long> effectiveOrgIds = InvestServiceHelper.queryEffectiveOrgMapCacheNoMerge(
                                    adjust.getModelId(), adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId(),
                                    adjust.getMergeId()).get(memNum);
                            if (CollectionUtil.isEmpty(effectiveOrgIds)) {
                                memId = 0L;
                            } else {
                                // 找Merge的子层
                                IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(sctx.getModelNumber(), "Entity",
                                        adjust.getMergeId());
                                String finalOlapOrg = olapOrg;
                                List<IDNumberTreeNode> entityMembers = MemberReader.findEntityMemberByPredicate(
                                        MemberReader.findModelNumberById(adjust.getModelId()), memNum,
                                        node -> effectiveOrgIds.contains(node.getId()) &&
                                                StringUtils.equals(finalOlapOrg,
                                                        AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(),
                                                                node.getLongNumber())));
                                if (entityMembers.isEmpty()) {
                                    memId = 0L;
                                } else {
                                    memId = entityMembers.get(0).getId();
                                }
                            }
                        }

                        adjustData.set("merge", adjust.getMergeId());
                    } else {
                        // Outside relation processes the row's merge is its own organisation id.
                        adjustData.set("merge", memId);
                    }
                    // Both branches leave the case: break on success, throw otherwise. Control
                    // never falls into default.
                    if (memId != 0 && memId != -1) {
                        adjustData.set(ENTITY, memId);
                        adjustData.set(OLAPORG, olapOrg);
                        break;
                    } else {
                        throw new KDBizException(ResManager.
                                loadKDString("导入组织维度数据没找到有效的组织，请检查。", "AdjustCommonImportPlugin_12", "fi-bcm-formplugin", new Object[0]));

                    }
                default:
                    // Every other dimension must have a resolved member with a non-zero id in its
                    // row column.
                    ImpBaseDataModel value = adjustDataImpModel.getBasedatas()
                            .get(masScheduleMapping.getOrDefault(number, number + "_imp"));
                    if (value != null && value.getId() != 0) {
                        adjustData.set(number, value.getId());
                    } else {
                        throw new KDBizException(ResManager.loadKDString("导入数据%s维度未填写或不存在，请检查。", "AdjustCommonImportPlugin_11", "fi-bcm-formplugin",
                                new Object[]{sctx.getDimensionById(dimId).getName()}));

                    }
                    break;
            }
        });
        // DEJE and DADJ rows must point to a non-leaf organisation member.
        if ("DEJE".equals(adjust.getProcess()) || "DADJ".equals(adjust.getProcess())) {
            IDNumberTreeNode memNode = MemberReader.findEntityMemberById(adjust.getModelId(), adjustData.getLong("entity"));
            if (memNode.isLeaf()) {
                throw new KDBizException(ResManager.loadKDString("明细成员不允许导入DADJ和DEJE等抵销类业务类型的分录。", "AdjustCommonImportPlugin_13", "fi-bcm-formplugin",
                        new Object[0]));
            }
        }

        adjustData.set("entryrowtype", adjustDataImpModel.getSingleFields().get("entryrowtype"));

        adjustData.set("isdefaultcurrency", adjustDataImpModel.getSingleFields().get("isdefaultcurrency"));
        adjustData.set("rate", adjustDataImpModel.getSingleFields().get("rate_imp"));
        adjustData.set("cvtbeforedebit", adjustDataImpModel.getSingleFields().get("cvtbeforedebit"));
        adjustData.set("cvtbeforecredit", adjustDataImpModel.getSingleFields().get("cvtbeforecredit"));
        adjustData.set("cvtbeforesummoney", adjustDataImpModel.getSingleFields().get("cvtbeforesummoney"));
        adjustData.set(DEBIT, adjustDataImpModel.getSingleFields().get("debit_imp"));
        adjustData.set(CREDIT, adjustDataImpModel.getSingleFields().get("credit_imp"));
        adjustData.set(SUM_MONEY, adjustDataImpModel.getSingleFields().get(SUM_MONEY));
        // Amounts written just above are overwritten by the reader's result.
        reconvertAdjustData(adjust, adjustData);
        return adjustData;
    }

    /**
     * Recomputes the row amounts through the shared money node. The node gets the account and
     * currency numbers plus the imported credit, debit and sum. When the header has a
     * pre-conversion currency, the imported rate and pre-conversion amounts go to the converted
     * path. Otherwise the plain path is used. Rate, both amount sets and the sum are then copied
     * back onto the row.
     */
    private void reconvertAdjustData(AdjustModel adjust, DynamicObject adjustData) {
        // 计算本位币（机制币）金额的处理
        convertMoneyNode.clear();
        String accNum = MemberReader.findMemberById(adjust.getModelId(),
                "bcm_accountmembertree", DynUtils.getBaseId(adjustData, "account")).getNumber();
        String defaultCurNum = MemberReader.findMemberById(adjust.getModelId(), "bcm_currencymembertree",
                DynUtils.getBaseId(adjustData, "currency")).getNumber();
        convertMoneyNode.setAutoGainNewRate(false);
        convertMoneyNode.setCurrencyNumber(defaultCurNum);
        // The helper takes credit before debit, the reverse of the column order on the row.
        AdjustOperationHelper.resetMoneyNode(adjust.getModelId(), accNum, convertMoneyNode,
                adjustData.getBigDecimal(CREDIT), adjustData.getBigDecimal(DEBIT),
                adjustData.getBigDecimal("summoney"));

        if (adjust.getCvtBeforeCurrencyId() != 0) {
            convertMoneyNode.setRate(adjustData.getBigDecimal("rate"));
            convertMoneyNode.getCvtBeforMoneyNode().setCurrencyNumber(defaultCurNum);
            AdjustOperationHelper.resetMoneyNode(adjust.getModelId(), accNum, convertMoneyNode.getCvtBeforMoneyNode(),
                    adjustData.getBigDecimal("cvtbeforecredit"), adjustData.getBigDecimal("cvtbeforedebit"),
                    adjustData.getBigDecimal("cvtbeforesummoney"));
            getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId())
                    .resolveConvertInputMoney(convertMoneyNode);
        } else {
            getMemberReaderProxy(adjust.getModelId(), adjust.getScenarioId(), adjust.getYearId(), adjust.getPeriodId())
                    .resolveInputMoney(convertMoneyNode);
        }

        adjustData.set("rate", convertMoneyNode.getRate());
        adjustData.set("cvtbeforedebit", convertMoneyNode.getCvtBeforMoneyNode().getDebit());
        adjustData.set("cvtbeforecredit", convertMoneyNode.getCvtBeforMoneyNode().getCredit());
        adjustData.set("cvtbeforesummoney", convertMoneyNode.getCvtBeforMoneyNode().getSummoney());
        adjustData.set(DEBIT, convertMoneyNode.getDebit());
        adjustData.set(CREDIT, convertMoneyNode.getCredit());
        adjustData.set(SUM_MONEY, convertMoneyNode.getSummoney());
    }

    /**
     * 根据导入模板获取收集维度的映射保存结构<br/>
     * key为维度编码
     */
    private Map<String, Map<String, Object>> getCommonMap(AdjustModel adjust, Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        // Collects header dimension columns, except the pre-conversion currency, keyed by
        // dimension number in insertion order. Columns whose dimension was not resolved are
        // skipped. Each value holds the member entity, the dimension's sequence, the dimension
        // object and the chosen member id as a string.
        Map<String, Map<String, Object>> commons = new LinkedHashMap<>(16);
        for (Map.Entry<String, ImpBaseDataModel> baseDataEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
            if (dimKeys.contains(baseDataEntry.getKey()) && !"cvtbeforecurrency".equals(baseDataEntry.getKey())) {
                Map<String, Object> map = new HashMap<>();
                map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                DynamicObject dimension = (DynamicObject) baseDataEntry.getValue().get(DIMENSION);
                if (dimension == null) {
                    continue;
                }
                map.put("seq", dimension.getString("dseq"));
                map.put(DIMENSION, dimension);
                //设置收集维度的值，流程维取业务类型对应的流程成员
                if (PROCESS_IMP.equals(baseDataEntry.getKey())) {
                    // The process tab always shows the business type's process member, not the
                    // imported process value.
                    map.put(VIEW_MEMB_ID, MemberReader.findProcessMemberByNum(sctx.getModelNumber(), adjust.getProcess()).getId() + "");
                } else {
                    map.put(VIEW_MEMB_ID, baseDataEntry.getValue().getId() + "");
                }
                commons.put(dimension.getString(NUMBER), map);
            }
        }
        // 币别取币别展开，RAdj取DC，其他取EC
        String currencyNum = "RAdj".equals(adjust.getProcess()) ? "DC" : "EC";
        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(sctx.getModelNumber(), currencyNum);
        if (currencyMemberByNum != IDNumberTreeNode.NotFoundTreeNode) {
            Map<String, Object> map = new HashMap<>();
            map.put(ENTITY, "bcm_currencymembertree");
            DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(currencyMemberByNum.getDimId(), "bcm_dimension");
            map.put("seq", dimension.getString("dseq"));
            map.put(DIMENSION, dimension);
            map.put(VIEW_MEMB_ID, currencyMemberByNum.getId() + "");
            commons.put("Currency", map);
        }
        return commons;
    }

    /**
     * 根据导入的分录行获取横展维度的映射保存结构<br/>
     * key为维度编码
     */
    private Map<String, Map<String, Object>> getSpreadMap(AdjustModel model, Map.Entry<String, AdjustImpModel> adjustModelEntry) {
        // Starts with Entity, whose view member is "0". Then it gathers every row dimension column
        // except Entity, sorts the list by numeric sequence, and puts the entries in that order.
        // For the same dimension, a later row's map replaces an earlier one. Example: Account seq
        // 3 and ICOrg seq 5 give the order Entity, Account, ICOrg.
        List<Map<String, Object>> spreads = new ArrayList<>(16);
        SchemeContext schemeCtx = SchemeContext.getInstance(model.getModelId());
        Map<String, Map<String, Object>> spreadCopy = new LinkedHashMap<>(16);
        spreadCopy.computeIfAbsent("Entity", a -> {
            Dimension dimension = schemeCtx.getDimensionByNumber("Entity");
            Map<String, Object> map = new HashMap<>();
            map.put(ENTITY, dimension.getMembermodel());
            map.put("seq", dimension.getSeq() + "");
            map.put(DIMENSION, new ImportPreDataModel(model.getModelId()).getDimension(dimension.getId()));
            map.put("dimNum", dimension.getNumber());
            map.put(VIEW_MEMB_ID, "0");
            return map;
        });
        // 获取横展页签
        for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
            for (Map.Entry<String, ImpBaseDataModel> baseDataEntry :

                    adjustDataImpModel.getBasedatas().entrySet()) {
                if (dimKeys.contains(baseDataEntry.getKey())) {

                    Map<String, Object> map = new HashMap<>();
                    map.put(ENTITY, baseDataEntry.getValue().getDataEntityNumber());
                    Object dimension = baseDataEntry.getValue().get(DIMENSION);
                    if (dimension == null) {
                        continue;
                    }
                    map.put("seq", ((DynamicObject) dimension).getString("dseq"));
                    map.put(DIMENSION, dimension);
                    String dimNum = ((DynamicObject) dimension).getString(NUMBER);
                    map.put("dimNum", dimNum);
                    map.put(VIEW_MEMB_ID, baseDataEntry.getValue().getId() + "");
                    // spreadCopy holds only Entity at this point, so this test excludes only the
                    // Entity dimension.
                    if (!spreadCopy.containsKey(dimNum)) {
                        spreads.add(map);
                    }
                }
            }
        }
        // A non-numeric seq throws NumberFormatException and fails the entry.
        Collections.sort(spreads, Comparator.comparing(o -> Integer.valueOf(o.get("seq").toString())));
        spreads.forEach(spread -> {
            Map<String, Object> put = spreadCopy.put((String) spread.get("dimNum"), spread);
        });
        return spreadCopy;
    }

    /**
     * 初始化基础资料
     */
    private Table<String, String, Set<String>> readyBaseInfos(Map<String, AdjustImpModel> num2AdjustModels) {
        // Builds a table keyed by member entity and import key, holding the set of imported
        // numbers. Every organisation column is folded into one cell. Example: header entity "G01"
        // and row org_imp "C01" give (bcm_entitymembertree, bcm_entitymembertree) = {G01, C01}.
        Table<String, String, Set<String>> entity2Numbers = HashBasedTable.create();
        //加载所有单头，单头行的基础资料
        Consumer<Map.Entry<String, ImpBaseDataModel>> consumer = e -> {
            String dimStr = e.getKey();
            ImpBaseDataModel value = e.getValue();
            if (value.getDataEntityNumber().equals("bcm_entitymembertree")) {
                // 合并组织的导入逻辑需要单独处理
                dimStr = "bcm_entitymembertree";
            }

            // A new set is created the first time a cell is seen. Later entries add to it, so
            // duplicate numbers are kept once.
            Set<String> vals = entity2Numbers.get(value.getDataEntityNumber(), dimStr);
            if (vals == null) {
                vals = new HashSet<>(16);
                entity2Numbers.put(value.getDataEntityNumber(), dimStr, vals);
            }
            vals.add(value.getNumber());
        };
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustModelEntry.getValue().getBasedatas().entrySet()) {
                consumer.accept(impBaseModelEntry);
            }
            for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas().entrySet()) {
                    consumer.accept(impBaseModelEntry);
                }
            }
        }
        return entity2Numbers;
    }


    /**
     * 批量处理分录
     */
    @SuppressWarnings("unchecked")
    private List<AdjustBillResult> readyDataForBatchSave(Map<String, AdjustImpModel> num2AdjustModels) {
        // Gathers every referenced number and requires at most one model, year, period and
        // scenario, with the model equal to the one from beforeSave. It loads each kind of member
        // once and records its id and dimension in importPreDataModel, collects validation errors,
        // validates the entries, and removes failed entries from the map. The failed results are
        // returned.
        Table<String, String, Set<String>> entity2Numbers = readyBaseInfos(num2AdjustModels);
        if (entity2Numbers.get("bcm_model", MODEL).size() > 1
                || entity2Numbers.get("bcm_fymembertree", YEAR).size() > 1
                || entity2Numbers.get("bcm_periodmembertree", PERIOD).size() > 1
                || entity2Numbers.get("bcm_scenemembertree", SCENARIO).size() > 1) {

            throw new KDBizException(ResManager.loadKDString("分录导入只支持在同一体系的情景，财年和期间下。",
                    "AdjustCommonImportPlugin_14", "fi-bcm-formplugin", new Object[0]));
        }
        if (!entity2Numbers.get("bcm_model", MODEL).contains(modelShowNumber)) {
            throw new KDBizException(ResManager.loadKDString("分录不支持在多个体系执行导入操作。", "AdjustCommonImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        QFBuilder qfBuilder = new QFBuilder();

        // The single year, period and scenario numbers are resolved to members. Their ids drive
        // the organisation structure filter below.
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(sctx.getModelNumber(),
                entity2Numbers.get("bcm_fymembertree", YEAR).iterator()
                        .next());
        long period = MemberReader.findPeriodMemberByNum(sctx.getModelNumber(),
                entity2Numbers.get("bcm_periodmembertree", PERIOD).iterator()
                        .next()).getId();

        long scenario = MemberReader.findScenaMemberByNum(sctx.getModelNumber(),
                entity2Numbers.get("bcm_scenemembertree", SCENARIO).iterator()
                        .next()).getId();

        // 校验基础资料，准备节点映射 Id对应 bcm_dimension。
        // 存储-- entity（nunber），value（id）；
        ImportPreDataModel importPreDataModel = new ImportPreDataModel(sctx.getModel());
        // 数据校验逻辑
        AdjustImportValidator importValidator = new AdjustImportValidator(sctx);

        entity2Numbers.cellSet().stream().forEach(cell -> {
            if (cell.getRowKey().equals("bcm_model")) {
                importPreDataModel.put(cell.getRowKey(), cell.getColumnKey()
                        , cell.getValue().iterator().next(), sctx.getModel(), null);
            } else if (cell.getRowKey().equals("bcm_templatecatalog")
                    && !CollectionUtils.isEmpty(cell.getValue())) {
                // One builder is shared across cells, so it is cleared before each query.
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", sctx.getModel());
                QFilter qf = new QFilter(NUMBER, "in", cell.getValue());
                qf.and("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType());
                // When the root catalog number is requested, the root is matched by number alone,
                // or any requested number with the adjustment catalog type is accepted.
                if (cell.getValue().contains(TemplateCatalogEnum.ROOT.getNumber())) {
                    qfBuilder.and(new QFBuilder(NUMBER, "=", TemplateCatalogEnum.ROOT.getNumber()).or(qf));
                } else {
                    qfBuilder.add(qf);
                }
                DynamicObject[] doc = BusinessDataServiceHelper.load(cell.getRowKey(), "id,number"
                        , qfBuilder.toArray());
                for (DynamicObject object : doc) {
                    importPreDataModel.put(cell.getRowKey(), cell.getColumnKey()
                            , object.getString(NUMBER), object.getLong("id"), null
                    );
                }

            } else if ("bcm_entitymembertree".equals(cell.getRowKey())) {
                qfBuilder.clear();
                qfBuilder.add(MODEL, "=", sctx.getModel());
                qfBuilder.add(NUMBER, "in", cell.getValue());
                // Members whose status is "A" are left out of the organisation load.
                qfBuilder.add("status", "!=", "A");
                DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_entitymembertree",
                        "id,number,longnumber,dimension,currency", qfBuilder.toArray());
                List<DynamicObject> docList = Lists.newArrayList(docs);
                // 这里需要根据合并组织与情景财年期间过滤一遍组织，避免同名组织的情况下，数据合并路径问题。
                if (yearNode.getId() != -1 && period != -1L && scenario != -1L) {
                    FilterOrgStructParam param = new FilterOrgStructParam(sctx.getModel(), scenario,
                            yearNode.getNumber(), period);
                    EntityVersioningUtil.filterOrgsByMergeStruct(param, docList);
                }
                for (DynamicObject dy : docList) {
                    // Organisations are keyed by long number, which getOrgIdFromEntityNumber2Ids
                    // later matches by suffix and path.
                    importPreDataModel.putOrg(dy.getString("longnumber"), dy.getLong("id"), dy.getLong("dimension.id"));
                    if (importPreDataModel.getOrgCurrency(dy.getString(NUMBER)) == null) {
                        // Currency members are loaded once per model and currency id within the
                        // thread, so organisations sharing a default currency share one load.
                        DynamicObject cy = (DynamicObject) ThreadCache.get("currency_" + sctx.getModelNumber() + dy.get
                                        ("currency.id"),
                                () -> ReportServiceHelper.loadCurrencyMemberByDBCurrency(dy.get
                                                ("currency.id"), sctx.getModel(),
                                        "id,number,dimension"));
                        if (cy == null) {
                            importValidator.addErrorMsg(cell.getRowKey(), dy.getLong("id"),
                                    String.format(ResManager.loadKDString("组织%s默认币不存在",
                                            "AdjustCommonImportPlugin_16", "fi-bcm-formplugin",
                                            new Object[0]), dy.getString(NUMBER)));
                            // An organisation without a currency member gets an error and is
                            // skipped for currency registration. Its id was already registered.
                            continue;
                        }
                        importPreDataModel.addOrgCurrency(dy.getString(NUMBER), cy);
                        importPreDataModel
                                .put("bcm_currencymembertree",
                                        "bcm_currencymembertree", cy.getString(NUMBER)
                                        , cy.getLong("id"), cy.getLong(DIMENSION)
                                );
                    }
                }

            } else {
                String dimNum = DEFAULT_DIM;
                if ("bcm_userdefinedmembertree".equals(cell.getRowKey())) {
                    // 自定义维度，需要处理
                    String dimStr = cell.getColumnKey().split("_")[0];
                    Optional<Dimension> first = sctx.getDimensions().stream()
                            .filter(e -> e.getFieldmapped().equals(dimStr)).findFirst();
                    if (first.isPresent()) {
                        dimNum = first.get().getNumber();
                    }
                } else {
                    dimNum = DimEntityNumEnum.getNumberByEntieyNum(cell.getRowKey());
                }
                // Cells with no dimension number are not registered at all.
                if (!StringUtils.isEmpty(dimNum)) {

                    String finalDimNum = dimNum;
                    cell.getValue().stream()
                            .map(e -> MemberReader
                                    .findMemberByNumber(sctx.getModelNumber(), finalDimNum, e))
                            .filter(e -> IDNumberTreeNode.NotFoundTreeNode != e)
                            .collect(Collectors.toList()).stream()
                            .forEach(e -> {
                                importPreDataModel.put(cell.getRowKey(), cell.getColumnKey()
                                        , e.getNumber(), e.getId(), e.getDimId());
                                // A member that is found is registered and also checked: non-leaf,
                                // shared storage, or an AuditTrail member whose datasource is not
                                // "3" each add an error against that member id.
                                if (!e.isLeaf()) {
                                    importValidator.addErrorMsg(cell.getRowKey(), e.getId(),
                                            String.format(ResManager.
                                                            loadKDString("%s值为非明细节点，不可用。",
                                                                    "AdjustCommonImportPlugin_17",
                                                                    "fi-bcm-formplugin",
                                                                    new Object[]{}),
                                                    e.getNumber()));
                                } else if (e.getStorageType() == StorageTypeEnum.SHARE) {
                                    importValidator.addErrorMsg(cell.getRowKey(), e.getId(),
                                            String.format(ResManager.
                                                            loadKDString("%s值是共享维度，不可用。", "AdjustCommonImportPlugin_18",
                                                                    "fi-bcm-formplugin", new Object[]{}),
                                                    e.getNumber()));
                                } else if ("AuditTrail".equals(finalDimNum) && !"3".equals(e.getProperty("datasource") + "")) {
                                    importValidator
                                            .addErrorMsg(cell.getRowKey(), e.getId(),
                                                    String
                                                            .format(ResManager.loadKDString("%s数据来源不是分录调整，不可用。",
                                                                    "AdjustCommonImportPlugin_19", "fi-bcm-formplugin",
                                                                    new Object[]{}), e.getNumber()));
                                }
                            });

                }

            }

        });
        // 对分录进行校验
        initAdjustModel(importPreDataModel, importValidator, num2AdjustModels);
        importValidator.removeFailAdjust(num2AdjustModels);
        return importValidator.getFailBillResults();

    }

    /**
     * 初始化，需要整合所有分录涉及的基础数据，一次性的加载到缓存空间中，后期的进行数据转换。
     */
    public void initAdjustModel(ImportPreDataModel importPreDataModel, AdjustImportValidator importValidator, Map<String, AdjustImpModel> num2AdjustModels) {

        // Runs the validator for one entry at a time: start, head check, header base data, row
        // base data, batch check, end. The validator holds the current entry between start and
        // end. Each base datum gets its id and dimension from the preloaded data.
        for (Map.Entry<String, AdjustImpModel> adjustModelEntry : num2AdjustModels.entrySet()) {
            importValidator.start(adjustModelEntry.getValue());
            // 验证单行数据的数据合理性
            importValidator.validatorSingleHead();
            for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustModelEntry.getValue()
                    .getBasedatas().entrySet()) {
                ImpBaseDataModel value = impBaseModelEntry.getValue();
                // 合并组织的特殊逻辑
                boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");
                Pair<Long, DynamicObject> id2Dim = null;
                if (isOrg) {
                    // With no merge number given, the first preloaded organisation whose long
                    // number ends with this number is used.
                    id2Dim = getOrgIdFromEntityNumber2Ids(null, value.getNumber(), importPreDataModel);
                } else {
                    id2Dim = importPreDataModel
                            .get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                }
                value.setId(id2Dim.p1);
                value.put(DIMENSION, id2Dim.p2);

                if (isOrg) {
                    // The organisation's default currency and its dimension are attached, so
                    // header validation can read them.
                    DynamicObject cyDy = importPreDataModel.getOrgCurrency(value.getNumber());
                    if (cyDy != null) {
                        value.put("org.currency", cyDy);
                        value.put("org.currency.dimension", importPreDataModel
                                .get("bcm_currencymembertree", "bcm_currencymembertree",
                                        cyDy.getString(NUMBER)).p2);
                    }
                }
                importValidator.validatorBaseDataToHead(impBaseModelEntry.getKey(), value);
            }
            for (AdjustDataImpModel adjustDataImpModel : adjustModelEntry.getValue().getAdjustDataImpModels()) {
                for (Map.Entry<String, ImpBaseDataModel> impBaseModelEntry : adjustDataImpModel.getBasedatas()
                        .entrySet()) {

                    ImpBaseDataModel value = impBaseModelEntry.getValue();
                    // 合并组织的特殊逻辑
                    boolean isOrg = value.getDataEntityNumber().equals("bcm_entitymembertree");
                    Pair<Long, DynamicObject> id2Dim = null;
                    if (isOrg) {
                        String olapOrg = null;
                        // 验证股权
                        if ((importValidator.isMerge())) {
                            olapOrg = (String) adjustDataImpModel.getSingleFields().get("olaporg");
                            value.put("olaporg", olapOrg);
                        }
                        // 没单体归属填写合并组织
                        if (olapOrg == null) {
                            // Without olaporg, the header merge organisation narrows the path.
                            olapOrg = adjustModelEntry.getValue().getMergeOrgNumber();
                        }
                        id2Dim = getOrgIdFromEntityNumber2Ids(olapOrg, value.getNumber(), importPreDataModel);
                    } else {
                        id2Dim = importPreDataModel
                                .get(value.getDataEntityNumber(), impBaseModelEntry.getKey(), value.getNumber());
                    }
                    value.setId(id2Dim.p1);
                    value.put(DIMENSION, id2Dim.p2);

                    importValidator.validatorBaseDataToBody(adjustDataImpModel, impBaseModelEntry.getKey(), value);
                }
            }
            importValidator.validatorEntryDataBatch();
            importValidator.end();
        }
    }

    /**
     * 根据组织Number初始化获取对应的组织节点maprel(companyNumer!orgNumber)中对应的id
     *
     * @param mergeOrgNumber     合并组织编码，可带单体归属
     * @param orgnumber          组织编码
     * @param importPreDataModel 预加载的基础数据
     */
    private Pair<Long, DynamicObject> getOrgIdFromEntityNumber2Ids(String mergeOrgNumber, String orgnumber, ImportPreDataModel importPreDataModel) {
        // A merge number containing "_" is treated as olaporg, and the part before "_" becomes the
        // merge number. Keys are long numbers separated by "!" and must end with "!" plus the
        // organisation number. The first match in the map's iteration order wins, and
        // EMPTY_BASEDATA is returned when nothing matches.
        boolean containsOlapOrg = mergeOrgNumber != null && mergeOrgNumber.contains("_");
        String olapOrg = containsOlapOrg ? mergeOrgNumber : null;
        mergeOrgNumber = containsOlapOrg ? mergeOrgNumber.split("_")[0] : mergeOrgNumber;
        Map<String, Pair<Long, DynamicObject>> entityMap = importPreDataModel.rowNumberAndId(
                "bcm_entitymembertree", "bcm_entitymembertree");
        for (Map.Entry<String, Pair<Long, DynamicObject>> entityMaps : entityMap.entrySet()) {

            if (!entityMaps.getKey().endsWith("!" + orgnumber)) {
                continue;
            }

            if (olapOrg == null) {
                // 依据合并组织查中间层，然后选中间层是子的那个，如果组织是合并组织的子，选该GroupId，如果组织是合并组织，选GroupId，
                if (orgnumber.equals(mergeOrgNumber) || mergeOrgNumber == null || entityMaps.getKey()
                        .contains("!" + mergeOrgNumber + "!")) {
                    return entityMaps.getValue();
                }
            } else {
                // 股权方式进来，只有一个组织符合这个olaporg
                if (olapOrg.equals(AdjustCheckServiceHelper.getParentDirectChild(mergeOrgNumber, entityMaps.getKey()))) {
                    return entityMaps.getValue();
                }
            }

        }
        return ImportPreDataModel.EMPTY_BASEDATA;
    }

    /**
     * 根据导入模板中的模板列名存储的对应的值，整理出一个新的数据结构，来记录分录对应的信息，及单据头和行的基础资料Model
     */
    private Map<String, AdjustImpModel> dealRowDatas(List<ImportBillData> rowdatas) {
        // Turns each bill into an AdjustImpModel. JSON objects become header base data, the
        // entryentity array becomes rows, and other values become header fields. Bills are then
        // grouped by entry number, and a repeated number only adds its rows to the first model, so
        // the later bill's header values are dropped.
        List<ImportBillData> newRowdatas = new ArrayList<>(16);
        // A value counts as empty when it is null or its string form is empty.
        Predicate<Object> isEmpty = s -> s == null || StringUtils.isEmpty(s.toString());


        //加载所有单头，单头行的基础资料
        //number-key
        Map<String, AdjustImpModel> num2AdjustModels = new HashMap<>(16);
        int dataIndex = 0;
        for (ImportBillData billdata : rowdatas) {
            int index = 0;
            AdjustImpModel adjustImpModel = new AdjustImpModel();
            adjustImpModel.setData(billdata.getData());
            // The data index counts bills, including those later merged into an earlier entry.
            adjustImpModel.setDindex(dataIndex++);
            adjustImpModel.setStartIndex(billdata.getStartIndex());
            adjustImpModel.setEndIndex(billdata.getEndIndex());
            //加载所有单头，单头行的基础资料到内存
            for (Map.Entry<String, Object> entry : billdata.getData().entrySet()) {
                if (entry.getValue() instanceof JSONObject) {
                    JSONObject baseData = (JSONObject) entry.getValue();
                    // Header base data is skipped only when both number and shownumber are empty.
                    // Number is preferred when both are set.
                    if (isEmpty.test(baseData.get(NUMBER)) && isEmpty.test(baseData.get(SHOW_NUMBER))) {
                        continue;
                    }

                    ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                    baseDataModel.setNumber(!isEmpty.test(baseData.get(NUMBER)) ? baseData.getString(NUMBER) : baseData.getString(SHOW_NUMBER));
                    //entity代表合并组织
                    baseDataModel.setDataEntityNumber(getEntity(entry.getKey()));
                    adjustImpModel.putBaseDatas(entry.getKey(), baseDataModel);
                    // The header organisation number is kept for equity checks and is matched
                    // without regard to case.
                    if ((ENTITY).equalsIgnoreCase(entry.getKey())) {
                        // 合并组织，目的是以后校验股权
                        adjustImpModel.setMergeOrgNumber(baseData.getString(NUMBER));
                    }
                } else if ("entryentity".equals(entry.getKey())) {
                    for (Object entryData : (JSONArray) entry.getValue()) {
                        AdjustDataImpModel adjustDataImpModel = new AdjustDataImpModel();
                        newRowdatas.add(billdata);
                        // A row's index is the bill's start index plus its position. Example:
                        // start 10 gives rows 10, 11 and 12.
                        adjustDataImpModel.setIndex(billdata.getStartIndex() + index);
                        index++;
                        for (Map.Entry<String, Object> dataObj : ((JSONObject) entryData).entrySet()) {
                            if (dataObj.getValue() instanceof JSONObject) {
                                JSONObject entryBaseData = (JSONObject) dataObj.getValue();
                                // Row base data needs a number. A shownumber alone is not used for
                                // rows.
                                if (isEmpty.test(entryBaseData.get(NUMBER))) {
                                    continue;
                                }
                                ImpBaseDataModel baseDataModel = new ImpBaseDataModel();
                                baseDataModel.setNumber(entryBaseData.getString(NUMBER));
                                baseDataModel.setDataEntityNumber(getEntity(dataObj.getKey()));
                                adjustDataImpModel.putBaseDatas(dataObj.getKey(), baseDataModel);
                            } else {
                                if ("sumary_imp".equals(dataObj.getKey())) {
                                    if (dataObj.getValue() != null) {
                                        if (dataObj.getValue() instanceof Map) {
                                            // A multilingual summary map is reduced to its trimmed
                                            // string form, and a null summary becomes an empty
                                            // string.
                                            adjustDataImpModel.putSingeFields("sumary_imp", LocaleString.fromMap((Map) dataObj.
                                                    getValue()).toString().trim());
                                        } else {
                                            adjustDataImpModel.putSingeFields("sumary_imp", dataObj.getValue());
                                        }
                                    } else {
                                        adjustDataImpModel.putSingeFields("sumary_imp", "");
                                    }
                                } else {
                                    adjustDataImpModel.putSingeFields(dataObj.getKey(), dataObj.getValue());
                                }
                            }
                        }
                        adjustImpModel.addAdjustDataImpModel(adjustDataImpModel);
                    }
                } else {
                    if (entry.getValue() == null) {
                        continue;
                    }
                    // Null header values are skipped. Name and summary maps are flattened like row
                    // summaries.
                    if ("sumary_imp".equals(entry.getKey()) || "name".equals(entry.getKey())) {
                        if (entry.getValue() instanceof Map) {
                            adjustImpModel.putSingeFields(entry.getKey(), LocaleString.fromMap((Map) entry.getValue()).
                                    toString().trim());
                        } else {
                            adjustImpModel.putSingeFields(entry.getKey(), entry.getValue());
                        }

                    } else {
                        adjustImpModel.putSingeFields(entry.getKey(), entry.getValue());

                    }
                }

            }

            // The grouping key is the number header field. Bills with no number all share the null
            // key.
            if (num2AdjustModels.get(adjustImpModel.getNumber()) != null) {
                num2AdjustModels.get(adjustImpModel.getNumber()).addAdjustDataImpModel(adjustImpModel.getAdjustDataImpModels());
            } else {
                num2AdjustModels.put(adjustImpModel.getNumber(), adjustImpModel);
            }

        }
        return num2AdjustModels;
    }

    /**
     * Maps an import key to its member entity. Any key not listed, such as the model column, falls
     * to bcm_model under its own column key.
     */
    private String getEntity(String key) {
        switch (key) {
            case SCENARIO:
                return "bcm_scenemembertree";
            case YEAR:
                return "bcm_fymembertree";
            case PERIOD:
                return "bcm_periodmembertree";
            case AUDIT_TRAIL:
            case "audittrail_imp":
            case "audittrail_imp1":
                return "bcm_audittrialmembertree";
            case "process_imp1":
            case "process_imp":
                return "bcm_processmembertree";
            case "currency_imp":
            case "cvtbeforecurrency":
                return "bcm_currencymembertree";
            case "org_imp":
            case "entity":
            case "belongorg":
                return "bcm_entitymembertree";
            case "account_imp":
                return "bcm_accountmembertree";
            case "changetype_imp":
                return "bcm_changetypemembertree";
            case "mycompany_imp":
                return "bcm_mycompanymembertree";
            // 内部公司
            case "icorg_imp":
                return "bcm_icmembertree";
            case "dim1_imp":
            case "dim2_imp":
            case "dim3_imp":
            case "dim4_imp":
            case "dim5_imp":
            case "dim6_imp":
                return "bcm_userdefinedmembertree";
            case "multigaap_imp":
                return "bcm_rulemembertree";
            case "templatecatalog":
                return "bcm_templatecatalog";
            case "datasort_imp":
                return "bcm_datasortmembertree";
            default:
                return "bcm_model";
        }
    }


    /**
     * Import result that also records the scenario, year and period ids of its entry, all set in
     * convert2AdjustModel.
     */
    public static class AdjustBillResult extends BillResult {
        private Long scene;
        private Long year;
        private Long period;

        public Long getScene() {
            return scene;
        }

        public void setScene(Long scene) {
            this.scene = scene;
        }

        public Long getYear() {
            return year;
        }

        public void setYear(Long year) {
            this.year = year;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }


    }

    /**
     * 分录需要导入的导入实体模型
     */
    public static class AdjustImpModel extends AbstractImpModel {
        // 多个行的情况下需要存储的数据结构。
        private List<AdjustDataImpModel> adjustDataImpModels = new ArrayList<>(16);
        /**
         * Raw data map of the first bill of this entry. Row and entry results return it as their
         * data.
         */
        private Map<String, Object> data;
        // 导入这个分录时的起始行
        private int startIndex = 0;
        // 导入这个分录时的结束行
        private int endIndex = 0;
        // 导入数据序号
        private int dindex = 0;

        // 股权校验用
        private String mergeOrgNumber;

        public int getStartIndex() {
            return startIndex;
        }

        public void setAdjustDataImpModels(List<AdjustDataImpModel> adjustDataImpModels) {
            this.adjustDataImpModels = adjustDataImpModels;
        }

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public void addAdjustDataImpModel(AdjustDataImpModel a) {
            this.adjustDataImpModels.add(a);
        }

        /**
         * Used when a later bill repeats an entry number, to append its rows to the first model.
         */
        public void addAdjustDataImpModel(List<AdjustDataImpModel> as) {
            this.adjustDataImpModels.addAll(as);
        }

        public List<AdjustDataImpModel> getAdjustDataImpModels() {
            return adjustDataImpModels;
        }

        /**
         * Reads the number header field. It is null when the bill had no number column.
         */
        public String getNumber() {
            return (String) singleFields.get(NUMBER);
        }

        public int getDindex() {
            return dindex;
        }

        public void setDindex(int dindex) {
            this.dindex = dindex;
        }

    }

    /**
     * 分录行的需要导入的导入实体模型
     */
    public static class AdjustDataImpModel extends AbstractImpModel {
        // 启动行号
        private int index = 0;

        /**
         * Absolute sheet row index. Failure messages add one to it before showing it.
         */
        public void setIndex(int i) {
            this.index = i;
        }

        public int getIndex() {
            return this.index;
        }
    }
}
