/*
 * Static helpers that run data collection for report templates and organizations, and support the
 * forms around it. A single-template run resolves the viewpoint members, marks the collect record
 * ready and runs an OrgDataCollectService over an OrgDCContext. A batch run builds a DCContext
 * from an org-to-template multimap and runs a DataCollectService; the checked batch path first
 * validates org versions, book close, template permission and distribution. Other helpers read
 * page-selection defaults, evaluate sheet formulas and log failures, write results into the
 * client's compressed spreadsheet JSON, and build scheme permission filters. Several entry points
 * read the model parameter isClearDataBeforeCal to decide whether data is cleared, and a
 * confirm-dialog pair defers the action until the user answers.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.OrgDataCollectService;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 数据收集工具类
 *
 */
public class DataCollectUtil {

    private static DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();

    /**
     * 不从公式取数的公式
     */
    private static final String[] notCollectFormula = {"newrptinfo", "rptinfo", "rptdate"};

    /**
     * Kept only for its signature: every call throws a KDBizException naming easyBatchExecuteDC,
     * and none of the parameters is read.
     */
    public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs,
                                                  List<DynamicObject> dataCollectList,
                                                  String modelnumber, Long modelId,
                                                  Map<String, String> mapViewPoint,
                                                  List<String> rowcols, boolean hasdim) {
        throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
    }

    /**
     * Same as the overload above with an extra fromRpt flag; it always throws the same
     * KDBizException and runs nothing.
     */
    public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs,
                                                  List<DynamicObject> dataCollectList,
                                                  String modelnumber, Long modelId,
                                                  Map<String, String> mapViewPoint,
                                                  List<String> rowcols, boolean hasdim, boolean fromRpt) {
        throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
    }

    /**
     * 按单个组织、单个模板执行数据收集
     *
     * @param templateId
     * @param orgId
     * @param modelnumber
     * @param modelId
     * @param mapViewPoint
     * @param hasdim
     * @param sm
     * @param clearData 收集前是否清除数据
     * @return
     */
    public static OrgDCContext doCollectWithClearData(Long templateId, Long orgId, String modelnumber, Long modelId,
                                                      Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm, boolean clearData) {
        // mapViewPoint must be keyed by dimension numbers (scenario, year, period); each lookup
        // resolves a member node by number within the model, and the ids and numbers of these
        // nodes feed both the status record and the context below.
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
        // The org is resolved by id rather than by number, so orgId must exist as an entity member
        // of this model.
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);
        //手动设置收集状态为准备
        kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.READY.index, modelId,
                scenario.getId(), fy.getId(), period.getId(),
                TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()), templateId, 0L);
        OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber),
                SimpleItem.newOne(scenario.getId(), scenario.getNumber()), SimpleItem.newOne(fy.getId(), fy.getNumber()),
                SimpleItem.newOne(period.getId(), period.getNumber()), SimpleItem.newOne(org.getId(), org.getNumber()));
        // The context carries the org node for its entity item but the base member id separately,
        // matching the base id used when the status was set to ready above.
        _ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        _ctx.setHasDim(hasdim);
        _ctx.setSpreadManager(sm);
        // comMemMaps and the executed template list each hold only this one template, so the
        // service runs exactly one template for one org.
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>();
        comMemMaps.put(templateId, mapViewPoint);
        _ctx.setComMemMaps(comMemMaps);
        _ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
        _ctx.setNeedClearData(clearData);
        // Runs synchronously; the same context is returned so the caller can read what the service
        // recorded on it.
        new OrgDataCollectService(_ctx).excute();
        return _ctx;
    }

    //报表取数, 是否清数由模型参数决定
    public static OrgDCContext doCollect(Long templateId, Long orgId, String modelnumber, Long modelId,
                                         Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
        // The clear-before-collect choice comes from the model parameter isClearDataBeforeCal
        // rather than from the caller.
        boolean clearData = ConfigServiceHelper.getBoolParam(modelId, "isClearDataBeforeCal");
        return doCollectWithClearData(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm, clearData);
    }

    /**
     * Returns the record with status, modify date and current user set but does not save it; the
     * caller must persist it.
     */
    public static DynamicObject assemDataCollect(long templateid, long modelid, Map<String, Object> ids,
                                                 String collectStatus) {

        // An existing record is matched by org, template, scenario, year and period. Scenario, year and period are
        // written only when a new record is created. ids must be keyed by dimension numbers.
        QFilter filter1 = new QFilter("org", "=", ids.get(DimTypesEnum.ENTITY.getNumber()));
        QFilter filter2 = new QFilter("template", "=", templateid);
        QFilter filter3 = new QFilter("scenario", "=", ids.get(DimTypesEnum.SCENARIO.getNumber()));
        QFilter filter4 = new QFilter("fy", "=", ids.get(DimTypesEnum.YEAR.getNumber()));
        QFilter filter5 = new QFilter("period", "=", ids.get(DimTypesEnum.PERIOD.getNumber()));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "id,org.id,org.number,template,collectstatus,modifydate,modifier",
                new QFilter[]{filter1, filter2, filter3, filter4, filter5});
        // No matching record: a new bcm_datacollect object is built with all dimension keys and
        // the model, so later runs with the same org, template, scenario, year and period find it.
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            dynamicObject.set("org", ids.get(DimTypesEnum.ENTITY.getNumber()));
            dynamicObject.set("template", templateid);
            dynamicObject.set("model", modelid);
            dynamicObject.set("scenario", ids.get(DimTypesEnum.SCENARIO.getNumber()));
            dynamicObject.set("fy", ids.get(DimTypesEnum.YEAR.getNumber()));
            dynamicObject.set("period", ids.get(DimTypesEnum.PERIOD.getNumber()));
        }
        dynamicObject.set("collectstatus", collectStatus);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        return dynamicObject;
    }

    /**
     * Loads only the dimension field of the record with this id from the given entity; the result
     * is the loaded object or null when no record matches.
     */
    public static DynamicObject getDim(long id, String entityName) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(entityName, "dimension", new QFilter[]{filter});
        if (dy != null) {
            return dy;
        }
        return null;
    }

    /**
     * 获取分页维度的默认成员 <br>
     * 优先取当前组织在分页选面上维护的成员, 没有则取组织为0的成员, 都没有维护时返回null
     *
     * @param row
     * @param thisView
     * @param pageDim  分页维度
     * @param exitFlag 是否有导航条扩展字段
     * @param pkid     模板id
     * @param orgId
     * @return
     */
    public static DynamicObject exitPageSelect(int row, IFormView thisView, DynamicObject pageDim, boolean exitFlag,
                                               long pkid, long orgId) {
        // The template filter is shared by the page-selection query below; when exitFlag is false
        // no query runs and pageDim is returned unchanged.
        QFilter filter = new QFilter("template", "=", pkid);
        if (exitFlag) {
            // For a page dimension backed by the process member tree, the third column of the
            // entryentity grid is disabled on this row so the member cannot be edited there.
            if ("bcm_processmembertree".equals(pageDim.getString("dimension.membermodel"))) {
                EntryGrid entry = thisView.getControl("entryentity");
                BasedataEdit bd = (BasedataEdit) entry.getItems().get(2);
                bd.setEnable("", false, row);
            }

            QFilter filter1 = new QFilter("dimension.id", "=", pageDim.getLong("dimension.id"));
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_pageselect", "member,org.id",
                    new QFilter[]{filter, filter1});
            DynamicObject selectPage = null;

            // An entry maintained for this exact org wins; only when none exists does the entry
            // stored under org 0 act as the shared default.
            Optional<DynamicObject> object = objects.stream().filter(e -> orgId == e.getLong("org.id")).findAny();
            if (object.isPresent()) {
                selectPage = object.get();
            } else {
                //当前组织没有,取组织为0的
                object = objects.stream().filter(e -> 0L == e.getLong("org.id")).findAny();
                if (object.isPresent()) {
                    selectPage = object.get();
                }
            }

            // No page selection for either the org or org 0: null tells the caller there is no
            // default member.
            if (selectPage == null) {
                return null;
            }

            filter1 = new QFilter("id", "=", selectPage.getLong("member"));
            //获取当前组织的分页默认值
            DynamicObject finalPageDim = pageDim;
            QFilter finalFilter = filter1;
            // The member row is loaded from the dimension's member tree entity and cached per
            // thread under the member id, so repeated calls in one request hit the database once
            // per member. The returned object replaces pageDim.
            pageDim = (DynamicObject) ThreadCache.get("exitPageSelect_" + selectPage.getLong("member"),
                    () -> BusinessDataServiceHelper.loadSingle(finalPageDim.getString("dimension.membermodel"),
                        "member", new QFilter[]{finalFilter})
            );
        }
        return pageDim;
    }

    /**
     * ThreadCache key for the per-thread map of page-selection counts built in getPageSelectNum.
     */
    private static final String PAGESELECT = "pageselect";

    /**
     * 获取分页数据(当前组织/0)的分页数
     *
     * @param modelID
     * @param tempid
     * @param orgid
     * @return
     */
    public static int getPageSelectNum(long modelID, long tempid, Object orgid) {
        // The first call on a thread loads every bcm_pageselect row and counts rows per template
        // and org; later calls on the same thread reuse that map.
        Map<String, Integer> pageselects = (Map<String, Integer>) ThreadCache.get(PAGESELECT, () -> {
            Map<String, Integer> ps = new HashMap<>();
            DynamicObject[] selectPages = BusinessDataServiceHelper.load("bcm_pageselect",
                    "template.id,org.id,dimension,member,type", null);
            if (selectPages != null) {
                Multimap<String, DynamicObject> tAndOToSelect = HashMultimap.create();
                for (DynamicObject dy : selectPages) {
                    String type = dy.getString("type");
                    // Rows with type "1" are left out of the counts.
                    if ("1".equals(type)) {
                        continue;
                    }
                    // The key is the template id followed directly by the org id as text; template
                    // 12 with org 3 gives "123", and the same template with org 0 gives "120".
                    tAndOToSelect.put("" + dy.getLong("template.id") + dy.getLong("org.id"), dy);
                }
                tAndOToSelect.keySet().forEach(to -> {
                    ps.put(to, tAndOToSelect.get(to).size());
                });
            }
            return ps;
        });
        // Looks up the exact template and org first, then the org 0 entry for the template; with
        // neither present the count is 0.
        String key = "" + tempid + orgid;
        int size = 0;
        if (pageselects.containsKey(key)) {
            size = pageselects.get(key);
        } else if (pageselects.containsKey("" + tempid + 0)) {
            size = pageselects.get("" + tempid + 0);
        }
        return size;
    }


    /**
     * 查找分页选面维护过的维度成员编码
     *
     * @param idLong
     * @param map
     * @return
     */

    public static Map<String, Set<String>> getDimNum(Set<Long> idLong, Map<String, Set<String>> map) {
        // An empty id set skips the query and returns map unchanged.
        if (idLong.size() > 0) {
            QFilter filter1 = new QFilter("id", "in", idLong);
            // Each user-defined member found is added under its dimension number; map is changed
            // in place and returned, so numbers already in it are kept and duplicates merge in the
            // set.
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_userdefinedmembertree",
                    "number,dimension,dimension.number", new QFilter[]{filter1});

            if (dys != null && dys.length > 0) {

                for (DynamicObject dy : dys) {
                    if (map.containsKey(dy.getString("dimension.number"))) {
                        map.get(dy.getString("dimension.number")).add(dy.getString("number"));
                    } else {
                        Set<String> nums = new HashSet<>();
                        nums.add(dy.getString("number"));
                        map.put(dy.getString("dimension.number"), nums);
                    }
                }

            }
        }
        return map;
    }


    /**
     * 判断是否需要默认的自定义成员
     *
     * @param dimension 维度number
     * @return 默认的自定义成员
     */
    public static DynamicObject defaultDefineMember(String dimension, Map<String, Set<String>> usermap, Long modelid) {

        // A level-1 member of this dimension in the model is taken as the root; only when it
        // exists is the "None" member number formed from the dimension short number.
        QFilter filter1 = new QFilter("level", "=", 1L);
        QFilter filter2 = new QFilter("model.id", "=", modelid);
        QFilter filter3 = new QFilter("dimension.number", "=", dimension);
        String noneNumber = "";
        //先查出来自定义的root节点,如果不为null,说明在维度中含有默认的自定义成员none
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
                "id,number,dimension,name", new QFilter[]{filter1, filter2, filter3});
        if (dy != null) {
            noneNumber = dy.getString("dimension.shortnumber") + "None";
        }
        // The None member is returned only if usermap lists it for this dimension; otherwise, or
        // when no root was found and noneNumber stays empty, the result is null.
        if (usermap.get(dimension) != null && usermap.get(dimension).contains(noneNumber)) {
            filter1 = new QFilter("model.id", "=", modelid);
            filter2 = new QFilter("number", "=", noneNumber);
            // The second lookup is by model and member number only, not by dimension.
            return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
                    "id,number,dimension,name", new QFilter[]{filter1, filter2});
        }
        return null;
    }

    public static int getMemberBound(long memberId, long templateId, long modelid) {
        // 获取当前被拖拽到的维度成员是不是固定成员
        QFilter filter1 = new QFilter("pagemembentry.pagemembid", "=", memberId);
        QFilter filter2 = new QFilter("id", "=", templateId);
        QFilter filter3 = new QFilter("model.id", "=", modelid);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity", "pagemembentry.membbound",
                new QFilter[]{filter1, filter2, filter3});
        // Returns the membbound value of the template's page-member entry for this member, or 0
        // when the template, model and member do not match.
        if (dy != null) {
            return dy.getInt("pagemembentry.membbound");
        }
        return 0;
    }

    /**
     * 获取模板分页上维度默认成员，用来提示模板不能收集数据
     *
     * @param t           模板
     * @param excludeDims 排除的维度和数值类型成员树
     * @return
     */
    public static String getTemplatePageDimDefaultMembInfo(TemplateModel t, Set<String> excludeDims,
                                                           Map<Object, Object> dimsParam, String cube) {
        StringBuilder msg = new StringBuilder();
        // Without a supplied map, dimension numbers are mapped to short numbers for the template's
        // model; the user-defined case below builds its None member from that short number.
        if (MapUtils.isEmpty(dimsParam)) {
            dimsParam = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", t.getModelId());
        }

        Map<Object, Object> dims = dimsParam;
        // Each page dimension not excluded by member tree entity may add one default member name;
        // packMsg joins them with commas, so the result is empty when none applies.
        t.getPageDimensionEntries().forEach(e -> {
            String membTreeEntity = e.getDimension().getMemberEntityNumber();
            if (excludeDims.contains(membTreeEntity)) {
                return;
            }
            switch (membTreeEntity) {
                // Process, currency and audit-trial dimensions always add the name of their
                // default member, found with the cube, the dimension number and 0L.
                case "bcm_processmembertree":
                    String name = kd.fi.bcm.business.util.DataCollectUtil
                            .getDefautMem(cube, DimTypesEnum.PROCESS.getNumber(), 0L).getName();
                    packMsg(msg, name);
                    break;
                case "bcm_changetypemembertree":
                    IDNumberTreeNode ct01 = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(),
                            "EndingBalance");
                    IDNumberTreeNode ytd = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(),
                            "YTD");
                    boolean isExistCT01None = TemplateRangeService.isInnerPageRange(membTreeEntity, t, ct01.getId());
                    boolean isExistYTD = TemplateRangeService.isInnerPageRange(membTreeEntity, t, ytd.getId());
                    // Adds a name only when exactly one of EndingBalance and YTD is inside the
                    // template's page range; if both or neither are in range nothing is added.
                    if ((isExistCT01None && !isExistYTD) || (!isExistCT01None && isExistYTD)) {
                        packMsg(msg, isExistCT01None ? ct01.getName() : ytd.getName());
                    }
                    break;
                case "bcm_currencymembertree":
                    String currencyName = kd.fi.bcm.business.util.DataCollectUtil
                            .getDefautMem(cube, DimTypesEnum.CURRENCY.getNumber(), 0L).getName();
                    packMsg(msg, currencyName);
                    break;
                case "bcm_icmembertree":
                    IDNumberTreeNode icNone = MemberReader.findMemberByNumber(cube,
                            DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone");
                    if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, icNone.getId())) {
                        packMsg(msg, icNone.getName());
                    }
                    break;
                case "bcm_rulemembertree":
                    IDNumberTreeNode prcgapp = MemberReader.findMemberByNumber(cube,
                            DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
                    List<IDNumberTreeNode> shareNodes = prcgapp.getShareNodes();
                    // PRCGAAP in range adds its own name; otherwise the first of its share nodes
                    // found in range adds that node's name and the loop stops.
                    if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, prcgapp.getId())) {
                        packMsg(msg, prcgapp.getName());
                    } else if (!CollectionUtils.isEmpty(shareNodes)) {
                        for (IDNumberTreeNode shareNode : shareNodes) {
                            if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, shareNode.getId())) {
                                packMsg(msg, shareNode.getName());
                                break;
                            }
                        }
                    }
                    break;
                case "bcm_datasortmembertree":
                    // The data-sort dimension always adds the same localized label, with no range
                    // check.
                    packMsg(msg, ResManager.loadKDString("实际", "DataCollectUtil_0", "fi-bcm-formplugin", new Object[0]));
                    break;
                case "bcm_audittrialmembertree":
                    name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.AUDITTRIAL.getNumber(),
                            0L).getName();
                    packMsg(msg, name);
                    break;
                case "bcm_userdefinedmembertree":
                    // The user-defined None member number is the dimension's short number followed
                    // by "None"; when it is in range the message names the dimension rather than
                    // the member.
                    IDNumberTreeNode userDefine = MemberReader.findMemberByNumber(cube, e.getDimension().getNumber(),
                            dims.get(e.getDimension().getNumber()) + "None");
                    if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, userDefine.getId())) {
                        packMsg(msg, String.format(ResManager.loadKDString("不区分%s", "DataCollectUtil_1", "fi-bcm-formplugin", new Object[0]),
                                e.getDimension().getName()));
                    }

                    break;
                default:
                    break;
            }
        });
        return msg.toString();
    }

    /**
     * Puts a comma before each name except the first; appending "A" then "B" to an empty builder
     * gives "A,B".
     */
    private static void packMsg(StringBuilder msg, String appMsg) {
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append(',');
        }
        msg.append(appMsg);
    }

    public static void easyBatchExecuteDC(Map<String, Long> orgmap,
                                          Multimap<Long, Long> dataCollectRowsByOrg, QFBuilder qfBuilder,
                                          DynamicObject model, DynamicObject scenario, DynamicObject fy,
                                          DynamicObject period, boolean isReCet, boolean isSort,
                                          Multimap<Long, Long> realSelectRow) {
        // Reads isClearDataBeforeCal from the model and delegates, so callers of this entry cannot
        // choose the clear behaviour.
        boolean clearData = ConfigServiceHelper.getBoolParam(model.getLong("id"), "isClearDataBeforeCal");
        easyBatchExecuteDCWithClearData(orgmap, dataCollectRowsByOrg, qfBuilder, model, scenario, fy, period, isReCet, isSort, clearData, realSelectRow);
    }

    /**
     * 功能描述: 批量模板数据收集
     */
    public static void easyBatchExecuteDCWithClearData(Map<String, Long> orgmap,
                                                       Multimap<Long, Long> dataCollectRowsByOrg, QFBuilder qfBuilder,
                                                       DynamicObject model, DynamicObject scenario, DynamicObject fy,
                                                       DynamicObject period, boolean isReCet, boolean isSort, boolean clearData,
                                                       Multimap<Long, Long> realSelectRow) {
        // 准备上下文
        DCContext _ctx = getDcContext(dataCollectRowsByOrg, model, scenario, fy, period, isReCet, isSort, realSelectRow);
        _ctx.setNeedClearData(clearData);
        // Every call gets a fresh global group id, tying together the work of this one run.
        _ctx.setGroup(GlobalIdUtil.genGlobalLongId());
        new DataCollectService(_ctx).excute();

    }

    /**
     * 校验组织版本、关账和模板权限后执行批量数据收集
     *
     * @param dataCollectRowsByOrg
     * @param model
     * @param scenario
     * @param fy
     * @param period
     * @param isReCet
     * @param isSort
     * @param realSelectRow
     * @param group
     * @param clearData
     * @return
     */
    @SdkDeprecated
    public static ApiResponseModel easyBatchExecuteDCNewWithClearData(Multimap<Long, Long> dataCollectRowsByOrg,
                                                                      DynamicObject model, DynamicObject scenario, DynamicObject fy, DynamicObject period, boolean isReCet,
                                                                      boolean isSort, Multimap<Long, Long> realSelectRow, Long group, boolean clearData) {
        // modelId and modelid hold the same id, one boxed and one primitive, and both are used
        // below.
        String modelNum = model.getString("number");
        Long modelId = model.getLong("id");
        long modelid = model.getLong("id");
        long scenarioid = scenario.getLong("Id");
        long yearid = fy.getLong("id");
        long periodit = period.getLong("id");

        //校验组织版本
        ApiResponseModel orgVsrsion = DataCollectCheckUtils.checkOrgVersion(modelId, scenarioid, yearid, periodit, dataCollectRowsByOrg);
        if (!orgVsrsion.isSuccess()) {
            return orgVsrsion;
        }
        //校验关账
        ApiResponseModel bookCloseResult = DataCollectCheckUtils.checkBookClose(modelNum, scenario.getString("number"),
                fy.getString("number"), period.getString("number"), dataCollectRowsByOrg);
        if (!bookCloseResult.isSuccess()) {
            return bookCloseResult;
        }

        // Iterates over a copy of the keys because the loop moves entries between keys. An org
        // copied from another has its templates moved under the source org; for example org 5
        // copied from 2 with template 7 ends up as 2 to 7. The caller's multimap is changed in
        // place.
        for(Long orgId : new HashSet<>(dataCollectRowsByOrg.keySet())) {
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, orgId);
            Long copyfromId = entity.getCopyfromId();
            //判断是否是复制组织，如果有复制来源取复制来源的值。
            if(copyfromId != 0L) {
                dataCollectRowsByOrg.putAll(copyfromId, dataCollectRowsByOrg.removeAll(orgId));
            }
        }

        Multimap<Long, Long> map = dataCollectRowsByOrg;


        // Without re-collection the selected rows are taken as the org-to-template map itself,
        // after the copy moves above.
        if(!isReCet) {
            realSelectRow = dataCollectRowsByOrg;
        }
        // With sorting, each org also gets every template that sorts at or before its latest
        // chosen template; see checkSelect.
        if(isSort)
            map = checkSelect(dataCollectRowsByOrg, modelid, yearid, periodit);

        Set<Long> templates = new HashSet<Long>();
        templates.addAll(map.values());
        // Only templates the current user has permission on for this model, year, scenario and
        // period stay; if none remain a failure response is returned before any collection.
        List<TemplateModel> templateModels = TemplatePermCrossUtil.hasPermTemplates(new ArrayList<>(templates),modelId, yearid, scenarioid, periodit);
        if(CollectionUtils.isEmpty(templateModels)) {
            ApiResponseModel reslut = new ApiResponseModel();
            reslut.setSuccess(false);
            reslut.setBackData(ResManager.loadKDString("无可用的组织模板,不能执行公式取数。",
                    "DataCollectCheckUtils_2", "fi-bcm-formplugin", new Object[0]));
            return reslut;
        }
        templates = templateModels.stream().map(e -> e.getId()).collect(Collectors.toSet());

        //多POV分配执行组织取数校验
        Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelid, new HashSet<>(templates), dataCollectRowsByOrg.keySet());
        HashMultimap<Long, Long> filterOrg2template = HashMultimap.create();
        for (Long entityId : dataCollectRowsByOrg.keySet()) {
            Collection<Long> templateIds = dataCollectRowsByOrg.get(entityId);
            for(Long templateId : templates) {
                // A pair is kept only if the template is distributed to the org and either that
                // org picked it or sorting added it to that org's own row set.
                if(distributeMap.getOrDefault(templateId, Collections.EMPTY_SET).contains(entityId)
                        && (templateIds.contains(templateId) || map.get(entityId).contains(templateId)))  {
                    filterOrg2template.put(entityId, templateId);
                }
            }
        }

        // The filtered org-to-template pairs go through the final checks; its response is what the
        // method returns when collection runs.
        ApiResponseModel result = DataCollectCheckUtils.check(modelNum, modelid, scenarioid, yearid, periodit,
                filterOrg2template,isReCet,realSelectRow);
        if(!result.isSuccess()) {
            return result;
        }

        result.setBackData(bookCloseResult.getBackData());
        result.setBackData(orgVsrsion.getBackData());

        // The context is built from the filtered pairs, not from the caller's map, so only
        // permitted and distributed pairs are collected.
        DCContext _ctx = getDcContext(filterOrg2template, model, scenario, fy, period, isReCet, isSort,
                realSelectRow);
        _ctx.setGroup(group);
        _ctx.setNeedClearData(clearData);
        new DataCollectService(_ctx).excute();
        return result;

    }

    /**
     * Same as the method above, with the clear flag taken from the model parameter
     * isClearDataBeforeCal.
     */
    @SdkDeprecated
    public static ApiResponseModel easyBatchExecuteDCNew(Multimap<Long, Long> dataCollectRowsByOrg,
                                                         DynamicObject model, DynamicObject scenario, DynamicObject fy, DynamicObject period, boolean isReCet,
                                                         boolean isSort, Multimap<Long, Long> realSelectRow, Long group) {
        boolean clearData = ConfigServiceHelper.getBoolParam(model.getLong("id"), "isClearDataBeforeCal");
        return easyBatchExecuteDCNewWithClearData(dataCollectRowsByOrg, model, scenario, fy, period, isReCet,
                isSort, realSelectRow, group, clearData);

    }

    /**
     *  功能描述: 排序
     *  
     * @return org2tem 
     */
    private static HashMultimap<Long, Long> checkSelect(Multimap<Long, Long> dataCollectRowsByOrg, long modelId,
                                                        long fyId, long periodId) {
        // Builds an org-to-template multimap where each org keeps its chosen templates plus every
        // model template that sorts at or before the latest of them.
        HashMultimap<Long, Long> org2tem = HashMultimap.create();
        List<Long> tids = new ArrayList<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[] {new QFilter("model", "=", modelId)});
        doc.forEach(t -> {
            tids.add(t.getLong("id"));
        });
        // TemplateSortUtil gives the ids of all the model's templates as strings in order; they
        // are turned back into longs so they can be compared with the chosen ids.
        List<String> sort = TemplateSortUtil.sort(modelId, fyId, periodId, tids);
        List<Long> sortList = sort.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
        for (Long org : dataCollectRowsByOrg.keySet()) {
            int max = -1;
            List<Long> ts = new ArrayList<Long>(16);
            for (Long t : dataCollectRowsByOrg.get(org)) {
                // lastIndexOf gives -1 for a template that is not in the sorted list, so such a
                // template never raises max.
                int last = sortList.lastIndexOf(t);
                if (last > max) {
                    max = last;
                }
                ts.add(t);
            }
            // With sorted ids [10, 20, 30, 40] and an org that chose 30, max is 2 and templates
            // 10, 20 and 30 are added; the hash multimap drops the repeated 30. If no chosen
            // template is in the sorted list, only the chosen ones are kept.
            if (max >= 0) {
                // 如果组织有选面，给组织分配选面和选面前的模板
                ts.addAll(sortList.subList(0, max+1));
            }
            org2tem.putAll(org, ts);
        }
        return org2tem;
    }

    /**
     * The org-to-template multimap is handed to the context as given; sort, re-collect and
     * selected rows are copied onto it, while the group and the clear flag are set by the callers.
     */
    private static DCContext getDcContext(Multimap<Long, Long> dataCollectRowsByOrg,
                                          DynamicObject model, DynamicObject scenario, DynamicObject fy, DynamicObject period,
                                          boolean isReCet, boolean isSort, Multimap<Long, Long> realSelectRow) {
        // 准备上下文
        DCContext _ctx = new DCContext(
                SimpleItem.newOne(model.getLong("id"), model.getString("number")),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(fy.getLong("id"), fy.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                dataCollectRowsByOrg);
        _ctx.setSort(isSort);
        _ctx.setReCollect(isReCet);
        _ctx.setRealSelectRow(realSelectRow);
        return _ctx;
    }

    /**
     * 根据组织来获取集成实体
     *
     * @param orgId
     * @param tmpId
     * @param modelId
     * @return
     */
    public static DynamicObject[] getHasMemberIntergration(String orgId, long tmpId, long modelId) {
        // Integration entity ids come from the template, model and org, and are loaded with every
        // field declared on bcm_intergration_entity.
        Set<String> acctId = IntergrationUtil.getAcctByTemplateSet(String.valueOf(tmpId), String.valueOf(modelId), orgId);
        QFilter filter = new QFilter("id", "in", LongUtil.toLongList(acctId));
        return BusinessDataServiceHelper.load("bcm_intergration_entity",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_intergration_entity")
                        .getAllFields().keySet()),
                new QFilter[]{filter});
    }

    public static void updataFormulaValue(SpreadManager sm, DataCollectModel msg, IClientViewProxy view,
                                          String spreadKey, String json) {
        // Batch mode lets the value updates below queue up and go to the client together in
        // startToInvoke at the end.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        // Results are keyed by formula text; a cell gets a value only when its exact formula has a
        // non-null result.
        Map<String, Object> result = msg.getResult();
        Table<Integer, Integer, Object> resultCells = HashBasedTable.create();
        // The first sheet's dataunit is a power of ten used to scale numbers written into the
        // client JSON; dataunit 3 divides by 1000.
        int dataUnit = (int) sm.getBook().getSheet(0).getUserObject("dataunit");
        // Writes each result into the server-side sheet model and records it by row and column so
        // the same cells can be found in the client JSON.
        sm.getBook().getSheet(0).iteratorCells(c -> {
            if (!c.hasFormula()) {
                return;
            }
            if (result.get(c.getFormula()) != null) {
                c.setValue(result.get(c.getFormula()));
                resultCells.put(c.getRow(), c.getCol(), result.get(c.getFormula()));
            }
        });
        // The first six characters are the "base64" prefix that is added again when the JSON is
        // sent back; the rest is Base64 text of gzip-compressed JSON.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
        JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
        JSONObject sheets = (JSONObject) obj.get("sheets");
        // With dataunit 3, powSum is 1000, so a numeric result 25000 is written into the JSON as
        // 25.
        Variant powSum = new Variant(Math.pow(10, dataUnit));
        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            if (value == null) continue;
            Object data = ((JSONObject) value).get("data");
            if (data == null) continue;
            Object datatable = ((JSONObject) data).get("dataTable");
            if (datatable == null) continue;
            // Cells are matched in each sheet's dataTable by row and column keys written as text;
            // sheets, rows or cells missing from the JSON are skipped.
            Map<Integer, Map<Integer, Object>> resultRowMap = resultCells.rowMap();
            for (Map.Entry<Integer, Map<Integer,Object>> resultRowEntry : resultRowMap.entrySet()) {
                Integer resultRow = resultRowEntry.getKey();
                String rowKey = String.valueOf(resultRow);
                Object rowData = ((JSONObject) datatable).get(rowKey);
                if (rowData == null) continue;
                Map<Integer,Object> resultCVs = resultRowEntry.getValue();
                Iterator<Map.Entry<Integer, Object>> it = resultCVs.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Object> resultCol = it.next();
                    String colKey = String.valueOf(resultCol.getKey());
                    Object cellObj = ((JSONObject) rowData).get(colKey);
                    // The value is first set to the raw result and then, if numeric, replaced by
                    // the scaled BigDecimal; non-numeric results stay as they are.
                    if (cellObj instanceof JSONObject) {
                        ((JSONObject) cellObj).put("value", resultCol.getValue());
                        Object valueData = ((JSONObject) cellObj).get("value");
                        if (valueData instanceof Number) {
                            Variant newData = new Variant(valueData).divide(powSum);
                            ((JSONObject) cellObj).put("value", newData.toBigDecimal());
                        }
                        // Removing through the row map view also removes the cell from
                        // resultCells, so a cell written into one sheet is not written into later
                        // sheets nor sent again by the update loop below.
                        it.remove();
                    }
                }
            }
        }
        String pJson = JSON.toJSONString(obj);
        String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
        // Sends the whole changed spreadsheet JSON back to the client's "report" control,
        // compressed, Base64-encoded and prefixed with "base64" as it came in.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(view, "report", "base64" + s);
        // Only cells not found in any sheet's JSON remain here; each is sent as a single value
        // update, without the dataunit division.
        resultCells.cellSet().forEach(c -> {
            if (c.getRowKey() == null || c.getColumnKey() == null) {
                return;
            }
            invoker.updataValue(c.getRowKey(), c.getColumnKey(), c.getValue());
        });
        invoker.startToInvoke();
    }

    public static void calculateSheet(String cube, TemplateModel tempM, Sheet sheet,
                                      Map<DimTypesEnum, Object> numbers, Long orgid, DataCollectModel msg) {
        // The currency number "EC" is replaced by the org's own currency and "PC" by the currency
        // of the org's parent, both read from the entity record.
        String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
        if ("EC".equals(cur)) {
            // 在实体成员中拿币种
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid, DimEntityNumEnum.ENTITY.getEntityNum(),
                    "currency.number");
            cur = obj.getString("currency.number");
        }
        if ("PC".equals(cur)) {
            // 在实体成员中拿父级币种
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid, DimEntityNumEnum.ENTITY.getEntityNum(),
                    "parent.currency.number");
            cur = obj.getString("parent.currency.number");
        }
        String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
        ICalContext ctx = new CalContext(cube, orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
                numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
        Map<String, String> dimNumMap = new HashMap<>();
        // Maps each dimension short number of this cube to its full number; the formula context
        // needs this map to resolve dimensions.
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
                new QFBuilder().add("model.number", "=", cube).toArray()).forEach(e -> {
            dimNumMap.put(e.getString("shortnumber"), e.getString("number"));
        });
        SpecialCalLogic.fixVFormulaHandle(ctx,
                dimNumMap, SpecialCalLogic.getDim2NumberLowCase(msg, tempM.getId(), orgnum));
        // accountreclass must hold an integer string, otherwise parseInt throws and nothing is
        // calculated.
        ctx.setProperty("accountreclass", Integer.parseInt(tempM.getAccountreclass()));
        Map<String, String> errorMsg = new HashMap<>(10), errorformulas = new HashMap<>(10);
        Map<String, String> tipMsg = new HashMap<>(10), tipFormulas = new HashMap<>(10);

        // The filter decides which cells take part: cells whose isMdDataDomain is true are
        // skipped, as is any formula containing one of notCollectFormula; the rest must pass
        // TempFormulaUtil.checkFormulaExits. The result lists the axes of the calculated cells.
        List<String> cellAxis = ReportCalculateHelper.calculateSheet(sheet, ctx, cell -> {
            //收集公式要剔除层次维度公式
            if (cell.isMdDataDomain()) {
                return false;
            }
            //收集公式要剔除表内关联取数
            for (String formula : notCollectFormula) {
                // The check is by substring, so a formula containing "newrptinfo" is rejected by
                // both it and "rptinfo".
                if (cell.getFormula().contains(formula)) {
                    return false;
                }
            }
            return TempFormulaUtil.checkFormulaExits(cell.getFormula());
        });
        AtomicInteger success = new AtomicInteger();
        if (!cellAxis.isEmpty()) {
            // 计算结果为异常的单元格记录提示或错误信息并清空值
            cellAxis.forEach(axis -> {
                // Each calculated axis is turned back into a point; getCell takes y then x, and an
                // exception left as a cell value marks that cell's failure.
                Point p = ExcelUtils.pos2Point(axis);
                Cell c = sheet.getCell(p.y, p.x);
                Object v = c.getValue();
                if (v instanceof Exception) {
                    // A NotificationException is kept as a tip and any other exception as an
                    // error; either way the cell value is cleared so the exception object does not
                    // remain in the sheet.
                    if (v instanceof NotificationException) {
                        tipMsg.put(axis,
                                kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
                        tipFormulas.put(axis, c.getFormula());
                    } else {
                        errorMsg.put(axis,
                                kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
                        errorformulas.put(axis, c.getFormula());
                    }
                    c.setValue(null);
                } else {
                    success.getAndIncrement();
                }
            });
        }
        // Each error or tip becomes one log record with the axis, the formula, the template, the
        // org and its type; all are saved in one call, which also runs when the list is empty.
        List<DynamicObject> logs = new ArrayList<>();
        if (!errorMsg.isEmpty()) {
            for (Map.Entry<String, String> err : errorMsg.entrySet()) {
                DynamicObject log = DataCollectServiceHelper.getLog(msg, err.getValue());
                log.set("dims", err.getKey());
                log.set("datafrom", errorformulas.get(err.getKey()));
                log.set("template", tempM.getId());
                log.set("org", orgid);
                log.set("type", DataCollectLogEnum.ERROR.index);
                logs.add(log);
            }
        }
        if (!tipMsg.isEmpty()) {
            for (Map.Entry<String, String> err : tipMsg.entrySet()) {
                DynamicObject log = DataCollectServiceHelper.getLog(msg, err.getValue());
                log.set("dims", err.getKey());
                log.set("datafrom", tipFormulas.get(err.getKey()));
                log.set("template", tempM.getId());
                log.set("org", orgid);
                log.set("type", DataCollectLogEnum.TIP.index);
                logs.add(log);
            }
        }

        DynamicObject[] logDys = logs.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(logDys);
        int successSum = success.get();
        int failSum = errorMsg.size();
        int tipSum = tipMsg.size();
        // msg holds "success!fail!tip". Success, fail and tip add to earlier counts. Example:
        // "5!1!2" followed by 3 successes, no errors and 1 tip gives "8!1!3".
        if (StringUtils.isNotEmpty(msg.getMsg())) {
            // The earlier message must hold three integers split by "!"; any other format makes
            // parsing fail here.
            String[] counts = String.valueOf(msg.getMsg()).split("!");
            successSum += Integer.parseInt(counts[0]);
            failSum += Integer.parseInt(counts[1]);
            tipSum += Integer.parseInt(counts[2]);
        }
        msg.setMsg(successSum + "!" + failSum + "!" + tipSum);

    }

    /**
     * 获取当前用户有权限的方案过滤条件
     *
     * @param modelId 模型Id
     * @return
     */
    public static QFilter getPermSceenQFilter(Long modelId) {
        // The current user's id decides the filter: a user with root permission on the model sees
        // every scheme of the model plus system schemes.
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if (isAdmin) {
            return new QFilter("model", "=", modelId).or("issystem", "=", Boolean.TRUE);
        }
        // For other users the filter is built from four conditions: schemes the user created in
        // the model, system schemes, scope '1' schemes of the model, and scope '2' schemes of the
        // model whose id is not in the user's no-permission set.
        return new QFilter("model", "=", modelId)
                .and("creator", "=", userId)
                .or("issystem", "=", Boolean.TRUE)
                .or(new QFilter("model", "=", modelId)
                        .and("scope", "=", '1'))
                .or(new QFilter("model", "=", modelId)
                        .and("scope", "=", '2')
                        .and("id", "not in", getNoPermSceenIds(modelId)));
    }

    /**
     * 返回这个模型下没有权限的方案
     *
     * @param modelId
     * @return no perm scheme ids
     */
    public static Set<Long> getNoPermSceenIds(Long modelId) {
        // Reads the current user's permission classes for bcm_datacollectplan in this model and
        // keeps only the ids under the no-permission class; an empty set means every scheme is
        // visible.
        Set<Long> noPermids = new HashSet<>(16);
        // 获取方案权限
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                .getPermissionMapBatch("bcm_datacollectplan", String.valueOf(modelId),
                        RequestContext.get().getUserId());
        noPermids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        return noPermids;
    }

    /**
     * 获取只读权限方案ids
     *
     * @param modelId
     * @return
     */
    public static Set<Long> getOnlyReadPermSceenIds(Long modelId) {
        // Same lookup as above, keeping the ids filed under the read-only class.
        Set<Long> onlyReadPermids = new HashSet<>(16);
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                .getPermissionMapBatch("bcm_datacollectplan", String.valueOf(modelId),
                        RequestContext.get().getUserId());
        onlyReadPermids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
        return onlyReadPermids;
    }


    /**
     * When the model clears data before collection, the user is first asked in a modal
     * bcm_confirm_getdata form and run is not called here; the close callback must carry on, for
     * example through datacollectAfterConfirmClearData. Otherwise run is called at once.
     */
    public static void datacollectWithConfirmClearData(long modelId, IFormView formView,
                                                       CloseCallBack closeCallBack, Runnable run) {
        boolean clearData = ConfigServiceHelper.getBoolParam(modelId, "isClearDataBeforeCal");
        if (clearData) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam("model", modelId);
            param.setCustomParam("hidesort", Boolean.TRUE);
            param.setFormId("bcm_confirm_getdata");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCaption(ResManager.loadKDString("操作确认", "DataCollectedNewPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            param.setCloseCallBack(closeCallBack);
            formView.showForm(param);
        } else {
            run.run();
        }
    }

    /**
     * Same flow as the Runnable overload, but without the clear setting the function is applied at
     * once with a null argument.
     */
    public static void datacollectWithConfirmClearData(long modelId, IFormView formView,
                                                       CloseCallBack closeCallBack, Function function) {
        boolean clearData = ConfigServiceHelper.getBoolParam(modelId, "isClearDataBeforeCal");
        if (clearData) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam("model", modelId);
            param.setCustomParam("hidesort", Boolean.TRUE);
            param.setFormId("bcm_confirm_getdata");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCaption(ResManager.loadKDString("操作确认", "DataCollectedNewPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            param.setCloseCallBack(closeCallBack);
            formView.showForm(param);
        } else {
            function.apply(null);
        }
    }

    /**
     * Handles the confirm form's return: only a Map whose is_btn_ok is true is cached as JSON
     * under "reData" in the page cache before run is called, so the action can read the user's
     * choices; a cancelled dialog or any other return does nothing.
     */
    public static void datacollectAfterConfirmClearData(Object returnData, IPageCache cache, Runnable run) {
        if (returnData instanceof Map) {
            Map<String, Object> reData = (Map<String, Object>) returnData;
            if ((Boolean) reData.get("is_btn_ok")) {
                cache.put("reData", SerializationUtils.toJsonString(reData));
                run.run();
            }
        }
    }


}
