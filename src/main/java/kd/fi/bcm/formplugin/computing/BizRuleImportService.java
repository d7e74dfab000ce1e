/*
 * Imports business rules into a model from an exported text file by cutting the file into per-rule
 * blocks, parsing and validating each block's header lines, and turning its body into either a
 * script rule or a configured rule whose logic entries are rebuilt into generated script. Process
 * allocations and template allocations are built alongside each rule into lists. All three kinds
 * of record are then written in one transaction, after the old rows chosen by the import mode are
 * deleted. The import type given to the constructor decides whether matching existing rules are
 * skipped, updated in place or replaced together with all others. Rule ids matched from the
 * database are gathered on the instance and feed both the skip decision and the delete filter.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionClear;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionCopy;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.business.dimension.helper.ImportJsonServiceHelper;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleImportTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * <h1> Important Notes</h1>
 * <li>1. Constructor build instance, call the importBizRule method to import the file </li>
 * <li>2: This is not a thread-safe method and can only be initiated by a thread each time </li>
 */
public class BizRuleImportService {
    private final WatchLogger log = BcmLogFactory.getWatchLogInstance(BizRuleImportService.class);
    /**
     * Used to lay out the comment header of generated config-rule scripts; the beginBatch/endBatch
     * wrapper uses a fixed \r\n instead.
     */
    private final String lineSp = System.lineSeparator();
    /**
     * Compared against the NEW and UPDATE codes; any other value falls through to the branch that
     * deletes every live rule of the model before saving.
     */
    private final String importType;
    /**
     * Ids of file rules whose RuleCode matches a live rule, appended by getRuleId; nothing here
     * clears it, so it reflects every block processed by this instance.
     */
    private final List<Long> updateBizRuleId = new ArrayList<>();

    public BizRuleImportService(String importType) {
        this.importType = importType;
    }

    /**
     * <h1>导入实现</h1>
     *
     * @param formView
     * @param url
     * @return null表示成功，否则返回错误信息
     */
    public String importBizRule(IFormView formView, String url) {
        String errMsg;
        // modelId is cast straight from the stored custom parameter, while userId is parsed from
        // the parameter's string form.
        long modelId = (long) formView.getFormShowParameter().getCustomParam("modelId");
        long userId = Long.parseLong(formView.getFormShowParameter().getCustomParam("userId").toString());

        errMsg = null;
        String json = ImportJsonServiceHelper.loadTextFileString(url);
        //将json字符串中所有换行符(\r\n、\n或者\n\r)换成操作系统的换行符
        json = json.replaceAll("\\r\\n|\\n|\\n\\r", System.lineSeparator());
        // Element 0 is whatever precedes the first attribute separator and is ignored; every later
        // element is one rule, header and body together, so a file with three rules yields four
        // elements.
        String[] data = json.split("//----------------------------规则属性定义----------------------------" + System.lineSeparator());
        //未匹配时按另一种分隔格式拆分
        if (data.length == 1) {
            data = json.split("//----------------------------规则脚本属性定义----------------------------" + System.lineSeparator());
        }
        // Fewer than two parts means neither separator occurred, so no rule can be read and
        // nothing is touched.
        if (data.length < 2) {
            errMsg = ResManager.loadKDString("文件格式有误。请参考导出的文件格式。", "BizRuleImportHelper_0", "fi-bcm-formplugin", new Object[0]);
        } else {
            try {
                // Sized by the number of rule blocks; the rule from block i is stored at index
                // i-1, and blocks skipped in NEW mode leave null slots that the save step filters
                // out.
                DynamicObject[] bizRuleArray = new DynamicObject[data.length - 1];
                List<DynamicObject> processList = new ArrayList<>(10);
                List<DynamicObject> locateSet = new ArrayList<>(10);
                List<String> ruleNumberList = new ArrayList<>(data.length - 1);

                // Must run before building, because besides the number-to-id map it puts the
                // model's live rule names into the thread cache that the NEW-mode name check
                // reads.
                Map<String, Long> existRuleMap = getExistRuleMap(modelId);
                buildAllBizRuleAndProcess(modelId, userId, data, bizRuleArray, processList, locateSet, existRuleMap, ruleNumberList);
                // Nothing is written until every block has been built and validated, so a bad
                // block anywhere aborts the import before any delete runs.
                saveRuleAndProcess(modelId, bizRuleArray, processList, locateSet, existRuleMap);
            } catch (Exception e) {
                // Any failure, whether parsing, validation or the save transaction, is logged and
                // returned as the message instead of being thrown.
                log.error(String.format(ResManager.loadKDString("导入业务规则异常：%s", "BizRuleImportHelper_22", "fi-bcm-formplugin", new Object[0]), e));
                errMsg = String.format(ResManager.loadKDString("规则导入失败异常：%s。", "BizRuleImportHelper_29", "fi-bcm-formplugin", new Object[0]), e.getMessage());
            }
            // Queued on another thread after every import that passed the format check, whether it
            // succeeded or failed; the method returns without waiting for it.
            ThreadPoolService.runRulesAsyncThread(() -> BizRuleUtil.updateBizRuleInternalId(null));
        }

        return errMsg;
    }

    /**
     * Maps each live rule's number to its id; if two rows share a number, the later one in the
     * query result wins. The names are stored in the thread cache under the model id as a side
     * effect.
     */
    private Map<String, Long> getExistRuleMap(long modelId) {
        DynamicObjectCollection allExistRuleArray = getAllBizRuleFromDB(modelId);
        Map<String, Long> existRuleMap = new HashMap<>(allExistRuleArray.size());
        List<String> existRuleNames = new ArrayList<>();
        for (DynamicObject rule : allExistRuleArray) {
            existRuleMap.put(rule.getString("number"), rule.getLong("id"));
            existRuleNames.add(rule.getString("name"));
        }
        ThreadCache.put(modelId, existRuleNames);

        return existRuleMap;
    }

