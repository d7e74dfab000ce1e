package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.adjust.catalog.AdjustCatalogHelper;
import kd.fi.bcm.spread.model.DimMember;
import org.apache.commons.collections.CollectionUtils;
import com.alibaba.fastjson.JSONObject;
import java.util.function.Function;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.sdk.epm.cm.adjust.model.node.SimpleDimMemberNode;
import kd.sdk.epm.cm.adjust.util.AdjustPluginExtProxyUtil;
import java.util.EventObject;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.Maps;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import java.util.Locale;
import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.SaveOperationTask;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.model.IDimMember;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.util.PlatUtil;
import java.util.stream.IntStream;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import java.text.DecimalFormat;
import java.util.StringJoiner;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;


/**
 * 类名: AbstractRptAdjustDraftBasePlugin
 * <p>
 * 描述: 报表调整 流程草稿基类
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Page-cache key holding "1" or "0" for the operation permission; setOperationPerm and
     * getOperationPerm write and read the same literal, so the two must change together.
     */
    protected static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    /**
     * A debit, credit or sum cell whose posted value equals this "+" marks its row as the
     * balancing row of its group; handleUpdateMulvalueAfterEvent compares against the same literal
     * and calculateGroupBalanceData then fills that cell with the amount that offsets the group.
     */
    public static final String CAL_BALANCE_DATA_SYMBLE = "+";
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";
    /**
     * Key of the spreadsheet control; getSpreadKey returns it and the client invocations in this
     * class pass the same "adjustreport" literal.
     */
    protected static final String SPREAD_KEY = "adjustreport";
    /**
     * Callback id matched by confirmCallBack, where a Yes answer deletes entries that extend the
     * current one before the sent-back notice appears.
     */
    private static final String action_back = "action_back";
    /**
     * Action id matched by doClosedCallBack to show the audit-success notice when the form opened
     * under this id closes.
     */
    private static final String action_audit = "action_audit";
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    /**
     * Page-cache key dropped through removeCache after temporary and regular saves.
     */
    protected static final String SHOW_NUMBER = "showNumber";
    /**
     * Property names that copyDyObject copies from the template data object filled in actionSave
     * or actionTempSave onto each new data row; properties left null on the template are not
     * copied, so the row keeps its own value.
     */
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};
    /**
     * Toolbar keys handled by changeJournalType; the first two switch the entry to the period or
     * year journal type and the third switches it back to normal.
     */
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    /**
     * Page-cache key for the serialized map from extra-currency header sign, such as "debit_" plus
     * a currency number, to column index, built in getMuitlCurrencyIndexMap.
     */
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    /**
     * Page-cache key removed in refreshSpreadData whenever the sheet is reloaded from storage.
     */
    public static final String CACHE_SORT_FLAG = "sortFlag";
    /**
     * Status codes "a" to "i" are all treated as audited: afterCreateNewData shows the audit text
     * for them and lockAuditedSheet locks the sheet.
     */
    protected static final List<String> interseq = Arrays.asList(new String[]{"a", "b", "c", "d", "e", "f", "g", "h",
            "i"});
    // 不需要标记为手动修改的列
    private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("entryrowtype");
            add("entrysource");
            add("linksource");
            add("ischanged");
        }
    });

    /**
     * Registers the SpreadDataModel built by getSpreadDataModelService as the spread action
     * service and installs the spread listeners, both after the base initialization.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        // 从复制页面打开时隐藏创建联动按钮
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(Boolean.FALSE, new String[]{"btn_createlinkage"});
        }
    }

    /**
     * Hands the base plugin the bookkeeping columns named above, which it leaves out of its
     * manual-change marking.
     */
    @Override
    protected Set<String> getNoNeedManualChangedColNumSet() {
        return noNeedManualChangedColNumSet;
    }

    /**
     * Handles one batch of posted cells, each a map with row "r", column "c" and value "v". Cells
     * are sorted by the header sign of their column; dimension updates run first because they
     * write the membid and membnumber user objects that the amount and balance steps read, then
     * amounts, balancing rows and the remaining columns follow. A null or empty batch returns at
     * once.
     */
    @Override
    public void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        // The scheme context's number map tells dimension signs apart from amount and other signs.
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
        // Column index to header sign; a posted column missing from this map is skipped.
        Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
        Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();//维度成员数据记录
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();//金额，科目，变动类型值
        Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();//其它值
        //key:行索引 value:【debit（原币借方），credit（原币贷方） ，summoney（原币借方-贷方）】
        Map<Integer, String> balanceRows = new LinkedHashMap<>(16);
        List<Integer> refreshOlapOrgRows = new ArrayList<>(16);
        String sign = null;
        Object value = null;
        Set<Integer> rows = new HashSet<>(16);
        // Dimension columns plus the six amount columns; an edit in any of them can trigger the
        // entity auto-fill below.
        Set<Integer> autoFillEntityColumSet = getAutoFillEntityColum();
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            // Row and column come from the client as objects and are parsed through their string
            // form.
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            if (sign == null) {
                continue;
            }
            // Rows whose entity or olap-org cell changed are remembered so their olap-org cell
            // style is refreshed at the end.
            if ("Entity".equals(sign) || "olaporg".equals(sign)) {
                refreshOlapOrgRows.add(row);
            }
            // A cleared cell posts null; it becomes "" so the dimension step clears the cell and
            // the amount step treats the column as emptied.
            value = Objects.isNull(postDataInfo.get("v")) ? "" : postDataInfo.get("v");
            // 维度处理
            if (sctx.getNumberMap().containsKey(sign)) {
                //非RAdj流程不修改“币别”列
                if ("RAdj".equals(getAdjustModel().getProcess()) || !"Currency".equals(sign)) {
                    // Outside the RAdj process a posted Currency value is dropped here, matching
                    // restAjustLockCell, which locks that column for other processes.
                    dimMemDataTable.put(row, col, value);
                    // These dimension cells also go into the amount table only so their rows join
                    // the amount recomputation; fillCurrencyMoneyNodeSummoney reads the row's
                    // account and currency, and the dimension column keys match none of the amount
                    // column indices.
                    if ("Account".equals(sign) || "ChangeType".equals(sign)
                            || "Entity".equals(sign) || "Currency".equals(sign)) {
                        summoryDataTable.put(row, col, value);
                    }
                }
            } else if (sign.startsWith("credit")) {
                // A "+" in the credit column marks the row as balanced on the credit side; debit
                // works the same way, and a later debit or credit mark in the same row replaces an
                // earlier one.
                if ("+".equals(value)) {
                    balanceRows.put(row, "credit");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("debit")) {
                if ("+".equals(value)) {
                    balanceRows.put(row, "debit");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("summoney")) {
                if ("+".equals(value)) {
                    // The sum column marks the row only when no debit or credit mark exists yet,
                    // so posting debit "+" and summoney "+" in one row keeps "debit".
                    balanceRows.computeIfAbsent(row, a -> "summoney");
                }
                summoryDataTable.put(row, col, value);
            } else if (sign.startsWith("cvtbefore") || sign.startsWith("rate")) {//折前借方、贷方、借贷方
                // Pre-conversion amounts and rates only need recomputation, never balancing.
                summoryDataTable.put(row, col, value);
            } else {
                // Any remaining sign, such as olaporg or description, goes to the plain value
                // table.
                otherDataTable.put(row, col, value);
            }
            // Every row touched by a signed column is collected for default filling, change
            // marking and the modified flag.
            rows.add(row);

            // Auto-fill runs only on RADJ entries in the bcm_adjustoffset_entry form, when the
            // edited column is not Entity and received a non-empty value.
            if (autoFillEntityColumSet.contains(col)) {
                // 自动填充调整组织到维度表中
                if (getAdjustModel().isRADJ() && !"Entity".equals(sign) && !"".equals(value) && "bcm_adjustoffset_entry".equals(getView().getEntityId())) {
                    Integer entityCol = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet()).get("Entity");
                    // 如果调整组织为空，自动填写为合并上下文
                    if (getEffectiveSheet().getCell(row, entityCol).getValue() == null) {
                        // The merge id is posted as a Long; resolveMemberMsgByInput collects no
                        // cannot-resolve message for Long input, so a failed lookup stays silent.
                        dimMemDataTable.put(row, entityCol, getAdjustModel().getMergeId());
                    }
                }
            }
        }
        // 如有隐藏维度且未设置，需设置默认值
        List<Colmun> hiddenColmun = new ArrayList<>(16);
        //需要更新维度值的维度编码
        Set<String> toUpdateDimSet = new LinkedHashSet<String>() {{
            // The set is ordered: Account, Entity and Currency come first, then the visible
            // dimension columns in column-map order, while the same initializer moves hidden
            // dimension columns into hiddenColmun.
            add("Account");
            add("Entity");
            add("Currency");
            //未隐藏的维度
            getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null)
                    .forEach(colmun -> {
                        if (colmun.isHidden()) {
                            hiddenColmun.add(colmun);
                        } else {
                            add(colmun.getDim().getNumber());
                        }
                    });
        }};
        // Account resolves first so that later dimensions in the same batch are validated by
        // checkAccountDimVal and checkAccountDimScope against the newly written account cell.
        Integer dimIndex = 0;
        for (String dimNum : toUpdateDimSet) {
            // Dimensions with no column are skipped; column() yields a row-to-value view that may
            // be empty, in which case handleMutiUpdateDimensionValue returns without work.
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
            }
        }
        // Hidden dimension columns cannot be typed into, so each touched row gets the column
        // default unless this batch posted a value for it.
        Object userValue = null;
        // 空的行不做默认值处理
        Set<Integer> emptyRowSet = rows.stream().filter(r -> isEmptyRow(r, true)).collect(Collectors.toSet());
        // emptyRowSet was computed after the visible dimensions were written and ignores hidden
        // columns, so it holds rows that are still blank after this batch.
        for (Colmun colmun : hiddenColmun) {
            for (Integer r : rows) {
                userValue = dimMemDataTable.get(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()));
                if ((userValue == null || StringUtils.isEmpty(userValue.toString()))) {
                    // A blank row gets 0L instead of the default, keeping it from gaining a
                    // member; being a Long, it adds no message if it does not resolve.
                    dimMemDataTable.put(r, getAreaPositionManger().getColIndexBySign(colmun.getColKey()), emptyRowSet.contains(r) ? 0l : colmun.getDefaultValue());
                }
            }
            if ((dimIndex = createOrGetIndexMap().get(colmun.getColKey())) != null) {
                handleMutiUpdateDimensionValue(colmun.getColKey(), dimMemDataTable.column(dimIndex));
            }
        }

        // Amounts are recomputed after all dimensions, since the account direction and row
        // currency they use come from the dimension cells just written.
        handleMutiUpdateSummuryValue(summoryDataTable);
        // Balancing runs after the amount step because it sums the amounts that step wrote.
        calculateGroupBalanceData(balanceRows);
        handleMutiUpdateOtherValue(otherDataTable);
        // The style refresh treats an olap org as valid when the input reader resolves it to a
        // non-empty value.
        AdjustStyleBuildServiceHelper.refreshManualAdjustOlapOrgSpreadStyle(getAdjustSheetHandler(), refreshOlapOrgRows, olapOrg-> StringUtils.isNotEmpty((String) getInputMemberReader().resolveInputValue("olaporg", olapOrg)));
        // Change marking also fills a missing entry source and recalculates the totals.
        addChangeDataSign(rows.toArray(new Integer[]{}));
        setModifyStatus(true);
    }

    /**
     * Writes the cells that are neither dimensions nor amounts. The olap-org column goes through
     * updateOlapOrgCellVal with the manual flag set, so its value is checked against the row's
     * entity; every other cell is written with setCellValueCheckSame.
     */
    public void handleMutiUpdateOtherValue(Table<Integer, Integer, Object> otherDataTable) {
        Integer olapOrgIndex = createOrGetIndexMap().get("olaporg");
        otherDataTable.cellSet().forEach(p -> {
            //特殊处理
            if (olapOrgIndex != null && olapOrgIndex.equals(p.getColumnKey())) {
                updateOlapOrgCellVal(p.getRowKey(), p.getValue(), true);
            } else {
                getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(), p.getColumnKey(), p.getValue());
            }
        });
    }

    /**
     * 更新入库组织
     *
     * @param rowKey             单元格所在行
     * @param value              单元格的值
     * @param isManualModified 是否手动修改的入库组织
     */
    protected void updateOlapOrgCellVal(Integer rowKey, Object value, boolean isManualModified) {
        // The method does nothing when the sheet has no olaporg column. With a valid entity, an
        // empty input or one equal to the entity's standard olap org writes the standard value and
        // clears the ischeckolaporg flag on the group-number cell; any other input is kept as
        // typed and the flag is set to isManualModified. Without an entity the cell is cleared.
        // The flag is saved with each data row by getData2SaveNoCheck and singleRptaAdjustData.
        AreaPositionManger areaPositionManger = getAdjustSheetHandler().getAreaPositionManger();
        Integer olapOrgIndex = areaPositionManger.getColIndexBySign("olaporg");
        if (olapOrgIndex == null) {
            return;
        }
        int orgIndex = areaPositionManger.getColIndexBySign("Entity");
        int groupNumIndex = areaPositionManger.getColIndexBySign("groupnum");
        Cell orgCell = getEffectiveSheet().getCell(rowKey, orgIndex);
        Cell groupCell = getEffectiveSheet().getCell(rowKey, groupNumIndex);
        // The entity id comes from the membid user object that setDimensionCellValue writes, not
        // from the displayed text.
        Long orgId = LongUtil.toLong(orgCell.getUserObject("membid"));
        // The input, which may be text or an entity id, is resolved the same way as the entity id
        // below so the two results compare directly.
        String olapOrg = (String) getInputMemberReader().resolveInputValue("olaporg", value);
        if (LongUtil.isvalidLong(orgId)) {
            // 组织不为空，校验值是否为合法入库组织
            String standardOlapOrg = (String) getInputMemberReader().resolveInputValue("olaporg", orgId);
            if ((StringUtils.isEmpty(olapOrg) || StringUtil.equals(standardOlapOrg, olapOrg))) {
                getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, standardOlapOrg);
                groupCell.removeUserObject("ischeckolaporg");
                // Only a hand-made empty entry outside the template page raises the message;
                // cascades from an entity change pass false and stay silent.
                if (isManualModified && !isAdjustTemplatePage() && StringUtils.isEmpty(olapOrg)) {
                    getErrorCatcher().collectMsg(rowKey, ResManager.loadKDString("请输入有效且参与合并的入库组织。", "AbstractRptAdjustDraftBasePlugin_121", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                // 无效入库组织，记录后单独处理，不覆盖显示
                groupCell.setUserObject("ischeckolaporg", isManualModified);
                // An olap org that differs from the entity's is kept visible and flagged rather
                // than overwritten.
                getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, olapOrg);
            }
        } else {
            // Entering an olap org before any entity is rejected with a message, and the cell is
            // emptied either way.
            if (isManualModified && !isAdjustTemplatePage() && value != null && StringUtils.isNotEmpty(value.toString())) {
                getErrorCatcher().collectMsg(rowKey, ResManager.loadKDString("组织为空，不允许先调整入库组织。", "AbstractRptAdjustDraftBasePlugin_122", "fi-bcm-formplugin", new Object[0]));
            }
            groupCell.removeUserObject("ischeckolaporg");
            getAdjustSheetHandler().setCellValueCheckSame(rowKey, olapOrgIndex, null);
        }
        // When the adjustment does not ignore the organization structure the flag is removed here,
        // so only ignore-structure entries save a true ischeckolaporg.
        if (!getAdjustModel().isIgnoreOrgStruct()) {
            groupCell.removeUserObject("ischeckolaporg");// 非忽略组织架构关系不校验入库组织
        }
    }

    /**
     * Returns false here; a subclass returning true suppresses the olap-org messages, leaves
     * scene, year, period and belonging organizations out of the extension context, and sets
     * isbaseaccessible false in getCtx.
     */
    public boolean isAdjustTemplatePage() {
        return false;
    }

    /**
     * 需要要自动添加调整组织的列集
     */
    public Set<Integer> getAutoFillEntityColum() {
        // The set holds the indices of all dimension columns plus the debit, credit and sum
        // columns in base and pre-conversion form; a sign missing from the index map adds null,
        // which matches no posted column.
        Map<String, Integer> indexmap = createOrGetIndexMap();//科目、币别、组织、借贷方、变动类型、借贷方 这些关键字段对应的列索引
        //维度与指标列（不包含凭证编号、分录编号、附件等）
        Set<Integer> colSet = getAreaPositionManger().createOrGetColmunMap().values().stream()
                .filter(colmun -> colmun.getDim() != null)
                .map(c -> indexmap.get(c.getColKey())).collect(Collectors.toSet());
        colSet.add(indexmap.get("debit"));
        colSet.add(indexmap.get("credit"));
        colSet.add(indexmap.get("summoney"));
        colSet.add(indexmap.get("cvtbeforedebit"));
        colSet.add(indexmap.get("cvtbeforecredit"));
        colSet.add(indexmap.get("cvtbeforesummoney"));
        return colSet;
    }

    /**
     * 计算分组平衡值
     */
    public void calculateGroupBalanceData(Map<Integer, String> balanceRows) {
        // Nothing happens without marked rows. Otherwise each group's marked row receives the
        // negated sum of the group's other rows, so the group nets to zero.
        if (balanceRows == null || balanceRows.isEmpty()) {
            return;
        }
        AreaPositionManger positionManger = getAreaPositionManger();
        // 根据分组编号分组：key 分组编号、value 表格行号
        int groupNmIndex = positionManger.getColIndexBySign("groupnum");
        // Group number to marked row; a missing group number counts as "", and of two marked rows
        // in one group only the one the map keeps last is filled.
        Map<String, Integer> gNum2RowMap = new HashMap<>(balanceRows.size());
        for (Integer row : balanceRows.keySet()) {
            gNum2RowMap.put(Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, groupNmIndex, String.class)).orElse(""), row);
        }
        if (gNum2RowMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, Long>> groupDataMap = new HashMap<>(16);
        Map<String, BigDecimal> groupSumMap = new HashMap<>(16);
        // With multi-currency saving the pre-conversion columns are balanced; the base amounts
        // then follow from the conversion in handleMutiUpdateSummuryValue.
        int sumIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforesummoney" : "summoney");
        // 获取所有取数维度+科目维度
        Set<String> dimNumSet = AdjustOperationHelper.getUseBalanceDims(getModelId()).stream().map(Dimension::getNumber).collect(Collectors.toSet());
        // The balance dimensions plus Account are checked and passed to isRedirectNegate;
        // dimensions without a column are dropped by retainAll.
        dimNumSet.add("Account");
        dimNumSet.retainAll(positionManger.createOrGetIndexMap().keySet());
        // All real rows, not only the edited ones, are summed so each group's total is complete.
        for (Integer row : getRealEffectRows()) {
            Map<String, Long> rowDimData = new HashMap<>(16);
            // 校验维度是否填写
            for (String dimNum : dimNumSet) {
                Object membid = getAdjustSheetHandler().getUserObject(row, positionManger.getColIndexBySign(dimNum)).get("membid");
                // A row missing any checked member stops the whole calculation after one error
                // message, leaving the marked cells unchanged.
                if (LongUtil.isvalidLong(membid)) {
                    rowDimData.put(dimNum, LongUtil.toLong(membid));
                } else {
                    getErrorCatcher().collectErrorMsg(row, String.format(ResManager.loadKDString("“%1$s”为空，请检查数据。", "RptAdjustOffsetPlugin_58", "fi-bcm-formplugin", new Object[0]), dimNum));
                    return;
                }
            }
            String groupNum = Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, createOrGetIndexMap().get("groupnum"), String.class)).orElse("");
            // A marked row contributes only its members, used later to decide its own sign; it is
            // left out of the sum it balances.
            if (gNum2RowMap.containsValue(row)) {
                groupDataMap.put(groupNum, rowDimData);
            } else {
                BigDecimal oldSum = groupSumMap.computeIfAbsent(groupNum, a -> BigDecimal.ZERO);
                BigDecimal sum = Optional.ofNullable(getAdjustSheetHandler().getCellValue(row, sumIndex, BigDecimal.class)).orElse(BigDecimal.ZERO);
                // Rows whose member combination isRedirectNegate accepts are added with their sign
                // reversed, so they sum in the same sense as the others.
                groupSumMap.put(groupNum, AdjustOperationHelper.isRedirectNegate(getModelId(), rowDimData)
                        ? oldSum.add(sum.negate())
                        : oldSum.add(sum));
            }
        }
        int debitIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        int crebitIndex = positionManger.getColIndexBySign(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        Table<Integer, Integer, Object> updateValue = HashBasedTable.create();
        // Example: a group whose other rows sum to 100 with no reversal gives sumVal -100; a
        // summoney or debit mark writes -100, and a credit mark writes 100.
        gNum2RowMap.forEach((gNum, row) -> {
            String balPos = balanceRows.get(row);
            if (balPos != null) {
                // A group with no unmarked rows defaults to zero.
                BigDecimal sumVal = groupSumMap.getOrDefault(gNum, BigDecimal.ZERO);
                // 计算平衡数据回填时支持贷反向
                sumVal = AdjustOperationHelper.isRedirectNegate(getModelId(), groupDataMap.get(gNum))
                        ? sumVal.negate()
                        : sumVal;
                // This negation turns the group total into the offsetting amount.
                sumVal = sumVal.negate();
                switch (balPos) {
                    case "summoney":
                        updateValue.put(row, sumIndex, sumVal);
                        break;
                    case "debit":
                        updateValue.put(row, debitIndex, sumVal);
                        break;
                    case "credit":
                        // The credit column holds a positive number for a negative net amount,
                        // hence the extra negation.
                        updateValue.put(row, crebitIndex, sumVal.negate());
                        break;
                    default:
                        break;
                }
            }
        });
        // The computed values run through the same amount routine as typed input, which re-derives
        // the other amount columns and the totals.
        handleMutiUpdateSummuryValue(updateValue);
    }



	/**
	 * 处理批量更新行记录
	 */
	public void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
		// With no column index map there is nothing to update. For each row of the table a money
		// node is filled from the sheet and the posted values, resolved by the input reader into
		// real debit, credit, sum and rate values, and written back; the node is cleared before
		// the next row, and calMoney recomputes totals once after all rows.
		if (CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
			return;
		}
		// 金额列
		Integer debitIndex = createOrGetIndexMap().get("debit");
		Integer creditIndex = createOrGetIndexMap().get("credit");
		Integer summoneyIndex = createOrGetIndexMap().get("summoney");
		// 汇率列
		Integer rateIndex = createOrGetIndexMap().get("rate");
		// Common dimensions are the same for every row, so their member ids are collected once.
		Map<String, Long> dimComb = createCommonDimComb();
		// The extra-currency list is fetched on the first multi-currency row and reused.
		List<DimMember> mutiCurrList = null;
		ConvertMoneyNode moneyNode = new ConvertMoneyNode();
		for (Integer row : groupDataTable.rowKeySet()) {
			Map<Integer, Object> rowData = groupDataTable.row(row);
			// 填充本位币
			fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
			// isMultiCurrencySave returns false here, so this branch only runs in subclasses that
			// turn it on and supply getMultipleCurrency.
			if (isMultiCurrencySave()) {
				// 交易前
				CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
				// The pre-conversion node uses the input currency of the adjustment and no rate
				// column.
				fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);
				if (mutiCurrList == null) {
					mutiCurrList = getMultipleCurrency(false);
				}
				for (DimMember curMem : mutiCurrList) {
					CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
					fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
				}
				// 填入公共维度
				moneyNode.getDimComb().putAll(dimComb);
				// 填入穿透维度
				for (SpreadDimensionEntry spread : getAdjustModel().getSpreadDimensionEntries()) {
					Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
					// The row's member ids for the spread dimensions complete the combination
					// passed to the conversion.
					moneyNode.getDimComb().put(spread.getDimension().getNumber(),
							(Long) getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
				}
				// resolveConvertInputMoney returns the node to use from here on; its errors are
				// collected against the row.
				moneyNode = getInputMemberReader().resolveConvertInputMoney(moneyNode);
				getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());
				// 批量设置交易前值
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"), moneyNode.getCvtBeforMoneyNode().getRealDebit());
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"), moneyNode.getCvtBeforMoneyNode().getRealCredit());
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"), moneyNode.getCvtBeforMoneyNode().getRealSummoney());
				// 批量设置本位币
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
				getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());
				// 批量设置其他币
				moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode)->{
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("debit_" + curNum), otherNode.getRealDebit());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("credit_" + curNum), otherNode.getRealCredit());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("summoney_" + curNum), otherNode.getRealSummoney());
					getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate_" + curNum), otherNode.getRate());
			    });
			} else {
				// Single-currency rows keep no pre-conversion amounts or rate, so these columns
				// are emptied.
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"), null);
				getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate"), null);
				//解析金额
				getInputMemberReader().resolveInputMoney(moneyNode);
				getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
				getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
				getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
			}
			// Clearing lets the same node serve the next row without carrying values over.
			moneyNode.clear();
		}
		// 批量合计
		calMoney();
	}

	/**
	 * 创建公共维度组合
	 */
	public Map<String, Long> createCommonDimComb() {
		// Maps each common dimension number to its member id, using 0 when the member is not set.
		Map<String, Long> commonMemMap = new HashMap<>(16);
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			commonMemMap.put(com.getDimension().getNumber(), com.getMember() == null ? 0L : com.getMember().getId());
		}
		return commonMemMap;
	}

	/**
	 * 填充币种金额节点 Summoney
	 */
	public void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData,
			CurrencyMoneyNode moneyNode) {
		// 根据传递的币种，获取对应列索引
		Integer debitIndex = null;
		// The column set depends on curNum: "cvtbefore" selects the pre-conversion columns and
		// swaps curNum for the input currency number; any other non-empty number selects the
		// columns suffixed with "_" and that number, rate included; null or empty selects the base
		// columns and takes the row's resolved currency.
		Integer creditIndex = null;
		Integer summoneyIndex = null;
		Integer rateIndex = null;
		if ("cvtbefore".equals(curNum)) {
			debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");
			// 折算前金额不填写汇率
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
		} else if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(curNum)) {
			debitIndex = createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = createOrGetIndexMap().get("rate_" + curNum);
		} else {
			debitIndex = createOrGetIndexMap().get("debit");
			creditIndex = createOrGetIndexMap().get("credit");
			summoneyIndex = createOrGetIndexMap().get("summoney");
			rateIndex = createOrGetIndexMap().get("rate");
			//解析币种
			curNum = resloveRowCurrency(row).p2;
		}
		// The account number comes from the membnumber user object of the row's account cell.
		moneyNode.setAccNum((String)getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
		//不解析无借贷方向科目
		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// An account that does not resolve or has no debit/credit direction leaves the node
		// holding only its account number, so no amounts are set for it.
		if(accNode == null || DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			return;
		}
		moneyNode.setCurrencyNumber(curNum);
		// 从单元格获取原值
		moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
		// The node starts from the values already in the cells, so a batch that posts only one
		// column keeps the others.
		moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
		// 填充数据
		if (rowData.containsKey(debitIndex)) {
			// 若值为空,判断值是否为空,为空去空
			Object value = rowData.get(debitIndex);
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				// A posted debit replaces the debit and clears the credit; a posted empty debit
				// only clears the debit.
				moneyNode.setIschanged(true);
				moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
				moneyNode.setCredit(null);
			} else {
				moneyNode.setDebit(null);
			}
		}
		if (rowData.containsKey(creditIndex)) {
			// 若值为空,判断值是否为空,为空去空
			Object value = rowData.get(creditIndex);
			// Credit is handled after debit, so if both are posted non-empty the credit wins and
			// the debit is cleared. Example: cells debit 50 and credit empty with a posted credit
			// 30 give debit null, credit 30 and ischanged true.
			if (value != null && StringUtils.isNotEmpty(value.toString())) {
				moneyNode.setIschanged(true);
				moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
				moneyNode.setDebit(null);
			} else {
				moneyNode.setCredit(null);
			}
		}
		// The sum is derived from the resulting debit and credit by
		// AdjustOperationUtils.handleSummoney before any posted sum is applied.
		moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
		if (rowData.containsKey(summoneyIndex)) {
			Object value = rowData.get(summoneyIndex);
			BigDecimal summory = InvestUtils.convertToBigDecimal(value);
			// A posted empty string is non-null, so clearing the sum cell also counts as a change
			// and sets the sum to whatever the conversion of that value gives.
			if (value != null || summory != null) {
				moneyNode.setIschanged(true);
				moneyNode.setSummoney(summory);
			}
		}
		//设置汇率
		if(rateIndex != null) {
			// The rate starts from the cell and is replaced by a posted rate; the pre-conversion
			// node has no rate column and keeps none.
			moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
			if(rowData.containsKey(rateIndex)) {
				moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
			}
		}
	}

	/**
	 * 处理更新维度值属性
	 */
	public void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
		// Wraps a single cell into a one-entry map so the batch path, with all its cascades,
		// handles it.
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
	}

	/**
	 * 处理批量修改维度值
	 */
	public void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		// Nothing happens when the dimension has no column or the map is empty. Each input is
		// resolved to a member, a null or empty input meaning clear, written into the cell, and
		// the header's entity sign picks a follow-up: entity, merge-node and account changes
		// cascade into other columns through handleUpdateDimensionValue, which can recurse back
		// into this method.
		Integer dimIndex = createOrGetIndexMap().get(dimNum);
		if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()) {
			return;
		}
		// The header cell's entitysign user object must be set; it names the member tree of the
		// column.
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// A failed resolution also yields null, so an unresolvable input clears the cell after
			// its message is collected.
			DimMemberNode dimMemNode = Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString()) ? null
					: resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
			Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
			switch (entitySign) {
			case "bcm_entitymembertree":
				doUpEntityCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_mergenode":
				doUpMergeCellAfterOperation(dimCell, dimMemNode);
				break;
			case "bcm_accountmembertree":
				doUpAccountCellAfterOperation(dimCell, dimMemNode);
				break;
			default:
				break;
			}
			// The hook runs for every written cell, cleared ones included.
			afterF7ValueChanged(dimCell);
		}
	}

	/**
	 * 设置维度值到单元格
	 */
	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		// Both branches first remove all user objects, members and dimensions so no stale membid
		// survives, since isEmpty4DimensionCol and the save code read those objects. A member node
		// writes its display text, membid, membname, membnumber, the entitysign of the column's
		// dimension, a DimMember and the dimension itself; a null node leaves the cell empty.
		Cell dimCell = null;
		if (dimMemNode == null) {
			// 批量清空单元格信息
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
		} else {
			// 设置单元格信息
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
			dimCell.setUserObject("membid", dimMemNode.getId());
			dimCell.setUserObject("membname", dimMemNode.getName());
			dimCell.setUserObject("membnumber", dimMemNode.getNumber());
			// The column header's first dimension is the one the member belongs to.
			kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(dimIndex).getDimension(0);
			dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
			dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));
			dimCell.addDimension(dim);
		}
		return dimCell;
	}

	/**
	 * 在科目维度值选择变化以后,对科目进行二次校验,并联动修改其他维度
	 */
	public void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
		// A cleared account has nothing to check. Otherwise the checks run in order and any
		// failure clears the account cell, collects a message and stops: common-dimension
		// validity, the catalog's account scope, the catalog configurations matching the common
		// dimensions, and, after constrained dimensions are filled or cleared, the configurations
		// matching the row's spread dimensions.
		if (dimMemNode != null) {
			Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(
					dimMemNode.getId(), getModelId());
			// 公共维度不满足科目有效性配置
			if (getAdjustModel().getCommDimensionEntries().stream()
					// 判空
					.filter(comDim -> comDim.getMember() != null)
					.anyMatch(comDim -> {
						// A dimension the account does not restrict has an empty set and passes.
						Set<String> dimValSet = accountDimValMap.getOrDefault(comDim.getDimension().getNumber(), Collections.emptySet());
						if(!dimValSet.isEmpty() && !dimValSet.contains(comDim.getMember().getNumber())) {
							// Clearing the account recurses with a null value, for which this
							// method does nothing, so no loop arises.
							handleUpdateDimensionValue("Account", accCell.getRow(), null);
							getErrorCatcher().collectMsg(accCell.getRow(),
									String.format(ResManager.loadKDString("通用维“%s”不满足科目有效性，已经自动清除科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_116", "fi-bcm-formplugin"), comDim.getDimension().getName()));
							return true;
						}
						return false;
					})
					){
				return;
			}
			//不满足科目分录分类配置
			Set<String> accoutCataScope = AdjustCatalogHelper.getAccountNumbersByCatalog(getPageCache(), getAdjustModel());
			// An empty scope means the catalog sets no account limit.
			if(!accoutCataScope.isEmpty() && !accoutCataScope.contains(dimMemNode.getNumber())) {
				handleUpdateDimensionValue("Account", accCell.getRow(), null);
				getErrorCatcher().collectMsg(accCell.getRow(),
						String.format(ResManager.loadKDString("科目不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_135", "fi-bcm-formplugin"), dimMemNode.getNumber()));
				return;
			}
			List<Map<String, Set<String>>> filterCommCatalogScopes = null;
			List<Map<String, Set<String>>> accountCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(getPageCache(), getAdjustModel(), MapInitHelper.ofMap("Account", dimMemNode.getNumber()));
			if(!accountCatalogScopes.isEmpty()) {
				//先对公共维度进行辨别
				Map<String, String> commDimMemberMap = getAdjustModel().getCommDimensionEntries().stream()
						.filter(comDim -> comDim.getDimension() != null && comDim.getMember() != null)
						.collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getNumber(), (v1, v2) -> v1));
				// Configurations kept for the account are narrowed by the common dimensions;
				// keeping none means no valid combination exists.
				filterCommCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, commDimMemberMap);
				if(filterCommCatalogScopes.isEmpty()) {
					handleUpdateDimensionValue("Account", accCell.getRow(), null);
					getErrorCatcher().collectMsg(accCell.getRow(),
							String.format(ResManager.loadKDString("维度组合不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_133", "fi-bcm-formplugin"), dimMemNode.getNumber()));
					return;
				}
			}
			// 清除不可编辑的数据，在此之前应该对不满足有效性的数据进行处理
			accountDimValMap.forEach((otherDimNum, memNums) -> {
				// If the account permits exactly one member of a dimension, that member is written
				// into the dimension's cell of the row.
				if (memNums.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memNums.iterator().next());
				} else if(!memNums.isEmpty()){
					Integer index = createOrGetIndexMap().get(otherDimNum);
					if(index != null) {
						String memNum = (String)getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						// With several permitted members, a current member outside the list is
						// cleared and an empty cell is left alone.
						if(StringUtils.isNotEmpty(memNum) && !memNums.contains(memNum)) {
							handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
						}
					}
				}
			});
			//填入所有穿透维度的成员信息
			if(filterCommCatalogScopes == null || filterCommCatalogScopes.isEmpty()) {
				// With no catalog configuration for the account there is nothing left to match.
				return;
			}
			Map<String, String> spreadDimMemberMap = new HashMap<>(16);
			getAdjustModel().getSpreadDimensionEntries().forEach(entry -> {
				if(entry.getDimension() != null) {
					Integer index = createOrGetIndexMap().get(entry.getDimension().getNumber());
					if(index != null) {
						String memNum = (String)getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						if(StringUtils.isNotEmpty(memNum)) {
							spreadDimMemberMap.put(entry.getDimension().getNumber(), memNum);
						}
					}
				}
			});
			// The account configurations, not the common-filtered list, are filtered by the row's
			// spread dimension members; an empty result clears the account with the same message
			// as the common check.
			filterCommCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, spreadDimMemberMap);
			if(filterCommCatalogScopes.isEmpty()) {
				handleUpdateDimensionValue("Account", accCell.getRow(), null);
				getErrorCatcher().collectMsg(accCell.getRow(),
						String.format(ResManager.loadKDString("维度组合不满足分录分类有效维度组合设置，已经自动清除%s科目单元格数据。", "AbstractRptAdjustDraftBasePlugin_133", "fi-bcm-formplugin"), dimMemNode.getNumber()));
			}
		}
	}

    /**
     * Clearing the merge node clears the entity. Otherwise the node's currency property is stored
     * on the merge cell as "ec" in the form id_number and as "orgCurrency", and the entity cell's
     * current text is resolved again so the entity's own checks and cascades rerun for the new
     * merge node.
     */
    public void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
        // 修改合并节点，把 合并节点的公司EC带出组织维度，同时把组织维度值带出
        if (dimMemNode == null) {
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
        } else {
            // 合并节点的公司EC带出
            DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency", dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (defCurNode != null) {
                // 设置EC的单元属性
                mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                // 缓存orgCurrency --默认币种
                mergeCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            // 重新赋值获取组织维度单元格中的值，更新组织维度单元属性
            String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"),
                    String.class);
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
        }
    }

    /**
     * Clearing the entity clears the currency and the olap org. Otherwise the entity's Currency
     * and cvtcurrency properties are stored on the entity cell as "ec" and "pc" in the form
     * id_number, an empty merge-node cell is filled from the entity's parent, the currency column
     * is filled, and the olap org is recomputed from the entity id without the manual flag.
     */
    public void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
        if (dimMemNode == null) {
            handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
            updateOlapOrgCellVal(orgCell.getRow(), null, false);
        } else {
            // 组织EC带出 币种数据
            DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (defCurNode != null) {
                // 设置EC的单元属性
                orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                // 缓存orgCurrency --默认币种
                orgCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            // 组织PC带出 币种数据
            DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty("cvtcurrency"));
            if (cvtCurNode != null) {
                // 设置PC的单元属性
                orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
            }
            // 组织带出 合并节点
            if (getAdjustModel().isMergeinspread() && getEffectiveSheet().getCell(orgCell.getRow(),
                    createOrGetIndexMap().get("bcm_mergenode").intValue()) == null) {
                // Only when merge nodes live in the sheet and the row's merge-node cell is null;
                // the entity's parentnumber property names the node.
                handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
            }
            // 组织带出 币种
            if (isCurrInSpread()) {
                // Relational processes take the currency of the adjustment's merge node instead of
                // the entity's.
                if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                    //关联流程取合并节点的币种。
                    DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
                    if (mergeNode != null) {
                        handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                    }
                } else {
                    handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                }
            }
            /*
             * 联动更新OLAP组织维度的值
             */
            updateOlapOrgCellVal(orgCell.getRow(), dimMemNode.getId(), false);
        }
    }

    /**
     * 获取我的公司维度成员值
     *
     * @param dimMemberNode dimMemberNode
     * @param row           行号
     * @return 维度成员
     */
    public DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
        //我的公司
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
            // Only the RELATE_ENTITY system variable is replaced. The row's entity cell supplies
            // an id; without one the variable node comes back unchanged, otherwise the MyCompany
            // member whose number equals the entity's number is returned with the leaf flag,
            // storage type and show flags copied.
            Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
            Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
            Long orgId = (Long) cell.getUserObject("membid");
            if (orgId == null || orgId == 0) {
                return dimMemberNode;
            }
            //查询组织
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), orgId);
            IDNumberTreeNode t = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
            DimMemberNode node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
            node.setLeaf(t.isLeaf());
            node.setStorageType(t.getStorageType());
            node.setShowName(dimMemberNode.isShowName());
            node.setShowNumber(dimMemberNode.isShowNumber());
            return node;
        }
        return dimMemberNode;
    }

    /**
     * 通过录入值获取维度成员信息
     *
     * @param dimNum     维度编号
     * @param entitySign 组织维度标识
     * @param input      录入值
     * @return DimMemberNode
     */
    public DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
        // 解析录入值
        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
        //非初始化页面且维度支持重定向时，将当前的维度成员转为重定向成员
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            // Each check below narrows dimMemSet in place through validateInputValue and returns
            // null with a row message once no member survives; the first survivor is returned.
            // Redirection comes first: outside the init page, dimensions that support it swap each
            // resolved member for its redirect member.
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum)).collect(Collectors.toSet());
        }
        //我的公司
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            // MyCompany inputs become the member matching the row's entity; a variable left
            // unresolved is filtered out.
            dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row)).filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }
        // 解析不到维度成员
        if (dimMemSet.isEmpty()) {
            // Long inputs come from paths such as the entity auto-fill and the hidden-column zero,
            // so their failures are silent.
            if (!(input instanceof Long)) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum,
                        input));
            }
            return null;
        }
        // 校验存储类型
        DimMemberNode tempNode = dimMemSet.iterator().next();
        // tempNode was taken before filtering, so messages name the first resolved member even if
        // a later one would pass. Label-storage members are removed first.
        if (!validateInputValue(dimMemSet, d -> d.getStorageType() != StorageTypeEnum.LABEL)) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下成员“%2$s”存储类型为标签成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
                    dimNum, tempNode.getNumber()));
            return null;
        } else {
            // 非组织维度须为明细成员
            if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, SimpleDimMemberNode::isLeaf)) {
                // Every dimension but Entity needs leaf members; entity nodes may be aggregates,
                // as the DADJ and DEJE rule below requires.
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
                return null;
            } else {
                // 校验成员权限
                if (("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
                        || validateInputValue(dimMemSet, d -> this.checkDimMemPerm(dimNum, d.getId()))) {
                    // Reached when the permission rule passes: entity-tree columns in a relational
                    // process skip the filter, other columns keep only members that
                    // checkDimMemPerm allows. The row's account number is read only when the
                    // account cell holds a member.
                    String accountNum = "";
                    int accountIndex = (int) createOrGetIndexMap().get("Account");
                    Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
                    if (!(accountCell.getUserObject().getMemberFromUserObject() == null)
                            && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                        // 关联科目Number
                        accountNum = (String) getEffectiveSheet().getCell(row, accountIndex).getUserObject("membnumber");
                    }
                    // 录入值是否满足维度成员的类型以及规则
                    // 科目
                    if ("Account".equals(dimNum)) {
                        // Accounts must not be calculated members, must not have text, date or
                        // enumeration data types, and must have a debit/credit direction.
                        if (!validateInputValue(dimMemSet, dimMem -> !ConfigServiceHelper.resolverConfigParam(dimMem.getProperty("iscaltype")))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
                                    tempNode.getNumber()));
                            return null;
                        }
                        if (!validateInputValue(dimMemSet, dimMem -> !DataTypeEnum.TXT.index.equals(dimMem.getProperty("datatype")) && !DataTypeEnum.DATETP.index.equals(dimMem.getProperty("datatype"))
                                && !DataTypeEnum.ENUMTP.index.equals(dimMem.getProperty("datatype")))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
                                    tempNode.getNumber(), DataTypeEnum.getDataTypeEnumByIndex((String) tempNode.getProperty("datatype")).getName()));
                            return null;
                        }
                        //科目的借贷方向不能为无
                        if (!validateInputValue(dimMemSet, dimMem -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMem.getProperty("drcrdirect")))) {
                            getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                            return null;
                        }
                    } else if ("Entity".equals(dimNum)) {
                        // Entities must carry both the Currency and cvtcurrency properties, which
                        // doUpEntityCellAfterOperation copies into "ec" and "pc".
                        if (!validateInputValue(dimMemSet,
                                dim -> dim.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && dim.getProperty("cvtcurrency") != null)) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                            // The effective-organization cache maps an entity number to the ids
                            // valid under the merge node for the current scenario, year and
                            // period.
                            Map<String, Set<Long>> effOrgCache = InvestServiceHelper.queryEffectiveOrgMapCache(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), getAdjustModel().getMergeId());
                            //忽略组织架构时只取第一个组织，否则校验节点在合并节点下是否有效且参与合并。
                            DimMemberNode firstNode = dimMemSet.iterator().next();
                            if (getAdjustModel().isIgnoreOrgStruct()) {
                                // Ignoring the organization structure keeps only the first
                                // candidate without the validity check.
                                dimMemSet = Collections.singleton(firstNode);
                            } else if (!validateInputValue(dimMemSet, dim -> effOrgCache.getOrDefault(dim.getNumber(), Collections.emptySet()).contains(dim.getId()))) {
                                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下有效且参与合并的节点。", "AbstractRptAdjustDraftBasePlugin_115", "fi-bcm-formplugin", new Object[0]));
                                return null;
                            }
                        } else {
                            // DADJ and DEJE need non-leaf entities, and entities for which
                            // MergeControlHelper.isQuoteLocked is true for this scenario, year and
                            // period are removed.
                            if (("DADJ".equals(getAdjustModel().getProcess())
                                    || "DEJE".equals(getAdjustModel().getProcess()))
                                    && !validateInputValue(dimMemSet, dim -> !dim.isLeaf())) {
                                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                                return null;
                            }
                            if (!validateInputValue(dimMemSet, org -> !MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(),
                                    getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), org.getId()))) {
                                getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg((null == tempNode ? input : tempNode.getNumber()), getCtx().getFyNum(),
                                        getCtx().getPeriodNum()));
                                return null;
                            }
                        }
                    } else if ("AuditTrail".equals(dimNum)) {
                        // Audit trails must have datasource property "3" and satisfy the account
                        // validity of the row.
                        if (!validateInputValue(dimMemSet, dim -> "3".equals(dim.getProperty("datasource").toString()))) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。", "AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                        // 校验录入成员是否满足审计线索科目的有效性
                        if (!validateInputValue(dimMemSet, dim -> checkAccountDimVal(row, dimNum, dim.getNumber()))) {
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下的维度成员“%2$s”不符合科目有效性设置。",
                                    "AbstractRptAdjustDraftBasePlugin_123", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                            return null;
                        }
                    } else if ("Currency".equals(dimNum)) {
                        // Currencies must be leaf members other than PC, EC and DC; DC is compared
                        // without case.
                        if (!validateInputValue(dimMemSet,
                                mem -> mem.isLeaf() && !mem.getNumber().equals("PC")
                                && !mem.getNumber().equals("EC")
                                && !mem.getNumber().equalsIgnoreCase("DC"))) {
                            getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币种不可为EC、DC、PC。", "AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
                            return null;
                        }
                    } else {
                        // 校验录入成员是否满足科目/审计线索的有效性
                        if (!validateInputValue(dimMemSet, dim -> checkAccountDimVal(row, dimNum, dim.getNumber()))) {
                            // All other dimensions must fit the validity list of the row's
                            // account.
                            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下的维度成员“%2$s”不符合科目有效性设置。",
                                    "AbstractRptAdjustDraftBasePlugin_123", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                            return null;
                        }
                    }
                    // 校验录入成员是否满足科目的分录分类有效维度组合配置
                    if (!checkAccountDimScope(row, dimNum, accountNum,
                            dimMemSet.stream().map(e -> e.getNumber()).collect(Collectors.toSet()))) {
                        // The catalog check runs for every dimension after its own rules; it
                        // passes when any remaining member fits a configuration.
                        getErrorCatcher().collectMsg(row,
                                String.format(
                                        ResManager.loadKDString("维度“%1$s”下成员%2$s不满足科目%3$s的分录分类有效维度组合配置。",
                                                "AbstractRptAdjustDraftBasePlugin_134", "fi-bcm-formplugin", new Object[0]),
                                        dimNum, tempNode.getNumber(), accountNum));
                        return null;
                    }
                } else {
                    getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
                            "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                    return null;
                }
            }
        }
        // The extension hook may remove members, in which case null is returned without a message.
        dealValidateDimMemberNode(dimNum, dimMemSet);
        return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();

    }

    /**
     * 特殊成员后置处理，交由扩展插件处理
     *
     * @param dimNum    维度编号
     * @param dimMemSet 维度成员集合
     */
    @SDKMark
    protected void dealValidateDimMemberNode(String dimNum, Set<DimMemberNode> dimMemSet) {
        // The context always carries model, consolidation scheme and process; template pages leave
        // out scene, year, period and belonging organizations.
        JSONObject _ctx = new JSONObject();
        _ctx.put("model", getCtx().getModelId());
        _ctx.put("cslscheme", getCtx().getCslId());
        _ctx.put("process", getAdjustModel().getProcess());
        if (!isAdjustTemplatePage()) {
            //非模板页面才传入场景、年、期间及所属组织
            _ctx.put("scene", getCtx().getScenarioId());
            _ctx.put("year", getCtx().getFyId());
            _ctx.put("period", getCtx().getPeriodId());
            _ctx.put("belongorglist", getAdjustModel().getBelongOrgList());
            _ctx.put("belongorg", getAdjustModel().getBelongOrg());
        }
        AdjustPluginExtProxyUtil.processSpcManualSpreadValidateDimMemberNode(_ctx, dimNum, dimMemSet);
    }

    /**
     * 校验维度成员权限
     *
     * @param dimNum dimNum
     * @param memberId memberId
     * @return 是否有权限
     */
    public Boolean checkDimMemPerm(String dimNum, Long memberId) {
        // Entity members in a relational process need only read or write permission; all other
        // cases need write permission.
        if ("Entity".equalsIgnoreCase(dimNum)
                && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), memberId);
        } else {
            return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), memberId);
        }
    }

    /**
     * 校验录入值的合法性
     * @param dimMemSet 维度成员集合
     * @param func  判断成员的方法
     * @return 是否校验通过
     */
    public boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
        // Mutates the caller's set: members failing func are removed and true is returned when any
        // remain. Example: {A leaf, B non-leaf} with isLeaf leaves {A} and returns true.
        dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
        return dimMemSet.size() > 0;
    }

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        // A cancelled event stops here; otherwise totals are recalculated and the page is marked
        // modified.
        super.handleDealCol2RowAfterEvent(e);
        if (e.isCancel()) {
            return;
        }
        calMoney();
        setModifyStatus(true);
        destory();
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        // Rows without an entry source get "4" on a link page and "3" elsewhere, the same defaults
        // the save code applies to empty cells.
        for (int r : row) {
            if (null == getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class)) {
                getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        calMoney();
        setModifyStatus(true);
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Only value updates mark the page as modified here.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            setModifyStatus(true);
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
    }

    protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
        // An account without restrictions on this dimension yields an empty set, which allows any
        // member.
        Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        if (dimValList.isEmpty()) return true;
        return dimValList.contains(memeberNum);
    }

    protected boolean checkAccountDimScope(int row, String dimNum, String accountNum, Set<String> dimMemSet) {
        Dimension dimension = getCtx().getSctx().getDimensionByNumber(dimNum);
        // The check is skipped for dimensions whose member entity is outside
        // needCheckDimEntityList, the header row, the Account dimension itself, rows without an
        // account, and accounts without a catalog configuration.
        if (dimension == null || !AdjustCatalogHelper.needCheckDimEntityList.contains(dimension.getEntity())
                || row == 0 || "Account".equalsIgnoreCase(dimNum)) return true;
        if (StringUtils.isEmpty(accountNum)) return true;
        List<Map<String, Set<String>>> accountCatalogScopes = AdjustCatalogHelper.filterConfigByDimMember(getPageCache(), getAdjustModel(), MapInitHelper.ofMap("Account", accountNum));
        if (accountCatalogScopes.isEmpty()) return true;
        // dim member info
        Map<String, String> dimMemberMap = getAdjustModel().getCommDimensionEntries().stream().filter(comDim
                -> comDim.getDimension() != null && comDim.getMember() != null && !comDim.getDimension().getNumber().equals(dimNum))
                .collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v.getMember().getNumber(), (v1, v2) -> v1));
        // The combination is completed with the row's members in the other spread dimensions;
        // empty cells are left out so they do not restrict the match.
        getAdjustModel().getSpreadDimensionEntries().forEach(
                (entry) -> {
                    if (entry.getDimension() != null && !entry.getDimension().getNumber().equals(dimNum)) {
                        Integer index = createOrGetIndexMap().get(entry.getDimension().getNumber());
                        if (index == null) return;
                        String memNum = (String) getEffectiveSheet().getCell(row, index).getUserObject("membnumber");
                        if (StringUtils.isNotEmpty(memNum))
                            dimMemberMap.put(entry.getDimension().getNumber(), memNum);
                    }
                }
        );

        return dimMemSet.stream().anyMatch(
                memberNum -> {
                    // The map is reused for each candidate, with the checked dimension overwritten
                    // each time; one candidate that leaves a configuration is enough.
                    dimMemberMap.put(dimNum, memberNum);
                    return !AdjustCatalogHelper.filterConfigByDimMember(accountCatalogScopes, dimMemberMap).isEmpty();
                }
        );
    }

    protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        Set<String> result = new HashSet<>(10);
        // The global cache gives member ids per dimension; they are turned into member numbers
        // because the callers compare numbers.
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());

        if (null != accountDimValMap && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            accountDimValMap.get(dimnumber).forEach(p -> {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(),
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
                result.add(memNode.getNumber());
            });
        }
        return result;
    }

    protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        // Header row 0 and the Account dimension itself return an empty set, as do rows whose
        // account cell holds no member.
        if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                Object membid = accountCell.getUserObject("membid");
                if (membid != null) {
                    return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
                }
            }
        }
        return new HashSet<>(2);
    }

    @Override
    public void spreadF7Click(int row, int col) {
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {

    }

    /**
     * The F7 choice is written back as a member number through the same path as typed input.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
        destory();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clearing the cached adjustment and spread fields makes the base class load them again
        // for the new data.
        adjust = null;
        spread = null;
        super.afterCreateNewData(e);
        cacheSpreadModel();
        // The maximum group from the page cache wins; the form parameter only fills it when
        // absent, and the value is written back even when null.
        String maxgroup = getPageCache().get("maxgroup");
        if (maxgroup == null && getFormCustomParam("maxgroup") != null) {
            maxgroup = getFormCustomParam("maxgroup").toString();
        }
        getPageCache().put("maxgroup", maxgroup);
        if (getAdjustModel() == null) {
            return;
        }
        // Any status in interseq displays as audited.
        if (interseq.contains(getAdjustModel().getStatus())) {
            setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
        } else {
            setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
        }
    }


    /**
     * Always hides the paste variants, column insertion and deletion, and rich text; for
     * committed, ratified or audited entries it also hides row insertion, row deletion and paste.
     * It then turns on the toolbar, allows pasting beyond the selection and turns off Excel style
     * pasting.
     */
    protected void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        if (getAdjustModel() != null &&
                (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) ||
                        RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus()) ||
                        RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        }
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true);
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getAdjustModel() == null) {
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getAdjustModel() == null) {
            return;
        }
        if (isModifyStatus()) {
            // A link page whose entry has no source link cannot be saved from here.
            boolean isLink_017= isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0L;
            // A missing button permission entry counts as granted (1).
            boolean hasSavePerm = getOperationPerm() && getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status()
                            , RptAdjustStatusEnum.TEMPSAVE.status())
                    .contains(getAdjustModel().getStatus());

            // When the edits cannot be saved the lock is released and closing goes on; otherwise a
            // save prompt appears, closing is cancelled and confirmCallBack handles the
            // "save_comfirm" answer.
            if (isLink_017 || !(hasSavePerm && statusCanSave)) {
                releaseMutexLock();
            }else{
                //提示保存
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
                e.setCancel(true);
            }
        } else {
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // The edit lock is also released when the page is released without closing through
        // beforeClosed.
        releaseMutexLock();
    }

    public void releaseMutexLock() {
        String adjustId = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(adjustId)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(adjustId, "bcm_rptadjust", "adjustdata");
            // The lock is released only when the current user holds it, so closing a view leaves
            // another user's lock in place.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(adjustId, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks under "toolbarap" reach itemClick, which forwards them to doItemClickBody
        // after the base handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        doItemClickBody(evt);
    }


	protected void doItemClickBody(ItemClickEvent evt) {

		String key = evt.getItemKey();

		OperationResult operationResult = new OperationResult();
		// Every key first passes beforeActionCheck; a refusal shows any collected errors and
		// stops.
		if (!beforeActionCheck(key, operationResult)) {
			if (!operationResult.getAllErrorInfo().isEmpty()) {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
			}
			return;
		}

		if ("btn_tempsave".equals(key)) {
			// Multi-currency temporary saves go through invokeSaveEvent; single-currency ones go
			// straight to the client, which returns the sheet JSON and calls actionTempSave.
			if (isMultiCurrencySave()) {
				invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
			}
			else {
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "actionTempSave");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
			}
		}
		else if ("btn_save".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
			cacheAdjustModel(adjust);
		}
		else if ("btn_submit".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
		}
		else if ("btn_audit".equals(key)) {

			// With the model parameter CM046 on, auditing runs the one-step audit, which needs all
			// edits saved first; base-accessible RADJ entries with several entities are asked to
			// confirm a split per organization before the audit.
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(getAdjustModel().getModelId()), "CM046")) {
				if (isModifyStatus()) {
					this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				if (getAdjustModel().isBaseAccessible() && isMutiBelongOrgAdjust()) {
					this.getView().showConfirm(
							ResManager.loadKDString("当前单体分录有多个组织，一键审核后会按组织拆单，是否确认操作？", "AbstractRptAdjustDraftBasePlugin_137", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_spilt_audit", this));
				}
				else {
					flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
				}
			}
			else {
				flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
			}
		}
		else if ("btn_back".equals(key)) {
			long id = getAdjustModel().getId();

			DynamicObject one = this.getRptAdjustById(id);
			if (one != null) {
				// The op_scene, op_year and op_period form parameters override the adjustment's
				// own scenario, year and period.
				long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
				long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
				long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
				AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

				AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
				// The operation requests no mutex of its own.
				adSubOp.setOpenMutex(false);
				adSubOp.excute();
				operationResult = adSubOp.getOperationResult();
				if (operationResult.isSuccess()) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					cacheAdjustModel(adjust);
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getNameMultiLangBridge(), true);
					setDisplayContent(RptAdjustStatusEnum.BACK.text());
					// Sending back makes the entry editable again, so the sheet lock is
					// recomputed.
					lockAuditedSheet();
					afterBack();
					this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
				}
				else {
					// The failure text joins the result message with the first error.
					String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
					if (!operationResult.getAllErrorInfo().isEmpty()) {
						error += operationResult.getAllErrorInfo().get(0).getMessage();
					}
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getNameMultiLangBridge(), false);
					this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
				}
			}
		}
		else if ("btn_export".equals(key)) {
			Map<String, Object> map = new HashMap<>(16);
			String name = getAdjustModel().getName();
			// Without a name the export file gets a default name.
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[0]);
			}
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
			SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "adjustreport", map);
			writeOperationLogForConsole(new OpNameMultiLangEnumBridge("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", "export"), true);
		}
		else if ("btn_viewlinkage".equals(key)) {
			actionViewLinkage();
		}
		else if ("btn_viewadjust".equals(key)) {
			actionViewSourcePage();
		}
		else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			// With no linkage anywhere the linkage is built at once; otherwise a modal window asks
			// how to rebuild and its answer arrives in doClosedCallBack as "confirm_creatlinkage".
			if (!isLinkPage() && !hasLinkage()) {
				doRebuildLinkage(false);
				return;
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
			parameter.setFormId("bcm_confirm_creatlinkage");
			parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
		else if ("btn_group".equals(key)) {
			//得到选中的行，并排除掉空行以及标题行
			List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex))
					.collect(Collectors.toList());
			// Header and empty rows are excluded; the remaining selected rows share one new group.
			// Example: existing groups up to G3 give G4.
			if (rowList.size() > 0) {
				//获取最大组号
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				//组号列号
				int groupCol = indexmap.get("groupnum");
				Sheet sheet = getEffectiveSheet();
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
				// The server sheet was changed directly, so the cached spread model is refreshed
				// to match the client.
				cacheSpreadModel();
				setModifyStatus(true);
				this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
			}
			else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
			}

		}
		//自动分组
		else if ("btn_autogroup".equals(key)) {
			// Automatic grouping numbers the rows and then runs the balance check, which in
			// balanced mode gives rows without a group a new group.
			boolean setSeq = setSeq();
			if (setSeq) {
				List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
				boolean isSuccess = this.checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
				if (isSuccess) {
					getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[0]));
				}

			}

			setModifyStatus(true);
			//处理错误信息
			this.afterCollectError();

		}
		else if ("btn_cleargroup".equals(key)) { //清理选中行的组号
			List<Integer> list = getSelectRows();
			clearGroupNum(list);
			setModifyStatus(true);
		}
		else if ("btn_clearallgroup".equals(key)) {//清除全部的组号
			// Row 0 is the header; clearing covers rows 1 up to the last row.
			List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				list.add(i);
			}
			clearGroupNum(list);
			setModifyStatus(true);
		}
		else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) { //切换分录类型
			changeJournalType(key);
		}
		else if ("btn_checkbalance".equals(key)) {//分录平衡检查
			//检查当前模版的借贷平衡是按数据的整体借贷平衡还是按每组分录借贷平衡

			BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(this.getModel().getValue("balancetype").toString()));

			// The balance type comes from the form field, so the check uses what is shown even if
			// unsaved.
			AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
			Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(
					isMultiCurrencySave(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
			List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
			if (infos.isEmpty()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97",
						"fi-bcm-formplugin", new Object[0]));
			}
			else {
				String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
				ShowOperationMsgUtil.showOperationResultMulti(infos, msg, this.getView(), msg);
			}
		}
		else if ("btn_delete_link".equals(key)) {//删除联动分录
			// Deleting the linkage needs the delete permission of the adjustment list.
			checkPerm("btn_delete", "bcm_rptadjust_list");
			long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
			long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
			long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

			List<Long> adjustIdList = new ArrayList<>(10);
			adjustIdList.add(getAdjustModel().getId());

			// 处理操作
			AdjRecordLog adjRecordLog = AdjustOperTaskSchedulePlan.dispatchOperTaskSync(ctx, AdjustOperTypeEnum.DELETE_LINK_OPERATION,
					adjustIdList,
					Maps.newHashMap(), null);
			// The operation runs synchronously and its log is turned into an operation result to
			// show.
			OperationResult result = adjRecordLog.toOperationResult();
			ShowOperationMsgUtil.showOperationResultMulti(result, ResManager.loadKDString("删除联动分录", "AbstractRptAdjustDraftBasePlugin_124", "fi-bcm-formplugin", new Object[0]),
					this.getView(), null);
		}

	}

	public boolean isMutiBelongOrgAdjust() {

		// True only for RADJ entries with an entity column whose real rows hold more than one
		// distinct valid entity id.
		Integer entityIndex = createOrGetIndexMap().get("Entity");
		return entityIndex != null && this.getAdjustModel().isRADJ() && getRealEffectRows().stream().map(row -> this.getEffectiveSheet().getCell(row, entityIndex).getUserObject("membid"))
				.filter(LongUtil::isvalidLong).distinct().count() > 1;
	}

	public void flowStatusOperation(final AdjustOperTypeEnum operTypeEnum, final RptAdjustStatusEnum statusEnum, final boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		// Loads the stored entry, which throws when it was never saved, then runs the matching
		// operation on it alone: the one-step audit class for AUTOAUDITOPERATION, a cancel
		// operation when isCancelOpertaion is set, and a plain flow operation otherwise.
		DynamicObject one = this.getRptAdjustById(id);
		if (one != null) {
			long scene = this.getFormCustomParam("op_scene", Long.valueOf(getAdjustModel().getScenarioId())).longValue();
			long year = this.getFormCustomParam("op_year", Long.valueOf(getAdjustModel().getYearId())).longValue();
			long period = this.getFormCustomParam("op_period", Long.valueOf(getAdjustModel().getPeriodId())).longValue();
			AdjustOperationContext ctx = new AdjustOperationContext(getAdjustModel().getModelId(), scene, year, period);

			AdjustFlowOperation adSubOp = (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum)
					? new AdjustAutoAuditOperation(ctx, Collections.singletonList(id))
					: (isCancelOpertaion) ? new AdjustFlowCancelOperation(ctx, Collections.singletonList(id), operTypeEnum)
					: new AdjustFlowOperation(ctx, Collections.singletonList(id), operTypeEnum);
			// The several-organization check of the operation is switched off; the page asks about
			// splitting itself before auditing.
			adSubOp.setCheckMutiBelongOrg(false);
			adSubOp.excute();

			OperationResult operationResult1 = adSubOp.getOperationResult();

			// Success needs both the success flag and an empty error list.
			if (operationResult1.isSuccess() && operationResult1.getAllErrorInfo().size() <= 0) {
				setDisplayContent(statusEnum.text());
				// Only the model fields change per operation type; the stored record is updated by
				// the operation.
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION || operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				}
				else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				}
				else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				}
				else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {  //撤回

					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				}
				else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) { //撤销批准

					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}

				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getNameMultiLangBridge(), true);
				lockAuditedSheet();
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38", "fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			}
			else {
				// Errors are collected against row -1, meaning the whole entry rather than a sheet
				// row.
				this.getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39", "fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				if (!operationResult1.getAllErrorInfo().isEmpty()) {
					this.getErrorCatcher().collectErrorMsg(-1, operationResult1.getAllErrorInfo().get(0).getMessage());
				}
				this.getErrorCatcher().collectErrorMsg(-1, operationResult1.getMessage());
				writeOperationLogForConsole(operTypeEnum.getNameMultiLangBridge(), false);

			}
		}

		// Runs whether or not the operation succeeded.
		doAfterSpreadEventHandle();

	}


	protected List<Integer> getEffectRows() {
		// Row indices of the data rows, kept serialized in the page cache; an absent entry gives
		// an empty list.
		String cache = getPageCache().get("effectRow");
		if (StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>) deSerializedBytes(cache);
	}
	
	boolean beforeActionCheck(String key,OperationResult operationResult) {
		
		// Without an adjustment every action is allowed.
		if(getAdjustModel() == null ) {
			return true;
		}
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		// Any action but style refresh on a stored page needs the record to still exist; a new
		// page is exempt.
		if(!"btn_refresh_style".equals(key)
				&&!isAddNew()
				&& !isExist) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。", "AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		
		// Linkage generation also needs a stored record, a linkage entry not yet committed or
		// audited, and no unsaved edits.
		if(!isExist && ("btn_createlinkage".equals(key)|| "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 生成/刷新/追平联动分录前，对联动分录的所有状态以及新分录是否做过修改进行判断。
		if("btn_createlinkage".equals(key)|| "btn_createlinkage2".equals(key)) {
			if(checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。", "AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if("btn_adddiffentry".equals(key)) { //生成追平分录先判断当前分录是否已经做过修改
			// Generating the difference entry also needs unsaved edits to be saved first.
			if(isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	public boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		
		// Checks the status of the linked pair: when this entry is not itself a linkage header and
		// has a source link, the source entry's status is read instead of its own.
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		
		boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		
		long sourceAdjustId = adjust.getLong("linkagelinksource"); // 对应的源分录id
		
		// With CM017 on and no source link there is nothing linked to check.
		if(sourceAdjustId == 0 && isCM017()) { // 源分录为空
			return false;
		}
		
		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		
		
		// Compares the chosen record's status with the given one.
		return adjust != null && adjust.getString("status").equals(status.status());
	}
	
	@Override
	public AdjustOperationContext getCtx() {
		// Custom parameters override the adjustment's scenario, year and period, and the context
		// carries merge node, source page, RADJ, process, ignore-structure and base-accessible
		// flags for the operations that receive it.
		long sceneId = getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
		long yearId = getFormCustomParam("op_year", getAdjustModel().getYearId());
		long periodId = getFormCustomParam("op_period", getAdjustModel().getPeriodId());
		
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(sceneId);
		ctx.setFyId(yearId);
		ctx.setPeriodId(periodId);
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		ctx.addUserObject("isRADJ", getAdjustModel().isRADJ());
		ctx.addUserObject("process", getAdjustModel().getProcess());
		ctx.addUserObject("isIgnoreOrgStruct", getAdjustModel().isIgnoreOrgStruct());
		ctx.addUserObject("isbaseaccessible", !isAdjustTemplatePage() && getAdjustModel().isBaseAccessible());
		return ctx;
	}
	

	protected boolean isCommonAdjust() {
		// Common adjustments take no part in linkage generation.
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}
	

	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		
		// Builds or rebuilds the linkage entry for this adjustment, passing isKeepModified to the
		// mapping service. The modified flag of the model is reset, the new linkage id is stored
		// (0 when none was made), and a link page reloads its sheet.
		if(isCommonAdjust()) return; // 普通调整分录不需要进行联动
		
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		//重置修改状态
		model.setModifyStatus("0");
		model.setLinkagelinksourceId(linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));
		// An incomplete linkage is reported with a five-second notice instead of the success
		// message.
		if(!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
					"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]), 5000);
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		}
		
		cacheAdjustModel(model);// 更新adjust数据
		if(isLinkPage()) {
			// 如果当前界面是联动分录界面执行刷新页面
			refreshSpreadData();
		}
		
		//增加操作日志  生成联动分录
		writeMultiLangLog(new OpNameMultiLangEnumBridge("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30",
				"fi-bcm-formplugin", "Generate linkage entries"),
				new OPDescMultiLangEnumBridge("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46",
						"fi-bcm-formplugin"));
	}
	
	public void refreshSpreadData() {
		// Reloads status, spread JSON and data from storage after wiping the sheet and the cached
		// spread model, then rebuilds the sheet and clears the modified and sort flags.
		boolean exists = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if(!exists) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		QFilter qfilter = new QFilter("model","=", this.getModelId());
		qfilter.and(new QFilter("id", "=",getAdjustModel().getId()));
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data", new QFilter[] {qfilter});
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
	
		buildSpreadData();
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
	
		cacheAdjustModel(adjust);
	}
	
	
	/**
	 * 清除分组
	 */
	public void clearGroupNum(List<Integer> list) {
		// Clears the group number of the given rows on both the server sheet and the client; row
		// 0, the header, is skipped, and the cached spread model is refreshed afterwards.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
		for (int i : list) {
			if(i == 0) continue;
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
			
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin",
				new Object[0]));
	}
	
	/**
	 * 获取当前电子表格分组列中最大的分组值（格式为"G1、G2..."）加一，作为下一个分组号
	 * 
	 * @return 当前最大分组值加一
	 */
	public int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");

		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		// Row 0 is the header. A value counts only when it is "G" followed by digits; other G
		// values count as 0. Example: G2, G10, Gx and ABC give a maximum of 10 and a result of 11.
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}

		return maxGroupNum+1;
	}
	
	/**
	 * 判断当前行是否可以执行计算
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		return true;
	}
	
	/**
	 * 返回后处理
	 */
	protected void afterBack() {
	}
	/**
	 * 审核后处理
	 */
	protected void afterRatify()
	{

	}
	
	protected void lockAuditedSheet() {	
		// Menus are hidden first, then the lock follows the status: statuses "3", "4", "5" or any
		// code in interseq lock the sheet; other statuses unlock it and lock the header row when
		// the user has operation permission, and only hide menus otherwise.
		hideContextMenuItems();
		if (getAdjustModel() != null
				&& RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))
			SpreadClientInvoker.invokeLockSheetMethod(
					getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			if ("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(
						getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else {
				if (getOperationPerm()) {
					SpreadClientInvoker.invokeUnLockSheetMethod(
							getClientViewProxy(), "adjustreport",
							Collections.singletonList(getEffectiveSheet().getSheetName()));
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
							getEffectiveSheet().getMaxColumnCount());
				} else {
					hideContextMenuItems();
				}
			}
		}

		// Column and header locks are applied last so they hold whatever the status branch did.
		restAjustLockCell();
	}

	protected void restAjustLockCell() {
		// Outside the RAdj process the currency column is locked, matching
		// handleUpdateMulvalueAfterEvent, which ignores posted currency values there; the header
		// row is always locked.
		Map<String,Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			// 锁定货币列（RAdj下货币列允许修改）
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		// 锁定表头
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());
	}
	
	protected String isMutexLocked() {
		// Requests the adjustment's edit lock when the form has a number and returns the second
		// value of the result when present; null means no conflict was reported.
		String number = getModel().getValue("number").toString();
		if (StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());

			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}
		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	public boolean getOperationPerm() {
		// Needs read-write data permission and the cached "1" flag; getDataPerm counts a missing
		// value as read-write.
		return PermEnum.READWRITE.getValue() == getDataPerm()
				&& "1".equals(getPageCache().get("OperationPermControl"));
	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}
	
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Yes on the save prompt marks the window closable, validates and saves, and sets
		// close_window to false; No drops the modified flag before closing, so beforeClosed
		// releases the lock instead of asking again.
		if ("save_comfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getPageCache().put("canCloseWindow", "true");
				spreadValidate("btn_save");
				invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				cacheTrueOrFalseFlag("close_window", false);
			} else {
				setModifyStatus(false);
				getView().close();
			}
		} else if ("action_spilt_save".equals(callBackId)) {
			// A confirmed split continues the save through the client JSON; cancelling drops the
			// status and result cached by invokeSaveEvent.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				getSpreadJsonForActionSave();
			} else {
				getPageCache().remove("saveStatus");
				getPageCache().remove("isSuccess");
			}
		} else if ("action_spilt_audit".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
				// The split runs after the audit, on the audited entry.
				AdjustOperationHelper.spiltAdjustEntryByBelongOrg(getAdjustModel().getModelId(), getAdjustModel().getId());
			}
		} else if ("action_back".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				long id = getAdjustModel().getId();
				// Entries extending this one with status "1" or "0" are deleted after a Yes; the
				// notice is shown for any answer.
				QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1","0"))).toArray();
				DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
				if (query.size() > 0) {
					Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
					OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array,
							OperateOption.create());
				}
			}
			getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[] {}));
		} else if ("rebuildlinkage_createlinkage".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// Yes keeps the modified linkage rows while rebuilding.
				doRebuildLinkage(true);
			}
		}
	}
	
	public List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
		// Returns the entry's data rows, or null after adding an error to operationResult when
		// none exist; status operations need at least one row.
		DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata",
				"id", new QFilter[] { new QFilter("adjust.id", "=", adjustId)});				
		if (rptAdjustDatas.size() == 0) {
			OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
			operateErrorInfo.setMessage(ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。",
					"AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
			operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
			operationResult.addErrorInfo(operateErrorInfo);
			return null;
		}
		return rptAdjustDatas;
	}

    public String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        // 提交前检查是否已保存
        long id = this.getAdjustModel().getId();
        // Submitting sets the committed status, check status, submitter and submit time and clears
        // the cancel-submit fields on both the model and the loaded record, then saves the record.
        // Returns the localized submitted text on success and null otherwise.
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            // 校验操作权限
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {

                getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                getAdjustModel().setCheckStatus(checkStatus.getStatus());

                this.getAdjustModel().setSubmitterId(getUserId());
                this.getAdjustModel().setSubmitTime(this.getCurrentSysTime());
                this.getAdjustModel().setCancelSubmitterId(0L);
                this.getAdjustModel().setCancelSubmitTime(null);

                one.set("submitter", getUserId());
                one.set("submittime", this.getCurrentSysTime());

                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);

                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] { one });

                afterSubmit();

                writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.textMutiLang(), true);
                getView().showSuccessNotification(ResManager
                    .loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
                return ResManager
                    .loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
            }
            writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.textMutiLang(), false);
            String error = ResManager
                .loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]);
            // The failure text uses the first error, which beforeStatusOperation adds whenever it
            // returns null.
            error += operationResult.getAllErrorInfo().get(0).getMessage();
            getView().showErrorNotification(error);
        }
        return null;
    }

    /**
     * Hook run after a successful submit; empty here.
     */
    protected void afterSubmit() {
        return;
    }

    /**
     * 根据id获取调整分录实体对象，不存在时抛出异常
     * 
     * @param id
     */
    DynamicObject getRptAdjustById(long id) {
        // The entity type comes from the adjustment's data entity number, and existence is checked
        // against that type's extend name.
        DynamicObject one =
            BusinessDataServiceHelper.newDynamicObject(getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            one = BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
            return one;
        }
        throw new KDBizException(
            String.format(ResManager.loadKDString("编码为%s的分录已不存在或者未保存，请先进行保存操作。",
                "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]), getAdjustModel().getNumber()));
    }

    public void invokeSaveEvent(String saveStatus) {

        // 空表判断
        if (getEffectRows().isEmpty()) {
            // 无分录明细数据，请先维护明细数据。
            getView().showTipNotification(ResManager.loadKDString("无分录明细数据，请先维护明细数据。",
                "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            // Nothing is saved without data rows.
            return;
        }
        // 保存赋值序号
        if (!setSeq()) {
            // Numbering failures are shown and stop the save.
            afterCollectError();
            return;
        }
        // 获取有效行区间
        List<Integer> effectRow = getEffectRows();

        // 修复空表数据
        repairSummory(effectRow);
        // 保存并校验借贷平衡

        boolean isSuccess = true;

        // 非暂存，走全量校验逻辑
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {

            // Regular and commit saves are balance-checked; temporary saves skip it.
            String balanceType = getModel().getValue("balancetype").toString();
            // The check is skipped on link pages when CM017 is off, since then the expression is
            // true before the check runs.
            isSuccess = !isCM017() && isLinkPage()
                || checkBalanceAndGroupingForSave(effectRow, balanceType);

            // 借贷不平衡或者分组号维护失败时按暂存处理
            if (!isSuccess) {
                // 暂存重新解析不平衡的数据
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                // A failed check turns the save into a temporary save, and the spread model is
                // cached because the check may have written group numbers.
                cacheSpreadModel();
            }
            if (isSuccess) {
                Sheet effectiveSheet = getEffectiveSheet();
                Map<String, Integer> indexMap = createOrGetIndexMap();
                // 保存成功时，重新写入组号
                int groupNumIndex = indexMap.get("groupnum");
                // After a passing check, rows still without a group number get one shared new
                // group.
                List<Integer> noGroupNumber = new ArrayList<>(10);
                for (int i = 0; i < effectRow.size(); i++) {
                    int rowIndex = effectRow.get(i);
                    // 收集未设置组号的行
                    Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                    if (groupCell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                        continue;
                    }
                }
                if (noGroupNumber.size() > 0) {
                    // 为未设置组号的行写入组号并更新单元格
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    this.setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                    cacheSpreadModel();
                }
            }
        }
        // 放入缓存，供后续保存回调使用
        getPageCache().put("saveStatus", saveStatus);
        // actionSave reads these two values back when the client returns the JSON, so they are
        // cached before the request.
        getPageCache().put("isSuccess", String.valueOf(isSuccess));

        // Non-temporary saves of base-accessible entries with several entities ask before
        // splitting; the answer returns as "action_spilt_save".
        if (!RptAdjustStatusEnum.TEMPSAVE.number().equals(saveStatus) && getAdjustModel().isBaseAccessible() && isMutiBelongOrgAdjust()) {
            getView()
                .showConfirm(
                    ResManager.loadKDString("当前单体分录有多个组织，保存后会按组织拆单，确认操作？",
                        "AbstractRptAdjustDraftBasePlugin_136", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_spilt_save", this));
        } else {
            // 获取表格数据后回调执行保存
            getSpreadJsonForActionSave();
        }

        // 处理错误捕获器
        getErrorCatcher().pull();
    }

    /**
     * 先获取界面表单数据，再执行后续保存校验操作
     */
    public void getSpreadJsonForActionSave() {
        // The client answers through the "invokeAction" callback by calling actionSave with the
        // sheet JSON.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    private void repairSummory(List<Integer> effectRow) {

    }

    public boolean isLinkPage() {
        // A missing isLinkPage parameter counts as false.
        return getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM017");
    }

    /**
     * 是否启用币种转换
     */
    protected boolean isConvert() {
        // True when an input currency is set on the adjustment.
        return this.getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 为有效行填写分组号和分录序号；相关性分录的序号在源分录序号后加两位后缀，汇兑损益行沿用其源关联分录的新序号。
     */
    public boolean setSeq() {
        //只获取有效行，防止空白行影响序号计算
        List<Integer> effectRowList = getEffectRows();
        // Returns false when there are no data rows, and true at once when every row already has
        // both a group number and a sequence.
        if (effectRowList.isEmpty()) {
            return false;
        }
        // 获取当前分组号索引
        int indexGroupNum = createOrGetIndexMap().get("groupnum");
        // 获取当前分录序号索引
        int indexSeq = createOrGetIndexMap().get("dseq");
        // 获取当前分录类型号索引
        int indexEntryRowType = createOrGetIndexMap().get("entryrowtype");
        // 获取当前分录来源
        int indexEntrySource = createOrGetIndexMap().get("entrysource");

        // 如果分录行全部设置过分组号和分录序号，则不再重算
        if (effectRowList.stream().noneMatch(
            row -> StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                || StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class)))) {
            return true;
        }
        // New group numbers and G-style ones go through AdjustConvertUtil.createNewGroupNum with
        // the digit count of the next group number as width.
        int maxGroupNum = getMaxGroupNum();
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";

        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        // Maps group plus original sequence of a linked row to its new sequence, for rows that
        // follow it.
        Map<String, String> old2NewSeq = new HashMap<>(16);

        // Next sequence per group, or per group plus source sequence for linked rows; each counter
        // starts at 1.
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        for (Integer integer : effectRowList) {
            int row = integer;
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // 组号为空时沿用上一源分录的组号，没有则使用新组号
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                // A row without a group takes the last source row's group, or the new group when
                // there is none.
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            boolean isLinkRow = EntrySourceEnum.getLinkList()
                .contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            // 判断是否是汇兑损益行
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue()
                .equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));

            // 获取当前行已有的序号,可能为空
            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);

            if (isLinkRow) {
                // 1、相关性分录生成序号时 复用上一行的序号(即源分录序号)
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    // A linked row without a sequence takes the sequence of the source row before
                    // it; with no source row an error is collected and the row is skipped.
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        // 找不到对应的源分录序号，请检查数据的准确性。
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。",
                            "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }
                // 2、汇兑损益行基于 汇兑损益所对应的源分录序号，自动填充其后缀
                if (isRateDiffRow) {
                    // 取汇兑损益依赖的源关联分录序号
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq,
                        currentRowSeqStr.replaceFirst(linkSeqStr,
                            old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // Example on a link page: after a source row with sequence "03", two linked
                    // rows of the same group become "03-01" and "03-02".
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1))
                        .getAndIncrement();

                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
                continue;
            }
            // 关联页面下只记录源分录的组号和序号
            if (isLinkPage()) {
                // On link pages source rows keep their group and sequence and only become the
                // reference for following linked rows.
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
                continue;
            }
            // 组号为空时使用新组号，形如G加数字的组号按统一位数重新生成
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                currentRowGroupStr = maxGroupNumStr;
            } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                // Group numbers of the form G plus digits are rebuilt at the common width; other
                // text is kept.
                currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)),
                    Integer.toString(maxGroupNum).length());
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1))
                .getAndIncrement();
            // Sequences are zero-padded to at least two digits, or more for long sheets: 120 data
            // rows give three digits, so the first row of a group is "001".
            int rowSeqLength = Integer.toString(effectRowList.size()).length();
            getAdjustSheetHandler().setCellValue(row, indexSeq,
                String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
        }

        destory();
        return true;
    }

    /**
     * 判断某行是否为空
     */
    protected boolean isEmptyRow(int rowIndex) {
        // Hidden columns count unless the two-argument form is told to ignore them.
        return isEmptyRow(rowIndex, false);
    }

    /**
     * 判断某行是否为空，维度列和数值列都为空时为空行
     */
    protected boolean isEmptyRow(int rowIndex, boolean ignoreHiddenColmun) {
        if (isEmpty4DimensionCol(rowIndex, ignoreHiddenColmun) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * 是否为分割行
     */
    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // A separator row's first cell holds only "=", "|" or "-" characters, such as "====" or
        // "--".
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度列是否全部未选择成员
     */
    protected boolean isEmpty4DimensionCol(int rowIndex, boolean ignoreHiddenColmun) {
        // A row counts as empty in its dimension columns when none of them has a membid user
        // object; hidden columns are skipped when ignoreHiddenColmun is true.
        return getAreaPositionManger().createOrGetColmunMap().values().stream()
            .filter(colmun -> !ignoreHiddenColmun || !colmun.isHidden()).filter(colmun -> colmun.getDim() != null)
            .allMatch(
                colmun -> !getEffectiveSheet().getCell(rowIndex, getAreaPositionManger().getColIndexBySign(colmun.getColKey()))
                    .getUserObject().containsKey("membid"));
    }

    /**
     * 数值列是否为空
     */
    public boolean isEmpty4Value(int rowIndex) {
        // Empty only when the base debit, credit, sum and rate cells and the three pre-conversion
        // cells are all null.
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // 默认币种下, 借方索引
        int indexDebit = indexmap.get("debit");
        // 默认币种下, 贷方索引
        int indexCredit = indexmap.get("credit");

        int indexSummoney = indexmap.get("summoney");

        int indexRate = indexmap.get("rate");

        // 币种转换前借方索引
        int indexbeforeDebit = indexmap.get("cvtbeforedebit");
        // 币种转换前贷方索引
        int indexbeforeCredit = indexmap.get("cvtbeforecredit");
        // 币种转换前差值索引
        int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");

        // 取单元格
        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
        Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
        Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

        Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
        Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
        Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

        // 获取默认币种的单元格，判断是否是空
        if (!(isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
            && beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
            && summeryCell.getValue() == null && rateCell.getValue() == null)) {
            isCheck = false;
        }
        // 多币种调整时，还需判断各币种的数值列
        Integer colIndex;
        if (isMultiCurrencySave()) {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            for (DimMember dimMember : multipleCurrency) {
                // 缓存中没有该币种的列时直接跳过
                String key = "summoney_" + dimMember.getNumber();
                // In multi-currency mode the amount and rate cells of each extra currency must be
                // null too; currencies with no sum column in the index map are skipped.
                if (!indexmap.containsKey(key)) {
                    continue;
                }
                colIndex = indexmap.get("summoney_" + dimMember.getNumber());
                Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("credit_" + dimMember.getNumber());
                Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("debit_" + dimMember.getNumber());
                Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                colIndex = indexmap.get("rate_" + dimMember.getNumber());
                Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
                if (!(isCheck && credit4MulCur.getValue() == null && debit4MulCur.getValue() == null
                    && summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null
                    && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
                    && beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
                    && summeryCell.getValue() == null && rateCell.getValue() == null)) {
                    isCheck = false;
                }
            }
        }
        return isCheck;
    }

    /**
     * 处理暂存
     *
     * @param spreadJson json
     */
    public void actionTempSave(String spreadJson) {
        // Saves the entry temporarily without balance checks: a new entry gets a new id, the
        // common dimensions fill the template data object, the header fields are copied from the
        // form, and header and data rows are replaced in one transaction.
        AdjustModel model = this.getAdjustModel();
        if (model.getId() == 0) {
            model.setId(GlobalIdUtil.genGlobalLongId());
        }
        long adjustid = model.getId();
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject)getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String)this.getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        //组织公共维度
        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            // Every common dimension must have a member; the first missing one shows a message and
            // stops.
            if (com.getMember() == null) {
                if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1,  ResManager.loadKDString("\u8bf7\u9009\u62e9\u5408\u5e76\u8282\u70b9", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                }else{
                    getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("\u8bf7\u9009\u62e9%s\u6210\u5458", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName()));
                }
                afterCollectError();
                return;
            }

            // Year, period, scenario, audit trail and process are also kept on the model;
            // user-defined dimensions use their mapped field name and the rest the lower-cased
            // dimension number.
            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
            } else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            } else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());
            } else {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
            }
        }

        // 基本信息
        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        // A temporary save always leaves the entry in temporary status and unchecked.
        model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());
        model.setEntrySource((String)getModel().getValue("entrysource"));

        // Entry ids are reset to 0 before the model is turned into a header object.
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));

        model.setMultiplecurrency("0");

        // Spread JSON and data are kept only for single-currency entries without the
        // isNoKeepAdjustSpreadJson setting.
        boolean isNoKeepAdjustSpreadJson = isMultiCurrencySave() || ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson");
        if (!isNoKeepAdjustSpreadJson) {
            model.setData(this.getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        } else {
            //不保存spreadJson和data
            model.setData(null);
            model.setSpreadJson(null);
        }
        this.cacheAdjustModel(model);

        // Rows are built without the checks of getData2Save.
        List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);

        DynamicObject t = model.genDynamicObject();
        boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
        DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
        try (TXHandle tx = TX.required()) {
            try {
                if (adjust != null) {
                    // An existing record keeps its continuity, extension, entry source, share
                    // flag, linkage source and share entries; its source type is kept when listed
                    // in NOCHANGESOURCETYPESET and becomes manual otherwise.
                    dealCheckRecordEntryList(model);
                    t.set("iscontinuous", adjust.get("iscontinuous"));
                    t.set("extend", adjust.get("extend"));
                    t.set("extendfrom", adjust.get("extendfrom"));
                    //来源类型不可变更时保留原来源类型
                    if(SaveOperationTask.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
                        t.set("sourcetype", adjust.get("sourcetype"));
                    } else {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    t.set("entrysource", adjust.get("entrysource"));
                    t.set("allshareorg", adjust.get("allshareorg"));
                    //link单据关联来源
                    t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
                    // 授权组织
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach( s -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", s.get("shareorg.id"));
                        addNew.set("shareadjust", s.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
                // 删除历史数据
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                // Link pages mark the source type as link and delete only rows with entry source
                // "2", "4" or "6"; other pages delete rows with the regular entry sources.
                if (isLinkPage()){
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2","4","6"});
                } else {
                    if (t.get("sourcetype") == null) {
                        //赋默认值手工调整
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
                }

                // Header and data rows are deleted and written again rather than updated.
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

                // 权限
                t.set("permission", getModel().getValue("permclass"));
                // bcm_rptadjustdata
                setModifyStatus(false);
                if (!CollectionUtil.isEmpty(datalist)) {
                    SaveServiceHelper.save(datalist.toArray(new DynamicObject[0]));
                }
                // The header's belonging organizations are rebuilt from the rows before the header
                // is saved.
                AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(t,datalist,true);
                // bcm_rptadjust
                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] {t});
                // 权限保存和日志
                PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST,
                        "permission");
                removeCache("showNumber");
            } catch (Exception e){
                // Any failure rolls back the whole transaction and surfaces as a KDBizException
                // carrying the trace text.
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

        setModifyStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("\u6682\u5b58\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
        super.writeSuccessLog(RptAdjustStatusEnum.TEMPSAVE.textMutiLang(), model.getNumber());

    }

    //从表格生成待保存的调整数据，不做校验
    public List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
        // 所有数据，维度，行号 等
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        // Indices of sequence, row type and entry source decide which rows a link page saves.
        int indexSeq = indexmap.get("dseq");
        int indexEntryRowType = indexmap.get("entryrowtype");
        int indexEntrySource = indexmap.get("entrysource");
        DynamicObject newDy;
        Cell cell;

        List<DynamicObject> datalist = new ArrayList<>();
        Sheet effectiveSheet = getEffectiveSheet();
        int maxRow = effectiveSheet.getMaxRowCount();
        AdjustModel model = this.getAdjustModel();
        // Rows from 1 to the last row count are scanned; empty and separator rows are skipped.
        for (int row = 1; row <= maxRow; row++) {
            if (isEmptyRow(row)) {
                continue;
            }
            if(isSeparateRow(effectiveSheet, row)){
                continue;
            }
            String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0" : effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
            String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0" : effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
            // Non-link pages save every row; link pages save rows without a sequence, rows whose
            // sequence contains "-", and rows with row type "2" and entry source "4".
            if (!isLinkPage() || effectiveSheet.getCell(row, indexSeq).getValue() == null
                    || effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")
                    || "2".equals(entryRowType) && "4".equals(entrySource)) {
                cell = null;
                newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

                copyDyObject(datetmp, newDy);
                boolean isUse = true;
                for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
                    String sign = sp.getDimension().getMemberEntityNumber();
                    int col = indexmap.get(sp.getDimension().getNumber());
                    cell = effectiveSheet.getCell(row, col);

                    // A spread dimension cell whose text contains "=" or "--" keeps the row from
                    // being saved.
                    if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString()) && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                        isUse = false;
                        break;
                    }

                    if (cell.getMemberFromUserObject() == null) {
                        continue;
                    }

                    IDimMember mem = cell.getMemberFromUserObject().get(0);
                    Long memId = (Long)cell.getUserObject("membid");
                    // User-defined dimensions store into their mapped field; entity rows also
                    // record the merge node, from its column when present and from the adjustment
                    // otherwise.
                    if ("bcm_userdefinedmembertree".equals(sign)) {
                        newDy.set(sp.getDimension().getFieldmapped(), memId);
                    } else if ("bcm_entitymembertree".equals(sign)) {
                        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                        // merge保存
                        Integer mergeNode = indexmap.get("bcm_mergenode");
                        if (mergeNode != null) {
                            Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeNode);
                            newDy.set("merge", mergeCell.getUserObject("membid"));
                        } else {
                            newDy.set("merge", this.getAdjustModel().getMergeId());
                        }
                    } else {
                        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                    }
                    // Process members are appended to the model's process, separated by ";",
                    // unless the text already contains them.
                    if ("bcm_processmembertree".equals(sign)) {
                        if (StringUtils.isEmpty(model.getProcess())) {
                            model.setProcess(mem.getNumber());
                        } else if (!model.getProcess().contains(mem.getNumber())) {
                            model.setProcess(model.getProcess() + ";" + mem.getNumber());
                        }
                    }
                }

                if (isUse) {
                    Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);

                    // The row currency is resolved from the default currency; a resolved id wins
                    // over the default id.
                    String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
                    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), (StringUtils.isEmpty(currid)?defaultCurrMap.get("id"):currid));
                    //默认币种标记
                    newDy.set("isdefaultcurrency", "1");

                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
                    newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
                    newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
                    newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());

                    dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);

                    // 序号
                    cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
                    newDy.set("dseq", cell.getValue());
                    // 描述
                    cell = effectiveSheet.getCell(row, indexmap.get("description"));
                    newDy.set("description", cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
                    Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
                    // A row loaded from storage keeps its id, read from the group-number cell, so
                    // the saved row replaces the old one.
                    if(adjustDataFromGroupNumCell!=null){
                        long id = (long) adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                        if (id != 0L){
                            newDy.set("id", id);
                        }
                    }
                    newDy.set("groupnum", cell.getValue());
                    newDy.set("ischeckolaporg", cell.getUserObject("ischeckolaporg", Boolean.FALSE));

                    cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
                    // Empty entry sources become 4 on link pages and 3 elsewhere.
                    newDy.set("entrysource", cell.getValue() == null ? (isLinkPage()?4:3) : cell.getValue());
                    // 分录行类型
                    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
                    newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());

                    cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
                    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                    newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
                    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
                    //Link来源
                    newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
                    //OLAP组织
                    cell = effectiveSheet.getCell(row, indexmap.get("olaporg"));
                    newDy.set("olaporg", cell.getValue());
                    // The olap org is completed and MyCompany variables are replaced before the
                    // row is added.
                    AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), this.getAdjustModel().getProcess(), newDy);
                    AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);//跨实体值处理

                    datalist.add(newDy);
                }
            }
        }
        return datalist;
    }

    public void setVisible() {}

    /**
    * 点击保存按钮后的处理逻辑。
    */
    public void actionSave(String spreadJson) {
        // The status before saving is kept so createLink can see whether it changed.
        String oldStatus = getAdjustModel().getStatus();
        IPageCache pageCache = this.getPageCache();
        //维度、分录数据设置
        AdjustModel model = getAdjustModel();
        // A page without an id gets a new one and counts as new, which suppresses the save log and
        // later requests the edit lock.
        boolean isNewAdd = Boolean.FALSE;

        Long adjustid = null;
        if (model.getId() != 0) {
		    adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        model.setId(adjustid);
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);
        String opentype = (String)this.getFormCustomParam("opentype");
        AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
        // Each common dimension must have a member; unlike the temporary save, a missing one
        // throws the collected error.
        for (CommDimensionEntry commDimension : model.getCommDimensionEntries()) {
            if (commDimension.getMember() == null) {
                if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点",
                        "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getErrorCatcher().collectMsg(-1, String.format(
                        ResManager.loadKDString("请选择%s成员", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin",
                            new Object[0]),
                        commDimension.getDimension().getName()));
                }
                getErrorCatcher().throwError();
                return;
            }
            if (commDimension.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(commDimension.getMember().getId());
                datetmp.set("year", model.getYearId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(commDimension.getMember().getId());
                datetmp.set("period", model.getPeriodId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(commDimension.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
            } else if (commDimension.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(commDimension.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
            } else if(commDimension.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
                model.setProcess(commDimension.getMember().getNumber());
                datetmp.set("process", commDimension.getMember().getId());
            } else if(commDimension.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(commDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),commDimension.getMember().getId());
            } else if(commDimension.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")){
                String field = getFiledNameByNumber(model.getModelId(),commDimension.getDimension().getNumber());
                datetmp.set(field,commDimension.getMember().getId());
            } else {
                datetmp.set(commDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                    commDimension.getMember().getId());
            }
        }

        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        // The target status comes from the value invokeSaveEvent cached under "saveStatus".
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());
        // Committing does not update the modifier and modification time.
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }

        //保存时状态初始化
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // An unset link creation type counts as automatic creation.
        String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);
        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());

        model.setEntrySource((String) getModel().getValue("entrysource"));
        List<DynamicObject> datalist = null;
        // 多币种保存
        if (!isMultiCurrencySave()) {
            // Single-currency entries build one row per data row through getData2Save;
            // multi-currency ones add rows per extra currency.
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }

        // Link pages leave spread JSON and data as they were.
        if (!isLinkPage()) {
            // 单币种且未配置不保留SpreadJson时保存SpreadJson；多币种不保存SpreadJson
            if (!isMultiCurrencySave()
                && !ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "isNoKeepAdjustSpreadJson")) {
                model.setData(getSpreadModelSerial());
                model.setSpreadJson(spreadJson);
            } else {
                model.setData(null);
                model.setSpreadJson(null);
            }
        }
        // 先重置id
        model.getSpreadDimensionEntries().forEach(entry -> entry.setId(0));
        model.getCommDimensionEntries().forEach(entry -> entry.setId(0));
        DynamicObject t = model.genDynamicObject();
        t.set("id", adjustid);
        // 先查出数据库的数据
        DynamicObject adjust = null;
        try {
           // A missing record leaves adjust null, meaning a first save.
           adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        } catch (Exception e) {

        }
        // 有错误信息时中止保存
        if (getErrorCatcher().needThrow()) {
            // Errors collected while building rows turn the save into a temporary one in the model
            // only, and nothing is written.
            getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            this.cacheAdjustModel(this.getAdjustModel());
            this.setVisible();
            this.afterCollectError();
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                // Check-record links are synchronized before the header and rows are replaced.
                dealCheckRecordEntryList(model);
                long linkagelinksourceId = 0;
                if (adjust != null) {
                    linkagelinksourceId = adjust.getLong("linkagelinksource");
                    t.set("extend",adjust.get("extend"));
                    t.set("extendfrom",adjust.get("extendfrom"));
                    t.set("entrysource",adjust.get("entrysource"));
                    t.set("allshareorg",adjust.get("allshareorg"));
                    // An existing record keeps its extension, entry source, share data and listed
                    // source type; other source types become manual.
                    t.set("sourcetype", SaveOperationTask.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))? adjust.get("sourcetype") : ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(shareRow -> {
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg", shareRow.get("shareorg.id"));
                        addNew.set("shareadjust", shareRow.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
                t.set("sourcetype", isLinkPage() ? ElimRptAdjSourceTypeEnum.LINK.getValue() : t.get("sourcetype") == null ? ElimRptAdjSourceTypeEnum.MANUAL.getValue() : t.get("sourcetype"));
                // doCommonSave deletes and rewrites header and rows; a null row list writes
                // nothing.
                doCommonSave(t, datalist, saveStatus);
               
                // The mapping service returns the entry's source id mapped to its linkage id; both
                // first values are read, so the map must not be empty.
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                if (isLinkPage()) {
                    if (isCM017()) {
                        // With CM017 on, a link page saves the linkage entry itself; a zero
                        // linkage id rolls the save back with a message to reopen the page.
                        if (newLinkid == 0)
                            throw new KDBizException(
                                ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
                                    "AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
                        model.setId(newLinkid);
                        model.setLinkagelinksourceId(newSourceid);

                         // 联动分录的审计线索维度：有LinkageJournal成员时取该成员，否则沿用当前值
                         QFBuilder linkageTournalQF = new QFBuilder();
                         linkageTournalQF.add("model","=",Long.valueOf(adjust.getLong("model.id")));
                         linkageTournalQF.and("number","=","LinkageJournal");
                         // The linkage entry's audit trail becomes the LinkageJournal member of
                         // the model when it exists; otherwise the current audit trail is written
                         // to the linkage entry and the model takes the source entry's.
                         DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
                         if(null != atDy) {
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            linkAdjust.set("audittrail",atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        }else{
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            linkAdjust.set("audittrail",model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                    } else {
                        // With CM017 off the link page works on the source entry, reloading the
                        // model from it when a source link existed.
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0);
                        if (linkagelinksourceId != 0) {
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        adjustid = newSourceid;
                    }
                } else {
                    // Regular pages record both ids; with CM017 off, createLink may rebuild the
                    // linkage and downgrade the status to temporary.
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    if (!isCM017()) {
                        saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
                    }
                }
                this.removeCache("showNumber");
            } catch (Exception ex) {
              	tx.markRollback();
                // Business exceptions keep their message; others carry the trace text.
                throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
            }
        }
        AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));
        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            // Commits go on through actionSubmit, which checks for rows and writes the committed
            // status.
            actionSubmit(checkStatus);
        } else {
            // A regular save writes the saved status and successful check status to the stored
            // record.
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                DynamicObject one = getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] {one});
            }

            model.setStatus(saveStatus.status());

            // 非新增时记录保存日志
            if (!isNewAdd) {
                this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.textMutiLang(), true);
            }

            // The success notice appears only when invokeSaveEvent's balance check passed and
            // createLink did not report an incomplete linkage.
            if ("true".equals(pageCache.get("isSuccess"))) {
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("操作成功。", "AbstractRptAdjustDraftBasePlugin_69", "fi-bcm-formplugin", new Object[0])));
            }
        }
        setDisplayContent(saveStatus.text());
        cacheTrueOrFalseFlag("close_window",true);
        cacheAdjustModel(model);
        lockAuditedSheet();

        // 保存重置金额
        resetMoney();
        // 设置为未修改状态
        this.setModifyStatus(false);
        // Non-temporary saves of base-accessible entries split the entry per organization and then
        // close the page.
        if (RptAdjustStatusEnum.TEMPSAVE != saveStatus && getAdjustModel().isBaseAccessible()) {
            AdjustOperationHelper.spiltAdjustEntryByBelongOrg(getAdjustModel().getModelId(),
                getAdjustModel().getId());
            // 保存成功后关闭界面
            Map<String, Object> arg = new HashMap<>();
            arg.put("pageId", this.getView().getPageId());
            this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
        }
        doAfterSpreadEventHandle();
        // A new page takes the edit lock under the model id plus number and switches to edit
        // status for later saves.
        if(isAddNew()){
            String number = getAdjustModel().getModelId() + getAdjustModel().getNumber();
            MutexServiceHelper.request(number, "bcm_rptadjust", ResManager.loadKDString("修改", "AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin", new Object[0]));
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    public void doCommonSave(DynamicObject t, List<DynamicObject> datalist, RptAdjustStatusEnum saveStatus) {
        // Does nothing for a null row list. Inside one transaction the header and the data rows
        // matching the page's entry sources are deleted, permission class and log are saved,
        // belonging organizations are rebuilt from the rows, and the header and then the rows are
        // saved.
        if(datalist == null){
            return;
        }
        PlatUtil.executeWithTX(tx -> {
            long adjustId = t.getLong("id");
            // 删除调整单据头
            DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] {adjustId});
            // 删除分录表数据
            QFBuilder qf = new QFBuilder("model", "=", getAdjustModel().getModelId());
            qf.add("adjust", "=", adjustId);
            qf.add("entrysource", "in", isLinkPage() ? EntrySourceEnum.getLinkListToString() : EntrySourceEnum.getEntrySources());
            DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

            // 权限设置
            t.set("permission", this.getModel().getValue("permclass"));
            PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
            // 修复头表数据
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(t, datalist,true);
            // 保存头表
            SaveServiceHelper.save(new DynamicObject[] {t});
            PermClassEntityHelper.savePermClassAndLog(t, this.getModelId(), this.getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
            // 保存数据表
            SaveServiceHelper.save(datalist.toArray(new DynamicObject[0]));
        });
    }

    /***
     * 同步检查记录中联动关系处理数据
     * 规则：
     * 1. 联动关系对应的调整分录已不在报表电子表格的数据行中时，删除该联动关系
     * 2. 检查记录的所有关联分录都已不在表格中时，将其恢复为可选状态，否则将其更新为当前调整单编号
     */
    public void dealCheckRecordEntryList(AdjustModel model) {
        // Link pages skip this synchronization.
        if (isLinkPage()) {
            return;
        }
        // 获取表格中分录的ID
        Set<Long> adjustDataIds = new HashSet<>(16);
        // Ids of stored rows still on the sheet come from the data kept on each row's group-number
        // cell.
        for (Integer num : getEffectRows()) {
            Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num.intValue(), createOrGetIndexMap().get("groupnum").intValue()));
            if (adjustDataInfo != null) {
                adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
            }
        }

        // 构建查询条件和检查记录联动环节创建的联动关系
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elimentry.id,linkid",
                new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                        new QFilter("elim.id", "=", Long.valueOf(getAdjustModel().getId()))
                });
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        // 分录已不在表格中的检查分录ID
        List<Long> checkEntryIds = new ArrayList<>(16);
        // 待删除联动关系的联动数据
        List<Long> needDeleteMappingIds = new ArrayList<>(16);
        // 所有关联的数据的检查分录ID
        List<Long> allCheckEntryIds = new ArrayList<>(10);
        mappings.stream().forEach(e -> {
            // A link whose row left the sheet is deleted, and its check entry becomes a candidate
            // for release.
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                // 分录已不在表格中的检查分录
                checkEntryIds.add(e.getLong("linkid"));
                // 需要删除联动关系的数据id
                needDeleteMappingIds.add(e.getLong("id"));
            }
            allCheckEntryIds.add(e.getLong("linkid"));
        });

        // key = 检查记录ID value = 是否恢复为可选状态
        Map<Long, Boolean> checkDataMap = new HashMap<>(16);
        try (DataSet checkRecords = QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                new QFilter[]{new QFilter("entryentity.id", "in", allCheckEntryIds)}, null, -1)) {
            checkRecords.forEachRemaining(
                e -> {
                    if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                        // A check record with at least one entry still in use keeps FALSE, since
                        // computeIfAbsent never replaces it; it is released only when all its
                        // entries left. Example: entry e1 gone and e2 kept give FALSE for the
                        // record in either order.
                        checkDataMap.computeIfAbsent(e.getLong("id"), v -> Boolean.TRUE);
                    } else {
                        // 说明在调整页面有录入检查ID的分录
                        checkDataMap.put(e.getLong("id"), Boolean.FALSE);
                    }
                }
        );
        }
        // 封装待更新数据和删除数据
        List<Long> deleteCheckIds = new ArrayList<>(10);
        List<Long> updateCheckIds = new ArrayList<>(10);
        checkDataMap.forEach((k, v) -> {
            // TRUE records go back to selectable, FALSE records are stamped with this adjustment's
            // number.
            if (v) deleteCheckIds.add(k);
            else updateCheckIds.add(k);
        });

        // 删除联动关系
        DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in", needDeleteMappingIds)});
        // 更新到可选状态
        Map<Long, String> idDeleteMap = deleteCheckIds.stream().collect(Collectors.toMap(k -> k, v -> " ", (v1, v2) -> v1));
        // Released records get a blank number.
        AdjustmentServiceHelper.updateCheckEntryState(model.getModelId(),model.getScenarioId(),model.getYearId(),model.getPeriodId(),idDeleteMap,false);
        // 更新状态
        Map<Long, String> idUpdateMap = updateCheckIds.stream().collect(Collectors.toMap(k -> k, v -> getAdjustModel().getNumber(), (v1, v2) -> v1));
        AdjustmentServiceHelper.updateCheckEntryState(model.getModelId(),model.getScenarioId(),model.getYearId(),model.getPeriodId(),idUpdateMap,true);
    }


    //联动检查
    public RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject dataObject) {
        // 仅当联动生成类型为空或自动生成时才生成联动
        String linkCreateType = getAdjustModel().getLinkCreateType();
        // Only empty or automatic link creation types build linkage here.
        boolean mustCondition = StringUtils.isEmpty(linkCreateType) ||
                linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        if (!mustCondition) {
            return saveStatus;
        }
        QFBuilder sourceQF=new QFBuilder();
        sourceQF.add("adjust","in",new Long[]{newSourceid,model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue()+"",
                EntrySourceEnum.CHECKLINKAGECREATE.getValue()+"",EntrySourceEnum.INVLINKAGECREATE.getValue()+""});
        // When linkage-created rows already exist for the source or its linkage, the linkage is
        // rebuilt only after a status change that is not a commit, or when the page has unsaved
        // edits.
        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            //已存在联动生成的分录时，仅在状态变更且非提交、或处于修改状态时重新生成联动
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }
        // The rebuild keeps modified linkage rows, as the last argument is true.
        LinkageMappingService linkageMappingService = new LinkageMappingService(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId()), Long.valueOf(getAdjustModel().getScenarioId()), Long.valueOf(getAdjustModel().getPeriodId()), Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        /***
         * 提示错误信息，如果自动创建的时候，存在维度成员尚未定义，则不允许提交
         */
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            // An incomplete linkage downgrades the save to temporary in the page cache, the stored
            // source record and the model, and the caller receives TEMPSAVE.
            getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。",
                    "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
            pageCache.put("isSuccess", "false");
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            // 更新原调整单状态
            SaveServiceHelper.update(new DynamicObject[]{sourceAdjust});
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }
        return saveStatus;
    }

    /**
     * 统一写操作日志
     *
     * @param opNameBridge
     * @param isSuc
     */
    protected void writeOperationLogForConsole(OpNameMultiLangEnumBridge opNameBridge, Boolean isSuc) {
        String modelNumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
        // The merge node number appears only for relational processes; year and period numbers
        // always appear with the entry number.
        String mergeNum = OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())
                ? MemberReader.findEntityMemberById(Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getMergeId())).getNumber() : "";
        String yearNum = MemberReader.findFyMemberById(modelNumber, Long.valueOf(this.getAdjustModel().getYearId())).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelNumber, Long.valueOf(this.getAdjustModel().getPeriodId())).getNumber();

        if (isSuc) {
            writeMultiLangLog(opNameBridge,
                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s，操作成功。", "AbstractRptAdjustDraftBasePlugin_117",
                            "fi-bcm-formplugin", new String[]{mergeNum, yearNum, periodNum, getAdjustModel().getNumber()}));
        } else {
            writeMultiLangLog(opNameBridge,
                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s，操作失败。", "AbstractRptAdjustDraftBasePlugin_118",
                            "fi-bcm-formplugin", new String[]{mergeNum, yearNum, periodNum, getAdjustModel().getNumber()}));
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Same form id that the entity auto-fill rule in handleUpdateMulvalueAfterEvent checks.
        return "bcm_adjustoffset_entry";
    }

    public List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        // Returns null here; subclasses that enable multi-currency saving supply the currencies.
        return null;
    }

    public List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        // Returns null when no rows were built, which doCommonSave treats as nothing to save.
        if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * 重新设置借贷合计
     */
    public void resetMoney() {
        // Uses the totals cached by recalMoneyFromCache, so that method must have run before.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }


    /**
     * 重新计算借贷
     */
    protected void calMoney() {
        recalMoneyFromCache();
    }


    /**
     * 对调整借贷平衡进行重新计算,模型需要在getAdjustModel中设置
     */
    protected void recalMoneyFromCache() {

        // Sums over rows 1 to the last row count minus one.
        int size = getEffectiveSheet().getMaxRowCount();
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(getAdjustModel().getBalancetype());
        // Unbalanced adjustments are totalled the same way as balanced ones.
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            //不平衡调整按平衡模式计算借贷合计
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId())
                .checkAdjustBalance(isCalcBefore(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), effectRows);
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        // Each entry of the result map stands for one group; debit and credit sums are added over
        // all of them and cached as strings for resetMoney.
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        setReportStausBar(debtor, lender);
    }

    /**
     * 表示取原始表还是重算后的表进行调整借贷平衡的重新计算
     *
     * @return
     */
    protected boolean isCalcBefore() {
        // Returns false here; true makes the totals use the pre-conversion amounts and shows them
        // with pre-conversion labels.
        return false;
    }

    /**
     * 设置状态栏信息
     */
    private void setDisplayContent(String status) {
        // A null status leaves the status bar unchanged.
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    public void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        for (Integer integer : group) {
            int row = integer.intValue();
            // Writes the value to the server cell and adds a matching client update; the caller
            // sends the list.
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(value);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, value));
        }
    }

    /**
     * 获取待保存的调整数据
     *
     * @param datetmp
     */
    public List<DynamicObject> getData2Save(DynamicObject datetmp) {
        // Single-currency form; rows are built only with the row currency.
        return getData2Save(datetmp, null, null);
    }


    public List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        // With multi-currency saving and a currency list, the list is sized for one row per
        // currency per data row; otherwise null is returned.
        if (!isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else if (effectRow != null && multipleCurrency != null) {
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }
        Sheet effectiveSheet = this.getEffectiveSheet();
        String currrntOrgCurNumber = null;
        String orgid = Long.toString(getAdjustModel().getMergeId());
        if (effectRow != null) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i).intValue();
                // 联动页面只处理联动生成的分录
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(
                        this.getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    // Link pages save only rows whose entry source is a link source.
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                Pair<String, String> currPair = this.resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                // An unresolved currency id falls back to the default currency id.
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                // The row's own currency is passed on so extra currencies equal to it take the
                // base amount columns.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    //保存按行币种的分录
                    this.singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid,
                            datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    // Each extra currency adds a row with isdefaultcurrency "0" and its own amount
                    // columns; the row index doubles as sequence, so showseq is index plus one.
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid = String.valueOf(currMember.getId());
                        this.singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid,
                                datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                    }
                } else {
                    //非多币调整，使用输入的币种调整
                    this.singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid,
                            datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }
            }
        }
        return datalist;
    }


    /**
     * 解析币种和币种ID
     *
     * @param row 参考行
     * @return 返回左值是币种ID 右值是币种编码
     */
    protected Pair<String, String> resloveRowCurrency(int row) {
        // Starts from the row's default currency number.
        return resloveRowCurrency(row, (String) getDefaultCurrByRowIndex(row).get("number"));
    }


    /**
     * @param row                  参考行
     * @param cvtCurrencyNum       当前币种编码
     * @return
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        // Only EC and DC are replaced: the entity consulted is the adjustment's merge node in
        // relational processes and the row's entity otherwise, and its Currency property gives the
        // number; DC under CCADJ, EJE, CADJ, ADJ or RAdj takes the cvtcurrency property instead.
        // Other numbers pass through unchanged.
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess())
                || "EJE".equals(getAdjustModel().getProcess()) || "CADJ".equals(getAdjustModel().getProcess())
                || "ADJ".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess()));
        DimMemberNode dimMemberNode = null;
        if (isEc || isDc) {
            this.indexMap = createOrGetIndexMap();
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
            } else {
                dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),
                        LongUtil.toLong(this.getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber())).getUserObject("membid")));
            }
        }
        cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum :
                (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
        // Returns the currency id as text on the left and the number on the right.
        return Pair.onePair(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), cvtCurrencyNum)
                .getId().toString(), cvtCurrencyNum);
    }


    /**
     * 获取指定行 的默认币种
     *
     * @param row
     * @return
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
        // Takes the common Currency dimension member when one exists, with id 0 when unset;
        // otherwise reads membid, membnumber and membname from the row's currency cell, using the
        // indexMap field that resloveRowCurrency and isCurrInSpread assign from
        // createOrGetIndexMap.
        Map<String, Object> member = new HashMap<>(16);
        Optional<CommDimensionEntry> curOp = this.getAdjustModel().getCommDimensionEntries().stream()
                .filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
        if (curOp.isPresent()) {
            Member member1 = curOp.get().getMember();
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(this.getCurModelNumber(), member1 == null ? 0L : member1.getId());
            member.put("id", curNode.getId());
            member.put("number", curNode.getNumber());
            member.put("name", curNode.getName());
        } else {
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = this.getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        }
        return member;
    }

    protected boolean isCurrInSpread() {
        // Refreshes the indexMap field as a side effect.
        this.indexMap = createOrGetIndexMap();
        return this.indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

/**
 * Builds one data row for a sheet row and currency, filling dimensions, currency, amounts,
 * sequence, group, source and olap-org fields, and adds it to datalist.
 */
