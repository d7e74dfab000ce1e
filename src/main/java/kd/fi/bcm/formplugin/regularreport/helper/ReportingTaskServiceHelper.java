/*
 * Serves a client-side reporting tool for regulatory reporting tasks. It supplies the current
 * user, licence and permission checks, the models visible to the user, the enabled tasks of a
 * model, and selectable year, period, consolidation-scheme and organisation members, each filtered
 * by the user's member permissions. getDownloadParams is the main flow: it loads the task and
 * formula scheme into a ParamData and validates model, year, period and organisations.
 * ReportingSchemeServiceHelper then fills organisation and template data, followed by report
 * values, check hints or attachments as the task's report data types require. The result becomes
 * download DTOs, and the task is stamped with the current executor and time. Every static method
 * reads the current user from RequestContext, and the class keeps no fields.
 */
package kd.fi.bcm.formplugin.regularreport.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ModelPermHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.regularreport.enums.EntityFlowStatusEnum;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.PeriodTypeEnum;
import kd.fi.bcm.common.regularreport.enums.ReportDataTypeEnum;
import kd.fi.bcm.common.util.LicenseServiceUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqFloatAreaData;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqMember;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqReportData;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqUserInfo;
import kd.fi.bcm.formplugin.regularreport.helper.dto.Model;
import kd.fi.bcm.formplugin.regularreport.helper.dto.ReportingTask;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamOrgData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamTemplateData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamTemplateFloatData;

public class ReportingTaskServiceHelper {

    /**
     * Builds the current user's profile from the user service and returns null when the service
     * gives back nothing. Only the first map is read, because exactly one id is requested.
     */
    public static JqUserInfo getUser(){
        List<Long> userIds = Collections.singletonList(RequestContext.get().getCurrUserId());
        List<Map<String,Object>> userInfoList = UserServiceHelper.get(userIds);
        if (userInfoList == null || userInfoList.isEmpty()){
            return null;
        }
        JqUserInfo user = new JqUserInfo();
        user.setId(RequestContext.get().getCurrUserId());
        // String.valueOf turns a missing key into the text "null" rather than a null value, so
        // number, name and user name are never null here.
        user.setNumber(String.valueOf(userInfoList.get(0).get("number")));
        user.setName(String.valueOf(userInfoList.get(0).get("name")));
        user.setUserName(String.valueOf(userInfoList.get(0).get("username")));
        user.setLanguage(RequestContext.get().getLang().getLangTag());
        user.setDataCenterId(RequestContext.get().getAccountId());

        // The avatar URL is set only when the picture field is present and non-empty; otherwise it
        // stays unset on the DTO.
        Object picture = userInfoList.get(0).get("picturefield");
        String avatar = picture == null ? "" : String.valueOf(picture);
        if (StringUtils.isNotEmpty(avatar)){
            user.setAvatarUrl(UrlService.getImageFullUrl(avatar));
        }
        return user;
    }

    /**
     * First checks whether the current user is in the group LicenseServiceUtils.xhGroupId. Only if
     * that passes is the module licence for the application type checked, and that result replaces
     * the group result. For application types other than CM and RPT, the group result is returned
     * as it is.
     */
    public static LicenseCheckResult checkLicense(ApplicationTypeEnum appType){
        String cmAppId = "11H66HLOX4IC";
        String rptAppId = "L/B5N23NCFS";

        // 检查用户是否在指定的群组中
        LicenseCheckResult result = LicenseServiceUtils.checkUserInGroup(RequestContext.get().getCurrUserId(), LicenseServiceUtils.xhGroupId);
        // 若用户在群组中，则继续检查授权模块
        if (Boolean.TRUE.equals(result.getHasLicense())) {
            // 按应用类型检查对应的授权模块标识
            if(ApplicationTypeEnum.CM == appType) {
                result = LicenseServiceUtils.checkLicenseModules(cmAppId, LicenseServiceUtils.CM_ULTRA);
            }else if(ApplicationTypeEnum.RPT == appType) {
                result = LicenseServiceUtils.checkLicenseModules(rptAppId, LicenseServiceUtils.RPT_ULTRA);
            }
        }
        return result;
    }

