package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.DataCollectCheckUtils;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.util.DataCollectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式取数执行插件
 */
public class DataCollectedNewPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataCollectedNewPlugin.class);

    private static final String treeentryentity = "treeentryentity";

    /**
     * Page-cache key for the serialized list of template ids computed by getTemplateModels;
     * release removes it so the next refresh recomputes the list from distribution data.
     */
    private static final String key_templateModelSerial = "templateModelSerial";

    /**
     * Page-cache key for the map from 'templateNumber||orgNumber' to the page-dimension member
     * text shown in the grid; it is written by cacheResult, cacheResultVirtual and the
     * member-dialog branch of closedCallBack.
     */
    private static final String key_templatePageDimMsgSerial = "templatePageDimMsgSerial";

    /**
     * Page-cache key for the serialized template dispense map; cacheResult writes it on every
     * refresh and getTemplateDispenseMap reads it back lazily.
     */
    private static final String key_templateDispenseMapSerial = "templateDipenseMapSerial";

    /**
     * Prefix of the page-cache keys holding the bill chunks; cacheResult appends the chunk index 0
     * to billIndex, and getCollectDataBillFromCache and releaseBillCache walk the same range.
     */
    private static final String key_collectDataTreeBillSerial = "collectDataTreeBillSerial";

    private static final String baritemap_dim_reflect = "baritemap_dim_reflect";

    private static final String only_weave = "1";

    /**
     * Template ids of the current request; null until getTemplateModels fills it from a fresh
     * load, after which fill2TreeEntries, expandAllRow, expandOneRow and setData use it directly.
     */
    private List<Long> templateIds;

    /**
     * Lazily loaded from the page cache by getTemplatePageDimDefaultMsgCache; entries added during
     * a request reach the page cache only when cacheResult, cacheResultVirtual or closedCallBack
     * serialize the map back.
     */
    private Map<String, String> templatePageDimDefaultMsgCache;

    /**
     * Lazily loaded by getTemplateDispenseMap from the page cache, or started empty; cacheResult
     * serializes it on each refresh.
     */
    private Map<String, Map<String, Boolean>> templateDipenseMap;
    /**
     * Page-cache key holding the selected model id as a string; afterCreateNewData stores the
     * 'modelID' custom parameter under it, and org, template and status queries read the model
     * from here rather than from the model field.
     */
    private static String modelCacheKey = "KEY_MODEL_ID";
    private static final String model = "model";
    private static final String scenario = "scenario";
    private static final String year = "year";
    private static final String period = "period";
    /**
     * Scenario, year and period: initialize makes them leaf-only single-member F7s, and a change
     * to any of them in propertyChanged leads to a refresh through propertyChangedDimUse.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(scenario, year, period);
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String ORGTYPE = "orgtype";
    private static final String SCREENLIST = "screenlist";

    private String getOperationScreen() {
        return ResManager.loadKDString("筛选", "DataCollectedNewPlugin_24", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationScreenDetails() {
        return ResManager.loadKDString("查询", "DataCollectedNewPlugin_25", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Returns the label of the by-org reset variant when isByOrg is true, otherwise the label of
     * the per-row reset.
     */
    private String getOperationReset(boolean isByOrg) {
        return isByOrg ? ResManager.loadKDString("按组织重置执行状态", "DataCollectedNewPlugin_18", "fi-bcm-formplugin", new Object[0])
                : ResManager.loadKDString("重置执行状态", "DataCollectedNewPlugin_26", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "DataCollectedNewPlugin_27", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "DataCollectedNewPlugin_28", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Registers the toolbar, grid and F7 listeners, then makes scenario, year and period leaf-only
     * single-member F7s; screenlist gets a before-F7 listener so beforeF7Select can add the
     * screening-plan permission filter.
     */
    @Override
    public void initialize() {
        super.initialize();
        addlistener();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        BasedataEdit screenlist = this.getControl(SCREENLIST);
        screenlist.addBeforeF7SelectListener(this);
    }

    private void addlistener() {
        addClickListeners("executecollect", "pagedimmember", "btn_refresh");
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        // Single and double clicks are both routed to rowClick, so a double click is treated
        // exactly like a click on the same row.
        treeentry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(final RowClickEvent evt) {
                rowClick(evt);
            }


            @Override
            public void entryRowDoubleClick(final RowClickEvent evt) {
                rowClick(evt);
            }
        });
        treeentry.addCellClickListener(this);
        // Hyperlink cells open the page-dimension member dialog for the clicked row through
        // hyperclick.
        treeentry.addHyperClickListener(linkEvent -> hyperclick(linkEvent));
    }

    /**
     * Dispatches the confirm dialogs by callback id: 'collect_comfirm' continues execution after
     * the page-dimension warning, 'confirm_one' resets statuses row by row and 'resetStatusByOrg'
     * resets them per org. Any answer other than Yes leaves everything unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        if ("collect_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            excuteCollect();
        } else if ("confirm_one".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The selection is read again at confirmation time and passed through the version
            // check; rows of orgs that aren't versioned in a versioned scenario are dropped, and
            // nothing is reset when none remain.
            int[] getSelecRows = treeEntryGrid.getSelectRows();
            String operate = ResManager.loadKDString("重置执行状态。", "DataCollectedNewPlugin_34", "fi-bcm-formplugin", new Object[0]);
            getSelecRows = checkOrgVersion(getSelecRows, operate);
            if (getSelecRows.length == 0) {
                return;
            }
            resetToUnexecuted(getSelecRows, false);
        } else if ("resetStatusByOrg".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {

            // Same flow as the per-row reset, but resetToUnexecuted is told to update every record
            // of the selected rows' orgs.
            int[] selectRows = treeEntryGrid.getSelectRows();
            String operate = ResManager.loadKDString("按组织重置执行状态。", "DataCollectedNewPlugin_35", "fi-bcm-formplugin", new Object[0]);
            selectRows = checkOrgVersion(selectRows, operate);
            if (selectRows.length == 0) {
                return;
            }
            resetToUnexecuted(selectRows, true);
        }
    }


    /**
     * The callback id picks the message and is handed back to confirmCallBack, so only
     * 'resetStatusByOrg' and 'confirm_one' lead to an actual reset.
     */
    private void resetConfirm(String confirmCallBack) {
        String msg = "resetStatusByOrg".equals(confirmCallBack) ? ResManager.loadKDString("确认将所有执行记录重置执行状态为未执行吗？", "DataCollectedNewPlugin_39", "fi-bcm-formplugin", new Object[0]) :
                ResManager.loadKDString("确认将执行中和准备执行状态的记录重置执行状态为未执行吗？", "DataCollectedNewPlugin_0", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(confirmCallBack, this));
    }

    /**
     * Last step of execution: reads the row indexes stored under 'executecollect' by
     * doExecuteCollect, optionally widens them to the template sort order, drops rows by report
     * status, and passes the org/template pairs with the current dimension filter to
     * DataCollectUtil.easyBatchExecuteDCWithClearData.
     */
    public void excuteCollect() {
        List<Integer> selecRows = new ArrayList<Integer>(16);
        //循环公式取数和拆分并发
        boolean isSort = false;
        boolean isRecollect = true;
        boolean isClearData = false;//重新取数前是否先清空页面数据
        //拆分并发下，待执行的
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        // 'reData' holds one-shot execution options; it is removed right after reading, so the
        // next execution falls back to the defaults unless it is written again.
        if (getPageCache().get("reData") != null) {
            Map<String, Object> reData = SerializationUtils.fromJsonString(getPageCache().get("reData"), Map.class);
            isSort = (Boolean) reData.get("isSort");
            isRecollect = (Boolean) reData.get("isRecollect");
            isClearData = (Boolean) reData.get("isClearData");
            getPageCache().remove("reData");
        }

        try {
            // Any failure while reading or reordering the cached rows is logged and turns into an
            // empty selection, which ends in the notification below without executing anything.
            selecRows = (List<Integer>) JSONUtils.cast(this.getPageCache().get("executecollect"), List.class);
            if (isSort) { //拆分并发下，公式排序执行
                selecRows = checkSelect(selecRows, realSelectRow, isRecollect);
            }
        } catch (Exception e) {
            log.error("io error", e);
            selecRows = new ArrayList<Integer>();
        }

        // Rows whose report is in status C or D are removed, and when not recollecting, B rows
        // that weren't part of the cached selection as well; see selectRowByReportStatus.
        selecRows = selectRowByReportStatus(selecRows, isRecollect);
        // The same 'execution in progress' notification is shown even when no row remains, and the
        // grid is refreshed so the user sees the current statuses.
        if (selecRows.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。",
                    "DataCollectedNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
            refrushByFilter();
            return;
        }

        Map<String, Long> orgmap = new HashMap<>();
        List<Long> alltmpIds = new ArrayList<Long>(selecRows.size());
        Multimap<Long, DataCollectRowModel> dataCollectRowsByOrg = HashMultimap.create();
        //组织对报表
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        List<String> opDescriotions = new ArrayList<>();
        // Only template rows (pid not 0) are executed; pid holds the org id and id the template
        // id, so an org row selected together with its templates contributes nothing by itself.
        for (int i : selecRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0L) {
                Long templateId = getModel().getEntryRowEntity(treeentryentity, i).getLong("id");
                Long orgId = getModel().getEntryRowEntity(treeentryentity, i).getLong("pid");
                String orgNum = getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber");
                // orgmap keeps one id per org number, and the HashMultimap collapses repeated
                // org/template pairs, so a pair listed twice is executed once.
                orgmap.put(orgNum, orgId);
                DataCollectRowModel dataCollectModel = new DataCollectRowModel(orgId, templateId, orgNum);
                dataCollectRowsByOrg.put(orgId, dataCollectModel);
                alltmpIds.add(templateId);
                organdtmp.put(orgId, templateId);
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                opDescriotions.add(entryRowEntity.getString("orgnumber") + " " + entryRowEntity.getString("orgname") + " " +
                        entryRowEntity.getString("tempnumber") + " " + entryRowEntity.getString("template"));
            }
        }
        // Model, scenario, year and period are read as objects because the batch call needs the
        // objects themselves as well as their ids for the record filter.
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
        // The filter narrows records to the chosen scenario, fiscal year, period and model and to
        // the selected org and template ids; it is applied inside DataCollectUtil.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", scenarioObj.getLong(ID));
        qfBuilder.add("fy", "=", fyObj.getLong(ID));
        qfBuilder.add("period", "=", periodObj.getLong(ID));
        qfBuilder.add("model", "=", modelObj.getLong(ID));
        qfBuilder.add("org.id", "in", orgmap.values());
        qfBuilder.add("template.id", "in", alltmpIds);
        DataCollectUtil.easyBatchExecuteDCWithClearData(orgmap, organdtmp, qfBuilder, modelObj, scenarioObj, fyObj, periodObj, isRecollect, isSort, isClearData, realSelectRow);

        // One operation-log entry per executed row, each prefixed with the fiscal year and period
        // numbers; they are written once the batch call has returned without an exception.
        if (opDescriotions.size() > 0) {
            String fyNum = fyObj.getString("number");
            String periodNum = periodObj.getString("number");
            opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("财年%1$s 期间%2$s 组织%3$s  数据采集执行成功。",
                    "DataCollectedNewPlugin_38", "fi-bcm-formplugin", new Object[0]), fyNum, periodNum, desc)).collect(Collectors.toList());
            OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("执行数据采集", "DataCollectedNewPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    opDescriotions, getModelId());
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。",
                "DataCollectedNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        // Refreshes the grid so the statuses set by the batch call become visible, then opens the
        // progress dialog.
        refrushByFilter();
        showProcess();
    }

    /**
     * Used for ordered execution: for each org it adds every template that sorts at or before that
     * org's furthest selected template in TemplateSortUtil order, then maps the org/template pairs
     * back to grid row indexes. Example: sort order [T1, T2, T3, T4] and org A with T3 selected
     * gives max 2, so T1, T2 and T3 of org A are executed if their rows are in the grid.
     */
    private List<Integer> checkSelect(List<Integer> selecRows, Multimap<Long, Long> realSelectRow, boolean isRecollect) {
        DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");

        List<Long> tids = new ArrayList<Long>();
        // All templates of the model take part in sorting, not just the selected ones, so
        // templates that must come earlier can be pulled in.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[]{new QFilter("model", "=", modelObj.getLong("id"))});
        doc.forEach(t1 -> tids.add(t1.getLong("id")));

        List<String> sort = TemplateSortUtil.sort(modelObj.getLong("id"), fyObj.getLong("id"), periodObj.getLong("id"), tids);

        Multimap<Long, Long> organdTmplate = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            // Org rows (pid 0) are skipped; only template rows create org-to-template entries.
            if (entryRowEntity.getLong("pid") != 0L) {
                //创建组织对公式列表的映射
                String templateId = entryRowEntity.getString("id");
                String orgId = entryRowEntity.getString("pid");
                organdTmplate.put(entryRowEntity.getLong("pid"), entryRowEntity.getLong("id"));

                // When not recollecting, the pairs chosen by the user are recorded before the list
                // is widened and are passed on to DataCollectCheckUtils.check and to the batch
                // call.
                if (!isRecollect) {
                    realSelectRow.put(Long.valueOf(orgId), Long.valueOf(templateId));
                }
            }
        }
        DataCollectCheckUtils.check(getCurModelNumber(),
                modelObj.getLong("id"),
                scenarioObj.getLong("id"),
                fyObj.getLong("id"),
                periodObj.getLong("id"), organdTmplate, isRecollect, realSelectRow);

        // An empty org/template map after the check yields no rows, which excuteCollect reports
        // with its notification.
        if (organdTmplate.isEmpty()) {
            return new ArrayList<Integer>();
        }

        // Ids are turned into strings so they can be compared with the string ids from
        // TemplateSortUtil.sort and with the string id and pid read from grid rows.
        Multimap<String, String> organdTmp = HashMultimap.create();
        for (Map.Entry<Long, Long> entry : organdTmplate.entries()) {
            organdTmp.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        Map<String, List<String>> orgtotmp = new HashMap<String, List<String>>(organdTmp.size());
        for (String org : organdTmp.keySet()) {
            int max = -1;
            List<String> ts = new ArrayList<String>(organdTmp.get(org).size());
            for (String t : organdTmp.get(org)) {
                // lastIndexOf returns -1 for a template missing from the sort list; max keeps the
                // furthest sort position among this org's selected templates.
                int last = sort.lastIndexOf(t);
                if (last > max) {
                    max = last;
                }
                ts.add(t);
            }

            if (max >= 0) {
                // subList(0, max + 1) adds every template up to and including the furthest one;
                // overlap with the selected ids does no harm because the list is only used with
                // contains.
                ts.addAll(sort.subList(0, max + 1));
            }
            orgtotmp.put(org, ts);
        }

        List<Integer> newSelect = new ArrayList<Integer>();
        // All grid rows are scanned, so only templates whose rows are currently in the grid
        // (children of expanded orgs) can be added; seq minus one serves as the row index, as in
        // handleAddOrgNode. Org rows never match because their pid is 0.
        for (DynamicObject obj : getModel().getEntryEntity(treeentryentity)) {
            String templateId = obj.getString("id");
            String orgId = obj.getString("pid");
            if (orgtotmp.get(orgId) != null && orgtotmp.get(orgId).contains(templateId)) {

                newSelect.add(obj.getInt("seq") - 1);
            }
        }
        return newSelect;
    }

    /**
     * Permission checks of the base class use the entity members of the selected rows' orgs, as
     * computed by getOrgIds.
     */
    @Override
    public Set<Long> unionPermEntityIds() {
        return getOrgIds();
    }

    /**
     * Toolbar dispatcher. If the first selected index no longer has an entry row, the grid's
     * selection state is cleared before any branch runs.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        if (treeEntryGrid.getSelectRows().length > 0) {
            if (this.getModel().getEntryRowEntity(treeentryentity, treeEntryGrid.getSelectRows()[0]) == null) {
                treeEntryGrid.clearEntryState();
            }
        }
        switch (key) {
            case "pagedimmember":
                int[] selectRows = treeEntryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataCollectedNewPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Page-dimension settings belong to template rows; when the first selected row is
                // an org row, the second selected row is used if it is a template row, which
                // covers the case where clicking an org selected the org followed by its children.
                if (this.getModel().getEntryRowEntity(treeentryentity, selectRows[0]).getLong("pid") != 0) {
                    showPageDimSetting(selectRows[0]);
                } else {
                    if (selectRows.length > 1) {
                        if (this.getModel().getEntryRowEntity(treeentryentity, selectRows[1]).getLong("pid") != 0) {
                            showPageDimSetting(selectRows[1]);
                            return;
                        }
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_refresh":
                // Refresh drops every cached bill chunk and the cached template data first, so
                // nodes and templates are rebuilt from the database.
                release();
                refrushByFilter();
                break;
            case "bar_showmerge":
                // Each toggle button switches the view and is hidden in favour of the other one
                // inside swtichOrg.
                swtichOrg(false);
                break;

            case "bar_showleaf":
                swtichOrg(true);
                break;
            // Filter chain: each check returns the surviving row indexes and shows its own tip,
            // and execution stops as soon as none remain; checkCurrency's result goes straight
            // into checkAudit.
            case "executecollect":
                if (checkFilterDims()) {
                    return;
                }
                int[] selecRows = treeEntryGrid.getSelectRows();
                if (selecRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                selecRows = checkGlBookClosing(selecRows);
                if (selecRows.length == 0) {
                    return;
                }
                selecRows = checkPeriodStatus(selecRows);
                if (selecRows.length == 0) {
                    return;
                }
                String operate = ResManager.loadKDString("公式取数。", "DataCollectedNewPlugin_33", "fi-bcm-formplugin", new Object[0]);
                selecRows = checkOrgVersion(selecRows, operate);
                if (selecRows.length == 0) {
                    return;
                }
                selecRows = checkMcStatus(selecRows);
                if (selecRows.length == 0) {
                    return;
                }
                selecRows = checkCurrency(selecRows);
                //页面维度审计线索小红点校验
                selecRows = checkAudit(selecRows);
                if (selecRows.length == 0) {
                    return;
                }

                // When an execution order is set for the selected templates' groups, the rows are
                // saved and the bcm_confirm_getdata form is opened; its close callback reads
                // 'executecollect_before' and continues with doExecuteCollect. Otherwise
                // DataCollectUtil decides whether to ask about clearing data and calls
                // doExecuteCollect through the lambda.
                if (checkIsSetOrder(selecRows)) {
                    try {
                        getPageCache().put("executecollect_before", JSONUtils.toString(selecRows));
                    } catch (IOException e) {
                        log.error("io error", e);
                    }
                    showConfirm();
                } else {
                    // The selection is copied into a final variable so the lambda can capture it.
                    int[] finalSelecRows = selecRows;
                    try {
                        getPageCache().put("executecollect_before", JSONUtils.toString(finalSelecRows));
                    } catch (IOException e) {
                        log.error("io error", e);
                    }
                    DataCollectUtil.datacollectWithConfirmClearData(this.getModelId(), this.getView(), new CloseCallBack(this, "bcm_confirm_getdata"), result -> {
                        doExecuteCollect(finalSelecRows);
                        return null;
                    });
                }
                break;
            case "collectlog":
                showDatacollectLog();
                break;
            // checkModel throws when no model is selected; the editor opens modally, and its
            // 'refresh' close callback re-caches the current plan's filters.
            case "screenplan":
                checkModel();
                FormShowParameter showParam = new FormShowParameter();
                showParam.setFormId("bcm_datacollectscreen");
                showParam.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack back = new CloseCallBack(this, "refresh");
                getModel().getEntryEntity(treeentryentity);
                Object model = getModel().getValue("model");
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("model", model);
                showParam.setCustomParams(param);
                showParam.setCloseCallBack(back);
                this.getView().showForm(showParam);
                // The operation is logged as successful as soon as the editor is opened.
                writeMultiLangLog(new OpNameMultiLangEnumBridge("筛选", "DataCollectedNewPlugin_24", "fi-bcm-formplugin", "filter")
                        , new OPDescMultiLangEnumBridge("查询成功",
                                "DataCollectedNewPlugin_44", "fi-bcm-formplugin", null));
                break;
            case "orgperiodmap":
                FormShowParameter page = new FormShowParameter();
                page.setFormId("bcm_org_period");
                page.setCustomParam("modelId", this.getModelId());
                page.setStatus(OperationStatus.EDIT);
                page.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(page);
                break;
            // Only asks for confirmation here; the reset itself runs in confirmCallBack under
            // 'confirm_one'.
            case "btn_resetstatus":
                if (checkFilterDims()) {
                    return;
                }
                int[] getSelecRows = treeEntryGrid.getSelectRows();

                if (getSelecRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetConfirm("confirm_one");

                break;
            case "bar_clear":
                clearLog();
                break;
            case "close":
                this.getView().close();
                break;
            case "baritemap_dim_reflect":
                showDimMapping();
                break;
            // Stores false under 'isNumberOrderVisable', which getUserSelectSortMethod maps to
            // number order, and swaps in the sequence-order button before refreshing.
            case "bar_numberorder":
                saveUserSelect("isNumberOrderVisable", false);
                getView().setVisible(false, "bar_numberorder");
                getView().setVisible(true, "bar_seqorder");
                refrushByFilter();
                break;
            // Stores true, which getUserSelectSortMethod maps to sequence order with the number as
            // tie-breaker.
            case "bar_seqorder":
                saveUserSelect("isNumberOrderVisable", true);
                getView().setVisible(true, "bar_numberorder");
                getView().setVisible(false, "bar_seqorder");
                refrushByFilter();
                break;
            // By-org reset asks for confirmation first; confirmCallBack then resets every record
            // of the selected rows' orgs for the current model, scenario, year and period.
            case "btn_resetstatus_org":
                if (checkFilterDims()) {
                    return;
                }
                if (treeEntryGrid.getSelectRows().length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "DataCollectedNewPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resetConfirm("resetStatusByOrg");
                break;
            case "process":
                showProcess();
                break;
            case "membermap":
                // Opens member mapping in a main-view tab; the page id combines the main page id
                // and the app id, so repeated opens use the same id.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_membermapnew");
                formShowParameter.setCustomParam("modelId", getModelId());
                formShowParameter.setStatus(OperationStatus.EDIT);
                IFormView mainPage = this.getView().getMainView();
                if (mainPage != null && mainPage.getPageId() != null) {
                    String pageId = "membermap" + mainPage.getPageId() + this.getView().getFormShowParameter().getAppId();
                    formShowParameter.setPageId(pageId);
                }
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
                this.getView().showForm(formShowParameter);
                break;
            case "dimensionmappingnew":
                // Opened the same way as member mapping, with its own page-id prefix.
                FormShowParameter mappingNewParameter = new FormShowParameter();
                mappingNewParameter.setFormId("bcm_dimensionmapping");
                mappingNewParameter.setCustomParam("modelId", getModelId());
                IFormView mainPageView = this.getView().getMainView();
                if (mainPageView != null && mainPageView.getPageId() != null) {
                    String pageId = "dimensionmappingnew" + mainPageView.getPageId() + this.getView().getFormShowParameter().getAppId();
                    mappingNewParameter.setPageId(pageId);
                }
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), mappingNewParameter);
                this.getView().showForm(mappingNewParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Throws a business exception, ending the current request, when getModelId returns 0.
     */
    private void checkModel() {
        long modelId = getModelId();
        if (modelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }

    }


    //重写多组织权限过滤接口
    private Set<Long> getOrgIds() {
        // Returns the ids of non-shared entity members of the model whose numbers match the
        // selected rows' org numbers; with no selection the result is empty and no query runs.
        HashSet<String> orgNums = new HashSet<>();
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            orgNums.add(orgNumber);
        }
        if (orgNums.size() == 0) {
            return new HashSet<>();
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qFilter.and("number", "in", orgNums);
        DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree", ID, qFilter.toArray());
        if (entitys != null) {
            return entitys.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Switches between leaf orgs and merge nodes: the stored org type drives isShowMerge, which
     * changes the org set from TemplateRangeService and limits templates to those with issavebydim
     * '0'. Screening filters and all cached bill data are cleared because they were built for the
     * other view.
     */
    private void swtichOrg(boolean isleaf) {
        // Stored before release and refresh so every call during the refresh already sees the new
        // org type.
        this.getPageCache().put(ORGTYPE, isleaf ? "leaf" : "merge");
        clearFilterCache();
        release();
        this.getView().setVisible(isleaf, "bar_showmerge");
        this.getView().setVisible(!isleaf, "bar_showleaf");
        refrushByFilter();
    }

    /**
     * A missing ORGTYPE entry counts as the leaf view.
     */
    private boolean isShowMerge() {
        return "merge".equals(this.getPageCache().get(ORGTYPE));
    }

    private void showDimMapping() {
        // The model id comes from the F7 user selection, not from the page cache; without it only
        // a tip is shown.
        String modelId = UserSelectUtil.getF7SelectId(getView(), model);
        if (modelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionmap_page");
        showParameter.setCustomParam("modelId", modelId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the progress dialog for the current model, scenario, year and period; if any of the
     * three dims is unset, only a tip is shown.
     */
    private void showProcess() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), model);
        if (modelId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "IntergrationListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (this.getModel().getValue(scenario) != null && this.getModel().getValue(year) != null && this.getModel().getValue(period) != null) {
            DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
            DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
            DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);
            Long scenarioId = scenarioObj.getLong(ID);
            Long yearId = yearObj.getLong(ID);
            Long periodId = periodObj.getLong(ID);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_datacollectprocess");
            showParameter.setCustomParam(model, LongUtil.toLong(modelId));
            showParameter.setCustomParam(scenario, scenarioId);
            showParameter.setCustomParam(year, yearId);
            showParameter.setCustomParam(period, periodId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择过滤条件。", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Reads the screening-plan lists that cacheParams stored; a missing or empty entry counts as
     * an empty list. With all four empty the plain refrushBillList runs, otherwise refreshByParam
     * applies the lists.
     */
    private void refrushByFilter() {
        List<String> numberList = new ArrayList<>(10);
        List<String> templateClassNameList = new ArrayList<>(10);//模板分组名称
        List<String> templateList = new ArrayList<>(10);
        List<String> execStatus = new ArrayList<>(5);//执行状态
        String numberListSerial = getPageCache().get("numberList");
        String templateClassNameListSerial = getPageCache().get("templateClassNameList");
        String templateListSerial = getPageCache().get("templateList");
        String execStatusSerial = getPageCache().get("execStatus");
        if (StringUtils.isNotEmpty(numberListSerial)) {
            numberList = (List<String>) deSerializedBytes(numberListSerial);
        }
        if (StringUtils.isNotEmpty(templateClassNameListSerial)) {
            templateClassNameList = (List<String>) deSerializedBytes(templateClassNameListSerial);
        }
        if (StringUtils.isNotEmpty(templateListSerial)) {
            templateList = (List<String>) deSerializedBytes(templateListSerial);
        }
        if (StringUtils.isNotEmpty(execStatusSerial)) {
            execStatus = (List<String>) deSerializedBytes(execStatusSerial);
        }
        if (numberList.size() <= 0
                && templateClassNameList.size() <= 0
                && templateList.size() <= 0
                && execStatus.size() <= 0) {
            refrushBillList();
        } else {
            refreshByParam(numberList, templateClassNameList, templateList, execStatus);
        }
    }

    /**
     * Clears the screening-plan field between beginInit and endInit and pushes it to the client
     * with updateView, then removes every list that cacheParams writes.
     */
    private void clearFilterCache() {
        this.getModel().beginInit();
        this.getModel().setValue(SCREENLIST, null);
        this.getModel().endInit();
        this.getView().updateView(SCREENLIST);
        this.getPageCache().remove("numberList");
        this.getPageCache().remove("orgIdList");
        this.getPageCache().remove("templateClassNameList");
        this.getPageCache().remove("templateClassIdList");
        this.getPageCache().remove("templateList");
        this.getPageCache().remove("templateIdList");
        this.getPageCache().remove("execStatus");
    }

    /**
     * Deletes the formula-log records in bcm_datacollectlog for the current model, scenario, year
     * and period, further limited by the no-permission member filter, and reports how many were
     * deleted.
     */
    private void clearLog() {

        Long modelId = getModelId();
        if (checkFilterDims()) {
            return;
        }
        DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue(scenario);
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);
        Long scenarioId = scenarioObj.getLong(ID);
        Long yearId = yearObj.getLong(ID);
        Long periodId = periodObj.getLong(ID);

        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter(scenario, "=", scenarioId));
        filter.and(new QFilter("fy", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("logtype", "=", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType()));

        // Both filters apply together, so records of members the user has no permission for are
        // kept.
        int sum = DeleteServiceHelper.delete("bcm_datacollectlog", new QFilter[]{filter, PermClassEntityHelper.getNoPermMemberFilter(getModelId())});

        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功，共%s条。", "DataCollectedNewPlugin_6", "fi-bcm-formplugin", new Object[0]), sum));
        String yearName = yearObj.getString("name");
        String periodName = periodObj.getString("name");
        String scenarioName = scenarioObj.getString("name");
        writeMultiLangLog(new OpNameMultiLangEnumBridge("清除日志", "OpItemEnum_108", "fi-bcm-common", "Clear logs")
                , new OPDescMultiLangEnumBridge("%s清除成功", "DataCollectedNewPlugin_45",
                "fi-bcm-formplugin", new String[]{scenarioName + " " + yearName + periodName + " "}));

    }


    /**
     * Returns true, after showing a tip, when scenario, year or period is unset; callers treat
     * true as 'stop'.
     */
    private boolean checkFilterDims() {
        if (this.getModel().getValue(scenario) == null || this.getModel().getValue(year) == null || this.getModel().getValue(period) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择过滤条件。", "IntergrationListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 校验组织对应期间是否关闭
     *
     * @param selecRows panel选择行
     * @return 处理后的panel选择行
     */
    private int[] checkPeriodStatus(final int[] selecRows) {
        // Runs only when model parameter CM012 is on. Orgs whose data period isn't open for the
        // current scenario, year and period lose all their selected rows, and their names are
        // listed in a tip.
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        if (isEnable) {
            // Maps each org number to every selected row of that org, so a single removeAll drops
            // all of them.
            HashMultimap<String, Integer> org2select = HashMultimap.create();
            Map<String, String> orgNumberMap = new HashMap<String, String>(16);
            for (int i : selecRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                String orgNumber = entryRowEntity.getString("orgnumber");
                String orgName = entryRowEntity.getString("orgname");
                orgNumberMap.put(orgNumber, orgName);
                org2select.put(orgNumber, i);
            }
            // orgNumbers is the live key set of orgNumberMap, so removeAll below also removes the
            // open orgs from the map; the closed ones stay, which is why their names can still be
            // looked up.
            Set<String> orgNumbers = orgNumberMap.keySet();
            long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            long scenarioid = ((DynamicObject) this.getModel().getValue(scenario)).getLong("id");
            long yearid = ((DynamicObject) this.getModel().getValue(year)).getLong("id");
            long periodid = ((DynamicObject) this.getModel().getValue(period)).getLong("id");
            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelid, orgNumbers, scenarioid, yearid, periodid, "datastatus");
            orgNumbers.removeAll(periodOpenOrgSet);
            List<String> orgName = new ArrayList<>(16);
            if (orgNumbers.size() > 0) {
                for (String orgNumber : orgNumbers) {
                    orgName.add(orgNumberMap.get(orgNumber));
                    org2select.removeAll(orgNumber);
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s数据期间已关闭或未开启，已跳过执行公式取数。", "DataCollectedNewPlugin_7", "fi-bcm-formplugin", new Object[0]),
                        String.join(",", orgName)));
                // The surviving indexes come from a hash multimap, so their order may differ from
                // the input order.
                return org2select.values().stream().mapToInt(Integer::valueOf).toArray();
            }
        }
        return selecRows;
    }

    /**
     * Builds filters for records of the given model, orgs, scenario, year and period whose status
     * field equals 'A'.
     */
    private QFilter[] getQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, Long period, String statusField) {
        QFilter qfModel = new QFilter("model", "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter("scenario", "=", scenario);
        QFilter qfYear = new QFilter("year", "=", year);
        QFilter qfPeriod = new QFilter("period", "=", period);
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus};
    }

    /**
     * Caches id and number of scenario, year and period in ThreadCache under a fixed key, so
     * repeated getF7Id and getF7Num calls in one thread reuse the first read; an unset field is
     * absent from the map.
     */
    private Map<String, Pair<Long, String>> getCommonF7Dims() {

        return (Map<String, Pair<Long, String>>) ThreadCache.get("getCommonF7Dims", () -> {
            Map<String, Pair<Long, String>> map = new HashMap<String, Pair<Long, String>>(16);
            for (String dim : Arrays.asList(scenario, year, period)) {
                DynamicObject value = (DynamicObject) this.getModel().getValue(dim);
                if (value != null) {
                    map.put(dim, Pair.onePair(value.getLong(ID), value.getString(NUMBER)));
                }
            }
            return map;
        });

    }

    /**
     * Returns 0 when the dimension isn't in the cached map.
     */
    private long getF7Id(String key) {
        Map<String, Pair<Long, String>> f7Dims = getCommonF7Dims();
        Pair<Long, String> pair = f7Dims.get(key);
        long id = 0L;
        if (pair != null) {
            id = pair.p1;
        }
        return id;
    }

    /**
     * Returns an empty string when the dimension isn't in the cached map.
     */
    private String getF7Num(String key) {
        Map<String, Pair<Long, String>> f7Dims = getCommonF7Dims();
        Pair<Long, String> pair = f7Dims.get(key);
        String number = "";
        if (pair != null) {
            number = pair.p2;
        }
        return number;

    }

    /**
     * Sets fcollectstatus to '1' in t_bcm_datacollect, the code fillExecuteStatus shows as not
     * executed. Per-row mode takes only rows in executing or ready status that carry a datacollect
     * id; by-org mode updates every record of the selected orgs for the current model, scenario,
     * year and period. Rows are written in batches of 10000.
     */
    private void resetToUnexecuted(final int[] selecRows, boolean isByOrg) {
        long modelId = getModelId();
        long scenarioId = getF7Id(scenario);
        long yearId = getF7Id(year);
        long periodId = getF7Id(period);
        DynamicObjectCollection docLog = new DynamicObjectCollection();
        Map<String, Long> orgMap = new HashMap<>(10);
        // Org ids for by-org mode are looked up by org number in the permitted org set.
        DynamicObjectCollection orgs = getHavePermOrgSet();
        if (orgs != null) {
            orgs.forEach(e -> {
                String number = e.getString(NUMBER);
                long id = e.getLong(ID);
                orgMap.put(number, id);
            });
        }
        // Extra conditions used only in by-org mode; per-row mode filters on record ids alone.
        String commonFilter = " and fmodelid = " + modelId + " and fscenarioid = " + scenarioId + " and fyearid = " + yearId
                + " and fperiodid = " + periodId;
        StringBuilder filter = new StringBuilder();
        int accout = 0;
        Set<Long> orgIds = new HashSet<>(16);
        Set<String> datacollectIds = new HashSet<>(16);
        String excuting = DataCollectRecordEnum.EXCUTING.getValue();
        String ready = DataCollectRecordEnum.READY.getValue();
        for (int i : selecRows) {
            // accout counts accepted rows; at 10000 the batch is written and updateDatacollect
            // returns 0, which restarts the count. The call after the loop writes whatever is
            // left.
            if (accout < 10000) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
                String orgNumber = entryRowEntity.getString("orgnumber");
                if (isByOrg) {
                    orgIds.add(orgMap.get(orgNumber));
                } else {
                    // Rows in any status other than executing or ready are skipped in per-row mode
                    // and don't count toward the batch.
                    if (!excuting.equals(entryRowEntity.getString("executestatus")) &&
                            !ready.equals(entryRowEntity.getString("executestatus"))) {
                        continue;
                    }
                    String datacollectId = entryRowEntity.getString("datacollectid");
                    if (StringUtils.isEmpty(datacollectId)) {
                        continue;
                    }
                    datacollectIds.add(datacollectId);
                }
                // Only template rows (non-empty template number) are kept for the per-row
                // operation log.
                if (StringUtils.isNotEmpty(entryRowEntity.getString("tempnumber"))) {
                    docLog.add(entryRowEntity);
                }
                accout++;
                if (accout >= 10000) {
                    accout = updateDatacollect(commonFilter, filter, docLog, orgIds, datacollectIds);
                    filter.setLength(0);
                }
            }
        }
        updateDatacollect(commonFilter, filter, docLog, orgIds, datacollectIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作完成", "DataCollectedNewPlugin_37", "fi-bcm-formplugin", new Object[0]));
        refrushByFilter();
    }

    /**
     * Builds the WHERE condition from the collected ids: an fid list in per-row mode, or an forgid
     * list plus the model, scenario, year and period conditions in by-org mode; with both sets
     * empty nothing runs. The outcome is logged before any exception is rethrown, and the sets are
     * cleared for the next batch.
     */
    private int updateDatacollect(String commonFilter, StringBuilder filter, DynamicObjectCollection docLog,
                                  Set<Long> orgIds, Set<String> datacollectIds) {
        String condition = "";
        // An empty org set means per-row mode, since by-org mode adds an org for every accepted
        // row.
        if (orgIds.size() == 0) {
            if (datacollectIds.size() == 0) {
                return 0;
            }
            condition = filter.append("fid in (").append(String.join(",", datacollectIds)).append(")").toString();
        } else {
            Set<String> ids = orgIds.stream().map(Object::toString).collect(Collectors.toSet());
            condition = filter.append("forgid in (").append(String.join(",", ids)).append(")")
                    .append(commonFilter).toString();
        }
        try {
            DB.execute(new DBRoute("bcm"), "update t_bcm_datacollect set fcollectstatus='1' where " + condition);
            writeResetOpLogByOrg(docLog, true, orgIds);
        } catch (Throwable e) {
            writeResetOpLogByOrg(docLog, false, orgIds);
            throw e;
        }
        docLog.clear();
        datacollectIds.clear();
        orgIds.clear();
        return 0;
    }

    /**
     * In by-org mode the log entries come from the cached bill: for each org node (empty template
     * number) listed in orgIds, one entry per child whose status isn't 'not executed'. Handled
     * orgs are removed from orgIds, and the loop ends once none remain. In per-row mode every
     * collected grid row is logged.
     */
    private void writeResetOpLogByOrg(final DynamicObjectCollection docLog, boolean isSuccess, Set<Long> orgIds) {
        String status = isSuccess ? getOperationStatusSuccess() : getOperationStatusFail();
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (CollectDataTreeNode e : getCollectDataBillFromCache().nodes) {
                if (!StringUtils.isEmpty(e.templateNum) || !orgIds.contains(LongUtil.toLong(e.orgId))) {
                    continue;
                }
                if (!e.children.isEmpty()) {
                    orgIds.remove(LongUtil.toLong(e.orgId));
                    e.children.forEach(c -> {
                        if (!c.executeStatus.equals(DataCollectRecordEnum.TOEXCUTE.value)) {
                            writeSingleResetOpLog(c, status);
                        }
                    });
                }
                if (orgIds.isEmpty()) {
                    return;
                }
            }
        } else {
            docLog.forEach(e -> writeSingleResetOpLog(e, status));
        }
    }

    /**
     * Accepts a grid row or a cached tree node; any other object is ignored. The description joins
     * the scenario, year and period numbers with the org and template fields and the outcome
     * label.
     */
    private void writeSingleResetOpLog(final Object o, final String status) {
        String details = ResManager.loadKDString("重置取数执行状态", "DataCollectedNewPlugin_29", "fi-bcm-formplugin", new Object[0]);
        String orgNum = "";
        String orgName = "";
        String tempNumber = "";
        String templateName = "";
        boolean isByOrg = true;
        if (o instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) o;
            orgNum = dy.getString("orgnumber");
            orgName = dy.getLocaleString("orgname").getLocaleValue();
            tempNumber = dy.getString("tempNumber");
            templateName = dy.getString("template");
            isByOrg = false;
        } else if (o instanceof CollectDataTreeNode) {
            final CollectDataTreeNode node = (CollectDataTreeNode) o;
            orgNum = node.orgNum;
            orgName = node.orgName;
            tempNumber = node.templateNum;
            templateName = node.templateName;
        } else {
            return;
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("重置执行状态",
                        "DataCollectedNewPlugin_26", "fi-bcm-formplugin", "Reset status"),
                OPDescMultiLangEnumBridge.genUnTransBridge(getF7Num(scenario) + " " + getF7Num(year) + " " + getF7Num(period) + " " + orgNum + " " + orgName + " "
                        + tempNumber + " " + templateName + " " + details + status));
    }

    /**
     * Drops orgs for which ExchangeQueryHelper.queryOrgRate returns true as the pair's first
     * value, limited to the orgs that DefaultPageDimSettingUtil.getOrgIdAndNotEc returns for the
     * selected templates; all rows of such an org are removed and the org names are listed in a
     * tip.
     */
    private int[] checkCurrency(final int[] selecRows) {
        String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString("number");
        Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong(ID);
        Long yearId = ((DynamicObject) this.getModel().getValue("year")).getLong(ID);
        Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong(ID);

        Map<Long, Pair<String, String>> orgIdAndNameMap = new HashMap<Long, Pair<String, String>>(16);
        Map<Long, String> templateIdAndName = new HashMap<Long, String>(16);
        HashMultimap<String, Integer> org2select = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            templateIdAndName.put(entryRowEntity.getLong(ID), entryRowEntity.getString("template"));
            String orgNumber = entryRowEntity.getString("orgnumber");
            // Every selected row, org rows included, resolves its org through the member cache by
            // number; the id keys the name/number pair used for the tip and for removing the org's
            // rows.
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIdAndNameMap.put(orgId, Pair.onePair(orgName, orgNumber));
            org2select.put(orgNumber, i);
        }
        Map<Long, Set<Long>> orgAndTemplates = DefaultPageDimSettingUtil.getOrgIdAndNotEc(modelNum, orgIdAndNameMap.keySet(), templateIdAndName.keySet());
        List<String> orgNameList = new ArrayList<>(16);
        Long modelId = getModelId();
        HashSet<SimpleVo> orgs = new HashSet<>(orgAndTemplates.size());
        for (Long orgId : orgAndTemplates.keySet()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            orgs.add(SimpleVo.newOne(orgNode));
        }
        // Rates are queried for the current model, scenario, year and period only for the orgs
        // returned above.
        Map<Long, Pair<Boolean, Long>> dataMap = ExchangeQueryHelper.queryOrgRate(modelId, scenarioId, yearId, periodId, orgs);
        dataMap.forEach((k, v) -> {
            if (v.p1) {
                orgNameList.add(orgIdAndNameMap.get(k).p1);
                org2select.removeAll(orgIdAndNameMap.get(k).p2);
            }
        });
        if (orgNameList.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s组织折算币无法执行公式取数，已跳过执行。", "DataCollectedNewPlugin_46", "fi-bcm-formplugin", new Object[0]),
                    orgNameList.stream().collect(Collectors.joining(","))));
            return org2select.values().stream().mapToInt(Integer::valueOf).toArray();
        }
        return selecRows;
    }

    /**
     * Only rows of templates saved by dimension take part. For each such template it records
     * whether the audit-trail dimension is a page dimension or a page property, then asks
     * DefaultPageDimSettingUtil.checkAudit for the failing org/template pairs; their row indexes
     * come from the org-by-template table.
     */
    private int[] checkAudit(final int[] selecRows) {
        String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString("number");
        Map<Long, Pair<String, String>> orgIdAndNameMap = new HashMap<Long, Pair<String, String>>(16);
        Map<Long, String> templateIdAndName = new HashMap<Long, String>(16);
        HashBasedTable<Long, Long, Integer> table = HashBasedTable.create();
        HashMultimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        Map<Long, Object> templatIdAndAtPage = new HashMap<Long, Object>(16);
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            // Org rows carry isgroupnode, which fill2TreeEntries sets after building the grid, and
            // are left out.
            if (entryRowEntity.getBoolean("isgroupnode")) {
                //把分组模板剔除
                continue;
            }
            long templateId = entryRowEntity.getLong(ID);

            TemplateModel t = ModelDataProvider.getTemplateModel(templateId);
            if (!t.isSaveByDim()) {
                continue;
            }
            templateIdAndName.put(templateId, entryRowEntity.getString("template"));
            String orgNumber = entryRowEntity.getString("orgnumber");
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIdAndNameMap.put(orgId, Pair.onePair(orgName, orgNumber));
            // The table remembers the grid row of each org/template pair so a failing pair can be
            // mapped back to its row.
            table.put(orgId, templateId, i);
            dataCollectRowsByOrg.put(orgId, templateId);
            //考虑页面维度
            //查询每个模板中有没有审计线索维度
            for (PageDimensionEntry pDimEntry : t.getPageDimensionEntries()) {
                String dimNum = pDimEntry.getDimension().getNumber();
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
                    templatIdAndAtPage.put(templateId, pDimEntry);
                }
            }
            // When both a page dimension and a page property use the audit-trail dimension, the
            // page-property entry is the one kept.
            for (PageDimPropEntry pDimEntry : t.getPagePropEntries()) {
                String dimNum = pDimEntry.getDimension().getNumber();
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
                    templatIdAndAtPage.put(templateId, pDimEntry);
                }
            }
        }
        //获取组织对应不满足规则的模板
        HashMultimap<Long, Long> orgAndTemplates = DefaultPageDimSettingUtil.checkAudit(modelNum, dataCollectRowsByOrg, templatIdAndAtPage);
        StringBuilder sb = new StringBuilder();
        // Org/template pairs returned by DefaultPageDimSettingUtil.checkAudit are removed, and the
        // other selected rows are returned.
        if (!orgAndTemplates.isEmpty()) {
            //提示错误消息弹框
            Set<Integer> removedRows = new HashSet<>(16);
            for (Long orgId : orgAndTemplates.keySet()) {
                Set<Long> templateIds = orgAndTemplates.get(orgId);
                String names = templateIds.stream().map(e -> templateIdAndName.get(e)).collect(Collectors.joining(","));
                sb.append(String.format(ResManager.loadKDString("组织: “%1$s” 模板 : “%2$s”",
                        "DataCollectCheckUtils_8", "fi-bcm-formplugin", new Object[0]), orgIdAndNameMap.get(orgId).p1, names));
                for (Long templateId : templateIds) {
                    // table.remove returns the stored row index of the failing pair, which is then
                    // excluded from the result.
                    removedRows.add(table.remove(orgId, templateId));
                }
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的页面维审计线索成员设置不满足取数条件，已跳过执行。",
                    "DataCollectedNewPlugin_47", "fi-bcm-formplugin", new Object[0]), sb));
            // Unlike the hash-multimap based checks, this filter keeps the original row order.
            return Arrays.stream(selecRows).filter(r -> !removedRows.contains(r)).toArray();
        } else {
            return selecRows;
        }
    }


    /**
     * Applies only in scenarios that MergeControlHelper.isQuoteScene reports as versioned;
     * elsewhere the rows pass unchanged. Orgs missing from the versioned-org set lose all their
     * rows and are named in a tip together with the operation text.
     */
    private int[] checkOrgVersion(int[] selecRows, String operate) {
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong(ID);
        Long scenarioId = ((DynamicObject) this.getModel().getValue(scenario)).getLong(ID);
        Long yearId = ((DynamicObject) this.getModel().getValue(year)).getLong(ID);
        Long periodId = ((DynamicObject) this.getModel().getValue(period)).getLong(ID);
        if (!MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            return selecRows;
        }
        HashMultimap<String, Integer> org2select = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            org2select.put(orgNumber, i);
        }
        Set<String> versionOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
        List<String> cantOrgs = new ArrayList<>();
        // Org numbers are copied into a list because removeAll changes the multimap's key set
        // during the loop.
        List<String> orgs = new ArrayList<>(org2select.keySet());
        for (String org : orgs) {
            if (!versionOrgs.contains(org)) {
                org2select.removeAll(org);
                cantOrgs.add(org);
            }
        }
        if (cantOrgs.size() > 0) {
            Collection<Integer> values = org2select.values();
            Integer[] i = values.toArray(new Integer[0]);
            selecRows = Arrays.stream(i).mapToInt(Integer::valueOf).toArray();
            this.getView().showTipNotification(String.format(ResManager.loadKDString("版本化情景下，未执行版本化的%1$s组织，不能执行%2$s。", "DataCollectedNewPlugin_41", "fi-bcm-formplugin", new Object[0]),
                    String.join(",", cantOrgs), operate));

        }
        return selecRows;
    }


    // 获取组织的当前状态
    private int[] checkMcStatus(final int[] selecRows) {
        // Drops every org whose McStatus flow reports submitted, removing all its selected rows,
        // and lists the org names in a tip.
        String modelid = ((DynamicObject) this.getModel().getValue("model")).getString(ID);
        String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString("number");
        String scenarioid = ((DynamicObject) this.getModel().getValue(scenario)).getString(ID);
        String yearid = ((DynamicObject) this.getModel().getValue(year)).getString(ID);
        String periodid = ((DynamicObject) this.getModel().getValue(period)).getString(ID);
        Set<Long> orgIds = new HashSet<Long>(16);

        Map<Long, Pair<String, String>> orgMap = new HashMap<Long, Pair<String, String>>(16);
        HashMultimap<String, Integer> org2select = HashMultimap.create();
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            Long orgId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNumber).getId();
            String orgName = entryRowEntity.getString("orgname");
            orgIds.add(orgId);
            orgMap.put(orgId, Pair.onePair(orgName, orgNumber));
            org2select.put(orgNumber, i);
        }
        // Statuses are fetched for all selected orgs at once, using string ids for model,
        // scenario, year and period.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scenarioid, yearid, periodid);
        List<String> orgNameList = new ArrayList<>(16);
        for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
            if (entry.getValue().getFlow().isSubmit()) {
                orgNameList.add(orgMap.get(entry.getKey()).p1);
                org2select.removeAll(orgMap.get(entry.getKey()).p2);
            }
        }
        if (orgNameList.size() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s组织已经提交或者归档，不允许进行公式取数。",
                    "DataCollectedNewPlugin_8", "fi-bcm-formplugin", new Object[0]), String.join(",", orgNameList)));
            return org2select.values().stream().mapToInt(Integer::valueOf).toArray();
        } else {
            return selecRows;
        }
    }


    /**
     * 校验选中组织总账是否结账
     *
     * @param selecRows 当前选择行
     * @return 返回处理后的行
     */
    public int[] checkGlBookClosing(int[] selecRows) {
        // Runs only when CM042 is on for the model and scenario and the period is monthly, judged
        // by a year number starting 'FY' and a period number starting 'M_M'. Each org maps through
        // DataCollectUtils.getDimMemMapByNum to an associated member, orgs excluded by the CM042
        // settings are left out, and the associated members go to the ledger closing check. Rows
        // of orgs whose ledger isn't closed are dropped, except rows whose template doesn't
        // require the closing check.
        long modelId = getModelId();
        String scenario = ((DynamicObject) this.getModel().getValue("scenario")).getString(NUMBER);
        long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong(ID);
        String year = ((DynamicObject) this.getModel().getValue("year")).getString(NUMBER);
        String period = ((DynamicObject) this.getModel().getValue("period")).getString(NUMBER);
        boolean beforeClosingConfig = ConfigServiceHelper.getCM042(modelId, scenarioId);
        boolean isMonth = (year != null && year.startsWith("FY")) && (period != null && period.startsWith("M_M"));
        if (beforeClosingConfig && isMonth) {
            Set<Integer> templateWithOutCloseGlIndex = new HashSet<>(16);
            HashMultimap<String, Integer> orgNumber2select = getOrg2SelectNumber(selecRows, templateWithOutCloseGlIndex);
            Set<String> orgs = orgNumber2select.keySet();

            List<String> cantOrgNums = new ArrayList<>(16);

            Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(modelId, orgs, "Entity");

            Set<String> exceptOrgs4CM042 = ConfigServiceHelper.getExceptOrgs4CM042(modelId);

            // Several orgs may share one associated member, so the multimap maps each member back
            // to all its org numbers.
            HashMultimap<String, String> asstmember2bcms = HashMultimap.create();
            dimMemMapByNum.forEach((k, v) -> {
                if (!exceptOrgs4CM042.contains(k)) {
                    asstmember2bcms.put(v, k);
                }
            });

            // A failing ledger call doesn't block execution: the tip shows the error text and
            // every row passes.
            try {
                cantOrgNums = DataCollectCheckUtils.filterGlBookClosingOrg(modelId, scenario, year, period, asstmember2bcms.keys());

            } catch (Exception e) {
                String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("总账接口异常，跳过结账校验：%s。", "DataCollectedNewPlugin_42", "fi-bcm-formplugin", new Object[0]), mes));
                return selecRows;
            }

            List<String> needTipOrgs = new ArrayList<>(16);
            needTipOrgs.addAll(cantOrgNums);
            // Example: org O1 has rows 3 and 4, and row 4's template doesn't need the closing
            // check; when O1's member is reported, removeAll drops both rows, row 4 is put back,
            // and the member is taken out of the tip list.
            for (String cantOrgNum : cantOrgNums) {
                if (asstmember2bcms.containsKey(cantOrgNum)) {
                    Set<String> orgNums = asstmember2bcms.get(cantOrgNum);
                    for (String org : orgNums) {
                        Set<Integer> selects = orgNumber2select.removeAll(org);
                        if (!CollectionUtil.isEmpty(selects)) {
                            for (Integer select : selects) {
                                if (templateWithOutCloseGlIndex.contains(select)) {
                                    orgNumber2select.put(org, select);
                                    if (needTipOrgs.contains(cantOrgNum)) {
                                        needTipOrgs.remove(cantOrgNum);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!needTipOrgs.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s总账未结账, 不执行取数。",
                        "DataCollectedNewPlugin_43", "fi-bcm-formplugin", new Object[0]), String.join(",", needTipOrgs)));
            }
            // The surviving indexes come from a hash multimap, so their order may differ from the
            // input order.
            Collection<Integer> values = orgNumber2select.values();
            Integer[] i = values.toArray(new Integer[0]);
            selecRows = Arrays.stream(i).mapToInt(Integer::valueOf).toArray();
            return selecRows;
        } else {
            return selecRows;
        }
    }

    /**
     * Maps each org number to all its selected rows and fills templateWithOutCloseGlIndex with
     * rows whose template has isGlBookClosing false. Each template model is loaded once; later
     * rows with the same template reuse the first answer through templateIdWithOutClose. Org rows
     * are mapped but never marked.
     */
    private HashMultimap<String, Integer> getOrg2SelectNumber(int[] selecRows, Set<Integer> templateWithOutCloseGlIndex) {
        HashMultimap<String, Integer> org2select = HashMultimap.create();

        //保存模板是不是还需要结账校验
        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> templateIdWithOutClose = new HashSet<>(16);
        for (int i : selecRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(treeentryentity, i);
            String orgNumber = entryRowEntity.getString("orgnumber");
            long pid = entryRowEntity.getLong("pid");
            if (pid != 0L) {
                long tid = entryRowEntity.getLong(ID);
                if (templateIds.add(tid)) {
                    TemplateModel tm = TemplateUtil.getTemplateModel(tid);
                    if (!tm.isGlBookClosing()) {
                        templateWithOutCloseGlIndex.add(i);
                        templateIdWithOutClose.add(tid);
                    }
                } else if (templateIdWithOutClose.contains(tid)) {
                    templateWithOutCloseGlIndex.add(i);
                }
            }
            org2select.put(orgNumber, i);
        }
        return org2select;
    }


    /**
     * Opens the bcm_confirm_getdata form modally; closedCallBack continues with the rows saved
     * under 'executecollect_before'.
     */
    private void showConfirm() {
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("model", this.getModelId());
        param.setFormId("bcm_confirm_getdata");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("操作确认","DataCollectedNewPlugin_9","fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_getdata"));
        this.getView().showForm(param);
    }

    /**
     * Keeps the rows accepted by checkCollect and stores them under 'executecollect' for
     * excuteCollect, then either runs at once or first asks whether to skip templates with
     * incomplete page dimensions; the answer arrives in confirmCallBack as 'collect_comfirm'.
     */
    private void doExecuteCollect(int[] selecRows) {
        List<Integer> selectRow = new ArrayList<>();
        String messge = checkCollect(selecRows, selectRow);
        try {
            // The rows must be stored before showConfirm, because the confirmation is handled in a
            // later callback that reads them from the page cache.
            getPageCache().put("executecollect", JSONUtils.toString(selectRow));
            if (StringUtils.isNotEmpty(messge)) {
                this.getView().showConfirm(messge, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("collect_comfirm", this));
            } else {
                excuteCollect();
            }

        } catch (IOException e) {
            log.error("io error", e);
        }
    }

    // 判断是否数据采集顺序
    private boolean checkIsSetOrder(int[] selecRows) {
        // Returns true when any bcm_datacollectorder record exists for the cached model and the
        // groups of the selected templates.
        List<Long> selectTempIds = new ArrayList<>(10);
        for (int i : selecRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i).getLong("pid") != 0L) {
                Long templateId = getModel().getEntryRowEntity(treeentryentity, i).getLong(ID);
                selectTempIds.add(templateId);
            }
        }

        // 根据选中的模板ID获取模板所属组
        Set<Long> groupIds = getGroupIds(selectTempIds);

        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(getPageCache().get(modelCacheKey)));
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_datacollectorder", "id,setorder", new QFilter[]{modelQFilter, groupQFilter}, null);

        return queryResult.size() > 0;
    }

    /**
     * Reads the group of each selected template of the cached model; duplicate groups collapse in
     * the set.
     */
    private Set<Long> getGroupIds(List<Long> selectTempIds) {
        QFilter modelQFilter = new QFilter("model", "=", ConvertUtil.convertStrToLong(getPageCache().get(modelCacheKey)));
        QFilter idQFilters = new QFilter(ID, "in", selectTempIds);
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,
                new QFilter[]{modelQFilter, idQFilters}, null);

        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }

    /**
     * Passes the org and template numbers of the selected rows to the log list through its custom
     * parameters.
     */
    private void delWhileFilterData(Map<String, Object> fmap) {
        TreeEntryGrid teg = this.getControl(treeentryentity);
        int[] sRows = teg.getSelectRows();
        Set<String> orgNumbers = new HashSet<>();
        Set<String> temNumbers = new HashSet<>();
        for (int i : sRows) {
            if (getModel().getEntryRowEntity(treeentryentity, i) != null) {
                orgNumbers.add(getModel().getEntryRowEntity(treeentryentity, i).getString("orgnumber"));
                temNumbers.add(getModel().getEntryRowEntity(treeentryentity, i).getString("tempnumber"));
            }
        }
        fmap.put("orgNumbers", orgNumbers);
        fmap.put("temNumbers", temNumbers);
    }

    /**
     * If the log list is already open under its page id, its parameters and fields are updated and
     * it is activated; otherwise it is opened as a new tab from the parent view. With no parent
     * view the method returns before opening anything and before logging.
     */
    private void showDatacollectLog() {
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue(year);
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue(period);
        DynamicObject sceneObj = (DynamicObject) this.getModel().getValue(scenario);
        IFormView mainPageView = this.getView().getMainView();
        IFormView childView = null;
        String pageId;
        if (mainPageView != null) {
            // The page id is built from the main page id and the app id so an open log list can be
            // found again by getView.
            pageId = "datacollectlog" + mainPageView.getPageId() + this.getView().getFormShowParameter().getAppId();
            childView = mainPageView.getView(pageId);
        } else {
            pageId = "datacollectlog" + this.getView().getFormShowParameter().getAppId();
        }

        if (childView != null) {
            childView.activate();
            childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", getPageCache().get(modelCacheKey));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong(ID));
            childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong(ID));
            childView.getModel().setValue(model, Long.valueOf(getPageCache().get(modelCacheKey)));
            childView.getModel().setValue(scenario, sceneObj == null ? null : sceneObj.getLong(ID));
            childView.getModel().setValue(year, yearObj == null ? null : yearObj.getLong(ID));
            childView.getModel().setValue(period, periodObj == null ? null : periodObj.getLong(ID));
            this.getView().sendFormAction(childView);
        } else {
            ListShowParameter parameter = new ListShowParameter();

            //删除无权限数据
            Map<String, Object> fmap = new HashMap<>();
            delWhileFilterData(fmap);
            parameter.getCustomParams().putAll(fmap);

            parameter.setCustomParam("KEY_MODEL_ID", getPageCache().get(modelCacheKey));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong(ID));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong(ID));
            parameter.setBillFormId("bcm_datacollectlog");
            parameter.setPageId(pageId);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            IFormView appPageView = this.getView().getParentView();
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), appPageView, parameter);
            if (appPageView == null) {
                return;
            }
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("查看采集日志", "DataCollectedNewPlugin_10", "fi-bcm-formplugin", "View logs")
                , new OPDescMultiLangEnumBridge("查看采集日志", "DataCollectedNewPlugin_10",
                "fi-bcm-formplugin", null));
    }

    /**
     * The model id is cached, or restored from the last user selection, before stale records are
     * cleaned up and the list is built. ORGTYPE is stored last; until then isShowMerge finds no
     * value and already behaves as the leaf view.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if (!validator()) {
            return;
        }
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelID");
        // A non-empty 'modelID' other than '0' becomes the cached model and is saved as the user's
        // selection.
        if (!StringUtils.isEmpty(modelId) && !modelId.equals("0")) {
            getPageCache().put(modelCacheKey, modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        } else {
            // Without a usable 'modelID' parameter, model and the three dims are taken from the
            // user's last selection.
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
        }
        autoCleanupStaleProgressRecords(getModelId());
        refrushBillList();
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "isShowResetButton")) {
            this.getView().setVisible(false, "btn_resetstatus");
        }
        this.getView().setVisible(false, "bar_showleaf");
        this.getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
        this.getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");
        getPageCache().put(ORGTYPE, "leaf");
    }

    /**
     * Marks executing or ready records of the model as executed when they started more than 24
     * hours ago; records without a start time stay unchanged, and modifydate is set only when
     * empty. Example: a ready record started 25 hours ago is saved as executed.
     */
    protected void autoCleanupStaleProgressRecords(Long modelId) {
        if (modelId == null || modelId <= 0) {
            return;
        }
        QFilter pendingFilter = new QFilter("model", "=", modelId);
        pendingFilter.and("collectstatus", "in",
                Arrays.asList(DataCollectRecordEnum.EXCUTING.index,
                        DataCollectRecordEnum.READY.index));

        DynamicObject[] runningCollects = BusinessDataServiceHelper.load(
                "bcm_datacollect",
                "id, starttime,collectstatus,modifydate",
                pendingFilter.toArray()
        );

        if (runningCollects == null || runningCollects.length == 0) {
            return;
        }
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
        final long TIMEOUT_MILLIS = 24 * 60 * 60 * 1000L;
        Date timeoutBefore = new Date(System.currentTimeMillis() - TIMEOUT_MILLIS);
        List<DynamicObject> toMarkFinished = new ArrayList<>();
        for (DynamicObject rec : runningCollects) {
            Date createTime = rec.getDate("starttime");
            boolean isTimeout = createTime != null && createTime.before(timeoutBefore);
            if (isTimeout) {
                rec.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
                if (rec.getDate("modifydate") == null) {
                    rec.set("modifydate", TimeServiceHelper.now());
                }
                toMarkFinished.add(rec);
            }
        }

        if (toMarkFinished.isEmpty()) {
            return;
        }

        // All records are of the same entity type, so the first record's type serves for saving
        // the whole batch.
        BusinessDataServiceHelper.save(
                toMarkFinished.get(0).getDynamicObjectType(),
                toMarkFinished.toArray()
        );
    }

    /**
     * Returns without a tip when model or any of the three dims is unset.
     */
    private void refrushBillList() {
        if (this.getModel().getValue(model) == null || this.getModel().getValue(scenario) == null
                || this.getModel().getValue(year) == null || this.getModel().getValue(period) == null) {
            return;
        }
        refrushBillList(0);
    }

    /**
     * For the screening-plan F7, adds the permission filter from
     * DataCollectUtil.getPermSceenQFilter for the current model and hides the approved-only
     * option.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        parameter.setShowApproved(false);
        List<QFilter> qFilters = listParameter.getQFilters();
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(SCREENLIST)) {
            qFilters.add(DataCollectUtil.getPermSceenQFilter(getModelId()));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Full rebuild: remembers expanded org nodes, clears the grid, loads permitted orgs including
     * shared ones, filters them by versioning, maps them to base org ids through copyfrom, then
     * builds, fills, renders and caches the bill.
     */
    private void refrushBillList(int row) {
        if (!checkRefleshEvn())
            return;
        TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        List<String> expandIds = tEntry.getExpandNodes();
        this.getModel().deleteEntryData(treeentryentity);
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();
        // orgsCopy keeps the unfiltered list, because filterVersionOrgTree works on orgs in place
        // while the rows are later taken from the copy by base id.
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        orgsCopy.addAll(orgs);

        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue("model")).getLong(ID), ((DynamicObject) getModel().getValue("year")).getLong(ID),
                ((DynamicObject) this.getModel().getValue("period")).getLong(ID), ((DynamicObject) this.getModel().getValue("scenario")).getLong(ID));

        Set<Long> orgIdSet = getBaseId(orgs);
        // The TreeSet with a case-insensitive number comparator keeps one org per number and sorts
        // by number; for 'a01' and 'A01' only the first one encountered stays.
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID)))
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString(NUMBER).toLowerCase(Locale.ENGLISH)))), ArrayList::new));

        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);
        // builtTree,get Nodes,then fill status
        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, hasPermTemplates(), true);
        // A null status list means no status filtering.
        fillExecuteStatus(billNodes, orgIdSet, null);
        fill2TreeEntries(billNodes, orgIdSet, expandIds);
        getPageCache().remove("selectIndexes");
        this.cacheResult(billNodes);
        // In merge view an empty bill means no template without dimensions exists, which is
        // reported to the user.
        if (isShowMerge() && billNodes.nodes.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系在当前情景财年期间下，没有创建无维度报表模板，合并节点无可取数报表。",
                    "DataCollectedNewPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        // The bill is already cached; the in-memory node list is cleared once the grid is filled.
        billNodes.nodes.clear();
    }

    /**
     * Collator at PRIMARY strength compares numbers ignoring case and accents. Sequence order puts
     * templates without a sequence first and breaks ties by number.
     */
    private void sortTemplates(List<TemplateModel> templates) {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        if ("sequence".equals(getUserSelectSortMethod())) {
            templates.sort(Comparator.comparing(TemplateModel::getSequence, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(TemplateModel::getNumber, collator));
        } else if ("number".equals(getUserSelectSortMethod())) {
            templates.sort(Comparator.comparing(TemplateModel::getNumber, collator));
        }
    }


    /**
     * Reads the 'isNumberOrderVisable' user setting; true means sequence order and false, also the
     * default, means number order.
     */
    private String getUserSelectSortMethod() {
        if (isVisible("isNumberOrderVisable", false)) {
            return "sequence";
        } else {
            return "number";
        }
    }

    /**
     * Templates valid for the versioned year and period are limited by TemplatePermCrossUtil to
     * those the user may use for this model, year, scenario and period, then sorted.
     */
    private List<TemplateModel> hasPermTemplates() {
        Long fyId = this.getModel().getDataEntity().getDynamicObject("year").getLong(ID);
        Long periodId = this.getModel().getDataEntity().getDynamicObject("period").getLong(ID);
        Long scId = this.getModel().getDataEntity().getDynamicObject("scenario").getLong(ID);
        List<TemplateModel> templates = TemplatePermCrossUtil.hasPermTemplates(filterTemplate(getTemplateModels()), getModelId(), fyId, scId, periodId);
        if (CollectionUtils.isNotEmpty(templates)) {
            sortTemplates(templates);
        }
        return templates;
    }

    /**
     * Saves one boolean into the user-selection config for the current model and application.
     */
    private void saveUserSelect(String key, boolean isVisible) {
        UserSelectModel userSelectModel = new UserSelectModel();
        Map<String, Object> configObj = new HashMap<>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(String.valueOf(getModelId()));
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    /**
     * Reads a boolean from the user-selection JSON config; a missing record, an empty config or a
     * missing key returns the given default.
     */
    public boolean isVisible(String key, boolean isShow) {
        DynamicObject userSelect = queryUserSelect();
        if (userSelect == null) {
            return isShow;
        }
        String configJsonStr = userSelect.getString("config");
        if (StringUtils.isNotEmpty(configJsonStr)) {
            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if (isShowMore != null) {
                return (boolean) isShowMore;
            }
        }
        return isShow;
    }

    public DynamicObject queryUserSelect() {
        String selectFileds = "config";
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds, application);
    }

    /**
     * Copied orgs (non-zero copyfrom) are represented by their source org id, so an org and its
     * copies collapse to one id.
     */
    private Set<Long> getBaseId(DynamicObjectCollection orgs) {
        Set<Long> orgIdSet = new HashSet<Long>(16);
        for (DynamicObject org : orgs) {
            if (org.getLong("copyfrom") == 0L) {
                orgIdSet.add(org.getLong(ID));
            } else {
                orgIdSet.add(org.getLong("copyfrom"));
            }

        }
        return orgIdSet;
    }

    /**
     * 获取有权限的组织（含共享）
     */
    private DynamicObjectCollection getHavePermOrgSetWithShare() {
        return TemplateRangeService.getHavePermAllDataOrgSetWithShare(this.getPageCache().get(modelCacheKey), !isShowMerge());
    }

    /**
     * Keeps the input order while dropping ids that getRightTplIdByVersioned doesn't return for
     * the current model, year and period.
     */
    private List<Long> filterTemplate(List<Long> templateIds) {
        Set<Long> templateIdSet = new HashSet<Long>(templateIds);
        Collection<Long> rigntids = TemplateUtil.getRightTplIdByVersioned(Long.valueOf(((DynamicObject) getModel().getValue(model)).getLong(ID)),
                Long.valueOf(((DynamicObject) getModel().getValue(year)).getLong(ID)),
                Long.valueOf(((DynamicObject) getModel().getValue(period)).getLong(ID)),
                templateIdSet).values();
        List<Long> newTemplateIds = new ArrayList<Long>(10);
        for (Long templateId : templateIds)
            if (rigntids.contains(templateId)) {
                newTemplateIds.add(templateId);
            }
        return newTemplateIds;
    }

    /**
     * 通过取数方案条件过滤节点
     */
    private void refreshByParam(List<String> numberList, List templateClassNameList, List templateList, List execStatus) {
        // Same pipeline as the full rebuild, with screening-plan filters: org numbers, template
        // names and template catalog names, each applied only when its list isn't empty; statuses
        // are passed to fillExecuteStatus.
        if (!checkRefleshEvn())
            return;
        TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        List<String> expandIds = tEntry.getExpandNodes();
        this.getModel().deleteEntryData(treeentryentity);
        List<TemplateModel> templates = hasPermTemplates();
        // 组织过滤
        DynamicObjectCollection orgs = getHavePermOrgSetWithShare();//获取权限组织
        DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
        orgsCopy.addAll(orgs);

        EntityVersioningUtil.filterVersionOrgTree(orgs, ((DynamicObject) getModel().getValue("model")).getLong(ID), ((DynamicObject) getModel().getValue("year")).getLong(ID),
                ((DynamicObject) this.getModel().getValue("period")).getLong(ID), ((DynamicObject) this.getModel().getValue("scenario")).getLong(ID));
        //过滤组织
        DynamicObjectCollection orgsList = new DynamicObjectCollection();
        // Plan org numbers are matched against the version-filtered org list; an org listed twice
        // is added twice, and getBaseId then collapses the ids.
        if (CollectionUtils.isNotEmpty(numberList) && CollectionUtils.isNotEmpty(orgs)) {
            for (String s : numberList) {
                for (Iterator iterator = orgs.iterator(); iterator.hasNext(); ) {
                    DynamicObject org = (DynamicObject) iterator.next();
                    if (s.equals(org.getString(NUMBER))) {
                        orgsList.add(org);
                    }
                }
            }
        } else {
            orgsList.addAll(orgs);
        }
        //过滤报表
        List<TemplateModel> tempList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(templateList) && CollectionUtils.isNotEmpty(templates)) {
            int templateListSize = templateList.size();
            int templatesSize = templates.size();
            for (int i = 0; i < templatesSize; i++) {
                for (int j = 0; j < templateListSize; j++) {
                    // Templates match when their name equals an entry of templateList, which
                    // cacheParams fills from the plan's 'templateNums' list.
                    if (templates.get(i).getName().equals(templateList.get(j))) {
                        tempList.add(templates.get(i));
                    }
                }
            }
        } else {
            tempList = templates;
        }
        //过滤模板分组
        List<TemplateModel> tempList2 = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(templateClassNameList) && CollectionUtils.isNotEmpty(tempList)) {
            // Templates are kept when their catalog name is in the plan's catalog-name list.
            tempList2 = tempList.stream()
                    .filter(template -> templateClassNameList.contains(((DynaEntityObject) template.get("templatecatalog"))
                            .getName()))
                    .collect(Collectors.toList());
        } else {
            tempList2.addAll(tempList);
        }
        Set<Long> orgIdSet = getBaseId(orgsList);
        // Sorting by the exact number before the case-insensitive TreeSet decides which of two
        // numbers differing only in case is kept.
        List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong(ID)))
                .sorted(Comparator.comparing(e -> e.getString(NUMBER)))
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getString(NUMBER).toLowerCase(Locale.ENGLISH)))), ArrayList::new));
        DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
        baseOrgDys.addAll(baseOrgs);
        CollectDataBill billNodes = buildCollectDataNodes(baseOrgDys, tempList2, false);
        fillExecuteStatus(billNodes, orgIdSet, execStatus);
        fill2TreeEntries(billNodes, orgIdSet, expandIds);
        getPageCache().remove("selectIndexes");
        this.cacheResult(billNodes);
    }

    /**
     * Lists a missing model, year and period in one tip and returns false when any of them is
     * missing; scenario is not checked here.
     */
    private boolean checkRefleshEvn() {
        StringBuilder msg = new StringBuilder();

        boolean isNull = false;
        if (this.getModel().getValue("model") == null) {
            msg.append(ResManager.loadKDString("体系", "DataCollectedNewPlugin_11", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }
        if (this.getModel().getValue(year) == null) {
            if (isNull) {
                msg.append(',');
            }
            msg.append(ResManager.loadKDString("财年", "DataCollectedNewPlugin_12", "fi-bcm-formplugin", new Object[0]));
            isNull = true;
        }

        if (this.getModel().getValue(period) == null) {
            if (isNull) {
                msg.append(',');
            }
            msg.append(ResManager.loadKDString("期间", "DataCollectedNewPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }

        if (msg.length() > 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择”%s“过滤条件。", "DataCollectedNewPlugin_14", "fi-bcm-formplugin", new Object[0]), msg.toString()));
        }
        return msg.length() > 0 ? false : true;
    }

    /**
     * 缓存查询出来的数据,注意序列化问题
     */
    private void cacheResult(CollectDataBill billNodes) {
        // Serializes the page-dimension text map and the dispense map, then stores the org nodes,
        // with their children, in chunks of three under prefix plus index. Example: 7 nodes give
        // index 2 and chunks 0 (nodes 0–2), 1 (3–5) and 2 (6); with 6 nodes chunk 2 is empty.
        // billIndex records the last chunk index.
        this.getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
        this.getPageCache().put(key_templateDispenseMapSerial, toByteSerialized(getTemplateDispenseMap()));
        int n = 3;
        int size = billNodes.nodes.size();
        int i = 0;
        int index = 0;
        if (size != 0) {
            index = size / n;
            for (i = 0; i < index; i++) {
                List<CollectDataTreeNode> collectDataTreeNodes = billNodes.nodes.subList(n * i, n * (i + 1));
                getPageCache().put(key_collectDataTreeBillSerial + i, toByteSerialized(new ArrayList<CollectDataTreeNode>(collectDataTreeNodes)));
            }

            int count = size % n;
            List<CollectDataTreeNode> collectDataTreeNodes = billNodes.nodes.subList(index * n, index * n + count);
            getPageCache().put(key_collectDataTreeBillSerial + index, toByteSerialized(new ArrayList<CollectDataTreeNode>(collectDataTreeNodes)));
        }
        getPageCache().put("billIndex", String.valueOf(index));
    }

    /**
     * Writes one row per org node, and for orgs expanded before the refresh also their template
     * rows, in one batch between beginInit and endInit. Org rows are marked isgroupnode
     * afterwards, then the grid collapses and re-expands the remembered orgs by row index.
     */
    private void fill2TreeEntries(CollectDataBill billNodes, Set<Long> orgIdList, List<String> expandIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(
                "orgnumber", "orgname", "tempcatalog", "tempnumber", "template",
                "executestatus", "id", "pid", "seq", "pagemember", "modifier", "modifydate", "startdate", "datacollectid");
        int count = -1;
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, Object> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdList);
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        ArrayList<Integer> groupNodeIndexs = new ArrayList<>(16);
        ArrayList<Integer> expandIndexs = new ArrayList<>(16);
        boolean expandIdsNotNull = expandIds != null;
        for (CollectDataTreeNode n : billNodes.nodes) {
            count += 1;
            groupNodeIndexs.add(count);
            fillDynaEntryByVs(vs, n, false, 0, 1, false, templateIds, temOrgNameMap, dims, cube);
            // expandIds hold row ids as strings, and an org row's id is its org id, so the org id
            // is compared as a string.
            if (expandIdsNotNull && expandIds.contains(n.orgId.toString())) {
                int seq = 0;
                expandIndexs.add(count);
                for (CollectDataTreeNode child : n.children) {
                    count += 1;
                    // Children get the org id as pid and seq counted from 0 within the org; the
                    // org row itself was written with seq 1.
                    fillDynaEntryByVs(vs, child, true, n.orgId, seq++, child.isSaveByDim, templateIds, temOrgNameMap, dims, cube);
                }
            }
        }
        model.batchCreateNewEntryRow(treeentryentity, vs);

        model.endInit();
        DynamicObject rowObj = null;
        // The indexes were counted while children were added, so they are the org rows' real
        // positions.
        for (Integer groupNodeIndex : groupNodeIndexs) {
            rowObj = model.getEntryRowEntity(treeentryentity, groupNodeIndex);
            rowObj.set("isgroupnode", Boolean.TRUE);
        }
        TreeEntryGrid teg = (TreeEntryGrid) this.getControl(treeentryentity);
        teg.setCollapse(true);
        if (!expandIndexs.isEmpty()) {
            int[] ints = expandIndexs.stream().mapToInt(Integer::intValue).toArray();
            teg.expand(ints);
        }
        this.getView().updateView(treeentryentity);
    }

    private Map<String, Object> getAllselectPagesByCondition(List<Long> templateIds, Set<Long> orgidList) {
        return DefaultPageDimSettingUtil.getAllselectPagesByCondition(MemberReader.findModelNumberById(getModelId()), templateIds, orgidList, false);
    }

    /**
     * Values follow the column order given to the TableValueSetter. Org rows put the org id in
     * 'id' and pid 0; template rows put the template id in 'id' and the org id in 'pid', which is
     * how the other methods tell the rows apart.
     */
    private void fillDynaEntryByVs(TableValueSetter vs, CollectDataTreeNode node, boolean isChild, Object pId, int seq, boolean isSaveByDim, List<Long> templateIds, Map<String, Object> temOrgNameMap, Map<Object, Object> dims, String cube) {
        Object[] values = new Object[14];
        values[0] = node.orgNum;
        values[1] = node.orgName;
        values[2] = node.templateCatalog;
        values[3] = node.templateNum;
        values[4] = node.templateName;
        values[5] = node.executeStatus;
        values[6] = isChild ? node.templateId : node.orgId;
        values[7] = pId;
        values[8] = seq;
        //组织取数为空  pagemember为空
        if (isChild && isSaveByDim) {
            values[9] = getPageDimDefaultMembs(node, templateIds, temOrgNameMap, dims, cube);
        } else
            values[9] = null;
        values[10] = node.collectModifier;
        values[11] = node.collectTime;
        values[12] = node.startTime;
        values[13] = node.id;
        vs.addRow(values);
    }

    /**
     * Member entities of entity, fiscal year, period and scenario; these aren't counted or shown
     * as page dimensions to set.
     */
    private Set<String> excludeDims = Sets.newHashSet("bcm_entitymembertree", "bcm_fymembertree", "bcm_periodmembertree", "bcm_scenemembertree");

    /**
     * Lookup order: the cached text under 'templateNumber||orgNumber'; the saved page selection
     * for this template and org ('templateId_orgId'); the template-wide one ('templateId_0'); then
     * the template's default members, cached per template in ThreadCache. An empty result is
     * stored as the 'no members set' label.
     */
    private String getPageDimDefaultMembs(CollectDataTreeNode node, List<Long> templateIds, Map<String, Object> temOrgNameMap, Map<Object, Object> dims, String cube) {
        String tempalteNum = node.templateNum;
        String orgNum = node.orgNum;
        if (getTemplatePageDimDefaultMsgCache().containsKey(tempalteNum + "||" + orgNum)) {
            return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
        }
        StringBuilder msg = new StringBuilder();
        String tKey = node.templateId + "_" + node.orgId;
        if (temOrgNameMap.containsKey(tKey)) {
            msg.append(temOrgNameMap.get(tKey));
        } else if (temOrgNameMap.containsKey(node.templateId + "_" + 0L)) {
            msg.append(temOrgNameMap.get(node.templateId + "_" + 0L));
        }
        if (StringUtils.isEmpty(msg.toString())) {
            Long tmpId = (Long) node.templateId;
            String pagedef = (String) ThreadCache.get("pagedefcache" + tmpId, () -> {
                TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
                return DataCollectUtil.getTemplatePageDimDefaultMembInfo(t, excludeDims, dims, cube);
            });
            msg.append(pagedef);
        }
        getTemplatePageDimDefaultMsgCache().put(tempalteNum + "||" + orgNum, msg.length() <= 0 ? ResManager.loadKDString("无设置成员", "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]) : msg.toString());
        return getTemplatePageDimDefaultMsgCache().get(tempalteNum + "||" + orgNum);
    }

    /**
     * True when the org/template pair lacks a member for some page dimension: with a saved page
     * selection, its count must equal the template's page-dimension count; otherwise the cached
     * text must exist and split into as many comma-separated parts. Templates with no countable
     * page dimension never lack members. Example: count 3 and cached text 'A,B' give 2 parts, so
     * true.
     */
    private boolean isExistNullDimMemb(String templateNum, Object orgid, String orgNum) {
        long tmpId = getTempNumToIds().get(templateNum);
        int pageselect = DataCollectUtil.getPageSelectNum(getModelId(), tmpId, orgid);
        // The page-dimension count is cached per template id for the rest of the thread.
        int count = (int) ThreadCache.get("count" + tmpId, () -> {
            return getPageViewCount(tmpId);
        });
        if (count == 0)
            return false;
        if (pageselect > 0) {
            return count != pageselect;
        }
        if (getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum) == null) {
            return true;
        }
        if (getTemplatePageDimDefaultMsgCache().get(templateNum + "||" + orgNum).split(",").length != count) {
            return true;
        }
        return false;
    }

    /**
     * Counts page dimensions and page properties whose member entity isn't in excludeDims; a
     * template not saved by dimension counts 0.
     */
    private int getPageViewCount(long tmpId) {
        TemplateModel t = ModelDataProvider.getTemplateModel(tmpId);
        if (!t.isSaveByDim())
            return 0;
        // 页面维度与页面属性维度之和
        final Counter counter = new Counter(0);
        t.getPageDimensionEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        t.getPagePropEntries().forEach(p -> {
            if (!excludeDims.contains(p.getDimension().getMemberEntityNumber())) {
                counter.count++;
            }
        });
        return counter.count;
    }

    /**
     * Number-to-id map of the templates valid for the versioned period, cached per thread under a
     * fixed key.
     */
    private Map<String, Long> getTempNumToIds() {
        Map<String, Long> nti = (Map<String, Long>) ThreadCache.get("TempNumToIds", () -> {
            Map<String, Long> map = new HashMap<String, Long>();
            DynamicObjectCollection nums = QueryServiceHelper.query("bcm_templateentity", "id,number",
                    new QFilter[]{new QFilter(ID, "in", getFilterVersionTemplateIds())});
            if (nums != null) {
                for (DynamicObject dy : nums) {
                    map.put(dy.getString(NUMBER), dy.getLong(ID));
                }
            }
            return map;
        });
        return nti;
    }

    /**
     * Template ids that getRightTplIdByVersioned returns for the current model, year and period.
     */
    private Collection<Long> getFilterVersionTemplateIds() {
        List<Long> ids = getTemplateModels();
        Collection<Long> rightids = TemplateUtil.getRightTplIdByVersioned(((DynamicObject) this.getModel().getValue(model)).getLong(ID),
                ((DynamicObject) this.getModel().getValue(year)).getLong(ID),
                ((DynamicObject) this.getModel().getValue(period)).getLong(ID),
                new HashSet<>(ids)).values();
        return rightids;
    }

    /**
     * 得到带页面维度成员映射集合
     */
    private Map<String, String> getTemplatePageDimDefaultMsgCache() {
        // Loaded once per request from the page cache, or started empty when nothing is cached.
        if (templatePageDimDefaultMsgCache == null) {
            String serial = getPageCache().get(key_templatePageDimMsgSerial);
            if (StringUtils.isNotEmpty(serial)) {
                templatePageDimDefaultMsgCache = (Map<String, String>) deSerializedBytes(serial);
            } else {
                templatePageDimDefaultMsgCache = new HashMap<String, String>(16);
            }
        }
        return templatePageDimDefaultMsgCache;
    }

    /**
     * Loads all bcm_datacollect records of the model, scenario, year, period and orgs into an
     * org-by-template table, sets each child's status, record id and times, drops children not
     * matching execStatus when given, and derives each org's status. Orgs left without children
     * are removed from the bill.
     */
    private void fillExecuteStatus(CollectDataBill billNodes, Set<Long> orgIdSet, List<Integer> execStatus) {
        // The model id is read from the page cache, not from the model field.
        Long modelId = LongUtil.toLong(getPageCache().get(modelCacheKey));
        Long fyId = this.getModel().getDataEntity().getDynamicObject("year").getLong(ID);
        Long periodId = this.getModel().getDataEntity().getDynamicObject("period").getLong(ID);
        Long scene = this.getModel().getDataEntity().getDynamicObject("scenario").getLong(ID);

        QFBuilder filter = new QFBuilder();
        filter.add(model, "=", modelId);
        filter.and(scenario, "=", scene);
        filter.and("fy", "=", fyId);
        filter.and(period, "=", periodId);
        filter.and("org", "in", orgIdSet);

        DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect",
                "id,org.id,template.id,collectstatus,modifydate,modifier, starttime", filter.toArray());
        Table<Long, Long, DynamicObject> statustable = HashBasedTable.create();
        for (DynamicObject obj : allstatus) {
            statustable.put(obj.getLong("org.id"), obj.getLong("template.id"), obj);
        }
        //至少主体数据要有一个子节点有数据，根据子节点的状态填充父节点的状态
        Iterator<CollectDataTreeNode> nodes = billNodes.nodes.iterator();
        while (nodes.hasNext()) {
            CollectDataTreeNode n = nodes.next();
            Date maxCollectTime = new Date(0);
            Object collectModifier = null;
            AtomicInteger allUnExecuting = new AtomicInteger(0);
            AtomicInteger allExecuted = new AtomicInteger(0);
            AtomicInteger allExecuting = new AtomicInteger(0);
            Iterator<CollectDataTreeNode> iterator = n.children.iterator();
            String toExcute = DataCollectRecordEnum.TOEXCUTE.getValue();
            String excuting = DataCollectRecordEnum.EXCUTING.getValue();
            String executed = DataCollectRecordEnum.EXECUTED.getValue();
            String breaked = DataCollectRecordEnum.BREAK.getValue();
            String ready = DataCollectRecordEnum.READY.getValue();
            while (iterator.hasNext()) {
                CollectDataTreeNode c = iterator.next();
                DynamicObject s = statustable.get(c.orgId, c.templateId);
                // With a status filter, a child with a record stays only if its collectstatus is
                // listed, and a child without a record only if the not-executed code is listed.
                if (CollectionUtils.isNotEmpty(execStatus)) {
                    if (s != null && !execStatus.contains(s.getInt("collectstatus")) || s == null && !execStatus.contains(DataCollectRecordEnum.TOEXCUTE.index - 48)) {
                        iterator.remove();
                        continue;
                    }
                }
                if (s != null && s.get("template.id").equals(c.templateId)) {
                    c.id = s.getLong(ID);
                    // Codes 1 to 5 map to not executed, executing, executed, break and ready;
                    // break and ready count as running when the org status is derived.
                    switch (s.getInt("collectstatus")) {
                        case 1:
                            c.executeStatus = toExcute;
                            allUnExecuting.incrementAndGet();
                            break;
                        case 2:
                            c.executeStatus = excuting;
                            allExecuting.incrementAndGet();
                            break;
                        case 3:
                            c.executeStatus = executed;
                            allExecuted.incrementAndGet();
                            break;
                        case 4:
                            c.executeStatus = breaked;
                            allExecuting.incrementAndGet();
                            break;
                        case 5:
                            c.executeStatus = ready;
                            allExecuting.incrementAndGet();
                            break;
                        default:
                            break;
                    }
                    //未执行状态取数时间和取数人为空
                    if (s.getString("collectstatus").equals("1")) {
                        c.collectTime = null;
                        c.collectModifier = null;
                        c.startTime = null;
                    } else {
                        c.collectTime = s.getDate("modifydate");
                        c.collectModifier = s.get("modifier");
                        c.startTime = s.getDate("starttime");
                    }
                    if (c.collectTime != null && c.collectTime.compareTo(maxCollectTime) > 0) {
                        maxCollectTime = c.collectTime;
                        collectModifier = c.collectModifier;
                    }
                }

            }

            // Example: 3 children with 2 executed and 1 executing give executed 2 of 3 with a
            // non-zero count, so the org shows the weaving status and the latest collect time. A
            // child without a record adds to no counter, so 3 children without records give not
            // executed.
            if (n.children.size() == 0) {
                nodes.remove();
            } else if (allExecuted.get() == n.children.size()) {
                n.executeStatus = executed;
                n.collectTime = maxCollectTime;
                n.collectModifier = collectModifier;
            } else if (allExecuted.get() == 0 && allExecuting.get() == 0) {
                n.executeStatus = toExcute;
            } else {
                n.executeStatus = DataCollectRecordEnum.WEAVING.getValue();
                n.collectTime = maxCollectTime;
                n.collectModifier = collectModifier;
            }
        }
    }

    /**
     * Creates one node per org and one child per template distributed to that org according to
     * TemplateDistributionOrgUtil, skipping templates that isFilterMap flags for the current user.
     * rowIndex numbers orgs and children consecutively in fully expanded order, and only orgs with
     * at least one child are added.
     */
    private CollectDataBill buildCollectDataNodes(DynamicObjectCollection orgs, Collection<TemplateModel> templates, Boolean show) {
        Map<String, Boolean> isFilterMap = TemplateUtil.getIsFilterMap(templates, getModelId(), Long.valueOf(RequestContext.get().getUserId()));
        CollectDataBill bill = new CollectDataBill();
        AtomicInteger rowIndex = new AtomicInteger();
        if (orgs != null && templates.size() != 0) {
            Set<Long> tplIdSet = new HashSet<Long>(16);
            templates.stream().mapToLong(t -> t.getId()).forEach(tplIdSet::add);
            Map<Long, Set<Long>> templateMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(getModelId(), tplIdSet);
            // Name, catalog, number and save-by-dim flag are read once per template rather than
            // once per org.
            HashMap<Long, Map<String, String>> templateMaps = new HashMap<>();
            templates.forEach(t -> {
                HashMap<String, String> templatInfo = new HashMap<>(4);
                templatInfo.put("name", t.getName());
                templatInfo.put("catalogName", t.getTemplateCatalog().getName());
                templatInfo.put("templateNum", t.getNumber());
                // The save-by-dim flag is stored as text and parsed back with Boolean.valueOf for
                // each child.
                templatInfo.put("isSaveByDim", t.get("issavebydim").toString());
                templateMaps.put(t.getId(), templatInfo);
            });

            orgs.forEach(e -> {
                CollectDataTreeNode pNode = new CollectDataTreeNode();
                pNode.rowIndex = rowIndex.getAndIncrement();
                String orgNum = e.getString(NUMBER);
                pNode.orgNum = orgNum;
                String orgName = e.getString(NAME);
                pNode.orgName = orgName;
                long orgId = e.getLong(ID);
                pNode.orgId = orgId;
                // Org nodes carry the 'all' label in place of a template name.
                pNode.templateName = ResManager.loadKDString("全部", "DataCollectedNewPlugin_17", "fi-bcm-formplugin", new Object[0]);
                templates.forEach(t -> {
                    long templateId = t.getId();
                    if (templateMap.get(templateId) != null && templateMap.get(templateId).contains(e.getLong(ID))) {//分发了
                        //过滤全量倒写
                        Boolean isFilter = isFilterMap.get(t.getNumber());
                        if (isFilter != null && isFilter) {
                            return;
                        }
                        Map<String, String> info = templateMaps.get(templateId);
                        CollectDataTreeNode childNode = new CollectDataTreeNode();

                        childNode.orgNum = orgNum;
                        childNode.orgName = orgName;
                        childNode.orgId = orgId;
                        childNode.templateCatalog = info.get("catalogName");
                        childNode.templateName = info.get("name");
                        childNode.templateNum = info.get("templateNum");
                        childNode.templateId = templateId;
                        Boolean isSaveByDim = Boolean.valueOf(info.get("isSaveByDim"));
                        childNode.isSaveByDim = isSaveByDim;
                        childNode.rowIndex = rowIndex.getAndIncrement();
                        pNode.children.add(childNode);
                    }
                });
                if (!pNode.children.isEmpty()) {
                    bill.add(pNode);
                }
            });
        }
        return bill;
    }

    /**
     * Distribution rows keyed by template id, loaded once for all distributed templates on the
     * first call of getTemplateDispense.
     */
    private HashMultimap<Long, DynamicObject> dispenseMap;

    /**
     * Returns the distribution rows of the template, or an empty set when it has none.
     */
    private Set<DynamicObject> getTemplateDispense(TemplateModel t) {
        if (this.dispenseMap == null) {
            this.dispenseMap = HashMultimap.create();
            List<Long> dispenseTemplateIds = getTemplateModels();
            if (dispenseTemplateIds != null) {
                QFBuilder qfb = new QFBuilder();
                qfb.add("model", "=", t.getModelId());
                qfb.add("template", "in", dispenseTemplateIds);
                DynamicObjectCollection coll = QueryServiceHelper.query("bcm_distributionentity",
                        "template.id,entity.id,entity.number,entity.longnumber,definedpropertyvalue.number,"
                                + "definedpropertyvalue.id,definedpropertyvalue.longnumber,memrangdecombo",
                        qfb.toArray());
                coll.forEach(e -> this.dispenseMap.put(e.getLong("template.id"), e));
            }
        }
        return this.dispenseMap.containsKey(t.getId()) ? this.dispenseMap.get(t.getId()) : new HashSet<>(0);
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Returns the field if already loaded; otherwise deserializes it from the page cache or starts
     * an empty map.
     */
    private Map<String, Map<String, Boolean>> getTemplateDispenseMap() {
        if (this.templateDipenseMap != null) {
            return this.templateDipenseMap;
        }
        String serial = getPageCache().get(key_templateDispenseMapSerial);
        if (StringUtils.isNotEmpty(serial)) {
            this.templateDipenseMap = (Map<String, Map<String, Boolean>>) deSerializedBytes(serial);
        } else {
            this.templateDipenseMap = new HashMap<String, Map<String, Boolean>>(16);
        }
        return this.templateDipenseMap;
    }

    /***
     * 获取组织(shard仅限组织)
     */
    private DynamicObjectCollection getHavePermOrgSet() {
        // Permitted orgs without shared copies; leaf or merge view follows isShowMerge.
        return TemplateRangeService.getHavePermOrgSet(this.getPageCache().get(modelCacheKey), !isShowMerge());
    }

    /**
     * Returns the cached id list from the page cache when present; otherwise loads the distributed
     * template ids, keeps only templates with issavebydim '0' in merge view, and stores the list
     * in the field and the page cache. A page-cache hit is returned without being stored in the
     * field.
     */
    private List<Long> getTemplateModels() {
        if (this.templateIds == null) {
            String templateIdsSerial = getPageCache().get(key_templateModelSerial);
            if (StringUtils.isNotEmpty(templateIdsSerial)) {
                return (List<Long>) deSerializedBytes(templateIdsSerial);
            } else {
                Set<Long> ids = TemplateDistributionOrgUtil.getDispenseTemplateIds(getPageCache().get(modelCacheKey));
                if (isShowMerge()) {
                    //合并节点不显示 非无维度模板
                    DynamicObjectCollection ts = QueryServiceHelper.query("bcm_templateentity", ID,
                            new QFilter[]{new QFilter(ID, "in", ids), new QFilter("issavebydim", "=", '0')});
                    // If the query returns null, the unfiltered ids are kept.
                    if (ts != null) {
                        ids.clear();
                        ts.forEach(o -> ids.add(o.getLong(ID)));
                    }
                }
                this.templateIds = new ArrayList<Long>(ids);
                getPageCache().put(key_templateModelSerial, toByteSerialized(this.templateIds));
            }
        }
        return this.templateIds;
    }

    /**
     * Any change other than pagemember clears the grid first. A model change resets the dims from
     * the user selection, cached data, button visibility and screening filters; a dim change
     * refreshes when propertyChangedDimUse allows it; a screening-plan change caches the plan's
     * filters, or drops them and does a plain refresh when the plan is cleared.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        if ("pagemember".equals(key)) {
            return;
        }
        this.getModel().deleteEntryData(treeentryentity);
        TreeEntryGrid teg = this.getControl(treeentryentity);
        teg.getView().updateView();

        // Only the first entry of the change set is read; a new value that isn't a DynamicObject
        // counts as null.
        DynamicObject newValue = e.getChangeSet()[0].getNewValue() instanceof DynamicObject ? (DynamicObject) e.getChangeSet()[0].getNewValue() : null;
        if (model.equals(key)) {
            // 找到这个体系在当前用户下对应的权限组织
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            getPageCache().remove("dimCache");
            release();

            this.getView().setVisible(isVisible("isNumberOrderVisable", false), "bar_numberorder");
            this.getView().setVisible(!isVisible("isNumberOrderVisable", false), "bar_seqorder");
            this.getView().setVisible(ConfigServiceHelper.getBoolParam(this.getModelId(), "isShowResetButton"), "btn_resetstatus");
            //情景、财年、期间绑定过滤方案
            clearFilterCache();
            this.refrushByFilter();
        } else if (dimKeys.contains(key)) {
            if ("scenario".equals(key)) {
                // Changing scenario also clears the selected period.
                this.getModel().setValue("period", null);
            }
            Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
            this.refrushByFilter();
        } else if (SCREENLIST.equals(key)) {
            if (newValue == null) {
                clearFilterCache();
                refrushBillList();
                return;
            }
            // Old bill chunks are removed before the plan's filters are cached and the grid is
            // rebuilt.
            releaseBillCache();
            cacheParams(newValue.getLong(ID));
            this.refrushByFilter();
        }
    }

    /**
     * Loads the plan and stores its org numbers and ids, catalog names and ids, template numbers
     * and statuses in the page cache for refrushByFilter. A plan whose 'check' flag is true only
     * adds a tip; its lists are still cached.
     */
    private void cacheParams(Long planId) {
        Map<String, List> plan = kd.fi.bcm.business.util.DataCollectUtil.datacollectscreenById(planId);
        boolean check = (Boolean) plan.get("check").get(0);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("筛选方案无效，未设置有效的过滤条件，无法过滤任何数据。",
                    "DataCollectedNewPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        List<String> orgNums = plan.get("orgNums");
        List<Long> orgIdList = plan.get("orgIds");
        List<String> catalogNames = plan.get("catalogNames");
        List<Long> catalogIds = plan.get("catalogIds");
        List<String> templateNameList = plan.get("templateNums");
        List<Integer> execStatus = plan.get("status");
        this.getPageCache().put("numberList", toByteSerialized(orgNums));
        this.getPageCache().put("orgIdList", toByteSerialized(orgIdList));
        this.getPageCache().put("templateClassNameList", toByteSerialized(catalogNames));
        this.getPageCache().put("templateClassIdList", toByteSerialized(catalogIds));

        this.getPageCache().put("templateList", toByteSerialized(templateNameList));

        this.getPageCache().put("execStatus", toByteSerialized(execStatus));
    }

    /**
     * Appends the given property and the id of each object to the two lists.
     */
    private void collectPropertys(List<String> numberList, List<Long> idList, Map<Object, DynamicObject> dys, String property) {
        for (DynamicObject value : dys.values()) {
            numberList.add(value.getString(property));
            idList.add(value.getLong(ID));
        }
    }

    /**
     * Removes every bill chunk and the cached template list, dispense map and page-dimension text,
     * so the next refresh reloads all of them.
     */
    private void release() {
        releaseBillCache();
        this.getPageCache().remove(key_collectDataTreeBillSerial);
        this.getPageCache().remove(key_templateDispenseMapSerial);
        this.getPageCache().remove(key_templateModelSerial);
        this.getPageCache().remove(key_templatePageDimMsgSerial);
    }

    /**
     * Removes chunks 0 through billIndex inclusive, the same range cacheResult wrote; without
     * billIndex there is nothing to remove.
     */
    private void releaseBillCache() {
        String billIndex = this.getPageCache().get("billIndex");
        if (StringUtils.isEmpty(billIndex)) {
            return;
        }
        Integer index = Integer.valueOf(billIndex);
        for (Integer i = 0; i < index; i++) {
            this.getPageCache().remove(key_collectDataTreeBillSerial + i);
        }
        this.getPageCache().remove(key_collectDataTreeBillSerial + index);
    }

    /**
     * Keeps template rows that are neither executing nor ready. Rows showing page members are also
     * checked with isExistNullDimMemb, and incomplete ones are not kept; their template names go
     * into a confirmation message. Returns that message, or an empty string when every checked row
     * is complete.
     */
    private String checkCollect(int[] selecRows, List<Integer> selectRows) {
        Set<String> templateNames = null;
        for (int i : selecRows) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            String status = dy.getString("executestatus");
            if (dy.getLong("pid") != 0L) {
                if (!StringUtil.equals(dy.getString("pagemember"), "")) {
                    if (!isExistNullDimMemb(dy.getString("tempnumber"), dy.getLong("pid"), dy.getString("orgnumber"))) {
                        if (!DataCollectRecordEnum.EXCUTING.getValue().equals(status) && !DataCollectRecordEnum.READY.getValue().equals(status))
                            selectRows.add(i);
                    } else {
                        if (templateNames == null) {
                            templateNames = new HashSet<>();
                        }
                        templateNames.add(dy.getString("template"));
                    }
                } else {
                    if (!DataCollectRecordEnum.EXCUTING.getValue().equals(status) && !DataCollectRecordEnum.READY.getValue().equals(status))
                        selectRows.add(i);
                }

            }

        }
        StringBuffer str = new StringBuffer();
        if (templateNames != null && !templateNames.isEmpty()) {
            str.append(Joiner.on(",").join(templateNames));
            return String.format(ResManager.loadKDString("模板“%s”页面维成员设置不满足取数条件，确定跳过对应报表继续执行取数？",
                    "DataCollectedNewPlugin_19", "fi-bcm-formplugin", new Object[0]), str);
        }
        return str.toString();
    }

    /**
     * 取数公式执行前出现确认弹框，选择确定后根据报表状态提前过滤公式执行
     *
     * @param selectRow 选择的报表
     */
    private List<Integer> selectRowByReportStatus(List<Integer> selectRow, boolean isRecollect) {
        // Builds keys 'templateId|orgId|currency' for the selected rows, then queries
        // bcm_reportentity for those templates and orgs in the current model, scenario, year and
        // period. Reports in status C or D remove their row; when not recollecting, a B report
        // removes its row unless that row is in the list stored under 'executecollect'.
        if (selectRow.isEmpty()) {
            return selectRow;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModelId()));
        builder.add(new QFilter("scene", "=",
                ((DynamicObject) getModel().getValue(scenario)).getLong(ID)));
        builder.add(new QFilter("fyear", "=",
                ((DynamicObject) getModel().getValue(year)).getLong(ID)));
        builder.add(new QFilter("period", "=",
                ((DynamicObject) getModel().getValue(period)).getLong(ID)));
        CollectDataBill billNodes = getCollectDataBillFromCache();
        Map<String, Integer> map = new HashMap<>(16);

        //数据大时此方法慢
        Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMaps(selectRow, billNodes);

        Set<Long> orgs = new HashSet<>(10);
        Set<Long> templates = new HashSet<>(10);
        for (int i : selectRow) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            templates.add(dy.getLong(ID));
            for (CollectDataTreeNode node : billNodes.nodes) {
                // Rows are matched to org nodes by org number, and the org id from the node goes
                // into the key.
                if (node.orgNum.equals(dy.getString("orgnumber"))) {
                    orgs.add(LongUtil.toLong(node.orgId));
                    Map<String, String> orgTempMap = comMemMapsMaps.get(node.orgNum).get(dy.getLong(ID));
                    // A row without a currency page selection is treated as EC.
                    String curNum = "EC";
                    if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                        curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
                    }
                    // EC, DC and PC are resolved through TransMemberUtil to the org's actual
                    // currency number so the key can match the report's currency.
                    if ("EC".equals(curNum) || "DC".equals(curNum) || "PC".equals(curNum)) {
                        Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getCurModelNumber(), ((Long) node.orgId).longValue(), "EIRpt", curNum, 0L, 0L);
                        curNum = msg.p2;
                    }
                    // Example key: template 101, org 202, currency CNY give '101|202|CNY'.
                    map.put(dy.getLong(ID) + "|" + node.orgId + "|" + curNum, i);
                }
            }
        }
        billNodes.nodes.clear();
        builder.add(new QFilter("entity", "in", orgs));
        builder.add(new QFilter("template", "in", templates));
        List<Integer> needDel = new ArrayList<>();
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
                "entity,template,reportstatus, currency.number", builder.toArray());

        List<Integer> realSelect = new ArrayList<>(16);
        try {
            // With ordered execution the cached list holds the user's rows while selectRow may
            // include templates added by checkSelect, so a B report only removes rows that were
            // added.
            realSelect = (List<Integer>) JSONUtils.cast(this.getPageCache().get("executecollect"), List.class);
        } catch (IOException e) {
            log.error("io error", e);
        }
        for (DynamicObject dot : col) {
            String reportstatus = dot.getString("reportstatus");
            String key = "";
            if (reportstatus.equals("C") || reportstatus.equals("D")) {
                key = getReportKey(dot);
                needDel.add(map.get(key));
            }

            if (!isRecollect) {
                if (reportstatus.equals("B")) {
                    if (StringUtil.isEmptyString(key)) {
                        key = getReportKey(dot);
                    }
                    if (!realSelect.contains(map.get(key))) {
                        needDel.add(map.get(key));
                    }
                }
            }
        }
        // A report whose key matches no selected row adds null to needDel, and selectRow holds no
        // nulls, so such entries remove nothing.
        selectRow.removeAll(needDel);
        return selectRow;
    }

    /**
     * Must give the same layout as the keys built above: template id, entity id and currency
     * number.
     */
    private static String getReportKey(DynamicObject dot) {
        return dot.getString("template") + "|" + dot.getString("entity") + "|" + dot.getString("currency.number");
    }

    /**
     * Groups the selected rows' template ids by org number and calls collectPageSelect once per
     * org for its page-member selections keyed by template id.
     */
    private Map<String, Map<Long, Map<String, String>>> getComMemMaps(List<Integer> selectRow, final CollectDataBill billNodes) {

        Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMapWithExpectedSize(16);
        for (int i : selectRow) {
            DynamicObject dy = getModel().getEntryRowEntity(treeentryentity, i);
            List<Long> tempIDList = orgNumTempIdMap.get(dy.getString("orgNumber"));
            if (CollectionUtils.isEmpty(tempIDList)) {
                tempIDList = Lists.newArrayList(dy.getLong(ID));
            } else {
                tempIDList.add(dy.getLong(ID));
            }
            orgNumTempIdMap.put(dy.getString("orgNumber"), tempIDList);
        }
        Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);

        for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
            Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil.collectPageSelect(getCurModelNumber(), entry.getKey(), entry.getValue());
            result.put(entry.getKey(), comMemMaps);
        }

        return result;
    }


    /**
     * Only when no model is cached: fails with a tip when no bcm_model of CM type exists, also
     * counting RPT and type '5' models when isRPT is true.
     */
    @Override
    protected boolean validator() {
        String modulid = getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(modulid)) {
            QFilter filter = new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex());
            if (isRPT()) {
                filter.or(new QFilter("ReportType", "=", ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("ReportType", "=", "5"));
            }
            if (!QueryServiceHelper.exists("bcm_model", new QFilter[]{filter})) {
                this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the page-dimension permission before opening the member dialog for the clicked row.
     */
    private void hyperclick(HyperLinkClickEvent e) {
        checkPerm("pagedimmember");
        int rowIndex = e.getRowIndex();
        showPageDimSetting(rowIndex);
    }

    /**
     * Keeps the selection tree-aware: clicking an org row expands it and selects it with all its
     * children, selecting the last child of an org adds the org row, and deselecting removes the
     * org block or the org row. The previous selection lives in the page cache under
     * 'selectIndexes' and is compared with the grid's 'selRows' state.
     */
    private void rowClick(RowClickEvent evt) {
        if (checkFilterDims()) {
            return;
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex(treeentryentity);

        DynamicObject rowObj = getModel().getEntryRowEntity(treeentryentity, rowIndex);
        if (rowObj == null) {
            return;
        }
        String orgNum = rowObj.getString("orgnumber");
        String id = String.valueOf(rowObj.getLong(ID));
        int clickRow = evt.getRow();

        //解决点击已选中的效果
        List<Integer> selectlist = new ArrayList<>();
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        Map<String, Object> map = treeentry.getEntryState().getState();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if ("selRows".equals(entry.getKey())) {
                List<Object> allrows = (List<Object>) entry.getValue();
                for (Object obj : allrows) {

                    String var = obj + "";
                    // Entries starting with 'empty_rk' aren't row indexes and are skipped.
                    if (!var.startsWith("empty_rk")) {
                        selectlist.add(Integer.valueOf(var));
                    }
                }
            }
        }
        int[] selects = new int[selectlist.size()];
        for (int i = 0; i < selectlist.size(); i++) {
            selects[i] = selectlist.get(i);
        }

        // A click outside the rows (row -1) or a full selection: a full selection expands every
        // org and selects everything; otherwise the cached selection is dropped.
        if (clickRow == -1 || selects.length == getModel().getEntryRowCount(treeentryentity)) {
            if (selects.length == getModel().getEntryRowCount(treeentryentity)) {
                expandAllRow();
            } else {
                getPageCache().remove("selectIndexes");
                this.getView().updateView(treeentryentity);
            }
            return;
        }

        // Nothing is done when no bill chunk is cached.
        String serial = getPageCache().get(key_collectDataTreeBillSerial + 0);
        if (StringUtils.isNotEmpty(serial)) {
            CollectDataBill bill = getCollectDataBillFromCache();
            String selectIndexesSerial = getPageCache().get("selectIndexes");
            if (StringUtils.isNotEmpty(selectIndexesSerial)) {
                int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
                //点击上次选中的行只有一个
                if (selects.length == 1 && clickRow == selects[0]) {
                    //点击的是已选中行
                    if (Ints.contains(preSelectIndexes, clickRow)) {
                        //切换后选中数为2的情况
                        if (preSelectIndexes.length == 2) {
                            // With two rows selected before, clicking the org row, or a pair of
                            // org row and template row, clears the selection; otherwise only the
                            // org row is dropped.
                            if (isSelectOrgNode(bill, clickRow) || (isSelectOrgNode(bill, preSelectIndexes[0]) && !isSelectOrgNode(bill, preSelectIndexes[1]))) {
                                treeentry.selectRows(new int[]{}, clickRow);
                                getPageCache().remove("selectIndexes");
                            } else {
                                selects = handleRemoveOrgNode(selects, clickRow);
                                treeentry.selectRows(selects, clickRow);
                                getPageCache().put("selectIndexes", toByteSerialized(selects));
                            }
                        } else {
                            // Re-clicking a row that was selected among more rows restores the
                            // previous selection.
                            treeentry.selectRows(preSelectIndexes, clickRow);
                        }
                        return;
                    }
                    //点击的是未选中行
                    if (rowObj.getLong("pid") == 0L) {//点击组织
                        // collectNodeRowIndexes uses rowIndex from buildCollectDataNodes, which
                        // numbers rows in fully expanded order.
                        expandOneRow(clickRow, orgNum, id);
                        int[] extend = collectNodeRowIndexes(findOrgNode(bill, clickRow), true);
                        selects = extend;
                    } else {//点击模板
                        selects = handleAddOrgNode(selects, clickRow);
                    }
                } else {
                    // When the selection grew, only the newly added row is handled; when it shrank
                    // by exactly one row, that org block or the org row is removed.
                    boolean isIncrease = (selects.length - preSelectIndexes.length) > 0;
                    if (isIncrease) {//只处理新增逻辑
                        if (isSelectOrgNodeVirtual(rowObj)) {
                            int newRowCount = expandOneRow(clickRow, orgNum, id);
                            int[] extend = collectNodeRowIndexesVirtual(findOrgNodeVirtual(bill, orgNum), clickRow);
                            // Expanding the clicked org shifts later selected indexes;
                            // getActualSelects corrects them and adds the org's rows.
                            selects = getActualSelects(clickRow, preSelectIndexes, extend, newRowCount);
                        } else {//选中模板
                            selects = handleAddOrgNode(selects, clickRow);
                        }
                    } else {
                        List<Integer> bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                        boolean isRemoved = bigList.removeAll(Ints.asList(selects));
                        if (isRemoved && bigList.size() == 1) {
                            DynamicObject removedRowObj = getModel().getEntryRowEntity(treeentryentity, bigList.get(0));
                            String removedOrgNum = removedRowObj.getString("orgnumber");
                            if (isSelectOrgNodeVirtual(removedRowObj)) { //移除组织
                                int[] extend = collectNodeRowIndexesVirtual(findOrgNodeVirtual(bill, removedOrgNum), bigList.get(0));
                                bigList = new ArrayList<>(Ints.asList(preSelectIndexes));
                                bigList.removeAll(Ints.asList(extend));
                                selects = Ints.toArray(bigList);

                            } else {//移除模板
                                selects = handleRemoveOrgNode(selects, bigList.get(0));
                            }
                        }
                    }
                }
            } else {
                if (isSelectOrgNodeVirtual(rowObj)) {
                    expandOneRow(clickRow, orgNum, id);
                    int[] extend = collectNodeRowIndexesVirtual(findOrgNodeVirtual(bill, orgNum), clickRow);
                    selects = extend;
                } else {
                    selects = handleAddOrgNode(selects, clickRow);
                }
            }
            bill.nodes.clear();
        } else {
            return;
        }
        // Duplicates from the merges above are removed and the indexes sorted before the grid and
        // the cache are updated.
        Set<Integer> distinct = new HashSet<>(selects.length);
        for (int i : selects) {//去重
            distinct.add(i);
        }
        selects = Ints.toArray(distinct);
        Arrays.sort(selects);
        treeentry.selectRows(selects, -1);
        if (selects.length == 0) {
            getPageCache().remove("selectIndexes");
        } else {
            getPageCache().put("selectIndexes", toByteSerialized(selects));
        }
    }

    /**
     * 由于展开一个节点引起后面的下标变化的处理方案
     *
     * @param preSelectIndexes 上次选中的下标数组
     * @param extend           需要增加的下标数组
     * @param newRowCount      实际增加的行数
     * @return 返回的是正确的选中行下标
     */
    private int[] getActualSelects(int clickRow, int[] preSelectIndexes, int[] extend, int newRowCount) {
        // Shifts previously selected rows after the clicked org by the number of its children,
        // then adds the org's rows. Example: previous {0, 5}, click on org row 2 with 3 children,
        // extend {2, 3, 4, 5}: 5 becomes 8, giving {0, 8, 2, 3, 4, 5}, which rowClick later
        // deduplicates and sorts.
        int currentMaxIndex = preSelectIndexes[preSelectIndexes.length - 1];
        if (clickRow < currentMaxIndex && newRowCount > 0) {//将点击的行后面的选中行下标后移
            for (int i = 0; i < preSelectIndexes.length; i++) {
                if (preSelectIndexes[i] > clickRow) {
                    preSelectIndexes[i] += extend.length - 1;
                }
            }
        }
        return Ints.concat(preSelectIndexes, extend);
    }

    /**
     * 点击组织行选中该组织下所有节点。包含该组织
     */
    private int[] collectNodeRowIndexes(CollectDataTreeNode node, boolean includeSelf) {
        // Returns the org node's rowIndex followed by its children's, or an empty array for a null
        // node.
        List<Integer> selectedInds = new ArrayList<>();
        if (node != null) {
            selectedInds.add(node.rowIndex);
            node.children.forEach(e -> selectedInds.add(e.rowIndex));
        }
        return Ints.toArray(selectedInds);
    }

    /**
     * 点击组织选中该组织下所有节点，拓展行点击返回
     * actClickRow 为实际点击的行索引
     */
    private int[] collectNodeRowIndexesVirtual(CollectDataTreeNode node, int actClickRow) {
        // Assumes the children directly follow the clicked org row, so the indexes run from the
        // clicked row on; row 4 with 3 children gives {4, 5, 6, 7}.
        List<Integer> selectedInds = new ArrayList<>(10);
        if (node != null) {
            selectedInds.add(actClickRow);

            for (CollectDataTreeNode child : node.children) {
                actClickRow++;
                selectedInds.add(actClickRow);
            }
        }
        return Ints.toArray(selectedInds);
    }

    /**
     * Rows with pid 0 are org rows.
     */
    private boolean isSelectOrgNode(CollectDataBill bill, int selectRow) {
        return (getModel().getEntryEntity(treeentryentity).get(selectRow).getLong("pid") == 0L) ? true : false;
    }

    private boolean isSelectOrgNodeVirtual(DynamicObject rowObj) {
        return rowObj.getLong("pid") == 0L ? true : false;
    }

    /**
     * Matches by rowIndex, the position in fully expanded order.
     */
    private CollectDataTreeNode findOrgNode(CollectDataBill bill, int selectRow) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.rowIndex == selectRow) {
                return node;
            }
        }
        return null;
    }

    /**
     * Matches by exact org number.
     */
    private CollectDataTreeNode findOrgNodeVirtual(CollectDataBill bill, String orgNum) {
        for (CollectDataTreeNode node : bill.nodes) {
            if (node.orgNum.equals(orgNum)) {
                return node;
            }
        }
        return null;
    }

    /**
     * 点击了子节点，没有点上组织。
     * 并且组织下的所有子节点都已选中，则将组织节点加入到选中数组中
     */
    private int[] handleAddOrgNode(int[] selects, int clickRow) {
        // Rows are grouped by org number in grid order, so the first row of the group is the org
        // row at seq minus one. If every later row of that org is selected, the org row is added
        // in front. Example: org row 3 with children 4 and 5 and selection {4, 5} gives {3, 4, 5}.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream().collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1;
        if (Ints.contains(selects, pOrgNodeIndex)) {//包含组织
            return selects;
        }

        boolean match = IntStream.rangeClosed(pOrgNodeIndex + 1, pOrgNodeIndex + nodes.size() - 1)
                .allMatch(index -> Ints.contains(selects, index));
        if (match) {
            return Ints.concat(new int[]{pOrgNodeIndex}, selects);
        }
        return selects;
    }


    /**
     * 去掉一个行，并且这个行下面的组织是展开情况
     * 若选中行中含有其组织行 则去掉组织行
     */
    private int[] handleRemoveOrgNode(int[] selects, int clickRow) {
        // Uses the same grouping as handleAddOrgNode and removes the org row of the clicked row's
        // org when it is selected.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(treeentryentity);
        DynamicObject clickRowDy = entryEntity.get(clickRow);
        Map<String, List<DynamicObject>> entryEntityByOrg = entryEntity.stream().collect(Collectors.groupingBy(dy -> dy.getString("orgnumber")));
        List<DynamicObject> nodes = entryEntityByOrg.get(clickRowDy.getString("orgnumber"));
        int pOrgNodeIndex = nodes.get(0).getInt("seq") - 1;
        if (Ints.contains(selects, pOrgNodeIndex)) {//包含组织
            List<Integer> s = new ArrayList<Integer>(Ints.asList(selects));
            s.remove(Integer.valueOf(pOrgNodeIndex));
            selects = Ints.toArray(s);
        }
        return selects;
    }

    /**
     * Remembers the row in the page cache so closedCallBack can update its text, and opens the
     * member dialog unless the row shows the 'no members set' label.
     */
    private void showPageDimSetting(int rowIndex) {
        this.getPageCache().put("pagedimsetting_selectrow", Integer.toString(rowIndex));
        DynamicObject dy = this.getModel().getEntryRowEntity(treeentryentity, rowIndex);
        if (ResManager.loadKDString("无设置成员", "DataCollectedNewPlugin_16", "fi-bcm-formplugin", new Object[0]).equals(dy.getString("pagemember"))) {
            this.getView().showTipNotification(dy.getString("pagemember"));
            return;
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin", "Page dimension member selection")
                , new OPDescMultiLangEnumBridge("%1$s  %2$s  %3$s  %4$s模板成员选择页面展示"
                , "DataCollectedNewPlugin_21", "fi-bcm-formplugin",
                new String[]{dy.getString("orgnumber"), dy.getString("orgname"), dy.getString("tempnumber"), dy.getString("template")}));
        Map<String, Object> map = new HashMap<String, Object>(16);
        map.put("pkId", dy.getLong(ID));
        map.put("modelId", ((DynamicObject) this.getModel().getValue(model)).getLong(ID));
        map.put("orgid", dy.getLong("pid"));
        map.put("orgnumber", dy.getString("orgnumber"));

        this.getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_templatepagemember", ShowType.Modal, ResManager.loadKDString("页面维成员选择", "DataCollectedNewPlugin_36", "fi-bcm-formplugin", new Object[0]), new CloseCallBack(this, "bcm_templatepagemember"), null, map));
    }

    /**
     * 更新选中行页面维度成员显示
     */
    private void updatePageSettingForSelectRow(String value) {
        // Without a remembered row the whole grid is refreshed instead; after use the remembered
        // row is removed.
        String row = this.getPageCache().get("pagedimsetting_selectrow");
        if (StringUtils.isEmpty(row)) {
            this.refrushByFilter();
            return;
        }
        this.getModel().setValue("pagemember", value, Integer.parseInt(row));
        this.getPageCache().remove("pagedimsetting_selectrow");
    }

    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
    }

    /**
     * bcm_templatepagemember returns 'text||part2||part3'; parts two and three form the
     * 'templateNumber||orgNumber' key used by getPageDimDefaultMembs, the text is cached and shown
     * in the remembered row. 'refresh' re-caches the current plan if it still exists.
     * bcm_confirm_getdata resumes execution with the rows saved under 'executecollect_before'.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        String returnData = "";

        if ("bcm_templatepagemember".equals(actionId) && evt.getReturnData() != null) {//获取页面维度成员
            returnData = evt.getReturnData().toString();
            String[] split = returnData.split("\\|\\|");
            getTemplatePageDimDefaultMsgCache().put(split[1] + "||" + split[2], split[0]);
            getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
            updatePageSettingForSelectRow(split[0]);
        } else if ("refresh".equals(actionId)) {
            Object params = evt.getReturnData();
            if (params != null) {
                if (getModel().getValue(SCREENLIST) != null) {
                    DynamicObject plan = (DynamicObject) getModel().getValue(SCREENLIST);
                    long id = plan.getLong(ID);
                    if (QueryServiceHelper.exists("bcm_datacollectplan", id)) {
                        cacheParams(id);
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataCollectedNewPlugin_31", "fi-bcm-formplugin", new Object[0]));
            }

        } else if ("bcm_confirm_getdata".equals(actionId) && evt.getReturnData() != null) {
            DataCollectUtil.datacollectAfterConfirmClearData(evt.getReturnData(), getPageCache(), () -> {
                try {
                    List<Integer> executecollect = (List<Integer>) JSONUtils.cast(this.getPageCache().get("executecollect_before"), List.class);
                    doExecuteCollect(executecollect.stream().mapToInt(Integer::valueOf).toArray());
                } catch (IOException e) {
                    log.error("io error", e);
                }
            });
        }
    }

    /**
     * Lazy expansion: inserts the org's children from the cached bill, then reapplies the cached
     * selection.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        if (checkFilterDims()) {
            return;
        }
        int rowKey = treeNodeEvent.getRowKey();
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
        String orgNum = obj.getString("orgnumber");
        String id = String.valueOf(obj.getLong(ID));
        expandOneRow(rowKey, orgNum, id);
        TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl(treeentryentity);
        String selectIndexesSerial = getPageCache().get("selectIndexes");
        if (StringUtils.isNotEmpty(selectIndexesSerial)) {
            int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
            treeentry.selectRows(preSelectIndexes, rowKey);
        }
    }

    /**
     * Rebuilds the bill from chunks 0 through billIndex; it relies on cacheResult having run for
     * the current grid.
     */
    private CollectDataBill getCollectDataBillFromCache() {
        int n = Integer.parseInt(getPageCache().get("billIndex"));
        CollectDataBill billNodes = new CollectDataBill();

        for (int i = 0; i < n; i++) {
            billNodes.addAll((List<CollectDataTreeNode>) deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial + i)));
        }
        billNodes.addAll((List<CollectDataTreeNode>) deSerializedBytes(getPageCache().get(key_collectDataTreeBillSerial + n)));
        return billNodes;
    }

    /**
     * Counts the rows of the fully expanded tree from the cached bill, ending at total minus one,
     * inserts children under each collapsed org while walking the rows, then selects everything
     * and caches the indexes.
     */
    private void expandAllRow() {
        DynamicObjectCollection orgs = getHavePermOrgSet();
        FilterOrgStructParam param = new FilterOrgStructParam(((DynamicObject)this.getModel().getValue("model")).getLong(ID),
                ((DynamicObject)this.getModel().getValue(scenario)).getLong(ID),
                ((DynamicObject)this.getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject)this.getModel().getValue(period)).getLong(ID));
        EntityVersioningUtil.filterOrgsByMergeStruct(param,orgs);
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, Object> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdSet);
        CollectDataBill billNodes = getCollectDataBillFromCache();
        int count = -1;
        for (CollectDataTreeNode node : billNodes.nodes) {
            count += 1;
            for (CollectDataTreeNode child : node.children)
                count += 1;
        }
        List<CollectDataTreeNode> childList = new ArrayList<>();
        this.getModel().beginInit();
        for (int rowKey = 0; rowKey < count; rowKey++) {
            DynamicObject row = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
            if (row != null) {
                String orgNumber = row.getString("orgnumber");
                String rowId = String.valueOf(row.getLong(ID));
                if (row.getInt("pid") == 0) {
                    DynamicObject nextRow;
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(treeentryentity);
                    int size = entryEntity.size();
                    if (rowKey + 1 >= size) {
                        nextRow = null;
                    } else {
                        nextRow = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
                    }
                    // An org is collapsed when the next row isn't one of its children, that is
                    // when its pid differs from the org row's id.
                    if (nextRow == null || nextRow.getLong("pid") != Long.parseLong(rowId)) {
                        for (CollectDataTreeNode node : billNodes.nodes) {
                            if (node.orgNum.equalsIgnoreCase(orgNumber)) {
                                childList = node.children;
                                break;
                            }
                        }
                        int[] insertRows = this.getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
                        int i = 0;
                        for (int insertRow : insertRows) {
                            DynamicObject newRow = this.getModel().getEntryRowEntity(treeentryentity, insertRow);
                            setData(newRow, childList, i, rowId, insertRows, temOrgNameMap, dims, cube);
                            i++;
                        }
                    }
                }
            }
        }
        this.getModel().endInit();
        // selects ends up holding 1 to count followed by 0, every row of the expanded tree; 2 orgs
        // with 2 children each give count 5 and {1, 2, 3, 4, 5, 0}.
        int[] selects = new int[count + 1];
        for (int i = 0; i < count; i++) {
            selects[i] = i + 1;
        }
        this.getView().updateView(treeentryentity);
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        treeEntryGrid.selectRows(selects, 1);
        getPageCache().put("selectIndexes", toByteSerialized(selects));
        cacheResultVirtual();
    }

    /**
     * Inserts the org's children after rowKey unless they are already there, moves cached selected
     * indexes at or after the first inserted row down by the number inserted, and returns that
     * number, 0 when already expanded. Example: cached {1, 6} and 3 rows inserted at 2 give {1,
     * 9}.
     */
    private int expandOneRow(int rowKey, String orgNum, String id) {
        DynamicObjectCollection orgs = getHavePermOrgSet();
        FilterOrgStructParam param = new FilterOrgStructParam(((DynamicObject)this.getModel().getValue("model")).getLong(ID),
                ((DynamicObject)this.getModel().getValue(scenario)).getLong(ID),
                ((DynamicObject)this.getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject)this.getModel().getValue(period)).getLong(ID));
        EntityVersioningUtil.filterOrgsByMergeStruct(param,orgs);
        List<Long> orgIdAll = orgs.stream().map(e -> e.getLong(ID)).distinct().collect(Collectors.toList());
        Set<Long> orgIdSet = new HashSet<>(orgIdAll);
        Map<Object, Object> dims = DimensionUtil.getDimMap("bcm_dimension", NUMBER, "shortnumber", getModelId());
        String cube = MemberReader.findModelNumberById(getModelId());
        List<Long> templateIds = this.templateIds == null ? getTemplateModels() : this.templateIds;
        Map<String, Object> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdSet);
        int[] insertRows = new int[0];
        DynamicObject obj;
        int size = this.getModel().getEntryEntity(treeentryentity).size();
        if (rowKey + 1 >= size) {
            obj = null;
        } else {
            obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
        }
        // The org counts as expanded when the next row's pid equals the org row id.
        if (obj == null || obj.getLong("pid") != Long.parseLong(id)) {
            List<CollectDataTreeNode> childList = new ArrayList<>();
            CollectDataBill billNodes = getCollectDataBillFromCache();
            for (CollectDataTreeNode node : billNodes.nodes) {
                if (node.orgNum.equalsIgnoreCase(orgNum)) {
                    childList = node.children;
                    break;
                }
            }
            this.getModel().beginInit();
            insertRows = this.getModel().batchInsertEntryRow(treeentryentity, rowKey, childList.size());
            int i = 0;
            for (int insertRow : insertRows) {
                DynamicObject row = this.getModel().getEntryRowEntity(treeentryentity, insertRow);
                setData(row, childList, i, id, insertRows, temOrgNameMap, dims, cube);
                i++;
            }
            this.getModel().endInit();
        }
        TreeEntryGrid treeEntryGrid = this.getView().getControl(treeentryentity);
        this.getView().updateView(treeentryentity);

        String selectIndexesSerial = getPageCache().get("selectIndexes");
        if (StringUtils.isNotEmpty(selectIndexesSerial)) {
            if (insertRows.length > 0) {
                int[] preSelectIndexes = (int[]) deSerializedBytes(selectIndexesSerial);
                int insertRow = insertRows[0];
                int length = insertRows.length;
                // 插入行之后的已选下标顺延
                int[] selects = Arrays.stream(preSelectIndexes).map(index -> index >= insertRow ? index + length : index).toArray();
                getPageCache().put("selectIndexes", toByteSerialized(selects));
            }
        }

        // Focuses the org row after the grid is updated.
        treeEntryGrid.focusCell(rowKey, "orgnumber");
        cacheResultVirtual();
        return insertRows.length;
    }

    /**
     * Fills an inserted child row in the same shape fillDynaEntryByVs gives template rows: id ends
     * up as the template id, pid as the org row id and seq as the position within the org. The
     * modifier is wrapped in a new bos_user object that carries only the id.
     */
    private void setData(DynamicObject row, List<CollectDataTreeNode> childList, int index, String id, int[] insertRows, Map<String, Object> temOrgNameMap, Map<Object, Object> dims, String cube) {
        CollectDataTreeNode child = childList.get(index);
        row.set(ID, insertRows[index]);
        row.set("orgnumber", child.orgNum);
        row.set("orgname", child.orgName);
        row.set("tempcatalog", child.templateCatalog);
        row.set("tempnumber", child.templateNum);
        row.set("template", child.templateName);
        row.set("executestatus", child.executeStatus);
        row.set(ID, child.templateId);
        row.set("pid", id);
        row.set("seq", index);
        if (child.isSaveByDim) {
            row.set("pagemember", getPageDimDefaultMembs(child, templateIds, temOrgNameMap, dims, cube));
        } else {
            row.set("pagemember", null);
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set(ID, child.collectModifier);
        row.set("modifier", user);
        row.set("modifydate", child.collectTime);
        row.set("startdate", child.startTime);
        row.set("datacollectid", child.id);
    }

    /**
     * Only page-dimension texts are saved again after expansion; the bill chunks stay as they are.
     */
    private void cacheResultVirtual() {
        this.getPageCache().put(key_templatePageDimMsgSerial, toByteSerialized(getTemplatePageDimDefaultMsgCache()));
    }


    /**
     * Passes the orgs with the current model, scenario, year number and period to
     * OrgServiceHelper.getMergeOrgListByParentDisable.
     */
    private void filterOrgs(DynamicObjectCollection orgs) {
        OrgServiceHelper.getMergeOrgListByParentDisable(orgs, ((DynamicObject) this.getModel().getValue("model")).getString(ID),
                ((DynamicObject) this.getModel().getValue(scenario)).getLong(ID),
                ((DynamicObject) this.getModel().getValue(year)).getString(NUMBER),
                ((DynamicObject) this.getModel().getValue(period)).getString(ID),
                null);
    }

    /**
     * Serializable node of the cached bill: org nodes carry the 'all' label and their children;
     * template nodes carry template fields, status, times and, in id, the bcm_datacollect record
     * id set by fillExecuteStatus.
     */
    static class CollectDataTreeNode implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String orgNum;
        private String orgName;
        private Object orgId;
        private String templateCatalog;
        private String templateNum;
        private String templateName;
        private Object templateId;
        private String pageDimName;
        /**
         * Every node starts as not executed until fillExecuteStatus finds a record.
         */
        private String executeStatus = ResManager.loadKDString("未执行", "DataCollectedNewPlugin_22", "fi-bcm-formplugin", new Object[0]);
        private Object collectModifier;
        private Date collectTime;
        private Date startTime;
        /**
         * Position in the fully expanded tree, used by findOrgNode and collectNodeRowIndexes.
         */
        private int rowIndex = 0;
        private boolean isSaveByDim;
        private Long datacollectid;
        private List<CollectDataTreeNode> children = new ArrayList<CollectDataTreeNode>();

        void addChild(CollectDataTreeNode child) {
            children.add(child);
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * Serializable list of org nodes that cacheResult splits into page-cache chunks and
     * getCollectDataBillFromCache rebuilds.
     */
    static class CollectDataBill implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<CollectDataTreeNode> nodes = new ArrayList<CollectDataTreeNode>();

        void addAll(List<CollectDataTreeNode> nodeList) {
            nodes.addAll(nodeList);
        }

        void add(CollectDataTreeNode node) {
            nodes.add(node);
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * Mutable holder that lets the lambdas in getPageViewCount increase a count.
     */
    static class Counter {

        private int count = 0;

        Counter(int initVal) {
            this.count = initVal;
        }
    }


}