    private DynamicObjectCollection getAllBizRuleFromDB(long modelId) {
        String selectField = "id,number,name";
        QFBuilder ruleBuilder = new QFBuilder();
        ruleBuilder.add("model", "=", modelId);
        // 待删除的旧数据不用检查是否存在，所以要排除
        ruleBuilder.add("deletestatus", "=", "0");
        return QueryServiceHelper.query("bcm_bizruleentity", selectField, ruleBuilder.toArray());
    }

    /**
     * Walks the rule blocks in file order, validating each header, resolving or generating its id
     * and filling the three output collections; the first problem throws and stops the whole
     * build. The process dimension, template lookups and process map are loaded once here and
     * shared by every block.
     */
    private void buildAllBizRuleAndProcess(long modelId, long userId, String[] data, DynamicObject[] bizRuleArray, List<DynamicObject> processList, List<DynamicObject> locateList, Map<String, Long> existRuleMap, List<String> ruleNumberList) {
        long processDimensionId = BizRuleUtil.getProcessDimensionId(modelId);
        Map<String, Long> templateNumberAndIdMap = BizRuleUtil.getAllTemplateNumberAndIdMap(modelId);
        Map<String, Long> invTemplateNumberAndIdMap = BizRuleUtil.getAllInvTemplateNumberAndIdMap(modelId);
        List<String> ruleNameList = new ArrayList<>(data.length - 1);
        // Only in NEW mode does the name list start with the names of the model's live rules, so
        // an imported name clashing with a stored one is rejected; in other modes it starts empty
        // and catches only duplicates within the file. The cached list itself is then appended to
        // by the name check.
        if (BizRuleImportTypeEnum.NEW.getCode().equals(importType) && ThreadCache.get(modelId) != null) {
            ruleNameList = (List<String>) ThreadCache.get(modelId);
        }
        Map<String, Long> processMap = getAllProcess(modelId);
        // Starts at 1 to skip the text before the first separator; i also becomes the rule's
        // executeseq, so the first rule in the file gets 1.
        for (int i = 1; i < data.length; i++) {
            String[] rule = data[i].split("//------------------------------规则内容------------------------------" + System.lineSeparator());
            if (rule.length == 1) {
                rule = data[i].split("//------------------------------规则脚本内容------------------------------" + System.lineSeparator());
            }
            // Exactly one content separator must appear; none, or a second one inside the body,
            // makes the block unreadable.
            if (rule.length != 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("脚本规则格式有误：%s。", "BizRuleImportHelper_1", "fi-bcm-formplugin", new Object[0]), data[i]));
            }

            // The capacity is only a hint; validation later requires at least nine distinct keys.
            Map<String, String> paramMap = new HashMap<>(8);
            // validate rule param, throw exception if param is invalid
            validateRuleParam(paramMap, rule[0]);

