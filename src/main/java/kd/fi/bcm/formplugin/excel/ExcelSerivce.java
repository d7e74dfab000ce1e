/*
 * Serves the calls of a spreadsheet client. Each public method reads named keys from a parameter
 * map (or takes an id) and either queries platform entities, OLAP cubes and calculation services
 * directly or hands the map to an action or helper class, returning DTO lists, plain maps or
 * ExcelApiOutput wrappers. The metadata methods (models, dimensions, members, periods, deletions)
 * support incremental sync by filtering on a client-sent time in yyyy-MM-dd HH:mm:ss form.
 * Write-side methods (OLAP saves, conversion, merge, calculation, checks) first test the
 * data-period status when model parameter CM012 is on and write an operation log afterwards. The
 * class holds no per-call state, so calls need no fixed order.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LicenseServiceUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.excel.action.DataTraceApiHelper;
import kd.fi.bcm.formplugin.excel.action.ExcelAdHocSolutionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelAdjustOffsetAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDataIntegrationAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDimMemberAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDimensionManagerAction;
import kd.fi.bcm.formplugin.excel.action.ExcelFormulaDataCollectAction;
import kd.fi.bcm.formplugin.excel.action.ExcelIntegrationAction;
import kd.fi.bcm.formplugin.excel.action.ExcelLoadAction;
import kd.fi.bcm.formplugin.excel.action.ExcelSaveAction;
import kd.fi.bcm.formplugin.excel.action.ExcelTemplateAction;
import kd.fi.bcm.formplugin.excel.action.ExcelVersionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelYearCarryAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimProperty;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.CalculateMessage;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DataTraceResult;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.formplugin.excel.dto.DimProperty;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.DynamicListF7Model;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.formplugin.excel.dto.EpmDataModel;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ExtendMember;
import kd.fi.bcm.formplugin.excel.dto.ExtendModel;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;
import kd.fi.bcm.formplugin.excel.dto.IntegrationObject;
import kd.fi.bcm.formplugin.excel.dto.IntegrationProperty;
import kd.fi.bcm.formplugin.excel.dto.IsDataSource;
import kd.fi.bcm.formplugin.excel.dto.LinkQueryParam;
import kd.fi.bcm.formplugin.excel.dto.MergeStructModel;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeEffEnum;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.TemplateDetail;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.adhoc.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustBussinessTypeModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustLogModel;
import kd.fi.bcm.formplugin.excel.dto.adjust.AdjustOffsetModel;
import kd.fi.bcm.formplugin.excel.dto.fidm.PermissionClass;
import kd.fi.bcm.formplugin.form.DocumentFileEntityService;
import kd.fi.bcm.formplugin.regularreport.helper.ReportingTaskServiceHelper;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqMember;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqUserInfo;
import kd.fi.bcm.formplugin.regularreport.helper.dto.Model;
import kd.fi.bcm.formplugin.regularreport.helper.dto.ReportingTask;
import kd.fi.bcm.formplugin.report.helper.ReportCalculateHelper;
import kd.fi.bcm.formplugin.report.helper.dto.CalculateReportDto;
import kd.fi.bcm.formplugin.report.helper.dto.ResultDto;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Declares no instance fields; every method works only from its arguments, the current
 * RequestContext and the static logger, so one instance can serve any sequence of calls.
 */
public class ExcelSerivce {
    /**
     * Shared by all methods: it records date parse failures, download timing, check errors and the
     * client log lines forwarded by uploadClientLog.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExcelSerivce.class);

    /**
     * 获取服务端版本、客户端版本及接口协议版本日期
     * @return
     */
    public Map<String, String> getEpmServerVersion() {
        // Every value is a literal except IsXkEpm, which is computed per call and passed through
        // String.valueOf, so it reaches the client as the text true or false rather than a
        // boolean.
        Map<String, String> map = new HashMap<>(16);
        map.put("EpmServerVersion", "1.1.1");
        map.put("EpmClientVersion", "1.6.1");
        map.put("EpmApiVersionDate", "2025-03-05");
        map.put("IsXkEpm", String.valueOf(IntergrationUtil.isXkEpm()));
        return map;
    }

    public Object getModelList(Map<String, Object> param) {
        // A null map returns null rather than an empty list; any non-null map, even an empty one,
        // goes on to the permission queries below.
        if (param == null) {
            return null;
        }
        // The user id comes from the request context as a string and is parsed to long; models on
        // which the user holds function permission form the first candidate id set.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter qUser = new QFilter("user.id", "=", userId);
        Set<Long> ids = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{qUser});

        // String.valueOf turns a missing reporttype key into the four-character text null rather
        // than a Java null, so the enum lookup and the CM comparison below always get a string.
        String reportType = String.valueOf(param.get("reporttype"));

