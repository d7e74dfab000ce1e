/*
 * Runs a list page that queries report adjustment entry rows. Header fields and per-dimension
 * member scopes on the form become query filters, list columns are shown or hidden to match, and
 * clicking a row opens its adjustment in an edit form. Dimension scopes are kept as a serialized
 * map in the page cache and loaded lazily into a field. queryRptAdjustDataFilter builds header,
 * process, organization, member and permission conditions, and setFilter merges them with the
 * list's own filters. A per-thread cache means setFilter and actionRefresh share one built filter.
 * The same form saves its settings as a query plan and starts background upgrade jobs, whose
 * results come back through closedCallBack.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.query.AdjustQueryService;
import kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustBelongOrgUpTask;
import kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustShareDimMemberRepairUpTask;
import kd.fi.bcm.business.adjust.task.platDisPatchJobTask.AdjustSummoryUpGradleTask;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections.map.HashedMap;

/**
 * Base list plugin for report adjustment query pages. It implements MainPage, and actionRefresh
 * uses sendMsg to pass the current filter to the bcm_adjustdatadiff page.
 */
public class AbstractRptAdjustQueryPlugin extends AbstractAdjustBaseListPlugin implements MainPage {

    /**
     * Page cache key for the dimension scope map, stored as a Base64 serialized string.
     * getF7ModelCache reads it back and deserializes it.
     */
    protected static final String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Entry collection on the saved query plan. It holds one row per saved dimension member, plus
     * one row per dimension for its joined common fields.
     */
    protected static final String comDImEntry = "commembentry";

    /**
     * Shared logger. billListHyperLinkClick uses it to record a failure to write the view log
     * without interrupting the page.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractRptAdjustQueryPlugin.class);

    /**
     * closedCallBack sends action_save to handelBaseBack with false and action_base with true, so
     * the two buttons reach different branches of actionSave.
     */
    private static final String action_save = "action_save";
    private static final String action_base = "action_base";