            //获取业务规则id，如存在，获取原id进行赋值
            long ruleId = getRuleId(existRuleMap, paramMap);
            //仅导入新数据，则忽略update数据
            if (!(BizRuleImportTypeEnum.NEW.getCode().equals(importType) && updateBizRuleId.contains(ruleId))) {
                // assemble biz rule
                buildBizRuleObject(ruleId, modelId, userId, ruleNumberList, paramMap, rule[1], i, bizRuleArray, ruleNameList);
                // Runs after the rule object is built, so a duplicate code or grammar error in a
                // block is reported before any process error for the same block.
                setProcessAndOrder(paramMap, paramMap.get("RuleCode"), processList, processDimensionId, processMap, ruleId, modelId);
                // 组装模版分配
                if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
                    //读取分配规则，具体到投资规则还是协同规则
                    boolean isInv = BizRuleExecuteTypeEnum.getEnumByShowNumber(paramMap.get("ExecuteType")) == BizRuleExecuteTypeEnum.EQUITY_ONLY;
                    // Only an ExecuteType mapping to EQUITY_ONLY uses the paper-template lookup
                    // and field; every other type resolves numbers against the ordinary template
                    // map.
                    setRuleTemplateAllocation(paramMap.get("Templates"), paramMap.get("TemplateAction"), isInv ? invTemplateNumberAndIdMap : templateNumberAndIdMap, locateList, ruleId, modelId, userId, isInv);
                }
            }
        }
    }

    /**
     * Pairs the i-th template number with the i-th action group; validateRuleParam has already
     * checked both lists have the same length. Numbers missing from the lookup or mapped to a
     * non-positive id are skipped without error. Action names are matched case-sensitively after
     * trimming: Templates "T1;T2" with TemplateAction "Save, Open;Open" gives T1 both flags true
     * and T2 only execwhenopen.
     */
    private void setRuleTemplateAllocation(String templates, String templateAction, Map<String, Long> templateNumberAndIdMap, List<DynamicObject> locateList, long ruleId, long modelId, long userId, boolean isInv) {
        String[] templateArray = templates.split(";");
        String[] templateActionArray = templateAction.split(";");
        for (int i = 0; i < templateArray.length; i++) {
            String tmpNumber = templateArray[i];
            Long tmpId = templateNumberAndIdMap.get(tmpNumber);
            if (tmpId != null && tmpId > 0) {
                String currentTmpAction = templateActionArray[i];
                //切割templateActionArray为Set
                Set<String> actionSet = new HashSet<>(16);
                if (StringUtils.isNotEmpty(currentTmpAction)) {
                    String[] split = currentTmpAction.split(",");
                    for (String action : split) {
                        actionSet.add(action.trim());
                    }
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
                dynamicObject.set("model", modelId);
                dynamicObject.set("creator", userId);
                dynamicObject.set("createdate", TimeServiceHelper.now());
                dynamicObject.set("modifier", userId);
                dynamicObject.set("modifydate", TimeServiceHelper.now());
                // Every imported allocation gets the same execseq.
                dynamicObject.set("execseq", "1");
                dynamicObject.set(isInv ? "papertemplate" : "template", tmpId);
                dynamicObject.set("bizrule", ruleId);
                dynamicObject.set("execwhensave", actionSet.contains("Save") ? Boolean.TRUE : Boolean.FALSE);
                dynamicObject.set("execwhenopen", actionSet.contains("Open") ? Boolean.TRUE : Boolean.FALSE);
                locateList.add(dynamicObject);
            }
        }
    }

    /**
     * If the rule already exists, return the original ruleId, otherwise generate a new one
     */
    private long getRuleId(Map<String, Long> existRuleMap, Map<String, String> paramMap) {
        // The key is the RuleCode from the file header; recording a matched id lets NEW mode skip
        // the rule and UPDATE mode limit its delete to it.
        Long ruleId = existRuleMap.get(paramMap.get("RuleCode"));
        if (ruleId != null) {
            updateBizRuleId.add(ruleId);
            return ruleId;
        } else {
            return GlobalIdUtil.genGlobalLongId();
        }
    }

    /**
     * Inside one required transaction, process allocations and template allocations are deleted
     * first, then the rules, and only afterwards are the new rows saved. When the model has no
     * live rules the whole delete step is skipped, including removal of rows marked deleted. Any
     * failure marks the transaction for rollback and is rethrown with the full stack text as its
     * message.
     */
    private void saveRuleAndProcess(long modelId, DynamicObject[] bizRuleArray, List<DynamicObject> processList, List<DynamicObject> locateList, Map<String, Long> existRuleMap) {
        //加入事务保证数据一致性
        try (TXHandle tx = TX.required()) {
            try {
                //如果存在原有的业务规则，先删除原有的业务规则和过程
                if (existRuleMap.size() > 0) {
                    QFilter modelFilter = new QFilter("model", "=", modelId);
                    // Rows tied to rules already flagged deleted are removed in every mode, on top
                    // of whatever the mode's id filter selects.
                    QFilter bizRuleFilter = getSingleFilter(existRuleMap, "bizrule").or("bizrule.deletestatus", "=", "1");
                    DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[]{modelFilter, bizRuleFilter});
                    DeleteServiceHelper.delete("bcm_brallocateentity", new QFilter[]{modelFilter, bizRuleFilter});

                    QFilter idFilter = getSingleFilter(existRuleMap, "id").or("deletestatus", "=", "1");
                    DeleteServiceHelper.delete("bcm_bizruleentity", new QFilter[]{modelFilter, idFilter});
                }

                //保存业务规则
                List<DynamicObject> list = new ArrayList<>();
                // Null slots come from blocks skipped in NEW mode.
                for (DynamicObject dynamicObject : bizRuleArray) {
                    if (dynamicObject != null) {
                        list.add(dynamicObject);
                    }
                }
                if (CollectionUtils.isNotEmpty(list)) {
                    // Rules are saved through BizRuleUtil.saveBizRules, separately from the two
                    // allocation lists saved directly below.
                    BizRuleUtil.saveBizRules(modelId, list.toArray(new DynamicObject[]{}));
                    // 清除模型的唯一标识缓存
                    BizRuleUtil.removeModelUniqueIdCache(modelId);
                }
                //保存规则过程
                if (CollectionUtils.isNotEmpty(processList)) {
                    // Each list holds objects of a single entity type, so the first element's type
                    // describes them all.
                    SaveServiceHelper.save(processList.get(0).getDataEntityType(), processList.toArray());
                }
                if (CollectionUtils.isNotEmpty(locateList)) {
                    SaveServiceHelper.save(locateList.get(0).getDataEntityType(), locateList.toArray());
                }
                // Runs inside the transaction after all saves, so a failure here also rolls them
                // back.
                BizRuleHelper.updateCalculateStatus(String.valueOf(modelId));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * Chooses which existing ids the delete step targets. UPDATE takes only the live rules matched
     * by RuleCode in this file, and NEW a constant comparison of 1 with 0, leaving the or-ed
     * deletestatus clause to decide. Any other import type takes every live rule: with live ids 10
     * and 11 and a file matching only 10, both are deleted and just the file's rules remain.
     */
    private QFilter getSingleFilter(Map<String, Long> existRuleMap, String propertyName) {
        if (BizRuleImportTypeEnum.UPDATE.getCode().equals(importType)) {
            return new QFilter(propertyName, "in", updateBizRuleId);
        } else {
            if (BizRuleImportTypeEnum.NEW.getCode().equals(importType)) {
                return new QFilter("1", "=", 0);
            } else {
                return new QFilter(propertyName, "in", existRuleMap.values());
            }
        }
    }

    /**
     * Validates one rule block and stores the finished rule at bizRuleArray[order - 1]. The code
     * and name checks record their value as soon as it passes, before the grammar check. That
     * check runs on the raw body for script and configured rules alike, and a non-empty result
     * throws.
     */
    private void buildBizRuleObject(long ruleId, long modelId, long userId, List<String> ruleNumberList, Map<String, String> paramMap, String ruleContent, int order, DynamicObject[] bizRuleArray, List<String> ruleNameList) {
        DynamicObject bizRule = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig");

        // 检查编码是否存重复 是否合法
        checkRuleCodeIsExit(ruleNumberList, paramMap);
        checkRuleLegal(paramMap.get("RuleCode"));
        // 检查名称是否存重复
        checkRuleNameIsExit(ruleNameList, paramMap);
        // 检查脚本是否合法
        String errMsg = BizRuleUtil.checkScriptGrammar(ruleContent);
        if (StringUtils.isEmpty(errMsg)) {
            //业务规则id
            bizRule.set("id", ruleId);
            //业务规则编码
            bizRule.set("number", paramMap.get("RuleCode"));
            //业务规则名称
            bizRule.set("name", paramMap.get("RuleName"));
            //规则执行顺序
            bizRule.set("executeseq", order);
            //说明
            bizRule.set("description", paramMap.get("Description"));
            // ExecuteType is resolved by its show number, here and again in the process builder;
            // the stored executetype is the enum's code.
            String code = BizRuleExecuteTypeEnum.getEnumByShowNumber(paramMap.get("ExecuteType")).getCode();
            // A rule counts as common only when Process is exactly None, ignoring case, and its
            // execute-type code is not in BizRuleConstant.EXECUTE_TYPE_CODES.
            boolean isCommon = "None".equalsIgnoreCase(paramMap.get("Process")) && !BizRuleConstant.EXECUTE_TYPE_CODES.contains(code);
            // 分配过程为None且非启动日志、合并规则，则视为公共规则
            bizRule.set("iscommon", isCommon);
            //删除状态
            bizRule.set("deletestatus", false);
            //业务规则状态
            bizRule.set("status", "Y".equalsIgnoreCase(paramMap.get("Status")) ? "1" : "2");
            //模型ID
            bizRule.set("model", modelId);
            //业务规则运行状态
            bizRule.set("runstatus", "3");
            //执行顺序
            bizRule.set("priority", 1);
            //创建人
            bizRule.set("creator", userId);
            //修改人
            bizRule.set("modifier", userId);
            //创建时间
            bizRule.set("createtime", TimeServiceHelper.now());
            //修改时间
            bizRule.set("modifytime", TimeServiceHelper.now());
            // 是否自动导入
            bizRule.set("defaultimport", "Y".equalsIgnoreCase(paramMap.get("AutoImported")));
            // A configured rule needs RuleType equal, after trimming, to the CONFIG description or
            // show number; a missing or different RuleType stores the body as a script.
            if (paramMap.get("RuleType") != null && isSpecificType(paramMap, BizRuleTypeEnum.CONFIG)) {
                List<BizRuleConfigImportAndExport> list = null;
                try {
                    // The body is read as a JSON array of logic entries. Any exception from here
                    // to the end of the block, such as a parse error or a non-numeric condition
                    // priority, discards the entries built so far and stores the raw body as a
                    // script rule instead.
                    list = JSON.parseObject(ruleContent, new TypeReference<List<BizRuleConfigImportAndExport>>() {
                    });
                    List<DynamicObject> entryentityList = new ArrayList<>(list.size());
                    for (BizRuleConfigImportAndExport importAndExport : list) {
                        String logicNumber = importAndExport.getLogicCode();
                        String logicName = importAndExport.getLogicName();
                        String logicLog = OutputLogEnum.getEnumByengDesc(importAndExport.getLogicTag()).getType();
                        DynamicObject dyo = new DynamicObject(bizRule.getDynamicObjectCollection("entryentity").getDynamicObjectType());
                        dyo.set("logic_number", logicNumber);
                        dyo.set("logic_name", logicName);
                        dyo.set("logic_log", logicLog);

                        // The condition and scope components are built once per entry; their
                        // string forms are stored, and the same objects are reused below to
                        // generate that entry's script.
                        BizRuleComponent bizRuleFunctionIfCondition = new BizRuleComponentIfCondition(getLogicConditionByStr(importAndExport.getCondition(), modelId));
                        dyo.set("logic_condition", bizRuleFunctionIfCondition.toString());
                        BizRuleComponent bizRuleFunctionScope = new BizRuleComponentScope(getScopeByStr(importAndExport.getInclude(), importAndExport.getExcept()), modelId);
                        dyo.set("logic_scope", bizRuleFunctionScope.toString());
                        // Single quotes in the expression become double quotes before it is stored
                        // or converted to JavaScript.
                        String logicExpression = importAndExport.getExps().replace("'", "\"");
                        dyo.set("logic_expression", logicExpression);
                        String importAndExportCopySource = importAndExport.getCopySource();
                        dyo.set("copysource", importAndExportCopySource);

                        // The logic type code picks the script generator; a code other than "1",
                        // "2" or "3" leaves logic_js unset for that entry.
                        String codeByType = BizRuleLogicTypeEnum.getCodeByType(importAndExport.getLogicType());
                        dyo.set("logic_type", codeByType);
                        switch (codeByType) {
                            case "1": {
                                // Code "1" wraps the expression and its converted JavaScript in a
                                // BizRuleFunctionV, which the Runs component combines with the
                                // entry's condition and scope.
                                BizRuleFunction bizRuleFunctionV = new BizRuleFunctionV(logicExpression, getLogicJsByExpression(logicExpression));
                                BizRuleComponent bizRuleFunctionRuns = new BizRuleFunctionRuns(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope, bizRuleFunctionV);
                                dyo.set("logic_js", bizRuleFunctionRuns.generateJsScript());
                                break;
                            }
                            case "2": {
                                // CopySource is a comma list of dimension@member pairs kept in
                                // file order; "Entity@E1,Account@A1" gives {Entity=E1,
                                // Account=A1}, and a piece without exactly one @ is dropped.
                                String[] split = importAndExportCopySource.split(",");
                                Map<String, String> dim2Member = new LinkedHashMap<>();
                                for (String dimAndMember : split) {
                                    String[] split1 = dimAndMember.split("@");
                                    if (split1.length == 2) {
                                        dim2Member.put(split1[0], split1[1]);
                                    }
                                }
                                BizRuleComponent copySource = new BizRuleComponentCopySource(dim2Member);
                                BizRuleComponent bizRuleFunctionCopy = new BizRuleFunctionCopy(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope, copySource);
                                dyo.set("logic_js", bizRuleFunctionCopy.generateJsScript());
                                break;
                            }
                            case "3": {
                                // The clear function needs only the entry's condition and scope,
                                // with no expression or copy source.
                                BizRuleFunctionClear bizRuleFunctionClear = new BizRuleFunctionClear(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope);
                                dyo.set("logic_js", bizRuleFunctionClear.generateJsScript());
                                break;
                            }
                            default:
                                break;
                        }
                        // Computed from the entry after its other fields, including logic_js, have
                        // been set.
                        dyo.set("logic_commitexpr", BizRuleExportHelper.getRuleInfoBean(dyo));
                        // seq is the 0-based position of the entry among this rule's entries.
                        dyo.set("seq", entryentityList.size());
                        entryentityList.add(dyo);
                    }
                    bizRule.set("entryentity", entryentityList);

                    // 配置规则
                    bizRule.set("type", BizRuleTypeEnum.CONFIG.getType());
                    // 拼接说明
                    StringBuilder sb = new StringBuilder();
                    // The script opens with a comment block giving the rule's code, name,
                    // allocated process and description, then each entry's generated script
                    // separated by blank lines.
                    sb.append("/**").append(lineSp)
                            .append(" * ").append(ResManager.loadKDString("配置规则编码 ", "BizRuleImportHelper_24", "fi-bcm-formplugin", new Object[0]))
                            .append(bizRule.getString("number"));
                    sb.append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则名称 ", "BizRuleImportHelper_25", "fi-bcm-formplugin", new Object[0]))
                            .append(bizRule.getString("name"));
                    sb.append(lineSp).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleImportHelper_26", "fi-bcm-formplugin", new Object[0]))
                            .append(bizRule.getString("alloprocessname"));
                    sb.append(lineSp).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleImportHelper_27", "fi-bcm-formplugin", new Object[0]))
                            .append(bizRule.getString("description")).append(lineSp).append(" */").append(lineSp).append(lineSp);
                    for (DynamicObject lg : entryentityList) {
                        sb.append(lg.get("logic_js")).append(lineSp).append(lineSp);
                    }
                    String script = sb.toString();
                    // With two or more entries the whole script, header included, is wrapped in
                    // beginBatch and endBatch calls; a single entry is left unwrapped.
                    if (entryentityList.size() > 1) {
                        StringBuilder builder4 = new StringBuilder("beginBatch();\r\n");
                        script = builder4.append(script).append("\r\nendBatch();").toString();
                    }

                    //业务规则脚本
                    bizRule.set("content", script);
                    //业务规则debug脚本等同于业务规则脚本
                    bizRule.set("debug", script);
                } catch (Exception e) {
                    // The log names the rule by code and name; the import continues with the raw
                    // body stored as a script rule.
                    log.error(String.format("import bizrule error![rulecode]:[%s],[rulename]:[%s]", paramMap.get("RuleCode"), paramMap.get("RuleName")), e);
                    //业务规则脚本
                    bizRule.set("content", ruleContent);
                    //业务规则debug脚本等同于业务规则脚本
                    bizRule.set("debug", ruleContent);
                    bizRule.set("type", BizRuleTypeEnum.SCRIPT.getType());
                }
            } else {
                // 脚本规则
                //业务规则脚本
                bizRule.set("content", ruleContent);
                //业务规则debug脚本等同于业务规则脚本
                bizRule.set("debug", ruleContent);
                bizRule.set("type", BizRuleTypeEnum.SCRIPT.getType());
            }
            // 模板信息
            bizRule.set("templatename", paramMap.get("Templates"));
            // Templates is stored as the raw header text, separately from the allocation rows
            // built for each template.
            bizRule.set("executetype", code);
            // order is the 1-based block position, so the rule keeps its file position in the
            // array.
            bizRuleArray[order - 1] = bizRule;
        } else {
            // The grammar message from BizRuleUtil aborts the whole import, prefixed with the rule
            // code.
            throw new KDBizException(String.format(ResManager.loadKDString("规则编码：%1$s，%2$s。", "BizRuleImportHelper_2", "fi-bcm-formplugin", new Object[0]), paramMap.get("RuleCode"), errMsg));
        }
    }

    /**
     * The validator's message is reported first; only a code that passes it is then held to the
     * 50-character limit.
     */
    private void checkRuleLegal(String ruleCode) {
        String msg = BizRuleUtil.validBizRuleNumber(ruleCode);
        if (StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }
        if (ruleCode.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("编码长度超过限制，最大长度为50。", "BizRuleImportHelper_31", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * RuleType may be given as the type's description or its show number, with surrounding spaces
     * ignored; the caller checks for null first, since trim cannot run on null.
     */
    private boolean isSpecificType(Map<String, String> paramMap, BizRuleTypeEnum ruleTypeEnum) {
        return ruleTypeEnum.getDesc().equals(paramMap.get("RuleType").trim()) || ruleTypeEnum.getShowNumber().equals(paramMap.get("RuleType").trim());
    }

    /**
     * Converts each exported condition into a BizRuleIfCondition for the model. Include and
     * not-include methods carry a list of values, any other method a single value, and the method
     * enum is resolved from the expression together with both value forms.
     */
    private List<BizRuleIfCondition> getLogicConditionByStr(List<BizRuleConfigImportAndExport.ConfigCondition> condition, long modelId) {
        List<BizRuleIfCondition> list = new ArrayList<>(10);
        for (BizRuleConfigImportAndExport.ConfigCondition configCondition : condition) {
            BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
            bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByEngDes(configCondition.getConn()));
            bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByNumber(configCondition.getDim()));
            bizRuleIfCondition.setConditionNumber(configCondition.getType());
            if (CheckMethodEnum.INCLUDE.getExpress().equals(configCondition.getMethod()) || CheckMethodEnum.NOT_INCLUDE.getExpress().equals(configCondition.getMethod())) {
                bizRuleIfCondition.setMultiConditionContentNumber(configCondition.getValues());
            } else {
                bizRuleIfCondition.setConditionContentNumber(configCondition.getValue());
            }
            bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByExpress(configCondition.getMethod(), configCondition.getValue(), configCondition.getValues()));
            // Prior must parse as an integer; otherwise the exception reaches the configured-rule
            // fallback in buildBizRuleObject.
            bizRuleIfCondition.setPriority(Integer.parseInt(configCondition.getPrior()));

            bizRuleIfCondition.setModelId(modelId);
            list.add(bizRuleIfCondition);
        }
        return list;
    }

    /**
     * Converts each semicolon-separated formula to JavaScript and rejoins them with semicolons, so
     * "f1;f2" becomes the two converted formulas joined by one semicolon. String.split drops
     * trailing empty pieces, so a trailing semicolon adds nothing.
     */
    private String getLogicJsByExpression(String logicExpression) {
        String[] formulaStrs = logicExpression.split(";");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String formulaStr : formulaStrs) {
            sb.append(getJsExpressStr(formulaStr));
            if (count != formulaStrs.length - 1) {
                sb.append(";");
            }
            count++;
        }
        return sb.toString();
    }

    private static String getJsExpressStr(String formulaStr) {
        return BizRuleConfigFormulaHelper.getJsFormula(formulaStr);
    }

    /**
     * Builds one scope per include entry, then attaches each except entry to every scope with the
     * same dimension, replacing any exclusion an earlier except set there. An except whose
     * dimension has no include gets its own scope holding only an exclusion. Includes for Entity
     * and excepts for Entity and Account give an Entity scope with both lists and an Account scope
     * with exclusions only.
     */
    private List<BizRuleScope> getScopeByStr(List<BizRuleConfigImportAndExport.ConfigInclude> include, List<BizRuleConfigImportAndExport.ConfigExcept> except) {
        List<BizRuleScope> list = new ArrayList<>(10);
        for (BizRuleConfigImportAndExport.ConfigInclude configInclude : include) {
            BizRuleScope bizRuleScope = new BizRuleScope();
            bizRuleScope.setDimension(configInclude.getDim());
            bizRuleScope.setIncludeNumber(getMemberByConfigStr(configInclude.getMember()));
            list.add(bizRuleScope);
        }
        for (BizRuleConfigImportAndExport.ConfigExcept configExcept : except) {
            boolean flag = true;
            for (BizRuleScope bizRuleScope : list) {
                if (bizRuleScope.getDimension().equals(configExcept.getDim())) {
                    bizRuleScope.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
                    flag = false;
                }
            }
            if (flag) {
                BizRuleScope exceptBizRuleScop = new BizRuleScope();
                exceptBizRuleScop.setDimension(configExcept.getDim());
                exceptBizRuleScop.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
                list.add(exceptBizRuleScop);
            }
        }
        return list;
    }

    /**
     * Rewrites each comma-separated member and rejoins with commas: "E1.children(),E2" becomes
     * "E1@20,E2".
     */
    private String getMemberByConfigStr(String member) {
        String[] members = member.split(",");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String str : members) {
            sb.append(changeToLogicScopeMember(str));
            if (count < members.length - 1) {
                sb.append(",");
            }
            count++;
        }
        return sb.toString();
    }

    /**
     * Only the first matching suffix in this order is rewritten, and String.replace swaps every
     * occurrence of that text in the member, not just the trailing one.
     */
    private String changeToLogicScopeMember(String str) {
        if (str.endsWith(".children()")) {
            return str.replace(".children()", "@20");
        }
        if (str.endsWith(".base()")) {
            return str.replace(".base()", "@90");
        }
        if (str.endsWith(".hierarchy()")) {
            return str.replace(".hierarchy()", "@50");
        }
        if (str.endsWith(".descendant()")) {
            return str.replace(".descendant()", "@40");
        }
        return str;
    }

    /**
     * Maps process number to id for the model's process members, leaving out those whose
     * storagetype is 3.
     */
    private Map<String, Long> getAllProcess(long modelId) {
        //查询当前模型下所有过程
        QFilter qFilterProcess = new QFilter("model", "=", modelId);
        qFilterProcess.and(new QFilter("storagetype", "!=", "3"));
        DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree", "id,number", qFilterProcess.toArray());
        Map<String, Long> processMap = new HashMap<>(processDynamicList.size());
        for (DynamicObject process : processDynamicList) {
            processMap.put(process.getString("number"), process.getLong("id"));
        }
        return processMap;
    }

    /**
     * setProcessAndOrder
     *
     * @param paramMap          recording relationships between the upper case of the incoming parameters and parameters
     * @param ruleCode          rule code
     * @param processList       list that receives the built process objects
     * @param processDimensionId dimension process id in the current model
     * @param processMap         load the correspondence between process coding and id in the current model context
     * @param ruleId             id of business rules
     * @param modelId            model id
     */
    private void setProcessAndOrder(Map<String, String> paramMap, String ruleCode, List<DynamicObject> processList, long processDimensionId, Map<String, Long> processMap, long ruleId, long modelId) {
        // Process and Order are parallel comma lists, both already checked non-empty: Process
        // "P1,P2" with Order "1,2" yields two rows, P1 with order 1 and P2 with order 2.
        String process = paramMap.get("Process");
        String order = paramMap.get("Order");
        String execType = paramMap.get("ExecuteType");
        // None must stand alone: "P1,None" is rejected, while exactly "None" in any case passes;
        // the containment test itself is case-sensitive.
        if (!"None".equalsIgnoreCase(process) && process.contains("None")) {
            throw new KDBizException(String.format(ResManager.loadKDString("Process里None与其他过程不能共存。出错的业务规则编码：%s。", "BizRuleImportHelper_3", "fi-bcm-formplugin",
                    new Object[0]), ruleCode));
        }
        //构建规则过程对象   格式：bizrule,dimension,member,order
        String[] processArray = process.split(",");
        String[] orderArray = order.split(",");
        //校验Process和Order个数是否相等
        if (processArray.length == orderArray.length) {
            //检查Order是否为大于0的数字，Process是否有重复
            checkProcessOrder(ruleCode, processArray, orderArray);
            //构建分配过程对象
            buildRuleProcessObject(processList, processDimensionId, processMap, ruleId, modelId, processArray, orderArray, ruleCode, execType);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("Process和Order的个数不相等。出错的业务规则编码：%s。", "BizRuleImportHelper_4", "fi-bcm-formplugin",
                    new Object[0]), ruleCode));
        }
    }

    private void checkPorcessMatchExecType(String ruleCode, String[] processArray, String execType) {
    }

    /**
     * Each order value must parse as an integer of at least 1; a parse failure and a too-small
     * value end in the same message, because the inner exception is caught and rethrown. Process
     * codes are then checked for exact duplicates, so "P1,P1" fails while "P1,p1" passes.
     */
    private void checkProcessOrder(String ruleCode, String[] processArray, String[] orderArray) {
        try {
            for (String o : orderArray) {
                if (Integer.parseInt(o) < 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s。", "BizRuleImportHelper_5",
                            "fi-bcm-formplugin", new Object[0]), ruleCode));
                }
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s。", "BizRuleImportHelper_5",
                    "fi-bcm-formplugin", new Object[0]), ruleCode));
        }
        Set<String> processSet = new HashSet<>(processArray.length);
        Collections.addAll(processSet, processArray);

        if (processArray.length != processSet.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("Process中有重复的过程编码。出错的业务规则编码：%s。", "BizRuleImportHelper_6",
                    "fi-bcm-formplugin", new Object[0]), ruleCode));
        }
    }

    /**
     * buildRuleProcessObject
     *
     * @param processList       process parameter list
     * @param processDimensionId dimension process id in the current model
     * @param processMap         load the correspondence between process coding and id in the current model context
     * @param ruleId             id of business rules
     * @param modelId            model id
     * @param processArray       array of process encoding
     * @param orderArray         order array
     * @param ruleCode           rule code
     * @param execType           execute type show number
     */
    private void buildRuleProcessObject(List<DynamicObject> processList, long processDimensionId, Map<String, Long> processMap, long ruleId, long modelId, String[] processArray, String[] orderArray, String ruleCode, String execType) {
        // Builds one row per listed process. When the execute-type code is in
        // BizRuleConstant.EXECUTE_TYPE_CODES, that code becomes the member whatever Process says;
        // otherwise None gives -1, and any other code must exist in the model's process map.
        for (int i = 0; i < processArray.length; i++) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
            //业务规则ID
            obj.set("bizrule", ruleId);
            //过程维度
            obj.set("dimension", processDimensionId);
            // 识别启动日志、合并规则
            String code = BizRuleExecuteTypeEnum.getEnumByShowNumber(execType).getCode();
            if (BizRuleConstant.EXECUTE_TYPE_CODES.contains(code)) {
                //过程成员
                obj.set("member", LongUtil.toLong(code));
            } else if ("None".equalsIgnoreCase(processArray[i])) {
                //过程成员为空
                obj.set("member", -1);
            } else {
                //过程成员
                if (processMap.get(processArray[i]) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("过程编码不存在。出错的业务规则编码：%s。", "BizRuleImportHelper_7",
                            "fi-bcm-formplugin", new Object[0]), ruleCode));
                } else {
                    obj.set("member", processMap.get(processArray[i]));
                }
            }
            //模型
            obj.set("model", modelId);
            //执行顺序
            obj.set("execsort", orderArray[i]);
            // execsort keeps the order text exactly as given in the file.
            processList.add(obj);
        }
    }

    /**
     * Verify that the current business rule code already exists
     *
     * @param ruleNumberList business rule number set
     * @param paramMap       values corresponding to business rule camlcaseos
     */
    private void checkRuleCodeIsExit(List<String> ruleNumberList, Map<String, String> paramMap) {
        // Appended only after the check, so the first block with a code is accepted and any later
        // block repeating it is rejected.
        String ruleCode = paramMap.get("RuleCode");
        if (ruleNumberList.contains(ruleCode)) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的业务规则，存在相同编码的记录。", "BizRuleImportHelper_30",
                    "fi-bcm-formplugin", new Object[0]), ruleCode));
        }
        ruleNumberList.add(ruleCode);
    }

    /**
     * Verify that the current business rule name already exists
     *
     * @param ruleNameList business rule name set
     * @param paramMap     values corresponding to business rule camlcaseos
     */
    private void checkRuleNameIsExit(List<String> ruleNameList, Map<String, String> paramMap) {
        // Same pattern for names; in NEW mode the list also holds the names of live rules loaded
        // from the database.
        String ruleName = paramMap.get("RuleName");
        if (ruleNameList.contains(ruleName)) {
            throw new KDBizException(String.format(ResManager.loadKDString("名称重复，出错的业务规则编码：%s。", "BizRuleImportHelper_9", "fi-bcm-formplugin", new Object[0]), paramMap.get("RuleCode")));
        }
        ruleNameList.add(ruleName);
    }

    /**
     * validateRuleParam during one - time verification period
     *
     * @param paramMap recording relationships between the upper case of the incoming parameters and parameters
     * @param paramStr parameter string
     * @throws KDBizException if a parameter is missing or invalid
     */
    private void validateRuleParam(Map<String, String> paramMap, String paramStr) {
        // Each header line must read {Key}value: for "{RuleCode} R001" the closing brace is at
        // index 9, the key is RuleCode and the trimmed value R001. A brace at index 2 or lower, or
        // none at all, flags a format error and stops parsing. The first character is dropped
        // without being checked.
        String errMsg = null;

        // bind the parameter value
        try {
            String[] params = paramStr.split(System.lineSeparator());
            for (String param : params) {
                int pos = param.indexOf("}");
                if (pos > 2) {
                    paramMap.put(param.substring(1, pos), param.substring(pos + 1).trim());
                } else {
                    errMsg = "";
                    break;
                }
            }
        } catch (Exception e) {
            errMsg = "";
        }
        // Fewer than nine distinct keys skips the field checks and ends in the generic format
        // error; with nine or more, the field checks run first and can throw their own message
        // even when a line failed to parse.
        if (paramMap.size() < 9) {
            errMsg = "";
        } else {
            // verify parameter values
            String ruleCode = paramMap.get("RuleCode");
            if (StringUtils.isEmpty(ruleCode)) {
                throw new KDBizException(String.format(ResManager.loadKDString("RuleCode属性不存在或值为空：%s。", "BizRuleImportHelper_10", "fi-bcm-formplugin", new Object[0]), paramStr));
            }
            if (StringUtils.isEmpty(paramMap.get("RuleName"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("RuleName属性不存在或值为空。出错的业务规则编码：%s。", "BizRuleImportHelper_11", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            if (StringUtils.isEmpty(paramMap.get("Process"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("Process属性不存在或值为空。出错的业务规则编码：%s。", "BizRuleImportHelper_12", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            if (StringUtils.isEmpty(paramMap.get("Order"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("Order属性不存在或值为空。出错的业务规则编码：%s。", "BizRuleImportHelper_13", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            // Description may be empty but must be present.
            if (paramMap.get("Description") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("Description属性不存在。出错的业务规则编码：%s。", "BizRuleImportHelper_14", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            if ((paramMap.get("AutoImported") == null) || (!"Y".equalsIgnoreCase(paramMap.get("AutoImported")) && !"N".equalsIgnoreCase(paramMap.get("AutoImported")))) {
                throw new KDBizException(String.format(ResManager.loadKDString("AutoImported属性的值必须是“Y”或者“N”。出错的业务规则编码：%s。", "BizRuleImportHelper_15", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            if ((paramMap.get("Status") == null) || (!"Y".equalsIgnoreCase(paramMap.get("Status")) && !"N".equalsIgnoreCase(paramMap.get("Status")))) {
                throw new KDBizException(String.format(ResManager.loadKDString("Status属性的值必须是“Y”或者“N”。出错的业务规则编码：%s。", "BizRuleImportHelper_18", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
            // Compared only when both are non-empty; the split counts must then match so each
            // template has its own action group.
            if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
                String templates = paramMap.get("Templates");
                String templateAction = paramMap.get("TemplateAction");
                String[] temArray = templates.split(";");
                String[] temActionArray = templateAction.split(";");
                if (temArray.length != temActionArray.length) {
                    throw new KDBizException(String.format(ResManager.loadKDString("Templates和TemplateAction属性映射关系不一致。出错的业务规则编码：%s。", "BizRuleImportHelper_21", "fi-bcm-formplugin", new Object[0]), ruleCode));
                }
            }
            // 指定了分配过程时不允许自动导入
            if (!"None".equalsIgnoreCase(paramMap.get("Process")) && "Y".equalsIgnoreCase(paramMap.get("AutoImported"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("Process不为空时，AutoImported值只能为“N”。出错的业务规则编码：%s。", "BizRuleImportHelper_16", "fi-bcm-formplugin", new Object[0]), ruleCode));
            }
        }

        // errMsg serves only as a flag; its text is never shown, and the message quotes the whole
        // header block.
        if (errMsg != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("规则脚本属性定义有误：%s。", "BizRuleImportHelper_17", "fi-bcm-formplugin", new Object[0]), paramStr));
        }
    }
}