public void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap, Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow,
                                 AdjustModel model, String curNumber, String curid, List<DynamicObject> datalist, String orgid, Sheet effectiveSheet, int effectRowIndex,
                                 boolean isMultiCurrency, String currrntOrgCurNumber
        , Object seqNumber, boolean isDefaultCurr) {
    Cell cell = null;
    // 复制新数据-bcm_rptadjustdata
    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    copyDyObject(datetmp, newDy);
    int row = effectRow.get(effectRowIndex);
    // 维度值
    for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
        String sign = sp.getDimension().getMemberEntityNumber();
        int col = indexmap.get(sp.getDimension().getNumber());
        cell = effectiveSheet.getCell(row, col);
        // Cells with no member are left out of the row.
        if (CollectionUtils.isEmpty(cell.getMemberFromUserObject())) {
            continue;
        }
        IDimMember mem = cell.getMemberFromUserObject().get(0);
        Long memId = (Long) cell.getUserObject("membid");

        // 如果是自定义维度，需用fieldmapped属性来获取字段名，不能简单地用维度编码
        if ("bcm_userdefinedmembertree".equals(sign)) newDy.set(sp.getDimension().getFieldmapped(), memId);
        else newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);

        if ("bcm_processmembertree".equals(sign)) {
            if (StringUtils.isEmpty(model.getProcess())) {
                model.setProcess(mem.getNumber());
            } else if (!model.getProcess().contains(mem.getNumber())) {
                model.setProcess(model.getProcess() + ";" + mem.getNumber());
            }
        }
    }
    // merge
    newDy.set("merge", getAdjustModel().getMergeId());
    // The merge node always comes from the adjustment here, unlike getData2SaveNoCheck.
    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
    // 是否默认币别：1是 0否
    newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
    newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
    newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
    newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
    // 默认本币
    if (!isMultiCurrency) {
        // 本币
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        // 多币别 
    } else if (currrntOrgCurNumber.equals(curNumber)) {  // 本币
        // A currency equal to the row's own currency uses the base columns; others use their
        // suffixed columns.
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        // 外币
    } else {
        multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
    }
    // 分录序号
    cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
    // 如果是联查穿透页面,保持原分录序号
    if (isLinkPage()) {
        newDy.set("dseq", cell.getValue());
    } else {
        // 手动新增调整分录，显示序号自动累加
        newDy.set("dseq", cell.getValue());
        // Non-link pages also store a display sequence, the row's index plus one.
        newDy.set("showseq", ((Integer) seqNumber) + 1);
    }
    // 调整原因
    cell = effectiveSheet.getCell(row, indexmap.get("description"));
    newDy.set("description", cell.getValue());
    // 调整编号
    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
    newDy.set("groupnum", cell.getValue());
    // 是否校验OLAP组织
    newDy.set("ischeckolaporg", cell.getUserObject("ischeckolaporg", false));
    // 更新调整数据id
    if ("1".equals(newDy.getString("isdefaultcurrency"))) {
        // Only the default-currency row reuses the stored row id, so extra-currency rows are
        // always new.
        Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
        if (adjustDataInfo != null) {
            Long id = (Long) adjustDataInfo.getOrDefault("id", 0L);
            if (id != 0) {
                newDy.set("id", id);
            }
        }
    }
    // 数据来源
    cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
    // 数据来源为空或超过一位时，联查页面取4，否则取3
    newDy.set("entrysource", !ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1 ? cell.getValue() : Integer.valueOf(isLinkPage() ? 4 : 3));
    // 分录行类型
    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
    newDy.set("entryrowtype", cell.getValue());
    // 存储录入后是否更改过数据
    cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
    // 联查来源id
    cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
    newDy.set("linksource", LongUtil.toLong(cell.getValue()));

    cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent"));
    newDy.set("calculatecontent", cell.getValue());
    // OLAP组织
    cell = effectiveSheet.getCell(row, indexmap.get("olaporg"));
    newDy.set("olaporg", cell.getValue());
    // 填充OLAP组织
    AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(), getAdjustModel().getProcess(), newDy);
    // The completed olap org is written back to the sheet so the page shows what was saved.
    getAdjustSheetHandler().setCellValue(row, indexmap.get("olaporg"), newDy.get("olaporg"));

    // 补充我的公司隐藏维度值
    AdjustOperationHelper.transformMyCompanyVars(getCtx().getModelNum(), newDy);

    datalist.add(newDy);
    // Extension hook receives each new row after it joined the list.
    dealNewAdjustEntry(row, newDy);

}