    /**
     * Returns an empty string when the user may open the reporting tool for this model, otherwise
     * a localized message saying the permission is missing. Users with root permission on the
     * model skip the functional permission check entirely.
     */
    public static String checkPermission(long modelId){
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if (!isAdmin) {
            final String dimType = "bcm_model";
            final String appId = "cm";
            final String entityName = "bcm_regulatory_reporting";
            final String permItem = "5CAGLGH1XMOJ";
            int hasPerm = PermissionServiceHelper.checkPermission(userId, dimType, modelId, appId, entityName, permItem);
            // A zero result from PermissionServiceHelper counts as no permission; any other value
            // counts as granted.
            if (hasPerm == 0) {
                return ResManager.loadKDString("您没有“报送任务列表”的“打开报送工具”权限。", "ReportingTaskServiceHelper_7", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

    /**
     * Lists audited models of the given report type that the user may see. When the user lacks
     * permission on all bcm_model objects, the query is limited to the union of admin models and
     * granted models. With all-object permission no id filter is added, so every audited model of
     * the type is returned. For example, admin models {1} and granted models {2,3} give the filter
     * id in {1,2,3}, and only model 1 gets isAdmin true.
     */
    public static List<Model> getModels(ApplicationTypeEnum appType){
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("reporttype", "=", appType.getOIndex()));
        qFilters.add(new QFilter("status", "=", ModelStatusEnum.AUDIT.getValue()));
        // 获取有管理员权限的体系
        Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser(appType);
        HasPermDimObjResult result = PermissionServiceHelper.getUserHasPermDimObjs(RequestContext.get().getCurrUserId(),
                "bcm_model");
        if (!result.hasAllDimObjPerm()) {
            Set<Long> hasPermModelIds = Stream.concat(adminModelIds.stream(), result.getHasPermDimObjs().stream()).collect(Collectors.toSet());
            qFilters.add(new QFilter("id", "in", hasPermModelIds));
        }

        DynamicObjectCollection dyModels = QueryServiceHelper.query("bcm_model", "id,number,shownumber,name",
                qFilters.toArray(new QFilter[0]));
        List<Model> models = new ArrayList<>(dyModels.size());
        for (DynamicObject dyModel : dyModels) {
            Model model = new Model();
            model.setId(dyModel.getLong("id"));
            model.setNumber(dyModel.getString("number"));
            model.setShowNumber(dyModel.getString("shownumber"));
            model.setName(dyModel.getString("name"));
            model.setIsAdmin(adminModelIds.contains(model.getId()));
            models.add(model);
        }
        return models;
    }

    /**
     * Queries enabled tasks of the model whose scheme has the Client jqtype and whose number
     * contains the number text or whose name contains the name text. A positive id narrows the
     * result to that single task; zero or negative adds no id filter.
     */
    public static List<ReportingTask> getReportingTasks(long modelId, long id, String number, String name){
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("scheme.jqtype", "=", JqTypeEnum.Client.getValue()));
        // The two like conditions are joined by or inside one QFilter, so a match on either field
        // is enough while the other filters still apply with and.
        qFilters.add(new QFilter("number", "like", "%" + number + "%").or("name", "like", "%" + name + "%"));
        if (id > 0) {
            qFilters.add(new QFilter("id", "=", id));
        }

        String selectFields = "id,number,name,periodtype,scheme.name,scenario.id,scenario.name,entityflowstatus,reportstatus,reportdatatype,reportdocrule";
        DynamicObjectCollection dyTasks = QueryServiceHelper.query("bcm_reporting_task", selectFields,
                qFilters.toArray(new QFilter[0]));
        List<ReportingTask> tasks = new ArrayList<>(dyTasks.size());
        for (DynamicObject dyTask : dyTasks) {
            ReportingTask task = new ReportingTask();
            task.setId(dyTask.getLong("id"));
            task.setNumber(dyTask.getString("number"));
            task.setName(dyTask.getString("name"));
            task.setPeriodTypeName(PeriodTypeEnum.getNameByValue(dyTask.getString("periodtype")));
            task.setSchemeName(dyTask.getString("scheme.name"));
            task.setScenarioId(dyTask.getLong("scenario.id"));
            task.setScenarioName(dyTask.getString("scenario.name"));

            // 实体填报状态
            String flowStatuses = IsRpaSchemeUtil.trimFirstAndLastChar(dyTask.getString("entityflowstatus"), ",");
            task.setEntityFlowStatus(EntityFlowStatusEnum.getNameByValues(flowStatuses));
            // 报表数据上报状态
            String reportStatuses = IsRpaSchemeUtil.trimFirstAndLastChar(dyTask.getString("reportstatus"), ",");
            task.setReportStatus(ReportStatusEnum.getNameByStatuses(reportStatuses));

            task.setReportDataType(dyTask.getString("reportdatatype"));
            task.setReportDocRule(dyTask.getString("reportdocrule"));
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Returns year members of the fiscal-year dimension. Members the user may not view are dropped
     * first, then the relative members CurrentYear and LastYear are removed by number.
     */
    public static List<JqMember> getYearMembers(long modelId){
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(PresetConstant.FY_DIM, modelNumber);
        Set<Long> memberIds = nodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        long dimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.FY_DIM);
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.FY_DIM);
        // 判断权限，无查看权限的“年”不可选
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        Set<Long> noPermMemberIds = permService.matchNoPermMembers(dimId, entityName, memberIds);
        List<JqMember> yearMembers = getJqMembers(nodes, noPermMemberIds);
        yearMembers.removeIf(member -> "CurrentYear".equals(member.getNumber()) || "LastYear".equals(member.getNumber()));
        return yearMembers;
    }

    /**
     * Keeps only periods configured for the scenario, taken from the fbasedataid values of the
     * scene-period rows, then drops those without view permission and the relative members
     * CurrentPeriod and LastPeriod. For example, scenario periods {M1,M2} with no permission on M2
     * return only M1.
     */
    public static List<JqMember> getPeriodMembers(long modelId, long scenarioId){
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, scenarioId);
        Set<Long> periodIds = Arrays.stream(DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid")).collect(Collectors.toSet());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(PresetConstant.PERIOD_DIM, modelNumber);
        // Collecting into a set gives no guaranteed order, so callers should rely on dseq and
        // parent ids rather than list position.
        nodes = nodes.stream().filter(node -> periodIds.contains(node.getId())).collect(Collectors.toSet());
        Set<Long> memberIds = nodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        long dimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.PERIOD_DIM);
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.PERIOD_DIM);
        // 判断权限，无查看权限的“期间”不可选
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        Set<Long> noPermMemberIds = permService.matchNoPermMembers(dimId, entityName, memberIds);
        List<JqMember> periodMembers = getJqMembers(nodes, noPermMemberIds);
        periodMembers.removeIf(member -> "CurrentPeriod".equals(member.getNumber()) || "LastPeriod".equals(member.getNumber()));
        return periodMembers;
    }

