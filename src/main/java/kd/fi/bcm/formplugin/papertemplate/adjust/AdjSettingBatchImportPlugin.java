/*
 * Imports adjustment-setting records ("bcm_adjsetting") that belong to one paper template, in
 * forced batches of up to 1000 rows. beforeSave runs initParam, which reads the model and template
 * ids from the parent form's page cache and loads the lookups that row checks use: user-defined
 * dimensions, allowed debit/credit fields, extension fields linked to dimensions, business types
 * and visible adjustment catalogs. save then passes each row through validateBillData,
 * buildDynInfo, buildDynEntry and setDimEntryValue, and each check either sets a field or returns
 * a failure pair. Rows that pass are saved together in one transaction and each saved record gets
 * an operation-log entry. existNumberSet and memberReaderCache belong to the plugin instance, so
 * both carry over from one batch to the next.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * 分录设置导入插件
 */
public class AdjSettingBatchImportPlugin extends BatchImportPlugin {

    private final static Log log = LogFactory.getLog(AdjSettingBatchImportPlugin.class);

    /**
     * Member number that skips the leaf and permission checks in both member paths; a node with
     * this number is stored as-is.
     */
    public static final String M_CUR = "$Cur";//当前成员
    /**
     * Balancing marker; initParam maps it to itself in fieldMap so it passes the debit/credit key
     * check, and buildDynEntry requires exactly one entry row to use it.
     */
    public static final String M_BTN = "Bn()";//平衡数
    /**
     * Stays 0 until initParam reads "KEY_MODEL_ID" from the parent page cache; every query and
     * permission check below is scoped by it.
     */
    private Long modelId = 0L;
    private String modelShowNum = "";
    /**
     * Read from the parent page cache key "templateid"; new records get it as "templateid", and
     * the duplicate-number lookup uses it.
     */
    private Long templateId = 0L;
    /**
     * Holds only id, number and versionnumber; save reads number and version from it for the log
     * text.
     */
    private DynamicObject template;
    /**
     * Extension-field number to extension-field id (as a string) for "default", "uncurrency" and
     * "currency" types, plus Bn() mapped to itself; a debit or credit number must be a key here,
     * and the mapped value is what gets stored.
     */
    private Map<String, String> fieldMap = new HashMap<>(16);
    /**
     * Business-type values a row may use; filled once by initParam and never cleared.
     */
    private List<String> businessTypeList = new ArrayList<>(16);
    // 允许导入的抵销过程编码
    private List<String> processNumList = Arrays.asList("ADJ", "CADJ", "CCADJ", "EJE", "EICA", "EOE", "EOther"
            , "EIT", "ECF");
    /**
     * fieldmapped to dimension number for non-system dimensions only; the key is the prefix of the
     * entry fields, so a key k reads "kclasstype" and "kdyn" from each entry row.
     */
    private Map<String, String> userDefineDimNumMap = new HashMap<>(16);
    /**
     * Keyed by "modelNumber#dimNumber#memberNumber"; not-found nodes are cached as well, so a
     * repeated bad number does not hit MemberReader again.
     */
    private Map<String, IDNumberTreeNode> memberReaderCache = new HashMap<>(16);
    /**
     * Numbers taken so far in this import, used to reject a number that appears twice in the file.
     */
    private Set<String> existNumberSet = new HashSet<>(16);
    /**
     * Catalog number to id, filled only with catalogs returned under the permission filter.
     */
    private Map<String, Long> adjustCatalogMap = new HashMap<>(16);
    /**
     * Lowercased dimension number to a map of extension-field number to id, for fields associated
     * with that dimension.
     */
    private Map<String, Map<String, Long>> extFieldLinkDimMap = new HashMap<>(16);

    /**
     * Each call to save gets at most this many rows.
     */
    @Override
    protected int getBatchImportSize() {
        return 1000;
    }