// 处理调整分录实体
@SDKMark
protected void dealNewAdjustEntry(int row, DynamicObject newEntryDy) {

}

public void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber, Sheet effectiveSheet, DynamicObject newDy, int row) {
    // Only currencies with a rate column are filled; empty cells become 0.
    if (muitlCurrencyIndexMap.containsKey("rate_" + curNumber)) {
        Cell cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("rate_" + curNumber));
        newDy.set("rate", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("debit_" + curNumber));
        newDy.set("debit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("credit_" + curNumber));
        newDy.set("credit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, muitlCurrencyIndexMap.get("summoney_" + curNumber));
        newDy.set("summoney", cell.getValue() == null ? 0 : cell.getValue());
    }
}

public void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet, DynamicObject newDy, int row) {
    Cell cell = effectiveSheet.getCell(row, indexmap.get("rate"));
    // Cell values go through their string form into BigDecimal; empty cells become 0.
    newDy.set("rate", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("debit"));
    newDy.set("debit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("credit"));
    newDy.set("credit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("summoney"));
    newDy.set("summoney", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
}
public void copyDyObject(DynamicObject temp, DynamicObject obj) {
    for (String propName : pro) {
        // Only non-null properties are copied, so the target keeps its own value otherwise.
        if (temp.get(propName) != null) {
            obj.set(propName, temp.get(propName));
        }
    }
}

@Override
public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.doClosedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // Layout changes are cached and, when the window returned data, the sheet is rebuilt from
    // scratch.
    if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
        cacheReturnAdjustSerial(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() != null) {
            // 重新加载调整单页面
            getPageCache().remove(KEY_SPREAD_MODEL);
            getAdjustModel().setData(null);
            getAdjustModel().setSpreadJson(null);
            this.spread = null;
            initPage();
        }

    } else if ("confirm_creatlinkage".equals(actionId)) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            // Result "2" keeps the modified linkage rows.
            doRebuildLinkage("2".equals(result));
        }
    } else if ("cellF7".equals(actionId)) {
        if (closedCallBackEvent.getReturnData() == null)
            return;
        // F7 results must not land on the header row.
        if (getSpreadSelector().getStartRow() == 0) {
            getErrorCatcher().collectMsg(-1,
                    ResManager.loadKDString("更新数据范围不能包含首行。", "AbstractRptAdjustDraftBasePlugin_138", "fi-bcm-formplugin", new Object[0])
            );
            return;
        }
        int row = getSpreadSelector().getStartRow();
        int col = getSpreadSelector().getStartCol();
        String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
        DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
        // Entity columns take the chosen record's id; other columns take its number.
        if ("bcm_entitymembertree".equalsIgnoreCase(entitysign))
            handleUpdateCellvalue(row, col, LongUtil.toLong(result.get("id")));
        else
            handleUpdateCellvalue(row, col, result.get("number"));


    } else if ("action_audit".equals(actionId)) {
        Map<String, Long> yearPeriod = null;
        Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
        if (returnData == null)
            return;
        yearPeriod = returnData;
        if (yearPeriod != null) {
            // 查询是否存在以当前调整单为来源的连续调整单
            QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                    .and(new QFilter("extend", "=", getAdjustModel().getId()))
                    .toArray();
            // Both branches show the same notice; the query only decides whether to return early.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
            if (query != null && query.size() > 0) {
                getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        // 审核结束提示消息
        getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
    }
}

/**
 * Hook called after every dimension cell written by handleMutiUpdateDimensionValue; empty here.
 */
protected void afterF7ValueChanged(Cell possibleAnalysisCell) {

}

// 是否新增状态
protected boolean isAddNew() {
    // True while the form is open in add-new status.
    return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
}

// 缓存布局页面返回的调整单模型
private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
    if (closedCallBackEvent.getReturnData() == null) {
        return;
    }
    // The returned model replaces the cached one and the adjust field.
    AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
    if (model != null) {
        cacheAdjustModel(model);
        adjust = model;
    }
}

