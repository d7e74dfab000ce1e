/*
 * Imports linkage mapping records in two stages. beforeImportData validates one record's data map:
 * header, entry rows, effective dates, applicable entities and scenarios. While it validates, it
 * swaps the JSON member references in the entry rows for loaded DynamicObjects and fills the
 * modelId, effectivedate, applyEntityList and scenarioList fields. importData then picks add,
 * replace or replace-or-add from the import type. It looks up or deletes any record with the same
 * model and number, builds a new record from the mutated data map and those fields, and saves it
 * in a transaction. Because of this shared instance state, validation must run on the same data
 * before importData.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * The public fields carry state from validation to import for the record being processed. Each
 * check method resets its own list at the start, so a new validation replaces the previous
 * record's results.
 */
public class LinkageMappingImport implements IImportPlugin {
    public static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    public static final String NUMBER = "number";
    public static final String MODEL = "model";
    public static final String ACCOUNT = "account";
    public static final String MY_COMPANY = "mycompany";
    public static Log log = LogFactory.getLog(LinkageMappingImport.class);

    /**
     * Rows built by checkeffectivedate, each holding applytype, yearscope and the optional loaded
     * year and period; buildEffectiveData copies them into the "effective" entries.
     */
    public List<Map<String, Object>> effectivedate;
    /**
     * Rows built by checkScenarios, each with seq, isexcept, a scenario member reference and
     * scenarioscope; buildApply copies each key straight onto a "scenarios" entry.
     */
    public List<Map<String, Object>> scenarioList;
    /**
     * Rows built by checkApplyEntity, holding either an entity member reference or a property and
     * property-value pair; buildApply copies them onto "applyentity" entries only when the list is
     * non-empty.
     */
    public List<Map<String, Object>> applyEntityList;
    /**
     * Target entity used for the duplicate query, the delete and the new record.
     */
    public String entityName = "bcm_linkagemapping";
    /**
     * Stays 0 until invalidate resolves the model. Every later member query, getUniqueFilters and
     * buildDyn read it, so validation must run first.
     */
    public Long modelId = 0L;