    /**
     * Always batch, even when the row count is small.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Keeps the framework's default import type; ImportHelper.getImportType reads the chosen type
     * from the context later.
     */
    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /*
     * 这里设置了编码作为唯一键
     */
    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * Only "keyfields" is locked, which keeps the "number" key from getDefaultKeyFields fixed.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("keyfields");
        return lockUIs;
    }

    /**
     * The lookups are loaded here so that save, which runs after this step, can check rows against
     * them.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        initParam();
    }

    /**
     * The import context exposes no view getter here, so the "view" field is read by reflection;
     * getDeclaredField looks only at the runtime class itself, so if that class does not declare
     * the field, NoSuchFieldException reaches the catch below.
     */
    private void initParam() {
        try {
            Class<? extends ImportContext> aClass = this.ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(this.ctx);
            // 模型ID
            if (null != formView) {
                IFormView parentView = formView.getParentView();
                if (null != parentView) {
                    // The model id is taken from the parent form's page cache, so the import must
                    // be opened from a form that has cached it.
                    this.modelId = LongUtil.toLong(parentView.getPageCache().get("KEY_MODEL_ID"));
                    // 模型显示编码
                    this.modelShowNum = MemberReader.findModelSNumberById(this.modelId);
                    // 自定义维度信息
                    DynamicObjectCollection dimDyns = QueryServiceHelper.query("bcm_dimension"
                            , "id,number,name,membermodel,issysdimension,fieldmapped,shortnumber,dseq"
                            , new QFilter("model", "=", this.modelId).toArray()
                            , "dseq");
                    // The query is ordered by dseq, but the HashMap does not keep that order, so
                    // buildDynEntry visits user-defined dimensions in hash order.
                    dimDyns.forEach(e -> {
                        if (!e.getBoolean("issysdimension")) {
                            userDefineDimNumMap.put(e.getString("fieldmapped")
                                    , e.getString("number"));
                        }
                    });

                    // 模板编码与版本号，用于写操作日志
                    this.templateId = LongUtil.toLong(parentView.getPageCache().get("templateid"));
                    // Loaded only for logging in save, which reads number and versionnumber from
                    // it.
                    this.template = QueryServiceHelper.queryOne("bcm_papertemplate"
                            , "id,number,versionnumber"
                            , new QFilter[]{new QFilter("id", "=", this.templateId)});
                    // “默认”、“货币”和“数值”类型的拓展字段
                    List<DynamicObject> dycAss = QueryServiceHelper.query("bcm_papertemplate"
                            , "id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype"
                            , new QFilter[]{new QFilter("model", "=", LongUtil.toLong(this.modelId)), new QFilter("id", "=", LongUtil.toLong(this.templateId))})
                            .stream()
                            .filter(e -> {
                                // Only these three data types can serve as debit or credit
                                // amounts; fields of any other type are left out of fieldMap.
                                String dataType = e.getString("papertemplatefield.extmodelfield.extfield.datatype");
                                return DataTypeEnum.DEFAULT.index.equals(dataType)
                                        || DataTypeEnum.UNCURRENCY.index.equals(dataType)
                                        || DataTypeEnum.CURRENCY.index.equals(dataType);
                            })
                            .collect(Collectors.toList());
                    // If two rows carry the same field number, the later put wins; the id is
                    // stored as its string form.
                    dycAss.forEach(e -> fieldMap.put(e.getString("papertemplatefield.extmodelfield.extfield.number")
                            , e.getString("papertemplatefield.extmodelfield.extfield.id")));
                    // 平衡数
                    fieldMap.put(M_BTN, M_BTN);
                    // 查询关联维度
                    QFilter qFilter = new QFilter("model", "=", this.modelId);
                    // Same model and template restriction as the previous query, this time
                    // selecting the associated dimension of each extension field.
                    qFilter.and("id", "=", LongUtil.toLong(this.templateId));
                    DynamicObjectCollection extfields = QueryServiceHelper.query("bcm_papertemplate"
                            , "id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number"
                            , new QFilter[]{qFilter});
                    if (null != extfields) {
                        // Rows with no associated dimension are dropped, and the rest are grouped
                        // by dimension number, so one dimension can link many extension fields.
                        Map<String, List<DynamicObject>> dimLinkMap = extfields.stream()
                                .filter(e -> e.getString("papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number") != null)
                                .collect(Collectors.groupingBy(e -> e.getString("papertemplatefield.extmodelfield.extfield.entryentityasso.assodim.number")));
                        for (Map.Entry<String, List<DynamicObject>> entry : dimLinkMap.entrySet()) {
                            String dimNumber = entry.getKey();
                            // 编码重复时保留第一条
                            Map<String, Long> fieldNumberIdMap = entry.getValue().stream()
                                    .collect(Collectors.toMap(k -> k.getString("papertemplatefield.extmodelfield.extfield.number")
                                            , v -> v.getLong("papertemplatefield.extmodelfield.extfield.id")
                                            , (v1, v2) -> v1));
                            // Lowercasing with Locale.ENGLISH matches both lookups: user
                            // dimensions lowercase their number, and setDimEntryValue lowercases
                            // the enum number, so "BCMEntity" and "bcmentity" reach the same
                            // entry.
                            extFieldLinkDimMap.put(dimNumber.toLowerCase(Locale.ENGLISH), fieldNumberIdMap);
                        }
                    }

                    // 模板上设置的业务类型范围
                    List<Object> enumScopList = (IntrTemplateHelper.getDimScope(this.templateId)
                            .getOrDefault("INTR_001", new IntrTplDimScope()))
                            .getEnumList();
                    // 业务类型字段的枚举值，有范围时只取范围内的
                    List<IntrField> intrFields = QueryIntrDataHelper
                            .queryExtFieldByNumbers(this.modelId, Sets.newHashSet("INTR_001"));
                    // With field values [A, B, C] and a template scope of [B], the list becomes
                    // [B]; with a null or empty scope it becomes [A, B, C]. The match uses equals
                    // on the raw values, and their toString form is what gets stored.
                    if (!intrFields.isEmpty()) {
                        List<Object> eunmList = intrFields.get(0).getEunmList();
                        if (null != eunmList && !eunmList.isEmpty()) {
                            eunmList.forEach(e -> {
                                if (null != enumScopList && !enumScopList.isEmpty()) {
                                    if (enumScopList.contains(e)) {
                                        this.businessTypeList.add(e.toString());
                                    }
                                } else {
                                    this.businessTypeList.add(e.toString());
                                }
                            });
                        }
                    }
                    // 分录分类
                    DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query("bcm_templatecatalog", "id,number",
                            new QFilter[]{AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(this.modelId)});
                    // A catalog the user cannot see is missing from this map, so buildDynInfo
                    // reports it as having no permission or not existing.
                    adjustCatalogs.forEach(d -> this.adjustCatalogMap.put(d.getString("number"),
                            d.getLong("id")));
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and stops the import, so no row is checked against
            // partly loaded parameters.
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("导入失败：%s"
                    , "CheckTmplBatchImportPlugin_6", "fi-bcm-formplugin", new Object[0])
                    , e.getMessage()));
        }
    }

    /**
     * Every row is checked, and a failing row does not stop the rows after it; only passing rows
     * are saved, and the returned flag is false if any row failed.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Decides below whether a matching existing record is required, rejected or optional.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        List<Map<String, Object>> datas = new ArrayList<>(16);
        // Starts true and is ANDed with each row's result, so one failure makes the whole result
        // unsuccessful.
        Boolean b = true;
        List<DynamicObject> needSaveData = new ArrayList<>(16);
        // One BillResult instance is refilled for every row, and toMap is taken right after it is
        // filled.
        BillResult item = new BillResult();
        int dataIndex = 0;
        for (ImportBillData rowdata : rowdatas) {
            Pair<Boolean, String> res = validateBillData(rowdata, importType, needSaveData);
            b = b && res.p1;
            item.setData(rowdata.getData());
            // The index counts from 0 within this batch's rowdatas.
            item.setIndex(dataIndex++);
            item.setSucess(res.p1);
            item.setMessage(res.p2);
            datas.add(item.toMap());
        }
        if (!needSaveData.isEmpty()) {
            // All passing records of the batch go to one save call; on any exception the
            // transaction is marked for rollback and the exception is rethrown, so no record of
            // the batch is saved and no log is written.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            // The version number is formatted to one decimal place with a "V" prefix, for example
            // 3 becomes "V3.0" and 2.25 becomes "V2.3".
            String versionNum = String.format("V%.1f", template.getBigDecimal("versionnumber").floatValue());
            String templateNum = template.getString("number");
            // One operation-log entry is written per saved record, naming the model display
            // number, template number, version and record number.
            needSaveData.forEach(e -> {
                String des = String.format(ResManager.loadKDString("体系\u201c%1$s\u201d内部交易模板\u201c%2$s\u201d版本号\u201c%3$s\u201d分录设置\u201c%4$s\u201d导出成功。"
                                , "CheckTmplBatchImportPlugin_64", "fi-bcm-formplugin", new Object[0])
                        , this.modelShowNum, templateNum, versionNum, e.getString("number"));
                OperationLogUtil.writeOperationLog(ResManager.loadKDString("导入"
                        , "DimMemberOperateTypeEnum_88", "fi-bcm-common", new Object[0]), des, 0L, "bcm_adjsetting");
            });
        }

        ApiResult result = new ApiResult();
        result.setSuccess(b);
        result.setData(datas);
        return result;
    }


    /**
     * Checks the number first, then looks for a stored record with the same model, template and
     * number to decide between a new object and the stored one. The chosen object is then filled
     * by buildDynInfo, and it is added to needSaveData only if every check passed.
     */
    private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType, List<DynamicObject> needSaveData) {
        JSONObject data = rowdata.getData();
        if (StringUtils.isEmpty(data.getString("number"))) {
            String msg = ResManager.loadKDString("模板编码不能为空。", "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else if (data.getString("number").length() > 30) {
            String msg = ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]", "CheckTmplBatchImportPlugin_33", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else if (!BCMNumberRule.checkNumber(data.getString("number"))) {
            String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // 此时已在当前上下文 体系模型 下
        DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_adjsetting", "id"
                , new QFilter[]{new QFilter("model", "=", this.modelId)
                        , new QFilter("templateid", "=", this.templateId)
                        , new QFilter("number", "=", data.get("number"))});
        // Creator and create time are set only on this fresh object; when the stored record is
        // loaded below, it replaces this one and keeps its own creator.
        DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
        newTmpl.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        newTmpl.set("createtime", TimeServiceHelper.now());

        // NEW rejects a number that already exists, OVERRIDE requires that it exists, and
        // OVERRIDENEW updates the stored record if there is one and otherwise creates a new one.
        if (ImportOperateType.NEW == importType) {
            if (null != sameNumTmpl) {
                String msg = ResManager.loadKDString("导入的模板编码已存在，新增数据失败。", "CheckTmplBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
        } else if (ImportOperateType.OVERRIDE == importType) {
            if (null == sameNumTmpl) {
                String msg = ResManager.loadKDString("导入的模板编码不存在，更新数据失败。", "CheckTmplBatchImportPlugin_48", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            } else {
                // Loads the full stored record so that buildDynInfo overwrites its fields and
                // replaces its entries.
                newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_adjsetting");
            }
        } else if (ImportOperateType.OVERRIDENEW == importType) {
            if (null != sameNumTmpl) {
                newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_adjsetting");
            }
        }
        Pair<Boolean, String> buildRes;
        try {
            // A KDBizException keeps its own message; any other exception, for example a
            // ClassCastException from a malformed field, becomes a generic failure message and is
            // logged.
            buildRes = buildDynInfo(data, newTmpl);
        } catch (KDBizException e) {
            buildRes = Pair.onePair(false, e.getMessage());
        } catch (Exception e) {
            buildRes = Pair.onePair(false, String.format(ResManager.loadKDString("导入失败：%s"
                    , "CheckTmplBatchImportPlugin_6", "fi-bcm-formplugin", new Object[0])
                    , e));
            log.error(e.getCause());
        }

        // On failure the partly filled object is dropped, so the checks above may write into it
        // freely.
        if (buildRes.p1) {
            needSaveData.add(newTmpl);
        }
        return buildRes;
    }

    /**
     * Sets the header fields in a fixed order, returning at the first failed check, and then hands
     * off to buildDynEntry for the entry rows. The model number is resolved once here for the
     * process lookup.
     */
    private Pair<Boolean, String> buildDynInfo(JSONObject data, DynamicObject dyn) {
        String modelNumber = MemberReader.findModelNumberById(this.modelId);
        dyn.set("model", this.modelId);
        dyn.set("templateid", this.templateId);
        Object name = data.get("name");
        String nameStr = "";
        if (name == null) {
            String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // A multilingual value arrives as a map and is converted through LocaleString to a single
        // string; any other value is used through toString. Both forms are trimmed.
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        // The length is checked after trimming, so padding spaces do not count toward the
        // 50-character limit.
        if (nameStr.length() > 50) {
            String msg = ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]", "CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        if (nameStr.isEmpty()) {
            String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // A number joins existNumberSet once the name checks pass, even if a later check fails. If
        // rows 1 and 2 both use "a01" and row 1 fails on status, row 2 is still rejected as a
        // duplicate. The %S conversion prints the number upper-cased, as "A01".
        if (existNumberSet.contains(data.getString("number"))) {
            String msg = String.format(ResManager.loadKDString("导入文件里模板编码 %S 重复。"
                    , "CheckTmplBatchImportPlugin_43", "fi-bcm-formplugin", new Object[0])
                    , data.getString("number"));
            return Pair.onePair(false, msg);
        }
        dyn.set("name", nameStr);
        dyn.set("number", data.get("number"));
        this.existNumberSet.add(data.getString("number"));
        // Only the strings "0" and "1" are accepted; any other value, including "true", fails.
        String status = data.getString("status");
        if (StringUtils.isEmpty(status)) {
            String msg = ResManager.loadKDString("“状态”字段不能为空。"
                    , "AdjSettingBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else if (!"1".equals(status) && !"0".equals(status)) {
            String msg = ResManager.loadKDString("“状态”字段填写错误。"
                    , "AdjSettingBatchImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("status", status);
        // A missing businesstypenum gives null, which the list never contains, so the row fails.
        if (!this.businessTypeList.contains(data.getString("businesstypenum"))) {
            String msg = ResManager.loadKDString("“业务类型”字段填写错误。", "AdjSettingBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("businesstype", data.getString("businesstypenum"));
        // The process is expected to be a map holding "number"; a value of any other shape throws
        // on the cast and is turned into a generic failure by validateBillData.
        Object process = data.get("process");
        if (process == null) {
            String msg = ResManager.loadKDString("抵销“过程”不能为空。"
                    , "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        String processNum = ((Map<String, String>) process).get("number");
        if (StringUtils.isEmpty(processNum)) {
            String msg = ResManager.loadKDString("抵销“过程”不能为空。"
                    , "AdjSettingBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // The number must be in the fixed allow-list and also resolve to a leaf of the model's
        // process tree.
        if (!this.processNumList.contains(processNum)) {
            String msg = ResManager.loadKDString("抵销过程“编码”填写不正确。"
                    , "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNumber, processNum);
        if (processNode == IDNumberTreeNode.NotFoundTreeNode || !processNode.isLeaf()) {
            String msg = ResManager.loadKDString("抵销过程“编码”填写不正确。"
                    , "AdjSettingBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // 校验过程权限
        if (hasPerm("Process", processNode.getId())) {
            dyn.set("process", processNode.getId());
        } else {
            String msg = String.format(ResManager.loadKDString("当前用户对过程“%s”无权。"
                    , "AdjSettingBatchImportPlugin_17", "fi-bcm-formplugin", new Object[0])
                    , processNum);
            return Pair.onePair(false, msg);
        }

        // The adjustment catalog is optional: a missing object or an empty number leaves the field
        // untouched, while a number that is given must be in adjustCatalogMap.
        JSONObject adjustcatalogJson = (JSONObject) data.get("adjustcatalog");
        if (null != adjustcatalogJson && adjustcatalogJson.containsKey("number")
                && StringUtils.isNotEmpty(adjustcatalogJson.getString("number"))) {
            Long adjustCatalogId = this.adjustCatalogMap.get(adjustcatalogJson.getString("number"));
            if (adjustCatalogId == null) {
                String msg = ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            dyn.set("adjustcatalog", adjustCatalogId);
        }

        // Only the strings "0", "1" and "2" are accepted, and the original value is stored.
        if (StringUtils.isEmpty(data.getString("islinkage"))) {
            String msg = ResManager.loadKDString("是否联动不能为空。"
                    , "CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else if ("0".equals(data.getString("islinkage"))
                || "1".equals(data.getString("islinkage"))
                || "2".equals(data.getString("islinkage"))) {
            dyn.set("islinkage", data.get("islinkage"));
        } else {
            String msg = ResManager.loadKDString("系统中不存在导入的联动方式。"
                    , "CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        // Any non-empty value is stored as-is; no list of allowed values is checked.
        if (StringUtils.isEmpty(data.getString("journaltype"))) {
            String msg = ResManager.loadKDString("分录类型不能为空。", "CheckTmplBatchImportPlugin_54", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else {
            dyn.set("journaltype", data.get("journaltype"));
        }

        // A non-null description must be a locale map, since it is cast to Map; the converted text
        // is trimmed and limited to 255 characters.
        String description = null == data.get("description")
                ? ""
                : LocaleString.fromMap((Map<String, String>) data.get("description")).toString().trim();
        if (description.length() > 255) {
            String msg = ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,255]"
                    , "CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("description", description);
        // The modifier and modify time are set on every path that reaches here, for both new and
        // loaded records.
        dyn.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());

        return buildDynEntry(data, dyn);
    }

    /**
     * 检查当前用户在当前模型下是否对维度成员有权限
     *
     * @param dimNumber 维度编码;如:BCMEntity
     * @param memberId  成员ID
     * @return true：有权限, false: 无权限
     */
    private boolean hasPerm(String dimNumber, Long memberId) {
        // Looks up the dimension id by number in this model and inverts hasNoPerm.
        PermissionService instance = PermissionServiceImpl.getInstance(this.modelId);
        Long dimId = MemberReader.getDimensionIdByNum(this.modelId, dimNumber);
        return !instance.hasNoPerm(dimId, memberId);
    }

    /**
     * Rebuilds the entry collection from the row's "entryentity" array, checking each entry row in
     * a fixed order and returning at the first failure. After the loop, exactly one entry row must
     * use Bn() as its debit or credit.
     */
    private Pair<Boolean, String> buildDynEntry(JSONObject data, DynamicObject dyn) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        // Clearing first makes an update replace all stored entry rows instead of appending to
        // them.
        entryentity.clear();
        // A missing or empty array fails; a value that is present but not an array throws on the
        // cast and is caught upstream.
        if (!data.containsKey("entryentity") || ((JSONArray) data.get("entryentity")).isEmpty()) {
            String msg = ResManager.loadKDString("请填写完整单据体信息。"
                    , "CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        JSONArray entryentityJsonArr = (JSONArray) data.get("entryentity");
        int seq = 0;
        int bnEntryCount = 0;
        for (Object rowObject : entryentityJsonArr) {
            JSONObject rowJSONObject = (JSONObject) rowObject;
            // The entry is added before it is checked; a failure leaves it half filled, but the
            // record is then not saved.
            DynamicObject newEntryObj = entryentity.addNew();
            seq++;
            // seq runs 1, 2, 3 in file order.
            newEntryObj.set("seq", seq);

            // Account is required for every model; the four dimensions below are checked only if
            // the model has them.
            Pair<Boolean, String> accountRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.ACCOUNT);
            if (!accountRes.p1) {
                return accountRes;
            }

            if (isExistDimension(DimTypesEnum.AUDITTRIAL.getNumber())) {
                Pair<Boolean, String> auditTrailRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.AUDITTRIAL);
                if (!auditTrailRes.p1) {
                    return auditTrailRes;
                }
            }
            if (isExistDimension(DimTypesEnum.CHANGETYPE.getNumber())) {
                Pair<Boolean, String> changeTypeRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.CHANGETYPE);
                if (!changeTypeRes.p1) {
                    return changeTypeRes;
                }
            }
            if (isExistDimension(DimTypesEnum.DATASORT.getNumber())) {
                Pair<Boolean, String> dsRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.DATASORT);
                if (!dsRes.p1) {
                    return dsRes;
                }
            }
            if (isExistDimension(DimTypesEnum.MULTIGAAP.getNumber())) {
                Pair<Boolean, String> muRes = setDimEntryValue(rowJSONObject, newEntryObj, DimTypesEnum.MULTIGAAP);
                if (!muRes.p1) {
                    return muRes;
                }
            }

            // 自定义维度
            for (Map.Entry<String, String> entry : userDefineDimNumMap.entrySet()) {
                // Every non-system dimension is required in every entry row, with a class type and
                // a member number under keys built from the fieldmapped value.
                String d = entry.getKey(); // 映射字段
                String dimNumber = entry.getValue();  // 维度编码
                // 基础资料类型
                String classType = rowJSONObject.getString(d + "classtype");
                if (StringUtils.isEmpty(classType)) {
                    String msg = String.format(ResManager.loadKDString("“%s”基础资料类型不能为空。"
                            , "AdjSettingBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]), d);
                    return Pair.onePair(false, msg);
                }
                newEntryObj.set(d + "classtype", classType);
                // The class type "bcm_structofextend" resolves the number as an extension field
                // linked to this dimension; any other non-empty class type resolves it as a
                // dimension member.
                boolean isExtendField = "bcm_structofextend".equals(classType);

                // 成员基础资料
                JSONObject dimJson = rowJSONObject.getJSONObject(d + "dyn");
                if (dimJson == null) {
                    String msg = String.format(ResManager.loadKDString("“%s”基础资料不能为空。"
                            , "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), d);
                    return Pair.onePair(false, msg);
                }
                String memNum = dimJson.getString("number");
                if (StringUtils.isEmpty(memNum)) {
                    String msg = String.format(ResManager.loadKDString("“%s”基础资料不能为空。"
                            , "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), d);
                    return Pair.onePair(false, msg);
                }
                if (isExtendField) {
                    // 取不到 表示该拓展字段没有关联该维度
                    Map<String, Long> numIdMap = this.extFieldLinkDimMap.get(dimNumber.toLowerCase(Locale.ENGLISH));
                    // A null map means no extension field of this template is associated with this
                    // dimension.
                    if (numIdMap == null) {
                        String msg = String.format(ResManager.loadKDString("拓展成员编码“%1$s”未关联“%2$s”维度。"
                                , "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]), memNum, d);
                        return Pair.onePair(false, msg);
                    }
                    // Field numbers are matched exactly; a missing id or an id of 0 is treated the
                    // same way.
                    Long extFieldId = numIdMap.get(memNum);
                    if (extFieldId == null || extFieldId == 0) {
                        String msg = String.format(ResManager.loadKDString("拓展成员编码“%1$s”未关联“%2$s”维度。"
                                , "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]), memNum, d);
                        return Pair.onePair(false, msg);
                    } else {
                        newEntryObj.set(d + "dyn", extFieldId);
                    }
                } else {
                    // An id of -1 marks a member number that is not found in this dimension.
                    IDNumberTreeNode memberNode = getMemberByNumCache(this.modelId, dimNumber, memNum);
                    if (memberNode.getId() == -1) {
                        String msg = String.format(ResManager.loadKDString("“%1$s”维度成员编码“%2$s”不存在。"
                                , "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]), d, memNum);
                        return Pair.onePair(false, msg);
                    } else if (M_CUR.equals(memberNode.getNumber())) {
                        // $Cur 直接取该成员
                        newEntryObj.set(d + "dyn", memberNode.getId());
                    } else {
                        // Apart from $Cur, only leaf members the user has permission on are
                        // accepted.
                        if (memberNode.isLeaf()) {
                            // 判断成员权限
                            if (!hasPerm(dimNumber, memberNode.getId())) {
                                String msg = String.format(ResManager.loadKDString("当前用户对“%1$s”维度成员编码“%2$s”无权。"
                                        , "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]), d, memNum);
                                return Pair.onePair(false, msg);
                            }
                            newEntryObj.set(d + "dyn", memberNode.getId());
                        } else {
                            String msg = String.format(ResManager.loadKDString("%s成员需为明细成员。"
                                    , "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]), d);
                            return Pair.onePair(false, msg);
                        }
                    }
                }
            }
            // 组织
            if (!"1".equals(rowJSONObject.getString("entity")) && !"2".equals(rowJSONObject.getString("entity"))) {
                // Only the strings "1" and "2" are accepted, and the string is stored.
                String msg = ResManager.loadKDString("“组织”填写不正确。", "AdjSettingBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            } else {
                newEntryObj.set("entity", rowJSONObject.getString("entity"));
            }

            if (isExistDimension(DimTypesEnum.MYCOMPANY.getNumber())) {
                // 我方组织
                if (!("1".equals(rowJSONObject.getString("mycompany"))
                        || ("2".equals(rowJSONObject.getString("mycompany")))
                        || ("3".equals(rowJSONObject.getString("mycompany"))))) {
                    // This check runs only when the model has the MYCOMPANY dimension; the allowed
                    // values are "1", "2" and "3".
                    String msg = ResManager.loadKDString("“我方组织”填写不正确。"
                            , "AdjSettingBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                } else {
                    newEntryObj.set("mycompany", rowJSONObject.getString("mycompany"));
                }
            }
            // 往来组织
            if (!("1".equals(rowJSONObject.getString("opcompany")) || ("2".equals(rowJSONObject.getString("opcompany"))) || ("0".equals(rowJSONObject.getString("opcompany"))))) {
                // The allowed values here are "0", "1" and "2", unlike the organization field
                // above, which has no "0".
                String msg = ResManager.loadKDString("“往来组织”填写不正确。"
                        , "AdjSettingBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            } else {
                newEntryObj.set("opcompany", rowJSONObject.getString("opcompany"));
            }

            // 借贷方金额
            if (StringUtils.isEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isEmpty(rowJSONObject.getString("creditnumber"))) {
                // An entry row must carry either a debit number or a credit number, never both and
                // never neither.
                String msg = ResManager.loadKDString("借方成员“编码”和贷方成员“编码”不能全为空。"
                        , "AdjSettingBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            } else if (StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber")) && StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))) {
                String msg = ResManager.loadKDString("借方成员编码和贷方成员编码不能同时填写值。"
                        , "AdjSettingBatchImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            if (StringUtils.isNotEmpty(rowJSONObject.getString("debitnumber"))) {
                // The number must be a fieldMap key; the stored debit is the mapped
                // extension-field id string, or "Bn()" itself.
                if (!this.fieldMap.containsKey(rowJSONObject.getString("debitnumber"))) {
                    String msg = ResManager.loadKDString("借方成员只能填写“默认”、“货币”和“数值”类型的拓展成员或平衡数Bn()。"
                            , "AdjSettingBatchImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                }
                newEntryObj.set("debit", this.fieldMap.get(rowJSONObject.getString("debitnumber")));
                if (M_BTN.equals(rowJSONObject.getString("debitnumber"))) {
                    bnEntryCount++;
                }
            } else if (StringUtils.isNotEmpty(rowJSONObject.getString("creditnumber"))) {
                // Works the same way as the debit branch, storing into "credit".
                if (!this.fieldMap.containsKey(rowJSONObject.getString("creditnumber"))) {
                    String msg = ResManager.loadKDString("贷方成员只能填写“默认”、“货币”和“数值”类型的拓展成员或平衡数Bn()。"
                            , "AdjSettingBatchImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                }
                newEntryObj.set("credit", this.fieldMap.get(rowJSONObject.getString("creditnumber")));
                if (M_BTN.equals(rowJSONObject.getString("creditnumber"))) {
                    bnEntryCount++;
                }
            }

            String entryDesc = rowJSONObject.getString("entrydescription");
            if (!StringUtils.isEmpty(entryDesc)) {
                // The limit is checked on the trimmed text, but the untrimmed text is stored.
                if (entryDesc.trim().length() > 2000) {
                    return Pair.onePair(false, ResManager.loadKDString("字段”摘要“输入长度应小于等于2000字符。"
                            , "AdjSettingBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]));
                } else {
                    newEntryObj.set("entrydescription", entryDesc);
                }
            }
        }

        // With three entry rows, Bn() on two of them gives 2 and Bn() on none gives 0; both fail,
        // and only exactly 1 passes.
        if (bnEntryCount != 1) {
            String msg = ResManager.loadKDString("请设置一行平衡数分录明细。"
                    , "AdjSettingBatchImportPlugin_21", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        return Pair.onePair(true, "");
    }

    // 科目、审计线索、变动类型、数据分类、多准则维度
    private Pair<Boolean, String> setDimEntryValue(JSONObject rowJSONObject, DynamicObject newEntryObj, DimTypesEnum dimTypesEnum) {
        // dimSign is the lowercased enum number. It prefixes the "classtype" and "dyn" keys and is
        // the key into extFieldLinkDimMap. The class type is written to the entry before the
        // member is checked.
        String dimSign = dimTypesEnum.getNumber().toLowerCase(Locale.ENGLISH);
        // 成员基础资料
        JSONObject dimJson = rowJSONObject.getJSONObject(dimSign + "dyn");
        // 基础资料类型
        String classType = rowJSONObject.getString(dimSign + "classtype");
        if (StringUtils.isEmpty(classType)) {
            String msg = String.format(ResManager.loadKDString("“%s”基础资料类型不能为空。"
                    , "AdjSettingBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName());
            return Pair.onePair(false, msg);
        }
        newEntryObj.set(dimSign + "classtype", classType);
        boolean isExtendField = "bcm_structofextend".equals(classType);

        if (dimJson == null) {
            String msg = String.format(ResManager.loadKDString("“%s”基础资料不能为空。"
                    , "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName());
            return Pair.onePair(false, msg);
        }
        String memNum = dimJson.getString("number");
        if (StringUtils.isEmpty(memNum)) {
            String msg = String.format(ResManager.loadKDString("“%s”基础资料不能为空。"
                    , "AdjSettingBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName());
            return Pair.onePair(false, msg);
        }
        if (isExtendField) {
            // The key is already lowercase, matching how initParam stored the linked dimensions.
            Map<String, Long> numIdMap = this.extFieldLinkDimMap.get(dimSign);
            // 取不到 表示该拓展字段没有关联该维度
            if (numIdMap == null) {
                String msg = String.format(ResManager.loadKDString("拓展成员编码“%1$s”未关联“%2$s”维度。"
                        , "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]), memNum, dimTypesEnum.getName());
                return Pair.onePair(false, msg);
            }
            Long extFieldId = numIdMap.get(memNum);
            if (extFieldId == null || extFieldId == 0) {
                String msg = String.format(ResManager.loadKDString("拓展成员编码“%1$s”未关联“%2$s”维度。"
                        , "AdjSettingBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]), memNum, dimTypesEnum.getName());
                return Pair.onePair(false, msg);
            } else {
                newEntryObj.set(dimSign + "dyn", extFieldId);
            }
        } else {
            // The uppercase-case enum number is passed for the member lookup, while dimSign is
            // used only for the row keys.
            IDNumberTreeNode memberNode = getMemberByNumCache(this.modelId, dimTypesEnum.getNumber(), memNum);
            if (memberNode.getId().longValue() == -1) {
                String msg = String.format(ResManager.loadKDString("“%1$s”维度成员编码“%2$s”不存在。"
                        , "AdjSettingBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName(), memNum);
                return Pair.onePair(false, msg);
            } else if (M_CUR.equals(memberNode.getNumber())) {
                // $Cur 直接取该成员
                newEntryObj.set(dimSign + "dyn", memberNode.getId());
            } else {
                if (DimTypesEnum.ACCOUNT == dimTypesEnum) {
                    // A missing offset property counts as enabled; only an explicit false rejects
                    // the account.
                    boolean isAccountOffset = memberNode.getProperty("accountpart.isaccountoffset") == null
                            || (boolean) memberNode.getProperty("accountpart.isaccountoffset");
                    // An account must be a leaf, have a storage type whose index is in the
                    // real-storage list, and allow offset; only then is permission checked.
                    if (memberNode.isLeaf() && StorageTypeEnum.getRealStorageEnumIndexs()
                            .contains(memberNode.getStorageType().getOIndex()) && isAccountOffset) {
                        // 判断成员权限
                        if (hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
                            newEntryObj.set(dimSign + "dyn", memberNode.getId());
                        } else {
                            String msg = String.format(ResManager.loadKDString("当前用户对“%1$s”维度成员编码“%2$s”无权。"
                                    , "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName(), memNum);
                            return Pair.onePair(false, msg);
                        }
                    } else {
                        String msg = ResManager.loadKDString("“科目”成员需为打开了抵销属性的“存储”或“不共享”的明细成员。"
                                , "AdjSettingBatchImportPlugin_6", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                }
                if (DimTypesEnum.AUDITTRIAL == dimTypesEnum) {
                    // An audit-trail member needs its "datasource" property equal to the string
                    // "3" and must be a leaf.
                    if ("3".equals(memberNode.getProperty("datasource")) && memberNode.isLeaf()) {
                        if (hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
                            newEntryObj.set(dimSign + "dyn", memberNode.getId());
                        } else {
                            String msg = String.format(ResManager.loadKDString("当前用户对“%1$s”维度成员编码“%2$s”无权。"
                                    , "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName(), memNum);
                            return Pair.onePair(false, msg);
                        }
                    } else {
                        String msg = ResManager.loadKDString("“审计线索”成员需为数据来源属性是“分录调整”的明细成员。"
                                , "AdjSettingBatchImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                }
                // These three dimensions need only a leaf member that the user has permission on.
                if (DimTypesEnum.CHANGETYPE == dimTypesEnum || DimTypesEnum.DATASORT == dimTypesEnum || DimTypesEnum.MULTIGAAP == dimTypesEnum) {
                    if (memberNode.isLeaf()) {
                        // 判断成员权限
                        if (hasPerm(dimTypesEnum.getNumber(), memberNode.getId())) {
                            newEntryObj.set(dimSign + "dyn", memberNode.getId());
                        } else {
                            String msg = String.format(ResManager.loadKDString("当前用户对“%1$s”维度成员编码“%2$s”无权。"
                                    , "AdjSettingBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName(), memNum);
                            return Pair.onePair(false, msg);
                        }
                    } else {
                        String msg = String.format(ResManager.loadKDString("%s成员需为明细成员。"
                                , "AdjSettingBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]), dimTypesEnum.getName());
                        return Pair.onePair(false, msg);
                    }
                }
            }
        }
        return Pair.onePair(true, "");
    }

    /**
     * The model number is resolved on every call, and the cache key joins model, dimension and
     * member numbers with "#", for example "M1#Account#1001".
     */
    private IDNumberTreeNode getMemberByNumCache(Long modelId, String dimNum, String memberNum) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String cacheKey = String.join("#", modelNum, dimNum, memberNum);
        IDNumberTreeNode node = memberReaderCache.get(cacheKey);
        if (node == null) {
            node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
            memberReaderCache.put(cacheKey, node);
        }
        return node;
    }

    /**
     * 检查当前维度是否存在
     *
     * @param dimNum 维度编码:如:BCMEntity
     * @return true：存在, false: 不存在
     */
    private boolean isExistDimension(String dimNum) {
        // Resolves the model number from modelId each time and asks MemberReader whether that
        // model has the dimension.
        return MemberReader.isExistDimension(MemberReader.findModelNumberById(this.modelId), dimNum);
    }

}