        // The resolved application type is used only for the role lookup that follows; the CM
        // comparison further down uses the raw reporttype string. That lookup adds models granted
        // through roles for the report list item, writing into ids itself.
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);

        //获取用户拥有角色业务编码权限
        ids.addAll(BcmFunPermissionHelper.getRoleModel(userId, "bcm_model", applicationType, "bcm_report_list", "47150e89000000ac"));

        // Every QFilter in this list is passed together to the query, so a model must satisfy all
        // of them at once.
        List<QFilter> qFilters = new ArrayList<>(2);

        // Only models whose ids appear in the upgraded list can be returned, whatever permission
        // the user has on others.
        QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());

        qFilters.add(upgradedid);

        //获取当前用户有所有者角色的模型权限
        QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());

        // Effective report-list permission is looked up under the CM application type even when
        // the caller asked for another report type.
        QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel("bcm_report_list", ApplicationTypeEnum.CM));
        // The limited-model set, the permission-and-role id set and the effective-permission set
        // are ORed, so a model qualifies through any one of them.
        qFilters.add(superid.or(new QFilter("id", "in", ids.toArray())).or(haspermid));

        // For the CM report type only CM models pass; for any other value, models passing the
        // report-admin filter or having the CM type pass.
        if (ApplicationTypeEnum.CM.getOIndex().compareTo(reportType)==0){
            qFilters.add(new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex()));
        }else
        {
            QFilter qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
            // The CM-type condition is joined onto qcf by or(), so qcf itself carries both
            // alternatives when it is added to the list.
            qcf.or(new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex()));
            qFilters.add(qcf);
        }

        // Only rows with status C and enable 1 are listed, on top of the permission and type
        // filters.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));

        // modifytime turns this into an incremental fetch of models changed at or after that
        // moment; an unparsable value is logged and no time filter is added, so the full permitted
        // list comes back.
        if(param.containsKey("modifytime")){
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(new QFilter("modifytime", ">=", format.parse(param.get("modifytime").toString())));
            } catch (ParseException e) {
                log.error(e);
            }
        }

        // The query returns only the five columns copied into each result map; model rows come
        // back in the order the database returns them.
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber,reporttype", qFilters.toArray(new QFilter[0]));

        Map<String, Object> data = null;

        List<Object> modelNameList = new ArrayList<>(16);

        // One new map per model, with capitalised keys; Id, Name, Number, ShowNumber and
        // ReportType are copied as strings.
        for (DynamicObject dy : dys) {
            data = new HashMap<>(8);
            data.put("Id", dy.getString("id"));
            data.put("Name", dy.getString("name"));
            data.put("Number", dy.getString("number"));
            data.put("ShowNumber", dy.getString("shownumber"));
            data.put("ReportType", dy.getString("reporttype"));
            // IsAdmin is computed per model by a separate root-permission check, reparsing the
            // user id from the request context for every row.
            data.put("IsAdmin", MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(dy.getLong("id"))));
            modelNameList.add(data);
        }

        return modelNameList;
    }

    /**
     * 集成接口，报表保存
     * @param param 前端保存届面参数
     * @return
     */
    public Object saveReport(Map<String, Object> param) {
        // Delegates the whole save to a new ExcelSaveAction built from the unchanged parameter
        // map.
        return new ExcelSaveAction(param).execute();
    }

    /**
     * 获取报表页签信息
     *
     * @param param
     * @return
     */
    public Object getReportTabInfo(Map<String, Object> param) {
        // Each call builds a fresh ExcelLoadAction, so nothing loaded for one call is reused by
        // the next.
        return new ExcelLoadAction(param).execute();
    }

    public Map<String, Object> getReportDetailInfo(Map<String,Object> param) {
        // Same action class as getReportTabInfo, but returns only the detail part.
        return new ExcelLoadAction(param).getReportDetailInfo();
    }

    public Map<String, Object> getReportFormula(Map<String,Object> param) {
        // Same action class again, returning only the formula information for the report described
        // by param.
        return new ExcelLoadAction(param).getReportFormulaInfo();
    }

    public Map<String, List<String>> getScenePeriodMap(Long modelid) {
        // Maps each scene member number of the model to the numbers of the period members attached
        // through its sceneperiod multi-select field.
        Map<String, List<String>> map = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=",modelid);
        DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree"
                , "number, sceneperiod.number"
                , qfBuilder.toArray());
        for (DynamicObject dy : dycol) {
            // Every scene gets an entry, so a scene with no periods still appears with an empty
            // list; two rows with the same number share one list and their periods are appended
            // together.
            if (map.get(dy.getString("number")) == null) {
                map.put(dy.getString("number"), new ArrayList<>());
            }
            if (dy.getDynamicObjectCollection("sceneperiod") != null) {
                dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
                    // Entries whose fbasedataid reference is null are skipped instead of adding a
                    // null period number to the list.
                    if (e.getDynamicObject("fbasedataid") != null) {
                        map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
                    }
                });
            }
        }
        return map;
    }

    /**
     * 获取合并方案list，数据修改时使用
     * @param param
     *      param包含1.modelId 2.修改时间
     * @return
     */
    public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
        // Unlike the other incremental methods, a modifyTime that cannot be parsed is not caught
        // here; the ParseException reaches the caller, as the throws clause declares.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        // Schemes are limited to the model's Entity dimension; the dimension id is read from the
        // member cache by the number Entity.
        qFilters.add(new QFilter("model_id", "=", modelId).and("dimension", "=", MemberReader.getDimensionIdByNum(modelId.longValue(), "Entity")));
        qFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));

        // Only schemes changed strictly after modifyTime are read, newest id first.
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_cslscheme", "id,number,name,parent_id,isleaf,level,modifytime,description,effectivestatus,islegalorgview,isenable,nodetype,longnumber", qFilters.toArray(new QFilter[0]), "id desc");

        // Each row has its data entity state refreshed and is moved into a new collection, which
        // filterByPerm then narrows.
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for(DynamicObject dyobj :dimData){
            dyobj.refreshDataEntityState();
            filterSchemes.add(dyobj);
        }
        // filterByPerm returns nothing; filterSchemes afterwards holds only the schemes the
        // current user may see, and only those are mapped below.
        CslSchemeServiceHelper.filterByPerm(filterSchemes, modelId);
        List<CslScheme> schemes = new ArrayList<>(filterSchemes.size());
        CslScheme scheme;
        // Copies each permitted row into a CslScheme DTO field by field; the list keeps the
        // descending id order of the query.
        for (DynamicObject row : filterSchemes) {
            scheme = new CslScheme();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent_id"));
            scheme.setLeaf(row.getBoolean("isleaf"));
            scheme.setLevel(row.getInt("level"));
            scheme.setModifyTime(row.getDate("modifytime"));
            scheme.setDescription(row.getString("description"));
            scheme.setEffectiveStatus(row.getBoolean("effectivestatus"));
            scheme.setLegalOrgView(row.getBoolean("islegalorgview"));
            scheme.setEnable(row.getBoolean("isenable"));
            scheme.setNodeType(row.getInt("nodetype"));
            scheme.setLongNumber(row.getString("longnumber"));
            schemes.add(scheme);
        }
        return schemes;
    }

    /**
     * 查询OLAP数据服务
     * Param 参数：Cubecatalog, Selector, Filter, Measures, ModelId
     *
     * @return
     */
    public Map<String, Object> queryData(Map<String, Object> param) {

        // Cubecatalog names the OLAP cube to read; saveUpdateValues resolves the same key as a
        // model number.
        SQLBuilder sqlBuilder = new SQLBuilder(param.get("Cubecatalog").toString());

        // Selector lists the dimensions returned as columns; Filter is a list of maps, each with a
        // Key (dimension) and Values (member numbers).
        List<String> selectors = (List<String>) param.get("Selector");
        List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("Filter");

        // Each filter entry is added with all its values at once, so several members of one
        // dimension are matched together.
        for (int i = 0; i < filters.size(); i++) {
            String key = filters.get(i).get("Key").toString();
            List<String> values = (List<String>) filters.get(i).get("Values");
            sqlBuilder.addFilter(key, values.toArray(new String[0]));
        }
        sqlBuilder.addSelectField(selectors.toArray(new String[0]));

        List<String> measures = new ArrayList<>(1);

        // Measures, when present, holds ordinal positions in FacTabFieldDefEnum; a position
        // selects that constant's field only if checkMeasure accepts it for the model. Example:
        // [0, 2] picks the first and third constants, minus any the cube lacks.
        if (param.containsKey("Measures")) {
            Long modelId = LongUtil.toLong(param.get("ModelId"));
            String modelNumber = MemberReader.findModelNumberById(modelId);

            List<Integer> measuresParams = (List<Integer>) param.get("Measures");

            if (!measuresParams.isEmpty()) {
                // cursor counts in step with the enum iteration, so it equals the ordinal of the
                // current constant.
                Integer cursor = 0;
                for (FacTabFieldDefEnum measure : FacTabFieldDefEnum.values()) {
                    if (measuresParams.contains(cursor) && OlapCommandUtil.checkMeasure(modelNumber, measure.getField())) {
                        measures.add(measure.getField());
                    }
                    cursor++;
                }
            }

        } else {
            // Without a Measures key only the money field is queried, with no checkMeasure test.
            measures.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        }

        // When Measures was an empty list or every requested measure was rejected, no OLAP query
        // is sent and an empty map is returned.
        if (measures.size() == 0) {
            return new HashMap<>(0);
        }

        sqlBuilder.addMeasures(measures.toArray(new String[0]));
        // The OLAP result set is returned as a map built by MDResultSet.asMap.
        MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
        return set.asMap();
    }

    public String queryData1() {
        // Returns a constant string and reads no data.
        return "PRJ-00397626";
    }

    /**
     * 获取维度列表
     *
     * @param param 参数中要包括modelid
     * @return
     */
    public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
        // Returns the model's dimensions changed after modifyTime, ordered by id ascending.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        // An unparsable modifyTime is logged and the time filter is dropped, so every dimension of
        // the model is returned.
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        // issysdimension is carried into each DTO so the client can tell system dimensions from
        // custom ones.
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,dseq,modifytime,issysdimension", qFilters.toArray(new QFilter[0]), "id asc");

        List<AbstractDimension> dimensions = new ArrayList<>(dimData.size());

        AbstractDimension dim;

        for (DynamicObject dimRow : dimData) {
            dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(dimRow.getBoolean("issysdimension"));
            dimensions.add(dim);
        }
        return dimensions;
    }

    public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param) {
        // Collects members for every dimension of the model, or only for dimensionId when given,
        // and splits the work by size: dimensions with more than 5000 matching members go through
        // BatchProcessHelper, the rest are read directly here.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));

        // dimensionId here filters the dimension rows by their id, so only that dimension's
        // members are fetched.
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("id", "=", param.get("dimensionId")));
        }

        // membermodel names the entity that stores the dimension's members; each dimension may use
        // a different member entity.
        DynamicObjectCollection dimDatas = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", "id,membermodel,issysdimension", qFilters.toArray(new QFilter[0]), "id asc");

        List<Map<String, Object>> datas = new ArrayList<>(dimDatas.size());
        List<Map<String, Object>> batchdatas = new ArrayList<>(dimDatas.size());
        Map<String, Object> rowdata;

        // Each row map copies every request key (modelId, modifyTime and any others) and adds
        // three per-dimension keys, hence the capacity of param size plus three.
        int size = param.size() + 3;
        for (DynamicObject dimData : dimDatas) {
            // rowdata is the unit of work for both paths: membermodel picks the member entity,
            // issysdimension decides whether a dimension filter is added, and dimId tags the
            // resulting members.
            rowdata = new HashMap<>(size);
            rowdata.putAll(param);
            rowdata.put("membermodel", dimData.getString("membermodel"));
            rowdata.put("issysdimension", dimData.getBoolean("issysdimension"));
            rowdata.put("dimId", dimData.getLong("id"));
            // 成员数较多的维度走分批处理
            if (this.getMemberCountByModelId(rowdata) > 5000) {
                batchdatas.add(rowdata);
                continue;
            }
            datas.add(rowdata);
        }

        List<AbstractDimMember> members = new ArrayList<>();

        if (batchdatas.size() > 0) {
            // Large dimensions are handed to BatchProcessHelper with batchDimMembers as the worker
            // in the IO scene; their members are added before those of the small dimensions.
            members.addAll(BatchProcessHelper.batchHandle(batchdatas,1,1, this::batchDimMembers, null, BatchProcessHelper.Scene.IO));
        }

        if (datas.size() > 0) {
            // Small dimensions are processed in one call on the current thread.
            members.addAll(this.batchDimMembers(datas));
        }

        return members;
    }

    /**
     * Counts the member rows one dimension would return, using the same filters as
     * batchDimMembers, only to choose the processing path.
     */
    private int getMemberCountByModelId(Map<String, Object> param) {
        List<QFilter> qMemberFilters = new ArrayList<>();
        qMemberFilters.add(new QFilter("model_id", "=", param.get("modelId")));

        try {
            if (param.containsKey("modifyTime")) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qMemberFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));
            }
        } catch (ParseException e) {
            log.error(e);
        }

        // For non-system dimensions the member entity is further narrowed by dimension_id; for
        // system dimensions the model filter alone selects the rows.
        if (!(Boolean) param.get("issysdimension")) {
            qMemberFilters.add(new QFilter("dimension_id", "=", param.get("dimId")));
        }

        String memberModel = param.get("membermodel").toString();

        // Counts ids in the member entity named by membermodel under the built filters.
        return ORM.create().count(this.getClass().getName(), memberModel, "id", qMemberFilters.toArray(new QFilter[0]));
    }

    /**
     * Worker for both processing paths: for each row map it builds the filters and a select list
     * suited to its member entity, reads the members newest id first, and lets
     * getAbstractDimMembers append the converted DTOs to one shared list.
     */
    private List<AbstractDimMember> batchDimMembers(List<Map<String, Object>> rowdatas) {
        List<AbstractDimMember> members = new ArrayList<>(rowdatas.size());
        for (Map<String, Object> rowdata : rowdatas) {
            String memberModel = rowdata.get("membermodel").toString();

            // dimId was stored as a boxed Long by getMemberByModelId, so the cast holds for maps
            // built there.
            long dimensionId = (Long) rowdata.get("dimId");
            List<QFilter> qMemberFilters = new ArrayList<>();
            qMemberFilters.add(new QFilter("model_id", "=", rowdata.get("modelId")));

            try {
                if (rowdata.containsKey("modifyTime")) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    qMemberFilters.add(new QFilter("modifytime", ">", format.parse(rowdata.get("modifyTime").toString())));
                }
            } catch (ParseException e) {
                log.error(e);
            }

            // hasDataType tells getAbstractDimMembers whether datatype (and for most entities
            // enumitem) was selected; it has to stay in step with selectFields, since datatype is
            // read only when the flag is set.
            boolean hasDataType = false;
            String selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,storagetype";
            // Non-system dimensions are filtered by their own id and always get datatype and
            // enumitem in the select list.
            if (!(Boolean) rowdata.get("issysdimension")) {
                qMemberFilters.add(new QFilter("dimension_id", "=", dimensionId));
                hasDataType = true;
                selectFields += ",datatype,enumitem";
            }

            // For the entity member entity the list is replaced, not extended: it drops datatype
            // and enumitem and adds the consolidation scheme id and currency number instead.
            if (memberModel.equals("bcm_entitymembertree")) {
                selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,cslscheme.id,currency.number,storagetype";
            }

            // Currency and process member entities are the two that skip copyfrom.id; all other
            // member entities get it appended here and read back in getAbstractDimMembers.
            if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
                selectFields += ",copyfrom.id";
            }

            // Scene, account and change-type members carry datatype and enumitem even though their
            // dimensions are system ones.
            if(memberModel.equals("bcm_scenemembertree")||memberModel.equals("bcm_accountmembertree")||memberModel.equals("bcm_changetypemembertree")){
                hasDataType = true;
                selectFields += ",datatype,enumitem";
            }

            // Data-sort members select datatype without enumitem, matching the exclusion in
            // getAbstractDimMembers.
            if(memberModel.equals("bcm_datasortmembertree")){
                hasDataType = true;
                selectFields += ",datatype";
            }

            // Only audit-trial members have datasource selected; it becomes the trace source on
            // the DTO.
            if(memberModel.equals("bcm_audittrialmembertree")){
                selectFields += ",datasource";
            }

            // Reads the members of this dimension in descending id order before converting them.
            DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel, selectFields, qMemberFilters.toArray(new QFilter[0]), "id desc");
            getAbstractDimMembers(members, memberModel, memberDatas, hasDataType, dimensionId);
        }
        return members;
    }

    /**
     * Converts member rows into DimMember objects appended to the caller's list; the entity checks
     * repeat those of batchDimMembers so only selected fields are read.
     */
    private void getAbstractDimMembers(List<AbstractDimMember> members, String memberModel, DynamicObjectCollection memberDatas, boolean hasDataType, long dimensionId) {
        AbstractDimMember member;
        for (DynamicObject memberRow : memberDatas) {
            member = new DimMember();
            member.setId(memberRow.getLong("id"));
            member.setNumber(memberRow.getString("number"));
            member.setName(memberRow.getString("name"));
            member.setIsLeaf(memberRow.getBoolean("isleaf"));
            member.setLevel(memberRow.getInt("level"));
            member.setParentId(memberRow.getLong("parent_id"));
            member.setModifyTime(memberRow.getDate("modifytime"));
            member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
            member.setLongNumber(memberRow.getString("longnumber"));
            member.setStorageType(memberRow.getInt("storagetype"));
            member.setDseq(memberRow.getLong("dseq"));
            // The dimension id comes from the caller rather than the row, since the select list
            // does not include dimension_id.
            member.setDimensionId(dimensionId);
            if (memberModel.equals("bcm_entitymembertree")) {
                member.setSchemeId(memberRow.getLong("cslscheme.id"));
                member.setCurrencyNumber(memberRow.getString("currency.number"));
            }
            if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
                member.setCopyFrom(memberRow.getLong("copyfrom.id"));
            }

            if (hasDataType) {
                // Data-sort rows have no enumitem column, so for them only the data type is set.
                if(!memberModel.equals("bcm_datasortmembertree")) {
                    member.setEnumItemId(memberRow.getLong("enumitem"));
                }
                // A null or empty datatype falls back to "0", the same value given to members
                // whose entity has no data type at all.
                String dataType = memberRow.getString("datatype");
                if (StringUtils.isEmpty(dataType))
                    member.setDataType("0");
                else
                    member.setDataType(dataType);
            } else {
                member.setDataType("0");
            }
            // 审计追踪来源
            if(memberModel.equals("bcm_audittrialmembertree") && !StringUtils.isEmpty(memberRow.getString("datasource"))){
                member.setAtSourceFrom(memberRow.getString("datasource"));
            }

            members.add(member);
        }
    }

    /**
     * Returns property values of the model's defined properties; top-level values take their order
     * from their property's position within its dimension instead of their stored dseq.
     */
    public List<AbstractDimProperty> getPropertyByModelId(Map<String, Object> param) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
        }

        // propertySorts maps a dimension id to a map from property id to its 1-based position
        // within that dimension.
        Map<Long, Map<Long, Integer>> propertySorts = new HashMap<>(6);

        DynamicObjectCollection roots = QueryServiceHelper.query("bcm_definedproperty", "id,dimension_id", qFilters.toArray(new QFilter[0]));
        // groupingBy keeps query order inside each group; the query has no sort, so positions
        // follow the order the database returns the property rows.
        Map<Long, List<DynamicObject>> dimProperties = roots.stream().collect(Collectors.groupingBy((r) -> r.getLong("dimension_id")));
        dimProperties.forEach((k, v) -> {
            // Example: a dimension whose properties 501 and 502 come back in that order maps 501
            // to 1 and 502 to 2.
            int i = 1;
            Map<Long, Integer> map = new HashMap<>(6);
            for (DynamicObject dy : v) {
                map.put(dy.getLong("id"), i);
                i++;
            }
            propertySorts.put(k, map);
        });

        // The same filters, including the optional dimension_id, are reused, so the values match
        // the properties numbered above.
        DynamicObjectCollection propertyData = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name,parentid.id,level,longnumber,dseq,dimension_id,propertyid", qFilters.toArray(new QFilter[0]), "id desc");
        List<AbstractDimProperty> properties = new ArrayList<>(propertyData.size());
        AbstractDimProperty property;
        for (DynamicObject propertyRow : propertyData) {
            property = new DimProperty();
            property.setId(propertyRow.getLong("id"));
            property.setNumber(propertyRow.getString("number"));
            property.setName(propertyRow.getString("name"));
            property.setParentId(propertyRow.getLong("parentid.id"));
            property.setLevel(propertyRow.getInt("level"));
            property.setLongNumber(propertyRow.getString("longnumber"));
            property.setDseq(propertyRow.getLong("dseq"));
            property.setDimensionId(propertyRow.getLong("dimension_id"));
            // Only values with no parent (parentId 0) take the position; when the property id has
            // no entry the stored dseq stays. Example: a root value of property 502 above gets
            // dseq 2.
            if (property.getParentId() == 0L && propertySorts.containsKey(property.getDimensionId())) {
                Integer dseq = propertySorts.get(property.getDimensionId()).get(propertyRow.getLong("propertyid"));
                if (dseq != null) {
                    property.setDseq(dseq.intValue());
                }
            }
            properties.add(property);
        }
        return properties;
    }

    /**
     * Ignores its argument and always returns an empty list.
     */
    public List<ReportTemplate> getTemplateListByModelId(Map<String, Object> param) {
        return new ArrayList<>(16);
    }

    /**
     * Writes one money value into the OLAP cell whose coordinates are the DimsInfo map (dimension
     * number to member number), then writes an operation log.
     */
    public boolean saveOlapData(Map<String, Object> param) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // ModelId is cast directly, so it must already be a Long; the EC lookup below uses the raw
        // map value instead.
        Long modelId = (Long) param.get("ModelId");
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);

        // DimsInfo is used in place, so any currency replacement below is also seen by the
        // caller's map.
        Map<String, String> dimsInfo = (Map<String, String>) param.get("DimsInfo");

        //币种为EC时，取组织本位币
        if ("EC".equals(dimsInfo.get(PresetConstant.CURRENCY_DIM))) {
            // When the currency member is EC, the entity member is read by number to find its own
            // currency.
            String entityMembers = dimsInfo.get(PresetConstant.ENTITY_DIM);
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model_id", "=", param.get("ModelId")));
            qFilters.add(new QFilter("number", "=", entityMembers));
            // Looks up the entity's currency number within the model.
            DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number as currency_number", qFilters.toArray(new QFilter[0]));
            // If the entity or its currency is missing, EC stays as the currency member and the
            // value is saved under it.
            if (orgCurrency != null && orgCurrency.getString("currency_number") != null) {
                dimsInfo.put(PresetConstant.CURRENCY_DIM, orgCurrency.getString("currency_number"));
            }
        }

        // Keys and values are collected in one pass so that position i in both lists refers to the
        // same dimension.
        List<String> dimKeyList = new ArrayList<>(dimsInfo.size());
        List<String> memeberValueList = new ArrayList<>(dimsInfo.size());
        for (Map.Entry<String, String> entry : dimsInfo.entrySet()) {
            dimKeyList.add(entry.getKey());
            memeberValueList.add(entry.getValue());
        }
        String[] dimKey = dimKeyList.toArray(new String[dimKeyList.size()]);
        info.setDimensions(dimKey);
        // The cell set has the same dimensions as the save command and a single money measure;
        // Value is stored under that measure.
        CellSet cellSets = new CellSet(dimKey, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        cellSets.set(memeberValueList.toArray(new String[memeberValueList.size()]), FacTabFieldDefEnum.FIELD_MONEY.getField(), param.get("Value"));
        OlapCommandUtil.addSourceMeasure(modelNumber, info, OlapSourceEnum.E1);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);

        // The log text is built from localized resources and always reports success, since it runs
        // only after saveData returns normally.
        String action = ResManager.loadKDString("提交数据", "ExcelSerivce_3", "fi-bcm-formplugin");
        String opDescriotion = String.format(ResManager.loadKDString("SV公式%1$s%2$s", "ExcelSerivce_4", "fi-bcm-formplugin"), action, ResultStatusEnum.SUCCESS.getName());
        OperationLogUtil.writeOperationLog(action, opDescriotion, modelId, "");

        // Always returns true; a failed save surfaces as an exception from the OLAP call.
        return true;
    }

    /**
     * Converts each entity in EntityInfo from its current to its target currency for one model,
     * scenario, year and period, collecting error messages instead of stopping; one skipped or
     * failed entity does not block the others.
     */
    public Set<String> currencyConvert(Map<String, Object> param) {
        Set<String> errorMsgs = new HashSet<>(16);
        Long modelId = LongUtil.toLong(param.get("ModelId"));
        // CM012 decides whether the data period must be open before converting, the same switch
        // used by checkData and checkPeriodStatus.
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        List<Map<String,Object>> entityPathMap = (List<Map<String,Object>>) param.get("EntityInfo");
        List<String> opDescriptions =  new ArrayList<>(2);
        String operateLogResult = ResManager.loadKDString("操作失败","ExcelSerivce_8", "fi-bcm-formplugin");
        String successOperateLogResult = ResManager.loadKDString("操作成功", "ExcelSerivce_9", "fi-bcm-formplugin");
        String opName = ResManager.loadKDString("报表折算", "ExcelSerivce_10", "fi-bcm-formplugin");
        // Each EntityInfo entry carries the entity id and number plus current and target currency
        // ids and numbers.
        entityPathMap.forEach(entityMap->{
            // The model, year, period and scenario pairs are rebuilt from param on every iteration
            // and hold the same values each time.
            Pair<Long, String> model = Pair.onePair(LongUtil.toLong(param.get("ModelId")), (String) param.get("ModelNumber"));
            Pair<Long, String> entity = Pair.onePair(LongUtil.toLong(entityMap.get("EntityMemberId")), (String) entityMap.get("EntityMemberNumber"));
            Pair<Long, String> fy = Pair.onePair(LongUtil.toLong(param.get("YearMemberId")), (String) param.get("YearMemberNumber"));
            Pair<Long, String> period = Pair.onePair(LongUtil.toLong(param.get("PeriodMemberId")), (String) param.get("PeriodMemberNumber"));
            Pair<Long, String> scene = Pair.onePair(LongUtil.toLong(param.get("ScenarioMemberId")), (String) param.get("ScenarioMemberNumber"));
            // An entity whose data period is not open is logged on its own and skipped; errorMsgs
            // is a Set, so the same message from several entities appears once.
            if (isCheckPeriod && !PeriodSettingHelper.checkPeriodStatus(model.p1,entity.p2,scene.p1,fy.p1,period.p1,"datastatus")) {
                String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
                        "fi-bcm-formplugin");
                errorMsgs.add(errMsg);
                OperationLogUtil.writeOperationLog(opName,entity.p2 + MemberReader.findEntityMemberByNum(model.p2,entity.p2).getName() + " "
                        + operateLogResult + ":" + errMsg, modelId,"bcm_mergecontrollist");
                return;
            }
            // The status is looked up for the target currency; if that currency's conversion flow
            // is submitted the entity is logged and skipped.
            McStatus status = McStatus.getMcStatusByCurrencyNumber(model.p1, entity.p1, scene.p1, fy.p1, period.p1,entityMap.get("TargetCurrencyNumber"));
            if (status != null && status.getPcFlow().isSubmit()) {
                String errMsg = ResManager.loadKDString("当前折算币在智能合并的折算币流程状态为已锁定，不允许折算。", "ReportConvertPlugin_3", "fi-bcm-formplugin");
                OperationLogUtil.writeOperationLog(opName, entity.p2 + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName() + " " + operateLogResult + ":" + errMsg, modelId, "bcm_mergecontrollist");
                errorMsgs.add(errMsg);
                return;
            }
            // The path starts as [current, target]; getCurrectCvtPath may change it according to
            // the entity, year and period.
            List<Pair<Long, String>> cvtPaths = new ArrayList<>(10);
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("CurrentCurrencyId")), (String) entityMap.get("CurrentCurrencyNumber")));
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("TargetCurrencyId")), (String) entityMap.get("TargetCurrencyNumber")));
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths,entity.p1, fy.p1, period.p1);
            // A resolved path of exactly two steps with the same currency number means nothing to
            // convert: the entity is skipped with no log entry and no error.
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) return;
            // convertByPath returns error messages; an empty set means the conversion succeeded.
            Set<String> errMsg = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
            // Each converted entity gets one success or failure line built from its number and
            // name, kept for the batch log.
            if (!errMsg.isEmpty()) {
                opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2,entity.p2).getName() + " " + operateLogResult);
            }else{
                opDescriptions.add(entity.p2 + MemberReader.findEntityMemberByNum(model.p2,entity.p2).getName() + " " + successOperateLogResult);
            }
            errorMsgs.addAll(errMsg);
        });
        // Entities reaching conversion are logged together after the loop; skipped ones were
        // logged individually above.
        OperationLogUtil.batchWriteOperationLog(opName,opDescriptions, modelId,"bcm_mergecontrollist");
        return errorMsgs;
    }

    /**
     * 校验模板是否为折算范围
     * @param param 参数包括ModelId
     * @return 是否为自动折算范围
     */
    public boolean getTemplateIsAutoConvert(Map<String, Object> param){
        // Resolves the entity node from the member cache and asks ExchangeQueryHelper whether it
        // falls in the auto-conversion range for the given scenario, year and period.
        Long modelId = LongUtil.toLong(param.get("ModelId"));
        Long entityId =  LongUtil.toLong(param.get("EntityId"));
        IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelId,entityId);
        return ExchangeQueryHelper.getAutoConvert(modelId,LongUtil.toLong(param.get("SceneId")), LongUtil.toLong(param.get("YearId")),LongUtil.toLong(param.get("PeriodId")), SimpleVo.newOne(enode));
    }

    /**
     * Runs the report check for the chosen templates of one entity, after two gates: the data
     * period must be open when CM012 is on, and the default-currency flow must not be submitted.
     */
    public ExcelApiOutput checkData(Map<String, Object> param) {
        List<Long> tempIds = (List<Long>) param.get("templateIds");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Long entityId = LongUtil.toLong(param.get("entityId"));
        Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        Long yearId = LongUtil.toLong(param.get("yearId"));
        Long periodId = LongUtil.toLong(param.get("periodId"));
        String entityNumber = param.get("entityNumber").toString();
        // The entity node is used only for its name and number in the log text.
        IDNumberTreeNode enityNode = MemberReader.findEntityMemberById(modelId,entityId);

        // The period check re-reads the ids from param rather than using the values converted
        // above; both come from the same keys.
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (isCheckPeriod && !PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(param.get("modelId")),entityNumber,LongUtil.toLong(param.get("scenarioId")),LongUtil.toLong(param.get("yearId")),LongUtil.toLong(param.get("periodId")),"datastatus")) {
            String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
                    "fi-bcm-formplugin");
            return new ExcelApiOutput(false,errMsg);
        }

        // A submitted default-currency flow stops the check before any template is read.
        McStatus mcStatus = McStatus.getMcStatus(modelId, entityId, scenarioId, yearId, periodId);
        if (mcStatus.getFlow().isSubmit()) {
            String errMsg = ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许勾稽检查。", "CheckUpChkReportPlugin_33", "fi-bcm-formplugin");
            return new ExcelApiOutput(false,errMsg);
        }

        // Templates are limited to the model and the given ids; their order is whatever the query
        // returns.
        QFilter filter2 = new QFilter("model", "=", modelId);
        filter2.and(new QFilter("id","in",tempIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[] { filter2 });

        // Template numbers are collected up front for the batch label used when several templates
        // are checked.
        List<String> templateNumbers = templates.stream().map(dy->dy.getString("number")).collect(Collectors.toList());

        String opName = ResManager.loadKDString("勾稽检查","ExcelSerivce_12", "fi-bcm-formplugin");

        List<String> errorInfo = new ArrayList<>(16);
        String chkTmpNumber = null;
        try {
            // The calculation context is built from the number keys; originalOrgId and reporttype
            // are then set for the check service.
            ICalContext ctx = new CalContext(param.get("modelNumber").toString(),param.get("entityNumber").toString(),
                    param.get("yearNumber").toString(),param.get("periodNumber").toString(),
                    param.get("scenarioNumber").toString(),param.get("currencyNumber").toString());
            ctx.setProperty("originalOrgId", entityId);
            ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
            // One template runs the single check; several are wrapped as new bcm_reportentity
            // objects and checked in batch mode; no matching template runs no check but still logs
            // success with a null template number.
            if (templates.size() == 1) {
                chkTmpNumber = templates.get(0).getString("number");
                ctx.setProperty("temp", chkTmpNumber);
                ChkCheckServiceHelper.check(ctx);
            }
            else if (templates.size() > 1) {
                // The batch label is the template numbers joined by commas, for example T01,T02.
                chkTmpNumber = String.join(",",templateNumbers);
                DynamicObjectCollection reportlist = new DynamicObjectCollection();
                templates.forEach(t->{
                    // These report objects are only created in memory as carriers of entity and
                    // template for the check context.
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                    dyn.set("entity", entityId);
                    dyn.set("template", t);
                    reportlist.add(dyn);
                });
                ctx.setProperty("selecttemplatelist", reportlist);
                ctx.setProperty("batchChkTmp", chkTmpNumber);
                // clickCheck and batchChkTmp are set only in the batch branch, which calls check
                // with the extra true flag.
                ctx.setProperty("clickCheck", Boolean.valueOf(true));
                ChkCheckServiceHelper.check(ctx, true);
            }
            OperationLogUtil.writeOperationLog(opName,
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s，勾稽检查成功。", "ReportListPlugin_28", "fi-bcm-formplugin"),
                    enityNode.getName(),enityNode.getNumber(), chkTmpNumber), modelId,"bcm_mergecontrollist");
        } catch (Exception e) {
            // Any exception marks the run as failed: a failure log is written and a short error
            // naming the entity and templates is kept, while the exception itself goes only to the
            // server log.
            OperationLogUtil.writeOperationLog(opName,
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s，勾稽检查失败。", "ReportListPlugin_27", "fi-bcm-formplugin"),
                            enityNode.getName(),enityNode.getNumber(), chkTmpNumber),
                            modelId,"bcm_mergecontrollist");
            // The error text names the entity number and template label, for example
            // org[E01]-template[T01] reportListChk error!.
            errorInfo.add(String.format("org[%s]-template[%s] reportListChk error!", param.get("entityNumber").toString(),chkTmpNumber));
            log.error("chk error:" + e);
        }

        // Error texts are joined with | into one failure message; with no errors the output is a
        // plain success.
        if (errorInfo.size() > 0) {
            return new ExcelApiOutput(false, String.join("|", errorInfo));
        }

        return new ExcelApiOutput(true);
    }

    /**
     * Saves a grid of money values: FixedDimensions give members shared by every cell,
     * CrossDimensions name the varying dimensions, and each Values key holds one cell's cross
     * members joined by |, in CrossDimensions order.
     */
    public Map<String, Boolean> saveUpdateValues(Map<String, Object> param) {
        String cubecatalog = param.get("Cubecatalog").toString();
        OlapSaveBuilder olapSaveBuilder = new OlapSaveBuilder(cubecatalog);
        Map<String, String> fixedDimensions = (Map) param.get("FixedDimensions");
        // Each fixed dimension is added with its single member number.
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            olapSaveBuilder.addFixedDimension(entry.getKey(), entry.getValue());
        }
        // The order of CrossDimensions defines how every key in Values is split.
        List<String> crossDimensions = (List) param.get("CrossDimensions");
        olapSaveBuilder.setCrossDimensions(crossDimensions.toArray(new String[crossDimensions.size()]));
        olapSaveBuilder.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Map<String, Object> values = (Map) param.get("Values");
        Collection<Pair<String[], Object>> cellset = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // split takes a regular expression, so the pipe is escaped. Example: with cross
            // dimensions [Account, Entity], key A001|E01 writes its value to account A001 of
            // entity E01.
            String[] group = entry.getKey().split("\\|");
            Pair<String[], Object> pair = new Pair(group, entry.getValue());
            cellset.add(pair);
        }
        olapSaveBuilder.setCellSet(cellset);
        // The data is saved with source E1, the same source saveOlapData sets through
        // addSourceMeasure.
        olapSaveBuilder.setSourceEnum(OlapSourceEnum.E1);
        olapSaveBuilder.doSave();
        // The log entry is written against the model id found by treating Cubecatalog as a model
        // number.
        OperationLogUtil.writeOperationLog(ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin"),
                ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin"),
                MemberReader.findModelIdByNum(cubecatalog), "bcm_analyticssolutiondata");
        // Always returns null; a failed save surfaces as an exception from doSave.
        return null;
    }

    /**
     * Builds a status query for a set of cells and returns the statuses keyed by each cell's cross
     * members joined with |.
     */
    public Map<String, StatusResult> getCellStatus(Map<String, Object> param) {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        Map<String, String> fixedDimensions = (Map) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        // TemplateId and ReportId are optional and only narrow the query when present.
        if (param.containsKey("TemplateId")) {
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }
        if (param.containsKey("ReportId")) {
            comm.setReportId(LongUtil.toLong(param.get("ReportId")));
        }
        List<String> crossDimensions = (List) param.get("CrossDimensions");
        comm.setCrossDimensions(crossDimensions);
        // Each entry in Cells is one cell's member list, given in CrossDimensions order.
        List<List<String>> cells = (List) param.get("Cells");
        for (List<String> cell : cells) {
            comm.addCrossMembers(cell);
        }
        // Without QueryTypes the default set in ExcelFlowControlTypes is queried.
        if (param.containsKey("QueryTypes")) {
            comm.setBizStatusQueryTypes((List) param.get("QueryTypes"));
        } else {
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }
        // IsparticipMerge must be a Boolean when present; it is applied through
        // setBizGroupInMerge.
        if (param.containsKey("IsparticipMerge")) {
            comm.setBizGroupInMerge(((Boolean) param.get("IsparticipMerge")).booleanValue());
        }
        // Result keys join the member of each cross dimension in CrossDimensions order. Example:
        // dimensions [Account, Entity] and members {Account: A001, Entity: E01} give A001|E01, the
        // same shape saveUpdateValues splits.
        comm.setKeyPacker(membs -> {
            List<String> list = new ArrayList<>();
            comm.getCrossDimensions().forEach(dim -> list.add(membs.get(dim)));
            return String.join("|", list);
        });
        BizStatusContext ct = new BizStatusContext(comm);
        // The status server reads everything from the context built on the command.
        return BizStatusServer.queryStatus(ct);
    }

    /**
     * Builds the current user's profile for one model from UserServiceHelper, or returns null when
     * no user record comes back.
     */
    public UserInfo getUserInfo(long modelId) {
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(RequestContext.get().getCurrUserId());
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);

        // The admin check runs before the null test, so it is made even when no user record is
        // found.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));

        // A null or empty result from UserServiceHelper ends the call with null.
        if (userInfoList == null || userInfoList.isEmpty()) {
            return null;
        }

        Map<String, Object> userinfo = userInfoList.get(0);
        UserInfo user = new UserInfo();
        user.setIsXkEpm(IntergrationUtil.isXkEpm());
        user.setId(RequestContext.get().getCurrUserId());
        // String.valueOf turns a missing profile field into the text null rather than a Java null.
        user.setNumber(String.valueOf(userinfo.get("number")));
        user.setIsAdmin(adminUserBol);
        user.setName(String.valueOf(userinfo.get("name")));
        user.setUsername(String.valueOf(userinfo.get("username")));
        user.setGender(String.valueOf(userinfo.get("gender")));
        user.setPhone(String.valueOf(userinfo.get("phone")));
        user.setEmail(String.valueOf(userinfo.get("email")));
        user.setAvatar(String.valueOf(userinfo.get("picturefield")));
        // A non-empty picture path is expanded to a full image URL for the client.
        if (StringUtils.isNotEmpty(user.getAvatar())) {
            user.setAvatarUrl(UrlService.getImageFullUrl(user.getAvatar()));
        }
        // The birthday is parsed with the second-precision pattern; a value that does not match is
        // logged and leaves the birthday unset while the rest of the profile is still returned.
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            user.setBirthday(format.parse(String.valueOf(userinfo.get("birthday"))));
        } catch (ParseException e) {
            log.error(e);
        }
        return user;
    }

    /**
     * Returns, for each key produced by McStatus.batchGetMcStatus4Periods, whether calculation
     * succeeded; dimparams supplies lists of entity, scenario, year and period ids.
     */
    public Map<String, Object> getCalculateStatus(Map<String, Object> params) {
        Long modelId = LongUtil.toLong(params.get("modelid"));
        Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
        Map<String, Object> mapResult = new HashMap<>();
        List<Long> orgIds = (List<Long>) dimParams.get("entity");
        List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
        List<Long> yearIds = (List<Long>) dimParams.get("year");
        List<Long> periodIds = (List<Long>) dimParams.get("period");
        // The batch helper is called once with all four id lists rather than once per combination.
        Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
        for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
            if (entry != null) {
                // Each value is the success flag of the calculation status; keys are copied
                // exactly as the helper produces them.
                boolean success = entry.getValue().getCalculate().isSuccess();
                if (!mapResult.containsKey(entry.getKey())) {
                    mapResult.put(entry.getKey(), success);
                }
            }
        }
        return mapResult;
    }

    /**
     * Same batch lookup as getCalculateStatus, but each value tells whether the report flow is
     * submitted.
     */
    public Map<String, Object> getFlowStatus(Map<String, Object> params) {
        Long modelId = LongUtil.toLong(params.get("modelid"));
        Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
        Map<String, Object> mapResult = new HashMap<>();
        List<Long> orgIds = (List<Long>) dimParams.get("entity");
        List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
        List<Long> yearIds = (List<Long>) dimParams.get("year");
        List<Long> periodIds = (List<Long>) dimParams.get("period");
        Map<String, McStatus> mcStatus = McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
        for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
            if (entry != null) {
                // Each value is the submitted flag of the flow status, not a success flag.
                boolean success = entry.getValue().getFlow().isSubmit();
                if (!mapResult.containsKey(entry.getKey())) {
                    mapResult.put(entry.getKey(), success);
                }
            }
        }
        return mapResult;
    }

    /**
     * Returns member permissions per dimension number, for all dimensions of the model or only the
     * one named by dimensionNumber.
     */
    @Deprecated
    public Map<String, Object> getUserAllMemberRight(Map<String, Object> param) {
        Object modelId = param.get("modelId");

        // Only the presence of isPart matters; any value, even false, selects the
        // no-permission-and-read-permission form.
        boolean isPart = param.containsKey("isPart");

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));

        // dimensionNumber filters by number here, unlike the id-based dimensionId used elsewhere.
        if (param.containsKey("dimensionNumber")) {
            qFilters.add(new QFilter("number", "=", param.get("dimensionNumber")));
        }

        DynamicObjectCollection dimDatas = QueryServiceHelper.query("bcm_dimension", "id,membermodel,number", qFilters.toArray(new QFilter[0]), "id asc");

        Map<String, Object> result = new HashMap<>();
        dimDatas.forEach(dimRow -> {
            String entityName = dimRow.get("membermodel").toString();
            long id = LongUtil.toLong(dimRow.get("id"));
            String number = dimRow.get("number").toString();
            if (isPart) {
                result.put(number, MemberPermHelper.getNoPermAndReadPermission(entityName,id,modelId));
            } else {
                result.put(number,MemberPermHelper.getMemberPermission(entityName,id,modelId));
            }
        });

        return result;
    }

    /**
     * Returns, for each dimension of the model or the one named, a map from permission value to
     * the set of member ids holding it, read from the model's PermissionService.
     */
    public Map<String, Map<Integer, Set<Long>>> getDimMemberRights(Map<String, Object> param) {
        long modelId = LongUtil.toLong(param.get("modelId"));

        Map<String, Map<Integer, Set<Long>>> result = new HashMap<>(6);

        // The service is fetched once for the model and reused for every dimension.
        PermissionService permService = PermissionServiceImpl.getInstance(modelId);

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", modelId));

        if (param.containsKey("dimensionNumber")) {
            qFilters.add(new QFilter("number", "=", param.get("dimensionNumber")));
        }

        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number", qFilters.toArray(new QFilter[0]));

        for (DynamicObject dim : dims) {
            Map<Integer, Set<Long>> memberPerms = new HashMap<>(2);
            PermPackageList perms = permService.getDimPermSet(dim.getLong("id"));
            // If two packages carry the same permission value, the later one replaces the earlier
            // set in memberPerms.
            perms.getList().forEach(p -> {
                Set set = memberPerms.put(p.getPerm().getValue(), p.getPermSet());
            });
            result.put(dim.getString("number"), memberPerms);
        }
        return result;
    }

    /**
     * Evaluates one excrate formula built from the parameters and casts its result to BigDecimal;
     * getRate1 is the form that reports a failed evaluation in its output.
     */
    public BigDecimal getRate(Map<String, Object> param) {
        String modelNumber = param.get("modelNumber").toString();
        String sourceCurrency = param.get("sourceCurrency").toString();
        String targetCurrency = param.get("targetCurrency").toString();
        String rateType = param.get("rateType").toString();
        String ratePreset = param.get("ratePreset").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        // The calculation context uses ratePreset in the entity position and targetCurrency as the
        // currency.
        CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
        CalculateService calculateService = new CalculateService(calContext);
        // Each argument gets its dimension prefix. Example: ratePreset R1, rateType T1, scenario
        // S1, year Y1, period P1, source X1 and target X2 give
        // excrate("E.R1","A.T1","S.S1","FY.Y1","P.P1","BP.X1","C.X2").
        return (BigDecimal) calculateService.singleCalculate("excrate(\"E." + ratePreset + "\",\"A." + rateType + "\",\"S." + scenario + "\",\"FY." + year + "\",\"P." + period + "\",\"BP." + sourceCurrency + "\",\"C." + targetCurrency + "\")");
    }

    /**
     * Evaluates one esp formula and casts its result to BigDecimal; getEsp1 reports failures
     * instead.
     */
    public BigDecimal getEsp(Map<String, Object> param) {
        String modelNumber = param.get("modelNumber").toString();
        String relaType = param.get("relaType").toString();
        String valType = param.get("valType").toString();
        String investCmp = param.get("investCmp").toString();
        String investeeCmp = param.get("investeeCmp").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        // The context has no entity or currency, only model, year, period and scenario.
        CalContext calContext = new CalContext(modelNumber, null, year, period, scenario, null);
        CalculateService calculateService = new CalculateService(calContext);
        // Unlike excrate, esp arguments carry no dimension prefixes; the order is relation type,
        // value type, scenario, year, period, investor, investee.
        return (BigDecimal) calculateService.singleCalculate("esp(\"" + relaType + "\",\"" + valType + "\",\"" + scenario + "\",\"" + year + "\",\"" + period + "\",\"" + investCmp + "\",\"" + investeeCmp + "\")");
    }

    /**
     * Builds the same excrate formula as getRate, but returns the outcome in an ExcelApiOutput
     * instead of casting it.
     */
    public ExcelApiOutput getRate1(Map<String, Object> param) {
        ExcelApiOutput output = new ExcelApiOutput();
        String modelNumber = param.get("modelNumber").toString();
        String sourceCurrency = param.get("sourceCurrency").toString();
        String targetCurrency = param.get("targetCurrency").toString();
        String rateType = param.get("rateType").toString();
        String ratePreset = param.get("ratePreset").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
        CalculateService calculateService = new CalculateService(calContext);
        Object result = calculateService.singleCalculate("excrate(\"E." + ratePreset + "\",\"A." + rateType + "\",\"S." + scenario + "\",\"FY." + year + "\",\"P." + period + "\",\"BP." + sourceCurrency + "\",\"C." + targetCurrency + "\")");
        // singleCalculate can return an Exception object; that is reported as a failed output with
        // its message, and any other result is passed back as data without conversion.
        if (result instanceof Exception) {
            output.setSuccess(false);
            output.setMessage(((Exception) result).getMessage());
        } else {
            output.setSuccess(true);
            output.setData(result);
        }

        return output;
    }

    /**
     * Builds the same esp formula as getEsp and reports an Exception result as a failed output
     * with its message, like getRate1.
     */
    public ExcelApiOutput getEsp1(Map<String, Object> param) {
        ExcelApiOutput output = new ExcelApiOutput();
        String modelNumber = param.get("modelNumber").toString();
        String relaType = param.get("relaType").toString();
        String valType = param.get("valType").toString();
        String investCmp = param.get("investCmp").toString();
        String investeeCmp = param.get("investeeCmp").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        CalContext calContext = new CalContext(modelNumber, null, year, period, scenario, null);
        CalculateService calculateService = new CalculateService(calContext);
        Object result = calculateService.singleCalculate("esp(\"" + relaType + "\",\"" + valType + "\",\"" + scenario + "\",\"" + year + "\",\"" + period + "\",\"" + investCmp + "\",\"" + investeeCmp + "\")");

        if (result instanceof Exception) {
            output.setSuccess(false);
            output.setMessage(((Exception) result).getMessage());
        } else {
            output.setSuccess(true);
            output.setData(result);
        }
        return output;
    }

    /**
     * Starts a merge for the single entity in param after the period-status gate; on success the
     * merge trace id goes back as the message text, which getMergeProgress accepts as traceId.
     */
    public ExcelApiOutput mergeReport(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        // The entity is also set as the org, so the merge runs on that one organisation.
        fixedItem.setOrg(fixedItem.getEntity());
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(fixedItem.getEntity().getId());
        // The id list is built just for the check; any closed entity ends the call with the
        // message from checkPeriodStatus.
        String errInfo = checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        if (!(StringUtils.isEmpty(errInfo))) {
            return new ExcelApiOutput(false, errInfo);
        }

        // No MergeCondition is passed; mergeReportByCondition is the form that supplies one from
        // param.
        ResultBox result = MergeControlHelper.execMerge(fixedItem, null);

        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }

        // The result data is the trace id as a Long, turned into a string for the output message.
        Long traceId = (Long) result.getData();

        return new ExcelApiOutput(true, String.valueOf(traceId));
    }

    /**
     * Same as mergeReport, but the merge options come from param through getMergeCondition.
     */
    public ExcelApiOutput mergeReportByCondition(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrg(fixedItem.getEntity());
        MergeCondition condition = getMergeCondition(param);
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(fixedItem.getEntity().getId());
        String errInfo = checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        if (!(StringUtils.isEmpty(errInfo))) {
            return new ExcelApiOutput(false, errInfo);
        }

        // The condition built from param is passed so only the options set there apply to this
        // merge.
        ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);

        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }

        Long traceId = (Long) result.getData();

        return new ExcelApiOutput(true, String.valueOf(traceId));
    }


    /**
     * Maps the PascalCase keys of param onto a CalculateReportDto and runs ReportCalculateHelper;
     * unlike calculateReportByCondition there is no period-status gate here.
     */
    public ExcelApiOutput calculateReport(Map<String, Object> param) {
        CalculateReportDto dto = new CalculateReportDto();
        dto.setModelId(LongUtil.toLong(param.get("ModelId")));
        dto.setReportId(LongUtil.toLong(param.get("ReportId")));
        dto.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        dto.setOrgId(LongUtil.toLong(param.get("OrgId")));
        dto.setOrgNumber(StringUtils.getStringValue(param.get("OrgNumber")));
        dto.setScenarioId(LongUtil.toLong(param.get("ScenarioId")));
        dto.setScenarioNumber(StringUtils.getStringValue(param.get("ScenarioNumber")));
        dto.setYearId(LongUtil.toLong(param.get("YearId")));
        dto.setYearNumber(StringUtils.getStringValue(param.get("YearNumber")));
        dto.setPeriodId(LongUtil.toLong(param.get("PeriodId")));
        dto.setPeriodNumber(StringUtils.getStringValue(param.get("PeriodNumber")));
        dto.setCurrencyId(LongUtil.toLong(param.get("CurrencyId")));
        dto.setCurrencyNumber(StringUtils.getStringValue(param.get("CurrencyNumber")));
        // HasExtArea is read through its string form before being turned into a boolean.
        dto.setHasExtArea(StringUtils.getBooleanValue(StringUtils.getStringValue(param.get("HasExtArea"))));

        // PageViewMemberMap is optional; each entry maps a dimension number to a map holding the
        // member Id and Number.
        Map<String, Map<String, Object>> pageViewMemberMap = (Map<String, Map<String, Object>>) param.get("PageViewMemberMap");
        if (pageViewMemberMap != null) {
            pageViewMemberMap.forEach((dimNumber, member) -> {
                long memberId = LongUtil.toLong(member.get("Id"));
                String memberNumber = StringUtils.getStringValue(member.get("Number"));
                dto.addPageViewMember(dimNumber, Pair.onePair(memberId, memberNumber));
            });
        }

        // Only the success flag and message of the helper's result reach the client.
        ResultDto result = ReportCalculateHelper.calculate(dto);
        return new ExcelApiOutput(result.isSuccess(), result.getMessage());
    }

    /**
     * Runs calculation through the merge-control path for the one entity in param, after the
     * period-status gate and with options from getMergeCondition.
     */
    public ExcelApiOutput calculateReportByCondition(Map<String, Object> param) {
        FixedItem fixedItem = getFixedItem(param);
        // The entity is set as a one-element org list, so the id list below always has exactly one
        // id.
        fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));
        MergeCondition condition = getMergeCondition(param);
        List<Long> orgIds = fixedItem.getOrgList().stream().map(x -> LongUtil.toLong(x.getId())).collect(Collectors.toList());
        String errInfo = checkPeriodStatus(orgIds, fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        if (!(StringUtils.isEmpty(errInfo))) {
            return new ExcelApiOutput(false, errInfo);
        }

        // A successful run returns success without a payload, unlike the merge calls which return
        // a trace id.
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, condition);

        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }

        return new ExcelApiOutput(true);
    }

    /**
     * Resolves the camelCase keys modelId, entity, scenario, year and period into a FixedItem of
     * id and number pairs by looking each member up by number in its member entity.
     */
    private FixedItem getFixedItem(Map<String, Object> param) {
        // modelId is cast directly, so it must already be a Long.
        long modelId = (Long) param.get("modelId");
        String orgNumber = param.get("entity").toString();
        // An entity value with underscores keeps only the text after the last one. Example: S1_E01
        // resolves member E01, while E01 is used as is.
        if (orgNumber.contains("_")) {
            orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_") + 1);
        }
        // Each member is read from its own member tree entity within the model.
        DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber, "bcm_entitymembertree");
        DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("scenario").toString(), "bcm_scenemembertree");
        DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("year").toString(), "bcm_fymembertree");
        DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("period").toString(), "bcm_periodmembertree");
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")));
        return fixedItem;
    }

    /**
     * Copies integer options from param into a MergeCondition whose scope is fixed to 1.
     */
    private MergeCondition getMergeCondition(Map<String, Object> param) {
        MergeCondition condition = new MergeCondition();
        // The scope is not taken from param, so every condition built here uses scope 1.
        condition.setMergeScope(1);
        condition.setMergeCondition((Integer) param.get("mergeCondition"));
        condition.setEcRuleCondition((Integer) param.get("mergeRuleOnEC"));
        condition.setPcRuleCondition((Integer) param.get("mergeRuleOnPC"));
        condition.setInterCheckCondition((Integer) param.get("mergeInterCheck"));
        condition.setInvElimCondition((Integer) param.get("geninvelim"));
        // The paper-adjust and intra-elimination options are set only when both keys are present;
        // sending one alone has no effect.
        if (param.get("commonPaperAdjustCondition") != null && param.get("intrElimCondition") != null){
            condition.setCommonPaperElimCondition((Integer) param.get("commonPaperAdjustCondition"));
            condition.setIntrElimCondition((Integer) param.get("intrElimCondition"));
        }
        return condition;
    }

    /**
     * 批量校验组织当前期间的数据状态信息
     * <ul>
     *     <li>Note:校验批量合并的组织数据期间是否启用</li>
     * </ul>
     *
     * @param modelId  模型ID
     * @param scenarioId  对应场景id
     * @param yearId   对应年度id
     * @param periodId   对应期间id
     * @param entityIds   包含需要校验的组织信息
     * @return errMsg 错误信息提示，若存在不通过，则返回提示消息
     */
    private String checkPeriodStatus(Collection<Long> entityIds, long modelId, long scenarioId, long yearId, long periodId) {
        // With an empty id collection or CM012 off, nothing is checked and the empty string is
        // returned, which callers treat as passing.
        if (!CollectionUtils.isEmpty(entityIds) && ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            // Entity numbers come from the cached member tree; an id missing from it falls back to
            // IDNumberTreeNode.NotFoundTreeNode and is checked under that node's number.
            Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(modelId));
            // A multimap keeps every id when several share one number, so all of them can be
            // removed together.
            HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
            for (Long entityId : entityIds) {
                orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
            }

            // One batch query returns the numbers of the entities whose data period is open.
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumber2IdMap.keySet(), scenarioId, yearId, periodId,"datastatus");
            Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
            // Closed entities are removed from entityIds itself, so the caller's collection
            // changes and has to support removal.
            orgNumber2IdMap.forEach((num, id)->{
                if (!periodOpenOrgSet.contains(num)) {
                    entityIds.remove(id);
                    periodClosed.add(num);
                }
            });

            // The message formats the Set of closed numbers through its toString. Example: closed
            // E01 and E02 produce [E01, E02] followed by the localized closed-period text.
            if (periodClosed.size() > 0) {
                return String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，无法进行操作。",
                        "Operator_2", "fi-bcm-formplugin"), periodClosed);
            }
        }
        return "";
    }

    /**
     * @Description: 获取合并任务进度接口
     * @Param: [param]
     * @return: java.lang.Integer
     **/
    public Integer getMergeProgress(Map<String, Object> param) {
        // Reads fstatus from the progress row whose id is the traceId returned by mergeReport or
        // mergeReportByCondition.
        long traceId = LongUtil.toLong(param.get("traceId"));
        QFilter qf = QFilter.of("id=?", traceId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter[]{qf});
        return dynamicObject.getInt("fstatus");
    }

    /**
     * @Description: 获取合并范围成员列表接口
     * @Param: [param]
     * @return: java.util.List<java.lang.Long>
     **/
    public List<Long> getMemberIdsByScopeValue(Map<String, Object> param) {
        // modelId, dimensionId and scope are cast directly, so they must arrive as Long, Long and
        // Integer.
        long modelId = (Long) param.get("modelId");
        long dimensionId = (Long) param.get("dimensionId");
        int scope = (Integer) param.get("scope");
        return MemberListUtil.getMemberList(modelId, dimensionId, scope);
    }

    /**
     * @Description: 获取数据管理下单据附件模型
     * @Param: [modelId]
     * @return: java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObjectCollection>
     **/
    public Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
        // Delegates to DocumentFileEntityService and returns its map unchanged.
        return DocumentFileEntityService.getDocumentFileEntity(modelId);
    }

    /**
     * Returns the model's enum values, optionally for one dimension, newest id first.
     */
    public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
        }

        // The dimension, enum item and data type ids are copied so the client can link each value
        // to the enum item of a member.
        DynamicObjectCollection enumValueData = QueryServiceHelper.query("bcm_enumvalue",
                "id,dimension_id,enumitemid,datatype,name,enumvalue,dseq",
                qFilters.toArray(new QFilter[0]), "id desc");

        List<EnumValue> enumValues = new ArrayList<>(enumValueData.size());
        EnumValue enumValue;

        for (DynamicObject valueRow : enumValueData) {
            enumValue = new EnumValue();
            enumValue.setId(valueRow.getLong("id"));
            enumValue.setDimensionId(valueRow.getLong("dimension_id"));
            enumValue.setEnumItemId(valueRow.getLong("enumitemid"));
            enumValue.setDataType(valueRow.getInt("datatype"));
            enumValue.setName(valueRow.getString("name"));
            enumValue.setValue(valueRow.getString("enumvalue"));
            enumValue.setDseq(valueRow.getInt("dseq"));
            enumValues.add(enumValue);
        }
        return enumValues;
    }

    /**
     * 麒麟 获取授权
     */
    public LicenseCheckResult checkLicense(){
        // The application id is a fixed string passed to the module check below.
        String appId = "<EPMC_APP_ID>";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The result starts as licensed, so when the version gate below is not met the call grants
        // the license without further checks.
        LicenseCheckResult result = new LicenseCheckResult(true,"");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Only the first dot-separated part of the product version is compared. Example: a version
        // starting with 3 skips the checks unless IsXkEpm holds, while 4 or more runs them; a
        // non-numeric first part throws NumberFormatException.
        if((Integer.parseInt(licenseVersion.split("\\.")[0])>=4 || IntergrationUtil.isXkEpm())){
            result = LicenseServiceUtils.checkUserInGroup(userId,LicenseServiceUtils.xhGroupId);
            if(result.getHasLicense()){
                result = LicenseServiceUtils.checkLicenseModules(appId,LicenseServiceUtils.EPMC_ULTRA);
            }
        }
        return result;
    }

    /**
     * 麒麟 获取授权
     */
    public LicenseCheckResult checkLicense(String appId){
        // The five application ids are fixed strings; the one used in the last check is chosen by
        // appId.
        String epmAppId = "<EPMC_APP_ID>";
        String cmAppId = "<CM_APP_ID>";
        String rptAppId = "<RPT_APP_ID>";
        String fidmAppId = "<FIDM_APP_ID>";
        String farAppId = "<FAR_APP_ID>";
        Long userId = RequestContext.get().getCurrUserId();
        LicenseCheckResult result = new LicenseCheckResult(true,"");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Same gate as the no-argument form: checks run only for a major version of 4 or more or
        // when IsXkEpm holds.
        if((Integer.parseInt(licenseVersion.split("\\.")[0])>=4 || IntergrationUtil.isXkEpm())){
            result = LicenseServiceUtils.checkUserInGroup(userId,LicenseServiceUtils.xhGroupId);
            // Boolean.TRUE.equals treats a null hasLicense like false, so the next check runs only
            // on an explicit true.
            if(Boolean.TRUE.equals(result.getHasLicense())){
                result = LicenseServiceUtils.checkLicenseModules(epmAppId,LicenseServiceUtils.EPMC_ULTRA);
                if(Boolean.TRUE.equals(result.getHasLicense())){
                    // After the group and client checks pass, one more module check is chosen by
                    // appId matching the CM, RPT, FIDM or FAR index; any other appId keeps the
                    // client-module result.
                    if(ApplicationTypeEnum.CM.getOIndex().equals(appId)){ //合并
                        result = LicenseServiceUtils.checkLicenseModules(cmAppId,LicenseServiceUtils.CM_ULTRA);
                    }else if(ApplicationTypeEnum.RPT.getOIndex().equals(appId)){ //报表
                        result = LicenseServiceUtils.checkLicenseModules(rptAppId,LicenseServiceUtils.RPT_ULTRA);
                    }else if(ApplicationTypeEnum.FIDM.getOIndex().equals(appId)){
                        result = LicenseServiceUtils.checkLicenseModules(fidmAppId,LicenseServiceUtils.FIDM_ULTRA);
                    }else if(ApplicationTypeEnum.FAR.getOIndex().equals(appId)){
                        result = LicenseServiceUtils.checkLicenseModules(farAppId,LicenseServiceUtils.FAR_ULTRA);
                    }
                }
            }
        }
        return result;
    }
    /**
     * 麒麟 获取授权
     */
    public LicenseCheckResult checkDataSetLicense(){
        String epmAppId = "<EPMC_APP_ID>";
        String fidmAppId = "<FIDM_APP_ID>";
        String farAppId = "<FAR_APP_ID>";
        Long userId = RequestContext.get().getCurrUserId();
        // Unlike checkLicense, the default here is unlicensed, so below the version gate this
        // returns no license.
        LicenseCheckResult result = new LicenseCheckResult(false,"");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        if((Integer.parseInt(licenseVersion.split("\\.")[0])>=4 || IntergrationUtil.isXkEpm())){
            result = LicenseServiceUtils.checkUserInGroup(userId,LicenseServiceUtils.xhGroupId);
            if(Boolean.TRUE.equals(result.getHasLicense())){
                result = LicenseServiceUtils.checkLicenseModules(epmAppId,LicenseServiceUtils.EPMC_ULTRA);
                // Past the group and client checks, a FIDM license is enough on its own.
                if(Boolean.TRUE.equals(result.getHasLicense())) {
                    result = LicenseServiceUtils.checkLicenseModules(fidmAppId, LicenseServiceUtils.FIDM_ULTRA);
                    if (Boolean.TRUE.equals(result.getHasLicense())) {
                        return result;
                    }
                    // Without FIDM the FAR check decides, and its result is returned whether it
                    // grants or denies.
                    result = LicenseServiceUtils.checkLicenseModules(farAppId, LicenseServiceUtils.FAR_ULTRA);
                }
            }
        }
        return result;
    }

    /**
     * 获取EPM客户端权限项集合
     */
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param){
        // modelId is cast directly; appId defaults to cm when absent.
        long modelId = (Long)param.get("modelId");
        String appId;
        if(param.containsKey("appId")){
            appId = param.get("appId").toString();
        } else {
            appId = "cm";
        }
        long userId = RequestContext.get().getCurrUserId();
        // Admin status is checked once for the model and then applied to every item.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        List<String> permItems = (List<String>)param.get("permItems");
        Map<String, Integer> result = new HashMap<>(permItems.size());
        permItems.forEach(item -> {
            // Empty or null items are left out of the result; model admins get 1 for every item
            // without a permission call, others get whatever checkPermission returns for the app
            // on bcm_epmclient_info.
            if (StringUtils.isNotEmpty(item)) {
                int perm = isAdmin ? 1 : PermissionServiceHelper.checkPermission(userId, "bcm_model",
                        modelId, appId, "bcm_epmclient_info", item);
                result.put(item, perm);
            }
        });

        return result;
    }

    /**
     * 获取麒麟服务版本号
     */
    public String getVersion(){
        // Scans all installed product versions and keeps the version of the last one whose product
        // number starts with constellation_; with none, the fixed default string is returned.
        List<Version> versions = VersionService.getVersionInfos();
        Iterator versionIter = versions.iterator();
        String versionNum = "0.0.000.0";
        while(versionIter.hasNext()){
            Version version = (Version) versionIter.next();
            // Later matches overwrite earlier ones, so the result depends on the order
            // VersionService returns.
            if(version.getProductNumber().startsWith("constellation_")){
                versionNum = version.getVersion();
            }
        }
        return versionNum;
    }

    /*获取组织币种*/
    public Map<String,String> getOrgCurrency(Map<String, Object> param){
        // For each orgEntry, stores a currency number under its queryKey: with an empty Year or
        // Period, the entity's base currency from the member tree; with both given, the currency
        // effective for that year and period.
        Map<String,String> result = new HashMap<>();
        long modelId = (Long)param.get("modelId");
        List<Map<String,String>> orgEntrys = (List<Map<String,String>>)param.get("orgEntrys");
        for( Map<String,String> orgEntry : orgEntrys){
            String orgNumber = orgEntry.get("Entity");
            // Only empty strings select the plain lookup; both keys are expected in every entry.
            if(orgEntry.get("Year").equals("") || orgEntry.get("Period").equals("")){
                QFilter[] filters=new QFilter[]{new QFilter("model","=",modelId),new QFilter("number", "=", orgNumber)};
                DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree","currency.number",filters);
                // If any entity in the list is missing, the whole call returns null, discarding
                // currencies already collected for earlier entries.
                if (org == null) {
                    return null;
                }

                // getString(0) is the only selected column, the entity's currency number; an entry
                // whose currency member is not found is left out of the map.
                QFilter[] filters2=new QFilter[]{new QFilter("model","=",modelId),new QFilter("number", "=", org.getString(0))};
                DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", filters2);
                if (orgCurrency != null) {
                    result.put(orgEntry.get("queryKey"),orgCurrency.get("number").toString());
                }
            }else{
                // The model filter keeps entities of the same number in other models out of the
                // lookup.
                QFilter qf = new QFilter("number", "=", orgNumber);
                QFilter modelQf = new QFilter("model", "=", modelId);//根据模型ID增加过滤条件
                DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[] {qf,modelQf}, modelId, orgEntry.get("Year"), orgEntry.get("Period"));
                if (orgCurrency != null) {
                    result.put(orgEntry.get("queryKey"),orgCurrency.get("currency.number").toString());
                }
            }


        }
        return result;
    }

    /**
     * Finds the highest client version by comparing dot-separated parts as numbers, so ordering
     * does not depend on the text sort of the query.
     */
    public DynamicObject getEpmClientLatest(){
        String selectFields = "version,remark,attach.fbasedataid.url url";
        // The rows are read with version desc, which compares text; the loop below recomputes the
        // maximum numerically.
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
        if(dimData.size() == 0){
            return null;
        }
        DynamicObject latest = dimData.get(0);

        // Parts are taken after upper-casing and removing every V; a non-numeric part throws
        // NumberFormatException.
        String[] current = latest.getString("version").toUpperCase().replace("V", "").split("\\.");
        for (DynamicObject dimRow : dimData) {
            String[] versionStrs = dimRow.getString("version").toUpperCase().replace("V", "").split("\\.");
            // Missing parts count as 0, so 1.2 equals 1.2.0 and the row seen first is kept.
            int maxLength = Math.max(current.length, versionStrs.length);
            for (int i = 0; i < maxLength; i++) {
                int currentVal = (i < current.length) ? Integer.parseInt(current[i]) : 0;
                int versionVal = (i < versionStrs.length) ? Integer.parseInt(versionStrs[i]) : 0;
                // The first differing part decides. Example: V1.10.0 beats V1.9.2 because 10 is
                // greater than 9, although 1.9.2 sorts higher as text.
                if (currentVal < versionVal) {
                    latest = dimRow;
                    current = versionStrs;
                    break;
                }
                // Once a part differs in favour of the current maximum, the rest of this row is
                // not compared.
                if (currentVal != versionVal) {
                    break;
                }
            }
        }
        return latest;
    }
    /**
     * Returns the rows unsorted beyond the text sort on version, with url aliased from the
     * attachment.
     */
    public DynamicObjectCollection getEpmClientList(){
        String selectFields = "version,remark,attach.fbasedataid.url url";
        return QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
    }
    /**
     * Reads an attachment file fully into memory and returns its bytes; returns null when the path
     * has a parent segment, the file does not exist or reading fails.
     */
    public byte[]  downloadFile(Map<String, Object> param) {
        String remoteFilePath = param.get("remoteFilePath").toString();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bs;
        long tick = System.currentTimeMillis();
        // hasParentSegment is tested first, so a path with a parent segment is never looked up in
        // the file service.
        if (!hasParentSegment(remoteFilePath) && fs.exists(remoteFilePath)) {
            try (BufferedInputStream inStream = new BufferedInputStream(fs.getInputStream(remoteFilePath))) {
                // The file is copied in 1024-byte chunks into an in-memory stream; the whole file
                // ends up in one byte array.
                byte[] buf = new byte[1024];
                int numBytesRead = 0;
                while ((numBytesRead = inStream.read(buf)) != -1) {
                    output.write(buf, 0, numBytesRead);
                }
                bs = output.toByteArray();
            } catch (IOException e) {
                log.error("download_file failed on URL: " + remoteFilePath , e);
                return null;
            } finally {
                // The finally block logs the path and elapsed milliseconds for both successful and
                // failed reads.
                log.info(String.format("download_file with targetURL: %s, cost: %s" ,remoteFilePath, System.currentTimeMillis()-tick));
                if(output.size() == 0){
                    try {
                        output.close();
                    } catch (IOException e) {
                        log.error("download_file failed on URL: " + remoteFilePath , e);
                    }
                }
            }
            return bs;
        }else{
            return null;
        }
    }

    /**
     * Normalises the path before splitting: lower-cases it, decodes percent-encoded dot, slash and
     * backslash, and turns backslashes into slashes. Example: a/%2E%2E%5Cb becomes a/../b and is
     * reported as having a parent segment.
     */
    private static boolean hasParentSegment(String path) {
        String normalized = path.toLowerCase()
                .replace("%2e", ".").replace("%2f", "/").replace("%5c", "/")
                .replace('\\', '/');
        // Segments are trimmed, so one that is .. surrounded by spaces also counts.
        for (String segment : normalized.split("/")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same cell status query as getCellStatus, without ReportId and IsparticipMerge,
     * and returns the lock message for the status code in StatusCode.
     */
    public String getCellLockMsg(Map<String, Object> param){

        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        Map<String,String> fixedDimensions = (Map<String,String>)param.get("FixedDimensions");
        for (Map.Entry<String,String> entry : fixedDimensions.entrySet()){
            comm.addFixDimension(entry.getKey(),entry.getValue());
        }
        if(param.containsKey("TemplateId")){
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }
        List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
        comm.setCrossDimensions(crossDimensions);

        List<List<String>> cells = (List<List<String>>)param.get("Cells");
        for (List<String> cell : cells){
            comm.addCrossMembers(cell);
        }

        if(param.containsKey("QueryTypes")){
            comm.setBizStatusQueryTypes((List)param.get("QueryTypes"));
        }else{
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }

        comm.setKeyPacker(membs ->{
            List<String> list = new ArrayList<>();
            comm.getCrossDimensions().forEach(dim -> list.add(membs.get(dim)));
            return String.join("|",list);
        });

        BizStatusContext ct = new BizStatusContext(comm);
        // StatusCode is cast directly, so it must arrive as an Integer.
        int code  = (Integer)param.get("StatusCode");
        return BizStatusServer.getLockMsg(ct, code);
    }
    /**
     * Evaluates one ACCT formula for a ledger value and returns a single-entry map keyed true with
     * the value or false with the error message.
     */
    public Map<String,Object> getAcct(Map<String, Object> param) {
        String year = param.get("yearNumber").toString();
        // periodNumber must be an integer month number; it is parsed before use.
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();
        // reclassification is optional and decides which ACCT argument list is used below.
        String reclassification = "";
        if(param.containsKey("reclassification")){
            reclassification =  param.get("reclassification").toString();
        }
        // The context needs a period member number, built by zero-padding the month. Example:
        // period 3 becomes M_M03, while the formula itself keeps the raw 3.
        String periodNumber = "M_M" + String.format("%02d", period);

        Map<String,Object> result = new HashMap<>(4);
        // The context has an entity, year and currency but no model or scenario; the year gets an
        // FY prefix.
        CalContext calContext = new CalContext("", entity, "FY"+year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        Object val ;
        // Without reclassification ACCT gets seven arguments; with it eight, and nine when
        // accountOffset is also non-empty.
        if(StringUtil.isEmptyString(reclassification)){
            val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year + "\",\"" + period +"\",\"" + currency + "\")");
        } else {
            // 带影响数科目时追加该参数
            if(param.containsKey("accountOffset") && !StringUtil.isEmptyString(param.get("accountOffset").toString())){
                // accountOffset is added only alongside reclassification; on its own it is
                // ignored.
                val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year + "\",\"" + period +"\",\"" + currency + "\",\"" + reclassification + "\",\"" + param.get("accountOffset").toString() + "\")");
            }else {
                val = calculateService.singleCalculate("ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year + "\",\"" + period +"\",\"" + currency + "\",\"" + reclassification + "\")");
            }
        }
        // An Exception result is reported under the key false with its message, any other value
        // under true.
        if (val instanceof Exception) {
            result.put("false", ((Exception) val).getMessage());
        } else {
            result.put("true", val);
        }
        return result;
    }

    /**
     * Evaluates many ACCT formulas in one batch run and returns a map from each option's queryKey
     * to its value or error text.
     */
    public Map<String,Object> getAccts(Map<String, Object> param) {
        List<Map<String,Object>> optionParams = (List<Map<String,Object>>)param.get("options");

        Map<String,Object> result = new HashMap<>(4);
        // An empty option list returns an empty map without building a context.
        if(optionParams.isEmpty()){
            return result;
        }
        // One context is built from the first option's year and period and used for every option;
        // here the period is passed as sent, without padding.
        CalContext calContext = new CalContext("", "", "FY"+optionParams.get(0).get("yearNumber").toString(), optionParams.get(0).get("periodNumber").toString(), "", "");

        Map<String,String> queryKeyMaps = new HashMap<>(optionParams.size());
        CalculateService calculateService = new CalculateService(calContext);
        for(Map<String,Object> option : optionParams ){
            String key = option.get("queryKey").toString();
            String year = option.get("yearNumber").toString();
            String period = option.get("periodNumber").toString();
            String entity = option.get("entityNumber").toString();
            String currency = option.get("currencyNumber").toString();
            String accountBookType = option.get("accounBookType").toString();
            String account = option.get("account").toString();
            String valType = option.get("valType").toString();
            String reclassification = "";
            if(option.containsKey("reclassification")){
                reclassification =  option.get("reclassification").toString();
            }
            String comParam = option.get("comParam").toString();
            // Every batch formula has ten arguments; accountOffset and comParam are read with
            // toString on every option.
            String formula = "ACCT(\"" + entity + "\",\"" + accountBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year + "\",\"" + period +"\",\"" + currency + "\",\"" + reclassification + "\",\"" + option.get("accountOffset").toString()  + "\",\"" + comParam + "\")";
            calculateService.addCalculateExpress(formula);
            // Identical formulas keep the first queryKey. Example: options K1 and K2 with the same
            // arguments produce one formula text, so only K1 appears in the result.
            if(!queryKeyMaps.containsKey(formula)){
                queryKeyMaps.put(formula,key);
            }
        }
        // The uuid-to-formula map is taken from the service so results, which are keyed by uuid,
        // can be traced back to their formula text.
        Map<String, IFormula> uuidToFormula = calculateService.getUUID2Formula();

        // All added expressions are calculated in one call; results are read afterwards from
        // getResultMap.
        calculateService.batchCalculate();

        Map<String, Object> calResult = calculateService.getResultMap();
        for (Map.Entry<String, Object> entry : calResult.entrySet()) {
            String uuid = entry.getKey();
            if (uuidToFormula.containsKey(uuid)) {
                IFormula formula = uuidToFormula.get(uuid);
                // Results are matched through the formula's text, so only formulas whose toString
                // equals the added expression get an entry.
                if (queryKeyMaps.containsKey(formula.toString())) {
                    if(entry.getValue() instanceof Exception){
                        String errMsg = ((Exception) entry.getValue()).getMessage();
                        // An exception with a null or empty message is reported through its
                        // toString instead.
                        if(null != errMsg && !errMsg.isEmpty()) {
                            result.put(queryKeyMaps.get(formula.toString()), errMsg);
                        } else{
                            result.put(queryKeyMaps.get(formula.toString()), entry.getValue().toString());
                        }
                    } else {
                        result.put(queryKeyMaps.get(formula.toString()), entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Evaluates one ACCTCF formula like getAcct; the formula passes 0 for year and period, while
     * the real values go only into the context.
     */
    public Map<String,Object> getAcctcf(Map<String, Object> param) {
        String year = param.get("yearNumber").toString();
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();
        String periodNumber = "M_M" + String.format("%02d", period);

        Map<String,Object> result = new HashMap<>(4);
        CalContext calContext = new CalContext("", entity, "FY"+year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        Object val ;
        // The seven ACCTCF arguments are entity, book type, account, value type, the two zeros and
        // currency.
        val = calculateService.singleCalculate("ACCTCF(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType + "\",\"0\",\"0\",\"" + currency + "\")");

        if (val instanceof Exception) {
            result.put("false", ((Exception) val).getMessage());
        } else {
            result.put("true", val);
        }
        return result;
    }

    /**
     * Batch form of getAcctcf with the same queryKey matching as getAccts; each option also
     * supplies comParam and checkView and its own year and period.
     */
    public Map<String,Object> getAcctcfs( Map<String, Object> param) {
        List<Map<String,Object>> optionParams = (List<Map<String,Object>>)param.get("options");

        Map<String,Object> result = new HashMap<>(4);
        if(optionParams.isEmpty()){
            return result;
        }

        // The shared context takes the first option's period and year; the year gets an FY prefix,
        // the period is used as sent.
        String periodFirst = optionParams.get(0).get("periodNumber").toString();
        String yearFirst = "FY"+optionParams.get(0).get("yearNumber").toString();
        CalContext calContext = new CalContext("", "", yearFirst, periodFirst, "", "");
        Map<String,String> queryKeyMaps = new HashMap<>(optionParams.size());
        CalculateService calculateService = new CalculateService(calContext);
        for(Map<String,Object> option : optionParams ){
            String key = option.get("queryKey").toString();
            String period = option.get("periodNumber").toString();
            String entity = option.get("entityNumber").toString();
            String currency = option.get("currencyNumber").toString();
            String accountBookType = option.get("accounBookType").toString();
            String account = option.get("account").toString();
            String valType = option.get("valType").toString();
            String comParam = option.get("comParam").toString();
            String checkView = option.get("checkView").toString();
            String year = option.get("yearNumber").toString();
            // Each formula has nine arguments and, unlike getAcctcf, carries the option's real
            // year and period.
            String formula = "ACCTCF(\"" + entity + "\",\"" + accountBookType + "\",\"" + account + "\",\"" + valType + "\",\"" + year + "\",\"" + period + "\",\"" + currency + "\",\""  + comParam + "\",\"" + checkView + "\")";
            calculateService.addCalculateExpress(formula);
            if(!queryKeyMaps.containsKey(formula)){
                queryKeyMaps.put(formula,key);
            }
        }
        // Results are matched back to queryKeys the same way as in getAccts, so duplicate formulas
        // keep only their first key.
        Map<String, IFormula> uuidToFormula = calculateService.getUUID2Formula();

        calculateService.batchCalculate();

        Map<String, Object> calResult = calculateService.getResultMap();
        for (Map.Entry<String, Object> entry : calResult.entrySet()) {
            String uuid = entry.getKey();
            if (uuidToFormula.containsKey(uuid)) {
                IFormula formula = uuidToFormula.get(uuid);
                if (queryKeyMaps.containsKey(formula.toString())) {
                    if(entry.getValue() instanceof Exception){
                        String errMsg = ((Exception) entry.getValue()).getMessage();
                        if(null != errMsg && !errMsg.isEmpty()) {
                            result.put(queryKeyMaps.get(formula.toString()), errMsg);
                        } else{
                            result.put(queryKeyMaps.get(formula.toString()), entry.getValue().toString());
                        }
                    } else {
                        result.put(queryKeyMaps.get(formula.toString()), entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取数据管理-参数维护-维度-“模型维度”字段信息
     */
    public List<DimMetaField> getDimProperties(Map<String, Object> param){
        // Delegates to ExcelDimensionManagerAction for the model-dimension field list.
        return new ExcelDimensionManagerAction(param).getDimProperties();
    }

    /**
     * 获取数据管理-参数维护-“模型维度”维度成员维护数据
     * @param param
     */
    public List<Map<String, Object>> getMemberDataByFieldLazy( Map<String, Object> param) {
        return new ExcelDimensionManagerAction(param).getMemberDataByFieldLazy();
    }
    /**
     * 根据组织、模板、场景、年、期间获取公式计算信息
     * @param param
     */
    public List<CalculateMessage> getCalculateMessages( Map<String, Object> param) {
        // Reads report formula log rows for one entity and template in the given model, year,
        // period and scenario, and copies each into a CalculateMessage.
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        long entityId = LongUtil.toLong(param.get("entityId"));
        long templateId = LongUtil.toLong(param.get("templateId"));
        // All six id filters and the formula log type are applied together.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("model_id", "=", modelId));
        qFilters.add(new QFilter("fy_id", "=", yearId));
        qFilters.add(new QFilter("period_id", "=", periodId));
        qFilters.add(new QFilter("scenario_id", "=", scenarioId));
        qFilters.add(new QFilter("template_id", "=", templateId));
        qFilters.add(new QFilter("org_id", "=", entityId));
        qFilters.add(new QFilter("logtype", "=", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType()));
        // collecttime is read as text, so the time reaches the client in the string form the query
        // returns.
        DynamicObjectCollection memberData = QueryServiceHelper.query("bcm_datacollectlog"
                ,"org.name,template.name,template.number,dims,template.templatecatalog.name,datafrom,error,collector.name,collecttime"
                , qFilters.toArray(new QFilter[0]));
        List<CalculateMessage> result = new ArrayList<>(memberData.size());
        for (DynamicObject dyObj : memberData) {
            CalculateMessage message = new CalculateMessage();
            message.setEntityName(dyObj.getString("org.name"));
            message.setTemplateName(dyObj.getString("template.name"));
            message.setTemplateCode(dyObj.getString("template.number"));
            message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
            message.setCellPostion(dyObj.getString("dims"));
            message.setFailedMessage(dyObj.getString("error"));
            message.setFormula(dyObj.getString("datafrom"));
            message.setExcuteTime(dyObj.getString("collecttime"));
            message.setExcuteUser(dyObj.getString("collector.name"));
            result.add(message);
        }
        return result;
    }

    /**
     * 根据场景、年、期间批量获取公式计算信息
     * @param param
     */
    public List<CalculateMessage> getCalculateMessagesBatch( Map<String, Object> param) {
        // Same log query as getCalculateMessages without the entity and template filters, so it
        // covers every entity and template of the period.
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model_id", "=", modelId));
        builder.add(new QFilter("fy_id", "=", yearId));
        builder.add(new QFilter("period_id", "=", periodId));
        builder.add(new QFilter("scenario_id", "=", scenarioId));
        builder.add(new QFilter("logtype", "=", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType()));
        DynamicObjectCollection memberData = QueryServiceHelper.query("bcm_datacollectlog"
                ,"org.name,template.name,template.number,template.templatecatalog.name,dims,datafrom,error,collector.name,collecttime"
                , builder.toArray());
        List<CalculateMessage> result = new ArrayList<>(memberData.size());
        for (DynamicObject dyObj : memberData) {
            CalculateMessage message = new CalculateMessage();
            message.setEntityName(dyObj.getString("org.name"));
            message.setTemplateName(dyObj.getString("template.name"));
            message.setTemplateCode(dyObj.getString("template.number"));
            message.setTemplateClassify(dyObj.getString("template.templatecatalog.name"));
            message.setCellPostion(dyObj.getString("dims"));
            message.setFailedMessage(dyObj.getString("error"));
            message.setFormula(dyObj.getString("datafrom"));
            message.setExcuteTime(dyObj.getString("collecttime"));
            message.setExcuteUser(dyObj.getString("collector.name"));
            result.add(message);
        }
        return result;
    }

    public List<DataCollectTemplate> getFormulaDataCollectTemplate(Map<String, Object> param){
        return new ExcelFormulaDataCollectAction(param).getDataCollectTemplate();
    }
    public ExcelApiOutput batchExcuteFormulaDataCollect(Map<String, Object> param){
        return new ExcelFormulaDataCollectAction(param).batchExcuteDataCollect();
    }

    /**
     * 获取任务的执行状态
     * @param param
     * @return
     */
    public Map<String, Integer> getFormulaDataCollectStatus(Map<String, Object> param){
        return new ExcelFormulaDataCollectAction(param).getTemplateExcuteStatus();
    }


    /**
     * @Title: getModelTemplateIsSorted
     * @Description: 模版分组是否已经设置采集顺序
     *
     * @param param 模型id、模版Id列表
     */
    public boolean getModelTemplateIsSorted(Map<String, Object> param) {
        // Returns true when any collection-order row exists for any group of the given templates
        // in the model.
        long modelId = LongUtil.toLong(param.get("modelId"));
        List<Long> templates = (List<Long>) param.get("templates");
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter idQFilters = new QFilter("id", "in", templates);
        String selectFields = "id,group";
        // First query: the group id of each listed template in the model.
        DynamicObjectCollection groupQueryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter, idQFilters}, null);
        Set<Long> groupIds = Sets.newHashSet();
        groupQueryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        // Duplicate group ids collapse in the set, so each group is queried once.
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datacollectorder", "id,setorder", new QFilter[]{modelQFilter, groupQFilter}, null);
        // Only existence is checked; the setorder values are not inspected.
        return queryResult.size() > 0;
    }

    /**
     * 保存表间取数页面筛选维度
     * @param param
     * @return
     */
    public ExcelApiOutput saveTemplatePageDimension(Map<String, Object> param){
        return new ExcelFormulaDataCollectAction(param).savePageDimension();
    }

    /**
     * 获取数据集成取数规则
     * @param param
     * @return
     */
    public List<ISSchemesData> getISSchemes(Map<String, Object> param){
        return new ExcelDataIntegrationAction(param).getISSchemes();
    }

    /**
     * 执行数据集成取数
     * @param param
     * @return
     */
    public ExcelApiOutput collectISSchemeData(Map<String, Object> param) {
        return new ExcelDataIntegrationAction(param).collectISSchemeData();
    }

    /**
     * 获取指定方案id 的执行结果
     * @param params
     * @return
     */
    public List<ISSchemesResult> getDataCollectResult(Map<String, Object> params){
        return new ExcelDataIntegrationAction(params).getDataCollectResult();
    }

    /**
     * 根据取数公式获取联查页面的打开参数
     * @param params
     * @return
     */
    public List<LinkQueryParam> getGlPageParamByFormulas(final Map<String , Object> params) {
        // Groups formulas by their function name, asks LinkFormulaUtil for page parameters per
        // group, and keeps only FormShowParameter results as a form id plus reportQueryParam.
        Map<String, Object> commonParam = (Map<String, Object>) params.get("CommParam");
        List<String> formulas = (List<String>) params.get("Formulas");
        // When modelId is given, it is written into the caller's CommParam map under model before
        // that map is shared by every group.
        if (params.containsKey("modelId")) {
            commonParam.put("model", LongUtil.toLong(params.get("modelId")));
        }
        Map<String, PairList<String, Long>> formulaGroup = new HashMap<>();
        for (String formula : formulas) {
            // Example: ACCT("E01",...) is grouped under ACCT; a formula without an opening
            // parenthesis forms a group under its whole text, since split then returns the full
            // string.
            String[] strs = formula.split("\\(");
            if (strs.length > 0) {
                String type = strs[0];
                if (!formulaGroup.containsKey(type)) {
                    formulaGroup.put(type, new PairList<>());
                }
                // Formulas are added as pairs with a null second value; only the text is used.
                formulaGroup.get(type).addPair(formula, null);
            }
        }

        List<LinkQueryParam> result = new ArrayList<>();
        formulaGroup.forEach((k, v) -> {
            // Each group is resolved once with all its formulas, so formulas of one function share
            // one helper call.
            List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commonParam);
            parameters.forEach(p->{
                // Results of any other type are dropped.
                if (p instanceof FormShowParameter) {
                    LinkQueryParam paramLink = new LinkQueryParam();
                    paramLink.setFormId(((FormShowParameter)p).getFormId());
                    paramLink.setReportQueryParam((String)((FormShowParameter)p).getCustomParam("reportQueryParam"));
                    result.add(paramLink);
                }
            });
        });
        return result;
    }

    /**
     * 根据维度和成员，获取其子成员
     * @param params 包括 modelId 模型id、selectField 查询的维度、fMoney 折算取值、
     *               isContainSon 是否包含非末级成员、unfoldAllRow 是否在默认展示资料中展示全部行，其余为维度和成员关系
     * @return
     */
    public List<Map<String,Object>> getDataTraceChilds(Map<String, Object> params) {
        // Splits the map into options and dimension members: modelId, isContainSon, fMoney,
        // unfoldAllRow and selectField, matched ignoring case, are options, and every other entry
        // is a dimension-to-member pair.
        long modelId = LongUtil.toLong(params.get("modelId"));
        String clickDimNumber =params.get("selectField").toString();
        Object fMoney = params.get("fMoney");
        // unfoldAllRow and isContainSon are required; BooleanUtils.toBoolean accepts forms such as
        // true, yes, on, y and t, ignoring case.
        boolean unfoldAllRow = BooleanUtils.toBoolean(params.get("unfoldAllRow").toString()) ;
        boolean isContainSon = BooleanUtils.toBoolean(params.get("isContainSon").toString());

        Map<String, Object> memberMap = new HashMap<>(16);

        // Option keys are skipped in any letter case, so ModelID is not mistaken for a dimension.
        for (Map.Entry<String,Object> entry: params.entrySet()) {
            if("modelId".equalsIgnoreCase(entry.getKey())
                    || "isContainSon".equalsIgnoreCase(entry.getKey())
                    || "fMoney".equalsIgnoreCase(entry.getKey())
                    || "unfoldAllRow".equalsIgnoreCase(entry.getKey())
                    || "selectField".equalsIgnoreCase(entry.getKey()) ){
                continue;
            }
            memberMap.put(entry.getKey(),entry.getValue());
        }
        // A new helper builds the child rows for the clicked dimension from the remaining members
        // and the options.
        return new DataTraceApiHelper().getDataTraceChilds(modelId, clickDimNumber, memberMap, fMoney, isContainSon, unfoldAllRow);
    }

    /**
     * 根据维度成员获取单元格对应取数公式
     * @param params
     * @return
     */
    public ExcelApiOutput getLinkData(Map<String, Object> params) {
        // Returns trace information for one cell: for dimensioned cells from DataTrace2FromService
        // using the member map, for cells without dimensions from the supplied formula and cell
        // value.
        long modelId = LongUtil.toLong(params.get("modelId").toString());
        String formula = null;
        if(params.containsKey("formula") && null != params.get("formula")){
            formula = params.get("formula").toString();
        }
        boolean isNoDimCell = false;
        if(params.containsKey("isNoDimCell") && null != params.get("isNoDimCell")){
            isNoDimCell = (Boolean)params.get("isNoDimCell");
        }
        String cellData = null;
        if(params.containsKey("cellData") && null != params.get("cellData")){
            cellData = params.get("cellData").toString();
        }
        // These four keys are excluded from the member map; unlike getDataTraceChilds, the match
        // is case-sensitive.
        List<String> noDimParamKey = new ArrayList<>(4);
        noDimParamKey.add("modelId");
        noDimParamKey.add("formula");
        noDimParamKey.add("isNoDimCell");
        noDimParamKey.add("cellData");
        Map<String, String> memberMap = new HashMap<>(16);

        // Every other entry is turned into a string and treated as a dimension-to-member pair.
        for (Map.Entry<String,Object> entry: params.entrySet()) {
            if(noDimParamKey.contains(entry.getKey())){
                continue;
            }
            memberMap.put(entry.getKey(),entry.getValue().toString());
        }

        // isNoDimCell defaults to false, so without the flag the trace store is queried.
        if(!isNoDimCell) {
            // The trace service is created for the model with 0 as its second argument.
            DataTrace2FromService service = new DataTrace2FromService(modelId, 0L);
            DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
            if(dtf != null) {
                DataTraceResult result = new DataTraceResult();
                result.setTraceNum(dtf.getM());
                result.setTractInfo(dtf.getD());
                result.setDataTraceFromList(dtf.getDf());
                return new ExcelApiOutput(result);
            } else {
                // A cell with no stored trace still returns success, with NoTraceInfo set, rather
                // than a failure.
                DataTraceResult result = new DataTraceResult();
                result.setNoTraceInfo(true);
                return new ExcelApiOutput(result);
            }
        } else {
            // A cell without dimensions needs a formula; without one the call fails with a
            // localized no-trace message.
            if(null != formula) {
                DataTraceResult result = new DataTraceResult();
                result.setTraceNum(cellData);
                result.setTractInfo(formula);
                result.setDataTraceFromList(new DataTraceApiHelper().getDataTraceResult(modelId, formula, memberMap));
                return new ExcelApiOutput(result);
            } else {
                return new ExcelApiOutput(false, ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 根据模型id，连同报表目录一起获取模板数据信息
     * @param params
     * @return
     */
    public List<TemplateCatalog> getTemplateWithCatalog(Map<String, Object> params){
        // Delegates to ExcelTemplateAction for templates grouped with their report catalogs.
        return new ExcelTemplateAction(params).getTemplateWithCatalog();
    }

    /**
     * 获取结转模板信息
     * @param param 参数
     * @return
     */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate(Map<String, Object> param){
        // Delegates to ExcelYearCarryAction for the carry-over templates.
        return new ExcelYearCarryAction(param).getYearCarryDataCollectTemplate();
    }

    /**
     * 执行结转
     * @param param
     * @return
     */
    public ExcelApiOutput getYearCarryPerformDataCollect(Map<String, Object> param){
        // A new ExcelYearCarryAction runs the carry-over for the templates described in param.
        return new ExcelYearCarryAction(param).yearCarryPerform();
    }

    /**
     * 结转确认操作
     * @param param
     * @return
     */
    public ExcelApiOutput yearCarryConfirmOperation(Map<String, Object> param){
        // Confirmation runs through its own action instance, so it does not depend on an action
        // object kept from the perform call.
        return new ExcelYearCarryAction(param).yearCarryConfirmOperation();
    }
    /**
     * 麒麟客户端根据版本获取客户端安装包信息
     * @param param
     * @return
     */
    public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // Static delegate returning the package information for the requested client version.
        return ExcelVersionAction.getEpmClientPackageInfoByVersion(param);
    }

    /**
     * 获取报表勾稽状态
     * @param param
     * @return
     */
    public Map<Long, Integer> getReportGjStatus(Map<String, Object> param){
        // Delegates to ExcelTemplateAction; the result maps a report id to its check status.
        return new ExcelTemplateAction(param).getReportGjStatus();
    }

    /**
     * Reads every business change record of the model's entities with plain SQL and maps each
     * change type to an effect type and direction: preset types by fixed rules, custom types by
     * their configured change value.
     */
    public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param){
        Long modelId = LongUtil.toLong(param.get("modelId"));
        DBRoute dbRoute = new DBRoute("bcm");
        // The model id is bound as a parameter; entity records are joined to their organisation
        // rows by fid.
        String bizSql = "select x.fid ,t.fentityid,t.feffdate ,t.fexpdate ,t.fseq ,t.fchangetype from  t_bcm_structofent x join t_bcm_entitybizrecord t on  x.fid =t.fid  where x.fmodelid =?";
        DataSet bizDataSet = DB.queryDataSet("getOrgBizChangeRecord", dbRoute,bizSql,new Object[]{modelId});
        //变动类型
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
        // Change types are keyed by number; every map stores the requested modelId, so on
        // duplicate numbers the first one is kept unless modelId is 0, when the later one wins.
        Map<String, Map<String,Object>> BizChangeTypeMap = invChangetypeModel.values().stream().collect(Collectors.toMap(x->x.number(), x->{
            Map<String,Object> map =new HashMap<>();
            // The change value is parsed to int; a non-numeric value throws NumberFormatException.
            map.put("change",Integer.parseInt(x.change()));
            map.put("isdefault",x.isdefault());
            map.put("modelId",modelId);
            return map ;
        }, (v1,v2)->{
            // Compares the stored modelId with 0; since all maps hold the same modelId, the choice
            // is the same for every duplicate.
            if(((Long)(v1.get("modelId")))==0)
                return v2;
            return v1;
        }));
        // When the disable type is absent, it is added as a preset type with change 2.
        if(!BizChangeTypeMap.containsKey(OrgBizChangeTypeEnum.disable.getValue())){
            Map<String,Object> DisableMap =new HashMap<>();
            DisableMap.put("change",2);
            DisableMap.put("isdefault",true);
            BizChangeTypeMap.put(OrgBizChangeTypeEnum.disable.getValue(),DisableMap);
        }
        List<OrgBizChangeRecord> result =new ArrayList<>(16);
        for (Row row : bizDataSet) {
            String changeType = row.getString("fchangetype");
            // Records whose change type is not in the map are skipped.
            if (!BizChangeTypeMap.containsKey(changeType)){
                continue;
            }
            OrgBizChangeRecord record = new OrgBizChangeRecord();
            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setChangeType(changeType);
            record.setSeq(row.getInteger("fseq"));

            // isdefault selects between the fixed preset rules and the configured change value.
            boolean isDefault = (Boolean) BizChangeTypeMap.get(changeType).get("isdefault");
            if(isDefault){
                // Preset rules: BD000 current month, direction 2; BD005 and BD006 next year,
                // direction 2; BD001 to BD004, BD007 and BD008 current month, direction 1; BD009
                // next month, direction 2; any other preset code leaves both unset.
                switch ( changeType){
                    case "BD000":
                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD005":
                    case "BD006":
                        record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD001":
                    case "BD002":
                    case "BD003":
                    case "BD004":
                    case "BD007":
                    case "BD008":
                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(1);
                        break;
                    case "BD009":
                        record.setEffType(OrgBizChangeEffEnum.NextMonth.ordinal());
                        record.setChangeDirect(2);
                        break;
                }
            }else{//自定义
                // Custom types: change 1 means current month and 2 means next year; any other
                // value leaves the effect type unset. The change value is always copied as the
                // direction.
                Integer changeDirect = (Integer) BizChangeTypeMap.get(changeType).get("change");
                // The change value is unboxed here, so a missing value would throw before the
                // comparison.
                if (changeDirect == 1)
                    record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                else if(changeDirect == 2)
                    record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());

                record.setChangeDirect(changeDirect);
            }
            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));

            record.setModelId(modelId);
            result.add(record);
        }
        // The data set is closed after the loop has consumed every row.
        bizDataSet.close();
        return result ;
    }

    /**
     * Lists entity name change records of the model, skipping rows without an effective date and
     * each entity's initial record.
     */
    public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
        Long modelId = LongUtil.toLong(param.get("modelId"));
        // The model begin date identifies initial name records below.
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        DBRoute dbRoute = new DBRoute("bcm");
        String bizSql = "select x.fid,t.fentityid ,t.fname ,t.fsimplename ,t.feffdate ,t.fexpdate,t.fseq from  t_bcm_structofent x join t_bcm_entitynamerecord t on  x.fid =t.fid where x.fmodelid =? ";
        DataSet bizDataSet = DB.queryDataSet("getOrgNameChangeRecord", dbRoute, bizSql, new Object[]{modelId});
        List<OrgNameChangeRecord> result = new ArrayList<>(16);
        // Dates are compared as yyyyMMdd text, so only the day matters, not the time.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        for (Row row: bizDataSet){
            // && binds tighter than ||: a row is skipped when it has no effective date, or when it
            // starts on the model begin day and has no expiry. Example: a row starting on the
            // begin day with an expiry date is kept.
            if(null==row.getDate("feffdate")
                    || fmt.format(beginDate).equals(fmt.format(row.getDate("feffdate"))) && null==row.get("fexpdate")) {
                continue;
            }
            OrgNameChangeRecord record = new OrgNameChangeRecord();
            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setName(row.getString("fname"));
            record.setSimpleName(row.getString("fsimplename"));
            record.setSeq(row.getInteger("fseq"));

            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));

            record.setModelId(modelId);
            result.add(record);
        }
        bizDataSet.close();
        return result ;

    }

    /**
     * Returns period members changed after modifyTime with their effective and expiry month and
     * day.
     */
    public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) {
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));
        // An unparsable modifyTime is logged and the time filter dropped, so all periods of the
        // model are returned.
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection PeriodDatas = QueryServiceHelper.query(this.getClass().getName(), "bcm_periodmembertree",
                "id, effmonth, effday, expmonth, expday,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<PeriodMemberEx> result = new ArrayList<>(16);
        // Only the id, the month and day bounds and the modify time are copied; the model id is
        // taken from the request.
        for (DynamicObject obj : PeriodDatas) {
            PeriodMemberEx item = new PeriodMemberEx();
            item.setEffday(obj.getInt("effday"));
            item.setEffmonth(obj.getInt("effmonth"));
            item.setExpmonth(obj.getInt("expmonth"));
            item.setExpday(obj.getInt("expday"));

            item.setModelId(modelId);
            item.setId(obj.getLong("id"));
            item.setModifytime(obj.getDate("modifytime"));
            result.add(item);
        }

        return result;

    }

    /**
     * Returns whether merge structure info is enabled (isopenmerge), the model's merge structure
     * records, and the CM030 flag as shownomergeorg.
     */
    public Map<String,Object> downloadMergeStructInfo(Map<String, Object> param) {
        Map<String,Object> result = new HashMap<>(3);
        Long modelId = LongUtil.toLong(param.get("modelId"));

        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));

        // The Boolean is unboxed in the test below, so the config helper must return a non-null
        // value.
        Boolean isOpenMerge = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct");
        result.put("isopenmerge",isOpenMerge);
        // When switched off, records is an empty list and shownomergeorg is not included at all.
        if(!isOpenMerge){
            result.put("records",new ArrayList<>());
            return result ;
        }
        DynamicObjectCollection MergeStructInfoDatas = QueryServiceHelper.query(this.getClass().getName(), "bcm_mergestructinfo",
                "id, orgnumber, orglnumber, ismerge, model_id,scenario_id,year_id,period_id,orgname", qFilters.toArray(new QFilter[0]), null);
        List<MergeStructModel> records = new ArrayList<>(16);
        for (DynamicObject obj : MergeStructInfoDatas) {
            MergeStructModel model =new MergeStructModel();
            model.setId(obj.getLong("id"));
            model.setOrglNumber(obj.getString("orglnumber"));
            model.setModelId(obj.getLong("model_id"));
            model.setMerge(obj.getBoolean("ismerge"));
            model.setOrgNumber(obj.getString("orgnumber"));
            model.setPeriodId(obj.getLong("period_id"));
            model.setYearId(obj.getLong("year_id"));
            model.setOrgName(obj.getString("orgname"));
            model.setScenarioId(obj.getLong("scenario_id"));
            records.add(model);
        }
        result.put("records",records);
        // shownomergeorg is read only when merge structure info is enabled.
        boolean showNoMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "CM030");
        result.put("shownomergeorg",showNoMergeOrg);
        return result;

    }

    /**
     * 获取自定义表维度数据
     * @param param
     * @return
     */
    public List<AbstractDimension> getDimensionExtendByModelId(Map<String, Object> param){
        // Returns the model's extended-table dimensions, without the time filter used for standard
        // dimensions.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension_ext", "id,number,shortnumber,name,dseq,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<AbstractDimension> dimensions = new ArrayList<>(dims.size());
        AbstractDimension dim;
        for (DynamicObject dimRow : dims) {
            dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            // Extended dimensions are always marked as non-system.
            dim.setSysDimension(false);
            dimensions.add(dim);
        }
        return dimensions;
    }

    /**
     * 获取自定义表维度成员数据
     * @param param
     * @return
     */
    public List<ExtendMember> getDimExtendMembersByModelId(Map<String, Object> param){
        // Returns members of extended-table dimensions, optionally for one dimension and only
        // those changed after modifyTime, ordered by id ascending.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension_id", "=", param.get("dimensionId")));
        }

        // Here modifyTime is optional; an unparsable value is logged and the filter dropped.
        try {
            if (param.containsKey("modifyTime")) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(new QFilter("modifytime", ">", format.parse(param.get("modifyTime").toString())));
            }
        } catch (ParseException e) {
            log.error(e);
        }

        // datatype, enumitem, grouptype and isparticipmerge are read for every row, with no
        // per-entity branching as in batchDimMembers.
        String selectFields = "id,number,longnumber,name,level,isleaf,parent_id,dimension_id,storagetype,datatype,enumitem,grouptype,dseq,modifytime,isparticipmerge";
        DynamicObjectCollection dimMembers = QueryServiceHelper.query(this.getClass().getName(), "bcm_structofextend", selectFields, qFilters.toArray(new QFilter[0]), "id asc");
        List<ExtendMember> members = new ArrayList<>(dimMembers.size());
        ExtendMember member;
        for (DynamicObject memRow : dimMembers) {
            member = new ExtendMember();
            member.setId(memRow.getLong("id"));
            member.setNumber(memRow.getString("number"));
            member.setLongNumber(memRow.getString("longnumber"));
            member.setName(memRow.getString("name"));
            member.setLevel(memRow.getInt("level"));
            member.setIsLeaf(memRow.getBoolean("isleaf"));
            member.setParentId(memRow.getLong("parent_id"));
            member.setDimensionId(memRow.getLong("dimension_id"));
            member.setStorageType(memRow.getInt("storagetype"));
            member.setDataType(memRow.getInt("datatype"));
            member.setEnumItemId(memRow.getLong("enumitem"));
            member.setGrouptype(memRow.getInt("grouptype"));
            member.setDseq(memRow.getInt("dseq"));
            member.setModifyTime(memRow.getDate("modifytime"));
            member.setIsparticipmerge(memRow.getBoolean("isparticipmerge"));
            members.add(member);
        }
        return members;
    }

    /**
     * 获取自定义表模型数据
     * @param param
     * @return
     */
    public List<ExtendModel> getExtendModelsByModelId(Map<String, Object> param){
        // For each extension model, runs two more queries for its field ids and dimension ids, so
        // the number of queries grows with the number of models.
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("model", "=", param.get("modelId")));
        String selectFields = "id,number,name,extendsgroup,extendsgroup.grouptype";
        DynamicObjectCollection dynamicObjectModels = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qFilters.toArray(new QFilter[0]));
        List<ExtendModel> models = new ArrayList<>(dynamicObjectModels.size());
        ExtendModel model;
        for (DynamicObject row : dynamicObjectModels) {
            model = new ExtendModel();
            model.setId(row.getLong("id"));
            model.setNumber(row.getString("number"));
            model.setName(row.getString("name"));
            model.setGroupId(row.getLong("extendsgroup"));
            model.setGroupType(row.getString("extendsgroup.grouptype"));

            // One filter list serves both follow-up queries, since both are keyed by extmodelid.
            List<QFilter> qFilters1 = new ArrayList<>(1);
            qFilters1.add(new QFilter("extmodelid", "=", row.getLong("id")));
            // Field and dimension ids are ordered by their sequence column, so the list order is
            // the configured order.
            DynamicObjectCollection dynamicObjectFields = QueryServiceHelper.query("bcm_extmodelfield", "extfield", qFilters1.toArray(new QFilter[0]), "sequence asc");
            model.setFieldIds(dynamicObjectFields.stream().map(f->f.getLong("extfield")).collect(Collectors.toList()));

            DynamicObjectCollection dynamicObjectDims = QueryServiceHelper.query("bcm_extmodeldim", "dimension.id", qFilters1.toArray(new QFilter[0]), "sequence asc");
            model.setDimensionIds(dynamicObjectDims.stream().map(f->f.getLong("dimension.id")).collect(Collectors.toList()));
            models.add(model);
        }
        return models;
    }

    /**
     * 后台修改状态
     */
    public Map<String,Object> updateReportStatus(Map<String,Object> param) {
        // Uses the no-argument ExcelSaveAction and passes param to the method instead.
        return new ExcelSaveAction().updateReportStatus(param);
    }

    /**
     |========================================================================
     | 即席方案-开始
     |========================================================================
     */

    /**
     * 获取方案列表
     * @param param
     * @return
     */
    public List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // Static delegate to ExcelAdHocSolutionAction.
        return ExcelAdHocSolutionAction.getSolutionList(param);
    }

    /**
     * 获取方案信息
     * @param param
     * @return
     */
    public AdHocSolution getSolution(Map<String, Object> param) {
        return ExcelAdHocSolutionAction.getSolution(param);
    }

    /**
     * 获取方案配置维度成员
     * @param param
     * @return
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        return ExcelAdHocSolutionAction.getSolutionDimMembers(param);
    }

    /**
     * 保存方案维度成员
     * @param solution
     * @return
     */
    public ExcelApiOutput saveSolution(Map<String,Object> solution) {
        // The solution map is passed unchanged to the static save.
        return ExcelAdHocSolutionAction.saveSolution(solution);
    }

    /**
     * 删除方案
     * @param param
     * @return
     */
    public ExcelApiOutput deleteSolution(Map<String,Object> param) {
        // Static delegate; the returned output carries the outcome of the delete.
        return ExcelAdHocSolutionAction.deleteSolution(param);
    }

    /**
     |========================================================================
     | 即席方案-结束
     |========================================================================
     */

    /**
     * 根据参数获取被删除的维度成员ID
     * @param param
     * @return
     */
    public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param){
        // Returns the ids of deleted members grouped by dimension id, read from the dimension
        // modify log.
        Map<Long, List<Long>> map = new HashMap<>(16);
        // Without modifyTime an empty map is returned and the log is not queried.
        if(!param.containsKey("modifyTime")){
            return map;
        }
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("model_id", "=", param.get("modelId")));
        // Both plain deletes and shared-member deletes count.
        qFilters.add(new QFilter("operatenumber", "=", DimMemberOperateTypeEnum.DELETE.getValue()).or("operatenumber", "=", DimMemberOperateTypeEnum.DELETE_SHARE.getValue()));

        if(param.containsKey("dimensionId")){
            qFilters.add(new QFilter("dimension.id", "=", param.get("dimensionId")));
        }
        // An unparsable modifyTime is logged and the time filter dropped, so every logged delete
        // of the model is returned.
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("createtime", ">", format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }

        DynamicObjectCollection logs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimensionmodifylog", "id,dimension.id,memberid", qFilters.toArray(new QFilter[0]), "dimension.id asc");
        // Dimension ids follow the ascending sort of the query, and distinct keeps the first
        // occurrence.
        List<Long> dimIds = logs.stream().map(log -> log.getLong("dimension.id")).distinct().collect(Collectors.toList());
        for (Long dimId: dimIds){
            // Each dimension filters the whole log list again. Example: entries (D1, M1), (D1,
            // M1), (D2, M5) give {D1: [M1], D2: [M5]}.
            List<Long> memberIds = logs.stream().
                    filter(log -> log.getLong("dimension.id")==dimId.longValue()).
                    map(log -> log.getLong("memberid")).distinct().collect(Collectors.toList());
            map.put(dimId,memberIds);
        }
        return map;
    }

    /**
     * 获取抵销列表
     */
    public List<AdjustOffsetModel> getRptAdjustOffsetList(Map<String, Object> param){
        // Each adjust-offset call builds a fresh ExcelAdjustOffsetAction from its own parameters.
        return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetList();
    }

    public List<AdjustOffsetModel> getRptAdjustOffsetListPage(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetListPage();
    }

    public List<Long> getOffsetListIds(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).getOffsetListIds();
    }

    /**
     * 获取抵销Detail分类
     */
    public List<TemplateCatalog> getRptAdjustCatalog(Map<String, Object> param) {
        return new ExcelAdjustOffsetAction(param).getRptAdjustCatalog();
    }

    public ExcelApiOutput getAdjustLogInfo(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).getAdjustLogInfo();
    }

    public List<AdjustLogModel> getAdjustLogList(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).getAdjustLogList();
    }

    public ExcelApiOutput deleteRptAdjustOffsets(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).deleteRptAdjustOffsets();
    }

    public List<AdjustOffsetModel> getRptAdjustOffsetDetails(Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).getRptAdjustOffsetDetails();
    }

    /**
     * 新增/编辑调整分录
     */
    public List<ExcelApiOutput> upsertRptAdjustOffset(Map<String, Object> param){
        // Returns one output per entry inserted or updated by the action.
        return new ExcelAdjustOffsetAction(param).upsertRptAdjustOffset();
    }

    /**
     * 获取调整业务类型列表
     */
    public List<AdjustBussinessTypeModel> getBussinessTypeModels(Map<String, Object> param) {
        return new ExcelAdjustOffsetAction(param).getBussinessTypeModels();
    }

    public String GetAdjustOffsetCode( Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).GetAdjustOffsetCode();
    }

    public ExcelApiOutput updateAdjustStatus( Map<String, Object> param){
        return new ExcelAdjustOffsetAction(param).updateAdjustStatus();
    }

    public List<PermissionClass> getPerClassList(Map<String, Object> param){
        // Lists permission classes of the model, optionally only those whose number contains
        // Number.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        String number = StringUtils.getStringValue(param.get("Number"));
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        // The like filter wraps Number in % on both sides, so it matches anywhere in the class
        // number.
        if(StringUtils.isNotEmpty(number)){
            qFilters.add(new QFilter("number", "like", "%"+number+"%"));
        }
        Set<Long> ids = new HashSet<>();
        // Model admins have rights on every class, so the permission set is read only for other
        // users.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), Long.toString(modelId));
        if (!adminUserBol) {
            // For non-admins, HasRight is true only for classes in their write-permission set.
            ids = PermClassEntityHelper.getWriteDataPermission(Long.toString(modelId), "model", "");
        }
        DynamicObjectCollection perms = QueryServiceHelper.query("bcm_permissionclass", "id,number,remark,modifier.name,modifytime", qFilters.toArray(new QFilter[0]));
        List<PermissionClass> list = new ArrayList<>(perms.size());
        PermissionClass p;
        for (DynamicObject perm : perms) {
            p = new PermissionClass();
            p.setId(perm.getLong("id"));
            p.setNumber(perm.getString("number"));
            p.setRemark(perm.getString("remark"));
            p.setModifier(perm.getString("modifier.name"));
            p.setModifyTime(perm.getDate("modifytime"));
            // Admins get HasRight true on every row without the set lookup.
            if(adminUserBol){
                p.setHasRight(true);
            }else{
                p.setHasRight(ids.contains(p.getId()));
            }
            list.add(p);
        }
        return list;
    }

    /**
     * 根据维度成员范围获取成员列表
     * @param param
     * @return
     */
    public List<Long> getMemberIdByRange(Map<String, Object> param){
        // Delegates to ExcelDimensionManagerAction for the member ids of a range.
        return new ExcelDimensionManagerAction(param).getMemberIdByRange();
    }


    /**
     * 获取DataSet结果
     * @param param
     * @return
     */
    public ExcelApiOutput getFidmDataSetResult(final Map <String, Object> param){
        // Sends the whole param map as JSON to the getFidmDataSetResult method of BcmMsService on
        // the epm/far application through DispatchServiceHelper.
        ExcelApiOutput output = new ExcelApiOutput();
        // fastjson serialises every entry of param, so the remote service receives all client
        // keys.
        String jsonData = JSON.toJSONString(param);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far", "BcmMsService", "getFidmDataSetResult", new Object[]{jsonData});
        // success, errors and data are copied only when present; a null reply leaves the output in
        // its default state.
        if(null != result && result.containsKey("success")) {
            output.setSuccess((Boolean) result.get("success"));
        }
        if(null != result && result.containsKey("errors") && null != result.get("errors")) {
            output.setMessage(result.get("errors").toString());
        }
        if(null != result && result.containsKey("data")) {
            output.setData(result.get("data"));
        }
        return output;
    }

    /******************************通用集成 start********************************/

    /**
     * 获取通用集成元数据
     */
    public List<IntegrationObject> getIntegrationObjects(Map<String, Object> param) {
        // Static delegate to ExcelIntegrationAction.
        return ExcelIntegrationAction.getIntegrationObjects(param);
    }

    public List<IntegrationProperty> getIntegrationProperties(Map<String, Object> param) {
        return ExcelIntegrationAction.getIntegrationProperties(param);
    }

    public List<ReportTemplate> GetTemplateList(Map<String, Object> param) {
        return new ExcelTemplateAction(param).GetTemplateList();
    }

    public TemplateDetail GetTemplateDetail(Map<String, Object> param) {
        return new ExcelTemplateAction(param).GetTemplateDetail();
    }

    /**
     * 获取数据源列表
     */
    public List<IsDataSource> getIsDataSourceList() {
        return ExcelIntegrationAction.getIsDataSource();
    }
    /**
     * Ignores param and returns the same list as the no-argument form.
     */
    public List<IsDataSource> getIsDataSourceList(Map<String, Object> param) {
        return ExcelIntegrationAction.getIsDataSource();
    }

    public List<IntegrationProperty> getBcmIsDataSourceProperties(Map<String, Object> param) {
        return ExcelIntegrationAction.getBcmIsDataSourceProperties(param);
    }

    public List<EpmDataModel> getEpmDataModels(Map<String, Object> param) {
        return ExcelIntegrationAction.getEpmDataModels(param);
    }

    public DynamicListF7Model getMetaDataF7List(Map<String, Object> param) {
        return ExcelIntegrationAction.getMetaDataF7List(param);
    }

    public ExcelApiOutput getGLColumns(final Map <String, Object> param){
        // Same remote-call pattern as getFidmDataSetResult, calling getGLColumns on the same
        // service.
        ExcelApiOutput output = new ExcelApiOutput();
        String jsonData = JSON.toJSONString(param);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "far", "BcmMsService", "getGLColumns", new Object[]{jsonData});
        if(null != result && result.containsKey("success")) {
            output.setSuccess((Boolean) result.get("success"));
        }
        if(null != result && result.containsKey("errors") && null != result.get("errors")) {
            output.setMessage(result.get("errors").toString());
        }
        if(null != result && result.containsKey("data")) {
            output.setData(result.get("data"));
        }
        return output;
    }

    /******************************通用集成 end********************************/


    /******************************填报任务 start*********************************/
    /**
     * 获取用户信息
     * @return
     */
    public JqUserInfo getUser() {
        // Delegates to ReportingTaskServiceHelper for the current user.
        return ReportingTaskServiceHelper.getUser();
    }
    /**
     * 获取EPM模型
     * @return
     */
    public List<Model> getModels(Map<String, Object> param) {
        // AppType is converted from its index string to the application type enum before the
        // lookup.
        String appType = StringUtils.getStringValue(param.get("AppType"));
        return ReportingTaskServiceHelper.getModels(ApplicationTypeEnum.getEnumByIndex(appType));
    }

    /**
     * 获取填报任务
     * @return
     */
    public List<ReportingTask> getReportingTasks(Map<String, Object> param) {
        // Returns reporting tasks of the model filtered by Id, Number and Name, after a permission
        // check.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        long id = LongUtil.toLong(param.get("Id"));
        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));

        // A non-empty message from the permission check is thrown as KDBizException, so no tasks
        // are read.
        String msg = ReportingTaskServiceHelper.checkPermission(modelId);
        if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }

        return ReportingTaskServiceHelper.getReportingTasks(modelId, id, number, name);
    }

    /**
     * 查询维度成员
     * @return
     */
    public List<JqMember> getJqMembers(Map<String, Object> param) {
        // Returns the members of the dimension named by DimNumber, after the same permission check
        // as getReportingTasks.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        String dimNumber = StringUtils.getStringValue(param.get("DimNumber"));

        String msg = ReportingTaskServiceHelper.checkPermission(modelId);
        if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }

        // Year members need only the model; period members also need ScenarioId.
        if (PresetConstant.FY_DIM.equals(dimNumber)) {
            return ReportingTaskServiceHelper.getYearMembers(modelId);
        } else if (PresetConstant.PERIOD_DIM.equals(dimNumber)) {
            long scenarioId = LongUtil.toLong(param.get("ScenarioId"));
            return ReportingTaskServiceHelper.getPeriodMembers(modelId, scenarioId);
        } else if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            long schemeId = LongUtil.toLong(param.get("SchemeId"));
            long scenarioId = LongUtil.toLong(param.get("ScenarioId"));
            long yearId = LongUtil.toLong(param.get("YearId"));
            long periodId = LongUtil.toLong(param.get("PeriodId"));
            return ReportingTaskServiceHelper.getOrgMembers(modelId, schemeId, scenarioId, yearId, periodId);
        } else if ("CslScheme".equals(dimNumber)) {
            // The literal CslScheme selects consolidation schemes, read under the Entity
            // dimension's id.
            long entityDimId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
            return ReportingTaskServiceHelper.getCslSchemes(modelId, entityDimId);
        }
        // Any other DimNumber gives an empty list.
        return new ArrayList<>(0);
    }

    public List<JqMember> getMembersByScope(Map<String, Object> param) {
        // Expands the members in Members by their range codes; only the Entity dimension is
        // handled.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        String dimNumber = StringUtils.getStringValue(param.get("DimNumber"));
        Map<Long, Integer> memberIds = (Map<Long, Integer>) param.get("Members");
        // Members maps a member id to a range value; keys go through LongUtil.toLong and values
        // through RangeEnum.getRangeByVal, and a missing map gives an empty one.
        Map<Long, RangeEnum> orgIdRanges = memberIds == null ? new HashMap<>(0) :
                memberIds.entrySet().stream().collect(Collectors.toMap(entry -> LongUtil.toLong(entry.getKey()),
                        entry -> RangeEnum.getRangeByVal(entry.getValue())));

        // Organisation members are resolved within the given scheme, scenario, year and period.
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            long schemeId = LongUtil.toLong(param.get("SchemeId"));
            long scenarioId = LongUtil.toLong(param.get("ScenarioId"));
            long yearId = LongUtil.toLong(param.get("YearId"));
            long periodId = LongUtil.toLong(param.get("PeriodId"));
            return ReportingTaskServiceHelper.getOrgMembersByScope(modelId, orgIdRanges, schemeId, scenarioId, yearId, periodId);
        }
        return new ArrayList<>(0);
    }

    /**
     * 获取下载、处理参数
     * @return
     */
    public ExcelApiOutput getDownloadParams(Map<String, Object> param) {
        // A KDBizException from any step becomes a failed output with its message instead of being
        // thrown.
        try {
            long modelId = LongUtil.toLong(param.get("ModelId"));
            long taskId = LongUtil.toLong(param.get("TaskId"));
            long yearId = LongUtil.toLong(param.get("YearId"));
            long periodId = LongUtil.toLong(param.get("PeriodId"));
            Map<Long, Integer> orgIds = (Map<Long, Integer>) param.get("OrgIds");
            Map<Long, RangeEnum> orgIdRanges = orgIds == null ? new HashMap<>(0) :
                    orgIds.entrySet().stream().collect(Collectors.toMap(entry -> LongUtil.toLong(entry.getKey()),
                            entry -> RangeEnum.getRangeByVal(entry.getValue())));
            String formulaSchemeName = StringUtils.getStringValue(param.get("FormulaSchemeName"));

            // Here a permission failure is returned as a failed output rather than thrown as in
            // getReportingTasks.
            String msg = ReportingTaskServiceHelper.checkPermission(modelId);
            if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(msg)) {
                return new ExcelApiOutput(false, msg);
            }

            List<JqDownloadParam> downloadParams = ReportingTaskServiceHelper.getDownloadParams(modelId, taskId, yearId, periodId, orgIdRanges, formulaSchemeName);
            return new ExcelApiOutput(downloadParams);
        } catch (KDBizException e) {
            // Only KDBizException is turned into output; other exceptions still propagate.
            return new ExcelApiOutput(false, e.getMessage());
        }
    }

    /**
     * 客户端日志上传接口
     */
    public ExcelApiOutput uploadClientLog(Map<String, Object> param) {
        // Formats the client-supplied fields into one server log line and writes it at the level
        // named by Level.
        String level = StringUtils.getStringValue(param.get("Level"));
        String message = StringUtils.getStringValue(param.get("Message"));
        String stackTrace = StringUtils.getStringValue(param.get("StackTrace"));
        String logTime = StringUtils.getStringValue(param.get("LogTime"));
        String clientVersion = StringUtils.getStringValue(param.get("ClientVersion"));
        String systemInfo = StringUtils.getStringValue(param.get("SystemInfo"));

        String clientIp = StringUtils.getStringValue(param.get("ClientIp"));
        String hostApplication = StringUtils.getStringValue(param.get("HostApplication"));


        // All fields are placed as given into one line tagged [ClientLog].
        String logContent =  String.format("[ClientLog] version=%s, time=%s, ip=%s, host=%s, system=%s, msg=%s, stack=%s",
                clientVersion, logTime, clientIp, hostApplication, systemInfo, message, stackTrace);

        // A null Level returns failure without logging.
        if (level == null) return new ExcelApiOutput(false);
        // Matching ignores case: TRACE and DEBUG log as debug, INFO as info, WARN as warn, ERROR
        // and FATAL as error; any other level logs nothing but still returns success.
        switch (level.toUpperCase()) {
            case "TRACE":
            case "DEBUG":
                log.debug(logContent);
                break;
            case "INFO":
                log.info(logContent);
                break;
            case "WARN":
                log.warn(logContent);
                break;
            case "ERROR":
            case "FATAL":
                log.error(logContent);
                break;
            default:
                break;
        }
        return new ExcelApiOutput(true);
    }

    /**
     * 根据维度Id，以及仅展开行获取成员
     *
     * @return key：dimNumber
     */
    public Map<String, Object> getMembersByBatch(Map<String, Object> param) {
        // Delegates to ExcelDimMemberAction, whose result is keyed by dimension number.
        return new ExcelDimMemberAction(param).execute();
    }
}
