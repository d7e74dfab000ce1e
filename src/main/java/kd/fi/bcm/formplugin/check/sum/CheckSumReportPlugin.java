/*
 * Renders the reconciliation summary report in a spreadsheet control and drives confirm, unconfirm
 * and drill-down actions on its rows. On creation the plugin puts the model id and the precision
 * setting in the page cache, runs a summary over the merge nodes of the serialized CheckParam, and
 * then rebuilds the sheet. The rebuild queries bcm_checkrecordsum rows, one per entry, and groups
 * them by summary id. It then writes a header, entry rows, one total row per group, spans, styles
 * and a row filter through a batched invoker, and mirrors every value into a server-side
 * SpreadManager. That model is cached as JSON in the page cache, so later toolbar clicks can read
 * the id and isautoelim user objects stored in column 0 of the selected rows. Confirm and
 * unconfirm send those ids to CheckSumHelper and rebuild the sheet; drill-down opens
 * bcm_checkdetail for the linked detail records.
 */
package kd.fi.bcm.formplugin.check.sum;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.api.CheckRecordEntityHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.sum.CheckSumHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckLayoutEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.check.CheckHelper;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * The overridden getSpreadKey, getSpreadModel and cacheSpreadModel keep one SpreadManager per
 * plugin instance in currentManager. A serialized copy of it is kept in the page cache under
 * CHECK_SM_CACHE_KEY, and getSpreadModel falls back to that copy when the field is null.
 */
