/*
 * Imports a mapped spreadsheet into the report templates of one organisation, year, period,
 * scenario and currency. The entry method loads the workbook, sets flags in the context, checks
 * currencies and runs the pre-collection rules. doloadData then turns each mapped sheet into
 * "fix", "float" and "extend" maps keyed by template number, with cells keyed "row#col". doOutput
 * writes the extension rows, then builds one CellSet from the fixed and floating cells and saves
 * it, the report records and any deferred extension rows in one transaction, then writes a
 * collection log. One map, the result map passed on as failRpt, gathers per-template errors, and a
 * template with an entry there is skipped by every later step; executeCalculate finally queues
 * calculation and post-collection rules on a thread pool.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.enumvalue.EnumAndMembModel;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.MemberEnum;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RequestContextUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.report.CellEventService;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description Excel模板数据导入工具类
 */
public class ExcelRptImportHandler {

    /**
     * Every member is static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private ExcelRptImportHandler() {
        //工具类
    }

    /**
     * One logger is shared by all calls; each startWatch is paired with a later infoEnd or
     * WatchLoggerUtil.debug that reports the time spent in that section.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ExcelRptImportHandler.class);
    /**
     * 用于关系的key分割符
     */
    private static final String KEY_SPLIT = "#";

    /**
     * Area keys in the mapping JSON start with one of these prefixes followed by a 1-based area
     * number: g_ for the fixed area, f_ for a floating area and t_ for an extension area, so f_2
     * is the second floating area.
     */
    private static final String G_PRE = "g_";
    private static final String F_PRE = "f_";
    private static final String T_PRE = "t_";

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * memberReader 未找到成员的返回
     */
    private static final String NOT_FOUND = "not found";

    /**
     * 共享成员开关
     */
    private static final String ASSO_STORE_OPEN = "assoStoreOpen";
    /**
     * Key in the context's custom parameters for the lock-dimension setting; every save path hands
     * that value to IntegrationUtil.checkLock.
     */
    private static final String LOCK_DIM = "lockDim";

    /**
     * 批量查询成员时，查询的最大数量
     */
    private static final int MAX_BATCH_QUERYNUMS = 10000;

    /**
     * 日志长度限制
     */
    private static final int ERRORMSG_LENGTH = 1000;

