/*
 * Serves the Excel client's API for consolidation offset adjustment entries: headers in
 * bcm_rptadjust and their rows in bcm_rptadjustdata. It covers listing and paging, loading
 * details, saving, deleting, changing status, reading operation logs, offering business types and
 * producing entry numbers. Every call reads its inputs from the inherited param map and the model,
 * scenario, year and period getters. Saving runs upsertRptAdjustOffset, then save, then
 * getListMapData, then the API parser and a checked save, then a reload through sortAdjustDatas
 * and getRptAdjustDtoByDynamicObj. Delete and status changes start background work and return the
 * newest matching progress record id, which getAdjustLogInfo then looks up in the cache.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.api.AdjustDynParserForAPI;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustDataModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 抵消调整
 *
 */
public class ExcelAdjustOffsetAction extends AbstractExcelAction {

    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * String forms of the entry source codes treated as ordinary rows. save uses this list as a
     * QFilter on "entrysource" when the request is not a linkage one.
     */
    public static final List<String> normalSourceType = new ArrayList<>(16);
    /**
     * Holds four merge-level business types, filled once in the static block below.
     */
    public static final List<BusinessTypeEnum> MergeBizTypes = new ArrayList<>(4);

    // 普通分录来源类型
    static {
        // The static block fills both lists once, at class load. getRptAdjustOffsetDetails keeps
        // its own Integer copy of these codes because it compares them against getInt values
        // instead of building a query filter.
        normalSourceType.add(String.valueOf(1));
        normalSourceType.add(String.valueOf(3));
        normalSourceType.add(String.valueOf(5));
        normalSourceType.add(String.valueOf(7));
        normalSourceType.add(String.valueOf(8));
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTSUBLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTLAYERLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL);
        MergeBizTypes.add(BusinessTypeEnum.ADJUSTCONTRIBUTIONLEVEL);
    }

    /**
     * Every later getter and param lookup reads the map passed here, so it must carry each key the
     * called method casts, such as entityIds, status, classifications, pkIds or isLinkage.
     */
    public ExcelAdjustOffsetAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 获取excel抵消调整单中的数据
     *
     * @return
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetList() {
        // Header ids come from queryAdjustIds for the current context and the requested entities.
        // The entityIds list is copied into a HashSet, so duplicate entity ids collapse, and null
        // is passed as the extra filter list.
        List<Long> ids = AdjustQueryServiceHelper.queryAdjustIds(getModelId(), getScenarioId(), getYearId(), getPeriodId(), new HashSet<>((List<Long>) param.get("entityIds")), null).stream().collect(Collectors.toList());
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter("id", "in", ids));
        // Keeps only single-currency headers, the same "0" value that getListMapData writes when
        // saving.
        qFilters.add(new QFilter("multiplecurrency", "=", "0"));
        // The status list is passed straight into an "in" filter, so it must be present in param.
        qFilters.add(new QFilter("status", "in", (List<String>) param.get("status")));
        List<Long> classifications = (List<Long>) param.get("classifications");
        // classifications must not be null. An empty list adds no catalog filter, so headers from
        // every catalog come back.
        if (classifications.size() > 0) {
            qFilters.add(new QFilter("templatecatalog", "in", classifications.toArray()));
        }
        String selectField = "id,number,name,status,bussnesstype,balancetype,journaltype,entrysource,sourcetype,extendfrom,allshareorg,templatecatalog.name,templatecatalog.id,description,belongorg.name,belongorg.id";
        // Rows come back ordered by entry number, and the output list keeps that order.
        DynamicObjectCollection dySource = QueryServiceHelper.query("bcm_rptadjust", selectField, qFilters.toArray(new QFilter[0]), "number");
        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        for (DynamicObject obj : dySource) {
            AdjustOffsetModel adjust = new AdjustOffsetModel();
            adjust.setId(obj.getLong("id"));
            adjust.setName(obj.getString("name"));   // 名称
            adjust.setCode(obj.getString("number")); // code
            adjust.setStatus(obj.getInt("status"));  // 状态
            adjust.setBussnessType(obj.getString("bussnesstype"));   // 业务类型
            adjust.setBalanceCtrl(obj.getInt("balancetype"));   // 平衡控制
            adjust.setJournalType(obj.getInt("journaltype"));   // 分录类型
            adjust.setEntrySource(obj.getInt("entrysource"));
            adjust.setSourceType(obj.getInt("sourcetype"));     //来源类型
            adjust.setSourceCode(obj.getString("extendfrom"));  //来源单结code
            adjust.setBelongOrg(obj.getString("belongorg.name"));
            adjust.setBelongOrgId(obj.getLong("belongorg.id"));
            adjust.setClassificationName(obj.getString("templatecatalog.name"));
            adjust.setClassificationId(obj.getLong("templatecatalog.id"));
            adjust.setDescription(obj.getString("description"));  // 描述
            offsets.add(adjust);
        }
        return offsets;
    }

    /**
     * Maps exactly the given pkIds, applying no currency, status or catalog filter itself.
     * getOffsetListIds produces an id list with those filters, and the client can page through it
     * with this method.
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetListPage() {
        List<Long> ids = (List<Long>) param.get("pkIds");
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", ids));
        String selectField = "id,number,name,status,bussnesstype,balancetype,journaltype,entrysource,sourcetype,extendfrom,allshareorg,templatecatalog.name,templatecatalog.id,description,belongorg.name,belongorg.id";
        DynamicObjectCollection dySource = QueryServiceHelper.query("bcm_rptadjust", selectField, qFilters.toArray(new QFilter[0]), "number");
        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        for (DynamicObject obj : dySource) {
            AdjustOffsetModel adjust = new AdjustOffsetModel();
            adjust.setId(obj.getLong("id"));
            adjust.setName(obj.getString("name"));   // 名称
            adjust.setCode(obj.getString("number")); // code
            adjust.setStatus(obj.getInt("status"));  // 状态
            adjust.setBussnessType(obj.getString("bussnesstype"));   // 业务类型
            adjust.setBalanceCtrl(obj.getInt("balancetype"));   // 平衡控制
            adjust.setJournalType(obj.getInt("journaltype"));   // 分录类型
            adjust.setEntrySource(obj.getInt("entrysource"));
            adjust.setSourceType(obj.getInt("sourcetype"));     //来源类型
            adjust.setSourceCode(obj.getString("extendfrom"));  //来源单结code
            adjust.setBelongOrg(obj.getString("belongorg.name"));
            adjust.setBelongOrgId(obj.getLong("belongorg.id"));
            adjust.setClassificationName(obj.getString("templatecatalog.name"));
            adjust.setClassificationId(obj.getLong("templatecatalog.id"));
            adjust.setDescription(obj.getString("description"));  // 描述
            offsets.add(adjust);
        }
        return offsets;
    }

    /**
     * Returns the filtered, newest-first id list that the paging method above takes one slice at a
     * time.
     */
    public List<Long> getOffsetListIds(){
        return this.getOffsetPkIdsByFilter();
    }

    private List<Long> getOffsetPkIdsByFilter(){
        List<QFilter> qFilters = new ArrayList<>(4);
        // These filter paths carry the "adjust." prefix, unlike those in getRptAdjustOffsetList,
        // because they are handed to queryAdjustIds instead of to a direct header query.
        qFilters.add(new QFilter("adjust.multiplecurrency", "=", "0"));
        qFilters.add(new QFilter("adjust.status", "in", (List<String>) param.get("status")));
        List<Long> classifications = (List<Long>) param.get("classifications");
        // As in getRptAdjustOffsetList, an empty classifications list means no catalog
        // restriction, and a null one would fail here.
        if (classifications.size() > 0) {
            qFilters.add(new QFilter("adjust.templatecatalog", "in", classifications.toArray()));
        }
        // Ids come back ordered by header creation time, newest first. The trailing flag is passed
        // on as it stands.
        return AdjustQueryServiceHelper.queryAdjustIds(getModelId(), getScenarioId(), getYearId(), getPeriodId(), new HashSet<>((List<Long>) param.get("entityIds")), qFilters, "adjust.createtime desc", true).stream().collect(Collectors.toList());
    }

    /**
     * 获取目录
     *
     * @return
     */
    public List<TemplateCatalog> getRptAdjustCatalog() {
        // Collects the model's catalogs that are adjustment catalogs, or that have parent id 0, so
        // root nodes stay in and the client can build the tree.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("catalogtype", "=", String.valueOf(TemplateCatalogTypeEnum.ADJCATALOG.getType())).or("parent.id", "=", 0));
        // A user with root permission on the model sees every catalog. Any other user goes through
        // the permission filter below.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        // parent.id is aliased to parent_id so it can be read by that name when each
        // TemplateCatalog is filled. Rows come back in ascending sequence order.
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent.id parent_id,longnumber,sequence", qfBuilder.toArray(), "sequence ASC");
        DynamicObjectCollection catalogs = new DynamicObjectCollection();
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",String.valueOf(getModelId()),RequestContext.get().getUserId());
            // Only catalogs listed under the NO permission type are dropped. A catalog missing
            // from the map, or carrying any other permission type, is kept.
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            for (DynamicObject obj : catalogori) {
                if (! noPerms.contains(obj.getLong("id"))) {
                    catalogs.add(obj);
                }
            }
        } else {
            catalogs.addAll(catalogori);
        }
        List<TemplateCatalog> result = new ArrayList<>(catalogs.size());
        for (DynamicObject catalog : catalogs) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent_id"));
            result.add(currentCatalog);
        }
        return result;
    }

    /**
     * 删除excel抵消调整单中的数据
     *
     * @return
     */
    public ExcelApiOutput deleteRptAdjustOffsets() {
        List<Long> delRows = (List<Long>) param.get("delIds");
        // Deletion runs asynchronously, so this method returns before the rows are removed.
        AdjustClearOperation clearOper = new AdjustClearOperation(getModelId(), getScenarioId(), getYearId(), getPeriodId(), delRows);
        clearOper.asynexcute();

        // 获取后台任务返回的后台任务id
        QFBuilder qfBuilder = new QFBuilder();
        // The tracking id is the newest progress record, by begin time, for this model, the
        // current user and the delete operation type. If no record is found, traceId stays 0.
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("userid", "=", RequestContext.get().getCurrUserId()));
        qfBuilder.add(new QFilter("operationtype", "=", String.valueOf(AdjustOperTypeEnum.DELETEOPERATION.getValue())));
        DynamicObjectCollection dyobjs = QueryServiceHelper.query("bcm_adjustprogressentity", "id", qfBuilder.toArray(), "begintime desc");
        Long traceId = 0L;
        if (dyobjs.size() > 0) {
            traceId = dyobjs.get(0).getLong("id");
        }
        ExcelApiOutput result = new ExcelApiOutput(true);
        // The client can poll getAdjustLogInfo with this id.
        result.setData(traceId);
        return result;
    }

    /**
     * 获取操作任务信息
     *
     * @return 缓存中无该任务记录时返回失败
     */
    public ExcelApiOutput getAdjustLogInfo() {
        // The record is read only from the operation cache, not from the database. A cache miss
        // gives a failed output with no data.
        Long traceId = LongUtil.toLong(param.get("traceId"));
        DynamicObject record = AdjustOperationThreadHelper.getAdjLogFromCache(traceId);
        if (null == record) {
            return new ExcelApiOutput(false);
        }
        AdjustLogModel logModel = new AdjustLogModel();
        logModel.setId(record.getLong("id"));
        // model and userid are read as referenced objects here, while getAdjustLogList reads them
        // from a query row and a separate model load.
        logModel.setModelName(record.getDynamicObject("model").getString("name"));
        logModel.setModelNumber(record.getDynamicObject("model").getString("shownumber"));
        logModel.setOperateUser(record.getDynamicObject("userid").getString("name"));
        logModel.setAdjustOperationStatus(record.getInt("status"));
        logModel.setOperationType(record.getInt("operationtype"));
        logModel.setScenario(dyObjToMemberDto(record.getDynamicObject("scenario")));
        logModel.setYear(dyObjToMemberDto(record.getDynamicObject("year")));
        logModel.setPeriod(dyObjToMemberDto(record.getDynamicObject("period")));
        logModel.setStartTime(record.getDate("begintime"));
        logModel.setEndTime(record.getDate("endtime"));
        // The stored failure text is cleaned by handErrorlog before it goes out.
        logModel.setErrorLog(handErrorlog(record.getString("failedlog")));
        logModel.setCount(record.getInt("count"));
        logModel.setSuccessCount(record.getInt("successcount"));
        logModel.setErrorCount(record.getInt("errorcount"));
        ExcelApiOutput output = new ExcelApiOutput(true);
        output.setData(logModel);
        return output;
    }

    /**
     * 获取操作任务信息
     *
     * @return
     */
    public List<AdjustLogModel> getAdjustLogList() {
        // The row limit defaults to 20. A "count" param overrides it and must hold an Integer for
        // the cast to work.
        int rowLimit = 20;
        Long modelId = getModelId();
        if (param.containsKey("count")) {
            rowLimit = (int) param.get("count");
        }
        // The model is loaded once, and its name, shownumber and number are reused for every log
        // row.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        String selectField = "id,operationtype,userid.name,status,scenario,year,period,begintime,endtime,failedlog,successcount,errorcount,count";
        // Returns at most rowLimit progress records for the model, newest begin time first, from
        // all users and all operation types.
        DynamicObjectCollection logdyobjs = QueryServiceHelper.query("bcm_adjustprogressentity", selectField, qfBuilder.toArray(), "begintime desc", rowLimit);
        List<AdjustLogModel> result = new ArrayList<>(rowLimit);
        for (DynamicObject dyobj : logdyobjs) {
            AdjustLogModel logModel = new AdjustLogModel();
            logModel.setId(dyobj.getLong("id"));
            logModel.setModelName(model.getString("name"));
            logModel.setModelNumber(model.getString("shownumber"));
            logModel.setOperateUser(dyobj.getString("userid.name"));
            logModel.setAdjustOperationStatus(dyobj.getInt("status"));
            logModel.setOperationType(dyobj.getInt("operationtype"));
            // Scenario, year and period are stored as ids. getMemberDTO resolves each one from the
            // member cache by model number, using type codes 1, 2 and 3.
            logModel.setScenario(getMemberDTO(dyobj.getLong("scenario"), model.getString("number"), 1));
            logModel.setYear(getMemberDTO(dyobj.getLong("year"), model.getString("number"), 2));
            logModel.setPeriod(getMemberDTO(dyobj.getLong("period"), model.getString("number"), 3));
            logModel.setStartTime(dyobj.getDate("begintime"));
            logModel.setEndTime(dyobj.getDate("endtime"));
            logModel.setErrorLog(handErrorlog(dyobj.getString("failedlog")));
            logModel.setCount(dyobj.getInt("count"));
            logModel.setSuccessCount(dyobj.getInt("successcount"));
            logModel.setErrorCount(dyobj.getInt("errorcount"));
            result.add(logModel);
        }
        return result;
    }

    /**
     * Returns null for a null object, so a dimension left empty on a row stays null in the output.
     */
    private DimMember dyObjToMemberDto(DynamicObject obj) {
        if (null == obj) {
            return null;
        }
        DimMember dimMember = new DimMember();
        dimMember.setNumber(obj.getString("number"));
        dimMember.setName(obj.getString("name"));
        dimMember.setId(obj.getLong("id"));
        return dimMember;
    }


    /**
     * Type 1 looks up a scenario, 2 a fiscal year and 3 a period. Any other type, or an id missing
     * from the cache, returns null. The id in the result is the argument, not the node's.
     */
    private DimMember getMemberDTO(long id, String modelNumber, int type) {
        IDNumberTreeNode member = null;
        if (type == 1) {
            member = MemberReader.findScenaMemberById(modelNumber, id);
        } else if (type == 2) {
            member = MemberReader.findFyMemberById(modelNumber, id);
        } else if (type == 3) {
            member = MemberReader.findPeriodMemberById(modelNumber, id);
        }
        if (null == member) {
            return null;
        }
        DimMember dimMember = new DimMember();
        dimMember.setNumber(member.getNumber());
        dimMember.setName(member.getName());
        dimMember.setId(id);
        return dimMember;
    }

    /**
     * Same as the single-argument form, but it also stamps the id of the dimension the member
     * belongs to, taken from the dimension number-to-id map.
     */
    private DimMember dyObjToMemberDto(DynamicObject obj, Long dimensionId) {
        if (null == obj) {
            return null;
        }
        DimMember dimMember = new DimMember();
        dimMember.setNumber(obj.getString("number"));
        dimMember.setName(obj.getString("name"));
        dimMember.setId(obj.getLong("id"));
        dimMember.setDimensionId(dimensionId);
        return dimMember;
    }

    /**
     * Strips a single leading "<Warning>" tag, removes every occurrence of the exception class
     * name and removes the error marker. For example, "<Warning>kd.bos.exception.KDExceptionRow
     * bad" becomes "Row bad". Null or empty input is returned unchanged.
     */
    private String handErrorlog(String curLogStr) {
        String warning = String.format("<%s>", ErrorLevel.Warning.name());
        if (StringUtils.isNotEmpty(curLogStr) && curLogStr.startsWith(warning)) {
            curLogStr = curLogStr.substring(warning.length());
        }
        if (StringUtils.isNotEmpty(curLogStr)) {
            // replaceAll takes a regular expression, which is why the dots are escaped. Without
            // the escapes they would match any character.
            curLogStr = curLogStr.replaceAll("kd\\.bos\\.exception\\.KDException", "");
        }
        if (StringUtils.isNotEmpty(curLogStr) && curLogStr.contains("/**ERROR**/")) {
            curLogStr = curLogStr.replace("/**ERROR**/", "");
        }
        return curLogStr;
    }

    /**
     * 获取抵消调整单详情数据
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetDetails() {
        // Full header objects are loaded here because the row mapping needs entry lists and
        // referenced objects. isLinkage must be present, since it is unboxed directly.
        List<Long> pkIds = (List<Long>) param.get("pkIds");
        boolean isLinkage = (Boolean) param.get("isLinkage");
        DynamicObject[] dySource = BusinessDataServiceHelper.load(pkIds.toArray(),EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        List<QFilter> qFilters = new ArrayList<>(5);
        // Collects the non-zero linked source header ids, so rows stored under a linked source
        // header can be shown together with the header that links to it.
        List<Long> linkIds = Arrays.stream(dySource).map(x -> x.getLong("linkagelinksource")).filter(x -> x != 0).collect(Collectors.toList());
        // One query fetches the rows of every requested header and of every linked source, ordered
        // by showseq. Each header's rows are picked out of this array below.
        qFilters.add(new QFilter("adjust", "in", pkIds).or(new QFilter("adjust", "in", linkIds)));
        String selectFields = "adjust,id,dseq,showseq,groupnum,description,entrysource,merge,entity,account,year,period,scenario,process,currency,audittrail,changetype,internalcompany,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,isdefaultcurrency,mycompany";
        DynamicObject[] dataEntrySource = BusinessDataServiceHelper.load("bcm_rptadjustdata", selectFields, qFilters.toArray(new QFilter[0]), "showseq");
        Map<String, String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
        Map<String, Long> dimNumberToIdMap = getDimensionNumberIdMap();
        // A local Integer list that shadows the static String list, because the filter below
        // compares it with getInt values.
        List<Integer> normalSourceType = new ArrayList<>(16); // 普通分录来源类型
        normalSourceType.add(1);
        normalSourceType.add(3);
        normalSourceType.add(5);
        normalSourceType.add(7);
        normalSourceType.add(8);

        List<AdjustOffsetModel> offsets = new ArrayList<>(16);
        for (DynamicObject obj : dySource) {
            List<DynamicObject> adjustDatas = Arrays.stream(dataEntrySource).filter(x -> {
                // For a linkage request, or a header whose entry source is source linkage or share
                // linkage, the header gets all rows of its own and of its linked source. Otherwise
                // it gets only its own rows whose entry source is one of the ordinary codes.
                if (isLinkage || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(obj.getString("entrysource")) || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(obj.getString("entrysource"))) {
                    return x.getLong("adjust.id") == obj.getLong("id") || x.getLong("adjust.id") == obj.getLong("linkagelinksource");
                }
                return (x.getLong("adjust.id") == obj.getLong("id")) && normalSourceType.contains(x.getInt("entrysource"));
            }).collect(Collectors.toList());

            // The output keeps the order of pkIds as loaded, and each header's rows follow
            // sortAdjustDatas.
            List<DynamicObject> adjustDatasSorted = sortAdjustDatas(adjustDatas);
            offsets.add(getRptAdjustDtoByDynamicObj(obj, adjustDatasSorted, customDimMap, dimNumberToIdMap));
        }
        return offsets;
    }

    /**
     * Changes the passed rows in place: each LINK-source row copies the showseq of the row in the
     * same group whose dseq equals the first dash segment of its own. For example, a link row with
     * dseq "2-1" in group G1 takes the showseq of G1's row "2", so it sorts right after that row.
     */
    private List<DynamicObject> sortAdjustDatas(List<DynamicObject> adjustDatas) {
        // 链接层API模板的层次排序序号，与所来源的源头分录的层次排序序号相同
        adjustDatas.forEach(x -> {
            if (ElimRptAdjSourceTypeEnum.LINK.getValue() == x.getInt("entrysource")) {
                Optional<String> op = Arrays.stream(StringUtils.split(x.getString("dseq"), false, '-')).findFirst();
                if (op.isPresent()) {
                    // If no row in the group matches, the link row keeps its own showseq.
                    Optional<DynamicObject> opData = adjustDatas.stream().filter(k -> k.getString("groupnum").equals(x.getString("groupnum")) && k.getString("dseq").equals(op.get())).findFirst();
                    if (opData.isPresent()) {
                        x.set("showseq", opData.get().getInt("showseq"));
                    }
                }
            }
        });
        // Sorts by showseq first. Rows with the same showseq are then ordered by dseq through the
        // comparator below.
        Comparator<DynamicObject> showSeqComp = Comparator.comparing((x) -> x.getInt("showseq"));
        Comparator<DynamicObject> seqComp = showSeqComp.thenComparing((x, y) -> {
            String xdesq = x.getString("dseq");
            String ydesq = y.getString("dseq");
            // Blank dseq values sort after non-blank ones, and two blanks count as equal.
            if (org.apache.commons.lang3.StringUtils.isBlank(xdesq) && org.apache.commons.lang3.StringUtils.isBlank(ydesq)) {
                return 0;
            }
            if (org.apache.commons.lang3.StringUtils.isBlank(xdesq)) {
                return 1;
            }
            if (org.apache.commons.lang3.StringUtils.isBlank(ydesq)) {
                return -1;
            }
            // A shorter dseq sorts first, so "3" comes before "10". When lengths are equal, fewer
            // segments come first, so "123" comes before "2-1". Otherwise the last segments are
            // compared as numbers, so "2-1" comes before "2-3". Each last segment must parse as an
            // int.
            if (xdesq.length() == ydesq.length()) {
                String[] xdesqArr = xdesq.split("-");
                String[] ydesqArr = ydesq.split("-");
                if (xdesqArr.length != ydesqArr.length || xdesqArr.length == 0) {
                    return xdesqArr.length - ydesqArr.length;
                }
                return Integer.parseInt(xdesqArr[xdesqArr.length - 1]) - Integer.parseInt(ydesqArr[ydesqArr.length - 1]);
            } else {
                return xdesq.length() - ydesq.length();
            }
        });
        // Returns a new list. The stream sort is stable, so rows that compare equal keep their
        // query order.
        return adjustDatas.stream().sorted(seqComp).collect(Collectors.toList());
    }

    /**
     * Builds the client model from a fully loaded header and its already sorted rows.
     * getRptAdjustOffsetDetails and save both use it, so the reloaded result after a save matches
     * what a detail query returns.
     */
    private AdjustOffsetModel getRptAdjustDtoByDynamicObj(DynamicObject obj, List<DynamicObject> adjustDatas, Map<String, String> customDimMap, Map<String, Long> dimNumberToIdMap) {
        AdjustOffsetModel adjust = new AdjustOffsetModel();
        adjust.setId(obj.getLong("id"));
        adjust.setName(obj.getString("name"));   // 名称
        adjust.setCode(obj.getString("number")); // code
        adjust.setStatus(obj.getInt("status"));  // 状态
        adjust.setBussnessType(obj.getString("bussnesstype"));   // 业务类型
        adjust.setBalanceCtrl(obj.getInt("balancetype"));   // 平衡控制
        adjust.setJournalType(obj.getInt("journaltype"));   // 分录类型
        adjust.setLinkCreateType(obj.getInt("linkcreatetype"));
        adjust.setEntrySource(obj.getInt("entrysource"));
        adjust.setSourceType(obj.getInt("sourcetype"));     //来源类型
        adjust.setSourceCode(obj.getString("extendfrom"));  //来源单结code
        // belongorg is optional. When it is absent, the organisation name and id stay unset.
        if (null != obj.getDynamicObject("belongorg")) {
            adjust.setBelongOrg(obj.getDynamicObject("belongorg").getString("name"));
            adjust.setBelongOrgId(obj.getDynamicObject("belongorg").getLong("id"));
        }
        adjust.setClassificationName(obj.getString("templatecatalog.name"));
        adjust.setClassificationId(obj.getLong("templatecatalog.id"));
        adjust.setDescription(obj.getString("description"));  // 描述
        DynamicObjectCollection comDimDys = obj.getDynamicObjectCollection("commembentry");
        // Common dimensions are keyed by dimension number, skipping entries whose entity sign is
        // bcm_mergenode. Collectors.toMap throws if two entries share a dimension number.
        Map<String, DimMember> comDims = comDimDys.stream().filter(x -> !x.getString("comentitysign").equals("bcm_mergenode")).collect(Collectors.toMap(x -> x.getDynamicObject("comdimension").getString("number"), x -> {
            Long memberId = x.getLong("commembid");
            DynamicObject comDimension = x.getDynamicObject("comdimension");
            if (null == comDimension) {
                return null;
            }
            String entryTreeNumber = comDimension.getString("memberform");
            // Each member is resolved through the dimension's member form and the stored member
            // id, and the dimension id is taken from the cached node.
            IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), entryTreeNumber, memberId);
            DimMember member = new DimMember();
            member.setId(memberId);
            member.setNumber(memberNode.getNumber());
            member.setName(memberNode.getName());
            member.setDimensionId(memberNode.getDimId());
            return member;
        }));
        adjust.setCommonDims(comDims);   // 公共维
        DynamicObjectCollection speradDimDys = obj.getDynamicObjectCollection("spreadmembentry");
        // Spread dimensions go out only as their dimension numbers, in entry order.
        List<String> speradDims = speradDimDys.stream().map(x -> x.getDynamicObject("spreaddimension").getString("number")).collect(Collectors.toList());
        adjust.setSpreadDims(speradDims);
        List<AdjustDataModel> datas = new ArrayList<>(16);
        for (DynamicObject data : adjustDatas) {
            // Only default-currency rows are sent to the client, and every other row of the header
            // is skipped.
            if (!data.getBoolean("isdefaultcurrency")) {
                continue;
            }
            AdjustDataModel dataModel = new AdjustDataModel();
            dataModel.setId(data.getLong("id"));
            dataModel.setAdjustId(data.getLong("adjust.id"));
            dataModel.setSeq(data.getString("dseq"));
            dataModel.setGroup(data.getString("groupnum"));
            dataModel.setDescription(data.getString("description"));
            dataModel.setEntrySource(data.getInt("entrysource"));
            if (null != data.getDynamicObject("merge")) {
                // The merge node is a member of the entity dimension, so it gets the entity
                // dimension id.
                dataModel.setMergeEntity(dyObjToMemberDto(data.getDynamicObject("merge"), dimNumberToIdMap.get(DimTypesEnum.ENTITY.getNumber())));
            }
            if (null != data.getDynamicObject("entity")) {
                DimMember curEntity = dyObjToMemberDto(data.getDynamicObject("entity"), dimNumberToIdMap.get(DimTypesEnum.ENTITY.getNumber()));
                // The entity also carries its parent id and consolidation scheme id, which the
                // client cannot get from the member number alone.
                curEntity.setParentId(data.getDynamicObject("entity").getDynamicObject("parent").getLong("id"));
                curEntity.setSchemeId(data.getDynamicObject("entity").getLong("cslscheme_id"));
                dataModel.setEntity(curEntity);
            }
            dataModel.setAccount(dyObjToMemberDto(data.getDynamicObject("account"), dimNumberToIdMap.get(DimTypesEnum.ACCOUNT.getNumber())));
            dataModel.setYear(dyObjToMemberDto(data.getDynamicObject("year"), dimNumberToIdMap.get(DimTypesEnum.YEAR.getNumber())));
            dataModel.setPeriod(dyObjToMemberDto(data.getDynamicObject("period"), dimNumberToIdMap.get(DimTypesEnum.PERIOD.getNumber())));
            dataModel.setScenario(dyObjToMemberDto(data.getDynamicObject("scenario"), dimNumberToIdMap.get(DimTypesEnum.SCENARIO.getNumber())));
            dataModel.setProcess(dyObjToMemberDto(data.getDynamicObject("process"), dimNumberToIdMap.get(DimTypesEnum.PROCESS.getNumber())));
            dataModel.setCurrency(dyObjToMemberDto(data.getDynamicObject("currency"), dimNumberToIdMap.get(DimTypesEnum.CURRENCY.getNumber())));
            dataModel.setAudittrail(dyObjToMemberDto(data.getDynamicObject("audittrail"), dimNumberToIdMap.get(DimTypesEnum.AUDITTRIAL.getNumber())));
            dataModel.setMycompany(dyObjToMemberDto(data.getDynamicObject("mycompany"), dimNumberToIdMap.get(DimTypesEnum.MYCOMPANY.getNumber())));

            dataModel.setChangetype(dyObjToMemberDto(data.getDynamicObject("changetype"), dimNumberToIdMap.get(DimTypesEnum.CHANGETYPE.getNumber())));
            dataModel.setInternalcompany(dyObjToMemberDto(data.getDynamicObject("internalcompany"), dimNumberToIdMap.get(DimTypesEnum.INTERCOMPANY.getNumber())));
            dataModel.setMultigaap(dyObjToMemberDto(data.getDynamicObject("multigaap"), dimNumberToIdMap.get(DimTypesEnum.MULTIGAAP.getNumber())));
            dataModel.setDatasort(dyObjToMemberDto(data.getDynamicObject("datasort"), dimNumberToIdMap.get(DimTypesEnum.DATASORT.getNumber())));
            // 自定义维
            Map<String, DimMember> customDim = new HashMap<>(16);
            // customDimMap maps each custom dimension number to the row field that stores it.
            // Every custom dimension gets an entry, and the value is null when the row leaves that
            // field empty.
            for (Map.Entry<String, String> kv : customDimMap.entrySet()) {
                customDim.put(kv.getKey(), dyObjToMemberDto(data.getDynamicObject(kv.getValue()), dimNumberToIdMap.get(kv.getKey())));
            }
            dataModel.setCustomDims(customDim);
            dataModel.setDebit(data.getBigDecimal("debit"));
            dataModel.setCredit(data.getBigDecimal("credit"));
            datas.add(dataModel);
        }
        adjust.setEntrys(datas);
        return adjust;
    }

    /**
     * 更新抵消调整单（如果传了ID则更新，如果没有传ID则新增）
     *
     * @return
     */
    public List<ExcelApiOutput> upsertRptAdjustOffset() {
        Long modelId = getModelId();
        // isLinkage must be present in param, since it is cast directly to a primitive.
        boolean isLinkage = (boolean) param.get("isLinkage");
        // 批量保存参数
        AdjustDataSaveParam dataSaveParam = JSON.parseObject(JSON.toJSONString(param.get("dataSaveParam")), new TypeReference<AdjustDataSaveParam>() {
        });
        if (null == dataSaveParam){
            dataSaveParam = new AdjustDataSaveParam();
        }

        // Client headers with their rows. An id of 0 marks a new header or row, which the parser
        // treats as an insert.
        List<AdjustOffsetModel> adjusts = JSON.parseObject(JSON.toJSONString(param.get("adjustOffsets")), new TypeReference<List<AdjustOffsetModel>>() {
        });
        List<ExcelApiOutput> saveResult = save(modelId, isLinkage,adjusts);
        // Keeps only outputs that succeeded and carry a model. These are the headers the post-save
        // task will process.
        List<AdjustOffsetModel> sucOffset = saveResult.stream().filter(x -> null != x.getData() && x.isSuccess()).map(x -> (AdjustOffsetModel) x.getData()).collect(Collectors.toList());

        // 保存状态的单据同步派发保存任务，并将任务错误回写到对应结果
        if (sucOffset.size() > 0 && RptAdjustStatusEnum.SAVE.status().equals(String.valueOf(sucOffset.get(0).getStatus()))) {
            AdjustOperationContext actx = new AdjustOperationContext(modelId, getScenarioId(), getYearId(), getPeriodId());
            actx.setDataSaveParam(dataSaveParam);
            Set<Long> ids = sucOffset.stream().map(x -> x.getId()).collect(Collectors.toSet());
            // This local log shadows the logger field and holds the task's record, which is turned
            // into an OperationResult.
            AdjRecordLog log = AdjustOperTaskSchedulePlan.dispatchSaveTaskSync(actx, ids,null);
            OperationResult saveOptResult = log.toOperationResult();
            for (OperateErrorInfo errorInfo : saveOptResult.getAllErrorInfo()) {
                Long pkId = (Long)errorInfo.getPkValue();
                // Matches on the header id, so one error can flip at most one output, the first
                // with that id.
                Optional<ExcelApiOutput> optOutput = saveResult.stream().filter(x -> null != x.getData() && ((AdjustOffsetModel) x.getData()).getId().equals(pkId)).findFirst();
                if (optOutput.isPresent()) {
                    optOutput.get().setSuccess(false);
                    optOutput.get().setMessage(errorInfo.getMessage());
                }
            }
        }
        return saveResult;
    }

    @NotNull
    private List<ExcelApiOutput> save(Long modelId, boolean isLinkage, List<AdjustOffsetModel> adjust) {
        // Client models become the parser's map structure. The parser returns header objects in p1
        // and, in p2, lists of objects keyed by a Long id.
        List<Map<String, Object>> mapDatas = getListMapData(adjust);
        Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = AdjustDynParserForAPI.convertNumMapForDynamic(getCtx(), mapDatas);
        // Ids are copied back by position, so header i from the parser must line up with input
        // model i. New headers take the ids assigned during conversion.
        for (int i = 0; i < adjust.size(); i++) {
            adjust.get(i).setId(pars.p1.get(i).getLong("id"));
        }
        // 保存抵消调整单头和分录数据
        AdjustOperationContext _ctx = new AdjustOperationContext(modelId, getScenarioId(), getYearId(), getPeriodId());
        // Marks the save as coming from the EPM client, matching the isFromEpmClient flag in
        // getCtx.
        _ctx.setFromEmpClient(true);  // 来自EPM客户端
        // The checked save reports which header ids succeeded, and that list decides, for each
        // header, whether it is reloaded or reported as failed.
        OperationResult op = AdjustOperationHelper.saveDataWithCheck(_ctx, pars.p1, pars.p2);
        List<ExcelApiOutput> outputs = new ArrayList<>(adjust.size());
        Map<String, String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
        Map<String, Long> dimNumberToIdMap = getDimensionNumberIdMap();
        // Every field of the row entity is selected, so getRptAdjustDtoByDynamicObj can read
        // referenced objects such as the entity parent.
        String dataFieldSelect = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
        for (int i = 0; i < adjust.size(); i++) {
            if (op.getSuccessPkIds().contains(adjust.get(i).getId())) {
                DynamicObject dySourceSaved = BusinessDataServiceHelper.loadSingle(adjust.get(i).getId(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
                List<QFilter> qFilters = new ArrayList<>(5);
                // For a linkage save, a header with a linked source also reloads the rows stored
                // under that source.
                if (isLinkage && 0 != dySourceSaved.getLong("linkagelinksource")) {
                    qFilters.add(new QFilter("adjust", "=", dySourceSaved.get("id")).or(new QFilter("adjust", "=", dySourceSaved.getLong("linkagelinksource"))));
                } else {
                    qFilters.add(new QFilter("adjust", "=", dySourceSaved.get("id")));
                }
                // For a non-linkage save, only rows with ordinary entry sources are reloaded, the
                // same rule getRptAdjustOffsetDetails applies.
                if (!isLinkage) { //普通集团抵消调整单
                    qFilters.add(new QFilter("entrysource", "in", normalSourceType));
                }
                // Rows load in dseq order and are then reordered by sortAdjustDatas, so the output
                // order matches the detail query.
                DynamicObject[] dataEntrySource = BusinessDataServiceHelper.load("bcm_rptadjustdata", dataFieldSelect, qFilters.toArray(new QFilter[0]), "dseq");
                List<DynamicObject> sortedDatas = sortAdjustDatas(Arrays.stream(dataEntrySource).collect(Collectors.toList()));
                AdjustOffsetModel savedModel = getRptAdjustDtoByDynamicObj(dySourceSaved, sortedDatas, customDimMap, dimNumberToIdMap);
                ExcelApiOutput output = new ExcelApiOutput(true);
                output.setData(savedModel);
                outputs.add(output);
            } else {
                Long tempPkId = adjust.get(i).getId();
                // A failed header returns its input model, now carrying the assigned id, together
                // with the first error message whose key equals that id. If there is no matching
                // error, it returns a failure with no message.
                Optional<OperateErrorInfo> errOpt = op.getAllErrorInfo().stream().filter((x) -> x.getPkValue().equals(tempPkId)).findFirst();
                if (errOpt.isPresent()) {
                    ExcelApiOutput output = new ExcelApiOutput(false, errOpt.get().getMessage());
                    output.setData(adjust.get(i));
                    outputs.add(output);
                } else {
                    ExcelApiOutput output = new ExcelApiOutput(false);
                    output.setData(adjust.get(i));
                    outputs.add(output);
                }
            }
        }
        return outputs;
    }


    public List<AdjustBussinessTypeModel> getBussinessTypeModels() {
        List<AdjustBussinessTypeModel> result = new ArrayList<>(16);
        // The names come from getBussinessType, so they already reflect the model's configuration
        // and the process-tree check.
        List<Pair<LocaleString, String>> items = getBussinessType(getModelId());
        for (Pair<LocaleString, String> pair : items) {
            AdjustBussinessTypeModel model = new AdjustBussinessTypeModel();
            String name = pair.p2;
            // The name is expected to match an enum constant, because the result's process number
            // and name are read directly.
            BusinessTypeEnum type = BusinessTypeEnum.searchByName(name);
            model.setDescribe(pair.p1.getLocaleValue());
            model.setProcNumber(type.getProcessNumber());
            model.setType(type.getName());
            result.add(model);
        }
        return result;
    }

    /**
     * Returns one more than the highest numeric suffix among groups shaped "G" followed by digits.
     * Other group strings count as 0. For example, G1, G3 and "X" give 4, and an empty list gives
     * 1.
     */
    private int getMaxGroupNum(List<AdjustDataModel> dataModels) {
        int maxGroupNum = 0;
        for (int i = 0; i < dataModels.size(); i++) {
            String groupNumStr = dataModels.get(i).getGroup();
            int groupNum = 0;
            if (groupNumStr != null && groupNumStr.startsWith("G")) {
                String temp = groupNumStr.substring(1);
                groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
            }
            if (groupNum > maxGroupNum) {
                maxGroupNum = groupNum;
            }
        }
        return maxGroupNum + 1;
    }

    /**
     * Maps each dimension number of the model to its id, so the output members can be stamped with
     * their dimension id.
     */
    private Map<String, Long> getDimensionNumberIdMap() {
        Map<String, Long> result = new HashMap<>(10);
        DynamicObjectCollection dimensions = QueryDimensionServiceHelper.getDimensionBaseInfos(getModelId());
        for (DynamicObject dim : dimensions) {
            result.put(dim.getString("number"), dim.getLong("id"));
        }
        return result;
    }

    /**
     * 更新状态
     *
     * @return
     */
    public ExcelApiOutput updateAdjustStatus() {
        List<Long> pkIds = (List<Long>) param.get("pkIds");
        // operType must hold an Integer. Its value picks the operation type and decides whether
        // this is a save, a cancel or a flow step.
        int status = (int) param.get("operType");
        AdjustOperTypeEnum operTypeEnum = AdjustOperTypeEnum.getEnumByValue(status);
        boolean isCancelOpertaion = false;
        if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION)
            isCancelOpertaion = true;

        AdjustOperationContext ctx = new AdjustOperationContext(getModelId(), getScenarioId(), getYearId(), getPeriodId());
        // A save operation dispatches the save task asynchronously with its own dataSaveParam.
        // Every other type goes through a flow operation, and BACKOPERATION uses the cancel
        // variant.
        if (operTypeEnum == AdjustOperTypeEnum.SAVEOPERATION) {
            AdjustDataSaveParam dataSaveParam = JSON.parseObject(JSON.toJSONString(param.get("dataSaveParam")), new TypeReference<AdjustDataSaveParam>() {
            });
            ctx.setDataSaveParam(dataSaveParam);
            AdjustOperTaskSchedulePlan.dispatchSaveTaskUnSync(ctx, new HashSet<>(pkIds), null);
        } else {
            AdjustFlowOperation adSubOp =
                    isCancelOpertaion ? new AdjustFlowCancelOperation(ctx, pkIds, operTypeEnum) : new AdjustFlowOperation(ctx, pkIds, operTypeEnum);
            adSubOp.asynexcute();
        }
        // 获取后台任务返回的后台任务id
        QFBuilder qfBuilder = new QFBuilder();
        // As in delete, the trace id is the newest progress record for this model, the current
        // user and this operation type, or 0 when none exists.
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("userid", "=", RequestContext.get().getCurrUserId()));
        qfBuilder.add(new QFilter("operationtype", "=", String.valueOf(operTypeEnum.getValue())));
        DynamicObjectCollection dyobjs = QueryServiceHelper.query("bcm_adjustprogressentity", "id", qfBuilder.toArray(), "begintime desc");
        Long traceId = 0L;
        if (dyobjs.size() > 0) {
            traceId = dyobjs.get(0).getLong("id");
        }
        ExcelApiOutput result = new ExcelApiOutput(true);
        result.setData(traceId);
        return result;
    }


    /**
     * Builds the business type choices for a model. First come the types configured in CM005 that
     * are marked to show, under their configured names. Then come enum types that are neither
     * configured nor excluded, under their default text.
     */
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId) {
        List<Pair<LocaleString, String>> items = new ArrayList<>(10);
        Set<String> existBussType = new HashSet<>(16);
        JSONArray bizTypeConfig = ConfigServiceHelper.getConfigCM005(modelId);
        bizTypeConfig.forEach(e -> {
            JSONObject entry = (JSONObject) e;
            // Every configured type is recorded before the isshow check, so a configured but
            // hidden type is never added back by the enum pass.
            existBussType.add(entry.getString("businesstypevalue"));
            if (entry.getBoolean("isshow")) {
                Pair<LocaleString, String> pair = Pair.onePair(LocaleString.fromMap((Map<String, String>) entry.get("showname")), entry.getString("businesstypevalue"));
                items.add(pair);
            }
        });
        Set<String> noContainsPr = new HashSet<>(16);
        // These three types are always left out of the enum pass.
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "EJE");
        // When the process member "EJE" is a leaf, the five OFFSETE types are left out. When it
        // has children, ADJUSTOFFSETLEVEL is left out instead. The EJE member must exist, since
        // isLeaf is called on the result directly.
        if (eje.isLeaf()) {
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        } else {
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }
        Arrays.stream(BusinessTypeEnum.values()).forEach(p -> {
            boolean isShow = !existBussType.contains(p.getName()) && !noContainsPr.contains(p.getName());
            if (isShow) {
                Pair<LocaleString, String> pair = Pair.onePair(new LocaleString(p.getText()), p.getName());
                items.add(pair);
            }
        });
        return items;
    }

    /**
     * The context handed to the parser carries model, scenario, year and period ids. It asks for
     * no number generation, so entry numbers come from the client's code field.
     */
    public Map<String, Object> getCtx() {
        Map<String, Object> result = new HashMap<>(6);
        result.put("model", getModelId());
        result.put("scenario", getScenarioId());
        result.put("year", getYearId());
        result.put("period", getPeriodId());
        result.put("isSysToMDD", true);
        result.put("isGenNum", false);
        result.put("isFromEpmClient", true);
        return result;
    }

    /**
     * Turns each client header into the nested map shape the parser reads. The header fields sit
     * at the top level, and commembentry, spreadmembentry and adjustdatas are lists of maps.
     */
    public List<Map<String, Object>> getListMapData(List<AdjustOffsetModel> adjustOffsetModels) {
        Map<String, String> customDimMap = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
        List<Map<String, Object>> result = new ArrayList<>(adjustOffsetModels.size());
        for (AdjustOffsetModel model : adjustOffsetModels) {
            Map<String, Object> item = new HashMap<>(16);
            item.put("id", model.getId());
            item.put("name", model.getName());
            item.put("quertKey", model.getQueryKey());
            item.put("number", model.getCode());
            item.put("entity", model.getBelongOrgId());
            // The process number comes from the enum whose index equals the model's business type.
            // If none matches, the "process" key is left out.
            Optional<BusinessTypeEnum> busType = Arrays.stream(BusinessTypeEnum.values()).filter(x -> x.getIndex().equals(model.getBussnessType())).findFirst();
            if (busType.isPresent()) {
                item.put("process", busType.get().getProcessNumber());
            }
            item.put("status", String.valueOf(model.getStatus()));
            item.put("journaltype", String.valueOf(model.getJournalType()));
            item.put("balancetype", model.getBalanceCtrl());
            item.put("linkcreatetype", String.valueOf(model.getLinkCreateType()));
            item.put("permissionnum", "");
            item.put("sourcetype", String.valueOf(model.getSourceType()));
            item.put("multiplecurrency", "0");
            item.put("cvtbeforecurrencynum", "");
            item.put("adjustcatalognum",model.getClassificationNumber());
            item.put("description",model.getDescription());
            item.put("creator", 0L);
            int seq = 0;
            // Common dimension entries are numbered from 0 in the map's iteration order.
            List<Map<String, Object>> commembentrys = new ArrayList<>(model.getCommonDims().size());
            for (Map.Entry<String, DimMember> entry : model.getCommonDims().entrySet()) {
                Map<String, Object> commembentry = new HashMap<>(3);
                commembentry.put("dimensionnum", entry.getKey());// 维度
                commembentry.put("membnum", entry.getValue().getNumber());// 成员
                commembentry.put("seq", seq);
                commembentrys.add(commembentry);
                seq++;
            }
            // Period, year and process are taken from the common dimensions when present, and
            // default to 0 or an empty string. They are used only for currency conversion below.
            long periodId = 0L;
            if (model.getCommonDims().containsKey(DimTypesEnum.PERIOD.getNumber())) {
                periodId = model.getCommonDims().get(DimTypesEnum.PERIOD.getNumber()).getId();
            }
            long yearId = 0L;
            if (model.getCommonDims().containsKey(DimTypesEnum.YEAR.getNumber())) {
                yearId = model.getCommonDims().get(DimTypesEnum.YEAR.getNumber()).getId();
            }
            String processNumber = "";
            if (model.getCommonDims().containsKey(DimTypesEnum.PROCESS.getNumber())) {
                processNumber = model.getCommonDims().get(DimTypesEnum.PROCESS.getNumber()).getNumber();
            }
            item.put("commembentry", commembentrys);
            List<Map<String, Object>> spreadmembentrys = new ArrayList<>(model.getSpreadDims().size());
            // The counter restarts at 0, so spread dimension entries are numbered separately from
            // common ones.
            seq = 0;
            for (String dimNum : model.getSpreadDims()) {
                Map<String, Object> spreadmembentry = new HashMap<>(3);
                spreadmembentry.put("dimensionnum", dimNum);
                spreadmembentry.put("seq", seq);
                spreadmembentrys.add(spreadmembentry);
                seq++;
            }
            item.put("spreadmembentry", spreadmembentrys);
            // The new group number is based only on rows already saved, those with an id other
            // than 0. For example, saved groups G1 and G2 give G3 for every new row of this
            // header.
            int maxGroupIndex = getMaxGroupNum(model.getEntrys().stream().filter(x -> x.getId() != 0).collect(Collectors.toList()));
            String groupNumber = "G" + maxGroupIndex;
            Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
            List<Map<String, Object>> dataEntrys = new ArrayList<>(model.getEntrys().size());
            for (AdjustDataModel dataModel : model.getEntrys()) {
                Map<String, Object> dataEntry = new HashMap<>(16);
                dataEntry.put("id", dataModel.getId());
                long orgId = 0;
                // For each fixed dimension, a common dimension value on the header overrides the
                // row's own member. If neither is set, the key is left out of the row map. The
                // chosen entity id feeds currency conversion.
                if (model.getCommonDims().containsKey(DimTypesEnum.ENTITY.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.ENTITY.getNumber())) {
                    dataEntry.put("entity", model.getCommonDims().get(DimTypesEnum.ENTITY.getNumber()).getNumber());
                    orgId = model.getCommonDims().get(DimTypesEnum.ENTITY.getNumber()).getId();
                } else if (null != dataModel.getEntity()) {
                    dataEntry.put("entity", dataModel.getEntity().getNumber());
                    orgId = dataModel.getEntity().getId();
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.AUDITTRIAL.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.AUDITTRIAL.getNumber())) {
                    dataEntry.put("audittrail", model.getCommonDims().get(DimTypesEnum.AUDITTRIAL.getNumber()).getNumber());
                } else if (null != dataModel.getAudittrail()) {
                    dataEntry.put("audittrail", dataModel.getAudittrail().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.MYCOMPANY.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.MYCOMPANY.getNumber())) {
                    dataEntry.put("mycompany", model.getCommonDims().get(DimTypesEnum.MYCOMPANY.getNumber()).getNumber());
                } else if (null != dataModel.getMycompany()) {
                    dataEntry.put("mycompany", dataModel.getMycompany().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.INTERCOMPANY.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    dataEntry.put("internalcompany", model.getCommonDims().get(DimTypesEnum.INTERCOMPANY.getNumber()).getNumber());
                } else if (null != dataModel.getInternalcompany()) {
                    dataEntry.put("internalcompany", dataModel.getInternalcompany().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.ACCOUNT.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.ACCOUNT.getNumber())) {
                    dataEntry.put("account", model.getCommonDims().get(DimTypesEnum.ACCOUNT.getNumber()).getNumber());
                } else if (null != dataModel.getAccount()) {
                    dataEntry.put("account", dataModel.getAccount().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.CURRENCY.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.CURRENCY.getNumber())) {
                    // Currency numbers pass through convertCurrency, so "EC" and "DC" are turned
                    // into an actual currency number for the chosen organisation and period.
                    dataEntry.put("currency", convertCurrency(model.getCommonDims().get(DimTypesEnum.CURRENCY.getNumber()).getNumber(), orgId, yearId, periodId, processNumber));
                } else if (null != dataModel.getCurrency()) {
                    dataEntry.put("currency", convertCurrency(dataModel.getCurrency().getNumber(), orgId, yearId, periodId, processNumber));
                }

                if (model.getCommonDims().containsKey(DimTypesEnum.CHANGETYPE.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.CHANGETYPE.getNumber())) {
                    dataEntry.put("changetype", model.getCommonDims().get(DimTypesEnum.CHANGETYPE.getNumber()).getNumber());
                } else if (null != dataModel.getChangetype()) {
                    dataEntry.put("changetype", dataModel.getChangetype().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.MULTIGAAP.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.MULTIGAAP.getNumber())) {
                    dataEntry.put("multigaap", model.getCommonDims().get(DimTypesEnum.MULTIGAAP.getNumber()).getNumber());
                } else if (null != dataModel.getMultigaap()) {
                    dataEntry.put("multigaap", dataModel.getMultigaap().getNumber());
                }
                if (model.getCommonDims().containsKey(DimTypesEnum.DATASORT.getNumber()) && null != model.getCommonDims().get(DimTypesEnum.DATASORT.getNumber())) {
                    dataEntry.put("datasort", model.getCommonDims().get(DimTypesEnum.DATASORT.getNumber()).getNumber());
                } else if (null != dataModel.getDatasort()) {
                    dataEntry.put("datasort", dataModel.getDatasort().getNumber());
                }

                // Custom dimensions are written under the lowercase field name from customDimMap,
                // with the same header-over-row rule. A row with a null custom map gets none of
                // them, not even header values.
                if (null != dataModel.getCustomDims()) {
                    for (Map.Entry<String, String> kv : customDimMap.entrySet()) {
                        String fieldName = kv.getValue();
                        if (model.getCommonDims().containsKey(kv.getKey()) && null != model.getCommonDims().get(kv.getKey())) {
                            dataEntry.put(fieldName.toLowerCase(), model.getCommonDims().get(kv.getKey()).getNumber());
                        } else if (dataModel.getCustomDims().containsKey(kv.getKey()) && null != dataModel.getCustomDims().get(kv.getKey())) {
                            dataEntry.put(fieldName.toLowerCase(), dataModel.getCustomDims().get(kv.getKey()).getNumber());
                        }
                    }
                }

                dataEntry.put("description", dataModel.getDescription());
                // Every row sent from the client is stored with entry source 3, one of the
                // ordinary codes, so a non-linkage reload picks it up.
                dataEntry.put("entrysource", 3);
                // New rows go into the new group and get sequence numbers from 1 upward, for
                // example 1, 2, 3. The model's group and seq are also updated. The map only ever
                // holds the one new group key.
                if (dataModel.getId() == 0) {
                    dataEntry.put("groupnum", groupNumber);
                    dataModel.setGroup(groupNumber);
                    int currentRowSeq = group2MaxSeq.computeIfAbsent(groupNumber, v -> new AtomicInteger(1)).getAndIncrement();
                    dataEntry.put("dseq", currentRowSeq);
                    dataModel.setSeq(String.valueOf(currentRowSeq));
                } else {
                    dataEntry.put("groupnum", String.valueOf(dataModel.getGroup()));
                    // Saved rows keep their group and sequence, and the sequence string must parse
                    // as an int.
                    dataEntry.put("dseq", Integer.parseInt(dataModel.getSeq()));
                }
                dataEntry.put("debit", dataModel.getDebit());
                dataEntry.put("credit", dataModel.getCredit());
                dataEntrys.add(dataEntry);
            }
            item.put("adjustdatas", dataEntrys);
            result.add(item);
        }
        return result;
    }

    /**
     * 方法描述：
     * 使用编码规则方式获取流水号
     */
    public  String GetAdjustOffsetCode() {
        // Returns an empty string when bcm_rptadjust has no code rule.
        CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_rptadjust");
        if (null == codeRuleInfo) {
            return "";
        }
        // An unsaved header carrying scenario, year, period and the current time is passed to the
        // number generator, which returns one number for it.
        DynamicObject adjustDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjustDy.set("scenario", getScenarioId());
        adjustDy.set("year", getYearId());
        adjustDy.set("period", getPeriodId());
        adjustDy.set("createtime", TimeServiceHelper.now());
        return AdjustOperationHelper.batchGetNumbers("bcm_rptadjust", Collections.singletonList(adjustDy)).get(0);
    }

    /**
     * 核算主体本位币时，币种转换
     *
     * @param ocurrency
     * @param orgId
     * @param yearId
     * @param periodId
     * @param processNumber
     * @return
     */
    public String convertCurrency(String ocurrency, long orgId, long yearId, long periodId, String processNumber) {
        // "EC" is replaced by the organisation's currency number, or null if none is found. "DC"
        // is resolved through the organisation and process. Any other code is returned unchanged.
        // ocurrency must not be null once it is not "EC".
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
            if (null == currencyDyna) {
                return null;
            }
            return currencyDyna.getString("number");
        } else if (ocurrency.equals("DC")) {
            return TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, ocurrency, yearId, periodId).p2;
        }
        return ocurrency;
    }
}