    /**
     * 导入前校验
     *
     * @return false：数据校验错误 true：数据校验没有错误
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // Any exception thrown while validating becomes one log entry plus a false result.
        // Examples are a failed cast of an unexpected JSON value or an out-of-range split index.
        // The row is rejected rather than the import being aborted.
        try {
            return invalidate(data, importlogs);
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(printError(e)));
            return false;
        }
    }

    /**
     * 打印异常信息
     */
    public String printError(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    /**
     * 导入校验
     */
    public boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // Each check adds exactly one log entry and returns false at the first failure, so a
        // rejected row gets one message. A row that passes has its data map mutated in place:
        // template, account and the other dimension fields now hold DynamicObjects or null. These
        // are what buildEntryentityData later reads.
        String number = (String) data.get(NUMBER);
        String name = (String) data.get("name");

        //名称或编码不能为空
        if (invalidateData(importlogs, e -> StringUtils.isBlank(number) || StringUtils.isBlank(name),
                ResManager.loadKDString("名称或编码不能为空。", "LinkageMappingImport_1", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }

        //校验编码与名称长度是否超过50
        if (invalidateData(importlogs,
                e -> checkStrLenth(number, 50) || checkStrLenth(name, 50),
                ResManager.loadKDString("名称或编码不能超过50个字符。", "LinkageMappingImport_2", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }

        //校验编码是否不规范
        if (invalidateData(importlogs, e -> !BCMNumberRule.checkNumber(number),
                ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，" +
                    "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "LinkageMappingImport_3", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }

        // The model must be a non-empty JSON object before getModelData reads its shownumber;
        // getModelData would fail on null.
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        if (invalidateData(importlogs, e -> (modelJson == null || modelJson.isEmpty()),
                ResManager.loadKDString("体系不能为空！","LinkageMappingImport_4", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }

        // The model is found by its shownumber. A number that matches no bcm_model row rejects the
        // record.
        DynamicObject model = getModelData(data);
        if (invalidateData(importlogs, e -> model == null,
                ResManager.loadKDString("系统中不存在导入的体系编码。", "LinkageMappingImport_5", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }
        // Stored on the instance so that the caches, member readers, getUniqueFilters and buildDyn
        // all work against this model.
        modelId = model == null ? 0 : model.getLong("id");

        //  ------------------  第一部分校验  --------------------
        // 数据被分为2组或2组以上
        List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");
        //规则1分组
        Set<Integer> groupNums = new HashSet<>(20);
        //分组权重合计
        Map<Integer, Integer> grpWeightMap = new HashMap<>();

        // Keyed by the row field name, such as "account" or "userdefined1". Each value maps member
        // number to loaded member. getCheckDimensionMemberCache fills a field's entry on its first
        // use from the numbers of all rows, so each dimension is queried once per record.
        Map<String, Map<String, DynamicObject>> checkDimensionMemberCache = new HashMap<>();// 维度成员校验缓存
        // The same entryentity object is read here as a JSONArray and above as a List. All rows'
        // template numbers are loaded in one query scoped to the model.
        Map<String, DynamicObject> tempCache = getCache("bcm_templateentity", (JSONArray) data.get("entryentity"), "template", modelId);

        // Each row's references are resolved and written back into the same row map.
        // buildEntryentityData relies on this, casting the stored values to DynamicObject.
        for (Map<String, Object> entryJson : entryentityJson) {
            if(invalidateData(importlogs, e -> (modelJson == null || modelJson.isEmpty()),
                    ResManager.loadKDString("组名应在1-10个字符以内","LinkageMappingImport_37", FI_BCM_FORMPLUGIN, new Object[0]))) {
                return false;
            }

            // A template is optional: a row without one stores null. A given template number must
            // exist and must not be in the read-only or no-permission set for the model.
            JSONObject templateJson = (JSONObject) entryJson.get("template");
            if (templateJson != null) {
                String tempnumber = templateJson.getString(NUMBER);
                DynamicObject template = tempCache.get(tempnumber);
                //模板的编码不存在
                if (invalidateData(importlogs, e -> template == null,
                        ResManager.loadKDString("模板的编码不存在。", "LinkageMappingImport_6", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }

                if (invalidateData(importlogs, e -> template != null && isNoPermTemplate(modelId, template.getLong("id")),
                        String.format(ResManager.loadKDString("模板编码（%s）为“无权”或“只读”状态，不可导入。", "LinkageMappingImport_7", FI_BCM_FORMPLUGIN, new Object[0]), tempnumber))) {
                    return false;
                }

                // Replaces the JSON reference with the loaded template so the entry row can take
                // the object directly.
                entryJson.put("template", template);
            } else {
                entryJson.put("template", null);
            }

            // Every row needs an account. A null result covers both a missing account field and a
            // number not found among the members loaded for the model.
            DynamicObject account = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, ACCOUNT, "Account");
            if (invalidateData(importlogs, e -> account == null,
                    ResManager.loadKDString("科目成员在系统中不存在", "LinkageMappingImport_38", FI_BCM_FORMPLUGIN, new Object[0]))) {
                return false;
            }
            entryJson.put(ACCOUNT, account);

            // Checked only when the model has a change type dimension. The member must then exist
            // and be a leaf, which is why buildEntryentityData can set its range to 10
            // unconditionally.
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                DynamicObject changeType = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "changetype", "ChangeType");
                if (invalidateData(importlogs, e -> changeType == null,
                        ResManager.loadKDString("变动类型成员的编码在系统中不存在。", "LinkageMappingImport_8", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }


                if (invalidateData(importlogs, e -> changeType != null && !changeType.getBoolean("isleaf"),
                        ResManager.loadKDString("变动类型成员必须是明细节点。", "LinkageMappingImport_9", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }

                entryJson.put("changetype", changeType);
            }

            // MyCompany is validated only if the model has that dimension. A blank member is
            // allowed and stored as null, so the entry gets no MyCompany value.
            boolean existDimension = MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), "MyCompany");
            if (existDimension) {
                if (!checkDimMemberEmpty(entryJson,"mycompany")) {
                    DynamicObject myCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, MY_COMPANY, "MyCompany");
                    if (invalidateData(importlogs, e -> myCompany == null,
                            ResManager.loadKDString("我方组织成员在系统中不存在", "LinkageMappingImport_10", FI_BCM_FORMPLUGIN, new Object[0]))) {
                        return false;
                    }
                    entryJson.put(MY_COMPANY, myCompany);
                } else {
                    entryJson.put(MY_COMPANY, null);
                }
            }

            // Intercompany is checked whatever dimensions the model has. It is optional, and its
            // lookup uses the dimension number "InternalCompany" after the rename in
            // getCheckDimensionMemberCache.
            if (!checkDimMemberEmpty(entryJson,"intercompany")) {
                DynamicObject icCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "intercompany", "InternalCompany");
                if (invalidateData(importlogs, e -> icCompany == null,
                        ResManager.loadKDString("往来组织成员在系统中不存在", "LinkageMappingImport_11", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }
                entryJson.put("intercompany", icCompany);
            } else {
                entryJson.put("intercompany", null);
            }

            // The audit trail is optional. A leaf member whose datasource is report entry, table
            // adjustment or automatic calculation is rejected. A non-leaf member passes whatever
            // its datasource.
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                if (!checkDimMemberEmpty(entryJson,"audittrial")) {
                    DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "audittrial", "AuditTrail");
                    if (invalidateData(importlogs, e -> att == null,
                            ResManager.loadKDString("审计线索成员在系统中不存在", "LinkageMappingImport_12", FI_BCM_FORMPLUGIN, new Object[0]))) {
                        return false;
                    }

                    if (invalidateData(importlogs, e -> att != null && att.getBoolean("isleaf")
                                    && (DataSourceEnum.REPORTENTRY.getCode() == att.getInt("datasource")
                                    || DataSourceEnum.TABLEADJUSTMENT.getCode() == att.getInt("datasource")
                                    || DataSourceEnum.AUTOMATICCALCULATION.getCode() == att.getInt("datasource")),
                            ResManager.loadKDString("审计线索成员不符合分录调整的审计线索要求", "LinkageMappingImport_13", FI_BCM_FORMPLUGIN, new Object[0]))) {
                        return false;
                    }
                    entryJson.put("audittrial", att);
                } else {
                    entryJson.put("audittrial", null);
                }
            }

            // The row field for the rule dimension is the constant lowercased with Locale.ENGLISH,
            // so the key does not depend on the server's default locale.
            boolean existRuleDimension = MemberReader.isExistDimension(MemberReader.findModelNumberById(modelId), PresetConstant.RULE_DIM);
            if (existRuleDimension) {
                if (!checkDimMemberEmpty(entryJson,PresetConstant.RULE_DIM.toLowerCase(Locale.ENGLISH))) {
                    DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, PresetConstant.RULE_DIM.toLowerCase(Locale.ENGLISH), PresetConstant.RULE_DIM);
                    if (invalidateData(importlogs, e -> att == null,
                            ResManager.loadKDString("准则成员在系统中不存在", "LinkageMappingImport_35", FI_BCM_FORMPLUGIN, new Object[0]))) {
                        return false;
                    }
                    entryJson.put(PresetConstant.RULE_DIM.toLowerCase(Locale.ENGLISH), att);
                } else {
                    entryJson.put(PresetConstant.RULE_DIM.toLowerCase(Locale.ENGLISH), null);
                }
            }

            // 校验自定义维度成员
            Map<String, String> dimensionMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
            // The counter pairs row fields with dimensions in the key order of the user-defined
            // dimension map: the first key is checked through "userdefined1", the second through
            // "userdefined2", and so on. buildEntryentityData reads at most six of these fields.
            int i = 1;
            for (String dimKey : dimensionMap.keySet()) {
                if (!checkDimMemberEmpty(entryJson,"userdefined" + i)) {
                    // dimKey limits the user-defined member query to that dimension's number, so
                    // equal member numbers in other user-defined dimensions are not picked up.
                    DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache,entryentityJson ,entryJson , "userdefined" + i, dimKey);
                    if (invalidateData(importlogs, e -> userdefine == null,
                            ResManager.loadKDString("自定义维度成员在系统中不存在", "LinkageMappingImport_14", FI_BCM_FORMPLUGIN, new Object[0]))) {
                        return false;
                    }
                    entryJson.put("userdefined" + i, userdefine);
                } else {
                    entryJson.put("userdefined" + i, null);
                }
                i++;
            }

            // getNumber yields null for a missing or non-integer value, so "a", "1.5", "0" and
            // "11" are all rejected; only 1 to 10 pass.
            Integer grpnum = getNumber(entryJson.get("groupnum"));
            if (invalidateData(importlogs, n -> grpnum == null || grpnum < 1 || grpnum > 10,
                    ResManager.loadKDString("分组编码不正确，编码只能是1-10的数字。", "LinkageMappingImport_15", FI_BCM_FORMPLUGIN, new Object[0]))) {
                return false;
            }

            // 10是名称长度最大值
            if (invalidateData(importlogs, n -> entryJson.get("groupname") != null && String.valueOf(entryJson.get("groupname")).length() > 10,
                    ResManager.loadKDString("分组名称不正确，名称长度不能超过10。", "LinkageMappingImport_42", FI_BCM_FORMPLUGIN, new Object[0]))) {
                return false;
            }

            Integer weight = getNumber(entryJson.get("weight"));
            String linkagetype = (String)entryJson.get("linkagetype");
            // 联动类型为3时，权重和影响不需要填写
            if ("3".equals(linkagetype)) {
                entryJson.put("weight", null);
                entryJson.put("operator", null);
            } else {
                // 数字的取值范围
                if (invalidateData(importlogs, n -> weight == null || weight < 1 || weight > 100,
                        ResManager.loadKDString("联动类型为“目标”,权重需要填写数值1-100", "LinkageMappingImport_39", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }
                if (invalidateData(importlogs, o -> ObjectUtils.isEmpty(entryJson.get("operator")),
                        ResManager.loadKDString("联动类型为“目标”,影响不能为空", "LinkageMappingImport_40", FI_BCM_FORMPLUGIN, new Object[0]))) {
                    return false;
                }
            }

            //分组权重累加
            grpWeightMap.compute(grpnum, (k, v) -> {
                // 只有当联动类型不为 3 时，才进行权重的累加操作
                if ("3".equals(linkagetype)) {
                    return v;
                }
                return v == null ? weight : weight + v;
            });

            //规则1引用
            groupNums.add(grpnum);
        }

        //规则1校验
        if (invalidateData(importlogs, e -> groupNums.size() < 2,
                ResManager.loadKDString("至少需要两组数据", "LinkageMappingImport_41", FI_BCM_FORMPLUGIN, new Object[0]))) {
            return false;
        }

        //  ------------------  第二部分校验  --------------------
        //  生效日期、适用组织、适用情景校验
        String msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;

        }
        String msgApplyEntity = checkApplyEntity(data);
        if (invalidateData(importlogs, e -> StringUtils.isNotEmpty(msgApplyEntity), msgApplyEntity)) {
            return false;
        }

        String msgScene = checkScenarios(data);
        if (invalidateData(importlogs, e -> StringUtils.isNotEmpty(msgScene), msgScene)) {
            return false;
        }

        // The cache is local to this call, so clearing it only drops the loaded members before the
        // method returns.
        checkDimensionMemberCache.clear();
        return true;
    }

    /**
     * Passes the message to the predicate, which the lambdas here ignore. When the predicate
     * returns true, meaning the data is invalid, the message is logged and true is returned. A
     * null predicate returns false and logs nothing.
     */
    public boolean invalidateData(List<ImportLogger.ImportLog> importlogs, Function<String, Boolean> invalidateFunc, String errorMsg) {
        boolean isSuccess = invalidateFunc != null && invalidateFunc.apply(errorMsg);
        if (isSuccess) {
            importlogs.add(new ImportLogger.ImportLog(errorMsg));
        }
        return isSuccess;
    }

    public boolean checkDimMemberEmpty(Map<String, Object> data, String dimensionNum) {
        // Casts the field to JSONObject, so it must be called before invalidate replaces that
        // field with a DynamicObject, as the loop does for each dimension.
        JSONObject scenJson = (JSONObject) data.get(dimensionNum);
        return scenJson == null || StringUtils.isBlank(scenJson.getString(NUMBER));
    }

    /**
     * 适用组织校验
     */
    public String checkApplyEntity(Map<String, Object> data) {
        // Applicable entities are optional: a missing or empty array returns "" and leaves an
        // empty list, so buildApply adds no entity rows.
        applyEntityList = new ArrayList<>(16);
        JSONArray entityJson = (JSONArray) data.get("applyentity");
        if (entityJson == null || entityJson.isEmpty()) {
            return "";
        }

        DynamicObjectCollection entityProperty = ApplyEntityHelper.getSysProperty(modelId, "Entity");
        // Duplicate property numbers keep the first object found; the value map below follows the
        // same rule.
        Map<String, DynamicObject> propertyMap = entityProperty.stream()
                .collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));

        DynamicObjectCollection entityPropertyValue = ApplyEntityHelper.getSysPropertyValue(modelId, "Entity");
        Map<String, DynamicObject> propertyValueMap = entityPropertyValue.stream()
                .collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));
        String modelNumber = MemberReader.findModelNumberById(modelId);
        int seq = 1;
        // Every row needs all three fields. The first incomplete or unknown row stops the check
        // with its message, and rows already added stay in the list.
        for (Object item : entityJson) {
            Object isexcept = ((JSONObject) item).get("entityisexcept");
            Object entitynum = ((JSONObject) item).get("entitynum");
            Object entityrange = ((JSONObject) item).get("entityrange");

            // 每行必须全部填写
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(entitynum) || ObjectUtils.isEmpty(entityrange)) {
                return ResManager.loadKDString("适用组织填写不完整。", "LinkageMappingImport_16", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            Map<String, Object> rowObj = new HashMap<>(16);
            rowObj.put("seq", seq++);
            rowObj.put("entityisexcept", isexcept);
            rowObj.put("entityrange", entityrange);
            //自定义属性
            if (entitynum.toString().contains(":")) {
                String[] split = entitynum.toString().split(":");
                DynamicObject property = propertyMap.get(split[0]);
                DynamicObject propertyValue = propertyValueMap.get(split[1]);
                if (propertyValue == null || property == null) {
                    return ResManager.loadKDString("适用组织的“自定义属性”的编码填写不正确。", "LinkageMappingImport_17", FI_BCM_FORMPLUGIN, new Object[0]);
                }

                // New objects with only the id set serve as references for the entry's base data
                // fields.
                DynamicObject propertyDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                propertyDyn.set("id", property.getLong("id"));
                rowObj.put("property", propertyDyn);

                DynamicObject propertyValueDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                propertyValueDyn.set("id", propertyValue.getLong("id"));
                rowObj.put("propertyvalue", propertyValueDyn);

                //组织
            } else {
                // Entity members are looked up by number within the model. Not finding one yields
                // the shared NotFoundTreeNode instance, compared here by identity.
                IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNumber, entitynum.toString());
                if (entityTreeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return ResManager.loadKDString("适用组织的“编码”填写不正确。", "LinkageMappingImport_18", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                DynamicObject entityDyn = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                entityDyn.set("id", entityTreeNode.getId());
                rowObj.put("entitymeb", entityDyn);
            }
            // The getter returns the list reset at the start of this call.
            getApplyEntityList().add(rowObj);
        }
        return "";
    }


    public String checkScenarios(Map<String, Object> data) {
        // Unlike applicable entities, at least one scenario row is required.
        scenarioList = new ArrayList<>(16);
        JSONArray scenariosJson = (JSONArray) data.get("scenarios");

        if (scenariosJson == null || scenariosJson.isEmpty()) {
            return ResManager.loadKDString("适用情景不能为空。", "LinkageMappingImport_19", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        int seq = 1;
        for (Object entryJson : scenariosJson) {
            Object isexcept = ((JSONObject) entryJson).get("isexcept");
            Object scenariomeb = ((JSONObject) entryJson).get("scenariomeb");
            Object scope = ((JSONObject) entryJson).get("scenarioscope");

            // 每行必须全部填写
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scenariomeb) || ObjectUtils.isEmpty(scope)) {
                return ResManager.loadKDString("适用情景填写不完整。", "LinkageMappingImport_20", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            // scenariomeb is read as a JSON object whose number must be non-blank and must match a
            // scenario member of the model.
            String sceneNum = ((JSONObject) scenariomeb).getString(NUMBER);

            if (StringUtils.isEmpty(sceneNum)) {
                return ResManager.loadKDString("适用情景填写不完整。", "LinkageMappingImport_20", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum);
            if (scene == IDNumberTreeNode.NotFoundTreeNode) {
                return ResManager.loadKDString("系统中不存在导入的情景编码。", "LinkageMappingImport_21", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            Map<String, Object> rowObj = new HashMap<>(16);
            // seq counts from 1 in input order and is copied straight onto the saved entry by
            // buildApply.
            rowObj.put("seq", seq);
            rowObj.put("isexcept", isexcept);
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            member.set("id", scene.getId());
            rowObj.put("scenariomeb", member);
            rowObj.put("scenarioscope", scope);
            seq++;
            getScenarioList().add(rowObj);
        }
        // The rows are built first, so the overlap check sees them in their saved form.
        return checkEffectiveScenario(getScenarioList()); // 排除、包含交集校验
    }

    /**
     * Expands each scenario row into concrete members with MembRangeItem and sorts them into an
     * include set or an exclude set of (id, number) pairs. The include set minus the exclude set
     * must be non-empty. Example: include A with its children {A, A1, A2} and exclude A1, leaving
     * {A, A2}, which passes. If the exclusions cover all of them, the message is returned.
     */
    public String checkEffectiveScenario(List<Map<String, Object>> settings) {
        if (settings.isEmpty()) {
            return "";
        }

        Map<String, Set<Pair<Long,String>>> membRangeItemCache = new HashMap<>(16);
        Set<Pair<Long,String>> applyScenarios = new HashSet<>(16);
        Set<Pair<Long,String>> noScenarios = new HashSet<>(16);

        settings.forEach(map -> {
            IDNumberTreeNode sceneTreeNode = MemberReader.findScenaMemberById(modelId, ((DynamicObject) map.get("scenariomeb")).getLong("id"));
            // A non-leaf member with scope RangeEnum.VALUE_10 adds nothing to either set.
            if (!sceneTreeNode.isLeaf() && Integer.parseInt(map.get("scenarioscope").toString()) == RangeEnum.VALUE_10.getValue()) {
                return;
            }
            MembRangeItem item = new MembRangeItem("bcm_scenemembertree", ((DynamicObject) map.get("scenariomeb")).getLong("id"), ((DynamicObject) map.get("scenariomeb")).getString(NUMBER), Integer.parseInt(map.get("scenarioscope").toString()), false, modelId);
            // Rows producing the same range key share one expansion through the cache, so a member
            // range is matched only once per call.
            String key = item.genKey("");
            Set<Pair<Long,String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                Set<Pair<Long,String>> numberSet = new HashSet<>(16);
                item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
                return numberSet;
            });
            // Only the APPLICABLE code counts as inclusion. Any other isexcept value puts the
            // members in the exclude set.
            if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(map.get("isexcept").toString())) {
                applyScenarios.addAll(nums);
            } else {
                noScenarios.addAll(nums);
            }
        });

        applyScenarios.removeAll(noScenarios);
        if (applyScenarios.isEmpty()) {
            return ResManager.loadKDString("“情景”解析后为空，请检查配置。", "LinkageMappingImport_22", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        return "";
    }

    /**
     * 将对象解析为整数，为空或解析失败时返回null
     */
    public Integer getNumber(Object obj) {
        // "12" gives 12, while "1.5", "abc" and null give null. Callers treat null as an invalid
        // value.
        Integer res = null;
        try {
            if (obj != null) {
                res = Integer.parseInt(obj.toString());
            }
        } catch (Exception e) {
            // 解析失败返回null
        }
        return res;
    }

    /**
     * 生效日期校验
     */
    public String checkeffectivedate(Map<String, Object> data) {
        // Effective dates are optional: a missing or empty array returns "" with an empty list.
        effectivedate = new ArrayList<>();
        JSONArray effectiveJson = (JSONArray) data.get("effective");

        if (effectiveJson == null || effectiveJson.size() <= 0) {
            return "";
        }

        //批量查询财年和期间成员
        Map<String, DynamicObject> effectiveyearCache = getCache("bcm_fymembertree", effectiveJson, "effectiveyear", modelId);
        Map<String, DynamicObject> effectiveperiodCache = getCache("bcm_periodmembertree",effectiveJson,"effectiveperiod", modelId);

        for (Object entryJson : effectiveJson) {
            Map<String, Object> effectivedateMap = new HashMap<>();
            Object applytype = ((JSONObject) entryJson).get("applytype");
            Object yearscope = ((JSONObject) entryJson).get("yearscope");

            // A row with neither applytype nor yearscope is skipped and not saved. A row with only
            // one of them is rejected below.
            if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                continue;
            }

            // 都为空时跳过；不都为空时必须全部填写
            if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                return ResManager.loadKDString("分组“名称”、“财年”范围不能为空。", "LinkageMappingImport_23", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            effectivedateMap.put("applytype", applytype);
            effectivedateMap.put("yearscope", yearscope);
            JSONObject yearJson = (JSONObject) ((JSONObject) (entryJson)).get("effectiveyear");
            JSONObject periodJson = (JSONObject) ((JSONObject) (entryJson)).get("effectiveperiod");

            DynamicObject year = null, period = null;
            // Year and period are each optional, but a number that is given must exist, and at
            // least one of the two must be present.
            if (yearJson != null) {
                year = effectiveyearCache.get(yearJson.getString(NUMBER));
                if (year == null) {
                    return ResManager.loadResFormat(ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_24", FI_BCM_FORMPLUGIN, new Object[0]),"LinkageMappingImport_24", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedateMap.put("effectiveyear", year);
            }
            if (periodJson != null) {
                period = effectiveperiodCache.get(periodJson.getString(NUMBER));
                if (period == null) {
                    return ResManager.loadResFormat(ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_25", FI_BCM_FORMPLUGIN, new Object[0]),"LinkageMappingImport_25", FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedateMap.put("effectiveperiod", period);
            }

            if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_26", FI_BCM_FORMPLUGIN, new Object[0]);
            }
            getEffectivedate().add(effectivedateMap);
        }
        return "";
    }

    /**
     * 校验维度成员是否存在
     */
    @Deprecated
    public DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        // Loads one member by model and number from the platform cache. It maps the row field
        // names "intercompany" and "audittrial" to their dimension numbers first, as
        // getCheckDimensionMemberCache does.
        JSONObject scenJson = (JSONObject) (data.get(dimensionnumber));
        if (scenJson == null || scenJson.isEmpty()) {
            return null;
        }
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
                break;
            default:
                break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);

        // User-defined members also need their dimension column.
        String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");

        return BusinessDataServiceHelper.loadSingleFromCache(
                entity, select, new QFilter("model", "=", modelId)
                        .and(NUMBER, "=", scenJson.get(NUMBER))
                        .toArray()
        );
    }

    /**
     * Returns the loaded member for one row's dimension field, or null when the field is missing
     * or its number is not found. The first call for a field queries members for the numbers of
     * all rows at once; later calls for that field only read the cache.
     */
    public DynamicObject getCheckDimensionMemberCache(Map<String, Map<String, DynamicObject>> checkDimensionMemberCache,
                                                      List<Map<String, Object>> entryentityJson, Map<String, Object> data,
                                                      String dimensionnumber, String dimKey) {
        if (!MapUtils.isNotEmpty(data) || data.get(dimensionnumber) == null) {
            return null;
        }
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        String key = scenJson.getString(NUMBER);

        // The cache is keyed by the original field name, which is checked before the rename below.
        if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
            Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
            return  dyMap.get(key);
        }

        Set numberSet = new HashSet();
        if (entryentityJson == null) {
            numberSet.add(key);
        } else {
            String finalDimensionnumber = dimensionnumber;
            // Rows that lack this dimension, or hold null for it, contribute a null number, so the
            // "in" set may hold null next to real numbers.
            numberSet = entryentityJson.stream().map(r -> r.get(finalDimensionnumber) instanceof JSONObject ? ((JSONObject) r.get(finalDimensionnumber)).get(NUMBER) : null).collect(Collectors.toSet());
        }

        // Keeps the field name as the cache key, because dimensionnumber is renamed next to find
        // the member entity.
        String dimenNumberKey = dimensionnumber;
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
                break;
            default:
                break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);

        // storagetype is always selected. Audit trail members also need datasource for the audit
        // trail check in invalidate, and user-defined ones need dimension for the display text.
        String select = "id,isleaf,name,number,storagetype" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");

        if ("bcm_audittrialmembertree".equalsIgnoreCase(entity)) {
            select += ",datasource";
        }

        // Members with shared storage are excluded for every dimension except entity. User-defined
        // members are further limited to the dimension given by dimKey.
        QFBuilder qb = new QFBuilder("model", "=", modelId).and(NUMBER, "in", numberSet);
        if (!"bcm_entitymembertree".equalsIgnoreCase(entity)) {
            qb.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
            if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
                qb.add("dimension.number", "=", dimKey);
            }
        }

        DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, qb.toArray());
        Map<String, DynamicObject> collect = new HashMap<>(dyArray.length);
        for (DynamicObject dy : dyArray) {
            // When several members share a number, the first one returned is kept.
            collect.computeIfAbsent(dy.getString(NUMBER), a ->dy);
        }
        // Stored even when empty, so later rows whose number was not found get null without
        // another query.
        checkDimensionMemberCache.put(dimenNumberKey, collect);
        return collect.get(key);
    }

    /**
     * 校验名称长度
     */
    public boolean checkStrLenth(String name, int length) {
        // Null counts as exceeding the limit; otherwise only a length strictly above the limit
        // fails.
        if (name == null) {
            return true;
        }
        int nameLen = name.length();
        return (nameLen > length);
    }


    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // "new" adds only when no record with this model and number exists. "override" only
        // replaces an existing one. "overridenew" replaces or adds. Any other value returns an
        // empty list and saves nothing, and a missing importtype makes the switch throw.
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return new ArrayList<Object>();
        }
    }


    public List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        // The duplicate check runs before the transaction opens. It uses the same model and number
        // filters as the delete.
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", getUniqueFilters(data));
        // On any exception the transaction is marked for rollback and the exception is rethrown,
        // so nothing from this record is saved.
        try (TXHandle tx = TX.required()) {
            try {
                if (temp == null || temp.isEmpty()) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                    if (newDyn != null) {
                        SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        // The id is read after save, so the returned list holds the stored
                        // record's id.
                        success.add(newDyn.get("id"));
                    }
                } else {
                    String msg = ResManager.loadKDString("编码存在重复，无法新增", "LinkageMappingImport_27", FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    public List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // The delete runs inside this transaction, so a failure while building or saving
                // also rolls back the removal of the old record.
                if (deleteRepeatData(data)) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    if (newDyn != null) {
                        SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        success.add(newDyn.get("id"));
                    }
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败。", "LinkageMappingImport_28", FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        return success;
    }

    public List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                // Whether a previous record was deleted only decides the isModify argument; a new
                // record is built and saved either way.
                boolean isModify = deleteRepeatData(data);
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                if (newDyn != null) {
                    SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(newDyn.get("id"));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }


    /**
     * Loads a single record only to test existence, then deletes every record matching model and
     * number.
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = this.getUniqueFilters(data);
        DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);

        if (createData != null) {
            //删除已存在的同编码数据
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        } else {
            return false;
        }
    }


    /**
     * A record is identified by model id plus number, so the same number may exist in other
     * models.
     */
    public QFilter[] getUniqueFilters(Map<String, Object> data) {
        //判断唯一性
        QFilter modelFilter = new QFilter(MODEL, "=", modelId);
        QFilter nameQf = new QFilter(NUMBER, "=", data.get(NUMBER));
        return new QFilter[]{modelFilter, nameQf};
    }

    public DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        Object name = data.get("name");
        // A localized name map is turned into a LocaleString, whose string form is stored trimmed;
        // a plain value is trimmed likewise.
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set(NUMBER, data.get(NUMBER));
        dyn.set(MODEL, modelId);
        // status defaults to 0 when absent.
        dyn.set("status", data.get("status") == null ? 0 : data.get("status"));
        dyn.set("description", data.get("description"));
        // Entries come from the mutated data map, then effective dates and applicable entities and
        // scenarios from the list fields filled during validation.
        dyn = buildEntryentityData(data, dyn, importlogs);
        if (dyn == null) {
            return dyn;
        }
        buildEffectiveData(data, dyn, importlogs);
        buildApply(data, dyn, importlogs);
        // Only modifier and modifytime are set, to the current user and the current time.
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 批量获取数据放到缓存中
     *
     * @param entityName     要查询实体编码
     * @param entryentityJson  分录json
     * @param entryKey       分录属性key
     * @param modelId        体系
     * @return dy缓存
     */
    public Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson,
                                               String entryKey, Long modelId) {
        // Collects the number of each row's entryKey object, skipping rows without one, then loads
        // all matching members in one query scoped by model. If no numbers are found, no query
        // runs and the map is empty. Duplicate numbers keep the first object.
        Map<String, DynamicObject> resultMap = new HashMap<>();
        Set<String> queryParam = new HashSet<>();
        for (Object entryJson : entryentityJson) {
            JSONObject dataJson = (JSONObject) (entryJson);
            JSONObject jsonObject = (JSONObject) dataJson.get(entryKey);
            if (jsonObject != null) {
                queryParam.add(jsonObject.getString(NUMBER));
            }
        }

        if (CollectionUtils.isNotEmpty(queryParam)) {
            QFilter q = new QFilter(NUMBER, "in", queryParam);
            QFilter f = new QFilter(MODEL, "=", modelId);
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "id,number", new QFilter[]{q, f});
            if (map != null) {
                map.values().forEach(r -> {
                    DynamicObject object = resultMap.computeIfAbsent(r.getString(NUMBER), a -> r);
                });
            }
        }
        return resultMap;
    }

    public boolean isNoPermTemplate(long modelId, long templateId) {
        // Read-only and no-permission template ids are cached per thread under a key that includes
        // the model id, so the permission lookup happens once per thread and model.
        Set<Long> templatePerm =(Set<Long>)ThreadCache.get("templatePerm" + modelId,() -> {
            return PermClassCache.getPermClassIds(modelId, "bcm_templateentity", new DataTypeEnum[]{DataTypeEnum.READ, DataTypeEnum.NO});
        });
        return templatePerm.contains(templateId);
    }

    public DynamicObject buildEntryentityData(Map<String, Object> data, DynamicObject dyn,
                                              List<ImportLogger.ImportLog> importlogs) {
        // Expects invalidate to have stored DynamicObjects in each row. The account cast and its
        // isleaf read assume every row passed validation.
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
        JSONArray entryentityJson = (JSONArray) (data.get("entryentity"));
        if (entryentityJson == null) {
            return dyn;
        }
        int seq = 1;
        for (Object entryJson : entryentityJson) {
            DynamicObject newEntryObj = entry.addNew();
            JSONObject dataJson = (JSONObject) (entryJson);
            List<String> dimShows = new ArrayList<>(10);
            newEntryObj.set("template", dataJson.get("template"));
            newEntryObj.set("groupnum", dataJson.get("groupnum"));
            newEntryObj.set("groupname", dataJson.get("groupname"));
            newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
            newEntryObj.set("weight", dataJson.getInteger("weight"));
            newEntryObj.set("operator", dataJson.get("operator"));
            // Overwritten below from the account's leaf flag.
            newEntryObj.set("accountrange", 10);
            String rangeText;
            String dimShow;

            DynamicObject account = (DynamicObject) (dataJson.get(ACCOUNT));
            // A leaf account gets range 10, a non-leaf one 90. The other ranged dimensions below
            // follow the same rule.
            newEntryObj.set("accountrange", account.getBoolean("isleaf") ? 10 : 90);
            newEntryObj.set(ACCOUNT, account);
            rangeText = getRangeText(account);
            // Display text has the form "【label！name】 ". A non-leaf member's name is put into the
            // "%s的所有下级明细成员" pattern from getRangeText, so an account named Cash shows as
            // "【科目！Cash】 " when it is a leaf.
            dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("科目", "LinkageMappingImport_29", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_29", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                    + (!rangeText.isEmpty() ? String.format(rangeText, account.get("name")) : account.get("name")) + "】 ";
            dimShows.add(dimShow);

            if (MemberReader.isExistChangeTypeDimension(modelId) &&
                    dataJson.get("changetype") instanceof DynamicObject) {
                // Range 10 matches the leaf-only rule that invalidate enforces for change type.
                newEntryObj.set("changetyperange", 10);
                DynamicObject changetype = (DynamicObject) (dataJson.get("changetype"));
                newEntryObj.set("changetype", changetype);
                rangeText = getRangeText(changetype);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("变动类型", "LinkageMappingImport_30", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_30", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                        + (!rangeText.isEmpty() ? String.format(rangeText, changetype.get("name")) : changetype.get("name")) + "】 ";
                dimShows.add(dimShow);
            }


            // A null MyCompany stored during validation is not a DynamicObject, so the entry keeps
            // no MyCompany value and no display part.
            if (!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY)) && dataJson.get(MY_COMPANY) instanceof DynamicObject) {
                DynamicObject mycompany = (DynamicObject) (dataJson.get(MY_COMPANY));
                newEntryObj.set(MY_COMPANY, mycompany);
                rangeText = getRangeText(mycompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("我方组织", "LinkageMappingImport_31", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_31", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                        + (!rangeText.isEmpty() ? String.format(rangeText, mycompany.get("name")) : mycompany.get("name")) + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("mycompanyrange", mycompany.getBoolean("isleaf") ? 10 : 90);
            }

            if (dataJson.get("intercompany") instanceof DynamicObject) {
                DynamicObject intercompany = (DynamicObject) (dataJson.get("intercompany"));
                newEntryObj.set("intercompany", intercompany);
                rangeText = getRangeText(intercompany);
                dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("往来组织", "LinkageMappingImport_32", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_32", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                        + (!rangeText.isEmpty() ? String.format(rangeText, intercompany.get("name")): intercompany.get("name")) + "】 ";
                dimShows.add(dimShow);
                newEntryObj.set("intercompanyrange", intercompany.getBoolean("isleaf") ? 10 : 90);
            }



            // The audit trail is set and shown, but no range field is written for it.
            if (dataJson.get("audittrial") instanceof DynamicObject) {
                DynamicObject att = (DynamicObject) (dataJson.get("audittrial"));
                if (att != null) {
                    newEntryObj.set("audittrial", att);
                    rangeText = getRangeText(att);
                    dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("审计线索", "LinkageMappingImport_33", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_33", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                            + (!rangeText.isEmpty() ? String.format(rangeText, att.get("name")) : att.get("name")) + "】 ";
                    dimShows.add(dimShow);
                }
            }

            // Reads the row field "multigaap" for the rule dimension member.
            if (dataJson.get("multigaap") instanceof DynamicObject) {
                DynamicObject att = (DynamicObject) (dataJson.get("multigaap"));
                if (att != null) {
                    newEntryObj.set("multigaap", att);
                    rangeText = getRangeText(att);
                    dimShow = "【" + ResManager.loadResFormat(ResManager.loadKDString("准则", "LinkageMappingImport_36", FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_36", FI_BCM_FORMPLUGIN, new Object[0]) + "！"
                            + (!rangeText.isEmpty() ? String.format(rangeText, att.get("name")) : att.get("name")) + "】 ";
                    dimShows.add(dimShow);
                }
            }

            // Checks fixed indices 1 to 6. Only fields that invalidate replaced with a member
            // contribute; null or absent ones are skipped.
            for (int i = 1; i <= 6; i++) {
                if (dataJson.get("userdefined" + i) instanceof DynamicObject) {
                    DynamicObject userdfine = (DynamicObject) (dataJson.get("userdefined" + i));
                    if (userdfine != null) {
                        rangeText = getRangeText(userdfine);
                        newEntryObj.set("userdefined" + i, userdfine);
                        newEntryObj.set("userdefinedrange" + i, userdfine.getBoolean("isleaf") ? 10 : 90);
                        // The label comes from "dimension.name", which relies on the dimension
                        // column selected for user-defined members.
                        dimShows.add("【" + userdfine.getString("dimension.name") + "！"
                                + (!rangeText.isEmpty() ? String.format(rangeText, userdfine.get("name")) : userdfine.get("name")) + "】 ");
                    }
                }
            }

            // Joins the parts in the fixed order account, change type, MyCompany, intercompany,
            // audit trail, rule, then user-defined.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dimShows.size(); i++) {
                if (!StringUtils.isBlank(dimShows.get(i))) {
                    sb.append(dimShows.get(i));
                }
            }
            newEntryObj.set("dimshow", sb.toString());
            // Entry seq counts from 1 in row order.
            newEntryObj.set("seq", seq++);
        }
        return dyn;
    }


    public String getRangeText(DynamicObject member) {
        // A leaf returns "", which callers take as meaning "show the plain name". A non-leaf
        // returns a pattern with one %s for the member name.
        boolean isleaf = member.getBoolean("isleaf");
        return isleaf ? "" : ResManager.loadKDString("%s的所有下级明细成员","LinkageMappingImport_34", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * 生效日期
     */
    public void buildEffectiveData(Map<String, Object> data, DynamicObject dyn,
                                   List<ImportLogger.ImportLog> importlogs) {
        // Copies each prepared effective row. yearscope falls back to 2 when empty, and year or
        // period may be null.
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");

        getEffectivedate().stream().forEach(p -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            DynamicObject year = (DynamicObject) p.get("effectiveyear");
            newEntryObj.set("effectiveyear", year);
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
            DynamicObject period = (DynamicObject) p.get("effectiveperiod");
            newEntryObj.set("effectiveperiod",  period);
        });
    }

    //适用组织+适用情景
    public void buildApply(Map<String, Object> data, DynamicObject dyn, List<ImportLogger.ImportLog> importlogs) {
        // Each prepared map key becomes a field name on the new entry, including seq. Scenario
        // rows are always copied because validation requires at least one.
        DynamicObjectCollection scenarios = dyn.getDynamicObjectCollection("scenarios");
        getScenarioList().forEach(map -> {
            DynamicObject rowObj = scenarios.addNew();
            map.entrySet().stream().forEach(entry -> {
                rowObj.set(entry.getKey(), entry.getValue()); });
        });
        if (getApplyEntityList() == null || getApplyEntityList().isEmpty()) {
            return;
        }
        DynamicObjectCollection applyEntity = dyn.getDynamicObjectCollection("applyentity");
        getApplyEntityList().forEach(map -> {
            DynamicObject rowObj = applyEntity.addNew();
            map.entrySet().stream().forEach(entry -> {
                rowObj.set(entry.getKey(), entry.getValue()); });
        });
    }

    public DynamicObject getModelData(Map<String, Object> data) {
        // Reads "shownumber" from the model JSON, which must be non-null; invalidate checks it
        // before calling.
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        String number = (String) modelJson.get("shownumber");
        QFilter numberFilter = new QFilter("shownumber", "=", number);

        // Only the id is loaded; the result is null when no model has that shownumber.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[]{numberFilter});
        if (model != null) {
            return model;
        } else {
            return null;
        }
    }

    /**
     * Returns the list built by the last checkeffectivedate call, or null before any validation.
     */
    public List<Map<String, Object>> getEffectivedate() {
        return effectivedate;
    }

    /**
     * Null until checkApplyEntity has run, which is why buildApply checks for null.
     */
    public List<Map<String, Object>> getApplyEntityList() {
        return applyEntityList;
    }

    /**
     * Null until checkScenarios has run, so buildApply needs validation to have run first.
     */
    public List<Map<String, Object>> getScenarioList() {
        return scenarioList;
    }
}