    /**
     * Passed as the third argument of PeriodUtils.getLastPeriodElseThrowException when a cell uses
     * LastPeriod; the value is fixed at false.
     */
    private static final boolean IS_INCLUDE_ADJUST_LASTPERIOD = false;
    /**
     * Static map shared by every call, handed to CellDataTypeUtil's thread-cache lookups when a
     * cell's data type or enum model is resolved.
     */
    private static HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * excel填报集成 导入 执行入口
     *
     * @param ctx
     * @return
     */
    public static Map<String, Object> importRpt(ExcelRptImportContext ctx) {
        // A user id of 0 leaves the current request context as it is; any other id resets the
        // context to that user, so the service calls that follow run as that user.
        if (ctx.getUserId() != 0) {
            RequestContextUtil.resetContext(String.valueOf(ctx.getUserId()));
        }
        // The workbook is loaded first; when no workbook can be built, doloadData returns an empty
        // map and doOutput stops at once.
        setBook(ctx);
        // Both flags must be in the context before doOutput, getAssoStoreMem and the lock checks
        // read them.
        setAssoStoreOpen(ctx);
        log.startWatch();
        Map<String, Object> result = new HashMap<>(16);
        try {
            /*
             * 1.加工处理数据
             * 2.保存数据
             * 3.收集日志
             */
            ctx.setDefaultMembers(getTemplateDimMap(ctx));
            // The same result map is passed on as failRpt, so a template flagged here for its
            // currency is skipped by doloadData.
            handleConversion(ctx, result);
            log.startWatch();
            log.info("execBizRuleNewByScheme before scheme,param is:" + ctx.getModel().p2 + ";" + ctx.getOrg().p2 + ";"
                    + ctx.getScene().p2 + ";" + ctx.getYear().p2 + ";" + ctx.getPeriod().p2 + ";"
                    + ctx.getScheme());
            // Pre-collection rules run before the sheet is parsed; their success flag is only
            // logged and does not stop the import.
            boolean success = BizRuleExecStarter.execBizRuleNewByScheme(BizRuleExecuteTypeEnum.INT_ONLY,
                    ctx.getScheme(), BizRuleExecMethodEnum.COLLECT_BEFORE,
                    initParam(ctx));
            log.infoEnd("execBizRuleNewByScheme before scheme, success:" + success);
            // result serves as failRpt from here on and collects per-template messages that
            // writeLog later records.
            Map<String, Object> data = doloadData(ctx, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("解析Excel数据耗时-->", "ExcelRptImportHandler_0", FI_BCM_FORMPLUGIN, new Object[0]));
            doOutput(ctx, data, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("匹配数据和写Olap耗时-->", "ExcelRptImportHandler_1", FI_BCM_FORMPLUGIN, new Object[0]));

            // Calculation and post-collection rules are queued only after doOutput has returned
            // without throwing.
            executeCalculate(ctx);
        } catch (Exception e) {
            log.error("importRpt error:", e);
            if (e instanceof KDBizException) {
                throw e;
            } else {
                throw new KDBizException(ResManager.loadKDString("映射与模板已不匹配，请检查。",
                        "ExcelRptImportHandler_17", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return result;
    }

    /**
     * For each template with scheme defaults, the currency checked is the scheme's Currency page
     * member when set, else the context currency. EC and DC always pass; any other currency must
     * be in the organisation's input-currency set. For example, a context currency USD with no
     * scheme currency and USD missing from the set puts a message under that template's number,
     * and doloadData then skips it.
     */
    private static void handleConversion(ExcelRptImportContext context, Map<String, Object> result) {
        Set<String> currencyNumberSet = ConvertServiceHelper.getCanInputDataCurrencyNumberSet(
                context.getModel().p1, context.getScene().p1, context.getYear().p1,
                context.getPeriod().p1,  context.getOrg().p1);
        Map<String, Map<String, String>> defaultMembers = context.getDefaultMembers();
        for (Map.Entry<String, Map<String, String>> map : defaultMembers.entrySet()){
            String curCur = context.getCurrency().p2;
            String curScheme = map.getValue().get("Currency");
            if (curScheme != null){
                curCur = curScheme;
            }
            if (!"EC".equals(curCur) && !"DC".equals(curCur) && !currencyNumberSet.contains(curCur)){
                result.put(map.getKey(), ResManager.loadKDString("该组织非本位币未设置不折算，无法进行操作。", "IntegrateDispatcher2_10", "fi-bcm-business", new Object[0]));
            }
        }
    }

    /**
     * 设置共享成员和联动成员参数
     *
     * @param ctx
     */
    private static void setAssoStoreOpen(ExcelRptImportContext ctx) {
        // Reads config parameter CM043 of the model as a boolean; getAssoStoreMem swaps a member
        // for its linked storage member only when it is true.
        ctx.getCustomParam().put(ASSO_STORE_OPEN, ConfigServiceHelper.getBoolParam(ctx.getModel().p1, "CM043"));
        // The lock dimension is read once per import and reused for every lock check.
        ctx.getCustomParam().put(LOCK_DIM, IntegrationUtil.getLockDim(ctx.getModel().p1));
    }

    /**
     * For each template with extension data, the extension positions are walked in sorted order
     * and the n-th position that has an ExtendInfo reads its rows from t_n. Each position is
     * checked for required fields, uniqueness, an allowed organisation and cell values, in that
     * order; the first failure is recorded under the template and ends the walk. A template with
     * no failure is saved in its own new transaction, or deferred to the context when it also has
     * floating areas.
     */
    protected static void doOutputExtend(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt,
                                         Map<Long, String> successRpt, Map<String, String> warnRpt) {
        // A null or empty data map means doloadData found nothing to import.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Keyed by template number; each value holds one entry, t_data, mapping area keys such as
        // t_1 to row maps.
        Map<String, Object> extendData = (Map<String, Object>) data.get("extend");
        for (Map.Entry<String, Object> entry : extendData.entrySet()) {
            Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
            Map<String, List<Object>> t_data = (Map<String, List<Object>>) oneRptData.get("t_data");
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            // Passing true makes getFilterView demand only Currency, Process and AuditTrail.
            Map<String, String> filterView = getFilterView(ctx, model, true);
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            // getDataUnit gives 0 when the import keeps the default unit, otherwise the template
            // sheet's dataunit; numeric values are later multiplied by 10 to that power.
            int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
            // Only positions with an ExtendInfo advance the counter, so t_1 is the first extension
            // position in sort order, the same numbering doloadData gives tData.
            int extendIndex = 0;
            List<Pair<String, List<Long>>> deleteDataList = new ArrayList<>(16);
            List<EDSaveComInfo> saveDataList = new ArrayList<>(16);
            Map<String, String> skipEnum = new HashMap<>(16);
            for (PositionInfo e : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), false)) {
                ExtendInfo extendInfo = e.getExtendInfo();
                if (extendInfo == null) {
                    continue;
                }
                extendIndex++;
                String pre = T_PRE + extendIndex;
                List<Object> datas = t_data.get(pre);
                // A position with no imported rows is skipped, but the counter has already moved
                // on, so the next position still reads the right t_n key.
                if (CollectionUtils.isEmpty(datas)) {
                    continue;
                }
                // Header field number to column index for this position; the checks below use it
                // to find a field's cell in each row.
                Map<String, Integer> extHeadMapNum2Index = spread.getExtHeadInfoColNum2Indexs(e);
                ExtendsModel extendsModel = getExtendsModel(extendInfo.getExtModelNumber(), ctx.getModel().p1);
                List<FieldEntry> fieldList = extendsModel.getFieldEntry();
                // A failed required-field check records its message and breaks, so later positions
                // of this template are not read.
                Pair<Boolean, String> mustInPair = checkMustInput(fieldList, extHeadMapNum2Index, datas, ctx, entry.getKey(), pre);
                if (!mustInPair.p1) {
                    failRpt.put(entry.getKey(), mustInPair.p2);
                    break;
                }
                // Fields flagged for uniqueness; they drive both the duplicate check inside the
                // file and the delete of stored rows that carry the same values.
                List<String> uniqueList = fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
                Pair<Boolean, String> uniquePair = checkUnique(uniqueList, extHeadMapNum2Index, datas, ctx, entry.getKey(), pre);
                if (!uniquePair.p1) {
                    failRpt.put(entry.getKey(), uniquePair.p2);
                    break;
                }
                // getSaveInfo fails only when checkEntity rejects the organisation, hence the
                // fixed message about summary-sourced merge organisations.
                Pair<Boolean, EDSaveComInfo> eciPair = getSaveInfo(ctx, extendsModel, filterView, extHeadMapNum2Index);
                if (!eciPair.p1) {
                    failRpt.put(entry.getKey(),
                            ResManager.loadKDString("数据来源为报表汇总的合并组织不能导入数据。", "ExcelRptImportHandler_28", FI_BCM_FORMPLUGIN, new Object[0]));
                    break;
                }
                EDSaveComInfo eci = eciPair.p2;

                // p1 maps field numbers to stored column names and p2 maps them to data-type
                // strings; checkData gets the types and getDeleteIds gets the column names.
                Pair<Map<String, String>, Map<String, String>> fieldMapped = getFieldMapped(ctx.getModel().p1, extendsModel.getExtendsGroup());
                Map<Integer, String> extHeadMapIndex2Num = spread.getExtHeadInfo(e);
                Map<String, Set<String>> floatMap = getFloatMap(extendInfo, ctx);
                Map<Pair<String, String>, Set<String>> extfloatMap = getExtFloatMap(extendInfo, ctx);
                // Filled by checkData with values outside enum ranges; such rows are dropped but
                // do not fail the template.
                StringBuilder skipEnumValue = new StringBuilder();
                Pair<Boolean, String> rightPair = checkData(extHeadMapNum2Index, extHeadMapIndex2Num, datas, floatMap, ctx, eci,
                        fieldMapped.p2, entry.getKey(), dataUnit, warnRpt, pre, e, skipEnumValue, extfloatMap);
                if (skipEnumValue.length() != 0) {
                    // The out-of-range message is held in skipEnum and reaches failRpt only after
                    // this template saves.
                    String error = String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s。", "ExcelRptImportHandler_26", FI_BCM_FORMPLUGIN, new Object[0]), skipEnumValue);
                    skipEnum.put(entry.getKey(), error);
                }
                if (!rightPair.p1) {
                    failRpt.put(entry.getKey(), rightPair.p2);
                    break;
                }
                // Stored rows whose unique-field values match an incoming row are deleted before
                // the new rows are saved, so a re-import replaces them instead of duplicating
                // them.
                List<Long> ids = getDeleteIds(eci, uniqueList, extendsModel, fieldMapped.p1);
                if (ids.size() > 0) {
                    String extendDataEntity = "bcm_extenddata";
                    // Transaction-type extension groups are stored in a separate entity, so the
                    // delete targets that one.
                    if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
                        extendDataEntity = "bcm_extenddata_bus";
                    }
                    deleteDataList.add(Pair.onePair(extendDataEntity, ids));
                }
                saveDataList.add(eci);
            }
            // Any failure recorded above skips the save for every position of this template.
            if (failRpt.get(model.getNumber()) != null) {
                continue;
            }
            // A new transaction per template means a failed save rolls back only that template's
            // extension rows.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // doloadData adds a template number to this set when the template has both
                    // floating and extension areas; computeIfAbsent ensures the set exists.
                    Set<String> fandeSet = (Set<String>) ctx.getCustomParam().computeIfAbsent("float&extend", e -> new HashSet<String>());
                    // Deferred rows are saved by saveExtendBat inside doOutput's transaction, and
                    // only when the template is also in successRpt there.
                    if (fandeSet.contains(model.getNumber())) {
                        // 浮动与扩展并存时，扩展数据延后到浮动数据保存时一并处理
                        ctx.getExtendData().put(model.getNumber(), Pair.onePair(deleteDataList, saveDataList));
                    } else {
                        saveExtend(deleteDataList, saveDataList);
                        successRpt.put(model.getId(), model.getNumber());
                    }
                    // Enum-range messages are added even on success, which makes writeLog report a
                    // partial import.
                    failRpt.putAll(skipEnum);
                } catch (Exception ex) {
                    // The template is reported with a fixed message; the cause is only logged.
                    tx.markRollback();
                    failRpt.put(entry.getKey(), "save data error");
                    log.error("ExtDataServiceHelper.saveData error", ex);
                }
            }
        }
    }

    /**
     * Deletes run before saves, so stored rows replaced by an import are gone before the new
     * values are written.
     */
    private static void saveExtend(List<Pair<String, List<Long>>> deleteDataList, List<EDSaveComInfo> saveDataList) {
        for (Pair<String, List<Long>> idPair : deleteDataList) {
            DeleteServiceHelper.delete(idPair.p1, new QFilter[]{new QFilter("id", "in", idPair.p2)});
        }
        for (EDSaveComInfo eci : saveDataList) {
            ExtDataServiceHelper.saveData(eci);
        }
    }

    /**
     * Returns the ids of stored extension rows that share every unique-field value with some
     * incoming row; an empty unique list returns no ids, so nothing is deleted.
     */
    private static List<Long> getDeleteIds(EDSaveComInfo eci, List<String> uniqueList, ExtendsModel extendsModel, Map<String, String> fieldMapped) {
        List<Long> ids = new ArrayList<>(16);
        if (uniqueList.size() == 0) {
            return ids;
        }
        String[] dims = eci.getDims();
        String[] cols = eci.getCols();
        // Positions inside each getAllValues row: extension columns come first and dimension
        // values follow, offset by cols.length. With cols [a, b] and dims [Entity, Dept], a unique
        // field Dept maps to index 3.
        List<Integer> indexList = new ArrayList<>(16);
        for (String unique : uniqueList) {
            boolean isGetKey = false;
            for (int i = 0; i < cols.length; i++) {
                if (unique.equals(cols[i])) {
                    indexList.add(i);
                    isGetKey = true;
                    break;
                }
            }
            if (!isGetKey) {
                for (int i = 0; i < dims.length; i++) {
                    if (unique.equals(dims[i])) {
                        indexList.add(cols.length + i);
                    }
                }
            }
        }
        Set<String> removeSet = new HashSet<>(16);
        // Values are joined in uniqueList order, each prefixed with its length. Dates compare by
        // epoch milliseconds and decimals with trailing zeros stripped, so 1.50 and 1.5 give the
        // same key.
        for (Object[] value : eci.getAllValues()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < indexList.size(); i++) {
                Object valueIndex = value[indexList.get(i).intValue()];
                String valueStr = "";
                if (valueIndex instanceof Date) {
                    valueStr = ((Date) valueIndex).getTime() + "";
                } else if (valueIndex instanceof BigDecimal) {
                    valueStr = ((BigDecimal) valueIndex).stripTrailingZeros().toPlainString();
                } else {
                    valueStr = valueIndex == null ? "" : valueIndex.toString();
                }
                // The length prefix keeps values apart: "ab","c" gives 2:ab1:c while "a","bc"
                // gives 1:a2:bc.
                sb.append(valueStr.length()).append(':').append(valueStr);

            }
            removeSet.add(sb.toString());
        }
        // The query selects the same dimensions and columns under the fixed dimension values of
        // this save, so only rows in the current slice are compared.
        EdQueryComInfo eqi = BuildComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
                extendsModel.getNumber(), eci);
        try (DataSet rows = ExtDataServiceHelper.queryDataset(eqi)) {
        while (rows.hasNext()) {
            Row next = rows.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < uniqueList.size(); i++) {
                // Stored rows are read by mapped column name when the field has one, otherwise by
                // the field number itself.
                String key = fieldMapped.get(uniqueList.get(i)) == null ? uniqueList.get(i) : fieldMapped.get(uniqueList.get(i));
                Object value = next.get(key);
                String valueStr = "";
                if (value instanceof Date) {
                    valueStr = ((Date) value).getTime() + "";
                } else if (value instanceof BigDecimal) {
                    valueStr = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                } else {
                    valueStr = value == null ? "" : value.toString();
                }
                sb.append(valueStr.length()).append(':').append(valueStr);

            }
            // A key match collects the stored row's id for deletion by saveExtend.
            if (removeSet.contains(sb.toString())) {
                ids.add(next.getLong("id"));
            }
        }
        }
        return ids;
    }

    /**
     * The query uses the save info's dims and cols as its selections and filters on seven fixed
     * dimensions, each taking its value from the save info's fixed-dimension map.
     */
    private static EdQueryComInfo BuildComInfo(String modelSNumber, String groupNumber, String extNumber,
                                               EDSaveComInfo eci) {
        EdQueryComInfo eqi = new EdQueryComInfo(modelSNumber, groupNumber, extNumber);
        eqi.setDimselects(eci.getDims());
        eqi.setExtselects(eci.getCols());
        Map<String, String> fixedDimension = eci.getfixedDimension();
        eqi.addDimFilter(DimEntityNumEnum.ENTITY.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.ENTITY.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.YEAR.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.YEAR.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.PERIOD.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.PERIOD.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.CURRENCY.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.CURRENCY.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.SCENARIO.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.SCENARIO.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.PROCESS.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.PROCESS.getNumber())});
        eqi.addDimFilter(DimEntityNumEnum.AUDITTRIAL.getNumber(), new String[]{fixedDimension.get(DimEntityNumEnum.AUDITTRIAL.getNumber())});
        return eqi;
    }

    private static Pair<Boolean, EDSaveComInfo> getSaveInfo(ExcelRptImportContext ctx, ExtendsModel extendsModel,
                                                            Map<String, String> filterView, Map<String, Integer> extHeadMapNum2Index) {
        // A rejected organisation returns false with no save info; doOutputExtend reports it as a
        // summary-sourced merge organisation.
        Pair<Boolean, String> entityPair = checkEntity(ctx);
        if (!entityPair.p1) {
            return Pair.onePair(false, null);
        }
        EDSaveComInfo eci = new EDSaveComInfo(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
                extendsModel.getNumber());
        // Uniqueness is handled here by getDeleteIds, so the save step is told to ignore unique
        // values.
        eci.setIgnoreuniquevalue(true);
        // The save info carries the number of the parent of the organisation's entity member.
        String parenNumber = MemberReader.findEntityMemberById(ctx.getModel().p1, ctx.getOrg().p1)
                .getParent().getNumber();
        eci.setParentOrg(parenNumber);
        Map<String, String> fixDim = new HashMap<>(8);
        fixDim.put("Entity", ctx.getOrg().p2);
        fixDim.put("Year", ctx.getYear().p2);
        fixDim.put("Period", ctx.getPeriod().p2);
        fixDim.put("Scenario", ctx.getScene().p2);
        // Currency and AuditTrail come from the filter view. Process keeps ERAdj or RAdj;
        // otherwise it takes "EIRpt" when checkEntity returned that, else the filter-view value.
        // Other view dimensions are not fixed here.
        for (Map.Entry<String, String> view : filterView.entrySet()) {
            if ("Currency".equals(view.getKey()) || "AuditTrail".equals(view.getKey())) {
                fixDim.put(view.getKey(), view.getValue());
            } else if ("Process".equals(view.getKey())) {
                // 汇总调整界面可以选ERAdj,RAdj
                if ("ERAdj".equals(view.getValue()) || "RAdj".equals(view.getValue())) {
                    fixDim.put(view.getKey(), view.getValue());
                } else {
                    fixDim.put(view.getKey(), entityPair.p2 == null
                            ? view.getValue()
                            : entityPair.p2);
                }

            }

        }
        eci.setFixDim(fixDim);
        // Extension field number to mapped name; Collectors.toMap throws if two fields share a
        // number.
        Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().
                stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));
        // Column order follows the map's key order; every later index comes from
        // getMappingMap(eci.getCols()), so that order only has to stay the same within this save
        // info.
        String[] cols = new String[extField2Mapped.size()];
        int i = 0;
        for (String key : extField2Mapped.keySet()) {
            cols[i++] = key;
        }
        eci.setCols(cols);
        List<String> dimList = new ArrayList<>();
        // Header fields that are neither fixed dimensions nor extension columns become dimension
        // columns; Entity is always kept although it is also fixed. Headers Entity, Year, Dept and
        // an extension field Amount give dims Entity and Dept.
        for (String key : extHeadMapNum2Index.keySet()) {
            if ((!fixDim.containsKey(key) && !extField2Mapped.containsKey(key)) || "Entity".equals(key)) {
                dimList.add(key);
            }
        }
        String[] dims = dimList.toArray(new String[0]);
        eci.setDims(dims);
        return Pair.onePair(true, eci);
    }

    /**
     * eirpt数据来源组织无元素
     *
     * @param ctx
     * @return
     */
    private static Pair<Boolean, String> checkEntity(ExcelRptImportContext ctx) {
        // When p3 of the organisation is true the organisation is accepted with no process
        // override.
        if (ctx.getOrg().p3) {
            return Pair.onePair(true, null);
        }
        // Otherwise the merge data source decides: CSTE is accepted with process EIRpt, and any
        // other source is rejected.
        MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(ctx.getModel().p1, ctx.getScene().p1,
                ctx.getYear().p1, ctx.getPeriod().p1, ctx.getOrg().p1);
        if (mergeSource == MergeDataSourceEnum.CSTE) {
            return Pair.onePair(true, "EIRpt");
        } else {
            return Pair.onePair(false, null);
        }

    }

    /**
     * 导出数据到EDSaveComInfo 模板数据格式:
     * key值：角标  col#row 例如：8#3
     * _data:
     * 第一层: 1,2,3,4,5(代表sheet的index,即多sheet 循环index)
     * 第二层：Dept:1,Entity:2,t_1:3,g_1:4
     * t_1与g_1:第四层data list<Object>
     * Dept与Entity:第四层字符串ID
     * <p>
     * 1.数据分组
     * 2.模板锁定
     */
    protected static Pair<Boolean, String> checkData(Map<String, Integer> extHeadMapNum2Index, Map<Integer, String> extHeadMapIndex2Num,
                                                     List<Object> objects, Map<String, Set<String>> floatMap, ExcelRptImportContext ctx, EDSaveComInfo eci,
                                                     Map<String, String> fieldMapped, String tempNumber, int dataUnit, Map<String, String> warnRpt, String pre, PositionInfo po,
                                                     StringBuilder skipEnumValue, Map<Pair<String, String>, Set<String>> extfloatMap) {
        // For each row, extData and dimData arrays are filled by header name; floating columns are
        // first turned from member names into numbers, and the row is added unless an enum miss or
        // a lock stops it.
        Long modelId = ctx.getModel().p1;
        // Dimension name to name-to-number map, queried once for all rows so each row needs no
        // query of its own.
        Map<String, Map<String, String>> checkMap = getCheckMap(floatMap, extHeadMapNum2Index, objects, modelId);
        checkMap.putAll(getExtCheckMap(extfloatMap, extHeadMapNum2Index, objects, modelId));
        // Extension floating columns are merged into floatMap under their column key, so the loop
        // treats them like floating dimensions; this changes the caller's map.
        for (Map.Entry<Pair<String, String>, Set<String>> entry : extfloatMap.entrySet()) {
            floatMap.put(entry.getKey().p1, entry.getValue());
        }
        // Name-to-slot maps for the two arrays below, built from the same cols and dims order the
        // save info holds.
        Map<String, Integer> extMappingMap = getMappingMap(eci.getCols());
        Map<String, Integer> dimMappingMap = getMappingMap(eci.getDims());
        StringBuilder dataError = new StringBuilder();
        StringBuilder formatError = new StringBuilder();
        for (Object obj : objects) {
            Map<String, Object> map = (Map<String, Object>) obj;
            // Fresh arrays per row; a slot whose column is absent stays null.
            Object[] extData = new Object[eci.getCols().length];
            String[] dimData = new String[eci.getDims().length];
            boolean checkEnum = true;
            for (Map.Entry<String, Object> data : map.entrySet()) {
                String key = data.getKey();
                String col = key.split(KEY_SPLIT)[1];
                Object value = data.getValue();
                // The header name at this column; a column with no header gives null and is then
                // handled as a non-floating value.
                String dim = extHeadMapIndex2Num.get(Integer.parseInt(col));
                Set<String> numberSet = floatMap.get(dim);
                if (numberSet == null) {
                    // An enum miss records the cell and breaks, abandoning the rest of the row;
                    // checkEnum stays false, so the row is not added.
                    checkEnum = checkEnumDataValue(extMappingMap, dim, value, fieldMapped, dataUnit, modelId, po);
                    if (checkEnum) {
                        boolean isSetValue = setDataValue(extMappingMap, dimMappingMap, extData, dimData, dim, value, fieldMapped,
                                dataUnit, modelId, po);
                        // A conversion failure is recorded as a format error, but the row is still
                        // added with that slot left null.
                        if (!isSetValue && formatError.length() < ERRORMSG_LENGTH) {
                            appendDataError(formatError, dim, ctx.getCell2cell().get(tempNumber + key + pre), value);
                        }
                    } else {
                        if (skipEnumValue.length() < ERRORMSG_LENGTH) {
                            appendDataError(skipEnumValue, dim, ctx.getCell2cell().get(tempNumber + key + pre), value);
                        }
                        break;
                    }
                } else {
                    // Float columns must hold a member name within the column's range. An unknown
                    // or out-of-range name is reported and its slot is left empty, and that error
                    // fails the template.
                    String number = checkMap.get(dim).get(value.toString());
                    // A found number outside a non-empty range is treated as unknown; an empty
                    // range set means no restriction.
                    if (number != null && !numberSet.isEmpty() && !numberSet.contains(number)) {
                        number = null;
                    }
                    // Once the message reaches the length limit, further bad values are skipped
                    // without notes, but the non-empty message still fails the template.
                    if (number == null && dataError.length() < ERRORMSG_LENGTH) {
                        appendDataError(dataError, dim, ctx.getCell2cell().get(tempNumber + key + pre), value);
                        continue;
                    } else if (number == null) {
                        continue;
                    }
                    // The enum check sees the member name from the file, while setDataValue gets
                    // the resolved number.
                    checkEnum = checkEnumDataValue(extMappingMap, dim, value, fieldMapped, dataUnit, modelId, po);
                    if (checkEnum) {
                        boolean isSetValue = setDataValue(extMappingMap, dimMappingMap, extData, dimData, dim, number, fieldMapped,
                                dataUnit, modelId, po);
                        if (!isSetValue && formatError.length() < ERRORMSG_LENGTH) {
                            appendDataError(formatError, dim, ctx.getCell2cell().get(tempNumber + key + pre), value);
                        }
                    } else {
                        if (skipEnumValue.length() < ERRORMSG_LENGTH) {
                            appendDataError(skipEnumValue, dim, ctx.getCell2cell().get(tempNumber + key + pre), value);
                        }
                        break;
                    }
                }
            }
            // Rows whose dimension values hit a locked combination are left out; checkLock is
            // handed warnRpt, which writeLog reports as lock warnings.
            String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
            boolean islock = IntegrationUtil.checkLock(eci.getDims(), dimData, lockDim, warnRpt, ctx.getModel().p1,
                    ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2, ctx.getPeriod().p2, ctx.getCurrency().p2);
            // checkEnum keeps the value from the last column checked, so a row is added only if no
            // column ended the loop on an enum miss.
            if (!islock && checkEnum) {
                eci.addValue(extData, dimData);
            }
        }
        // Out-of-range and format errors are joined into one failure message; enum misses are
        // returned through skipEnumValue instead.
        String error = "";
        if (dataError.length() > 0) {
            error = String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s。", "ExcelRptImportHandler_26", FI_BCM_FORMPLUGIN, new Object[0]), dataError);

        }
        if (formatError.length() > 0) {
            error += String.format(ResManager.loadKDString("格式转换错误：%1$s。", "ExcelRptImportHandler_27", FI_BCM_FORMPLUGIN, new Object[0]), formatError);
        }
        if (StringUtil.isEmptyString(error)) {
            return Pair.onePair(true, "");
        }
        return Pair.onePair(false, error);
    }

    /**
     * 用于输出格式错误信息
     *
     * @param errorMsg
     * @param error
     */
    private static void appendFormatError(StringBuilder errorMsg, String error) {
        // Wraps one error in brackets, so "x" is appended as [x].
        errorMsg.append("[");
        errorMsg.append(error);
        errorMsg.append("]");
    }

    /**
     * 用于输出错误的成员信息
     *
     * @param errorMsg
     * @param dim
     * @param cell
     * @param value
     */
    private static void appendDataError(StringBuilder errorMsg, String dim, String cell, Object value) {
        // Appends one entry as [dim:cell:value], for example [Dept:6#4:Sales], where the cell is
        // the 1-based sheet position from cell2cell.
        errorMsg.append("[");
        errorMsg.append(dim);
        errorMsg.append(":");
        errorMsg.append(cell);
        errorMsg.append(":");
        errorMsg.append(value);
        errorMsg.append("]");
    }

    /**
     * 用于存储浮动维上所有的成员
     *
     * @param floatMap
     * @param extHeadMapNum2Index
     * @param objects
     * @param modelId
     */
    private static Map<String, Map<String, String>> getCheckMap(Map<String, Set<String>> floatMap, Map<String, Integer> extHeadMapNum2Index,
                                                               List<Object> objects, Long modelId) {
        // For each floating dimension, gathers that column's value from every row and runs one
        // query by name within the model and dimension, giving name to member number. When two
        // members share a name, the last row read wins.
        QFilter modelQf = new QFilter("model", "=", modelId);
        Map<String, Map<String, String>> checkMap = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> floatEntry : floatMap.entrySet()) {
            String key = floatEntry.getKey();
            Integer index = extHeadMapNum2Index.get(key);
            List<String> nameList = new ArrayList<>(16);
            for (Object obj : objects) {
                Map<String, Object> map = (Map<String, Object>) obj;
                // All keys in a row map share the row part, so the first key's row plus the column
                // index forms that column's key, e.g. 12#3.
                String first = map.keySet().stream().findFirst().get();
                String pre = first.split(KEY_SPLIT)[0];
                nameList.add((String) map.get(pre + KEY_SPLIT + index));
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(key);
            QFilter dimQf = new QFilter("dimension.number", "=", key);
            QFilter nameQf = new QFilter("name", "in", nameList);
            DynamicObjectCollection query = QueryServiceHelper.query(entity, "name, number", new QFilter[]{modelQf, dimQf, nameQf});
            Map<String, String> checkDimMap = new HashMap<>(16);
            for (DynamicObject obj : query) {
                checkDimMap.put(obj.getString("name"), obj.getString("number"));
            }
            checkMap.put(key, checkDimMap);
        }
        return checkMap;
    }

    /**
     * Same lookup for extension floating columns: values are read at the extension column p1,
     * members are searched in dimension p2, and the result is stored under p1.
     */
    private static Map<String, Map<String, String>> getExtCheckMap(Map<Pair<String, String>, Set<String>> extfloatMap, Map<String, Integer> extHeadMapNum2Index,
                                                                  List<Object> objects, Long modelId) {
        QFilter modelQf = new QFilter("model", "=", modelId);
        Map<String, Map<String, String>> checkMap = new HashMap<>(16);
        for (Pair<String, String> key : extfloatMap.keySet()) {
            Integer index = extHeadMapNum2Index.get(key.p1);
            List<String> nameList = new ArrayList<>(16);
            for (Object obj : objects) {
                Map<String, Object> map = (Map<String, Object>) obj;
                String first = map.keySet().stream().findFirst().get();
                String pre = first.split(KEY_SPLIT)[0];
                nameList.add((String) map.get(pre + KEY_SPLIT + index));
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(key.p2);
            QFilter dimQf = new QFilter("dimension.number", "=", key.p2);
            QFilter nameQf = new QFilter("name", "in", nameList);
            DynamicObjectCollection query = QueryServiceHelper.query(entity, "name, number", new QFilter[]{modelQf, dimQf, nameQf});
            Map<String, String> checkDimMap = new HashMap<>(16);
            for (DynamicObject obj : query) {
                checkDimMap.put(obj.getString("name"), obj.getString("number"));
            }
            checkMap.put(key.p1, checkDimMap);
        }
        return checkMap;
    }

    /**
     * The enum items of an extension field, cached per thread. The cache key holds the field
     * number, the extension group and the enum value range, so positions with different ranges
     * load their own lists.
     */
    private static List<Object> getEnumItems(long modelId, String dim, PositionInfo positionInfo) {
        return (List<Object>) ThreadCache
                .get(dim + "enumItems" + positionInfo.getExtendInfo().getExtGroup() + KEY_SPLIT
                        + positionInfo.getExtendInfo().getEnumValueRange(dim), () -> CellEventService.getExtColEnumItems(modelId, positionInfo.getExtendInfo().getExtGroup(), dim,
                        positionInfo.getExtendInfo().getEnumValueRange(dim)));
    }

    /**
     * 检查枚举数据是否在枚举项范围内
     */
    protected static boolean checkEnumDataValue(Map<String, Integer> extMappingMap, String dim, Object value, Map<String, String> fieldMapped, int dataUnit,
                                                long modelId, PositionInfo positionInfo) {
        // Applies only to extension columns whose type string holds "#", the enum form built by
        // getFieldMapped; every other column passes. The part after "#" is the enum item's data
        // type, and an empty enum list fails the value.
        if (extMappingMap.containsKey(dim) && fieldMapped.get(dim).contains("#")) {
            int type = Integer.parseInt(fieldMapped.get(dim).split("#")[1]);
            List<Object> enumItems = getEnumItems(modelId, dim, positionInfo);
            if (enumItems.isEmpty()) {
                return false;
            }
            try {
                Object data = null;
                // 1.空不处理
                if (value != null && !(value instanceof String && StringUtil.isEmptyString((String) value))) {
                    if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type
                            || DataTypeEnum.UNCURRENCY.getCode() == type || DataTypeEnum.PROPORTION.getCode() == type) {
                        // Numbers are scaled the same way setDataValue scales them, so "1.5" with
                        // data unit 2 is compared as 150.0.
                        BigDecimal dataBig = new BigDecimal(value.toString());
                        if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type) {
                            dataBig = dataBig.multiply(new BigDecimal(10).pow(dataUnit));
                        }

                        data = dataBig;
                    } else if (DataTypeEnum.DATETP.getCode() == type) {
                        data = value.toString();
                    } else if (DataTypeEnum.TXT.getCode() == type) {
                        data = value.toString();
                    }
                }
                if (data instanceof Number) {
                    Object finalData = data;
                    // Numeric values are matched through Variant equality against each enum item
                    // rather than by object equality.
                    boolean isEqualValue = enumItems.stream().anyMatch(k -> new Variant(k).equals(finalData));
                    if (!isEqualValue) {
                        return false;
                    }
                    return true;
                } else {
                    // Text and date values match if the list holds the object itself or its string
                    // form.
                    if (data != null && !(enumItems.contains(data) || enumItems.contains(data.toString()))) {
                        return false;
                    }

                    return true;
                }
            } catch (Throwable e) {
                log.error("turn format error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 设置数据
     */
    protected static boolean setDataValue(Map<String, Integer> extMappingMap, Map<String, Integer> dimMappingMap, Object[] extData,
                                          String[] dimData, String dim, Object value, Map<String, String> fieldMapped, int dataUnit,
                                          long modelId, PositionInfo positionInfo) {
        // Dimension columns get the value as a string. Extension columns are converted by type:
        // numeric types to BigDecimal, scaled by 10 to the data unit for DEFAULT and CURRENCY;
        // dates are parsed unless the field is an enum; text is kept as a string. A column in
        // neither map is ignored and reported as success.
        boolean isEnum = false;
        List<Object> enumItems = new ArrayList<>(16);
        if (dimMappingMap.containsKey(dim)) {
            dimData[dimMappingMap.get(dim)] = value.toString();
        } else if (extMappingMap.containsKey(dim)) {
            int type = 0;
            // Enum columns carry "type#itemType", and the item type decides the conversion; plain
            // columns hold just the type code.
            if (fieldMapped.get(dim).contains("#")) {
                isEnum = true;
                type = Integer.parseInt(fieldMapped.get(dim).split("#")[1]);
                enumItems = getEnumItems(modelId, dim, positionInfo);
                if (enumItems.isEmpty()) {
                    return false;
                }
            } else {
                type = Integer.parseInt(fieldMapped.get(dim));
            }
            Object data = null;
            try {
                if (value != null && !(value instanceof String && StringUtil.isEmptyString((String) value))) {
                    if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type
                            || DataTypeEnum.UNCURRENCY.getCode() == type || DataTypeEnum.PROPORTION.getCode() == type) {
                        BigDecimal dataBig = new BigDecimal(value.toString());
                        if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type) {
                            // With data unit 3, an input of 2.5 is stored as 2500.
                            dataBig = dataBig.multiply(new BigDecimal(10).pow(dataUnit));
                        }

                        data = dataBig;
                    } else if (DataTypeEnum.DATETP.getCode() == type) {
                        // Enum dates stay as strings so they match the enum item texts; plain date
                        // fields become Date values.
                        if (!isEnum) {
                            if (value instanceof Date) {
                                data = value;
                            } else {
                                data = DateTimeUtils.parseStrDate(value.toString());
                            }
                        } else {
                            data = value.toString();
                        }
                    } else if (DataTypeEnum.TXT.getCode() == type) {
                        data = value.toString();
                    }
                } else if (isEnum) {
                    data = null;
                } else if (DataTypeEnum.DEFAULT.getCode() == type || DataTypeEnum.CURRENCY.getCode() == type
                        || DataTypeEnum.UNCURRENCY.getCode() == type || DataTypeEnum.PROPORTION.getCode() == type) {
                    data = new BigDecimal(0);
                } else {
                    data = null;
                }
                extData[extMappingMap.get(dim)] = data;
            } catch (Throwable e) {
                log.error("turn format error", e);
                return false;
            }

        }
        return true;
    }

    /**
     * 维度映射到位置
     *
     * @param cols
     * @return
     */
    private static Map<String, Integer> getMappingMap(String[] cols) {
        // Name to array index; with a repeated name the last index wins, so ["a","b","a"] maps a
        // to 2.
        Map<String, Integer> mappingMap = new HashMap<>(16);
        for (int i = 0; i < cols.length; i++) {
            mappingMap.put(cols[i], i);
        }
        return mappingMap;
    }

    /**
     * 唯一性判断
     *
     * @param uniqueList
     * @param extHeadMap
     * @param dataList
     * @param ctx
     * @param tempNumber
     * @param pre
     * @return
     */
    private static Pair<Boolean, String> checkUnique(List<String> uniqueList, Map<String, Integer> extHeadMap, List<Object> dataList,
                                                     ExcelRptImportContext ctx, String tempNumber, String pre) {
        // Only unique fields present in the header are checked. Each row's values are concatenated
        // and a repeat of an earlier row's concatenation is reported with its cells, so two rows
        // with code "A" report the second one.
        if (uniqueList.size() == 0) {
            return Pair.onePair(true, "");
        }
        List<Integer> indexList = new ArrayList<>(16);
        for (String input : uniqueList) {
            Integer index = extHeadMap.get(input);
            if (index != null) {
                indexList.add(index);
            }

        }
        Set<String> uniqueSet = new HashSet<>(16);
        StringBuilder errorMsg = new StringBuilder();
        for (Object obj : dataList) {
            Map<String, Object> map = (Map<String, Object>) obj;
            String first = map.keySet().stream().findFirst().get();
            String preKey = first.split(KEY_SPLIT)[0];
            StringBuilder sb = new StringBuilder();
            StringBuilder errorSb = new StringBuilder("[");
            for (Integer index : indexList) {
                String key = preKey + KEY_SPLIT + index;
                Object value = map.get(key);
                // A null value means the cell was never read, since setSingleCellValue stores no
                // null, and this stops the whole import.
                if (value == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("唯一值和必录项必须做映射：%1$s。", "ExcelRptImportHandler_29",
                                    FI_BCM_FORMPLUGIN, new Object[0]), tempNumber));
                }
                sb.append(value.toString());
                errorSb.append(ctx.getCell2cell().get(tempNumber + key + pre)).append(":").append(value.toString())
                        .append(";");
            }
            errorSb.append("]");
            // Set.add returns false for a repeat; the first row with a value is never reported,
            // only the later ones.
            if (!uniqueSet.add(sb.toString()) && errorMsg.length() < ERRORMSG_LENGTH) {
                errorMsg.append(errorSb);
            }
        }
        if (errorMsg.length() > 0) {
            return Pair.onePair(false, String.format(ResManager.loadKDString("唯一性重复：%1$s。",
                            "ExcelRptImportHandler_25", FI_BCM_FORMPLUGIN, new Object[0]),
                    errorMsg));
        }
        return Pair.onePair(true, "");
    }

    /**
     * 将数据子表的扩展字段和自定义维度字段做映射
     *
     * @param modelId
     * @param extendsGroup
     * @return
     */
    private static Pair<Map<String, String>, Map<String, String>> getFieldMapped(Long modelId, long extendsGroup) {
        // p1 maps extension-structure fields and non-system dimensions to their stored column
        // names; p2 maps extension fields to a data-type string, where enum fields get
        // "datatype#enumItemDatatype" so later checks can see the enum's item type.
        DynamicObjectCollection extModel = QueryServiceHelper.query("bcm_structofextend",
                "number,fieldmapped, datatype,enumitem.datatype", new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("parent", "=", extendsGroup)});
        DynamicObjectCollection userDefined = QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("issysdimension", "=", "0")});
        Map<String, String> fieldMapped = new HashMap<>(16);
        Map<String, String> fieldType = new HashMap<>(16);
        for (DynamicObject object : extModel) {
            fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
            if (DataTypeEnum.ENUMTP.getCode() == Integer.parseInt(object.getString("datatype"))) {
                fieldType.put(object.getString("number"),
                        object.getString("datatype") + "#" + object.getString("enumitem.datatype"));
            } else {
                fieldType.put(object.getString("number"), object.getString("datatype"));
            }
        }
        for (DynamicObject object : userDefined) {
            fieldMapped.put(object.getString("number"), object.getString("fieldmapped"));
        }
        return Pair.onePair(fieldMapped, fieldType);
    }

    /**
     * 必填字段验证
     */
    private static Pair<Boolean, String> checkMustInput(List<FieldEntry> fieldList, Map<String, Integer> extHeadMap, List<Object> objects,
                                                        ExcelRptImportContext ctx, String tempNumber, String pre) {
        // For each required field mapped in the header, every cell of that column in every row is
        // checked; a null or empty string cell is reported with its position. If no row holds the
        // column at all it is reported once with an empty position, and required fields not in the
        // header are skipped.
        List<String> inputList = fieldList.stream().filter(f -> f.getIsNecessary()).map(f -> f.getNumber()).collect(Collectors.toList());
        StringBuilder errorMsg = new StringBuilder();
        for (String input : inputList) {
            Integer col = extHeadMap.get(input);
            if (col == null) {
                continue;
            }
            String key = KEY_SPLIT + col;
            boolean isHasMustIn = false;
            for (Object obj : objects) {
                Map<String, Object> map = (Map<String, Object>) obj;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // A key such as 12#3 ends with #3, so this matches the column at any row.
                    if (!entry.getKey().endsWith(key)) {
                        continue;
                    } else {
                        isHasMustIn = true;
                    }
                    if (entry.getValue() == null && errorMsg.length() < ERRORMSG_LENGTH) {
                        appendInputMsg(errorMsg, input, ctx.getCell2cell().get(tempNumber + entry.getKey() + pre));
                    } else if (entry.getValue() instanceof String && StringUtil.isEmptyString(entry.getValue().toString())
                            && errorMsg.length() < ERRORMSG_LENGTH) {
                        appendInputMsg(errorMsg, input, ctx.getCell2cell().get(tempNumber + entry.getKey() + pre));
                    }
                }
            }
            if (!isHasMustIn && errorMsg.length() < ERRORMSG_LENGTH) {
                appendInputMsg(errorMsg, input, "");
            }
        }
        if (errorMsg.length() > 0) {
            return Pair.onePair(false,
                    String.format(ResManager.loadKDString("未填写必录字段“%1$s”。", "ExcelRptImportHandler_24", FI_BCM_FORMPLUGIN, new Object[0]), errorMsg));
        }
        return Pair.onePair(true, "");

    }

    private static void appendInputMsg(StringBuilder errorMsg, String input, String cell) {
        // Appends [field->cell], where cell is the 1-based position or empty when the column had
        // no cells.
        errorMsg.append("[");
        errorMsg.append(input);
        errorMsg.append("->");
        errorMsg.append(cell);
        errorMsg.append("]");

    }

    /**
     * Finds the extension model by number within the model and loads it by id.
     */
    private static ExtendsModel getExtendsModel(String extModelNumber, Long modelId) {
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter numberQf = new QFilter("number", "=", extModelNumber);
        DynamicObject extendModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{modelQf, numberQf});
        return new ExtendsModel(extendModel.getLong("id"));
    }

    /**
     * 从扩展对象中取出所有动态成员代表的静态成员，用来后续使用取出的静态成员对手工录入的成员进行范围过滤
     *
     * @param extendInfo
     * @param ctx
     * @return
     */
    private static Map<String, Set<String>> getFloatMap(ExtendInfo extendInfo, ExcelRptImportContext ctx) {
        // Floating dimensions with ranges get the union of every member matched by those ranges;
        // one without ranges but with a fixed member gets just that member; otherwise the set
        // stays empty, which checkData treats as unrestricted.
        Long modelId = ctx.getModel().p1;
        Map<String, Set<String>> floatMap = new HashMap<>(16);
        List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        for (FloatDimInfo fdi : floatdims) {
            String number = fdi.getDimension().getNumber();
            Set<String> numberSet = new HashSet<>(16);
            if (fdi.getDynaMembScopes().size() > 0) {
                for (DynaMembScopeInfo dmsi : fdi.getDynaMembScopes()) {
                    MembRangeItem rangItem = new MembRangeItem(fdi.getDimension().getUqCode(), dmsi.getMember().getId(),
                            dmsi.getMember().getNumber(), RangeEnum.getRangeByVal(dmsi.getRangeId()), dmsi.isCustom(), modelId);
                    rangItem.matchItems(c -> numberSet.add(c.getNumber()));
                }
            } else {
                if (fdi.getMember() != null) {
                    numberSet.add(fdi.getMember().getNumber());
                }
            }
            floatMap.put(number, numberSet);
        }
        // When the extension shows the data-source organisation, Entity is limited to the current
        // organisation's number.
        if (extendInfo.isShowDataSourceOrg()) {
            Set<String> numberSet = new HashSet<>(16);
            numberSet.add(ctx.getOrg().p2);
            floatMap.put("Entity", numberSet);
        }
        return floatMap;
    }

    /**
     * Keys each extension column that carries a dimension setting as (column, dimension number),
     * with the union of members matched by its ranges; columns with no dimension are left out.
     */
    protected static Map<Pair<String, String>, Set<String>> getExtFloatMap(ExtendInfo extendInfo, ExcelRptImportContext ctx) {
        Long modelId = ctx.getModel().p1;
        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(extendInfo.getCols(),
                modelId);
        Map<Pair<String, String>, Set<String>> floatMap = new HashMap<>(16);
        for (Map.Entry<String, MultiF7Results> entry : multiF7ValueByExtMems.entrySet()) {
            // 扩展中取出扩展列，再根据扩展列取出每一个对应的维度和成员范围
            String extKey = entry.getKey();
            MultiF7Results value = entry.getValue();
            DynamicObject dimDy = value.getDimDy();
            if (dimDy != null) {
                List<DynaMembScopeInfo> scope = TemplateFloatUtil.getDynaMembScopeInfos(value);
                Set<String> numberSet = new HashSet<>(16);
                // TODO:对应共享成员的问题,是传入一个固定模型所有orgview，还是说前台显示随即选中一个
                for (DynaMembScopeInfo scinfo : scope) {
                    MembRangeItem membRangeItem = new MembRangeItem(
                            scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                            scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(),
                            modelId);
                    membRangeItem.matchItems(m -> numberSet.add(m.number));
                }
                floatMap.put(Pair.onePair(extKey, dimDy.getString("number")), numberSet);
            }

        }
        return floatMap;
    }

    private static void executeCalculate(ExcelRptImportContext ctx) {
        // The scheme's calculate field is compared with the string "true"; only then is the merge
        // calculation queued.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "calculate",
                new QFilter[]{new QFilter("id", "=", ctx.getScheme())});
        if ("true".equals(scheme.getString("calculate"))) {
            IRunner runner = () -> {
                log.info("executeCalculate param is:" + ctx.getModel().p2 + ";" + ctx.getOrg().p2 + ";" + ctx.getScene().p2
                        + ";" + ctx.getYear().p2 + ";" + ctx.getPeriod().p2);
                MergeControlService.getInstance().executeCalculate(ctx.getModel().p2, ctx.getOrg().p2,
                        ctx.getScene().p2, ctx.getYear().p2, ctx.getPeriod().p2);
            };
            // The task runs on a pool thread, so this method returns before the calculation
            // finishes.
            ThreadPoolService.runInCalAfterIntegrateThread(runner);
        }
        // Post-collection rules are queued whether or not calculation is on.
        IRunner ruleRunner = () -> {
            log.startWatch();
            log.info("execBizRuleNewByScheme after scheme, param is:" + ctx.getModel().p2 + ";" + ctx.getOrg().p2 + ";" + ctx.getScene().p2
                    + ";" + ctx.getYear().p2 + ";" + ctx.getPeriod().p2 + ";"
                    + ctx.getScheme());
            boolean success = BizRuleExecStarter.execBizRuleNewByScheme(
                    BizRuleExecuteTypeEnum.INT_ONLY, ctx.getScheme(), BizRuleExecMethodEnum.COLLECT_AFTER,
                    initParam(ctx));
            log.infoEnd("execBizRuleNewByScheme after scheme, success:" + success);
        };
        ThreadPoolService.runInCalAfterIntegrateThread(ruleRunner);
    }

    /**
     * 获取excel文件
     */
    private static void setBook(ExcelRptImportContext ctx) {
        // The file is chosen by URL suffix: xls opens an HSSF workbook and xlsx an XSSF one; any
        // other suffix leaves the book null, and the import then writes nothing.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(ctx.getUrl())) {
            Workbook workBook = null;
            if (ctx.getUrl().endsWith("xls")) {
                workBook = new HSSFWorkbook(inputStream);
            } else if (ctx.getUrl().endsWith("xlsx")) {
                workBook = new XSSFWorkbook(inputStream);
            }
            ctx.setBook(workBook);
        } catch (Exception e) {
            log.error("setBook error ", e);
            // NotOfficeXmlFileException is reported as an expired upload; other failures give a
            // short cause message.
            if (e instanceof NotOfficeXmlFileException) {
                throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                        "ExcelRptImportHandler_23", "fi-bcm-formplugin", new Object[0]));
            }
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * 数据保存
     *
     * @param ctx
     * @param data
     * @param failRpt
     */
    protected static void doOutput(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // allDim fixes both the CellSet's dimension order and the order of member lists built
        // below.
        List<String> allDim = DimensionServiceHelper.getAllDim(ctx.getModel().p1);
        SaveCommandInfo info = new SaveCommandInfo();
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        info.setMeasures(new String[]{measure});
        // Marks the save as coming from OLAP source I1.
        OlapCommandUtil.addSourceMeasure(ctx.getModel().p2, info, OlapSourceEnum.I1);
        info.setDimensions(allDim.toArray(new String[0]));
        CellSet cellSets = new CellSet(allDim.toArray(new String[0]), new String[]{measure});
        Map<Long, String> successRpt = new HashMap<>(16);
        Map<String, String> warnRpt = new HashMap<>(16);
        Map<Long, String> noDimRptDataModels = new HashMap<>(16);
        // Extension data is handled first, so a template failed there is skipped by both loops
        // below.
        doOutputExtend(ctx, data, failRpt, successRpt, warnRpt);
        Map<String, Object> fixData = (Map<String, Object>) data.get("fix");
        Map<String, String> skipEnum = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : fixData.entrySet()) {
            if (failRpt.containsKey(entry.getKey())) {
                continue;
            }
            Map<String, Object> dataAxis = (Map<String, Object>) entry.getValue();
            if (CollectionUtils.isEmpty(dataAxis)) {
                continue;
            }
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
            Map<String, String> filterView = getFilterView(ctx, model, false);
            // Year and period must be fixed by viewpoint, page or scheme defaults; templates with
            // either on rows or columns are refused.
            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。",
                        "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            // Save-by-dimension templates write cell values straight into cellSets; the others
            // write the values into the report's spread JSON, stored later on the report record.
            if (model.isSaveByDim()) {
                Set<String> pageDim = getPageDim(model);
                StringBuilder tip = analysisFix(ctx, info, cellSets, warnRpt, spread, filterView, dataAxis, allDim, measure, dataUnit,
                        entry.getKey(), failRpt, pageDim, skipEnum);
                if (tip.length() != 0) {
                    skipEnum.put(entry.getKey(), String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s", "ExcelRptImportHandler_33", FI_BCM_FORMPLUGIN, new Object[0]), tip));
                }
            } else {
                // 不按维度保存时，将数据写入报表后整体保存
                String rptDataModel = analysisFixSaveNotByDim(spread, dataAxis);
                noDimRptDataModels.put(model.getId(), rptDataModel);
            }
            // A failure recorded by analysisFix keeps the template out of successRpt.
            if (failRpt.get(entry.getKey()) != null) {
                continue;
            }
            successRpt.put(model.getId(), model.getNumber());
        }
        Map<String, Object> floatData = (Map<String, Object>) data.get("float");
        for (Map.Entry<String, Object> entry : floatData.entrySet()) {
            if (failRpt.containsKey(entry.getKey())) {
                continue;
            }
            Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
            Map<String, List<Object>> f_data = (Map<String, List<Object>>) oneRptData.get("f_data");
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            int dataUnit = getDataUnit((Integer) spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
            Map<String, String> filterView = getFilterView(ctx, model, false);
            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。",
                        "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            Set<String> pageDim = getPageDim(model);
            // A value of 1 means the template floats horizontally, which changes the sort order of
            // positions and sequence numbers.
            boolean isDirectHoriz = 1 == spread.isHorizon();
            List<BasePointInfo> basePointInfos = new ArrayList<>(10);
            List<int[]> dataStartPosition = new ArrayList<>(10);
            // basePointInfos and dataStartPosition are parallel lists: entry i of each belongs to
            // the same base point, and f_n uses entry n-1.
            for (PositionInfo p : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
                if (p.isFloatPosition()) {
                    basePointInfos.addAll(p.getBasePoints());
                    int[] start = ExcelUtils.pos2Point(p.getStartPosition()).toArray();
                    for (BasePointInfo bp : p.getBasePoints()) {
                        dataStartPosition.add(start);
                    }
                }
            }
            // 浮动部分处理
            List<Pair<List<String>, Object>> tempData = new ArrayList<>();
            // 1.获取基点：行-->并排区间号：基点
            for (Map.Entry<String, List<Object>> fentry : f_data.entrySet()) {
                Map<Integer, String> seqMap = new HashMap<>();
                // For example f_3 gives index 2.
                Integer index = Integer.parseInt(fentry.getKey().replace(F_PRE, "")) - 1;
                BasePointInfo basePoint = basePointInfos.get(index);
                // 2.获取数据区间范围
                String dynaRange = basePoint.getDynaRange();
                // The first cell of the dynamic range, such as B5 in B5:F5, gives the start column
                // for offsets.
                String[] range = dynaRange.split(":");
                int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
                // 3.列号：浮动维
                Map<Integer, String> dynColMap = new HashMap<>();
                // 4.浮动维：静态成员
                Map<String, String> fixFloatMap = new HashMap<>();
                // 5.隐藏维对应的数值维
                Map<String, String> hideFloatMap = new HashMap<>();
                // 6.浮动维:对应浮动范围
                Map<String, List<DynaMembScopeInfo>> scopeMap = new HashMap<>();
                // 7.序号 是否开启
                boolean hasSeq = false;
                String seqDim = null;

                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                    // The sequence dimension is taken from the line's first scope member.
                    if (line.isSeq()) {
                        hasSeq = true;
                        seqDim = line.getDynaMembScopes().get(0).getMember().getDimension().getNumber();
                    } else if (line.getOffset() != -1) {
                        // 维度动态
                        dynColMap.put(startXY[0] + line.getOffset(), line.getDimension().getNumber());
                        List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                        // An empty scope gets a default range rooted at the dimension's member,
                        // stored in the line's own list.
                        if (scopes.isEmpty()) {
                            setDefaultScope(ctx.getModel().p1, line, scopes);
                        }
                        scopeMap.put(line.getDimension().getNumber(), scopes);
                    } else if (line.isIshide()) {
                        hideFloatMap.put(line.getDimension().getNumber(), line.getNumberfrom());
                    } else {
                        // 维度静态
                        fixFloatMap.put(line.getDynaMembScopes().get(0).getMember().getDimension().getNumber(),
                                line.getDynaMembScopes().get(0).getMember().getNumber());
                    }
                }
                // 校验浮动部分成员是否存在，存在返回对应的静态编码
                Map<String, Set<String>> allFloatMembers = new HashMap<>(16);
                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;
                    // Numeric cells in a dynamic column stop the import, since floating members
                    // must be text; blank text is not collected.
                    dataRow.forEach((axis, v) -> {
                        // 浮动部分做校验，构造所有的浮动成员
                        int col1 = Integer.parseInt(axis.split("#")[1]);
                        String dim1 = dynColMap.get(col1);
                        if (!StringUtils.isEmpty(dim1)) {
                            Set<String> members1 = allFloatMembers.computeIfAbsent(dim1, k -> new HashSet<>(16));
                            if (v instanceof Double) {
                                throw new KDBizException(String.format(ResManager.loadKDString("模板%1$s（%2$s）对应的数据第%3s列浮动成员为数值类型，包含数值:%4$s，浮动成员只支持文本格式。", "ExcelRptImportHandler_11", FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(), ExcelUtils.int2pos(col1), v.toString()));
                            }
                            if(!StringUtils.isEmpty(((String) v).trim())){
                                members1.add(((String) v).trim());
                            }
                        }
                    });
                }
                boolean isCheckPass = true;
                // Unmapped members are appended as a list under the template number, and this base
                // point is skipped; the template is dropped after all its base points.
                Pair<List<Map<String, String>>, Map<String, Map<String, String>>> mappedMember = checkMembers(ctx,
                        allFloatMembers, scopeMap, model, dynaRange);
                if (!CollectionUtils.isEmpty(mappedMember.p1)) {
                    isCheckPass = false;
                    List<Map<String, String>> reportList = (List<Map<String, String>>) failRpt.get(model.getNumber());
                    if (reportList == null) {
                        failRpt.put(model.getNumber(), mappedMember.p1);
                    } else {
                        reportList.addAll(mappedMember.p1);
                    }
                }
                if (!isCheckPass) {
                    continue;
                }
                // 数据是静态值，浮动到的行号：维度：维度成员
                Map<Integer, Map<String, String>> rowMap = new HashMap<>();
                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;
                    // Row to dimension to member number: names found by checkMembers are replaced
                    // by numbers and other text is kept, e.g. a code already used as a number.
                    dataRow.forEach((axis, v) -> {
                        int row1 = Integer.parseInt(axis.split("#")[0]);
                        int col1 = Integer.parseInt(axis.split("#")[1]);
                        String dim1 = dynColMap.get(col1);
                        if (!StringUtils.isEmpty(dim1)) {
                            String trimedV = ((String) v).trim();
                            Map<String, String> dimMap1 = rowMap.computeIfAbsent(row1, k -> new HashMap<>());
                            // 取对应的映射值存储
                            if (mappedMember.p2.get(dim1) == null) {
                                dimMap1.put(dim1, trimedV);
                            } else {
                                dimMap1.put(dim1, mappedMember.p2.get(dim1).getOrDefault(trimedV, trimedV));
                            }
                        }
                    });
                }
                // Rows sharing the same combination of dynamic members get sequence members in
                // turn, in rowMap iteration order: rows A, B, A give A the first, B the first and
                // the second A the second.
                if (hasSeq && rowMap.size() > 0) {
                    // The sequence members are cached per thread and template, so each template
                    // gets its own list.
                    List<String> seqNumbers = (List<String>) ThreadCache.get("seqNumbers" + model.getId(), () -> new SeqLogicImpl(spread,
                            ctx.getModel().p1, isDirectHoriz).getSeqnumbers());
                    // More rows than sequence members stops the import.
                    if (rowMap.size() > seqNumbers.size()) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s（%2$s）报表模板中序号成员最多支持%3$s个，导入数据超出序号成员个数。", "ExcelRptImportHandler_16", FI_BCM_FORMPLUGIN, new Object[0]),
                                model.getName(), model.getNumber(), seqNumbers.size()));
                    }
                    Map<String, Integer> counterMap = new HashMap<>(rowMap.size());
                    for (Map.Entry<Integer, Map<String, String>> rowEntry : rowMap.entrySet()) {
                        StringBuilder key = new StringBuilder();
                        for (String dim : dynColMap.values()) {
                            key.append(rowEntry.getValue().get(dim)).append('_');
                        }
                        Integer count = counterMap.get(key.toString());
                        if (count == null) {
                            count = 1;
                        } else {
                            count++;
                        }
                        counterMap.put(key.toString(), count);
                        seqMap.put(rowEntry.getKey(), seqNumbers.get(count - 1));
                    }
                }
                // 列号：维度：成员 静态维在浮动中
                Map<Integer, Map<String, String>> colMap = new HashMap<>(16);
                // Column to fixed members for the static columns, placed at the position's start
                // column plus the stored offset.
                basePoint.getFixMemberPosition().forEach((col1, dims) -> {
                    Integer key1 = dataStartPosition.get(index)[0] + col1;
                    Map<String, String> dimMap1 = colMap.computeIfAbsent(key1, k -> new HashMap<>(16));
                    for (IDimMember dim1 : dims) {
                        dimMap1.put(dim1.getDimension().getNumber(), dim1.getNumber());
                    }
                });
                StringBuilder tip = new StringBuilder();
                for (Object dr : fentry.getValue()) {
                    Map<String, Object> dataRow = (Map<String, Object>) dr;
                    for (Map.Entry<String, Object> dataRowEntry : dataRow.entrySet()) {
                        // Dynamic columns were used as dimensions above; only the other columns
                        // hold data values.
                        int row = Integer.parseInt(dataRowEntry.getKey().split("#")[0]);
                        int col = Integer.parseInt(dataRowEntry.getKey().split("#")[1]);
                        if (dynColMap.containsKey(col)) {
                            continue;
                        }
                        // 匹配静态区域
                        Map<String, String> dimMap = new HashMap<>();
                        // A data cell whose row has no dynamic members, or whose column has no
                        // fixed members, stops the import with the 1-based row or the column
                        // letter.
                        if (rowMap.get(row) == null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s行未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_2", FI_BCM_FORMPLUGIN, new Object[0]),
                                    model.getName(), model.getNumber(), row + 1));
                        }
                        if (colMap.get(col) == null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%1$s（%2$s）报表模板中第%3$s列未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。", "ExcelRptImportHandler_3", FI_BCM_FORMPLUGIN, new Object[0]),
                                    model.getName(), model.getNumber(), ExcelUtils.int2pos(col)));
                        }
                        // Later puts win, so filter-view members override row and column members
                        // for the same dimension, and the hidden and sequence members are set
                        // last.
                        rowMap.get(row).forEach(dimMap::put);
                        colMap.get(col).forEach(dimMap::put);
                        fixFloatMap.forEach(dimMap::put);
                        // 报表页面
                        filterView.forEach(dimMap::put);
                        hideFloatMap.forEach((k, v) -> {
                            dimMap.put(k, dimMap.get(v));
                        });
                        if (hasSeq) {
                            dimMap.put(seqDim, seqMap.get(row));
                        }
                        List<String> members = new ArrayList<>(10);
                        for (String dim : allDim) {
                            String m = dimMap.get(dim);
                            // An empty member falls back to the current organisation only for the
                            // company dimension; any other empty dimension stops the import and
                            // shows the row.
                            if (StringUtils.isEmpty(m)) {
                                // 成员为空时，公司维度置为当前组织
                                if (!PresetConstant.MYCOMPANY_DIM.equals(dim)) {
                                    throw new KDBizException(
                                            String.format(ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s存在成员为空。", "ExcelRptImportHandler_4",
                                                    FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(), dim) + "\n"
                                                    + String.format(ResManager.loadKDString("dataRow:%1$s", "ExcelRptImportHandler_19",
                                                    FI_BCM_FORMPLUGIN, new Object[0]), JSON.toJSONString(dr)));
                                }
                                m = ctx.getOrg().p2;
                            }
                            IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                            if (NOT_FOUND.equals(memb.getNumber())) {
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s中不存在成员%4$s。", "ExcelRptImportHandler_18", FI_BCM_FORMPLUGIN, new Object[0]),
                                        model.getName(), model.getNumber(), dim, m));
                            }
                            // A member that cannot store data ends the loop, so members stays
                            // short and the cell is skipped without a message.
                            memb = getAssoStoreMem(ctx, memb, pageDim);
                            if (checkCanSave(memb, dim)) {
                                members.add(memb.getNumber());
                            } else {
                                break;
                            }
                        }
                        if (members.size() == allDim.size()) {
                            Map<String, String> dim2Members = getDim2MembersMap(allDim, dimMap, new HashMap<>(1));
                            String cellValue = (String) dataRowEntry.getValue();
                            // A value outside its enum is noted in tip and skipped; the cell is
                            // not saved.
                            if (checkEnumValue(ctx, dim2Members, cellValue)) {
                                if (tip.length() < ERRORMSG_LENGTH) {
                                    tip.append(
                                            String.format(ResManager.loadKDString("%1$s，数据列为%2$s。", "ExcelRptImportHandler_34", FI_BCM_FORMPLUGIN, new Object[0]),
                                                    cellValue, col));
                                }
                                continue;
                            }
                            DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                            // A conversion failure adds a message to the template in failRpt and
                            // returns null, so the template is dropped further down.
                            Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(col), model.getNumber(), failRpt);
                            // 整理成保存的数据
                            tempData.add(Pair.onePair(members, value));
                        }
                    }
                }
                if (tip.length() != 0) {
                    skipEnum.put(entry.getKey(), String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s", "ExcelRptImportHandler_33", FI_BCM_FORMPLUGIN, new Object[0]), tip));
                }
                seqMap.clear();
            }
            // Any failure from the floating areas skips the fixed area and the save for this
            // template.
            if (failRpt.get(model.getNumber()) != null) {
                continue;
            }
            // 处理固定区域
            Map<String, Object> gData = (Map<String, Object>) oneRptData.get("g_data");
            StringBuilder tip = analysisFix(ctx, info, cellSets, warnRpt, spread, filterView, gData, allDim, measure, dataUnit, model.getNumber(), failRpt, pageDim, skipEnum);
            if (tip.length() != 0) {
                skipEnum.put(entry.getKey(), String.format(ResManager.loadKDString("数据不在模板设置的成员范围内：%1$s", "ExcelRptImportHandler_33", FI_BCM_FORMPLUGIN, new Object[0]), tip));
            }
            if (failRpt.get(model.getNumber()) != null) {
                continue;
            }
            // Floating values are written only after the fixed area passed; locked combinations
            // are left out.
            tempData.forEach((d) -> {
                String[] saveDimNums = d.p1.toArray(new String[0]);
                String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
                boolean islock = IntegrationUtil.checkLock(info, allDim, saveDimNums, lockDim, warnRpt, ctx.getModel().p1,
                        ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2,
                        ctx.getPeriod().p2, ctx.getCurrency().p2);
                if (!islock) {
                    cellSets.set(saveDimNums, measure, d.p2);
                }
            });
            successRpt.put(model.getId(), model.getNumber());
        }
        // One transaction covers report records, the OLAP save and deferred extension rows; any
        // failure rolls all back and throws, and then writeLog is not reached.
        TXHandle tx = TX.required();
        try {
            if (!CollectionUtils.isEmpty(successRpt)) {
                List<Long> reportIds = batchSaveNewReportRecords(ctx, successRpt.keySet(), noDimRptDataModels);
                WatchLoggerUtil.debug(log, String.format("Debug Info - rptIds: %n %s", reportIds));
            }
            OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2);
            WatchLoggerUtil.debug(log, String.format("Debug Info - cellSets:%n %s", cellSets));
            saveExtendBat(successRpt, ctx);
            // Enum-range messages are merged even for saved templates, so the log lists them as
            // failures beside the successes.
            failRpt.putAll(skipEnum);
        } catch (Exception e) {
            tx.markRollback();
            log.error(String.format("保存导入数据时出错！ --- CellSets：%n %s", cellSets.toString()));
            throw new KDBizException(
                    ResManager.loadKDString("保存导入数据时出错。", "ExcelRptImportHandler_5", FI_BCM_FORMPLUGIN, new Object[0]) + "\n" +
                            ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            tx.close();
        }
        writeLog(ctx, failRpt, successRpt, warnRpt);
    }

    // 区域内的数据是否在枚举范围
    private static boolean checkEnumValue(ExcelRptImportContext ctx, Map<String, String> dim2Members, String cellValue) {
        // Returns true when the cell's data type is enum and the value is not one of the enum item
        // names, or when no enum definition is found for dimension|member; a non-enum cell returns
        // false.
        EnumAndMembModel enumAndMembModel = CellDataTypeUtil.getEnumAndMembModelThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
        Map<String, MemberEnum> map = EnumItemServiceHelper.getAllEnumDimensionMember(ctx.getModel().p1);
        if (DataTypeEnum.ENUMTP.index == enumAndMembModel.getDataTypeEnum().index) {
            String key = enumAndMembModel.getDimNum() + "|" + enumAndMembModel.getMemNum();
            MemberEnum memberEnum = map.get(key);
            if (memberEnum == null || memberEnum.getEnumItem() == null || memberEnum.getEnumItem().getEnumvalues() == null) {
                return true;
            }
            // Items are compared by name, so a cell must hold the item's name text.
            List<Object> values = memberEnum.getEnumItem().getEnumvalues().stream().map(v -> v.getName())
                    .collect(Collectors.toList());
            if (memberEnum == null || values.contains(cellValue)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static Set<String> getPageDim(TemplateModel model) {
        // Page dimension numbers; getAssoStoreMem leaves members of these dimensions unchanged.
        Set<String> pageDim = new HashSet<>(16);
        for (PageDimensionEntry v : model.getPageDimensionEntries()) {
            pageDim.add(v.getDimension().getNumber());
        }
        return pageDim;
    }

    /**
     * Deferred extension rows are keyed by template number and saved only for templates that
     * reached successRpt.
     */
    private static void saveExtendBat(Map<Long, String> successRpt, ExcelRptImportContext ctx) {
        Map<String, Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>>> extendData = ctx.getExtendData();
        for (Map.Entry<Long, String> map : successRpt.entrySet()) {
            Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>> data = extendData.get(map.getValue());
            if (data != null) {
                saveExtend(data.p1, data.p2);
            }
        }

    }

    // 将导入的文本类型的值转换为相应的类型
    private static Object getOlapValue(String cellValue, DataTypeEnum dataType, int dataUnit, String col, String tmplNum, Map<String, Object> failRpt) {
        // An empty cell yields null; a failed conversion adds a message to the template's list in
        // failRpt and also yields null.
        Object value = null;
        if (StringUtils.isNotEmpty(cellValue)) {
            try {
                value = handleDataType(cellValue, dataType, dataUnit);
            } catch (Exception e) {
                List<String> failInfos = (List<String>) failRpt.getOrDefault(tmplNum, new ArrayList<>(2));
                failInfos.add(String.format(ResManager.loadKDString("值'%1$s'不支持转换成%2$s类型，所属数据列为%3$s。", "ExcelRptImportHandler_20", FI_BCM_FORMPLUGIN, new Object[0]),
                        cellValue, dataType.getName(), col));
                failRpt.put(tmplNum, failInfos);
            }
        }
        return value;
    }

    /**
     * Text is kept; CURRENCY and DEFAULT are parsed as double and scaled by 10 to the data unit,
     * so "12.5" with unit 3 becomes 12500.0; UNCURRENCY and PROPORTION are not scaled; dates
     * become OA date strings; any other type yields null.
     */
    private static Object handleDataType(String cellValue, DataTypeEnum dataType, int dataUnit) {
        Object value = null;
        if (DataTypeEnum.TXT == dataType) {
            value = cellValue;
        } else if (DataTypeEnum.CURRENCY == dataType || DataTypeEnum.DEFAULT == dataType) {
            value = BigDecimal.valueOf(Double.parseDouble(cellValue)).multiply(new BigDecimal(10).pow(dataUnit));
        } else if (DataTypeEnum.UNCURRENCY == dataType) {
            value = BigDecimal.valueOf(Double.parseDouble(cellValue));
        } else if (DataTypeEnum.DATETP == dataType) {
            value = getOADate(cellValue);
        } else if (DataTypeEnum.PROPORTION == dataType) {
            value = BigDecimal.valueOf(Double.parseDouble(cellValue));
        }
        return value;
    }

    /**
     * Three date parsers are tried in order and the first success is turned into an OA date
     * string; if all three fail the original text is kept.
     */
    private static String getOADate(String dateStr) {
        String oaStr = null;
        try {
            Date date = DateTimeUtils.parseStrDate(dateStr);
            oaStr = DateTimeUtils.convertToOADate(date);
        } catch (ParseException e) {
            try {
                Date date = DateTimeUtils.parseStrDate2(dateStr);
                oaStr = DateTimeUtils.convertToOADate(date);
            } catch (ParseException ex) {
                try {
                    Date date = DateTimeUtils.parseStrDate3(dateStr);
                    oaStr = DateTimeUtils.convertToOADate(date);
                } catch (ParseException exception) {
                    // 不支持转换，保持原值不变
                    oaStr = dateStr;
                }
            }
        }
        return oaStr;
    }

    /**
     * 根据浮动信息为维度设置默认成员
     */
    private static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
        // Looks up the member whose number equals the dimension number and adds a VALUE_90 range
        // rooted at it.
        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, info.getDimension().getNumber(), info.getDimension().getUqCode());
        DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "", info.getDimension());
        mem.setId(member.getLong("id"));
        scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_90.getValue()));
    }

    /**
     * 成员是否合法。存值情况下合法范围为浮动范围的存值成员
     */
    private static Pair<List<Map<String, String>>, Map<String, Map<String, String>>> checkMembers(ExcelRptImportContext ctx,
                                                                                                 Map<String, Set<String>> allFloatMembers, Map<String, List<DynaMembScopeInfo>> scopeMap, TemplateModel model,
                                                                                                 String dynaRange) {
        // 模板编码：名称：区域：维度
        List<Map<String, String>> unMappedMember = new ArrayList<>();
        // For each floating dimension the allowed numbers come from the scope ranges. A name maps
        // when exactly one allowed member has it; other names are retried as member numbers.
        // Anything still unmapped is reported, and the method returns the unmapped list and, per
        // dimension, imported text to member number.
        Map<String, Map<String, String>> mappedMember = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        QFilter qFilter = new QFilter("model", "=",
                ctx.getModel().p1);
        Set<String> numbers = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : allFloatMembers.entrySet()) {
            String dim = entry.getKey();
            Set<String> members = entry.getValue();
            Map<String, String> mappedMemb = new HashMap<>(16);
            mappedMember.put(dim, mappedMemb);
            List<DynaMembScopeInfo> scopeList = scopeMap.get(dim);
            // The set is reused for every dimension and cleared first, so ranges never leak
            // between dimensions.
            numbers.clear();
            for (DynaMembScopeInfo scinfo : scopeList) {
                VersionParam param = getVersionParam(dim, ctx, scinfo);
                if (param != null) {
                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                            scinfo.getMember().getNumber(), RangeEnum.getRangeByVal(scinfo.getRangeId()), scinfo.isCustom(),
                            model.getModelId()).matchItem4Ic(param, c -> numbers.add(c.number));
                } else {
                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), scinfo.getMember().getId(),
                            scinfo.getMember().getNumber(), RangeEnum.getRangeByVal(scinfo.getRangeId()), scinfo.isCustom(),
                            model.getModelId()).matchItems(c -> numbers.add(c.number));
                }
            }
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            qfBuilder.clear();
            List<List<String>> partition = Lists.partition(Lists.newArrayList(members), MAX_BATCH_QUERYNUMS);
            DynamicObjectCollection col2 = new DynamicObjectCollection();
            for (List<String> list : partition) {
                qfBuilder.add("dimension.number", "=", dim);
                qfBuilder.add("name", "in", list);
                col2.addAll(QueryServiceHelper.query(entity, "name, number", qfBuilder.add(qFilter).toArray()));
                qfBuilder.clear();
            }
            Map<String, Set<String>> name2Num = new HashMap<>();
            col2.forEach((d) -> {
                if (numbers.contains(d.getString("number"))) {
                    Set<String> v = name2Num.getOrDefault(d.getString("name"), new HashSet<>());
                    v.add(d.getString("number"));
                    name2Num.put(d.getString("name"), v);
                }
            });
            Set<String> unExsitName = new HashSet<>();
            Map<String, String> exsitName = new HashMap<>();
            members.forEach((name) -> {
                // A name matching two allowed members, or none, is treated as unknown here and
                // retried as a number.
                if (name2Num.get(name) != null && name2Num.get(name).size() == 1) {
                    exsitName.put(name, name2Num.get(name).toArray(new String[0])[0]);
                } else {
                    unExsitName.add(name);
                }
            });
            if (!unExsitName.isEmpty()) {
                List<List<String>> partition1 = Lists.partition(Lists.newArrayList(unExsitName), MAX_BATCH_QUERYNUMS);
                DynamicObjectCollection col3 = new DynamicObjectCollection();
                for (List<String> list : partition1) {
                    qfBuilder.add("dimension.number", "=", dim);
                    qfBuilder.add("number", "in", list);
                    col3.addAll(QueryServiceHelper.query(entity, "number", qfBuilder.add(qFilter).toArray()));
                    qfBuilder.clear();
                }
                // A text that is itself an allowed member number maps to itself.
                col3.forEach((d) -> {
                    if (numbers.contains(d.getString("number"))) {
                        mappedMemb.put(d.getString("number"), d.getString("number"));
                    }
                });
            }
            exsitName.entrySet().forEach(e -> {
                if (numbers.contains(e.getValue())) {
                    mappedMemb.put(e.getKey(), e.getValue());
                }
            });
            // Each unmapped text becomes one entry with keys name, dimnumer, tempnumber and
            // floatarea.
            for (String member : members) {
                if (!mappedMemb.containsKey(member)) {
                    Map<String, String> names = new HashMap<>();
                    names.put("name", member);
                    names.put("dimnumer", dim);
                    names.put("tempnumber", model.getNumber());
                    names.put("floatarea", dynaRange);
                    unMappedMember.add(names);
                }
            }
        }
        return Pair.onePair(unMappedMember, mappedMember);
    }

    private static VersionParam getVersionParam(String dim, ExcelRptImportContext ctx, DynaMembScopeInfo scinfo) {
        // Only non-custom InternalCompany scopes rooted at ICEntity or ICOEntity, compared without
        // case, with model, scenario, year and period all set, get a version parameter; all others
        // return null and use plain matching.
        if ("InternalCompany".equals(dim) && !scinfo.isCustom()) {
            String number = scinfo.getMember().getNumber();
            if ("ICEntity".equalsIgnoreCase(number) || "ICOEntity".equalsIgnoreCase(number)) {
                if (ctx.getModel() != null && ctx.getScene() != null && ctx.getYear() != null && ctx.getPeriod() != null) {
                    return new VersionParam(ctx.getModel().p1, ctx.getScene().p1, ctx.getYear().p1, ctx.getPeriod().p1);
                }
            }
        }
        return null;
    }

    /**
     * 数据分析现在只会针对静态区域进行直接赋值
     * 返回赋值提示语
     */
    protected static StringBuilder analysisFix(ExcelRptImportContext ctx, SaveCommandInfo info, CellSet cellSets,
                                               Map<String, String> warnRpt, SpreadManager spread, Map<String, String> filterView,
                                               Map<String, Object> dataAxis,
                                               List<String> allDim, String measure, int dataUnit, String tmplNum, Map<String, Object> failRpt, Set<String> pageDim, Map<String, String> skipEnum) {
        // For each mapped cell on sheet 0 that holds a multidimensional member list, members are
        // resolved, filled from the filter view, checked for storage and enum range, and the value
        // is converted; values are written to cellSets only if the template still has no failure.
        List<Pair<List<String>, Object>> tempData = new ArrayList<>();
        StringBuilder tip = new StringBuilder();
        for (Map.Entry<String, Object> d : dataAxis.entrySet()) {
            // 1.单元格-->报表页面-动态维度成员
            String[] index = d.getKey().split("#");
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            if (!c.isMdDataDomain() || c.getMemberFromUserObject() == null || c.getMemberFromUserObject().isEmpty()) {
                continue;
            }
            Map<String, String> crossMap = new HashMap<>();
            c.getMemberFromUserObject().forEach(m1 -> {
                String dim1 = m1.getDimension().getNumber();
                String member = m1.getNumber();
                if (PresetConstant.PERIOD_DIM.equals(dim1)) {
                    // CurrentPeriod becomes the import period; LastPeriod is looked up once per
                    // thread and period, and the lookup throws when there is none.
                    if ("CurrentPeriod".equals(member)) {
                        member = ctx.getPeriod().p2;
                    } else if ("LastPeriod".equals(member)) {
                        member = ThreadCache.get("lastperiod_of_" + ctx.getPeriod().p2, () -> PeriodUtils.getLastPeriodElseThrowException(ctx.getModel().p2, ctx.getPeriod().p2,
                                IS_INCLUDE_ADJUST_LASTPERIOD));
                    }
                } else if (PresetConstant.FY_DIM.equals(dim1)) {
                    if ("CurrentYear".equals(member)) {
                        member = ctx.getYear().p2;
                    } else if ("LastYear".equals(member)) {
                        member = ThreadCache.get("lastyear_of_" + ctx.getYear().p2,
                                () -> PeriodUtils.getLastYearElseThrowException(ctx.getModel().p2, ctx.getYear().p2));
                    }
                }
                crossMap.put(dim1, member);
            });
            // 2.凑齐维度：成员
            List<String> members = new ArrayList<>(allDim.size());
            for (String dim : allDim) {
                // Filter-view members win over the cell's own members.
                String m = filterView.getOrDefault(dim, crossMap.get(dim));
                IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                memb = getAssoStoreMem(ctx, memb, pageDim);
                if (checkCanSave(memb, dim)) {
                    members.add(memb.getNumber());
                } else {
                    // One unsavable member skips the cell without a message.
                    break;
                }
            }
            if (members.size() == allDim.size()) {
                Map<String, String> dim2Members = getDim2MembersMap(allDim, filterView, crossMap);
                // Reads the value by the cell's own row and column, the same key as d.
                String cellValue = (String) dataAxis.get(c.getRow() + "#" + c.getCol());
                if (checkEnumValue(ctx, dim2Members, cellValue)) {
                    if (tip.length() < ERRORMSG_LENGTH) {
                        tip.append(
                                String.format(ResManager.loadKDString("%1$s，数据列为%2$s。", "ExcelRptImportHandler_34", FI_BCM_FORMPLUGIN, new Object[0]),
                                        cellValue, c.getCol()));
                    }
                    continue;
                }
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(ctx.getModel().p1, dim2Members, dataTypeMap);
                Object value = getOlapValue(cellValue, dataType, dataUnit, ExcelUtils.int2pos(c.getCol()), tmplNum, failRpt);
                // 整理成保存的数据
                tempData.add(Pair.onePair(members, value));
            }

        }
        // Checks failures from any earlier step for this template, not just this call's
        // conversions.
        if (failRpt.get(tmplNum) == null) {
            tempData.forEach((d) -> {
                String[] saveDimNums = d.p1.toArray(new String[0]);
                String lockDim = (String) ctx.getCustomParam().get(LOCK_DIM);
                boolean islock = IntegrationUtil.checkLock(info, allDim, saveDimNums, lockDim, warnRpt, ctx.getModel().p1,
                        ctx.getScene().p2, ctx.getOrg().p2, ctx.getYear().p2,
                        ctx.getPeriod().p2, ctx.getCurrency().p2);
                if (!islock) {
                    cellSets.set(saveDimNums, measure, d.p2);
                }
            });
        }
        return tip;
    }

    /**
     * 获取共享成员的数据
     *
     * @param ctx
     * @param memb
     * @param pageDim
     * @return
     */
    private static IDNumberTreeNode getAssoStoreMem(ExcelRptImportContext ctx, IDNumberTreeNode memb, Set<String> pageDim) {
        // With the flag on, a member outside the page dimensions that points to a linked storage
        // member is replaced by that member. A company-dimension member linked to $ECur is
        // replaced by the current organisation's entity member.
        Boolean assoStoreOpen = (Boolean) ctx.getCustomParam().get(ASSO_STORE_OPEN);
        if (assoStoreOpen != null && assoStoreOpen.booleanValue()) {
            if (pageDim.contains(memb.getDimNumber())) {
                // 页面维度不处理
                return memb;
            } else {
                Long assoStoreId = (Long) memb.getProperty("assostoremem");
                if (assoStoreId == null) {
                    return memb;
                }
                String entityNumber = MemberReader.getEntityNumberByDim(ctx.getModel().p2, memb.getDimNumber());
                IDNumberTreeNode newTreeNode = MemberReader.findMemberById(ctx.getModel().p2, entityNumber,
                        assoStoreId);
                if (PresetConstant.MYCOMPANY_DIM.equals(memb.getDimNumber()) && "$ECur".equals(newTreeNode.getNumber())) {
                    return MemberReader.findEntityMemberById(ctx.getModel().p2, ctx.getOrg().p1);
                }
                return newTreeNode;
            }
        }
        return memb;

    }

    /**
     * 凑齐维度：成员
     *
     * @param allDim
     * @param filterView
     * @param crossMap
     * @return
     */
    private static Map<String, String> getDim2MembersMap(List<String> allDim, Map<String, String> filterView,
                                                         Map<String, String> crossMap) {
        // Filter-view members win over the cell's members, matching the order analysisFix used.
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        for (String dim : allDim) {
            String m = filterView.getOrDefault(dim, crossMap.get(dim));
            dim2Members.put(dim, m);
        }
        return dim2Members;
    }

    /**
     * Writes each raw value into sheet 0 of the template and returns the spread as JSON, with no
     * member or type checks.
     */
    private static String analysisFixSaveNotByDim(SpreadManager spread, Map<String, Object> dataAxis) {
        for (Map.Entry<String, Object> d : dataAxis.entrySet()) {
            // 1.单元格-->报表页面-动态维度成员
            String[] index = d.getKey().split("#");
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            c.setValue(dataAxis.get(c.getRow() + "#" + c.getCol()));
        }
        return JsonSerializerUtil.toJson(spread);
    }

    /**
     * Groups saved template ids by the status in getAll4Import: UNWEAVE goes to unweave, WEAVING
     * or BACK to weaving, and any other status to neither.
     */
    private static Map<String, List<Long>> getUnweaveRpt(ExcelRptImportContext ctx, Set<Long> successRpt) {
        List<Long> unweave = new ArrayList<>(10);
        List<Long> weaving = new ArrayList<>(10);
        Map<String, List<Long>> groupWeave = new HashMap<>(3);
        groupWeave.put("unweave", unweave);
        groupWeave.put("weaving", weaving);
        for (Long id : successRpt) {
            if (ReportStatusEnum.UNWEAVE.status().equals(ctx.getAll4Import().get(id))) {
                unweave.add(id);
            }
            if (ReportStatusEnum.WEAVING.status().equals(ctx.getAll4Import().get(id)) ||
                    ReportStatusEnum.BACK.status().equals(ctx.getAll4Import().get(id))) {
                // 退回也需要把 spreadJson 和 data更新掉
                weaving.add(id);
            }
        }
        return groupWeave;
    }

    /**
     * 根据模板加工数据
     */
    private static Map<String, Object> doloadData(ExcelRptImportContext ctx, Map<String, Object> failRpt) {
        // Returns an empty map when no workbook was loaded, and doOutput then returns at once.
        if (ctx.getBook() == null) {
            return new HashMap<>(2);
        }
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = ctx.getFloatConfig();
        // 模板编码对应扩展区域起始行、结束行
        Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig = ctx.getExtendConfig();
        // Keyed by sheet name; it also puts a number-keyed map into the context for doOutput.
        Map<String, TemplateModel> templateModelMap = getTemplateModels(ctx);

        Map<String, Object> sheetMappingJson = getSheetMappingJsonByScheme(ctx);
        Map<String, Object> allData = new HashMap<>(3);
        // 模板编码：g_data：多维数据
        Map<String, Object> fixData = new LinkedHashMap<>(16);
        // 模板编码：FData:多维数据
        Map<String, Object> floatData = new LinkedHashMap<>(16);
        // 模板编码：TData:多维数据
        Map<String, Object> extendData = new LinkedHashMap<>(16);
        Iterator<Sheet> it = ctx.getBook().sheetIterator();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());
            // Sheets without a mapped template, and templates already failed (for example by
            // handleConversion), are skipped.
            if (templateModel == null || failRpt.containsKey(templateModel.getNumber())) {
                continue;
            }
            // A template missing from getAll4Import is not editable or its mapping version
            // differs, so it fails here.
            if (ctx.getAll4Import().get(templateModel.getId()) == null) {
                failRpt.put(templateModel.getNumber(), ResManager.loadKDString("为非可编制状态或表格映射版本与当前报表版本不一致。", "ExcelRptImportHandler_15",
                        "fi-bcm-formplugin", new Object[0]));
                continue;
            }
            boolean isfloat = isFloatTemplate(sheet, templateModelMap);
            boolean isExtend = isExtendTemplate(sheet, templateModelMap);
            Map<String, Object> mappingJson = JSON.parseObject((String) sheetMappingJson.get(sheet.getSheetName()), HashMap.class);
            // 区域-->浮动坐标(左上-->右下)-->行-->位置-->数据
            List<Map<String, List<Object>>> data = (List<Map<String, List<Object>>>) mappingJson.get("data");
            Map<String, Object> oneRptData = new LinkedHashMap<>();
            Map<String, Object> oneExtendData = new LinkedHashMap<>();
            // Templates with both area kinds are recorded so their extension rows are saved in
            // doOutput's transaction.
            if (isfloat && isExtend) {
                Set<String> fandeSet = (Set<String>) ctx.getCustomParam().computeIfAbsent("float&extend", (e) -> new HashSet<String>());
                fandeSet.add(templateModel.getNumber());
            }
            // A purely fixed template reads only g_1 of the first area, at absolute coordinates
            // (rowNum -1).
            if (!isfloat && !isExtend) {
                // g_1,g_1,...,g_n We just handle g_1
                for (Object obj : data.get(0).get("g_1")) {
                    Map<String, Object> map = (Map<String, Object>) obj;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        setSingleCellValue(sheet, entry, oneRptData, -1, new Recorder<>(0), null, 0, templateModel.getNumber(), ctx);
                    }
                }
                fixData.put(templateModel.getNumber(), oneRptData);
                continue;
            }
            List<Map<String, String>> areaMark = (List<Map<String, String>>) mappingJson.get("areaMark");
            List<Map<String, String>> extendMark = (List<Map<String, String>>) mappingJson.get("extendMark");
            // 查找起始行，范围内，起始行和结束行不能相交
            log.info("ExcelRptImportHandler tmpl and areaMark:" + sheet.getSheetName() + (areaMark == null ? "" : JSONObject.toJSONString(areaMark)) +
                    (extendMark == null ? "" : JSONObject.toJSONString(extendMark)));
            // Row ranges found by searching marker text in the sheet: p1 for floating areas and p2
            // for extension areas, each numbered from 1.
            Pair<Map<Integer, Pair<Integer, Integer>>, Map<Integer, Pair<Integer, Integer>>> pointAllConfig = getPointAllConfig(areaMark, extendMark, sheet);

            Map<Integer, Pair<Integer, Integer>> pointFloatConfig = pointAllConfig.p1;
            Map<Integer, Pair<Integer, Integer>> pointExtendConfig = pointAllConfig.p2;
            // 点查找浮动范围校验
            Map<Integer, Pair<Integer, Integer>> fetchRowConfig = (pointFloatConfig.size() == 0) ? floatConfig.get(templateModel.getNumber()) : pointFloatConfig;
            Map<Integer, Pair<Integer, Integer>> fetchRowConfigExtend = (pointExtendConfig.size() == 0) ? extendConfig.get(templateModel.getNumber()) : pointExtendConfig;
            // A sheet with no range at all is skipped without a message.
            if (CollectionUtils.isEmpty(fetchRowConfig) && CollectionUtils.isEmpty(fetchRowConfigExtend)) {
                continue;
            }
            // 保存在表格映射过程中，固定区域结束行
            Integer rowNum = 0;
            // 浮动区域最后一行数据
            Integer lastDataRow = 0;
            // 导入数据相对表格映射的位移
            Recorder<Integer> lastMappingRow = new Recorder<>(0);
            // 区域序号：浮动区域数据，浮动数据:1,2,3,4...,sheet.rowNum()
            Map<String, List<Object>> fData = new HashMap<>(16);
            // 区域序号：扩展区域数据
            Map<String, List<Object>> tData = new HashMap<>(16);
            // 固定区数据：多维
            Map<String, Object> gData = new HashMap<>(16);
            for (Map<String, List<Object>> area : data) {
                // 根据每个区域的里area的起始行和结束行，判断是g区域还是f区域，解析出每一行
                // 一个sheet中只有一个g区域，但是有多个f区域（flist是一个list）
                for (Map.Entry<String, List<Object>> a : area.entrySet()) {
                    String preKey = a.getKey();
                    if (preKey.startsWith(F_PRE) || preKey.startsWith(T_PRE)) {
                        // 获取区域的行号范围
                        Pair<Integer, Integer> start2EndRow = null;
                        if (preKey.startsWith(F_PRE)) {
                            // For example f_2 reads range 2 of the floating config.
                            start2EndRow = (fetchRowConfig == null) ? null : fetchRowConfig.get(Integer.parseInt(preKey.substring(F_PRE.length())));
                        } else if (preKey.startsWith(T_PRE)) {
                            start2EndRow = (fetchRowConfigExtend == null) ? null : fetchRowConfigExtend.get(Integer.parseInt(preKey.substring(T_PRE.length())));
                        }
                        // An area with no range stops the import, since the mapping and the file
                        // disagree.
                        if (start2EndRow == null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("映射浮动区域数量与导入数据不一致，请检查，模板编码为：%s。",
                                            "ExcelRptImportHandler_32", "fi-bcm-formplugin", new Object[0]),
                                    templateModel.getNumber()));
                        }

                        List<Object> floatRowData = new ArrayList<>(start2EndRow.p2 - start2EndRow.p1);
                        // Both end rows are included, and every row re-reads the mapped cells
                        // shifted down: range 10 to 12 gives three rows with rowindex 0, 1 and 2.
                        for (int i = start2EndRow.p1; i <= start2EndRow.p2; i++) {
                            Map<String, Object> oneRowData = new HashMap<>();
                            int rowindex = i - start2EndRow.p1;
                            for (Object cell : a.getValue()) {
                                Map<String, Object> map = (Map<String, Object>) cell;
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    setSingleCellValue(sheet, entry, oneRowData, i, lastMappingRow, preKey, rowindex, templateModel.getNumber(), ctx);
                                }
                            }
                            // Rows whose values are all blank are dropped.
                            if (oneRowData.entrySet().stream().anyMatch(e -> StringUtils.isNotBlank(e.getValue()))) {
                                floatRowData.add(oneRowData);
                            }
                        }
                        if (preKey.startsWith(F_PRE)) {
                            fData.put(preKey, floatRowData);
                        } else {
                            tData.put(preKey, floatRowData);
                        }
                        // The fixed area read next is placed relative to this end row.
                        lastDataRow = start2EndRow.p2;
                    }
                    // Fixed cells start at the last floating end row and shift by their mapped row
                    // minus the last floating mapped row: a floating mapping row 5, an import
                    // ending at row 20 and a fixed cell mapped at row 7 read row 22.
                    if (preKey.startsWith(G_PRE)) {
                        rowNum = lastDataRow;
                        for (Object cell : a.getValue()) {
                            Map<String, Object> map = (Map<String, Object>) cell;
                            for (Map.Entry<String, Object> entry : map.entrySet()) {
                                setSingleCellValue(sheet, entry, gData, rowNum, lastMappingRow, preKey, 0, templateModel.getNumber(), ctx);
                            }
                        }
                        // Reset so a following fixed area does not reuse the last floating offset.
                        lastMappingRow.setRecord(0);
                    }
                }
            }
            oneRptData.put("g_data", gData);
            oneRptData.put("f_data", fData);
            oneExtendData.put("t_data", tData);
            // A template with only extension areas appears only in extendData.
            if (gData.size() > 0 || fData.size() > 0) {
                floatData.put(templateModel.getNumber(), oneRptData);
            }
            if (tData.size() > 0) {
                extendData.put(templateModel.getNumber(), oneExtendData);
            }
        }
        // need gc Large object
        ctx.setBook(null);
        // doOutput reads these three keys and casts each value to a map.
        allData.put("fix", fixData);
        allData.put("float", floatData);
        allData.put("extend", extendData);
        WatchLoggerUtil.debug(log, String.format("Debug Info - doloadData:%n %s", allData));
        return allData;
    }

    private static Pair<Map<Integer, Pair<Integer, Integer>>, Map<Integer, Pair<Integer, Integer>>> getPointAllConfig(
            List<Map<String, String>> areaMark, List<Map<String, String>> extendMark, Sheet sheet) {
        // Floating marks come before extension marks before ordering; the ordering call rearranges
        // the list in place.
        List<Map<String, String>> resList = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(areaMark)) {
            resList.addAll(areaMark);
        }
        if (!CollectionUtils.isEmpty(extendMark)) {
            resList.addAll(extendMark);
        }
        Map<Integer, Pair<Integer, Integer>> areaMap = new HashMap<>(16);
        Map<Integer, Pair<Integer, Integer>> extendMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(resList)) {
            return Pair.onePair(areaMap, extendMap);
        }
        // 返回的顺序按照resList顺序
        CellMappingHandle.getAreaMarkList(resList);
        Map<Integer, Pair<Integer, Integer>> pointAllConfig = get4PointFloatConfig(sheet, resList);
        if (pointAllConfig.size() == 0) {
            return Pair.onePair(areaMap, extendMap);
        }
        // Results are keyed from 1 in list order and split back by whether a mark's area belongs
        // to areaMark, each kind numbered on its own: area A, extension E, area B give areas 1 A
        // and 2 B and extension 1 E.
        int areaIndex = 1;
        int extendIndex = 1;
        for (int i = 0; i < resList.size(); i++) {
            if (ContainsMark(areaMark, resList.get(i))) {
                // 获取浮动部分
                areaMap.put(areaIndex++, pointAllConfig.get(i + 1));
            } else {
                extendMap.put(extendIndex++, pointAllConfig.get(i + 1));
            }
        }
        return Pair.onePair(areaMap, extendMap);
    }

    private static boolean ContainsMark(List<Map<String, String>> areaMark, Map<String, String> orderMark) {
        // Marks match by their area value.
        if (CollectionUtils.isEmpty(areaMark)) {
            return false;
        }
        for (Map<String, String> mark : areaMark) {
            if (mark.get("area").equals(orderMark.get("area"))) {
                return true;
            }
        }
        return false;

    }

    /**
     * 判断是否为扩展模板
     *
     * @param sheet
     * @param templateModelMap
     * @return
     */
    private static boolean isExtendTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
        // A template counts as an extension template if any position carries an ExtendInfo.
        TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = e.getExtendInfo();
            if (extendInfo != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * 区域标记 1,2,3 从左到右
     *
     * @param sheet
     * @param areaMark
     * @return
     */
    private static Map<Integer, Pair<Integer, Integer>> get4PointFloatConfig(Sheet sheet, List<Map<String, String>> areaMark) {
        // Each mark reads "startText;startCol;endText;endCol". The start is searched from the
        // current row and the end from the start; the range excludes both marker rows, so start 4
        // and end 9 give rows 5 to 8. Marks must appear in order down the sheet, and the area
        // number advances even when a mark is not found.
        Map<Integer, Pair<Integer, Integer>> floatConfig = new HashMap<>(16);
        Recorder<Integer> currentRow = new Recorder<>(0);
        Recorder<Integer> currentAreaSeq = new Recorder<>(1);
        areaMark.stream().map(e -> e.get("mark")).collect(Collectors.toList()).forEach(config -> {
            // 起始标识;起始列;结束标识;结束列
            String[] split = config.split(";", -1);
            Pair<Integer, Integer> startRow = findRow(sheet, currentRow.getRecord(), split[0], split[1], false);
            if (startRow != null) {
                currentRow.setRecord(startRow.p1);
                Pair<Integer, Integer> lastRow = findRow(sheet, currentRow.getRecord(), split[2], split[3], true);
                if (lastRow != null) {
                    currentRow.setRecord(lastRow.p1);
                    floatConfig.put(currentAreaSeq.getRecord(), Pair.onePair(startRow.p1 + 1, lastRow.p1 - 1));
                    // Start and end markers less than two rows apart leave no data row, which
                    // stops the import.
                    if (lastRow.p1 - startRow.p1 < 2) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s，区域标识“%2$s”，映射浮动区域起始行与结束行重叠，请检查。",
                                        "ExcelRptImportHandler_22", "fi-bcm-formplugin", new Object[0]),
                                sheet.getSheetName(), config));
                    }
                }
            }
            currentAreaSeq.setRecord(currentAreaSeq.getRecord() + 1);
        });
        return floatConfig;
    }

    /**
     * 获取开始行，未找到返回null
     *
     * @param sheet
     * @param cur
     * @param p1
     * @param p2
     * @return
     */
    private static Pair<Integer, Integer> findRow(Sheet sheet, int cur, String p1, String p2, boolean findLast) {
        // A row matches once any string cell equals p1 after normalising, and either p2 is blank
        // or that cell or a later one in the row equals p2 exactly; the returned column is that
        // cell's. With findLast and both texts empty, the first empty row i gives i+1, so the
        // range ends at i.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        for (int i = cur; i <= sheet.getLastRowNum(); i++) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            boolean start = false, end = false;
            for (org.apache.poi.ss.usermodel.Cell cell : row) {
                if (cell.getCellType() != CellType.STRING) {
                    continue;
                }
                if (checkStringEquals(cell.getStringCellValue(), p1) && !StringUtil.isEmptyString(p1)) {
                    start = true;
                }
                if ((start && kd.fi.bcm.fel.common.StringUtils.isBlank(p2)) || (start && (cell.getStringCellValue().equals(p2)))) {
                    end = true;
                }
                if (start && end) {
                    return Pair.onePair(getStartIndex(mergedRegions, cell.getRowIndex(), cell.getColumnIndex(), findLast), cell.getColumnIndex());
                }
            }
            if (findLast && StringUtils.isEmpty(p1) && StringUtils.isEmpty(p2) && isEmptyRow(row)) {
                // 第一个空行
                return Pair.onePair(i + 1, 0);
            }
            // Reaching the last row without a match returns the row after it, for the start search
            // too; null comes back only when the scan starts past the last row.
            if (i == sheet.getLastRowNum()) {
                // 如果是最后一行
                return Pair.onePair(i + 1, 0);
            }
        }
        return null;
    }

    /**
     * 获取合并单元格的起始行或结束行
     *
     * @param mergedRegions
     * @param rowIndex
     * @param colIndex
     * @param findLast
     * @return
     */
    private static int getStartIndex(List<CellRangeAddress> mergedRegions, int rowIndex, int colIndex, boolean findLast) {
        // A marker in a merged region uses the region's last row as a start and its first row as
        // an end, so a start over rows 3 to 4 puts data from row 5.
        for (CellRangeAddress rangeAddress : mergedRegions) {
            if (rangeAddress.containsRow(rowIndex) && rangeAddress.containsColumn(colIndex)) {
                if (findLast) {
                    return rangeAddress.getFirstRow();
                }
                return rangeAddress.getLastRow();
            }
        }
        return rowIndex;
    }

    /**
     * 去掉段头段尾查询字符串、去掉所有空格
     *
     * @param a
     * @param b
     * @return
     */
    private static boolean checkStringEquals(String a, String b) {
        // Both sides pass through BCMStringUtil.remove and then lose all whitespace, so "Sub
        // total" and "Subtotal" compare equal.
        return BCMStringUtil.remove(a).replaceAll("\\s*", "").equals(BCMStringUtil.remove(b).replaceAll("\\s*", ""));
    }

    /**
     * Blank cells are ignored, any non-string cell makes the row non-empty, and strings count as
     * empty after trimming and removing ideographic spaces.
     */
    private static boolean isEmptyRow(org.apache.poi.ss.usermodel.Row row) {
        for (org.apache.poi.ss.usermodel.Cell cell : row) {
            if (cell.getCellType() == CellType.BLANK || cell.getCellType() == CellType._NONE) {
                continue;
            }
            if (cell.getCellType() != CellType.STRING) {
                return false;
            }
            String cellValue = cell.getStringCellValue().trim().replaceAll("　", "");
            if (StringUtils.isNotEmpty(cellValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 填充excel中的单个数据
     *
     * @param sheet
     * @param entry
     * @param oneRptData
     * @param rowNum
     * @param lastMappingRow
     * @param pre
     * @param rowindex
     * @param tempNumber
     * @param ctx
     */
    private static void setSingleCellValue(Sheet sheet, Map.Entry<String, Object> entry, Map<String, Object> oneRptData,
                                           Integer rowNum, Recorder<Integer> lastMappingRow, String pre, int rowindex, String tempNumber,
                                           ExcelRptImportContext ctx) {
        // 取cell的起始位置
        Object[] cellInfo;
        // The mapping value is a List or a String array whose first element, "row#col", is the
        // mapped cell.
        if (entry.getValue() instanceof List) {
            cellInfo = ((List<Object>) entry.getValue()).toArray();
        } else {
            cellInfo = (String[]) entry.getValue();
        }
        String[] location = cellInfo[0].toString().split("#");
        String key = entry.getKey();
        Object value;
        if (rowNum == -1) {
            // 固定坐标读取Cell的值
            value = getCellValue(sheet, Integer.parseInt(location[0]), Integer.parseInt(location[1]));
        } else {
            // 表格映射记录的行与导入指定范围内的相对位置
            if (pre.startsWith(G_PRE)) {
                // 只有g区域才移动
                rowNum += Integer.parseInt(location[0]) - lastMappingRow.getRecord();
            } else if (pre.startsWith(F_PRE) || pre.startsWith(T_PRE)) {
                lastMappingRow.setRecord(Integer.parseInt(location[0]));
                // Floating and extension keys move by the row index within the range: key 5#3 at
                // rowindex 2 becomes 7#3.
                key = (Integer.parseInt(key.split(KEY_SPLIT)[0]) + rowindex) + KEY_SPLIT + key.split(KEY_SPLIT)[1];
            }
            // For floating and extension areas rowNum is the sheet row being read; for fixed areas
            // it has just been shifted.
            value = getCellValue(sheet, rowNum, Integer.parseInt(location[1]));
        }
        if (value != null) {
            oneRptData.put(key, value);
            // cell2cell keeps the 1-based sheet cell for error messages: row 21, column 2 becomes
            // 22#3 under template number plus key plus area key.
            ctx.getCell2cell().put(tempNumber + key + pre, (rowNum + 1) + "#" + (Integer.parseInt(location[1]) + 1));
        }
    }

    /**
     * 取Cell对应的值：字符
     *
     * @param sheet
     * @param row
     * @param col
     * @return
     */
    private static String getCellValue(Sheet sheet, int row, int col) {
        // A missing row or cell returns null, unlike a blank cell, which returns an empty string,
        // and null values are not stored.
        if (sheet.getRow(row) == null || sheet.getRow(row).getCell(col) == null) {
            return null;
        }
        return getCellValueByCell((CellBase) sheet.getRow(row).getCell(col));
    }

    /**
     * 获取EXCEL的值
     *
     * @param cell
     * @return
     */
    public static String getCellValueByCell(CellBase cell) {
        // Cells whose text is blank give an empty string; otherwise the result depends on the cell
        // type.
        if (cell == null || "".equals(cell.toString().trim())) {
            return "";
        }
        String cellValue = "";
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case STRING: // 文本
                cellValue = cell.getStringCellValue();
                break;
            case NUMERIC: // 数字、日期
                // These format codes pick the pattern: 20 and 32 time only, 14, 31, 57 and 58 date
                // only, any other date format date and time.
                short format = cell.getCellStyle().getDataFormat();
                if (DateUtil.isCellDateFormatted(cell)) {
                    SimpleDateFormat sdf = null;
                    // 时分
                    if (format == 20 || format == 32) {
                        sdf = new SimpleDateFormat("HH:mm");
                    } else if (format == 14 || format == 31 || format == 57 || format == 58) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                    } else { // 日期
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    try {
                        cellValue = sdf.format(cell.getDateCellValue());
                    } catch (Exception e) {
                        throw new KDBizException("exception on get date data !".concat(e.toString()));
                    }
                } else {
                    // 解决CELL的 科学计数法问题
                    BigDecimal bd = new BigDecimal(String.valueOf(cell.getNumericCellValue()));
                    cellValue = bd.toPlainString();
                }
                break;
            case BOOLEAN: // 布尔
                cellValue = cell.getBooleanCellValue() + "";
                break;
            case BLANK: // 空值
                cellValue = "";
                break;
            case FORMULA: // 公式
                CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (CellType.NUMERIC == cachedFormulaResultType) {
                    // Formula results are read from the cached value; a numeric one is kept in
                    // Double form, e.g. 5.0, and any other cached type gives an empty string.
                    cellValue = String.valueOf(cell.getNumericCellValue());
                } else if (CellType.STRING == cachedFormulaResultType) {
                    cellValue = cell.getStringCellValue();
                }
                break;
            case ERROR: // 故障
                cellValue = "ERROR VALUE";
                break;
            default:
                cellValue = "UNKNOW VALUE";
                break;
        }
        return cellValue;
    }

    /**
     * 获取数据单位
     */
    private static int getDataUnit(int rptdataunit, ImportDataUnitEnum dataUnitEnum) {
        // The DEFUALT import unit means no scaling; otherwise the template's unit applies, so unit
        // 4 multiplies values by 10000.
        return dataUnitEnum == ImportDataUnitEnum.DEFUALT ? 0 : rptdataunit;
    }

    /**
     * 日志记录
     */
    private static void writeLog(ExcelRptImportContext ctx, Map<String, Object> failRpt, Map<Long, String> successRpt,
                                 Map<String, String> warnRpt) {
        // Writes one log record per import: failures with no successes mark it failed, failures
        // with successes give a partial message, anything else gives success. Lock warnings are
        // appended, and the time spent runs from the context start time.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", ctx.getModel().p1); // 模型
        dyObj.set("fy", ctx.getYear().p1); // 财年
        dyObj.set("period", ctx.getPeriod().p1); // 期间
        dyObj.set("scenario", ctx.getScene().p1); // 场景
        dyObj.set("currency", ctx.getSelectCurrecny().p1); // 币种
        dyObj.set("org", ctx.getOrg().p1); // 组织
        dyObj.set("scheme", ctx.getScheme()); // 方案
        dyObj.set("dimmembers", ""); // 维度成员
        dyObj.set("datafrom", null); // 来源操作记录
        // Enum-range messages sit in failRpt, so an import where every template saved can still be
        // logged as partial.
        if (failRpt.size() > 0 && successRpt.size() == 0) {
            dyObj.set("error", String.format(ResManager.loadKDString("导入失败，详情：%s。","ExcelRptImportHandler_6", FI_BCM_FORMPLUGIN, new Object[0]),  JSON.toJSONString(failRpt)));
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
        } else if (failRpt.size() > 0 && successRpt.size() > 0) {
            dyObj.set("error", String.format(ResManager.loadKDString("部分导入成功，编码如下：%1$s。部分导入失败，详情：%2$s。","ExcelRptImportHandler_7", FI_BCM_FORMPLUGIN, new Object[0]),  String.join(",", successRpt.values()), String.join(",", JSON.toJSONString(failRpt))));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        } else {
            dyObj.set("error", String.format(ResManager.loadKDString("导入成功，编码如下：%s。","ExcelRptImportHandler_8", FI_BCM_FORMPLUGIN, new Object[0]),  String.join(",", successRpt.values())));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        }
        if (warnRpt.size() > 0) {
            String error = dyObj.getString("error");
            Map<String, Map<String, List<String>>> msgMap = IntegrationUtil.getMsgMap(warnRpt);
            error += String.format(ResManager.loadKDString("以下成员因锁定未成功入库：%1$s。","ExcelRptImportHandler_31", FI_BCM_FORMPLUGIN, new Object[0]), JSONObject.toJSONString(msgMap));
            dyObj.set("error", error);
        }
        dyObj.set("collector", ctx.getUserId());
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", null);
        Long spend = new Date().getTime() - ctx.getStartTime();
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());
        OperateOption op = OperateOption.create();
        // The record is saved without updating its modify date.
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.save(new DynamicObject[]{dyObj}, op);
    }

    /**
     * 浮动模板判断
     *
     * @param sheet
     * @param templateModelMap
     * @return
     */
    private static boolean isFloatTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
        // Only the DYNA type counts as floating; FIX and any other type give false.
        int type = templateModelMap.get(sheet.getSheetName()).getTemplateType();
        if (TemplateTypeEnum.FIX.getType() == type) {
            return false;
        } else if (TemplateTypeEnum.DYNA.getType() == type) {
            return true;
        }
        return false;
    }

    /**
     * 根据报表方案获取表格映射对应的模板信息
     *
     * @param ctx
     * @return
     */
    private static Map<String, TemplateModel> getTemplateModels(ExcelRptImportContext ctx) {
        // Collects the workbook's sheet names, finds effective, mapped sheet mappings of the
        // scheme for those names, and keeps only the template version valid for the year and
        // period. It returns sheet name to template and puts template number to template into the
        // context; no match stops the import.
        Map<String, TemplateModel> templateModelMap = new HashMap<>();
        Map<String, TemplateModel> templateModelMap4CTX = new HashMap<>();
        Set<String> sheetNames = new HashSet<>(ctx.getBook().getNumberOfSheets());
        Iterator<Sheet> it = ctx.getBook().sheetIterator();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            sheetNames.add(sheet.getSheetName());
        }
        QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
        qfSheet.add("sheetname", "in", sheetNames);
        qfSheet.add("mappingstatus", "=", "1");
        qfSheet.add("effectstatus", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname,template,template.number", qfSheet.toArray());
        Set<Long> templateIds = dyns.stream().map(temp -> temp.getLong("template")).collect(Collectors.toSet());
        Long modelId = ctx.getModel().p1;
        Long yearId = ctx.getYear().p1;
        Long periodId = ctx.getPeriod().p1;
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
        // The same builder gains the version filter, so the second query keeps every earlier
        // condition.
        qfSheet.add("template", "in", id2Right.values());
        dyns = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname,template,template.number", qfSheet.toArray());
        dyns.forEach(dyn -> {
            TemplateModel tmplModel = TemplateServiceHelper.getTemplateModelById(dyn.getLong("template"));
            templateModelMap.put(dyn.getString("sheetname"), tmplModel);
            templateModelMap4CTX.put(dyn.getString("template.number"), tmplModel);
        });
        if (templateModelMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有符合要求的表格映射。","ExcelRptImportHandler_9", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        ctx.setTemplateModelMap(templateModelMap4CTX);
        return templateModelMap;
    }

    /**
     * 获取表格映射中的mappingJson
     */
    private static Map<String, Object> getSheetMappingJsonByScheme(ExcelRptImportContext ctx) {
        // Same version filtering without sheet names; returns sheet name to its stored mapping
        // JSON string for doloadData to parse.
        QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
        qfSheet.add("mappingstatus", "=", "1");
        qfSheet.add("effectstatus", "=", "1");
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template",
                qfSheet.toArray());
        Set<Long> templateIds = dyns.stream().map(temp -> temp.getLong("template")).collect(Collectors.toSet());
        Long modelId = ctx.getModel().p1;
        Long yearId = ctx.getYear().p1;
        Long periodId = ctx.getPeriod().p1;
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
        qfSheet.add("template", "in", id2Right.values());
        dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template",
                qfSheet.toArray());
        Map<Long, String> sheetMapping = dyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("sheetname")));
        QFBuilder qfCell = new QFBuilder("sheetmappingid", "in", sheetMapping.keySet());
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
                qfCell.toArray());
        Map<String, Object> result = new HashMap<>(datas.size());
        datas.forEach(data -> result.put(sheetMapping.get(data.getLong("sheetmappingid")), data.get("mappingjson")));
        return result;
    }

    private static Map<String, String> getFilterView(ExcelRptImportContext ctx, TemplateModel template, boolean isExtend) {
        Map<String, String> filterView = new HashMap<>(16);
        // Viewpoint members come first; page dimensions then take the import's scenario, year,
        // period, currency and organisation, Process EIRpt or CSTE and AuditTrail EntityInput; any
        // other page dimension is null.
        for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
            filterView.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }
        for (PageDimensionEntry v : template.getPageDimensionEntries()) {
            String dim = v.getDimension().getNumber();
            String member = null;
            if (PresetConstant.SCENE_DIM.equals(dim)) {
                member = ctx.getScene().p2;
            } else if (PresetConstant.FY_DIM.equals(dim)) {
                member = ctx.getYear().p2;
            } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                member = ctx.getPeriod().p2;
            } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                member = ctx.getCurrency().p2;
            } else if (PresetConstant.ENTITY_DIM.equals(dim)) {
                member = ctx.getOrg().p2;
            } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                member = ctx.getOrg().p3 ? "EIRpt" : "CSTE";
            } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim)) {
                member = "EntityInput";
            }
            filterView.put(dim, member);
        }
        // Scheme defaults override everything above for this template.
        if (ctx.getDefaultMembers() != null) {
            Map<String, String> defaultMembers = ctx.getDefaultMembers().get(template.getNumber());
            defaultMembers.forEach(filterView::put);
        }
        // 过程维仅保留ERAdj、RAdj，其余按组织取EIRpt或CSTE
        Set<String> pro = new HashSet<>();
        pro.add("ERAdj");
        pro.add("RAdj");
        // Process keeps ERAdj or RAdj; any other value is replaced by EIRpt or CSTE according to
        // p3 of the organisation.
        if (!pro.contains(filterView.get(PresetConstant.PROCESS_DIM))) {
            filterView.put(PresetConstant.PROCESS_DIM, ctx.getOrg().p3 ? "EIRpt" : "CSTE");
        }

        String curStr = filterView.get(PresetConstant.CURRENCY_DIM);
        // DC or EC is replaced by the organisation's real currency number for the year and period.
        if ("DC".equals(curStr) || "EC".equals(curStr)) {
            Pair<Long, String> realCurrency = IntegrationUtil.getRealCurrency(ctx.getOrg().p1, ctx.getYear().p1, ctx.getPeriod().p1, ctx.getModel().p1);
            filterView.put(PresetConstant.CURRENCY_DIM, realCurrency.p2);
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder xtendSb = new StringBuilder();
        filterView.forEach((k, v1) -> {
            if (v1 == null) {
                if (isExtend && (PresetConstant.CURRENCY_DIM.equals(k) || PresetConstant.PROCESS_DIM.equals(k)
                        || PresetConstant.AUDITTRIAL_DIM.equals(k))) {
                    xtendSb.append(k).append(";");
                }
                sb.append(k).append(";");
            }
        });
        // Extension imports need only Currency, Process and AuditTrail; save-by-dimension
        // templates need every collected dimension to have a member.
        if (isExtend) {
            if (xtendSb.length() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s维度缺少指定值", "ExcelRptImportHandler_10",
                        "fi-bcm-formplugin", new Object[0]), xtendSb));
            }
        } else if (template.isSaveByDim() && sb.length() > 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s维度缺少指定值", "ExcelRptImportHandler_10", "fi-bcm-formplugin", new Object[0]), sb));
        }
        return filterView;
    }

    /**
     * For each template of the scheme's effective mappings, after version resolution, maps
     * page-dimension number to the member chosen in the scheme; a template with no selections gets
     * an empty map.
     */
    private static Map<String, Map<String, String>> getTemplateDimMap(ExcelRptImportContext ctx) {
        Map<String, Map<String, String>> templateDim = new HashMap<>(16);
        Long scheme = ctx.getScheme();
        QFilter schemeQF = scheme != null ? new QFilter("scheme", "=", scheme) : null;
        QFilter effectstatusQF = new QFilter("effectstatus", "=", "1");
        DynamicObjectCollection isSheetMapObjs = QueryServiceHelper.query("bcm_issheetmapping",
                "id, template.id,template.number", new QFilter[]{schemeQF, effectstatusQF});
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            templateIds.add(sheetMapObj.getLong("template.id"));
        }
        Long modelId = ctx.getModel().p1;
        Long yearId = ctx.getYear().p1;
        Long periodId = ctx.getPeriod().p1;
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
        QFilter templateQF = new QFilter("template", "in", id2Right.values());
        DynamicObjectCollection pageDims = QueryServiceHelper.query("bcm_isspagedimselect",
                "id, dimension,dimension.number, memnumber, template.id", new QFilter[]{schemeQF, templateQF});
        isSheetMapObjs = QueryServiceHelper.query("bcm_issheetmapping",
                "id, template.id,template.number", new QFilter[]{schemeQF, templateQF});
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            Map<String, String> dimMem = new HashMap<>(16);
            for (DynamicObject pageDim : pageDims) {
                long templateId = pageDim.getLong("template.id");
                if (templateId == sheetMapObj.getLong("template.id")) {
                    dimMem.put(pageDim.getString("dimension.number"), pageDim.getString("memnumber"));
                }
            }
            templateDim.put(sheetMapObj.getString("template.number"), dimMem);
        }

        return templateDim;
    }

    /**
     * 批量更新报表记录的状态和数据
     *
     * @param ctx
     * @param templateIds
     * @param noDimRptDataModels
     */
    private static List<Long> batchSaveNewReportRecords(ExcelRptImportContext ctx, Set<Long> templateIds, Map<Long, String> noDimRptDataModels) {
        // Unweave templates first get new records in WEAVING status and are then treated like
        // weaving ones. Weaving and returned records of the organisation, year, period and
        // currency get the importing user, the current time, WEAVING status, the data and a
        // template snapshot; the saved record ids are returned.
        Map<String, List<Long>> groupWeave = getUnweaveRpt(ctx, templateIds);
        if (!groupWeave.get("unweave").isEmpty()) {
            ReportRecordUtil.batchSaveNewReportRecords(groupWeave.get("unweave"), ctx.getModel().p1, ctx.getCurrency().p1, ctx.getOrg().p1,
                    ctx.getScene().p1, ctx.getYear().p1, ctx.getPeriod().p1,
                    ReportStatusEnum.WEAVING, false, ctx.getUserId());
            groupWeave.get("weaving").addAll(groupWeave.get("unweave"));
        }
        List<Long> reportIds = new ArrayList<>(10);
        Date now = TimeServiceHelper.now();
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // 更新报表内容
        if (!groupWeave.get("weaving").isEmpty()) {
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            qf.add("entity", "=", ctx.getOrg().p1);
            qf.add("fyear", "=", ctx.getYear().p1);
            qf.add("period", "=", ctx.getPeriod().p1);
            qf.add("currency", "=", ctx.getCurrency().p1);
            qf.add("template", "in", groupWeave.get("weaving"));
            DynamicObject[] weavingRecords = BusinessDataServiceHelper.load(
                    "bcm_reportentity", "id,template.id,modifier,modifytime,reportstatus,data,spreadjson",
                    qf.toArray());
            for (DynamicObject d : weavingRecords) {
                d.set("modifier", ctx.getUserId());
                d.set("modifytime", now);
                d.set("reportstatus", ReportStatusEnum.WEAVING.status());
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(d.getLong("template.id"));
                String spreadJson = templateModel.getRptSpreadJson();
                // Templates not saved by dimension store the spread JSON filled by
                // analysisFixSaveNotByDim; the others store the template's report data.
                if (noDimRptDataModels.get(d.getLong("template.id")) != null) {
                    // 不按维度保存的报表数据
                    d.set("data", noDimRptDataModels.get(d.getLong("template.id")));
                } else {
                    d.set("data", templateModel.getRptData());
                }
                // 模板快照记录
                d.set("spreadjson", spreadJson);
                reportIds.add(d.getLong("id"));
            }
            SaveServiceHelper.update(weavingRecords, op);
        }
        return reportIds;
    }

    /**
     * LABEL and DYNAMIC members never store data; a non-leaf outside the Entity dimension stores
     * only with type STORAGE, while an Entity parent passes unless it is a label or dynamic
     * member.
     */
    private static boolean checkCanSave(IDNumberTreeNode node, String dim) {
        if (node.getStorageType() == StorageTypeEnum.LABEL || node.getStorageType() == StorageTypeEnum.DYNAMIC) {
            return false;
        }
        if (!PresetConstant.ENTITY_DIM.equals(dim) && !node.isLeaf() && node.getStorageType() != StorageTypeEnum.STORAGE) {
            return false;
        }
        return true;

    }

    /**
     * 初始化接口参数
     *
     * @param ctx
     * @return
     */
    private static BizRuleExecParam initParam(ExcelRptImportContext ctx) {
        // Rule parameters carry the id and number of the organisation, year, period, currency and
        // scenario, the same slice for the before and after runs.
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModel().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, ctx.getOrg().p1,
                ctx.getOrg().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getYear().p1,
                ctx.getYear().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().p1,
                ctx.getPeriod().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p1,
                ctx.getCurrency().p2);
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScene().p1,
                ctx.getScene().p2);
        return p;
    }


}