public class CheckSumReportPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /**
     * Shared watch logger; refreshSumData writes the stack text of a failed summary run here.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckSumReportPlugin.class);
    /**
     * Key of the spreadsheet control, returned by getSpreadKey and passed with every client call
     * so the commands reach this control.
     */
    protected static final String SPREAD_KEY = "report";
    // 汇总报告缓存的key
    public static final String CHECK_SM_CACHE_KEY = "check_spreadManager";
    // 初始行数
    public static final int INIT_ROW_COUNT = 50;

    // 样式map
    private static final Map<String, Object> CENTER_STYLE_MAP = ImmutableMap.of(
            SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1,
            SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

    // bcm_checkrecordsum的字段
    public static final String SELECT_FIELDS = "id,model,createtime,modifytime,modifier.name,status,scene," +
            "creator,checktmpl,checktmpl.number,year,period,process,cvtdifmoney,currency," +
            "oppositeentity,oppositeentity.number,myentity,myentity.number," +
            "mycvtmoney,opcvtmoney,myelimmoney,opelimmoney,isautoelim" +
            ",createtype,mark,entity,entity.longnumber,number, entryentity.ismydata, " +
            "entryentity.checktmplentry, entryentity.entrycvtmoney, entryentity.entryelimmoney, " +
            "entryentity.isdiffitem,entryentity.seq";
    // 初始列数
    public static final int INIT_COL_COUNT = 20;
    /**
     * Custom-parameter names that openCheckDetail copies unchanged from this form's show parameter
     * into the detail form.
     */
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Formats the modification time of summary-created rows; it is held per plugin instance, not
     * shared statically.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // 当前的SpreadManager
    private SpreadManager currentManager = null;


    /**
     * Registers the click listener for the toolbar named toolbarap, so its buttons reach
     * itemClick, including the diff button set up in setBtnVisible.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Runs when the form data is created and expects the model id in the show parameter under
     * KEY_MODEL_ID. The precision setting is cached before the first refresh because formatValue
     * reads it through getUserDefineScale during that refresh.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Stored as a string in the page cache so later requests of the same page can read it
        // back.
        getPageCache().put("KEY_MODEL_ID", modelId + "");
        // Fetched once per page from the model configuration; getUserDefineScale parses and
        // range-checks it on every rebuild.
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
        setBtnVisible(modelId);
        //初始化汇总数据
        refreshSumData();
    }

    /**
     * Builds a toolbar item keyed btn_aobo8, captioned with the direct diff-mode name, and hands
     * it with the model id to CheckHelper.initDiffButton. itemClick treats any key that starts
     * with btn_aobo as a confirm action.
     */
    private void setBtnVisible(Long modelId) {
        //动态定义操作
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey("btn_aobo8");
        barItemAp.setId("btn_aobo8");
        barItemAp.setName(new LocaleString(DiffModeEnum.DIRECT.getName()));
        barItemAp.setOperationStyle(1);
        CheckHelper.initDiffButton(modelId, getView(), barItemAp, false, 1);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Diff buttons share the btn_aobo prefix, so they are matched before the switch.
        // CheckHelper.getDiffPairByBinSign maps the key to the mode and method pair that doAudit
        // forwards to CheckSumHelper.
        if (key.startsWith("btn_aobo")) {
            Pair<DiffModeEnum, DiffMethodEnum> diffPair = CheckHelper.getDiffPairByBinSign(key);
            doAudit(diffPair);
        } else {
            switch (key) {
                // Re-runs the summary of the check records and then rebuilds the sheet.
                case "btn_refreshsum":
                    refreshSumData();
                    break;
                // Rebuilds the sheet from the stored summary rows without re-running the summary.
                case "btn_refresh":
                    refreshSpread(true);
                    break;
                case "btn_checkdetail":
                    openCheckDetail();
                    break;
                // Passing null as the diff pair makes doAudit call CheckSumHelper.unAudit instead
                // of doAudit.
                case "btn_unaudit":
                    doAudit(null);
                default:
                    break;
            }
        }
    }


    /**
     * 过程操作（确认、反确认）
     *
     * @param diffPair
     */
    private void doAudit(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        // Confirms the summary records behind the selected rows when diffPair is given, and
        // unconfirms them when it is null. The CheckParam is deserialized from the form's custom
        // parameter, and its scene, year and period values go to the archiving check before any
        // selection is read.
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        CheckHelper.isExistArchiving(getModelId(), checkParam.getScene().p2,
                checkParam.getYear().p2, checkParam.getPeriod().p2);
        // Keys are summary record ids read from the column 0 user objects of the selected rows.
        // Header, total and empty rows carry none and are skipped, so a selection made only of
        // such rows leaves the map empty.
        Map<Long, String> idAutoelimMap = getSelectedRows();
        if (idAutoelimMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效行的单元格。",
                    "CheckSumReportPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        CheckResult checkResult;
        // Only the id set is sent; the isautoelim values in the map are not used here.
        if (diffPair == null) {
            checkResult = CheckSumHelper.unAudit(idAutoelimMap.keySet(), checkParam);
        } else {
            checkResult = CheckSumHelper.doAudit(idAutoelimMap.keySet(), checkParam, diffPair);
        }

        // Localised action word, reused by both the failure and the success log descriptions
        // through the %1$s placeholder.
        String action = diffPair == null ? ResManager.loadKDString("反确认", "CheckSumReportPlugin_28", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("确认", "CheckSumReportPlugin_27", "fi-bcm-formplugin", new Object[0]);
        // On failure the sheet is not rebuilt, so the grid keeps showing the state it had before
        // the call.
        if (!checkResult.getSuccess()) {
            getView().showErrorNotification(checkResult.getMessage());
            writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总报告", "CheckSumReportPlugin_29", "fi-bcm-formplugin", "sumCheckReport"), new OPDescMultiLangEnumBridge("%1$s失败", "CheckSumReportPlugin_33", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{action})));
            return;
        }

        // Extra detail returned by the helper, when present, is shown in a message box before the
        // rebuild.
        if (checkResult.getData() != null) {
            getView().showMessage(ResManager.loadKDString("操作完成", "CheckSumReportPlugin_31", "fi-bcm-formplugin", new Object[0]), checkResult.getData().toString(), MessageTypes.Default);
        }

        writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总报告", "CheckSumReportPlugin_29", "fi-bcm-formplugin", "sumCheckReport"), new OPDescMultiLangEnumBridge("%1$s成功", "CheckSumReportPlugin_34", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{action})));
        // Rebuilds with its own loading mask so the grid shows the new statuses.
        refreshSpread(true);
    }

    /**
     * 刷新汇总数据
     */
    private void refreshSumData() {
        // The mask is shown here and not again by refreshSpread(false), which hides it when the
        // rebuild ends. The catch block also hides it so that the error notice is not covered by
        // the mask.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                "CheckSumReportPlugin_23", "fi-bcm-formplugin", new Object[0])));
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        try {
            // Recomputes the summary records for the CheckParam's merge nodes. The number of merge
            // entity ids fills the placeholder of the success log.
            CheckServiceHelper.sumCheckRecord(checkParam);
            writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总数据", "CheckSumReportPlugin_25", "fi-bcm-formplugin", "sumData"), new OPDescMultiLangEnumBridge("%1$s个合并节点汇总数据成功", "CheckSumReportPlugin_26", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{checkParam.getMergeEntityIds().size() + ""})));
            this.getView().showSuccessNotification(ResManager.loadKDString("汇总数据执行成功。",
                    "CheckSumReportPlugin_30", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            this.getView().hideLoading();
            logger.error(ThrowableHelper.toString(e));
        }
        // Runs whether or not the summary succeeded, so the sheet always shows what is currently
        // stored.
        refreshSpread(false);
    }

    /**
     * 刷新spread
     */
    private void refreshSpread(boolean isShowLoading) {
        // False when the caller already shows the mask, as refreshSumData does.
        if(isShowLoading) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
                    "CheckSumReportPlugin_23", "fi-bcm-formplugin", new Object[0])));
        }

        String checkParamStr = (String) this.getView().getFormShowParameter().getCustomParam("checkParam");
        // Without a serialized CheckParam nothing is drawn and the previous grid stays as it is.
        if (StringUtil.isEmptyString(checkParamStr)) {
            return;
        }
        CheckParam param = (CheckParam) ObjectSerialUtil.deSerializedBytes(checkParamStr);
        // Resets the client control to an empty 50 by 20 grid before writing; bulidData appends
        // rows beyond 50 when the report needs more.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(),
                AdjustModelUtil.getEmptyJson(INIT_ROW_COUNT, INIT_COL_COUNT));
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());

        // A fresh model replaces any cached one, so getEffectiveSheet below and every write during
        // the build use this new instance rather than the JSON copy in the page cache.
        currentManager = new SpreadManager("check_report_sum", null);
        Sheet sheet = getEffectiveSheet();
        // Starts the server sheet empty before the header and data cells are mirrored into it.
        sheet.clear();
        buildSpreadAndData(param);
        // Persists the filled model so that getSelectedRows in a later request can find the id and
        // isautoelim user objects even when currentManager is null.
        cacheSpreadModel(getSpreadModel());
        this.getView().hideLoading();
    }

    /**
     * 构建表头、数据
     *
     * @param param
     */
    private void buildSpreadAndData(CheckParam param) {
        // Batch mode collects the commands issued below, and startToInvoke sends them together at
        // the end.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        // The same sheet that refreshSpread just cleared. Values are written both to it and to the
        // client so the two stay aligned.
        Sheet sheet = getEffectiveSheet();

        //构建表头
        CheckLayoutEnum checkLayout = CheckHelper.getCheckLayout(getModelId());
        // The layout decides the column set. USING gives separate my-side and opposite-side
        // columns; any other layout gives one entity, account and amount set per row.
        List<CheckReportColumn> headerColumns = getHeaderColumn(checkLayout);
        buildHeader(headerColumns, sheet, invoker);
        //数据
        bulidData(headerColumns, param, checkLayout, sheet, invoker);
        // 锁定单元格
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(),
                sheet.getMaxColumnCount());
        // 居中布局
        invoker.setStyle(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), CENTER_STYLE_MAP);
        // Lock, centring and borders cover rows 0 up to getMaxRowCount of the server sheet, which
        // by now holds the header, every entry row and every total row.
        CheckHelper.setSpreadBorder(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), invoker);
        //格式化数字
        formatValue(headerColumns.stream().filter(CheckReportColumn::isDigital).map(CheckReportColumn::getIndex).collect(Collectors.toList()), sheet, invoker);
        // Sends all queued commands for header, data, lock, style, border and number format in one
        // batch.
        invoker.startToInvoke();
    }


    /**
     * 构建数据
     *
     * @param headerColumns
     * @param param
     * @param checkLayout
     * @param sheet
     * @param invoker
     */
    private void bulidData(List<CheckReportColumn> headerColumns, CheckParam param,
                           CheckLayoutEnum checkLayout, Sheet sheet, SpreadEasyInvoker invoker) {
        // The filter selects stored summary rows by model, scene, year and period, by the merge
        // nodes converted from ids to numbers in the entity member tree, by consolidation scheme
        // and by the chosen templates. The p1 element of each pair is the filter value.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", param.getModel().p1);
        builder.add("scene", "=", param.getScene().p1);
        builder.add("year", "=", param.getYear().p1);
        builder.add("period", "=", param.getPeriod().p1);
        builder.add("entity.number", "in", MemberReader.change2MemberNumsById(param.getModel().p1,
                "bcm_entitymembertree", param.getMergeEntityIds()));
        builder.add("entity.cslscheme", "=", param.getCslschemeId());
        builder.add("checktmpl", "in", param.getCheckTmpl().p1);
        // SELECT_FIELDS includes entryentity fields, so each result row is one entry of a summary
        // record and the header fields repeat on every row. The sort keeps rows of one template,
        // node, my entity, opposite entity, status and auto flag together, which fixes the order
        // of the groups.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecordsum",
                SELECT_FIELDS, builder.toArray(), "checktmpl.number asc,entity.longnumber asc, myentity.number asc, oppositeentity.number asc, status asc, isautoelim asc");


        // With no rows the sheet keeps only the header, and no hyperlinks, totals or filter are
        // set.
        if (doc == null || doc.size() <= 0) {
            return;
        }
        // Indexes the columns by number, keeping the first column if a number repeats. The
        // total-row code below looks up cvtdifmoney and the layout's amount columns here, so those
        // numbers must exist in getHeaderColumn for the layout.
        Map<String, CheckReportColumn> colMap = headerColumns.stream().collect(Collectors.toMap(CheckReportColumn::getNumber, e -> e, (e1, e2) -> e1));
        // Resolved once per build and passed to every display-name lookup.
        String showStyle = getShowStyle();
        //对账模板
        Set<Long> checktmplIds = doc.stream().map(e -> e.getLong("checktmpl")).collect(Collectors.toSet());
        // Reads the templates used by the result rows, keeping only detail scopes whose sign is
        // accounttree. Each returned row is one scope member of one template entry, ordered by
        // entry sequence and then by scope sequence.
        QFBuilder tmpBuilder = new QFBuilder();
        tmpBuilder.add("model", "=", param.getModel().p1);
        tmpBuilder.add("id", "in", checktmplIds);
        tmpBuilder.add("entryentity.detailscope.sign", "in", "accounttree");
        DynamicObjectCollection tmpDocs = QueryServiceHelper.query("bcm_checktmpl", "id,number,name,entryentity.id,entryentity.detailscope.memberid,entryentity.detailscope.scope", tmpBuilder.toArray(), "entryentity.seq asc,entryentity.detailscope.seq asc");
        // tmplMap holds the number and name of each template, and entryAccountMap holds the
        // (member id, scope) list of each template entry. tmplEntryIndexMap holds each entry's row
        // position in tmpDocs and is used later as its sort key.
        Map<Long, Pair<String, String>> tmplMap = new HashMap<>(16);
        Map<Long, List<Pair<Long, Integer>>> entryAccountMap = new HashMap<>(16);
        Map<Long, Integer> tmplEntryIndexMap = new HashMap<>(16);
        for (int i = 0; i < tmpDocs.size(); i++) {
            DynamicObject tmp = tmpDocs.get(i);
            tmplMap.put(tmp.getLong("id"), Pair.onePair(tmp.getString("number"), tmp.getString("name")));
            Long entryId = tmp.getLong("entryentity.id");
            // An entry with several scope rows is written several times, and the last row's
            // position wins. Because rows are ordered by entry sequence, the positions still
            // follow entry order: entry A with 2 scopes and then entry B with 1 give A=1 and B=2.
            tmplEntryIndexMap.put(entryId, i);
            // Scope members build up in query order, and getAccountString keeps that order when
            // joining them.
            List<Pair<Long, Integer>> accounts = entryAccountMap.computeIfAbsent(entryId, key -> new ArrayList<>(16));
            accounts.add(Pair.onePair(tmp.getLong("entryentity.detailscope.memberid"), tmp.getInt("entryentity.detailscope.scope")));
        }

        // 50 - 49 = 1: row 0 is the header, so data starts at row 1.
        int rowCount = INIT_ROW_COUNT - 49;
        // Column index sets split by merge type. Type 2 columns are spanned over every entry row
        // of a group; type 1 columns are spanned over each side's block in the single-layer
        // layout.
        Set<Integer> bigSpans = headerColumns.stream().filter(e -> e.getMergeType() == 2).map(CheckReportColumn::getIndex).collect(Collectors.toSet());
        Set<Integer> smallSpans = headerColumns.stream().filter(e -> e.getMergeType() == 1).map(CheckReportColumn::getIndex).collect(Collectors.toSet());
        //根据主数据分组
        Map<Long, List<DynamicObject>> groupMap = doc.stream().collect(Collectors.groupingBy(e -> e.getLong("id"), LinkedHashMap::new, Collectors.toList()));
        // 计算总行数
        int allCount = getAllRowCount(groupMap, checkLayout);
        // getAllRowCount mirrors the row layout below. The client grid starts with INIT_ROW_COUNT
        // rows, so only the surplus is appended; a count of 63, for example, appends 13 rows at
        // index 50.
        if (allCount > INIT_ROW_COUNT) {
            SpreadClientInvoker.appendRows(getClientViewProxy(), getSpreadKey(), INIT_ROW_COUNT,
                    allCount - INIT_ROW_COUNT);
        }
        // Collects one column 0 range per group; after the loop they all become hyperlinks bound
        // to openCheckDetail.
        List<Map<String, Object>> hyperLinkRangeList = new ArrayList<>(16);
        // groupMap groups rows by summary id in query order (LinkedHashMap). Each group is one
        // summary record, drawn as its entry rows followed by one total row.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            // Remembers the group's first row for the group-wide spans and the hyperlink range.
            int gourpStartIndex = rowCount;
            //主要内容
            List<DynamicObject> allDoc = entry.getValue();
            if(CollectionUtils.isEmpty(allDoc)){
                continue;
            }
            // Default span height is the entry count, which in the single layer equals my rows
            // plus opposite rows; the double-layer branch replaces it.
            int mergeRowSize = allDoc.size();
            // The first entry row supplies the record-level fields (id, status, totals, entities)
            // shared by all rows of the group.
            DynamicObject header = allDoc.get(0);
            // Splits entries into my side (true) and opposite side (false). An absent side becomes
            // an empty list, and each side is then sorted by its template entry position.
            Map<Boolean, List<DynamicObject>> myoppoMap = allDoc.stream().collect(Collectors.groupingBy(e -> e.getBoolean("entryentity.ismydata")));
            //本方
            List<DynamicObject> myDocs = sortByTmplEntry(myoppoMap.getOrDefault(true, new ArrayList<>(16)), tmplEntryIndexMap);
            //对方
            List<DynamicObject> oppoDocs = sortByTmplEntry(myoppoMap.getOrDefault(false, new ArrayList<>(16)), tmplEntryIndexMap);

            // In the double layer, row i pairs my entry i with opposite entry i, and getDoc
            // returns null past the shorter list so that side's cells stay empty. For example, 3
            // my entries and 1 opposite entry give 3 rows, and the second and third rows have only
            // the my side.
            if (CheckLayoutEnum.USING == checkLayout) {
                //双层模式
                int groupMaxSize = Math.max(myDocs.size(), oppoDocs.size());
                // Spans and the hyperlink cover exactly the paired rows.
                mergeRowSize = groupMaxSize;
                for (int i = 0; i < groupMaxSize; i++) {
                    // Only i == 0 writes the record-level difference, which the span then
                    // stretches over the group.
                    setRowData(header, getDoc(myDocs, i), getDoc(oppoDocs, i), headerColumns, tmplMap, entryAccountMap, sheet, invoker, rowCount, showStyle, i == 0);
                    rowCount++;
                }

            } else {
                //单层模式
                boolean isGroupFirstRow = true;
                //本方分组起始行
                int mystart = rowCount;
                // In the single layer, my entries come first and then opposite entries, one row
                // each. isGroupFirstRow stays true until a row is written, so with no my entries
                // the first opposite row gets the difference value.
                for (DynamicObject myDoc : myDocs) {
                    setRowData(header, myDoc, null, headerColumns, tmplMap, entryAccountMap, sheet, invoker, rowCount, showStyle, isGroupFirstRow);
                    isGroupFirstRow = false;
                    rowCount++;
                }
                // Type 1 columns are spanned over the my block alone; with no my entries the span
                // has height 0.
                for (Integer colIndex : smallSpans) {
                    invoker.setSpan(mystart, colIndex, myDocs.size(), 1);
                }
                //对方分组起始行
                int oppostart = rowCount;
                // The opposite block starts where the my block ended.
                for (DynamicObject oppoDoc : oppoDocs) {
                    setRowData(header, null, oppoDoc, headerColumns, tmplMap, entryAccountMap, sheet, invoker, rowCount, showStyle, isGroupFirstRow);
                    isGroupFirstRow = false;
                    rowCount++;
                }
                for (Integer colIndex : smallSpans) {
                    invoker.setSpan(oppostart, colIndex, oppoDocs.size(), 1);
                }
            }
            // Column 0 of all the group's entry rows becomes one clickable range; the total row is
            // not included.
            addToRangMap(hyperLinkRangeList, gourpStartIndex, 0, mergeRowSize, 1);
            // Type 2 columns are merged across the group's entry rows only, leaving the total row
            // separate.
            for (Integer colIndex : bigSpans) {
                invoker.setSpan(gourpStartIndex, colIndex, mergeRowSize, 1);
            }

            // Record-level amounts from the group header feed the total row, which is written at
            // rowCount, the first row after the group's entries.
            BigDecimal mycvtmoney = header.getBigDecimal("mycvtmoney");
            BigDecimal myelimmoney = header.getBigDecimal("myelimmoney");
            BigDecimal opcvtmoney = header.getBigDecimal("opcvtmoney");
            BigDecimal oppoelimmoney = header.getBigDecimal("opelimmoney");
            BigDecimal cvtdifmoney = header.getBigDecimal("cvtdifmoney");
            // cvtdifmoney exists in both column layouts, so this lookup finds a column whichever
            // layout is active.
            Integer cvtdifmoneyIndex = colMap.get("cvtdifmoney").getIndex();

            //合计行
            if (CheckLayoutEnum.USING == checkLayout) {
                //双层模式
                Integer mycvtmoneyIndex = colMap.get("mycvtmoney").getIndex();
                // In the double layer the four side amounts and the difference go into their own
                // columns. The lookups rely on the USING column numbers, including oppocvtmoney
                // and oppoelimmoney for the opposite amounts.
                Integer myelimmoneyIndex = colMap.get("myelimmoney").getIndex();
                Integer opcvtmoneyIndex = colMap.get("oppocvtmoney").getIndex();
                Integer oppoelimmoneyIndex = colMap.get("oppoelimmoney").getIndex();
                invoker.updataValue(rowCount, mycvtmoneyIndex, mycvtmoney);
                sheet.getCell(rowCount, mycvtmoneyIndex).setValue(mycvtmoney);
                invoker.updataValue(rowCount, myelimmoneyIndex, myelimmoney);
                sheet.getCell(rowCount, myelimmoneyIndex).setValue(myelimmoney);
                invoker.updataValue(rowCount, opcvtmoneyIndex, opcvtmoney);
                sheet.getCell(rowCount, opcvtmoneyIndex).setValue(opcvtmoney);
                invoker.updataValue(rowCount, oppoelimmoneyIndex, oppoelimmoney);
                sheet.getCell(rowCount, oppoelimmoneyIndex).setValue(oppoelimmoney);
                invoker.updataValue(rowCount, cvtdifmoneyIndex, cvtdifmoney);
                sheet.getCell(rowCount, cvtdifmoneyIndex).setValue(cvtdifmoney);
            } else {
                //单层模式
                Integer entrycvtmoneyIndex = colMap.get("entrycvtmoney").getIndex();
                // The single layer has one amount pair, so my and opposite amounts are added with
                // null counted as zero; my 100 and opposite null give 100.
                Integer entryelimmoneyIndex = colMap.get("entryelimmoney").getIndex();
                BigDecimal cvtsum = addBigDecimal(mycvtmoney, opcvtmoney);
                BigDecimal elimsum = addBigDecimal(myelimmoney, oppoelimmoney);
                invoker.updataValue(rowCount, entrycvtmoneyIndex, cvtsum);
                sheet.getCell(rowCount, entrycvtmoneyIndex).setValue(cvtsum);
                invoker.updataValue(rowCount, entryelimmoneyIndex, elimsum);
                sheet.getCell(rowCount, entryelimmoneyIndex).setValue(elimsum);
                invoker.updataValue(rowCount, cvtdifmoneyIndex, cvtdifmoney);
                sheet.getCell(rowCount, cvtdifmoneyIndex).setValue(cvtdifmoney);
            }

            // Labels the total row in column 0, colors the whole row with style 3, and merges the
            // label across columns 0 to 2.
            String sumStr = ResManager.loadKDString("合计", "CheckSumReportPlugin_20", "fi-bcm-formplugin", new Object[0]);
            invoker.updataValue(rowCount, 0, sumStr);
            sheet.getCell(rowCount, 0).setValue(sumStr);
            invoker.setStyle(rowCount, 0, 1, headerColumns.size(), CheckHelper.getColorStyleMap("3"));
            invoker.setSpan(rowCount, 0, 1, 3);
            // The next group starts right after this total row.
            rowCount++;
        }
        // Hyperlink clicks call openCheckDetail, which reads the rows through getSelectedRows.
        invoker.setHyperLinkCellSimple(hyperLinkRangeList, "openCheckDetail");
        // Row filter from row 1. rowCount is the next free row, so rowCount - 1 is the number of
        // entry and total rows; rows 1 to 14 filled give rowCount 15 and a height of 14.
        setSpreadFilter(1, 0, rowCount - 1, headerColumns.size());
    }

    /**
     * 计算总行数
     *
     * @param groupMap
     * @param checkLayout
     * @return
     */
    private int getAllRowCount(Map<Long, List<DynamicObject>> groupMap, CheckLayoutEnum checkLayout) {
        //总行数
        //头
        int allCount = INIT_ROW_COUNT - 49;
        // Returns the rows the report needs: 1 header row, the entry rows of each group, one total
        // row per group and 5 spare rows. Entry rows per group are the larger of the my and
        // opposite sizes in the double layer, and all entries otherwise. Double layer with groups
        // of 3/2 and 1/4 my/opposite entries: 1 + 3 + 4 + 2 + 5 = 15.
        int groupCount = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            //主要内容
            List<DynamicObject> allDocs = entry.getValue();
            if (CheckLayoutEnum.USING == checkLayout) {
                //双层模式
                Map<Boolean, List<DynamicObject>> myoppoMap = allDocs.stream().collect(Collectors.groupingBy(e -> e.getBoolean("entryentity.ismydata")));
                List<DynamicObject> myDocs = myoppoMap.getOrDefault(true, new ArrayList<>(16));
                List<DynamicObject> oppoDocs = myoppoMap.getOrDefault(false, new ArrayList<>(16));
                groupCount = Math.max(myDocs.size(), oppoDocs.size());
            } else {
                groupCount = allDocs.size();
            }
            allCount += groupCount;
        }
        //分组总计
        allCount += groupMap.size();
        //尾
        allCount += 5;
        return allCount;
    }

    /**
     * 获取当前选中的行
     */
    private Map<Long, String> getSelectedRows() {
        // Maps summary id to isautoelim for every selected row whose column 0 cell holds both user
        // objects, and rows of one group collapse to a single key. Multi-range selections from the
        // selector are used when present; otherwise the single range position string is parsed.
        Map<Long, String> idAutoelimMap = new HashMap<>(16);
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                // Each selection gives a start row and a row count, and only column 0 is read,
                // whatever columns were selected.
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; ++i) {
                    Object autoElim = sheet.getCell(row + i, 0).getUserObject("isautoelim");
                    Object id = sheet.getCell(row + i, 0).getUserObject("id");
                    // Header, total and blank rows have no user objects and are skipped.
                    if (autoElim != null && id != null) {
                        idAutoelimMap.put(LongUtil.toLong(id), autoElim.toString());
                    }
                }
            }
        } else {
            String rangePosition = selector.getRangePosition();
            if (StringUtils.isNotEmpty(rangePosition)) {
                // Rows from the range's y start to its y end are scanned inclusively.
                RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
                for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                    Object autoElim = sheet.getCell(i, 0).getUserObject("isautoelim");
                    Object id = sheet.getCell(i, 0).getUserObject("id");
                    if (autoElim != null && id != null) {
                        idAutoelimMap.put(LongUtil.toLong(id), autoElim.toString());
                    }
                }
            }
        }
        return idAutoelimMap;
    }

    /**
     * 打开明细对账报告
     */
    public void openCheckDetail() {
        // Opens the detail report for the records linked to the selected summaries. Linked detail
        // ids come from bcm_checkrecord_link, and an empty result means the summaries changed
        // since the sheet was drawn.
        Map<Long, String> idAutoelimMap = getSelectedRows();
        if (idAutoelimMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效行的单元格。",
                    "CheckSumReportPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_checkrecord_link", "id,checkrecordsum,checkrecord",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("checkrecordsum", "in", idAutoelimMap.keySet())});
        if (docs.size() <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("关联对账记录已被更新，请刷新后再查看明细对账报告。",
                    "CheckSumReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // Linked records are split by their summary's isautoelim value. Auto and manual summaries
        // need every linked record still present; summary-created ones need at least one.
        Set<Long> autoManualTypes = new HashSet<>(16);
        Set<Long> sumTypes = new HashSet<>(16);
        for (DynamicObject doc : docs) {
            long sumId = doc.getLong("checkrecordsum");
            long recordId = doc.getLong("checkrecord");
            // Values other than AUTO, MANUAL and SUM put the record in neither set, so it is not
            // checked but is still opened below.
            String autoelimeType = idAutoelimMap.get(sumId);
            if (CheckSumStatusEnum.AUTO.getValue().equals(autoelimeType) || CheckSumStatusEnum.MANUAL.getValue().equals(autoelimeType)) {
                autoManualTypes.add(recordId);
            }
            if (CheckSumStatusEnum.SUM.getValue().equals(autoelimeType)) {
                sumTypes.add(recordId);
            }
        }

        if (CollectionUtils.isNotEmpty(autoManualTypes)) {
            DynamicObjectCollection checkRecords = QueryServiceHelper.query("bcm_checkrecord", "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "in", autoManualTypes)});
            // Fewer records found than linked means some no longer exist, so the user is asked to
            // re-summarise.
            if (autoManualTypes.size() != checkRecords.size()) {
                getView().showErrorNotification(ResManager.loadKDString("关联对账记录已被更新，请重新汇总数据。",
                        "CheckSumReportPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        if (CollectionUtils.isNotEmpty(sumTypes)) {
            DynamicObjectCollection checkRecords = QueryServiceHelper.query("bcm_checkrecord", "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "in", sumTypes)});
            if (checkRecords == null || checkRecords.size() <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("关联对账记录已被更新，请重新汇总数据。",
                        "CheckSumReportPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // All linked ids, whatever their type, go to the detail form.
        Set<Long> checkRecordIds = docs.stream().map(e -> e.getLong("checkrecord")).collect(Collectors.toSet());
        // Ids are joined by underscores, so ids 11 and 12 give 11_12 in set order. Its hash in the
        // page id lets the same set of records reuse an open tab.
        String obId = checkRecordIds.stream().map(Object::toString).collect(Collectors.joining("_"));
        FormShowParameter param;
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id combines this page, the app, the user and the hash of the id set.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        // A new form is opened unless a main view exists, holds a page with this id, and a parent
        // view exists; when all three hold, the existing page is activated instead.
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            // Falls back to this view when there is no main view.
            mainPageView = mainPageView == null ? getView() : mainPageView;
            param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.setCustomParam("id", checkRecordIds);
            param.setPageId(pageId);
            param.setCustomParam("model", getModelId());
            param.setCustomParam("KEY_MODEL_ID", this.getModelId());
            param.setCustomParam("createtype", this.getView().getFormShowParameter().getCustomParam("createtype"));
            param.setCustomParam("KEY_ISROOT", this.getView().getFormShowParameter().getCustomParam("KEY_ISROOT"));
            param.setCustomParam("cslschemeId", getView().getFormShowParameter().getCustomParam("cslschemeId"));

            // 场景
            param.setCustomParam("KEY_SCENARIO_ID", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
            // 年度
            param.setCustomParam(KEY_YEAR_ID, getView().getFormShowParameter().getCustomParam(KEY_YEAR_ID));
            // 期间
            param.setCustomParam(KEY_PERIOD_ID, getView().getFormShowParameter().getCustomParam(KEY_PERIOD_ID));
            // The serialized CheckParam and the show style are passed through so the detail form
            // works on the same scope and naming.
            param.setCustomParam("checkParam", getView().getFormShowParameter().getCustomParam("checkParam"));
            param.setCustomParam("showstyle", getView().getFormShowParameter().getCustomParam("showstyle"));
            // Tags the request with the source value sum_page.
            param.setCustomParam("fromPage", "sum_page");
            //存在多级弹框
            if(parentView == null){
                // Without a parent view the form is shown from this view. Otherwise it is shown
                // from the parent view, the case of nested dialogs, and the action is sent to that
                // view.
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            }else{
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        } else {
            // Already open: brings that tab forward instead of opening a second copy.
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
    }

    /**
     * BigDecimal相加
     *
     * @param first
     * @param second
     * @return
     */
    private BigDecimal addBigDecimal(BigDecimal first, BigDecimal second) {
        // Adds two amounts, counting null as zero; used by the single-layer totals.
        if (first == null) {
            first = BigDecimal.ZERO;
        }
        if (second == null) {
            second = BigDecimal.ZERO;
        }
        return first.add(second);
    }

    /**
     * 按照分录所在的对账模板顺序排序
     *
     * @param docs
     * @param tmplEntryIndexMap
     */
    private List<DynamicObject> sortByTmplEntry(List<DynamicObject> docs, Map<Long, Integer> tmplEntryIndexMap) {
        // Writes each entry's template position into its entryentity.seq field, overwriting the
        // queried sequence, and then sorts ascending. Entries whose template entry was not
        // returned by the template query get Integer.MAX_VALUE and go last. List.sort is stable,
        // so ties keep query order, and the list is sorted in place and returned.
        for (DynamicObject doc : docs) {
            doc.set("entryentity.seq", tmplEntryIndexMap.getOrDefault(doc.getLong("entryentity.checktmplentry"), Integer.MAX_VALUE));
        }
        docs.sort(Comparator.comparing(e -> e.getInt("entryentity.seq")));
        return docs;
    }

    /**
     * 展示样式，number|name
     *
     * @return
     */
    private String getShowStyle() {
        // A show style in the parent page cache takes precedence over this form's own showstyle
        // parameter. When neither is set, getDisplayName shows number|name.
        IFormView parentView = this.getView().getParentView();
        String parentShowstyle = parentView == null ? null : parentView.getPageCache().get("showstyle");
        if (StringUtils.isNotEmpty(parentShowstyle)) {
            return parentShowstyle;
        }
        return (String) this.getView().getFormShowParameter().getCustomParam("showstyle");
    }

    /**
     * 数字格式化
     *
     * @param digitalColumns
     * @param sheet
     * @param invoker
     */
    private void formatValue(List<Integer> digitalColumns, Sheet sheet, SpreadEasyInvoker invoker) {
        // Applies a thousands-separated format with the configured decimals, right alignment and
        // vertical centring to every digital column from row 1 down. Decimals fall back to 2 when
        // no valid setting exists: 2 gives #,##0.00, 0 gives #,##0 and 4 gives #,##0.0000.
        if(digitalColumns.size() > 0) {
            Integer scale = getUserDefineScale();
            if(scale== null){
                scale = 2;
            }
            Map<String, Object> styleMap = new HashMap<>(16);
            StringBuilder sb = new StringBuilder("#,##0");
            // The point is added only when decimals follow, so a scale of 0 yields an integer
            // format.
            if (scale > 0) {
                sb.append(".");
            }
            for (int i = 0; i < scale; i++) {
                sb.append("0");
            }
            styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            List<Map<String, Object>> rangeList = new ArrayList<>(16);
            // Each range starts at row 1, under the header, and spans getMaxRowCount - 1 rows, so
            // the total rows are formatted too.
            digitalColumns.forEach(digitalColumn -> addToRangMap(rangeList, 1, digitalColumn, sheet.getMaxRowCount() - 1, 1));
            invoker.setStyle(rangeList, styleMap);
        }
    }

    /**
     * 获取用户自定义的精度
     *
     * @return
     */
    private Integer getUserDefineScale() {
        // Returns the checkScale setting as an integer when it parses and lies between 0 and 10
        // inclusive, and null otherwise. ' 3 ' gives 3 and '12' gives null; 'abc' is logged and
        // gives null.
        String scaleStr = getPageCache().get("checkScale");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(StringUtils.trim(scaleStr));
                if (scale >= 0 & scale <= 10) {
                    return scale;
                }
            } catch (Exception e) {
                log.error("获取用户自定义的精度出现异常。", e);
            }
        }
        return null;
    }

    /**
     * Appends one range map (row, column, row count, column count) under the hyperlink range keys;
     * formatValue reuses the same shape for its style ranges.
     */
    public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c,
                             int rc, int cc) {
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
    }


    /**
     * 构建表头
     *
     * @param headerColumns
     * @param sheet
     * @param invoker
     */
    private void buildHeader(List<CheckReportColumn> headerColumns, Sheet sheet, SpreadEasyInvoker invoker) {
        // Writes each column name into row 0 of both the client and the server sheet, colors the
        // header with style 1, and sets each column width.
        int size = headerColumns.size();
        for (CheckReportColumn header : headerColumns) {
            invoker.updataValue(0, header.getIndex(), header.getName());
            sheet.getCell(0, header.getIndex()).setValue(header.getName());
        }
        invoker.setStyle(0, 0, 1, size, CheckHelper.getColorStyleMap("1"));

        // 设置列宽
        for (CheckReportColumn header : headerColumns) {
            invoker.setColumnsWidth(header.getIndex(), header.getColWidth());
        }
        // Freezes one row, so the header stays visible while scrolling.
        invoker.setFrozenSheet(1, 0, 0, 0, "gray", 0);
    }


    /**
     * 添加一行数据
     *
     * @param header
     * @param myDoc
     * @param oppoDoc
     * @param headerColumns
     * @param tmplMap
     * @param entryAccountMap
     * @param sheet
     * @param invoker
     * @param rowIndex
     * @param showStyle
     * @param isGroupFirstRow 是否分组的第一行
     */
    private void setRowData(DynamicObject header, DynamicObject myDoc, DynamicObject oppoDoc,
                            List<CheckReportColumn> headerColumns, Map<Long,
            Pair<String, String>> tmplMap, Map<Long,
            List<Pair<Long, Integer>>> entryAccountMap, Sheet sheet,
                            SpreadEasyInvoker invoker, int rowIndex, String showStyle,
                            boolean isGroupFirstRow) {
        // Writes one grid row. Record-level columns come from header and side-specific columns
        // from myDoc or oppoDoc, either of which may be null; doc is whichever is present,
        // preferring myDoc. Each value is set on the server cell and sent to the client.
        DynamicObject doc = myDoc != null ? myDoc : oppoDoc;
        for (CheckReportColumn column : headerColumns) {
            Integer columnIndex = column.getIndex();
            switch (column.getNumber()) {
                case "number":
                    updateValue(header, invoker, sheet, rowIndex, columnIndex, "number");
                    // The column 0 cell of every entry row stores the summary id and isautoelim,
                    // which getSelectedRows reads back for confirm, unconfirm and drill-down.
                    sheet.getCell(rowIndex, columnIndex).setUserObject("id", header.getLong("id"));
                    sheet.getCell(rowIndex, columnIndex).setUserObject("isautoelim", header.getString("isautoelim"));
                    break;
                case "checktmpl":
                    Long tmplId = header.getLong("checktmpl");
                    // Unknown template ids fall back to a blank pair, which getDisplayName turns
                    // into an empty string.
                    String tmplName = getDisplayName(tmplMap.getOrDefault(tmplId, Pair.onePair("", "")), showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(tmplName);
                    invoker.updataValue(rowIndex, columnIndex, tmplName);
                    break;
                case "entity":
                    // Uses the helper's display value first and falls back to the member tree
                    // lookup when it is blank.
                    String entity = CheckRecordEntityHelper.getEntityDisplayValue("entity", getModelId(),
                            header.getLong("entity"), showStyle);
                    if (StringUtils.isBlank(entity)) {
                        entity = getMemberStr(header.getLong("entity"), "bcm_entitymembertree", showStyle);
                    }
                    sheet.getCell(rowIndex, columnIndex).setValue(entity);
                    invoker.updataValue(rowIndex, columnIndex, entity);
                    break;
                case "currency":
                    String currency = getMemberStr(header.getLong("currency"), "bcm_currencymembertree", showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(currency);
                    invoker.updataValue(rowIndex, columnIndex, currency);
                    break;
                case "myentity":
                    String myentity = CheckRecordEntityHelper.getEntityDisplayValue("myentity", getModelId(),
                            header.getLong("myentity"), showStyle);
                    if (StringUtils.isBlank(myentity)) {
                        myentity = getMemberStr(header.getLong("myentity"), "bcm_entitymembertree", showStyle);
                    }
                    sheet.getCell(rowIndex, columnIndex).setValue(myentity);
                    invoker.updataValue(rowIndex, columnIndex, myentity);
                    break;
                case "multimyentity":
                    // A my row shows the record's my entity and an opposite row shows the record's
                    // opposite entity. In the single layer, where only one doc is passed, the
                    // column therefore holds the entity of the row's own side.
                    long myentityId = 0;
                    if (myDoc != null) {
                        myentityId = header.getLong("myentity");
                    }
                    if (oppoDoc != null) {
                        myentityId = header.getLong("oppositeentity");
                    }
                    String multimyentity = getMemberStr(myentityId, "bcm_entitymembertree", showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(multimyentity);
                    invoker.updataValue(rowIndex, columnIndex, multimyentity);
                    break;
                case "myaccount":
                    if (myDoc != null) {
                        // Accounts are those of the entry's template entry; an entry with no
                        // account scopes shows an empty string.
                        String accountStr = getAccountString(entryAccountMap.get(myDoc.getLong("entryentity.checktmplentry")), showStyle);
                        sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                        invoker.updataValue(rowIndex, columnIndex, accountStr);
                    }
                    break;
                case "mycvtmoney":
                    if (myDoc != null) {
                        BigDecimal mycvtmoney = myDoc.getBigDecimal("entryentity.entrycvtmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(mycvtmoney);
                        invoker.updataValue(rowIndex, columnIndex, mycvtmoney);
                    }

                    break;
                case "myelimmoney":
                    if (myDoc != null) {
                        BigDecimal myelimmoney = myDoc.getBigDecimal("entryentity.entryelimmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(myelimmoney);
                        invoker.updataValue(rowIndex, columnIndex, myelimmoney);
                    }
                    break;
                case "oppositeentity":
                    String oppositeentity = CheckRecordEntityHelper.getEntityDisplayValue("oppositeentity", getModelId(),
                            header.getLong("oppositeentity"), showStyle);
                    if (StringUtils.isBlank(oppositeentity)) {
                        oppositeentity = getMemberStr(header.getLong("oppositeentity"), "bcm_entitymembertree", showStyle);
                    }
                    sheet.getCell(rowIndex, columnIndex).setValue(oppositeentity);
                    invoker.updataValue(rowIndex, columnIndex, oppositeentity);
                    break;
                case "multioppositeentity":
                    // Counterpart of multimyentity: the entity on the other side of the row.
                    long oppoentityId = 0;
                    if (myDoc != null) {
                        oppoentityId = header.getLong("oppositeentity");
                    }
                    if (oppoDoc != null) {
                        oppoentityId = header.getLong("myentity");
                    }
                    String multioppoentity = getMemberStr(oppoentityId, "bcm_entitymembertree", showStyle);
                    sheet.getCell(rowIndex, columnIndex).setValue(multioppoentity);
                    invoker.updataValue(rowIndex, columnIndex, multioppoentity);
                    break;
                case "oppoaccount":
                    if (oppoDoc != null) {
                        String accountStr = getAccountString(entryAccountMap.get(oppoDoc.getLong("entryentity.checktmplentry")), showStyle);
                        sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                        invoker.updataValue(rowIndex, columnIndex, accountStr);
                    }
                    break;

                case "oppocvtmoney":
                    if (oppoDoc != null) {
                        BigDecimal oppocvtmoney = oppoDoc.getBigDecimal("entryentity.entrycvtmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(oppocvtmoney);
                        invoker.updataValue(rowIndex, columnIndex, oppocvtmoney);
                    }
                    break;
                case "oppoelimmoney":
                    if (oppoDoc != null) {
                        BigDecimal oppoelimmoney = oppoDoc.getBigDecimal("entryentity.entryelimmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(oppoelimmoney);
                        invoker.updataValue(rowIndex, columnIndex, oppoelimmoney);
                    }
                    break;
                case "cvtdifmoney":
                    // Written only on the group's first row because the column is merged over the
                    // group.
                    if (isGroupFirstRow) {
                        BigDecimal cvtdifmoney = header.getBigDecimal("cvtdifmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(cvtdifmoney);
                        invoker.updataValue(rowIndex, columnIndex, cvtdifmoney);
                    }
                    break;
                case "status":
                    // Unknown status codes leave the cell empty.
                    CheckStatusEnum status = CheckStatusEnum.getEnumNotThrow(header.getInt("status"));
                    if (status != null) {
                        sheet.getCell(rowIndex, columnIndex).setValue(status.getName());
                        invoker.updataValue(rowIndex, columnIndex, status.getName());
                    }
                    break;
                case "isautoelim":
                    CheckSumStatusEnum autoelim = CheckSumStatusEnum.getEnumByValue(header.getString("isautoelim"));
                    if (autoelim != null) {
                        sheet.getCell(rowIndex, columnIndex).setValue(autoelim.getName());
                        invoker.updataValue(rowIndex, columnIndex, autoelim.getName());
                    }
                    break;
                case "modifier":
                    // Modifier and modification time are shown only for rows created by summing
                    // (SUM); other types get an empty string.
                    String modifier = "";
                    CheckSumStatusEnum autoelimStatus = CheckSumStatusEnum.getEnumByValue(header.getString("isautoelim"));
                    if (autoelimStatus != null) {
                        if (CheckSumStatusEnum.SUM == autoelimStatus) {
                            modifier = header.getString("modifier.name");
                        }
                    }
                    sheet.getCell(rowIndex, columnIndex).setValue(modifier);
                    invoker.updataValue(rowIndex, columnIndex, modifier);
                    break;
                case "modifytime":
                    String modifytime = "";
                    CheckSumStatusEnum autoStatus = CheckSumStatusEnum.getEnumByValue(header.getString("isautoelim"));
                    if (autoStatus != null) {
                        if (CheckSumStatusEnum.SUM == autoStatus) {
                            Date modifyDate = header.getDate("modifytime");
                            if (modifyDate != null) {
                                modifytime = dateFormat.format(modifyDate);
                            }
                        }
                    }
                    sheet.getCell(rowIndex, columnIndex).setValue(modifytime);
                    invoker.updataValue(rowIndex, columnIndex, modifytime);
                    break;
                case "account":
                    // Single-layer columns read whichever side doc is present.
                    if (doc != null) {
                        String accountStr = getAccountString(entryAccountMap.get(doc.getLong("entryentity.checktmplentry")), showStyle);
                        sheet.getCell(rowIndex, columnIndex).setValue(accountStr);
                        invoker.updataValue(rowIndex, columnIndex, accountStr);
                    }
                    break;
                case "entrycvtmoney":
                    if (doc != null) {
                        BigDecimal oppocvtmoney = doc.getBigDecimal("entryentity.entrycvtmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(oppocvtmoney);
                        invoker.updataValue(rowIndex, columnIndex, oppocvtmoney);
                    }
                    break;
                case "entryelimmoney":
                    if (doc != null) {
                        BigDecimal oppoelimmoney = doc.getBigDecimal("entryentity.entryelimmoney");
                        sheet.getCell(rowIndex, columnIndex).setValue(oppoelimmoney);
                        invoker.updataValue(rowIndex, columnIndex, oppoelimmoney);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取成员编号、名称
     *
     * @param memberId
     * @param entityNum
     * @return
     */
    private String getMemberStr(long memberId, String entityNum, String showStyle) {
        // Looks the member up in the given tree of the current model; a node that is not found
        // yields an empty string.
        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), entityNum, memberId);
        if (IDNumberTreeNode.NotFoundTreeNode != node) {
            return getDisplayName(Pair.onePair(node.getNumber(), node.getName()), showStyle);
        }
        return "";
    }

    /**
     * 更新表格中的值
     *
     * @param header
     * @param invoker
     * @param sheet
     * @param rowIndex
     * @param columnIndex
     * @param field
     */
    private void updateValue(DynamicObject header, SpreadEasyInvoker invoker, Sheet sheet, int rowIndex, Integer columnIndex, String field) {
        // Writes the raw string of a header field to both the sheet and the client.
        String value = header.getString(field);
        sheet.getCell(rowIndex, columnIndex).setValue(value);
        invoker.updataValue(rowIndex, columnIndex, value);
    }

    /**
     * 获取表头
     *
     * @param showType
     * @return
     */
    public List<CheckReportColumn> getHeaderColumn(CheckLayoutEnum showType) {
        // Column order here fixes the spreadsheet column order, because indexes are assigned from
        // list position at the end. number must stay first: getSelectedRows reads ids from column
        // 0, and the total label spans columns 0 to 2.
        List<CheckReportColumn> result = new ArrayList<>(16);
        if (CheckLayoutEnum.USING == showType) {
            result = Lists.newArrayList(
                    new CheckReportColumn("number", ResManager.loadKDString("编码", "CheckSumReportPlugin_1", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("checktmpl", ResManager.loadKDString("对账模板", "CheckSumReportPlugin_2", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("entity", ResManager.loadKDString("合并节点", "CheckSumReportPlugin_3", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("currency", ResManager.loadKDString("币种", "CheckSumReportPlugin_21", "fi-bcm-formplugin", new Object[0]), false, 0),

                    new CheckReportColumn("myentity", ResManager.loadKDString("本方单位", "CheckSumReportPlugin_4", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("myaccount", ResManager.loadKDString("本方科目", "CheckSumReportPlugin_5", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("mycvtmoney", ResManager.loadKDString("本方对账金额", "CheckSumReportPlugin_6", "fi-bcm-formplugin", new Object[0]), true, 0),
                    new CheckReportColumn("myelimmoney", ResManager.loadKDString("本方抵销金额", "CheckSumReportPlugin_18", "fi-bcm-formplugin", new Object[0]), true, 0),

                    new CheckReportColumn("oppositeentity", ResManager.loadKDString("对方单位", "CheckSumReportPlugin_7", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("oppoaccount", ResManager.loadKDString("对方科目", "CheckSumReportPlugin_8", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("oppocvtmoney", ResManager.loadKDString("对方对账金额", "CheckSumReportPlugin_9", "fi-bcm-formplugin", new Object[0]), true, 0),
                    new CheckReportColumn("oppoelimmoney", ResManager.loadKDString("对方抵销金额", "CheckSumReportPlugin_19", "fi-bcm-formplugin", new Object[0]), true, 0),
                    new CheckReportColumn("cvtdifmoney", ResManager.loadKDString("对账差异", "CheckSumReportPlugin_10", "fi-bcm-formplugin", new Object[0]), true, 2),
                    new CheckReportColumn("status", ResManager.loadKDString("状态", "CheckSumReportPlugin_11", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("isautoelim", ResManager.loadKDString("是否自动", "CheckSumReportPlugin_12", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("modifier", ResManager.loadKDString("最后修改人", "CheckSumReportPlugin_13", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("modifytime", ResManager.loadKDString("最后修改时间", "CheckSumReportPlugin_14", "fi-bcm-formplugin", new Object[0]), false, 2)
            );
        } else {
            result = Lists.newArrayList(
                    new CheckReportColumn("number", ResManager.loadKDString("编码", "CheckSumReportPlugin_1", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("checktmpl", ResManager.loadKDString("对账模板", "CheckSumReportPlugin_2", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("entity", ResManager.loadKDString("合并节点", "CheckSumReportPlugin_3", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("currency", ResManager.loadKDString("币种", "CheckSumReportPlugin_21", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("multimyentity", ResManager.loadKDString("本方单位", "CheckSumReportPlugin_4", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("multioppositeentity", ResManager.loadKDString("对方单位", "CheckSumReportPlugin_7", "fi-bcm-formplugin", new Object[0]), false, 0),
                    new CheckReportColumn("account", ResManager.loadKDString("科目", "CheckSumReportPlugin_15", "fi-bcm-formplugin", new Object[0]), false, 0),

                    new CheckReportColumn("entrycvtmoney", ResManager.loadKDString("对账金额", "CheckSumReportPlugin_16", "fi-bcm-formplugin", new Object[0]), true, 0),
                    new CheckReportColumn("entryelimmoney", ResManager.loadKDString("抵销金额", "CheckSumReportPlugin_17", "fi-bcm-formplugin", new Object[0]), true, 0),
                    new CheckReportColumn("cvtdifmoney", ResManager.loadKDString("对账差异", "CheckSumReportPlugin_10", "fi-bcm-formplugin", new Object[0]), true, 2),
                    new CheckReportColumn("status", ResManager.loadKDString("状态", "CheckSumReportPlugin_11", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("isautoelim", ResManager.loadKDString("是否自动", "CheckSumReportPlugin_12", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("modifier", ResManager.loadKDString("最后修改人", "CheckSumReportPlugin_13", "fi-bcm-formplugin", new Object[0]), false, 2),
                    new CheckReportColumn("modifytime", ResManager.loadKDString("最后修改时间", "CheckSumReportPlugin_14", "fi-bcm-formplugin", new Object[0]), false, 2)
            );
        }
        // Index equals list position, so cvtdifmoney is column 12 in the double layer and column 9
        // in the single layer.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setIndex(i);
        }
        return result;
    }

    /**
     * 获取科目字符串拼接
     *
     * @param pairs
     * @param showStyle number|name
     * @return
     */
    private String getAccountString(List<Pair<Long, Integer>> pairs, String showStyle) {
        // Builds the comma-joined account text of a template entry; a null or empty list gives an
        // empty string.
        if (CollectionUtils.isEmpty(pairs)) {
            return "";
        }
        List<String> strList = new ArrayList<>(16);
        for (Pair<Long, Integer> pair : pairs) {
            // Account members are shown in the chosen style; ids not found in the account tree are
            // looked up as defined property values.
            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", pair.p1);
            if (IDNumberTreeNode.NotFoundTreeNode != node) {
                strList.add(getDisplayName(Pair.onePair(node.getNumber(), node.getName()), showStyle));
            } else {
                IDNumberTreeNode propertyNode = MemberReader.findMemberById(getModelId(), "bcm_definedpropertyvalue", pair.p1);
                if (IDNumberTreeNode.NotFoundTreeNode != propertyNode) {
                    // Climbs to the root of the property value's tree so the text reads root
                    // name:value name.
                    IDNumberTreeNode topParentNode = propertyNode;
                    while (topParentNode.getParent() != null) {
                        topParentNode = topParentNode.getParent();
                    }
                    String str = topParentNode.getName() + ":" + propertyNode.getName();
                    // The range name is appended unless the scope is VALUE_10, so a property value
                    // with another range gives root:value,range name.
                    if (RangeEnum.getRangeByVal(pair.p2) != RangeEnum.VALUE_10) {
                        str += "," + RangeEnum.getRangeByVal(pair.p2.intValue()).getName();
                    }
                    strList.add(str);
                }
            }
        }
        // Ids found in neither tree are left out of the text.
        return String.join(",", strList);
    }

    /**
     * 获取名称
     *
     * @param pair
     * @param showStyle
     * @return
     */
    private String getDisplayName(Pair<String, String> pair, String showStyle) {
        // number shows only the number and name only the name; any other style, null included,
        // shows number|name, such as A01|Head. When both parts are blank the result is an empty
        // string.
        if (StringUtils.isBlank(pair.p1) && StringUtils.isBlank(pair.p2)) {
            return "";
        }
        if ("number".equals(showStyle)) {
            return pair.p1;
        }
        if ("name".equals(showStyle)) {
            return pair.p2;
        }
        return pair.p1 + "|" + pair.p2;
    }


    /**
     * 从List中获取数据，获取不到为null
     *
     * @param docs
     * @param index
     * @return
     */
    private DynamicObject getDoc(List<DynamicObject> docs, Integer index) {
        // Returns null past the end, which lets the double layer pair lists of different lengths.
        if (index < docs.size()) {
            return docs.get(index);
        }
        return null;
    }

    /**
     * 设置过滤条件
     *
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    void setSpreadFilter(int r, int c, int rc, int cc) {
        // Sends a row filter for the given range to the client, using the cell style method key
        // names.
        Map<String, Object> range = new HashMap(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetRowFilterMethod(getClientViewProxy(), getSpreadKey(), Lists.newArrayList(range));
    }


    /**
     * The report uses the first sheet of the current model. getSpreadModel must return a model
     * here, which refreshSpread ensures by creating one first.
     */
    protected Sheet getEffectiveSheet() {
        return getSpreadModel().getBook().getSheet(0);
    }


    /**
     * ==================SpreadManager相关====================
     **/
    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Returns the in-memory model if set; otherwise rebuilds it from the JSON in the page
        // cache and keeps it. Returns null when nothing is cached.
        if (currentManager != null) {
            return currentManager;
        }
        String data = getPageCache().get(CHECK_SM_CACHE_KEY);
        if (StringUtils.isEmpty(data)) {
            return null;
        } else {
            currentManager = JsonSerializerUtil.toSpreadManager(data);
            return currentManager;
        }
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // Keeps the model in memory and replaces the cached JSON, so later requests of the page
        // rebuild the same grid and user objects.
        currentManager = sm;
        getPageCache().put(CHECK_SM_CACHE_KEY, JsonSerializerUtil.toJson(sm));
    }

}