/**
 * Empty hook; doClosedCallBack calls it to rebuild the page after a layout change.
 */
protected void initPage() {

}

/**
 * Empty hook; refreshSpreadData calls it to rebuild the sheet from the reloaded data.
 */
protected void buildSpreadData() {

}

@Override
public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
}

@Override
public void beforeF7Select(BeforeF7SelectEvent event) {
    super.beforeF7Select(event);
}

// 根据维度编码获取维度映射字段名
public String getFiledNameByNumber(long modelid, String number) {
    String selectFields = "fieldmapped";
    QFilter fmodelid = new QFilter("model", "=", modelid);
    QFilter fmodelid2 = new QFilter("number", "=", number);
    // Reads the mapped field of the dimension with this number in the model; the dimension must
    // exist.
    return QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] {fmodelid, fmodelid2}).getString("fieldmapped");
}

// 在指定行中查找维度标识相符的单元格
protected Cell getHeaderBySignAndRow(String sign, int row) {
    // Scans every column of the given row and returns the first cell whose entitysign matches, or
    // null.
    Sheet sheet = getEffectiveSheet();
    int maxcol = sheet.getMaxColumnCount();
    for (int col = 0; col < maxcol; col++) {
        Cell cell = sheet.getCell(row, col);
        if (sign.equals(cell.getUserObject("entitysign"))) {
            return cell;
        }
    }
    return null;
}