    public static List<JqMember> getOrgMembers(long modelId, long schemeId, long scenarioId, long yearId, long periodId){
        // Passing null means no scope restriction: every entity in the consolidation scheme's
        // member tree is considered.
        return getOrgMembers(modelId, schemeId, scenarioId, yearId, periodId, null);
    }

    /**
     * Returns enabled consolidation schemes of the model and dimension, excluding
     * DefaultRateScheme, after permission filtering.
     */
    public static List<JqMember> getCslSchemes(long modelId, long dimensionId){
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("dimension", "=", dimensionId));
        qFilters.add(new QFilter("isenable", "=", "1"));
        qFilters.add(new QFilter("number", "!=", "DefaultRateScheme"));
        DynamicObjectCollection dyCslSchemes = QueryServiceHelper.query("bcm_cslscheme",
                "id,number,name,longnumber,parent,isleaf,level", qFilters.toArray(new QFilter[0]));

        // Each row is copied into a new collection after refreshDataEntityState. The result list
        // is built from this collection after filterByPerm runs, so whatever filterByPerm leaves
        // in it is what gets returned.
        DynamicObjectCollection filterCslSchemes = new DynamicObjectCollection();
        for (DynamicObject dyCslScheme : dyCslSchemes) {
            dyCslScheme.refreshDataEntityState();
            filterCslSchemes.add(dyCslScheme);
        }