    /**
     * Filled on first use from the page cache, or set directly by subclasses through
     * setF7DimModels. Lookups in this class build their keys with getF7Key.
     */
    private Map<String, DimensionScope> f7DimModels;
    /**
     * Created on first use for the current model id, then reused for the life of the plugin
     * instance.
     */
    private AdjustQueryService adjustQueryService;

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // The list control key billlistap is shared by registerListener, actionRefresh and
        // billListHyperLinkClick.
        BillList billList = this.getControl("billlistap");
        billList.addPackageDataListener(this::packData);
        // Saves the model id from the form parameters in the page cache as well, so
        // billListHyperLinkClick can pass it to the edit form later.
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
    }


    //过滤条件只有单个值的列不显示
    private Map<String, Pair<String, Boolean>> controlForCreateListColumns() {
        // Maps a list field key to an optional caption and a hide flag, and
        // beforeCreateListColumns hides a column when the flag is true. For example, status "A,"
        // keeps one non-blank value and is hidden, while "A,B" has two values and stays visible.
        Map<String, Pair<String, Boolean>> map = new HashedMap(16);
        boolean isOne = false;
        // isOne is reset after each key, so a single-value status does not carry over and hide
        // journaltype.
        for (String key : Lists.newArrayList("status", "journaltype")) {
            String status = (String) this.getModel().getValue(key);
            // Blank parts from leading or trailing commas are dropped before counting, so ",C,"
            // counts as one value.
            if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim())
                    && Arrays.stream(status.split(",")).filter(e -> !StringUtils.isEmpty(e.trim())).count() == 1) {
                isOne = Boolean.TRUE;
            }
            // The caption is null here, so beforeCreateListColumns keeps the column's existing
            // caption for status and journaltype.
            map.put("adjust." + key, Pair.onePair(null, isOne));
            isOne = false;
        }
        //单据头维度显示过滤
        for (DimensionScope dimScope : getF7ModelCache().values()) {
            String colkey;
            // User-defined dimensions are stored in a mapped field, so their column key comes from
            // getFieldmapped. Other dimensions use the dimension number. Both are lower-cased with
            // Locale.ENGLISH so the key does not depend on the server locale.
            if ("bcm_userdefinedmembertree".equals(dimScope.getDimension().getMembermodel())) {
                colkey = dimScope.getDimension().getFieldmapped().toLowerCase(Locale.ENGLISH) + ".number";
            } else {
                colkey = dimScope.getDimension().getNumber().toLowerCase(Locale.ENGLISH) + ".number";
            }
            // Dimension columns get the dimension name as their caption. They are hidden when the
            // scope resolves to exactly one member id.
            map.put(colkey, Pair.onePair(dimScope.getDimension().getName(), dimScope.getResolveScopeIds().size() == 1));
        }
        return map;
    }

    protected Map<String, DimensionScope> getF7ModelCache() {
        // Once the field is non-null it is reused and the page cache is not read again. This
        // method never writes changes made to the returned map back to the page cache.
        if (f7DimModels == null) {

            f7DimModels = (Map<String, DimensionScope>) SerializationUtils.deSerializeFromBase64(
                    getPageCache().get(f7MapCACHEKEY));
        }
        return f7DimModels;
    }

    protected void setF7DimModels(Map<String, DimensionScope> f7DimModels) {
        this.f7DimModels = f7DimModels;
    }


    /**
     * 查询调整单上榜的数据
     */
    private QFBuilder queryRptAdjustDataFilterCache() {
        // ThreadCache stores the builder under a fixed key. Within one thread, the first call
        // builds the filter, and later calls from setFilter or actionRefresh get the same
        // QFBuilder even if form values changed in between.
        return ThreadCache.get("queryRptAdjustDataFilterCache", this::queryRptAdjustDataFilter);
    }


    /**
     * #[builder_SHOUDAN] 单据头
     */
    private void getCommonFilter(QFBuilder qf) {
        // 调整单状态,多选
        String status = (String) getModel().getValue("status");
        // An empty, blank or ",," status leaves status unfiltered. Otherwise the split parts are
        // passed to the in condition as they are.
        if (!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim()) && !",,".equals(status.trim())) {
            qf.and(new QFilter("adjust.status", "in", status.split(",")));
        }
        // Only journaltype goes through this loop. It is a dropdown, so it is matched with
        // equality against the adjustment header field.
        for (String k : Lists.newArrayList("journaltype")) {
            //下拉
            String v = (String) getModel().getValue(k);
            if (StringUtils.isNotEmpty(v)) {
                qf.and(new QFilter("adjust." + k, "=", v));
            }
        }

        //调整单编号
        String journalnumber = (String) getModel().getValue("journalnumber");
        // The adjustment number is trimmed and matched as a contains pattern, so "12" finds
        // "ADJ-0012".
        if (!StringUtils.isEmpty(journalnumber) && StringUtils.isNotEmpty(journalnumber.trim())) {
            qf.and(new QFilter("adjust.number", "like", "%" + journalnumber.trim() + "%"));
        }

        // 创建人、创建时间
        addNameAndTimeFilter("creator", "createtime", qf);
        // 最新操作人、最新操作时间
        addNameAndTimeFilter("modifier", "modifytime", qf);
        // 审批人、审批时间
        addNameAndTimeFilter("reviewer", "reviewtime", qf);

        String sourcetype = (String) this.getModel().getValue("sourcetype");
        // Source type is filtered only when at least one comma-separated part is non-blank. The
        // raw split array, blanks included, becomes the in list.
        if (!StringUtils.isEmpty(sourcetype)
                && Arrays.stream(sourcetype.split(",")).anyMatch(p -> StringUtils.isNotEmpty(p.trim()))) {
            qf.and("adjust.sourcetype", "in", sourcetype.split(","));
        }
    }

    /**
     * 特殊字段过滤
     *
     * @return false 查询范围内为空
     */
    private boolean dealAdjustQuerySpecialFilter(QFBuilder qfBuilder) {
        // 业务流程 需要转成 number
        DimensionScope processScope = getF7ModelCache().get(getF7Key("bcm_processmembertree", DimTypesEnum.PROCESS.getNumber()));
        // Returns false when nothing in range can match, and the caller then closes the query with
        // 1 = 0. The process scope is fetched through getF7Key and used directly, so the process
        // dimension must be in the cached scope map.
        Set<String> processScopeNumbers = processScope.getResolveScopes();
        // Expands summary process numbers in place, so later membership checks see the child
        // processes too.
        dealProcessMember(processScopeNumbers);
        // 业务类型
        String bussnesstype = (String) getModel().getValue("bussnesstype");
        if (StringUtils.isNotEmpty(bussnesstype)) {
            // A chosen business type narrows the process scope to that type's process number. For
            // example, scope {A, B} with a business type for B becomes {B}. Scope {A} with that
            // same type returns false.
            String processNumber = BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber();
            if (!processScopeNumbers.isEmpty() && !processScopeNumbers.contains(processNumber)) {
                return false;
            }
            processScopeNumbers.clear();
            processScopeNumbers.add(processNumber);
        }

        //过滤业务流程为合并数下的组织过滤时，过滤组织为空的流程
        Map<Boolean, Set<String>> process = new HashMap<>();
        DynamicObject mergeOrg = (DynamicObject) getModel().getValue("entity");
        // A chosen merge organization returns false if the user lacks permission on it. Otherwise
        // the scope is cut to merge-related processes, or set to every merge-related process when
        // empty, and only the true group is kept.
        if (mergeOrg != null) {
            Long dimId = getAdjustQueryService().getCxt().getDimensionByNumber("Entity").getId();
            if (PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dimId, mergeOrg.getLong("id"))) {
                return false;
            }
            if (!processScopeNumbers.isEmpty()) {
                processScopeNumbers.removeIf(e -> !OrgRelaProcessMembPool.isRelaProcess(e));
                if (processScopeNumbers.isEmpty()) {
                    return false;
                }
            } else {
                processScopeNumbers = OrgRelaProcessMembPool.getRelaProcessMembPool();
            }

            process.put(true, processScopeNumbers);
        }

        // With no merge organization, an empty scope falls back to every process number in
        // BusinessTypeEnum. Each number goes into the true or false group, so the map ends with
        // one or two keys.
        if (process.isEmpty()) {
            processScopeNumbers = processScopeNumbers.isEmpty()
                    ? Arrays.stream(BusinessTypeEnum.values()).map(BusinessTypeEnum::getProcessNumber).collect(Collectors.toSet())
                    : processScopeNumbers;
            processScopeNumbers.forEach(
                    e -> process.computeIfAbsent(
                            OrgRelaProcessMembPool.isRelaProcess(e), k -> new HashSet<>()
                    ).add(e)
            );
        }

        // 合并数组织+内部交易公司 需要转成 number
        DimensionScope entityScope = getF7ModelCache().get(getF7Key("bcm_entitymembertree", DimTypesEnum.ENTITY.getNumber()));
        Set<Long> olapOrgIds = entityScope.getResolveScopeIds();
        // isSelectOrg is false only when the organization scope has no resolved ids, no typed
        // members, and no merge organization is chosen. In that case the process condition below
        // is joined with entity permission filters instead of an organization filter.
        boolean isSelectOrg = true;
        if (!CollectionUtils.isEmpty(olapOrgIds)) {
            // The type passed to getOlapOrgs follows the groups: both groups give 2, only the
            // merge-related group gives 1, and only the other group gives 3. A chosen merge
            // organization always leaves only the true group, so it gives 1.
            int type = process.size() == 2 ? 2 : process.containsKey(true) ? 1 : 3;
            // 0L stands for no merge organization, which lets every top-level organization in
            // scope through in getOlapOrgs.
            Collection<String> olapOrgs = getOlapOrgs(olapOrgIds, mergeOrg != null ? mergeOrg.getLong("id") : 0L, type);
            if (olapOrgs.isEmpty()) {
                return false;
            }
            // olaporg is matched against the organization numbers collected by getOlapOrgs, and
            // those numbers already exclude members the user has no permission on.
            qfBuilder.and("olaporg", "in", olapOrgs);
        } else if (!CollectionUtils.isEmpty(entityScope.getDimensionMembers())) {
            // 如果有傻瓜式输入 则结果置空
            return false;
        } else if (mergeOrg != null) {
            // 组织为合并方
            qfBuilder.and("adjust.entity.number", "=", mergeOrg.getString("number"));
        } else {
            // 无合并方 无组织
            isSelectOrg = false;
        }
        // Turns each group's process numbers into ids, without those the user lacks permission
        // for. An empty map means no process group was built.
        Map<Boolean, List<Long>> processIdsMap = getProcessIds(process, processScope.getDimension());
        if (processIdsMap.isEmpty()) {
            return false;
        }
        if (isSelectOrg) {
            // With an organization filter already in place, the ids from both groups are merged
            // into one in condition on process numbers, looked up through BcmThreadCache.
            List<Long> prs = new ArrayList<>(processIdsMap.size());
            processIdsMap.forEach((isMerge, processIds) ->
                    prs.addAll(processIds)
            );
            qfBuilder.and("adjust.process", "in", prs.stream().map(id -> BcmThreadCache.findNodeById(getAdjustQueryService().getCxt().getModelNumber(), "Process", id).getNumber()).collect(Collectors.toSet()));
        } else {
            // With no organization filter, each group gets its own condition: process in the
            // group's numbers AND a permission filter. The permission filter is on adjust.entity
            // for the merge-related group and on entity for the other.
            List<QFilter> list = new ArrayList<>(2);
            processIdsMap.forEach((isMerge, processIds) -> {
                QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId())
                        .getHasPermFilterIncludeIds(entityScope.getDimension().getId()
                                , isMerge ? "adjust.entity" : "entity", Collections.singleton(0L));
                list.add(new QFilter("adjust.process", "in", processIds.stream().map(id -> BcmThreadCache.findNodeById(getAdjustQueryService().getCxt().getModelNumber(), "Process", id).getNumber()).collect(Collectors.toSet())).and(readOrWritePermFilter));
            });
            // Two group conditions are joined with or, so a row passes if it meets either one. A
            // single group's condition is used alone.
            QFilter qf = list.size() == 2
                    ? list.get(1).or(list.get(0))
                    : list.get(0);
            qfBuilder.add(qf);
        }
        return true;
    }

    /**
     * Converts each group's process numbers to ids with transfNum2Ids and collects every id into
     * one set. It asks the permission service once for ids without permission and removes them
     * from every group. A group can end up empty but stays in the map.
     */
    private Map<Boolean, List<Long>> getProcessIds(Map<Boolean, Set<String>> proMap, Dimension dimension) {
        Map<Boolean, List<Long>> p = new HashMap<>(16);
        Set<Long> sets = new HashSet<>(16);
        proMap.forEach((k, v) -> {
            List<Long> processIds = AdjustCheckServiceHelper.transfNum2Ids(getAdjustQueryService().getCxt().getModelNumber(), "Process", v);
            p.put(k, processIds);
            sets.addAll(processIds);
        });
        Set<Long> noPerms = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(dimension.getId(), dimension.getMembermodel(), sets);
        if (!noPerms.isEmpty()) {
            p.forEach((b, list) -> {
                list.removeAll(noPerms);
            });
        }

        return p;
    }

    /**
     * #[show_result_ADD] 查询范围
     * 查询调整单上榜的数据, 将需要展开成树形结构ID化的维度字段经转换 = ID filter
     *
     * @return 过滤条件
     */
    public QFBuilder queryRptAdjustDataFilter() {
        // Builds conditions in a fixed order: model, header fields, process and organization,
        // per-dimension members, permission class, then non-null checks. An early 1 = 0 keeps what
        // was already added, but the false constant leaves the combined AND result empty.
        QFBuilder qfBuilder = new QFBuilder();
        try {
            Long modelId = getModelId();
            qfBuilder.add("model", "=", modelId);

            //单据头
            getCommonFilter(qfBuilder);

            if (!dealAdjustQuerySpecialFilter(qfBuilder)) {
                // The special filters found that no row can match, so 1 = 0 is added instead of
                // running the remaining dimension checks.
                return qfBuilder.add("1", "=", 0);
            }

            // 根据设置的各维度成员作为查询过滤条件
            for (DimensionScope dimScope : getF7ModelCache().values()) {
                Dimension dim = dimScope.getDimension();
                String dimNumber = dim.getNumber();
                String entitySign = dim.getMembermodel();
                // System dimensions are stored under their own number, and others under their
                // mapped field. Either one becomes the row column name.
                String colkey = dim.isIssys() ? dim.getNumber().toLowerCase(Locale.ENGLISH) : dim.getFieldmapped().toLowerCase(Locale.ENGLISH);

                // memberIds is grown by share-member expansion and shrunk by permission removal
                // below. Process and entity are skipped because they were already handled. Audit
                // trail adds a data source condition and then still goes through member filtering,
                // and intercompany may finish early.
                Set<Long> memberIds = dimScope.getResolveScopeIds();
                // 业务流程、合并数组织已处理
                if (DimTypesEnum.PROCESS.getNumber().equals(dimNumber) || DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                    continue;
                } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber)) {
                    // 审计调整
                    qfBuilder.add(colkey + ".datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex());
                } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                    // When this first intercompany check matches, the column is limited only by
                    // the permission filter and the resolved member ids are not used.
                    if (dimScope.getDimensionMembers()
                            .stream()
                            .anyMatch(p -> "InternalCompany".equals(p.getNumber())
                                    && p.getScope() == RangeEnum.VALUE_90.getValue()
                                    || p.getScope() == RangeEnum.VALUE_50.getValue()
                                    || p.getScope() == RangeEnum.VALUE_40.getValue()
                            )
                    ) {
                        qfBuilder.add(PermissionServiceImpl.getInstance(getModelId())
                                .getHasPermFilterIncludeIds(dim.getId(),
                                        colkey, Collections.singleton(0L)));
                        continue;
                    } else if (dimScope.getDimensionMembers()
                            .stream()
                            .anyMatch(p -> "ICTotal".equals(p.getNumber())
                                    && p.getScope() == RangeEnum.VALUE_90.getValue()
                                    || p.getScope() == RangeEnum.VALUE_50.getValue()
                                    || p.getScope() == RangeEnum.VALUE_40.getValue()
                            )
                    ) {
                        // When the second check matches, the ICNone member is excluded unless the
                        // resolved scope names it, and the permission filter is added.
                        if (!dimScope.getResolveScopes().contains("ICNone")) {
                            qfBuilder.and(colkey, "!=", MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dim.getNumber(), "ICNone").getId());
                        }
                        qfBuilder.add(PermissionServiceImpl.getInstance(getModelId())
                                .getHasPermFilterIncludeIds(dim.getId(),
                                        colkey, Collections.singleton(0L)));
                        continue;
                    }
                    // 策略已设置, 但是成员数据过大超20万
                    else if (memberIds.size() > 200000) {
                        // For more than 200000 resolved ids, all InternalCompany member numbers at
                        // range VALUE_90 are loaded. If the scope covers more than half of them, a
                        // shorter not in list of the remaining numbers is used. For example,
                        // 250000 of 300000 gives not in 50000 numbers. Otherwise the normal id
                        // filter below applies.
                        Set<String> allMemScope = AdjustOperationHelper.queryIcMemberNumbersByRange(null, "InternalCompany", RangeEnum.VALUE_90);
                        Set<String> memScope = dimScope.getResolveScopes();
                        if (allMemScope.size() < 2 * memScope.size()) {
                            allMemScope.removeAll(memScope);
                            qfBuilder.and(colkey + ".number", "not in", allMemScope);
                            qfBuilder.add(PermissionServiceImpl.getInstance(getModelId())
                                    .getHasPermFilterIncludeIds(dim.getId(),
                                            colkey, Collections.singleton(0L)));
                            continue;
                        }
                    }
                }
                //补充共享成员对应的基础成员及其他共享成员
                dealAllShareMemberId(modelId, entitySign, memberIds);
                // 如果没有基础成员直接返回空结果过滤
                if (CollectionUtils.isEmpty(memberIds)) {
                    // After share-member expansion, an empty set means no rows for year, period or
                    // scenario, or when members were typed in. Other dimensions with no selection
                    // are limited only by read or write permission.
                    if (DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                            || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
                            || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                            || !CollectionUtils.isEmpty(dimScope.getDimensionMembers())) {
                        return qfBuilder.add("1", "=", 0);
                    } else {
                        QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId())
                                .getHasPermFilterIncludeIds(dim.getId(),
                                        colkey, Collections.singleton(0L));
                        qfBuilder.add(readOrWritePermFilter);
                        continue;
                    }
                }

                // Member ids without permission are removed. If none are left, the query is closed
                // with 1 = 0 rather than dropping the dimension condition.
                Set<Long> needrms = PermissionServiceImpl.getInstance(getModelId())
                        .matchNoPermMembers(dim.getId(),
                                dim.getMembermodel(), memberIds);
                memberIds.removeAll(needrms);
                if (CollectionUtils.isEmpty(memberIds)) {
                    return qfBuilder.add("1", "=", 0);
                }
                // Year, period and scenario are fields of the adjustment header, so their column
                // is prefixed with adjust.; other dimensions are matched on the entry row.
                if (DimTypesEnum.YEAR.getNumber().equals(dimNumber) || DimTypesEnum.PERIOD.getNumber().equals(dimNumber) || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
                    qfBuilder.add("adjust." + colkey, "in", memberIds);
                } else {
                    qfBuilder.add(new QFilter(colkey, "in", memberIds));
                }
            }

            // 权限类为NOPERM的调整单的显示：权限过滤
            if (!PermissionServiceImpl.getInstance(getModelId()).isAdmin()) {
                RequestContext requestContext = RequestContext.getOrCreate();
                Map<String, Collection<Long>> permissionMap = PermClassEntityHelper.getPermissionMapBatch("bcm_rptadjust", modelId + "", requestContext.getUserId()).asMap();
                Collection<Long> noPermList = permissionMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
                if (!CollectionUtil.isEmpty(noPermList)) {
                    qfBuilder.add("adjust", "not in", noPermList);
                }
            }
            // Rows with no adjustment number or no currency number are always left out, whatever
            // the form settings.
            qfBuilder.add("adjust.number", "is not null", null);
            qfBuilder.add("currency.number", "is not null", null);
        } catch (Exception e) {
            // Any exception is logged and the builder is closed with "1 = 0", so the query returns
            // no rows instead of running with only part of its conditions.
            WatchLogger.getInstanceLog(false, getClass()).error("queryRptAdjustDataFilter", e);
            qfBuilder.add("1", "=", 0);
        }
        return qfBuilder;
    }

    /**
     * 过滤操作人、操作时间，并生成对应QFilter
     *
     * @param operatorSign 操作人标记，对应名称，对应修改人、审核人，
     * @param timeSign     起始时间标记，对应创建时间，最后修改时间，审核时间
     * @param filter       增加QFilter规则
     */
    private void addNameAndTimeFilter(String operatorSign, String timeSign, QFBuilder filter) {
        // Form fields follow a naming convention. For example, creator and createtime read
        // creatorname, createtimestart and createtimeend. This produces a contains match on
        // adjust.creator.name and an inclusive range on adjust.createtime. beforeRefreshCheck
        // checks that start is not after end.
        String oper = (String) this.getModel().getValue(operatorSign + "name");
        if (StringUtils.isNotEmpty(oper) && StringUtils.isNotEmpty(oper.trim())) {
            filter.add("adjust." + operatorSign + ".name", "like", "%" + oper.trim() + "%");
        }

        Date startTime = (Date) this.getModel().getValue(timeSign + "start");
        if (startTime != null) {
            filter.add("adjust." + timeSign, ">=", startTime);
        }
        Date endTime = (Date) this.getModel().getValue(timeSign + "end");
        if (endTime != null) {
            filter.add("adjust." + timeSign, "<=", endTime);
        }
    }

    // 汇总流程成员展开为其下级流程成员
    private void dealProcessMember(Set<String> memberNumbers) {
        // Only EJET, SEJE, RAdj and ERAdj are expanded, and the original numbers stay in the set.
        // For example, {EJET, X} gains DEJE, EICA, EIT, EOE, ECF, EOther and EJE. SEJE gains the
        // same set without DEJE, and either RAdj or ERAdj adds both. A null or empty set is left
        // alone.
        if (!CollectionUtils.isEmpty(memberNumbers)) {
            Set<String> pNumbers = memberNumbers.stream()
                    .filter(e -> "EJET".equals(e) || "SEJE".equals(e) || "RAdj".equals(e) || "ERAdj".equals(e))
                    .collect(Collectors.toSet())
                    .stream().map(e -> {
                        if ("EJET".equals(e)) {
                            return Arrays.asList("DEJE", "EICA", "EIT", "EOE", "ECF", "EOther", "EJE");
                        } else if ("SEJE".equals(e)) {
                            return Arrays.asList( "EICA", "EIT", "EOE", "ECF", "EOther", "EJE");
                        } else {
                            return Arrays.asList("RAdj", "ERAdj");
                        }
                    })
                    .flatMap(e -> e.stream())
                    .collect(Collectors.toSet());
            memberNumbers.addAll(pNumbers);
        }
    }


    /**
     * 获取所有需要显示的组织，包含未合并
     *
     * @param memberIds 页面传过来的查询范围成员
     * @param mergeOrg  页面传过来的合并组织成员
     * @param type      成员显示类型 1 表示当前合并组织+ 轧差组织，2表示 当前合计组织+ 轧差组织+非轧差组织 3 表示 非合计组织+非轧差组织
     * @return 根据type 返回统一编码，不包含权限
     */
    public Collection<String> getOlapOrgs(Set<Long> memberIds, Long mergeOrg, int type) {
        // Collects organization numbers for a scope of entity ids. A member whose parent's long
        // number equals the parent's number is a top-level merge organization and adds its own
        // number. Any other member adds its parent's getParent_SonNumber when type is 1 or 2, and
        // its own number when type is 2 or 3. For example, child C under P with type 2 adds both.
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptySet();
        }
        Map<Long, Set<String>> olapMaps = new HashMap<>(16);
        for (Long memberId : memberIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(getAdjustQueryService().getCxt().getModelNumber(), memberId);
            // Members not found in the tree, or without a parent, add nothing.
            if (node != IDNumberTreeNode.NotFoundTreeNode && node.getParent() != null
                    && node.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                // 找到顶层父节点，表示merge
                if (node.getParent().getLongNumber().equals(node.getParent().getNumber())) {
                    // mergeOrg 0 means no merge organization, so every top-level member passes.
                    // Otherwise only that organization itself is kept.
                    if (mergeOrg != 0L && !mergeOrg.equals(node.getId())) {
                        continue;
                    }
                    olapMaps.computeIfAbsent(node.getId(), k -> new HashSet<>(16)).add(node.getNumber());
                } else {
                    // For non-top members, a chosen merge organization keeps only its direct
                    // children.
                    if (mergeOrg != 0L && !mergeOrg.equals(node.getParent().getId())) {
                        continue;
                    }
                    // 1，2 需要显示计算组织
                    if (type <= 2) {
                        // Stored under the parent's id, so permission on the parent decides
                        // whether this combined number survives.
                        olapMaps.computeIfAbsent(node.getParent().getId(), k -> new HashSet<>(16)).add(node.getParent_SonNumber());
                    }
                    // 2，3 显示非计算组织
                    if (type >= 2) {
                        olapMaps.computeIfAbsent(node.getId(), k -> new HashSet<>(16)).add(node.getNumber());
                    }
                }
            }
        }
        // Entries are removed by organization id, so one id without permission drops every number
        // collected under it.
        Set<Long> noPermIds = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(
                MemberReader.getDimensionIdByNum(getModelId(), "Entity"), "bcm_entitymembertree", olapMaps.keySet());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(noPermIds)) {
            noPermIds.forEach(e -> olapMaps.remove(e));
        }
        // Returns the union of all remaining numbers as a set, so duplicates across organizations
        // collapse.
        return olapMaps.values().stream().flatMap(e -> e.stream()).collect(Collectors.toSet());


    }

    /**
     * Iterates over a copy because the loop adds to memberIds, and adding to a set while iterating
     * it would throw ConcurrentModificationException. Each found member adds its base member and
     * every shared copy of that base. For example, picking shared copy S of base B with copies S
     * and T adds B and T.
     */
    private void dealAllShareMemberId(Long modelId, String entity, Set<Long> memberIds) {
        if (!CollectionUtils.isEmpty(memberIds)) {
            for (Long memberId : new HashSet<>(memberIds)) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, memberId);
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    memberIds.add(node.getBaseTreeNode().getId());
                    node.getBaseTreeNode().getShareNodes().forEach(e -> memberIds.add(e.getId()));
                }
            }
        }
    }

    /**
     * Built lazily because getModelId is needed, and later calls reuse the same service and its
     * context.
     */
    protected AdjustQueryService getAdjustQueryService() {
        if (adjustQueryService == null) {
            adjustQueryService = new AdjustQueryService(getModelId());
        }
        return adjustQueryService;
    }

    /**
     * 处理自定义数据
     */
    private void packData(PackageDataEvent e) {
        // Rows handed to the list are filled in by the query service before display.
        getAdjustQueryService().packData(e);
    }

    /**
     * Reused across calls and passed back to the event at the end of setFilter. The identity check
     * at the top recognizes a call that carries this same list again.
     */
    List<QFilter> qfList = new ArrayList<>();

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 防止两次重复查询
        if (qfList == e.getQFilters()) {
            return;
        }
        // Cleared so filters from the previous query do not pile up.
        qfList.clear();

        e.getQFilters().forEach(qFilter -> {
            // Each list filter is split into its parts with recombine, and each part is rewritten
            // by the rules below before being added.
            Arrays.stream(qFilter.recombine()).forEach(qf -> {
                // 增加组织 不存在 未勾选合并组织的过滤
                if (qf.getProperty().equals("merge") && "not exists".equalsIgnoreCase(qf.getCP())) {
                    qfList.add(new QFilter("process.number", "not in", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                } else if (qf.getProperty().contains(".number")) {
                    // 增加合并组织过滤 变成 调整单的组织过滤
                    if (qf.getProperty().equals("merge.number")) {
                        // A merge organization filter moves to adjust.entity.number, with the same
                        // operator and value, and is joined with a process condition. is not null
                        // selects merge-related processes, and is null or empty selects the
                        // others. Negative operators give other processes OR (merge-related AND
                        // number-and-name). Any other operator gives merge-related AND (number or
                        // name).
                        Set<String> mergeProcess = OrgRelaProcessMembPool.getRelaProcessMembPool();
                        qf = new QFilter("adjust.entity.number", qf.getCP(), qf.getValue());
                        if ("is not null".equalsIgnoreCase(qf.getCP())) {
                            qfList.add(new QFilter("process.number", "in", mergeProcess));
                        } else if ("is null".equalsIgnoreCase(qf.getCP())
                                || ("=".equals(qf.getCP())
                                && qf.getValue() == QEmptyValue.value)) {
                            qfList.add(new QFilter("process.number", "not in", mergeProcess));
                        } else if ("not like".equalsIgnoreCase(qf.getCP())
                                || "!=".equalsIgnoreCase(qf.getCP())
                                || "<>".equalsIgnoreCase(qf.getCP())) {
                            qfList.add(new QFilter("process.number", "not in", mergeProcess).or(new QFilter("process.number", "in", mergeProcess)
                                    .and(
                                            qf.and(
                                                    qf.copy().getProperty().replace(".number", ".name"),
                                                    qf.getCP(),
                                                    qf.getValue()
                                            )
                                    )));
                        } else {
                            qfList.add(new QFilter("process.number", "in", mergeProcess)
                                    .and(
                                            qf.or(
                                                    qf.copy().getProperty().replace(".number", ".name"),
                                                    qf.getCP(),
                                                    qf.getValue()
                                            )
                                    ));
                        }
                    } else {
                        // like的过滤 同时也需要增加name
                        if ("not like".equalsIgnoreCase(qf.getCP())
                                || "!=".equalsIgnoreCase(qf.getCP())
                                || "<>".equalsIgnoreCase(qf.getCP())) {
                            // For other .number columns, negative operators require both number
                            // and name to fail the match (and), while positive operators accept
                            // either (or). For example, account.number like %100% also finds rows
                            // whose account name contains 100.
                            qfList.add(qf.and(
                                    qf.copy().getProperty().replace(".number", ".name"),
                                    qf.getCP(),
                                    qf.getValue()
                            ));
                        } else {
                            qfList.add(qf.or(
                                    qf.copy().getProperty().replace(".number", ".name"),
                                    qf.getCP(),
                                    qf.getValue()
                            ));
                        }
                    }
                } else {
                    // Parts without a number column are added unchanged.
                    qfList.add(qf);
                }
            });
        });
        // Appends the query-scope conditions from the per-thread cache, so form settings always
        // narrow what the list shows.
        qfList.addAll(queryRptAdjustDataFilterCache().toList());
        e.setQFilters(qfList);
        // Sorting by adjustment number and then showseq keeps each adjustment's rows together and
        // in their display order.
        e.setOrderBy("adjust.number,showseq");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_query":
                // Refreshes only after beforeRefreshCheck confirms year, scenario and period
                // members are chosen and the date ranges are in order.
                if (beforeRefreshCheck()) {
                    actionRefresh();
                }
                break;
            case "btn_save":
                showBasePage(action_save);
                break;
            case "btn_base":
                showBasePage(action_base);
                break;
            case "btn_baselist":
                // Opens the saved plan list for the current model in a new tab of the main page.
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_rptadjustquery_list");
                formShowParameter.setBillFormId("bcm_rptadjustqueryplan");
                formShowParameter.setCustomParam("model", this.getModelId());
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
                this.getView().showForm(formShowParameter);

                break;
            // Each upgrade button starts a background job for the current model, and its result
            // comes back through the taskcloseback callback.
            case "btn_upgradle_olaporg":
                upgradleOlapOrgForAdjust();
                break;
            case "btn_upgradle_sharedimmember":
                upgradleShareDimMemberRepairForAdjust();
                break;
            case "btn_upgradle_summory":
                upgradleSummoryForAdjust();
                break;
            case "btn_upgradle_belongorg":
                upgradleBelongorgForAdjust();
                break;
            default:
                break;
        }
    }

    /**
     * 调整单，所属组织升级
     */
    private void upgradleBelongorgForAdjust() {
        // Passes the resolved year, period and scenario ids, found by the scope's member model,
        // together with modelId to the belonging-organization upgrade job. beforeRefreshCheck
        // guarantees these scopes are not empty.
        if (beforeRefreshCheck()) {
            Map<String, Object> params = new HashMap<>(16);
            for (DimensionScope dimScope : getF7ModelCache().values()) {
                if (dimScope.getDimension().getMembermodel().equals("bcm_fymembertree")) {
                    params.put("yearIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_periodmembertree")) {
                    params.put("periodIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_scenemembertree")) {
                    params.put("scenarioIds", dimScope.getResolveScopeIds());
                }
            }
            params.put("modelId", getModelId());
            // 2. 创建后台任务
            createTask(ResManager.loadKDString("升级所属组织", "AbstractRptAdjustQueryPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    AdjustBelongOrgUpTask.class.getName(), params);
        }
    }

    /**
     * 调整单，汇总方式升级
     */
    private void upgradleSummoryForAdjust() {
        // Uses the same year, period, scenario and model parameters as the other scoped upgrades,
        // for the summary-mode job.
        if (beforeRefreshCheck()) {
            //1，设置参数
            Map<String, Object> params = new HashMap<>(16);
            for (DimensionScope dimScope : getF7ModelCache().values()) {
                if (dimScope.getDimension().getMembermodel().equals("bcm_fymembertree")) {
                    params.put("yearIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_periodmembertree")) {
                    params.put("periodIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_scenemembertree")) {
                    params.put("scenarioIds", dimScope.getResolveScopeIds());
                }
            }
            params.put("modelId", getModelId());
            // 2. 创建后台任务
            createTask(ResManager.loadKDString("升级金额式", "AbstractRptAdjustQueryPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    AdjustSummoryUpGradleTask.class.getName(), params);
        }
    }

    /**
     * 调整单，入库维度升级
     */
    private void upgradleOlapOrgForAdjust() {
        // Builds the same scoped parameters for the reporting organization upgrade before creating
        // the job.
        if (beforeRefreshCheck()) {
            //1，设置参数
            Map<String, Object> params = new HashMap<>(16);
            for (DimensionScope dimScope : getF7ModelCache().values()) {
                if (dimScope.getDimension().getMembermodel().equals("bcm_fymembertree")) {
                    params.put("yearIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_periodmembertree")) {
                    params.put("periodIds", dimScope.getResolveScopeIds());
                } else if (dimScope.getDimension().getMembermodel().equals("bcm_scenemembertree")) {
                    params.put("scenarioIds", dimScope.getResolveScopeIds());
                }
            }
            params.put("modelId", getModelId());
            // 2. 创建后台任务
            createTask(ResManager.loadKDString("升级入库组织", "AbstractRptAdjustQueryPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    AdjustShareDimMemberRepairUpTask.class.getName(), params);
        }
    }

    /**
     * 调整单，共享成员转存储成员
     */
    private void upgradleShareDimMemberRepairForAdjust() {
        // Passes only modelId, but still requires beforeRefreshCheck to pass before the job
        // starts.
        if (beforeRefreshCheck()) {
            //1，设置参数
            Map<String, Object> params = new HashMap<>(16);
            params.put("modelId", getModelId());
            // 2. 创建后台任务
            createTask(ResManager.loadKDString("共享成员转存储成员", "AbstractRptAdjustQueryPlugin_4", "fi-bcm-formplugin", new Object[0]),
                    AdjustShareDimMemberRepairUpTask.class.getName(), params);
        }
    }

    /**
     * 创建后台任务
     *
     * @param taskName 任务名
     * @param taskPath 任务实体类路径
     * @param params   任务参数
     */
    private void createTask(String taskName, String taskPath, Map<String, Object> params) {
        //2.创建job
        JobInfo jobInfo = new JobInfo();
        // The job runs as REALTIME under a random UUID id, with the current language and user.
        // taskcloseback routes its result to closedCallBack.
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskPath);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        this.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    private void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // The job can continue in the background, with a timeout of 60 * 60, and is tied to this
        // page as its parent.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(60 * 60);
        clientJobInfo.setParentPageId(getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    private void checkControlPermFromOtherBar() {

        // Reads the permission item configured for the btn_addnew button of
        // bcm_rptadjustquery_list, expected in the form part1@part2. With fewer than two parts no
        // check is made.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> entityMap = permitem.get("bcm_rptadjustquery_list");
        if (entityMap != null && entityMap.containsKey("btn_addnew")) {
            String[] perm = entityMap.get("btn_addnew").split("@");
            if (perm.length < 2) {
                return;
            }
            doCheckPermission(perm[0], perm[1]);

        }
    }

    protected boolean beforeRefreshCheck() {
        // Every year, scenario and period scope in the cache must resolve to at least one id.
        // Dimensions that are missing from the cache are not checked.
        boolean flag = getF7ModelCache().values().stream().allMatch(e1 -> {
            if ((DimTypesEnum.YEAR.getNumber().equals(e1.getDimension().getNumber()) || DimTypesEnum.SCENARIO.getNumber().equals(e1.getDimension().getNumber()) || DimTypesEnum.PERIOD.getNumber().equals(e1.getDimension().getNumber())) && CollectionUtils.isEmpty(e1.getResolveScopeIds())) {
                return false;
            }
            return true;
        });
        if (flag == false) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择完整：情景，财年，期间维度成员。", "AbstractRptAdjustQueryPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Checks the creation, modification and review ranges in turn and reports only the first
        // one whose start is after its end. Equal dates are accepted.
        for (String e : Arrays.asList("createtime", "modifytime", "reviewtime")) {
            Date start = (Date) this.getModel().getValue(e + "start");
            Date end = (Date) this.getModel().getValue(e + "end");
            if (start != null && end != null && start.compareTo(end) > 0) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("开始日期“%1$s”不能晚于截止日期“%2$s”。", "AbstractRptAdjustQueryPlugin_6", "fi-bcm-formplugin", new Object[0]),
                                (getModel().getProperty(e + "start")).getDisplayName().getLocaleValue(),
                                (getModel().getProperty(e + "end")).getDisplayName().getLocaleValue()));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the permission check tied to the add-new button before opening the plan dialog.
     */
    private void showBasePage(String action) {
        checkControlPermFromOtherBar();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustquerybase");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案基本信息", "AbstractRptAdjustQueryPlugin_7", "fi-bcm-formplugin", new Object[0]));
        IDataModel model = this.getModel();
        // Only the base-info action fills the dialog with the current number, name, description
        // and saved plan id. Both actions pass applyscope and the model id.
        if ("action_base".equals(action)) {
            formShowParameter.setCustomParam("number", model.getValue("number"));
            formShowParameter.setCustomParam("name", model.getValue("name"));
            formShowParameter.setCustomParam("description", model.getValue("description"));
            formShowParameter.setCustomParam("id", this.getPageCache().get("pkId"));
        }
        formShowParameter.setCustomParam("applyscope", model.getValue("applyscope"));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (action_save.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, false);
        } else if (action_base.equals(actionId)) {
            handelBaseBack(closedCallBackEvent, true);
        } else if ("taskcloseback".equals(actionId)) {
            // The job form returns a taskinfo JSON string. A message is shown only when the task
            // has ended and returned non-blank data, and its success flag picks the success or
            // error notification.
            Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            if (dataObj.getBoolean("success")) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "AbstractRptAdjustQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                this.getView().showErrorNotification(dataObj.getString("message"));
                            }
                        }
                    }
                }
            }

        }
    }

    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent, boolean isSave) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        // When the dialog returns no data, nothing is saved.
        if (returnData != null) {
            actionSave(returnData, isSave);
        }
    }

    /**
     * 保存与另存为
     */
    private void actionSave(Map<String, Object> returnData, boolean isSave) {

        // Dialog values are copied into the form model when isSave is true, or when no plan has
        // been saved yet. Otherwise the model keeps its values, and the new plan takes its name,
        // number, applyscope and description from returnData.
        if (isSave || (!isSave && this.getPageCache().get("pkId") == null)) {
            returnData.forEach((k, v) -> this.getModel().setValue(k, v));
        }

        // validate returns true on failure, after it has already shown the reason.
        if (validate()) {
            return;
        }

        // Deleting the old plan and saving the new one share one transaction. Any throwable marks
        // it for rollback and is rethrown, so neither change is kept alone.
        try (TXHandle tx = TX.required("bcm_actionSave")) {
            try {
                DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustqueryplan");
                DynamicObject dyob = this.getModel().getDataEntity();
                // Saving over an existing plan deletes the stored record and inserts a new one, so
                // the plan id changes. The new id replaces pkId once the save succeeds.
                if (isSave && (OperationStatus.EDIT == getView().getFormShowParameter().getStatus() || this.getPageCache().get("pkId") != null)) {
                    QFilter filter = new QFilter("id", "=", Long.valueOf(this.getPageCache().get("pkId")));
                    DeleteServiceHelper.delete("bcm_rptadjustqueryplan", new QFilter[]{filter});
                }
                // A save keeps the original creator and creation time from the model. The other
                // path records the current user and time as the creator.
                if (isSave) {
                    newPlan.set("name", dyob.getLocaleString("name"));
                    newPlan.set("number", dyob.getString("number"));
                    newPlan.set("applyscope", dyob.getString("applyscope"));
                    newPlan.set("description", dyob.getLocaleString("description"));

                    newPlan.set("creator", dyob.get("creator"));
                    newPlan.set("createtime", dyob.get("createtime"));
                } else {
                    newPlan.set("name", returnData.get("name"));
                    newPlan.set("number", returnData.get("number"));
                    newPlan.set("applyscope", returnData.get("applyscope"));
                    newPlan.set("description", returnData.get("description"));
                    newPlan.set("creator", RequestContext.get().getUserId());
                    newPlan.set("createtime", TimeServiceHelper.now());
                }
                // Filter settings always come from the current form model, whichever path supplied
                // the name and number.
                newPlan.set("model", dyob.getDynamicObject("model"));
                newPlan.set("status", dyob.getString("status"));
                newPlan.set("journaltype", dyob.get("journaltype"));
                newPlan.set("modifier", RequestContext.get().getUserId());
                newPlan.set("modifytime", TimeServiceHelper.now());
                newPlan.set("entity", dyob.get("entity"));
                newPlan.set("sourcetype", dyob.getString("sourcetype"));
                newPlan.set("bussnesstype", dyob.get("bussnesstype"));

                // 分录
                DynamicObjectCollection coll = newPlan.getDynamicObjectCollection(comDImEntry);
                Map<String, DimensionScope> f7keys = getF7ModelCache();

                // dseq numbers the entries from 1 across every dimension, in the iteration order
                // of the cached map.
                int dseq = 1;
                for (DimensionScope dimScope : f7keys.values()) {
                    StringJoiner sjcommonfield = new StringJoiner(";");
                    // Property members of type PrefPropertyDimensionMember are joined with ";"
                    // into one extra VALUE_10 entry per dimension. System property members store
                    // their id in pid with commembid 0, and other members store it in commembid
                    // with pid 0. For example, members M1 and M2 plus properties f1 and f2 give
                    // seq 1 and 2, then seq 3 with f1;f2.
                    for (AbstractDimensionMember dimMember : dimScope.getDimensionMembers()) {
                        if (dimMember instanceof PrefPropertyDimensionMember) {
                            sjcommonfield.add(((PrefPropertyDimensionMember) dimMember).getCommonField());
                        } else {
                            DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                            entry.set("comdimension", dimScope.getDimension().getId());
                            entry.set("seq", Integer.valueOf(dseq++));
                            entry.set("range", Integer.valueOf(dimMember.getScope()));
                            if (dimMember instanceof SysPropertyDimensionMember) {
                                entry.set("commembid", Long.valueOf(0L));
                                entry.set("pid", dimMember.getId());
                            } else {
                                entry.set("commembid", dimMember.getId());
                                entry.set("pid", Long.valueOf(0L));
                            }
                            coll.add(entry);
                        }
                    }
                    if (sjcommonfield.length() > 0) {
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimScope.getDimension().getId());
                        entry.set("seq", Integer.valueOf(dseq++));
                        entry.set("range", Integer.valueOf(RangeEnum.VALUE_10.getValue()));
                        entry.set("commembid", Long.valueOf(0L));
                        entry.set("pid", Long.valueOf(0L));
                        entry.set("commonfield", sjcommonfield.toString());
                        coll.add(entry);
                    }
                }

                // The first saved object's id becomes the cached pkId, and the number field is
                // then locked so later saves keep the same code.
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{newPlan});
                if (isSave || (!isSave && this.getPageCache().get("pkId") == null)) {
                    this.getPageCache().put("pkId", ((DynamicObject) result[0]).getString("id"));
                    this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
                }

                String opName = isSave ? ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("另存为成功。", "AbstractRptAdjustQueryPlugin_10", "fi-bcm-formplugin", new Object[0]);
                this.getView().showSuccessNotification(opName);

                // Writes the operation log with the plan number taken from the dialog's return
                // data.
                writeMultiLangLog(new OpNameMultiLangEnumBridge("新增保存", "AbstractRptAdjustQueryPlugin_4", "fi-bcm-formplugin", "Add and new"), new OPDescMultiLangEnumBridge("%1$s操作成功", "AbstractRptAdjustQueryPlugin_5", "fi-bcm-formplugin", new String[]{(String) returnData.get("number")}));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    private boolean validate() {
        // Copies the cached plan id into the form parameters, so the edit check below treats the
        // form as editing that plan.
        String cachePkId = this.getPageCache().get("pkId");
        if (cachePkId != null) {
            getView().getFormShowParameter().setCustomParam("pkId", Long.valueOf(cachePkId));
        }
        DynamicObject dyObj = getModel().getDataEntity();
        String number = dyObj.getString("number");
        String name = dyObj.getString("name");
        DynamicObject model = dyObj.getDynamicObject("model");
        StringBuilder msg = new StringBuilder();
        // Both messages are collected before showing, so a missing number and a missing name are
        // reported together.
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(number.trim())) {
            msg.append(ResManager.loadKDString("请填写编码。", "AbstractRptAdjustQueryPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
            msg.append(ResManager.loadKDString("请填写“名称”。", "AbstractRptAdjustQueryPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
            return true;
        }

        if (!beforeRefreshCheck()) {
            return true;
        }

        // Duplicates are checked within the same model using trimmed values. When editing, only
        // the name is checked and the plan itself is excluded. A new plan must have both a unique
        // number and a unique name.
        QFilter filter1 = new QFilter("number", "=", number.trim());
        QFilter filter2 = new QFilter("name", "=", name.trim());
        QFilter filter3 = new QFilter("model", "=", Long.valueOf(model.getLong("id")));
        // An id of 0 means no plan has been saved yet.
        long id = getFormCustomParam("pkId") == null ? 0L : ((Long) getFormCustomParam("pkId")).longValue();
        boolean isEdit = id != 0L;

        if (isEdit) {
            QFilter filter4 = new QFilter("id", "!=", Long.valueOf(id));
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3, filter4})) {
                msg.append(ResManager.loadKDString("“名称”重复。", "AbstractRptAdjustQueryPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter1, filter3})) {
                msg.append(ResManager.loadKDString("“编码”重复。", "AbstractRptAdjustQueryPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3})) {
                msg.append(ResManager.loadKDString("“名称”重复。", "AbstractRptAdjustQueryPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
        }

        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }


    public void actionRefresh() {
        BillList billList = this.getControl("billlistap");
        // Refreshing the list triggers setFilter. The same thread-cached filter is then sent to
        // the bcm_adjustdatadiff page as a query command, so both views use one set of conditions.
        billList.refresh();
        CommandParam com = new CommandParam(getView().getEntityId(), "bcm_adjustdatadiff", "query", queryRptAdjustDataFilterCache());
        sendMsg(this.getView(), com);
    }


    @Override
    public void registerListener(EventObject e) {
        BillList billList = this.getControl("billlistap");
        // setFilter and packData are attached to the list here, so every list query goes through
        // the filter rewrite and row packaging.
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packData);
    }

    protected void showDiffView(QFBuilder qfBuilder) {
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bcm_adjustdatadiff");
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        // Opens the difference page inside the tabpageap1 container, with a page id from
        // getPageIdAndCache, and passes the model id to it.
        lsp.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_adjustdatadiff", true));
        lsp.getOpenStyle().setTargetKey("tabpageap1");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentFormId(this.getView().getPageId());
        this.getView().showForm(lsp);
    }


    /**
     * 显示列处理
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Columns in showList get visibility 11. A map entry gets 0 when its flag is true and 11
        // when false, and any other column gets 0. Captions are replaced only where the map gives
        // a dimension name.
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        List<String> showList = Lists.newArrayList("merge.number", "groupnum", "dseq", "adjust.number", "adjust.name", "description", "adjust.entity.name", "olaporg", "entity.number", "account.number",
                "debit", "credit", "differ", "adjust.modifier.name", "adjust.modifytime", "adjust.submitter.name", "adjust.description", "adjust.submittime", "adjust.cancelsubmitter.name", "adjust.cancelsubmittime", "adjust.ratifier.name", "adjust.ratifytime", "adjust.reviewer.name", "adjust.reviewtime", "adjust.callbacker.name", "adjust.callbacktime",
                "adjust.creator.name", "adjust.createtime", "adjust.templatecatalog.name", "adjust.bussnesstype", "adjust.status", "adjust.journaltype",
                "adjust.balancetype", "listaccount", "listchangetype", "listinternalcompany", "adjust.multiplecurrency", "adjust.sourcetype", "adjust.entrysource", "adjust.extendfrom");
        Map<String, Pair<String, Boolean>> nameShowMap = controlForCreateListColumns();
        for (IListColumn column : columns) {
            String colname = column.getListFieldKey();
            if (showList.contains(colname)) {
                column.setVisible(11);
                continue;
            }
            Pair<String, Boolean> nameIsShow = nameShowMap.get(colname);
            if (nameIsShow != null) {
                if (nameIsShow.p1 != null) {
                    column.setCaption(new LocaleString(nameIsShow.p1));
                }
                column.setVisible(nameIsShow.p2.booleanValue() ? 0 : 11);

            } else {
                column.setVisible(0);
            }
        }
    }

    /**
     * 将原数据展开
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider with ListDataProviderExt4AdjustDate, which supplies
        // the rows the list shows.
        ListDataProviderExt4AdjustDate listDataProviderExt4AdjustDate = new ListDataProviderExt4AdjustDate();
        args.setListDataProvider(listDataProviderExt4AdjustDate);
    }

    /**
     * 超链展示调整单
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) (args.getHyperLinkClickEvent().getSource());
        DynamicObject[] rptAdjustDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "entity.cslscheme.id,id,adjust.id,adjust.multiplecurrency,process.number,adjust.process,entity.id,entrysource",
                new QFilter[] {new QFilter("id", "=", list.getFocusRowPkId())});
        AdjustModel am = null;

        // No entry row matches the clicked key, which happens on total rows, so the click is
        // cancelled with a notice.
        if (rptAdjustDatas.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("合计行不支持超链接展示。", "AbstractRptAdjustQueryPlugin_15", "fi-bcm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Rows created from linkage are flagged, and the edit form then also gets the year number
        // and period id.
        boolean isLinkagePage = rptAdjustDatas[0].getInt("entrysource") == ElimRptAdjSourceTypeEnum.LINK.getValue();
        //通过公共业务流程抽取的过程。
        String sProcess = rptAdjustDatas[0].getString("process.number");
        // The process number of the clicked row decides the open type of the adjustment edit form.
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);

        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model", getModelId());
        param.setCustomParam("selectedNodeId", rptAdjustDatas[0].getString("entity.id"));
        param.setCustomParam("cslscheme", rptAdjustDatas[0].getString("entity.cslscheme.id"));
        param.setCustomParam("process", sProcess);
        param.setCustomParam("multiplecurrency", rptAdjustDatas[0].getLong("adjust.multiplecurrency"));
        param.setCustomParam("adjustdata.id", rptAdjustDatas[0].getLong("id"));
        // A failed load becomes a KDBizException through getAdjustModel. A null result falls back
        // to a default model. A model linked to a check record has that record's info added.
        am = getAdjustModel(rptAdjustDatas[0].getLong("adjust.id"));
        if (am == null) {
            am = buildDefaultAdjustModel();
        } else if (am.getCheckrecordId() != 0L) {
            setCheckrecordInfo(am);
        }
        am.put("isIncludeLinkage", isLinkagePage);
        if (isLinkagePage) {
            param.setCustomParam("yearNum",
                    MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(am.getYearId())).getNumber());
            param.setCustomParam("periodId", am.getPeriodId());
        }
        BillList billList = (BillList) getView().getControl("billlistap");
        // Gathers the distinct keys of the selected rows and looks up their distinct adjustment
        // ids. When these span more than one adjustment, the id list is passed so the edit form
        // can move between them.
        String[] selectEntryIds = billList
                .getSelectedRows().getBillListSelectedRowCollection().stream()
                .map(p -> p.getPrimaryKeyValue().toString())
                .distinct()
                .toArray(String[]::new);
        List<Long> selectPkIdList = Lists.newArrayList();
        // 选中行主键以参数方式传入
        String placeholders = String.join(",", Collections.nCopies(selectEntryIds.length, "?"));
        Object[] sqlParams = Arrays.stream(selectEntryIds).map(Long::valueOf).toArray();
        try (DataSet ds = DB.queryDataSet("", BCMConstant.DBROUTE,
                String.format("select distinct fadjustid from T_BCM_rptadjustdata where fid in (%s)", placeholders), sqlParams)) {
            ds.forEachRemaining(row -> selectPkIdList.add(row.getLong("fadjustid")));
        }
        if (selectPkIdList.size() > 1) {
            param.setCustomParam("showAdjustList", ObjectSerialUtil.toByteSerialized(selectPkIdList));
        }

        /** 最大组 **/
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
        param.setCustomParam("maxgroup", Integer.valueOf(maxgroup));
        param.setCustomParam("isLinkPage", Boolean.valueOf(isLinkagePage));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));

        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
        getView().showForm(param);

        // The edit form is already open, so the list's default hyperlink handling is cancelled.
        args.setCancel(true);

        // A failure while writing the view log is only logged, so the opened form is not affected.
        try {
            writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "AbstractRptAdjustQueryPlugin_11", "fi-bcm-formplugin", "view"),
                    new OPDescMultiLangEnumBridge("“%1$s %2$s”查看成功。", "AbstractRptAdjustQueryPlugin_111", "fi-bcm-formplugin", new String[]{am.getNumber(), am.getName()}));

        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 设置抛出的异常
     */
    @Override
    protected AdjustModel getAdjustModel(Object pkIdObj) {
        // Any throwable from loading the model is rethrown as a KDBizException with the same
        // message.
        try {
            return super.getAdjustModel(pkIdObj);
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
    }

    protected String getF7Key(String entityNumber, String dimNum) {
        // Builds a scope map key from the member tree entity and the dimension number lower-cased
        // with Locale.ENGLISH. For example, bcm_entitymembertree and ABC give
        // bcm_entitymembertree_abc.
        return entityNumber + '_' + dimNum.toLowerCase(Locale.ENGLISH);
    }
}