@Override
protected ISpreadAction getSpreadDataModelService() {
    // A new SpreadDataModel bound to this plugin.
    return new SpreadDataModel(this);
}

private boolean hasLinkage() {
    boolean hasLinkPage = false;
    AdjustModel adjust = getAdjustModel();
    // Looks for default-currency rows with entry source "2", "4" or "6" under this entry or its
    // linkage entry.
    Long linkageAdjustId =  adjust.getLinkagelinksourceId();

    QFBuilder linkBuilder = new QFBuilder();
    linkBuilder.add("model", "=", adjust.getModelId());

    if (linkageAdjustId != 0) {
        linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
    } else {
        linkBuilder.add("adjust", "=", adjust.getId());
    }
    linkBuilder.add("entrysource", "in", new String[]{"2", "4", "6"});
    linkBuilder.add("isdefaultcurrency", "=", "1");
    // For temporary, saved or returned entries the history linkage data is reset and the new
    // linkage id cached; any match reports a linkage.
    if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
        // 存在联动分录就设置联动页签id
        if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
                || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
            // 重置历史联动调整数据
            Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(), adjust.getYearId(), adjust.getScenarioId(), adjust.getPeriodId(), Collections.singletonList(adjust.getId())).resetHistoryLinkageAdjustData();
            Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
            adjust.setLinkagelinksourceId(linkPageId);
            cacheAdjustModel(adjust);
        }
        hasLinkPage = true;
    }
    return hasLinkPage;

}

	/**
	 * 校验
	 */

	/**
	 * 分组内的借贷是否平衡
	 */
	public boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType) {
		// 没有有效行时不允许保存
		if (effectRow.size() < 1) {
			// An empty row list throws instead of saving.
			throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。",
					"AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
		}
		BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balanceType));
		AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
		Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService.checkAdjustBalance(
				isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
		// In balanced mode rows collected under the empty group key get one new group, the sheet,
		// client and totals are updated, and canCloseWindow is set to false.
		if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
			String maxGroupNum = "G" + getMaxGroupNum();
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(),
					createOrGetIndexMap().get("groupnum"), getEffectiveSheet(), cellValues,
					maxGroupNum);
			cacheSpreadModel();
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
			calMoney();
			getPageCache().put("canCloseWindow", "false");
		}

		List<String> nonBalanceDataWithInfo = adjustBalanceCheckService
				.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);
		// Unbalanced groups are listed one per line in a tip; the result is true only when none
		// exist.
		if (!nonBalanceDataWithInfo.isEmpty()) {
			getView().showTipNotification(String.join("\n", nonBalanceDataWithInfo));
		}
		return nonBalanceDataWithInfo.isEmpty();
	}

	protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
		StatusBarModel statusBarModel = new StatusBarModel();
		String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
		statusBarModel.setStatus(reportStatus);
		StringBuilder info = new StringBuilder();
		// Up to fifteen decimals without trailing zeros, with thousands grouping: 1234567.5 shows
		// as "1,234,567.5".
		DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
		// Without data permission the totals and difference show as "***".
		int dataPerm = getDataPerm();
		if (!isCalcBefore()) {
			info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin",
					new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");

		} else {
			info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
			info.append("\t\t");
			info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84",
					"fi-bcm-formplugin", new Object[0]));
			info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
			info.append("\t\t");
		}
		info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin",
				new Object[0]));
		info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***"
				: decimalFormat.format(debit_total.subtract(credit_total)));
		statusBarModel.setCellNameStr(info.toString());
		// The totals and their difference are cached as strings for other parts of the page.
		getPageCache().put("debit_total", String.valueOf(debit_total));
		getPageCache().put("credit_total", String.valueOf(credit_total));
		getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
		invokeSetDisplayContentMethod(statusBarModel);
	}

	/**
	 * Sends the status bar model to the spreadsheet control.
	 */
	protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
	}

	protected boolean isMultiCurrencySave() {
		return false;
	}


	/**
	 * 跳转界面
	 */
	private void actionViewLinkage(){
		// Nothing opens without linkage rows; hasLinkage may also refresh the cached linkage id.
		if(!hasLinkage()){
			getView().showTipNotification(ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		AdjustModel adjustModel = getAdjustModel();
		// With a linkage id the linkage entry is loaded; a load failure keeps the current model.
		if (adjustModel.getLinkagelinksourceId() != 0) {
			AdjustModel linkageAdjust = new AdjustModel();
			try {
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
						EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
				linkageAdjust.loadDynaObj2Model(dy);
				adjustModel = linkageAdjust;
			} catch (Exception e) {}
		}
		adjustModel.put("isIncludeLinkage", "true");
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		// Page id: the part of this page id before the first "-", then "-", the entry id and
		// "link"; an open page with that id is activated instead of opening another.
		String pageId = getView().getPageId().split("-")[0] + '-' + adjustModel.getId() +"link";
		if (mainPageView != null && mainPageView.getView(pageId)!=null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bcm_adjustoffset_entry");
			param.setCustomParam("isLinkPage", true);
			param.setStatus(OperationStatus.EDIT);
			param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79",
					"fi-bcm-formplugin", new Object[0]));
			param.setPageId(pageId);
			param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
			param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
			param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
			DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
			if(scenario != null && scenario.get("id") != null)
				param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));

			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
			param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
			param.setCustomParam("frompage", "editpage");
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("opentype", getFormCustomParam("opentype"));
			param.setCustomParam("cslscheme",getFormCustomParam("cslscheme"));
			//获取财年编码
			param.setCustomParam("yearNum", MemberReader.findFyMemberById(getAdjustModel().getModelId(), (getAdjustModel().getYearId())).getNumber());
			//获取期ID
			param.setCustomParam("periodId", getAdjustModel().getPeriodId());
			param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
			param.setCustomParam("multiplecurrency", (adjustModel != null) ? adjustModel.getMultiplecurrency() : null);
			// The new page opens in the main tab area, from the parent view when there is one.
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
				getView().showForm(param);
			}
			else {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}

	public void actionViewSourcePage() {
		// Opens the source entry, or this entry itself when it has no linkage source, under a page
		// id ending in "source"; an open page with that id is activated.
		long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
		AdjustModel soruceAdjust = new AdjustModel();
		IFormView mainPageView = getView().getMainView();
		IFormView parentView = getView().getParentView();
		String pageId = getView().getPageId().split("-")[0] + '-'
				+ (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
		if (mainPageView != null && mainPageView.getView(pageId)!=null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			getView().sendFormAction(childFormView);
		} else {
			// 获取联动来源分录
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(
					linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
					EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
			soruceAdjust.loadDynaObj2Model(dy);
			// The open type is derived from the source entry's process.
			String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());
			long modelId = getModelId();
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.setStatus(OperationStatus.EDIT);
			param.setCustomParam("KEY_MODEL_ID", modelId);
			param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
			param.setCustomParam("isLinkPage", false);
			param.setCustomParam("opentype", opentype);
			param.setCustomParam("model", modelId);
			param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
			param.setCustomParam("process", soruceAdjust.getProcess());
			param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
			param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
			param.setFormId("bcm_adjustoffset_entry");
			int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
			param.setCustomParam("maxgroup", maxgroup);
			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
			if (parentView == null) {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
				this.getView().showForm(param);
			}
			else {
				XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
				parentView.showForm(param);
				getView().sendFormAction(parentView);
			}
		}
	}


	public void changeJournalType(String itemKey) {
		AdjustModel adjustModel = getAdjustModel();
		// Loads the stored entry, which throws when it is not saved; the button visibility changes
		// before the save.
		DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
		String toJournalType = "";
		switch (itemKey) {
			case "btn_normal_to_period":
				//变更为期间类型：“期间类型”和“年度类型”按钮消失，“结转到普通类型”按钮显示。
				toJournalType = JournalTypeEnum.PERIOD.getKey();
				getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(true, "btn_continue_to_normal");
				break;
			case "btn_normal_to_year":
				//结转到“年度类型”： “期间类型”和“年度类型”按钮消失，“结转到普通类型”按钮显示
				toJournalType = JournalTypeEnum.YEAR.getKey();
				getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(true, "btn_continue_to_normal");
				break;
			case "btn_continue_to_normal":
				//结转到“普通类型”: “期间类型”和“年度类型”按钮显示，结转到“普通类型”按钮消失
				toJournalType = JournalTypeEnum.NORMAL.getKey();
				getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
				getView().setVisible(false, "btn_continue_to_normal");
				break;
			default:
				break;
		}
		// An unknown key leaves the journal type empty and saves nothing.
		if (rptAadjust != null && !"".equals(toJournalType)) {
			rptAadjust.set("journaltype", toJournalType);
			rptAadjust.set("modifier",getUserId());
			rptAadjust.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.save( new DynamicObject[] { rptAadjust });
			getModel().setValue("journaltype",toJournalType);
			adjustModel.setJournaltype(Integer.parseInt(toJournalType));
			cacheAdjustModel(adjust);
			writeMultiLangLog(new OpNameMultiLangEnumBridge("变更分录类型", "AbstractRptAdjustDraftBasePlugin_119",
							"fi-bcm-formplugin","changeJournalType"),
					new OPDescMultiLangEnumBridge("分录%1$s变更分录类型为“%2$s”。", "AbstractRptAdjustDraftBasePlugin_120", "fi-bcm-formplugin",
							OPDescMultiLangEnumBridge.genBridgeArgs(new String[] {rptAadjust.getString("number"),
									JournalTypeEnum.getEumByKey(toJournalType) != null ? JournalTypeEnum.getEumByKey(toJournalType).getValue() : ""})));
			getView().showSuccessNotification(
					ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
		}
	}

	protected Map<String, Integer> getMuitlCurrencyIndexMap() {
		Map<String, Integer> muitlCurrencyIndexMap = null;
		// Built once and cached in serialized form.
		if (getPageCache().get("otherCurrencyMap") != null)
			muitlCurrencyIndexMap = (Map<String, Integer>) ObjectSerialUtil
					.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
		if (muitlCurrencyIndexMap == null) {
			muitlCurrencyIndexMap = new HashMap<>(16);
			Sheet effectiveSheet = getEffectiveSheet();
			for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
				Cell cell = getHeader(i);
				if (cell != null) {
					String sign = (String) cell.getUserObject("entitysign");
					// Header signs not starting with "bcm_" and not in NOT_DIMENSION, such as
					// "debit_" plus a currency number, map to their column index.
					if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_")
							&& !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
						muitlCurrencyIndexMap.put(sign, i);
					}
				}
			}
			getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
		}
		return muitlCurrencyIndexMap;
	}

	protected void setTitle() {
		// The input currency shows the localized "none" text when its id finds no node.
		IDNumberTreeNode cvtBeforeNode = BcmThreadCache.findNodeById(getCtx().getModelNum(),
				"Currency", getAdjustModel().getCvtBeforeCurrencyId());
		String yes = ResManager.loadKDString("是", "AbstractRptAdjustDraftBasePlugin_109",
				"fi-bcm-formplugin", new Object[]{});
		String no = ResManager.loadKDString("否", "AbstractRptAdjustDraftBasePlugin_110",
				"fi-bcm-formplugin", new Object[]{});
		String non = ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103",
				"fi-bcm-formplugin", new Object[]{});
		((Label) getControl("title")).setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("名称|", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin",
						new Object[0]).concat(getAdjustModel().getName()))
				.add(ResManager.loadKDString("分录多币种|", "AbstractRptAdjustDraftBasePlugin_112", "fi-bcm-formplugin",
						new Object[0]).concat("1".equals(getAdjustModel().getMultiplecurrency()) ? yes : no))
				.add(ResManager.loadKDString("输入币|", "AbstractRptAdjustDraftBasePlugin_111", "fi-bcm-formplugin",
						new Object[0]).concat(cvtBeforeNode ==
								IDNumberTreeNode.NotFoundTreeNode ? non : cvtBeforeNode.getName()))
				.add(ResManager.loadKDString("业务类型|", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin",
						new Object[0])
						.concat(AdjustBusinessTypeUtil.getBizType(getModelId())
								.getOrDefault(getAdjustModel().getBussnesstype(), "")))
				.toString());
	}

	/**
	 * Shows the scenario, year and period numbers of the adjustment.
	 */
	protected void setCommonTitle() {
		((Label) getControl("title2")).setText(new StringJoiner(" ； ")
				.add(ResManager.loadKDString("情景|", "AbstractRptAdjustDraftBasePlugin_107", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findScenaMemberById(getAdjustModel().getModelId(), (getAdjustModel().getScenarioId())).getNumber()))
			.add(ResManager.loadKDString("财年|", "AbstractRptAdjustDraftBasePlugin_113", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findFyMemberById(getAdjustModel().getModelId(), (getAdjustModel().getYearId())).getNumber()))
			.add(ResManager.loadKDString("期间|", "AbstractRptAdjustDraftBasePlugin_114", "fi-bcm-formplugin",
						new Object[0])
						.concat(MemberReader.findPeriodMemberById(getAdjustModel().getModelId(), (getAdjustModel().getPeriodId())).getNumber()))
			.toString());
	}

	public boolean isExist() {
		// True when the adjustment's record is stored.
		return QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
	}
}