        CslSchemeServiceHelper.filterByPerm(filterCslSchemes, modelId);

        List<JqMember> cslSchemes = new ArrayList<>(filterCslSchemes.size());
        for (DynamicObject filterCslScheme : filterCslSchemes) {
            JqMember member = new JqMember();
            member.setId(filterCslScheme.getLong("id"));
            member.setNumber(filterCslScheme.getString("number"));
            member.setName(filterCslScheme.getString("name"));
            member.setLongNumber(filterCslScheme.getString("longnumber"));
            member.setLevel(filterCslScheme.getInt("level"));
            member.setIsLeaf(filterCslScheme.getBoolean("isleaf"));
            member.setParentId(filterCslScheme.getLong("parent"));
            // Schemes all get display sequence 1, unlike tree members, which carry their own dSeq.
            member.setDseq(1);
            cslSchemes.add(member);
        }
        return cslSchemes;
    }

    /**
     * Expands a map of organisation id to RangeEnum into concrete entity ids with MembRangeItem.
     * It then returns the permitted, effective entity members of the scheme inside that set. A
     * null or empty map, or an expansion that matches nothing, returns an empty list without
     * querying the scheme tree.
     */
    public static List<JqMember> getOrgMembersByScope(long modelId, Map<Long, RangeEnum> memberIds, long schemeId,
                                                     long scenarioId, long yearId, long periodId){

        if (memberIds == null || memberIds.isEmpty()){
            return new ArrayList<>(0);
        }

        // 查找待选择的组织
        Set<Long> orgIds = new HashSet<>(16);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.ENTITY_DIM);
        memberIds.forEach((orgId, range) -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            MembRangeItem rangeItem = new MembRangeItem(entityNumber, org.getId(), org.getNumber(), range,false, modelId);
            // matchItems calls back once for each member in the range; the set merges duplicates
            // when ranges overlap, such as a parent with descendants plus one of those
            // descendants.
            rangeItem.matchItems(c-> orgIds.add(c.getId()));
        });
        if (orgIds.isEmpty()){
            return new ArrayList<>(0);
        }

        List<JqMember> members = getOrgMembers(modelId, schemeId, scenarioId, yearId, periodId, orgIds);
        // The final filter keeps the returned members inside the expanded scope.
        return members.stream().filter(m-> orgIds.contains(m.getId())).collect(Collectors.toList());
    }

    /**
     * Takes the entity-tree ids of the model and consolidation scheme and intersects them with
     * curOrgIds when given. It then computes the ids without permission and keeps only those
     * effective in the merge structure for the scenario, year and period. Matching
     * entity-dimension nodes go to getJqMembers, which drops the unpermitted ones. For example,
     * tree ids {10,11,12}, scope {11,12}, 12 not effective and no permission on 11 give an empty
     * list.
     */
    private static List<JqMember> getOrgMembers(long modelId, long schemeId, long scenarioId, long yearId, long periodId,
                                                Set<Long> curOrgIds){
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("cslscheme", "=", schemeId));

        DynamicObjectCollection dyMembers = QueryServiceHelper.query("bcm_entitymembertree", "id",
                qFilters.toArray(new QFilter[0]));
        Set<Long> ids = dyMembers.stream().map(d-> d.getLong("id")).collect(Collectors.toSet());
        if (curOrgIds != null) {
            // 只保留指定范围内的组织
            ids.retainAll(curOrgIds);
        }

        // 判断权限，无查看权限的组织不可选
        String modelNumber = MemberReader.findModelNumberById(modelId);
        long dimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, PresetConstant.ENTITY_DIM);
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);
        Set<Long> noPermMemberIds = permService.matchNoPermMembers(dimId, entityName, ids);

        // 根据生效日期筛选组织
        FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenarioId, yearId, periodId);
        // Only the map's keys are used: the ids that survive the merge-structure filter for the
        // chosen scenario, year and period.
        Set<Long> orgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, ids).keySet();

        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM, modelNumber);
        nodes = nodes.stream().filter(n-> orgIds.contains(n.getId())).collect(Collectors.toSet());
        return getJqMembers(nodes, noPermMemberIds);
    }

    /**
     * Converts tree nodes to JqMember, skipping every id in noPermMemberIds, and keeps the
     * iteration order of the given collection. Nodes without a parent get parent id 0.
     */
    private static List<JqMember> getJqMembers(Collection<IDNumberTreeNode> nodes, Set<Long> noPermMemberIds){
        List<JqMember> members = new ArrayList<>(nodes.size());
        for (IDNumberTreeNode node : nodes) {
            if (noPermMemberIds.contains(node.getId())){
                continue;
            }
            JqMember member = new JqMember();
            member.setId(node.getId());
            member.setNumber(node.getNumber());
            member.setName(node.getName());
            member.setLongNumber(node.getLongNumber());
            member.setLevel(node.getLevel());
            member.setIsLeaf(node.isLeaf());
            member.setParentId(node.getParent() == null ? 0L : node.getParent().getId().longValue());
            member.setDseq(node.getdSeq());
            members.add(member);
        }
        return members;
    }

    /**
     * The order of steps matters. initParamData supplies the task, scenario and formula scheme
     * that check and the later helpers read. check must pass before any data is fetched, and
     * organisation and template data must exist before report values, hints or attachments are
     * filled. Any missing task, formula scheme, model, year or period permission, or an empty
     * organisation map, throws KDBizException.
     */
    public static List<JqDownloadParam> getDownloadParams(long modelId, long taskId, long yearId, long periodId,
                                                          Map<Long, RangeEnum> orgs, String formulaSchemeName){

        ParamData paramData = initParamData(modelId, taskId, yearId, periodId, formulaSchemeName);
        // 检查体系、财年、期间、组织等参数是否还存在或有权限
        check(paramData, orgs);
        
        ReportingSchemeServiceHelper.initParamOrgData(paramData, orgs);
        ReportingSchemeServiceHelper.initParamTemplateData(paramData);
        // 按报送数据类型获取报表数据、检查提示内容、附件
        Set<ReportDataTypeEnum> reportDataTypeEnums = ReportDataTypeEnum.getReportDataTypeEnums(
                paramData.getTask().getString("reportdatatype"));
        // Each report data type in the task triggers its own fetch independently, so a task may
        // return cell values without attachments, or hints without values.
        if (reportDataTypeEnums.contains(ReportDataTypeEnum.ReportData)){
            ReportingSchemeServiceHelper.getReportData(paramData);
        }
        if (reportDataTypeEnums.contains(ReportDataTypeEnum.CheckResult)) {
            ReportingSchemeServiceHelper.getReportCheckResultHints(paramData);
        }
        if (reportDataTypeEnums.contains(ReportDataTypeEnum.ReportDoc)){
            ReportingSchemeServiceHelper.getAttachments(paramData);
        }

        // 处理为下载参数
        List<JqDownloadParam> downloadParams = new ArrayList<>(paramData.getOrgDatas().size());
        for (ParamOrgData orgData : paramData.getOrgDatas()) {
            JqDownloadParam downloadParam = new JqDownloadParam();
            downloadParam.setOrgCode(orgData.getJqOrgCode());
            downloadParam.setAttachments(orgData.getAttachments());
            downloadParam.setEntityNumber(orgData.getOrgNumber());
            downloadParam.setMessage(orgData.getMessage());

            List<JqReportData> jqReportDatas = new ArrayList<>(orgData.getTemplateDatas().size());
            for (ParamTemplateData templateData : orgData.getTemplateDatas()) {
                JqReportData jqReportData = new JqReportData();
                jqReportData.setReportCode(templateData.getTemplateMapped().getString("sheetname"));
                jqReportData.setDbfFileName(removeExtend(templateData.getJqDbfFile()));
                jqReportData.setCellValues(templateData.getCellValues());
                jqReportData.setCheckResultHints(templateData.getCheckResultHints());
                List<JqFloatAreaData> floatAreaDatas = new ArrayList<>(templateData.getFloatDatas().size());
                for (ParamTemplateFloatData floatData : templateData.getFloatDatas()) {
                    JqFloatAreaData floatAreaData = new JqFloatAreaData();
                    floatAreaData.setAreaCode(floatData.getJqRange());
                    floatAreaData.setDbfFileName(removeExtend(floatData.getJqDbfFile()));
                    floatAreaData.setCellValues(floatData.getCellValues());
                    floatAreaData.setCheckResultHints(floatData.getCheckResultHints());
                    floatAreaDatas.add(floatAreaData);
                }
                jqReportData.setFloatAreaDatas(floatAreaDatas);
                jqReportDatas.add(jqReportData);
            }
            downloadParam.setReportDatas(jqReportDatas);
            downloadParams.add(downloadParam);
        }

        // The executor and execution time are written only after all data has been assembled, so
        // an exception earlier leaves the task record unchanged.
        addTaskLog(taskId);
        return downloadParams;
    }

    /**
     * Loads the enabled task that matches both model and id, so a task of another model is treated
     * as missing. It then looks up the formula scheme by the task's reporting scheme id and the
     * given name; either lookup failing throws KDBizException.
     */
    private static ParamData initParamData(long modelId, long taskId, long yearId, long periodId, String formulaSchemeName){
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("id", "=", taskId));

        DynamicObject task = BusinessDataServiceHelper.loadSingle("bcm_reporting_task",
                "scheme.id,scheme.jqtype,scheme.note,scenario.id,entityflowstatus,reportstatus,reportentry.basedatafield,reportdatatype",
                qFilters.toArray(new QFilter[0]));
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("该报送任务已不存在或被禁用。",
                    "ReportingTaskServiceHelper_2", "fi-bcm-formplugin", new Object[0]));
        }

        QFBuilder qfBuilder = new QFBuilder("scheme", "=", task.getLong("scheme.id"));
        qfBuilder.add("name", "=", formulaSchemeName);
        DynamicObject formulaScheme =  QueryServiceHelper.queryOne("bcm_isformulascheme",
                "id", qfBuilder.toArray());
        if(formulaScheme == null){
            throw new KDBizException(ResManager.loadKDString("不存在报送方案的公式方案。",
                    "ReportingTaskServiceHelper_6", "fi-bcm-formplugin", new Object[0]));
        }

        // Status strings are split on commas and empty fragments are dropped. For example, "A,,B"
        // becomes {A,B}, and an empty stored value becomes an empty set.
        Set<String> mcStatus = Arrays.stream(IsRpaSchemeUtil.trimFirstAndLastChar(
                task.getString("entityflowstatus"), ",").split(","))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        Set<String> reportStatus = Arrays.stream(IsRpaSchemeUtil.trimFirstAndLastChar(
                task.getString("reportstatus"), ",").split(","))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

        ParamData paramData = new ParamData();
        paramData.setModelId(modelId);
        paramData.setTaskId(taskId);
        paramData.setSchemeId(task.getLong("scheme.id"));
        paramData.setJqType(task.getString("scheme.jqtype"));
        paramData.setNote(task.getString("scheme.note"));
        paramData.setScenarioId(task.getLong("scenario.id"));
        paramData.setYearId(yearId);
        paramData.setPeriodId(periodId);
        paramData.setOrgFlowStatus(mcStatus);
        paramData.setReportStatus(reportStatus);
        paramData.setTask(task);
        paramData.setFormulaSchemeId(formulaScheme.getLong("id"));
        return paramData;
    }

    /**
     * Validates in this order: model, year, period, then organisations, and the first failure
     * throws. An id of 0 counts as missing. Once everything passes, the model, scenario, year and
     * period numbers are resolved into paramData for the later helpers, which needs the scenario
     * id set earlier by initParamData.
     */
    private static void check(ParamData paramData, Map<Long, RangeEnum> orgs){
        if (paramData.getModelId() == 0 || !ModelPermHelper.hasModelPerm(paramData.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("该“体系”已不存在或无权限。",
                    "ReportingTaskServiceHelper_1", "fi-bcm-formplugin", new Object[0]));
        }

        PermissionService permService = PermissionServiceImpl.getInstance(paramData.getModelId());
        long dimYearId = MemberReader.getDimensionIdByNum(paramData.getModelId(), PresetConstant.FY_DIM);
        // Year and period are checked against their own dimension ids and accept either write or
        // read permission.
        if (paramData.getYearId() == 0 || !permService.hasWriteOrReadPerm(dimYearId, paramData.getYearId())) {
            throw new KDBizException(ResManager.loadKDString("该“财年”已不存在或无权限。",
                    "ReportingTaskServiceHelper_3", "fi-bcm-formplugin", new Object[0]));
        }

        long dimPeriodId = MemberReader.getDimensionIdByNum(paramData.getModelId(), PresetConstant.PERIOD_DIM);
        if (paramData.getPeriodId() == 0 || !permService.hasWriteOrReadPerm(dimPeriodId, paramData.getPeriodId())) {
            throw new KDBizException(ResManager.loadKDString("该“期间”已不存在或无权限。",
                    "ReportingTaskServiceHelper_4", "fi-bcm-formplugin", new Object[0]));
        }

        if (orgs == null || orgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("“组织”不能空。",
                    "ReportingTaskServiceHelper_5", "fi-bcm-formplugin", new Object[0]));
        }
        paramData.setModelNumber(MemberReader.findModelNumberById(paramData.getModelId()));
        paramData.setScenarioNumber(MemberReader.findScenaMemberById(paramData.getModelId(),
                paramData.getScenarioId()).getNumber());
        paramData.setYearNumber(MemberReader.findFyMemberById(paramData.getModelId(),
                paramData.getYearId()).getNumber());
        paramData.setPeriodNumber(MemberReader.findPeriodMemberById(paramData.getModelId(),
                paramData.getPeriodId()).getNumber());
    }

    /**
     * 去掉.dbf后缀
     */
    private static String removeExtend(String fileName){
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        String lowerCaseFilename = fileName.toLowerCase();
        if (lowerCaseFilename.endsWith(".dbf")){
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    /**
     * Reloads the full task by primary key, sets the executor to the current user and the
     * execution time to the current server time, then saves it. If the task no longer exists, it
     * returns without writing anything.
     */
    private static void addTaskLog(long taskId){
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "bcm_reporting_task");
        if (task == null) {
            return;
        }
        // 设置“执行人”为当前操作人，并修改“执行时间”
        task.set("executor", RequestContext.get().getCurrUserId());
        task.set("executiontime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }
}
