package kd.fi.bcm.formplugin.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.reportlist.validate.ReportListValidator;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.sdk.annotation.SdkDeprecated;

// 报表清单表单插件
// 报表清单操作的校验逻辑
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin
        implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    List<ReportListValidator> validateResults = new ArrayList<ReportListValidator>(16);

    // 保存自定义校验结果
    private Map<Long, String> getExtendValidateResult(DynamicObject[] selRptListDys) {

        // 根据所选报表获取自定义校验结果
        List<ReportListValidator> validateResults = ReportServiceHelper.validateReportList(selRptListDys);
        // The results are also kept for later use through getValidateResults(), in addition to the
        // map returned.
        getValidateResults().addAll(validateResults);

        // Results are keyed by report id. When several validators return the same id, the later
        // one overwrites the earlier.
        Map<Long, String> result = new HashMap<Long, String>(16);
        for (ReportListValidator validateResult : validateResults) {
            result.putAll(validateResult.getResult());
        }
        return result;
    }

    /**
     * 初始批量校验数据
     *
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj,
            DynamicObject period) {
        // Duplicate template ids collapse here, so each template is queried once.
        Set<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", (Set<Long>) tmpIds);
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity", "id,ischeckstatus,uncheckentity",
                new QFilter[] { templateFilter });
        // toMap throws on a repeated id, so each queried id must come back in exactly one row.
        Map<Long, DynamicObject> id2Tmps = (Map<Long, DynamicObject>) tmps.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id"))
                .collect(Collectors.toSet());
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom",
                new QFilter[] { new QFilter("id", "in", (Set<Long>) orgIds) });
        Map<Long, DynamicObject> orgId2Dys = (Map<Long, DynamicObject>) orgDys.stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // An org with copyfrom 0 stores its own data; otherwise its data lives under the org it
        // was copied from. For example, org 202 with copyfrom 101 maps to 101, and org 101 with
        // copyfrom 0 stays 101.
        Set<Long> storageOrgIds = (Set<Long>) orgDys.stream()
                .map(k -> k.getLong("copyfrom") == 0L ? k.getLong("id") : k.getLong("copyfrom"))
                .collect(Collectors.toSet());
        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, this.getModelId(),
                sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);
        // The key is the org string followed directly by the template id with no separator, so org
        // 12 with template 345 gives "12345". Collectors.toMap throws IllegalStateException if two
        // records produce the same key.
        Map<String, DynamicObject> excuting2Dys = (Map<String, DynamicObject>) excutingRds.stream()
                .collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));
        Map<Long, Long> org2_sorgs = (Map<Long, Long>) orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"),
                v -> v.getLong("copyfrom") == 0L ? v.getLong("id") : v.getLong("copyfrom")));
        // These four entries are per-thread and are read back only under the exact same key
        // strings. verifyBackStatus reads "ReportListPlugin.verifyBackStatus" and falls back to
        // loading one entity at a time when it is absent.
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
        ThreadCache.put("ReportListPlugin.verifyBackStatus", orgId2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }

    /**
     * 报表清单完成操作校验
     */
    private void verifyCompleteStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
            String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
            CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
            List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        // Stays null when the report passes. A null message from the helper means no error to
        // report.
        String message = null;
        if (isDoCt) {
            // In a cycle-table run the table's own status decides. A table already COMPLETE or
            // COMMIT blocks all its reports, and the incoming isContinue is ignored.
            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus)
                    && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, this.getModelNum(), scenarioDy,
                        yearDy, periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            }
        }
        if (isContinue) {
            // A failed check result stops this report before any status rule is evaluated.
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, this.getModelNum(), scenarioDy,
                        yearDy, periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message, opName);
                } else if (!ReportStatusEnum.WEAVING.status().equals(status)
                        && !ReportStatusEnum.BACK.status().equals(status)) {
                    if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                        NotSaveTemplate.add(template);
                    } else {
                        WrongStatusTemplateName.add(template.getString("template.name"));
                        // set() replaces any earlier value, including one set by a failed check on
                        // another template. It ends up false only for a COMPLETE or COMMIT report
                        // inside a cycle-table run, and such a report counts toward the cycle
                        // table's successes.
                        flag.set(
                                !(ReportStatusEnum.COMPLETE.status().equals(status)
                                        || ReportStatusEnum.COMMIT.status().equals(status)) || !isDoCt);
                        if (!flag.get())
                            successIdsForCt.add(reportid);
                    }
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单撤销操作校验
     */
    private void verifyCancelStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName,
            Set<String> wrongStatusCycleTableName, String opName) {
        // In a cycle-table run only the blocked table name is recorded. No message is produced and
        // no report id is marked successful here.
        if (isDoCt) {
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        } else {
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
            // The property path is resolved per template through getDTProperty rather than read as
            // a fixed "entity.id".
            long entityId = template.getLong(this.getDTProperty("bcm_reportlistentity", "entity.id", template));
            long modelId = this.getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, template
                    .getString(this.getDTProperty("bcm_reportlistentity", "currency.number", template)));
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                String message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            } else {
                String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单退回操作校验
     */
    private void verifyBackStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
            String cycleTableName, Set<String> wrongStatusCycleTableName, Set<String> failCtList, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId,
                template.getString("currency.number"));// 币种
        DynamicObject dy;
        // Use the entity map preloaded for the batch when present. Otherwise load this entity and
        // cache it in the thread under its id as a string, so repeated templates of one entity
        // load it once.
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        if (orgId2Dys == null) {
            dy = ((DynamicObject) ThreadCache.get(eneityId + "", () -> BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(eneityId), "bcm_entitymembertree")));
        } else {
            dy = (DynamicObject) (((Map) orgId2Dys).get(Long.valueOf(eneityId)));
        }
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The parameter is cached per thread and per model, so one batch reads it once.
        boolean boolFiledParam = ((Boolean) ThreadCache.get("CM021_P1_" + modelId,
                () -> ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), ConfigEnum.CM021.getNumber(),
                        "syncrptcommit"))).booleanValue();
        // With the synchronized-commit parameter on, permission is checked against the parent
        // entity too. With it off, parent 0 and NOPERM stand in for the parent side.
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId,
                    this.getOrgMemberPerm(eneityId + ""), this.getOrgMemberPerm(pid + ""));
        } else {
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId,
                    this.getOrgMemberPerm(eneityId + ""), PermEnum.NOPERM.getValue());
        }
        if (isDoCt) {
            // A cycle table can be sent back only from COMMIT. A failing table is recorded in both
            // sets, and mergeOperationResult may later remove it from failCtList.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }
        } else {
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                String message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message, opName);
            } else {
                // Called only on the continuing path, before the helper's back verification.
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, this.getModelNum(),
                        scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    /**
     * 报表清单上报操作校验
     */
    private void verifySubmitStatus(BCMOperationResult operationResult, DynamicObject template, String status,
            List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName,
            List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(this.getModelId(),
                template.getLong("entity.id"), template.getString("currency.number")); // 币种
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        if (isContinue) {
            // Only COMPLETE reports can be submitted. A COMMIT report in a cycle-table run still
            // gets the error message but is also counted toward the cycle table's successes.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }
                dealOperationResult(operationResult,
                        String.format(
                                ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114",
                                        "fi-bcm-formplugin", new Object[0]),
                                template.getString("template.name")),
                        opName);
            } else {// 状态可上报，校验是否满足自定义校验规则
                // Called only when the status allows submission, before the custom-rule
                // verification.
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(),
                        this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy,
                        this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo, opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        } else {
            // A blocked cycle table is recorded, and the helper's message is reported for this
            // report.
            wrongStatusCycleTableName.add(cycleTableName);
            String message = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(),
                    scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue,
                    cycleTableName);
            dealOperationResult(operationResult, message, opName);
        }
    }

    private String getSuccessMsgFromTemplate(DynamicObject template) {
        // 获取“组织名称”+“报表名称”+“版本号”
        BigDecimal versionnumber = template.getBigDecimal("template.versionnumber");
        // Formatter rounds a BigDecimal half-up to one decimal, so 2 gives "V2.0" and 1.25 gives
        // "V1.3". A missing version number shows as "V1.0".
        String version = versionnumber == null ? "V1.0" : String.format("V%.1f", versionnumber);
        return template.getString("entity.name") + " " + template.getString("template.name") + " " + version;
    }

    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
            Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
            OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
            List<DynamicObject> NotSaveTemplate,
            Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
            Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // Merging only happens in the cycle-table view with cycle-table status shown. Otherwise
        // the results are left untouched.
        if (this.isCycleTablesView() && this.isShowCTStatus()) {
            // Unsaved template ids are grouped by entity id so each org/cycle-table pair can
            // exclude them below.
            Map<Long, List<Long>> notSaveTemplateMap = new HashMap(16);
            if (!NotSaveTemplate.isEmpty()) {
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if (!notSaveTemplateMap.containsKey(entityId)) {
                        notSaveTemplateMap.put(entityId, new ArrayList(16));
                    }
                    List<Long> list = (List) notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }
            orgCtTemplateResult.entrySet().forEach(entry -> {
                Pair<Object, Object> key = (Pair) entry.getKey();
                // Only pairs that also appear in pairMap are merged. key.p1 must hold a Long
                // entity id because of the cast below.
                if (pairMap.containsKey(key)) {
                    Long orgId = (Long) key.p1;
                    List<Long> notSaveTemplates = new ArrayList(16);
                    if (notSaveTemplateMap.containsKey(orgId)) {
                        notSaveTemplates = (List) notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = (Set) pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = (Pair) entry.getValue();
                    List<Long> successIds = (List) pair.p1;
                    List<Long> errorIds = (List) pair.p2;
                    List<Long> finalErrorIds = errorIds;
                    // Names are joined with a trailing comma, for example "A,B,". An unknown
                    // template id adds an empty name.
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    Pair<List<Long>, List<Long>> pair1 = (Pair) orgCtCheckTemplateResult.get(key);
                    // A template of this pair that is neither successful, failed nor unsaved is
                    // reported by name as lacking edit permission. It is added to the check-result
                    // errors when a check entry exists for the pair.
                    templates.forEach(id -> {
                        if (!(successIds.contains(id) || finalErrorIds.contains(id)
                                || finalNotSaveTemplates.contains(id))) {
                            String name = "";
                            if (temNameMap.containsKey(id)) {
                                name = (String) temNameMap.get(id);
                            }
                            errTemplateName.append(name).append(",");
                            if (pair1 != null) {
                                ((List) pair1.p2).add(id);
                            }
                        }

                    });
                    orgCtCheckTemplateResult.put(key, pair1);
                    if (errTemplateName.length() != 0) {
                        String errCtName = "";
                        if (allCtNameMap.containsKey(key.p2)) {
                            errCtName = (String) allCtNameMap.get(key.p2);
                        }
                        // A cycle table already reported for wrong status gets no second message.
                        // Removing it from failCtList keeps it from being reported again as a
                        // status failure.
                        if (!wrongStatusCycleTableName.contains(errCtName)) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setMessage(
                                    String.format(
                                            ResManager.loadKDString(
                                                    "“%1$s”套表下存在您无编辑权限的报表“%2$s”，套表操作失败。",
                                                    "ReportListPlugin_107", "fi-bcm-formplugin", new Object[0]),
                                            errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            ((OperationResult) operationResult).addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    errorIds = (List) templates.stream().filter(id -> !successIds.contains(id))
                            .collect(Collectors.toList());
                    pair = Pair.onePair(successIds, errorIds);
                }
            });
        }
    }

}
