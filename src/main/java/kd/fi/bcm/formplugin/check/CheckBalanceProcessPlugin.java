/*
 * Backs the page where a user reviews and edits the difference rows of one reconciliation (check)
 * record. The page has an editable grid of the record's rows, a bill list of the adjustment
 * entries linked to those rows, and a label showing total debit minus credit elimination. The
 * current record id is kept in the page cache key "selectPK". It is seeded from the "rows" custom
 * parameter and moved by the previous and next buttons, and nearly every action re-queries the
 * record by that id. Confirming validates the rows, takes a distributed lock on the merge entity,
 * and in one transaction replaces the record and may write an elimination journal. Unconfirming
 * and difference processing hand off to CheckUtil and CheckServiceHelper. After each action the
 * grid, bill list, toolbar and cell edit states are reloaded.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 差异分录处理界面
 * 展示差异金额、差额合计
 */
public class CheckBalanceProcessPlugin extends AbstractBaseListPlugin {

    /**
     * The only use in the shown code is in getUserDefineScale, which logs a checkScale value that
     * cannot be parsed.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);

    /**
     * Grid key that also names the row collection on bcm_checkrecord: refreshEntryEntity reads
     * stored rows with it and writes grid rows with it, so the form and the stored entity must
     * share this name.
     */
    private static final String entryentity = "entryentity";
    private static final String entryid = "id";
    private static final String entrynum = "entrynum";
    private static final String entrytmpl = "entrytmpl";
    private static final String entryorg = "entryorg";
    private static final String entrycompany = "entrycompany";
    private static final String entrymycompany = "entrymycompany";
    private static final String entrydebitaccout = "entrydebitaccout";
    private static final String entrycreditaccout = "entrycreditaccout";
    private static final String entrychangetype = "entrychangetype";
    private static final String entryaudittrail = "entryaudittrail";
    private static final String entrydatasort = "entrydatasort";
    private static final String entrymultigaap = "entrymultigaap";
    private static final String entry_dim1 = "entrydim1";
    private static final String entry_dim2 = "entrydim2";
    private static final String entry_dim3 = "entrydim3";
    private static final String entry_dim4 = "entrydim4";
    private static final String entry_dim5 = "entrydim5";
    private static final String entry_dim6 = "entrydim6";
    private static final String entrydebit = "entrydebit";
    private static final String entrycredit = "entrycredit";
    private static final String entrydc = "dc";
    /**
     * The diffmode and status columns are not copied from stored rows: refreshEntryEntity fills
     * them from the record header, so every grid row shows the same values.
     */
    private static final String entrydiffmode = "diffmode";
    private static final String entrystatus = "status";
    /**
     * The two elimination amount columns are the only ones forbiddenEdit may leave editable on
     * locked rows. Their sums drive both the total label and the debit-equals-credit check in
     * actionSubmit.
     */
    private static final String entrydebelimval = "entrydebelimval";
    private static final String entrycreelimval = "entrycreelimval";
    /**
     * 手工分录对账模板
     */
    private static final String checktmplentry = "checktmplentry";

    private static final String NUMBER = "number";
    /**
     * registerListener makes this plugin the before-F7 listener for each of these columns, and
     * beforeF7Select then adds filters per column name.
     */
    private static final List<String> F7_COLS = Arrays.asList(entryorg, entrymycompany, entrycompany, entrydebitaccout, entrycreditaccout, entrychangetype, entryaudittrail, entrydatasort, entrymultigaap, entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6);
    /**
     * Amount columns whose editor precision is overridden by the model's checkScale setting in
     * initEntryColScaleField.
     */
    private static final List<String> SCALE_COLS = Lists.newArrayList(entrydebit, entrycredit, entrydebelimval, entrycreelimval);
    /**
     * Dimension columns whose members can be limited by the row's account when the model parameter
     * isValidateCheckAccountDim is on. The account and org columns are not in the list, so they
     * are never narrowed this way.
     */
    private static final List<String> ACCOUNTVALIDATE_COLS = Lists.newArrayList(entrycompany, entrychangetype, entryaudittrail,
            entrydatasort, entrymultigaap, entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6);

    /**
     * Keys of the form's custom parameters that checkOrgPeriodOpen and checkAllInOneStatus parse
     * as long ids.
     */
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Localized caption for the btn_submit item that setBtnVisible builds at runtime.
     */
    private static String getSubmit() {
        return ResManager.loadKDString("确认", "CheckBalanceProcessPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Fixed column order used in three places: refreshEntryEntity copies these columns,
     * afterAddRow defaults them, and the row-edit handlers refresh each one with updateView. A new
     * grid column must be listed here to be loaded, defaulted and locked.
     */
    private String[] allColumns = {entryid, entrynum, entrytmpl, entryorg, entrymycompany, entrycompany, entrydebitaccout, entrycreditaccout, entrychangetype,
            entryaudittrail, entrydatasort, entrymultigaap, entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6, entrydebit, entrycredit,
            entrydc, entrydiffmode, entrystatus, entrydebelimval, entrycreelimval, checktmplentry};


    @Override
    public void initialize() {
        super.initialize();
        // The linked bill list control raises its own events. Routing them here lets its column
        // setup, cell formatting and hyperlink clicks run through this plugin's methods.
        BillList billList = this.getControl("linkbilllistap");
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(this::packageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks from both toolbars, the main one and the difference-entry one, arrive in
        // itemClick.
        this.addItemClickListeners("toolbarap","diffentrytoolbarap");
        F7_COLS.forEach(sign -> {
            BasedataEdit basedataEdit = this.getControl(sign);
            basedataEdit.addBeforeF7SelectListener(this);
        });

    }

    /**
     * 根据查询对账记录的起点公司，查询合并树结构，过滤最终组织
     */
    private List<QFilter> getOrgFilters() {
        // The check parameter travels as serialized bytes in the custom parameter and is rebuilt
        // here on every call, so every caller sees the original scene, year and period.
        CheckParam checkParam = deSerializedBytes(getFormCustomParam("checkParam"));
        List<QFilter> qfs = new ArrayList<>(10);
        // The value cached by refreshEntryEntity wins over the custom parameter, so after moving
        // to another record the org filter follows that record's merge entity.
        String longNumber = getPageCache().get("parentLongNumber") != null ? getPageCache().get("parentLongNumber") : getFormCustomParam("parentLongNumber");
        // Matches the subtree under longNumber using the "!" separator, the node itself, and its
        // ancestors. For example, "A!B" matches "A!B!C", "A!B" and the parent numbers returned for
        // it.
        QFilter orgfilter = new QFilter("longnumber", "like", longNumber + "!%")
                .or("longnumber", "=", longNumber)
                .or("longnumber", "in", EntityServiceHelper.getParentLongNumber(longNumber));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf,longnumber, number", new QFilter[]{orgfilter});
        FilterOrgStructParam orgParam = new FilterOrgStructParam(getModelId(), checkParam.getScene().p1, checkParam.getYear().p2, checkParam.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        // The ids are read back from doc right after this call, so the merge-structure filtering
        // for the scene, year and period acts on doc itself.
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, doc);
        Set<Long> ids = doc.stream().map(val -> val.getLong("id")).collect(Collectors.toSet());
        // When nothing remains, an id = -1 filter makes the F7 list empty instead of leaving it
        // unfiltered.
        if (ids.isEmpty()) {
            qfs.add(new QFilter("id", "=", -1L));
        } else {
            qfs.add(new QFilter("model", "=", getModelId()));
            qfs.add(new QFilter("isexchangerate", "=", Boolean.FALSE));
            // This like filter keeps only descendants. The node itself and its ancestors, which
            // the query above included, drop out of the final F7 list.
            qfs.add(new QFilter("longnumber", "like", longNumber + "!%"));
            qfs.add(new QFilter("id", "in", ids));
        }
        return qfs;
    }

    /**
     * Sets up the columns of the linked bill list. The user-defined dimension columns
     * "dim1".."dimN" take their captions from the model's non-system dimensions in dseq order.
     * Dimension columns the model does not have are hidden, and all columns share the width
     * equally.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        List<IListColumn> columns = args.getListColumns();

        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fliter2 = new QFilter("ISSYSDIMENSION", "=", false);//过滤非系统维度
        QFilter[] filters = {fmodelid, fliter2};
        List<DynamicObject> userDefineDims = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq asc");

        int userDefineDimNum = 1;
        // Integer percentage split over the columns left after six, plus one per user dimension.
        // For example, 20 columns and 3 user dimensions give 100/17 = 5 percent each.
        int width= 100/(columns.size()-6+userDefineDims.size());
        for (IListColumn listColumn : columns) {
            if (listColumn.toString().startsWith("dim")) {
                // The counter only moves on a match, so captions are handed out in order to
                // columns named dim1, dim2 and so on. A "dim" column outside that sequence, or
                // beyond the model's dimension count, is hidden.
                if (listColumn.toString().startsWith("dim" + userDefineDimNum) && userDefineDimNum <= userDefineDims.size()) {
                    listColumn.setCaption((new LocaleString(userDefineDims.get(userDefineDimNum - 1).getString("name"))));
                    userDefineDimNum++;
                    listColumn.setVisible(1);
                } else {
                    listColumn.setVisible(0);
                }
            }

            if (listColumn.toString().startsWith("mycompany") && !isExistDimension(modelNumber, PresetConstant.MYCOMPANY_DIM)) {
                listColumn.setVisible(0);
            }

            if (listColumn.getListFieldKey().startsWith("audittrial") || listColumn.getListFieldKey().startsWith("audittrail")) {
                if (isExistAuditTrailDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }

            if (listColumn.getListFieldKey().startsWith("changetype")) {
                if (isExistChangeTypeDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }

            if (listColumn.getListFieldKey().startsWith("datasort")) {
                if (isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber())) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }

            if (listColumn.getListFieldKey().startsWith("multigaap")) {
                if (isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber())) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }

            listColumn.setWidth((new LocaleString(width+"%")));
        }
        args.setListColumns(columns);
        // Besides the list column, the grid field for my-company is also hidden when the model has
        // no my-company dimension.
        if (!isExistDimension(MemberReader.findModelNumberById(getModelId()), PresetConstant.MYCOMPANY_DIM)) {
            this.getView().setVisible(false, new String[]{"entrymycompany"});
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom((e.getSource().getClass()))) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if (StringUtil.equals(key, "debit") || StringUtil.equals(key, "credit")) {
                Object value = e.getRowData().get(key);
                if (value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO) != 0) {
                    e.setFormatValue(formatValue(getUserDefineScale(), value));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // The model id is cached first, before the steps that follow call getModelId.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        // initUserDefineDim must come before initF7Filters, because initF7Filters reads the
        // "userDefines" page cache that initUserDefineDim writes.
        initUserDefineDim();
        initF7Filters();
        // Loading the rows also calls getPKId, which seeds "selectPK" from the first entry of
        // "rows". The refreshBillList call below reads that cached key directly and relies on it
        // being set already.
        refreshEntryEntity();
        forbiddenEdit();
        validateManualDiffmode();
        refreshBillList(getPageCache().get("selectPK"));
        initEntryColScaleField();
        setBtnVisible(getModelId());
    }
    private void setBtnVisible(Long modelId) {
        // The item key btn_submit matches the itemClick case and the ids that
        // validateManualDiffmode enables and disables.
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey("btn_submit");
        barItemAp.setId("btn_submit");
        barItemAp.setName(new LocaleString(getSubmit()));
        barItemAp.setOperationStyle(1);
        CheckHelper.initDiffButton(modelId,this.getView(),barItemAp,true,0);
    }

    /**
     * 差异分录的差异金额、差额合计
     */
    private void setTotalDiffAmountTip() {
        // 合计
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        // Both totals run over every grid row, including untouched ones. The label shows debit
        // minus credit, so zero means balanced, which is what actionSubmit requires before it
        // confirms.
        BigDecimal debitValue = BigDecimal.ZERO;
        BigDecimal creditValue = BigDecimal.ZERO;
        for (DynamicObject d : recs) {
            debitValue = debitValue.add(d.getBigDecimal(entrydebelimval));
            creditValue = creditValue.add(d.getBigDecimal(entrycreelimval));
        }
        BigDecimal diff = debitValue.subtract(creditValue);
        // Grouping with up to fifteen fraction digits and no trailing zeros. For example, 1500.5
        // debit and 200 credit give "1,300.5".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        Label lblTip = this.getControl("labelap");
        lblTip.setText(decimalFormat.format(diff));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (entryorg.equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            //获取合并树中过滤CheckRequest中的orgParam下的所有组织
            lsp.getQFilters().addAll(this.getOrgFilters());
        } else if (entrymycompany.equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            List<QFilter> qfs = new ArrayList<>(10);
            qfs.add(new QFilter("model", "=", getModelId()));
            qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
            lsp.getQFilters().addAll(qfs);
        } else if (entrycompany.equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            List<QFilter> qfs = new ArrayList<>(10);
            qfs.add(new QFilter("model", "=", getModelId()));
            // The counterparty F7 is limited to the range under the "InternalCompany" intercompany
            // member. The version parameter built from the scene, year and period makes that range
            // follow org versioning.
            IDNumberTreeNode icNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.INTERCOMPANY.getNumber(), "InternalCompany");
            MembRangeItem membRangeItem = new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(), RangeEnum.VALUE_90, false, getModelId());
            CheckParam checkparam = deSerializedBytes(getFormCustomParam("checkParam"));
            VersionParam vp = new VersionParam(getModelId(), checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1);
            qfs.add(membRangeItem.buildFilterByScope4Ic(vp));
            addAccountDimValidateFilter(qfs,name,beforeF7SelectEvent.getRow());
            lsp.getQFilters().addAll(qfs);
        } else if (entryaudittrail.equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            List<QFilter> qfs = new ArrayList<>(10);
            qfs.add(new QFilter("model", "=", getModelId()));
            // Audit trail members must be leaves whose data source is entry adjustment.
            qfs.add(new QFilter("datasource", "=", DataSourceEnum.ENTRYADJUSTMENT.getOIndex()).and("isleaf", "=", Boolean.TRUE));
            addAccountDimValidateFilter(qfs,name,beforeF7SelectEvent.getRow());
            lsp.getQFilters().addAll(qfs);
        } else if (entrydebitaccout.equals(name) || entrycreditaccout.equals(name) || entrychangetype.equals(name)
                || entrydatasort.equals(name) || entrymultigaap.equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            List<QFilter> qfs = new ArrayList<>(10);
            qfs.add(new QFilter("model", "=", getModelId()));
            // Accounts and the other preset dimensions offer only leaf members with a real storage
            // type.
            qfs.add(new QFilter("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs()));
            qfs.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
            addAccountDimValidateFilter(qfs,name,beforeF7SelectEvent.getRow());
            lsp.getQFilters().addAll(qfs);
        }else if(name.startsWith("entrydim")){
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            // For user dimensions, initF7Filters has already set the base filters, so only the
            // account-based filter is added here, straight into the list's own filter list.
            addAccountDimValidateFilter(lsp.getQFilters(),name,beforeF7SelectEvent.getRow());
        }
    }

    /**
     * 科目维度组合有效性过滤
     * @param qfs
     * @param colname
     * @param rowIndex
     */
    private void addAccountDimValidateFilter(List<QFilter> qfs, String colname, int rowIndex){
        // Does nothing for columns outside ACCOUNTVALIDATE_COLS or when the model's
        // isValidateCheckAccountDim parameter is off.
        if(ACCOUNTVALIDATE_COLS.contains(colname) && ConfigServiceHelper.getBoolParam(getModelId(),"isValidateCheckAccountDim")){
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowIndex);
            // The debit account wins. The credit account is used only when the debit one is empty,
            // and a row with neither gets no extra filter.
            long accountId = rowObj.getLong("entrydebitaccout.id") != 0 ? rowObj.getLong("entrydebitaccout.id") : rowObj.getLong("entrycreditaccout.id");
            if(accountId != 0) {
                Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(accountId, getModelId());
                if(!accountDimValMap.isEmpty()) {
                    String dimNumber = getDimNumberByColName(colname);
                    if(!StringUtils.isEmpty(dimNumber)) {
                        // A dimension missing from the account's map is not restricted, so its F7
                        // stays as it was. A dimension that is present is limited to the listed
                        // member numbers.
                        Set<String> numSet = accountDimValMap.get(dimNumber);
                        if(numSet!=null) {
                            qfs.add(new QFilter("number", "in", numSet));
                        }
                    }
                }
            }
        }
    }
    /**
     * Maps a grid column to its dimension number. Columns without a mapping, such as accounts, org
     * or my-company, return an empty string, which callers treat as "no constraint".
     */
    private String getDimNumberByColName(String colname){
        String dimNumber = "";
        if(entryaudittrail.equals(colname)){
            dimNumber = DimEntityNumEnum.AUDITTRIAL.getNumber();
        }else if(entrychangetype.equals(colname)){
            dimNumber = DimEntityNumEnum.CHANGETYPE.getNumber();
        }else if(entrycompany.equals(colname)){
            dimNumber = DimEntityNumEnum.INTERCOMPANY.getNumber();
        }else if(entrymultigaap.equals(colname)){
            dimNumber = DimEntityNumEnum.MULTIGAAP.getNumber();
        }else if(entrydatasort.equals(colname)){
            dimNumber = DimEntityNumEnum.DATASORT.getNumber();
        }else if(colname.startsWith("entrydim")){
            // User dimensions are resolved through the list cached by initUserDefineDim, matching
            // the grid field key stored as dimNum.
            List<Map<String, Object>> list = SerializationUtils.fromJsonString(getPageCache().get("userDefines"), List.class);
            for (Map<String, Object> map : list) {
                if (colname.equals(map.get("dimNum"))) {
                    dimNumber = (String)map.get("dimNumber");
                }
            }
        }
        return dimNumber;
    }

    /**
     * 初始化差异处理明细金额列精度
     */
    private void initEntryColScaleField() {
        // The model's checkScale setting is cached so getUserDefineScale, and through it
        // packageData, read the page cache instead of the config service.
        this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(getModelId(), "checkScale"));
        Integer scale = this.getUserDefineScale();
        if (scale == null) {
            return;
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        for (String col : SCALE_COLS) {
            // Each amount column's editor properties are set through the client proxy, the second
            // one to the scale. When there is no valid scale, the method has already returned and
            // the editors keep their defaults.
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[]{col, "sz", Boolean.FALSE});
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[]{col, "sc", scale});
        }
    }

    /**
     * Returns the cached scale only when it parses to a value from 0 to 10. Blank, non-numeric or
     * out-of-range values give null, meaning no override. For example, " 4 " gives 4 and "12"
     * gives null.
     */
    private Integer getUserDefineScale() {
        String scaleStr = this.getPageCache().get("checkScale");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(StringUtils.trim(scaleStr));
                if (!(scale >= 0 & scale <= 10)) {
                    return null;
                }
                return scale;
            } catch (Exception e) {
                logger.error("获取用户自定义的精度出现异常。", e);
                return null;
            }
        }
        return null;
    }

    /**
     * With a scale, the minimum and maximum fraction digits are both fixed and HALF_UP rounding is
     * used. For example, scale 2 turns 1234.565 into "1,234.57". Without a scale, up to fifteen
     * digits show and trailing zeros are dropped.
     */
    private Object formatValue(Integer scale, Object value) {
        if (value == null) {
            return value;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        if (scale != null) {
            decimalFormat.setMaximumFractionDigits(scale);
            decimalFormat.setMinimumFractionDigits(scale);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }
        return decimalFormat.format(value);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // A change to null skips both branches, so clearing an amount or an account does not
        // update the total or clear the other account.
        if (ArrayUtils.isEmpty(e.getChangeSet()) || e.getChangeSet()[0].getNewValue() == null) {
            return;
        }

        // An edited elimination amount is rounded to the scale of the merge currency and the
        // account on the same side, then the total label is updated.
        if (entrydebelimval.equalsIgnoreCase(e.getProperty().getName()) || entrycreelimval.equalsIgnoreCase(e.getProperty().getName())) {
            BigDecimal newValue = new BigDecimal(e.getChangeSet()[0].getNewValue().toString());
            // Zero needs no rounding, so only the total is refreshed.
            if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                setTotalDiffAmountTip();
                return;
            }
            String accountNumber = null;
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            if (entrydebelimval.equalsIgnoreCase(e.getProperty().getName())) {
                accountNumber = dataEntity.getString("entrydebitaccout.number");
            } else if (entrycreelimval.equalsIgnoreCase(e.getProperty().getName())) {
                accountNumber = dataEntity.getString("entrycreditaccout.number");
            }
            // Without an account on the matching side there is no account scale to apply, so the
            // value is left as typed.
            if (StringUtils.isBlank(accountNumber)) {
                setTotalDiffAmountTip();
                return;
            }
            CheckParam checkparam = deSerializedBytes(getFormCustomParam("checkParam"));
            String currencyNumber = getPageCache().get("mergeCurrencyNumber");
            // The merge currency number was cached by refreshEntryEntity when the record was
            // loaded.
            Integer scale = CurrencyScaleHandler.getNewCurrencyScale(checkparam.getModel().p1,
                    checkparam.getScene().p2,
                    currencyNumber, accountNumber);
            BigDecimal dealValue = CurrencyScaleHandler.handleByScaleEnum(newValue, scale);
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, e.getChangeSet()[0].getRowIndex());
            // The rounded value is written to the row object rather than through the model's
            // setValue, and updateView then pushes it to the client.
            rowObj.set(e.getProperty().getName(), dealValue);
            this.getView().updateView(e.getProperty().getName(), e.getChangeSet()[0].getRowIndex());
            forbiddenEdit();
            setTotalDiffAmountTip();
       }else if(entrydebitaccout.equals(e.getProperty().getName()) || entrycreditaccout.equals(e.getProperty().getName())){
            this.getModel().beginInit();
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, e.getChangeSet()[0].getRowIndex());
            if(entrydebitaccout.equals(e.getProperty().getName())){
                rowObj.set(entrycreditaccout,null);
            } else if(entrycreditaccout.equals(e.getProperty().getName())){
                rowObj.set(entrydebitaccout,null);
            }

            if(ConfigServiceHelper.getBoolParam(getModelId(),"isValidateCheckAccountDim")) {
                // Only rows added on this page have their other dimensions replaced.
                // Check-generated rows, with nonzero original amounts or a template entry, keep
                // their members.
                boolean isNewDiffRow = rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) == 0 && rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) == 0
                            && rowObj.getLong(checktmplentry) == 0;
                long accountId = rowObj.getLong("entrydebitaccout.id") != 0 ? rowObj.getLong("entrydebitaccout.id") : rowObj.getLong("entrycreditaccout.id");
                if(isNewDiffRow && accountId != 0) {
                    Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(accountId, getModelId());
                    if (!accountDimValMap.isEmpty()) {
                        boolean isChange = false;
                        // Each validated column goes through getMemberByAccountValidate. A changed
                        // id is written through setValue at the same row, and the tip then names
                        // the account's number.
                        for (String colname : ACCOUNTVALIDATE_COLS) {
                            Long srcId = rowObj.getLong(colname + ".id");
                            Long tarId = getMemberByAccountValidate(accountDimValMap, colname, srcId);
                            if (!Objects.equals(srcId, tarId)) {
                                this.getModel().setValue(colname, tarId, e.getChangeSet()[0].getRowIndex());
                                isChange = true;
                            }
                        }
                        if (isChange) {
                            IDNumberTreeNode accountNode = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accountId);
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("科目成员%s的维度组合有效性校验清空或替换了该行其他维度成员，请检查录入的差额项行数据。", "CheckBalanceProcessPlugin_43", "fi-bcm-formplugin", new Object[0]), accountNode.getNumber()));
                        }
                    }
                }
            }

            this.getModel().endInit();
            // Every column of the row is refreshed, because the edits above were made in init
            // mode.
            Arrays.stream(allColumns).forEach(colName -> this.getView().updateView(colName, e.getChangeSet()[0].getRowIndex()));
            forbiddenEdit();
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // The row at the event's first index is blocked from deletion when it has a nonzero
        // original debit or credit, meaning it came from the check. Throwing cancels the deletion.
        DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, e.getRowIndexs()[0]);
        if (rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) == 0 && rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) == 0) {

        } else {
            throw new KDBizException(ResManager.loadKDString("初始的分录不能删除。", "CheckBalanceProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Checks the adjustment list permission for the model and app before opening the
        // adjustment page of the current record.
        super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", this.getModelId(), this.getBizAppId());
        CheckHelper.openAdjustPage(getModelId(), getPKId(), this);
    }

    /**
     * Finds the adjustment data rows linked to the current record. The record's entry ids lead to
     * CHECK_RECORD mappings, which give adjustment ids and group numbers. Adjustments linked to
     * those ids are added, and their data rows are kept when their groupnum is among the mapped
     * ones. The bill list is then filtered to those rows.
     */
    private void refreshBillList(String selectPK) {
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> groupNums = new HashSet<>(16);
        // A selectPK that does not match a record yields no entry ids, so the mapping query finds
        // nothing and the list ends up empty.
        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(selectPK))})
                .stream().map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elimentry.groupnum", new QFilter[]{
                new QFilter("model", "=", getModelId()),
                new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("linkid", "in", checkEntryIds)});
        if (mappings.size() > 0) {
            Set<Long> adjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
            groupNums = mappings.stream().map(d -> d.getString("elimentry.groupnum")).collect(Collectors.toSet());
            //调整关联自动生成、关联抵销分录
            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust"
                    , new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("linkagelinksource", "in", adjustIds)}, null, -1);
            for (Object linkId : linkIds) {
                adjustIds.add(Long.valueOf(linkId.toString()));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,groupnum"
                    , new QFilter[]{new QFilter("adjust.id", "in", adjustIds)});
            Set<String> finalGroupNums = groupNums;
            // Group numbers are pooled over all mappings, so a data row matches by group number on
            // any of the collected adjustments.
            entryIds = dynamicObjects.stream().filter(e -> finalGroupNums.contains(e.getString("groupnum"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        // An empty result uses id = -1 so the list shows nothing instead of every adjustment row.
        QFilter qFilter = entryIds.size() > 0 ? new QFilter("id", "in", entryIds) : new QFilter("id", "=", -1);
        BillList billList = this.getControl("linkbilllistap");
        billList.setFilterParameter(new FilterParameter(qFilter, "dseq asc "));
        billList.refreshData();
        billList.refresh();
        billList.clearSelection();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Difference-processing buttons are generated with the "btn_aobo" prefix, from
        // CheckUtil.diffSettingOrderList in validateManualDiffmode. CheckHelper maps the key to a
        // mode and method pair.
        if (key.startsWith("btn_aobo")) {
            Pair<DiffModeEnum, DiffMethodEnum> diffPair = CheckHelper.getDiffPairByBinSign(key);
            actionDiffProcess(diffPair);
            return;
        }
        switch (key) {
            case "btn_submit":
                actionSubmit();
                // The bill list is refreshed after every submit attempt, successful or not,
                // because confirming may have created linked elimination entries.
                refreshBillList(getPageCache().get("selectPK"));
                break;
            case "btn_unaudit":
                actionUnAudit();
                break;
            case "btn_lastentry":
                actionLastentry();
                break;
            case "btn_nextentry":
                actionNextentry();
                break;
            case "btn_smartnotice":
                CheckHelper.openCheckSmartNoticePage(getModelId(), Lists.newArrayList(getPKId()), this.getView(), this);
                break;
        }
    }

    /**
     * 确认
     */
    private void actionSubmit() {
        long start = System.currentTimeMillis();
        CheckParam checkparam = deSerializedBytes(getFormCustomParam("checkParam"));
        // The record is re-read from the database so that a change made by another user since the
        // page loaded is detected.
        DynamicObject source = QueryServiceHelper.queryOne("bcm_checkrecord",
                "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name"
                        + ",checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter("id", "=", this.getPKId())});
        if (source != null) {
            // Status 2 means the record is already confirmed. The page is reloaded to show the
            // stored state and the confirm stops.
            if (2 == source.getInt("status")) {
                refreshEntryEntity();
                refreshBillList(getPageCache().get("selectPK"));
                validateManualDiffmode();
                forbiddenEdit();
                getView().showErrorNotification(ResManager.loadKDString("对账记录已确认，不可重复确认。", "CheckBalanceProcessPlugin_37", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Pair<Long, String> entityPair = Pair.onePair(source.getLong("entity.id"), source.getString("entity.number"));
            // The record's entity and template replace those in the check parameter, so the
            // context below is built for this record only.
            checkparam.setEntity(entityPair);
            checkparam.setCheckTmpl(Pair.onePair(new Long[]{source.getLong("checktmpl.id")}, null));
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, checkparam.getEntity().p1);
            if (isQuoteLocked) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), source.getString("entity.number")));
                return;
            }
            // The period and all-in-one checks throw KDBizException, which aborts the confirm
            // before any row is validated.
            CheckHelper.isExistArchiving(getModelId(), checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
            checkOrgPeriodOpen(getPKId());
            checkAllInOneStatus(source.getString("entity.number"), source.getString("entity.name"));
            // When the context is unavailable, the first matching reason is shown: the context's
            // own message, then no template, then no leaf orgs, then a generic save failure.
            ICheckContext ctx = new CheckContext(checkparam);
            if (!ctx.isAvailable()) {
                CheckResult checkResult = ctx.getCheckResult();
                if (StringUtils.isNotEmpty(checkResult.getMessage())) {
                    getView().showErrorNotification(checkResult.getMessage());
                } else if (ctx.getCheckTmplMap() == null || ctx.getCheckTmplMap().isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("对账模板不可用。", "CheckBalanceProcessPlugin_40", "fi-bcm-formplugin", new Object[0]));
                } else if (ctx.getLeafEntitySet() == null || ctx.getLeafEntitySet().isEmpty()) {
                    getView().showErrorNotification(ResManager.loadKDString("无有效对账明细组织。", "CheckBalanceProcessPlugin_41", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("保存失败。", "CheckBalanceProcessPlugin_42", "fi-bcm-formplugin", new Object[0]));
                }
                return;
            }
            DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
            BigDecimal debitValue = BigDecimal.ZERO;
            BigDecimal creditValue = BigDecimal.ZERO;

            // Row numbers in messages are one-based and advance only after a row passes.
            int index = 1;
            int userDefinedCount = ctx.getUserDefineDims().size();
            StringBuilder errorMsg = new StringBuilder();
            // Errors are collected per row, and the first row with any error is shown and ends the
            // confirm. Later rows are not checked, and nothing is saved.
            for (DynamicObject d : recs) {
                DynamicObject entryDebitAccount = d.getDynamicObject(entrydebitaccout);
                DynamicObject entryCreditAccount = d.getDynamicObject(entrycreditaccout);

                if (d.get(entryorg) == null || d.get(entrycompany) == null) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("行分录明细组织和往来组织不能为空", "CheckBalanceProcessPlugin_7", "fi-bcm-formplugin", new Object[0]));
                }
                // 如果我方组织参与规则，则要校验我方组织非空
                if (ctx.isSpptMyCompany() && d.get(entrymycompany) == null) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("行分录我方组织不能为空", "CheckBalanceProcessPlugin_8", "fi-bcm-formplugin", new Object[0]));
                }
                if (this.isExistChangeTypeDimension()) {
                    if (d.get(entrychangetype) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("行分录变动类型不能为空", "CheckBalanceProcessPlugin_9", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                if (isExistAuditTrailDimension()) {
                    if (d.get(entryaudittrail) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("行分录审计线索不能为空。", "CheckBalanceProcessPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                // 如果数据源参与规则，则要校验数据源非空
                if (ctx.isSpptDataSort() && d.get(entrydatasort) == null) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%1$s行分录“%2$s”不能为空。", "CheckBalanceProcessPlugin_39", "fi-bcm-formplugin", new Object[0]), index, DimTypesEnum.DATASORT.getName()));
                }
                // 如果多GAAP参与规则，则要校验多GAAP非空
                if (ctx.isSpptMultRule() && d.get(entrymultigaap) == null) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%1$s行分录“%2$s”不能为空。", "CheckBalanceProcessPlugin_39", "fi-bcm-formplugin", new Object[0]), index, DimTypesEnum.MULTIGAAP.getName()));
                }
                // 获取模型的自定义维度进行校验
                for (int i = 1; i <= userDefinedCount; i++) {
                    if (d.get("entrydim" + i) == null) {
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("行分录自定义维度不能为空。", "CheckBalanceProcessPlugin_11", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                }
                if ((entryDebitAccount == null && entryCreditAccount == null) || (entryDebitAccount != null && entryCreditAccount != null)) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index).append(ResManager.loadKDString("请填写行分录借方科目和贷方科目其中一个的值。", "CheckBalanceProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
                }
                BigDecimal debitValueInput = d.getBigDecimal(entrydebelimval);
                BigDecimal creditValueInput = d.getBigDecimal(entrycreelimval);
                // Rejects rows where both elimination amounts are nonzero.
                if (!checkInputValue(debitValueInput, creditValueInput)) {
                    errorMsg.append(ResManager.loadKDString("每行分录中的借方抵销金额和贷方抵销金额，只能填写其中一个的值。", "CheckBalanceProcessPlugin_13", "fi-bcm-formplugin", new Object[0]));
                }
                if (StringUtils.isNotEmpty(errorMsg.toString())) {
                    this.getView().showMessage(errorMsg.toString());
                    return;
                }
                debitValue = debitValue.add(debitValueInput);
                creditValue = creditValue.add(creditValueInput);
                index++;
            }
            // 检验借贷总额相等
            if (debitValue.compareTo(creditValue) != 0) {
                this.getView().showMessage(ResManager.loadKDString("抵销借贷总额不相等，请检查金额。", "CheckBalanceProcessPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The lock key comes from the merge entity, so a confirm and a check on the same
            // entity cannot overlap. tryLock does not wait, and the lock is released when the try
            // block ends.
            String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(checkparam, checkparam.getEntity());
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock()) {
                    doSubmit(ctx);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckBalanceProcessPlugin_44", "fi-bcm-formplugin", new Object[0]), checkparam.getEntity().p2));
                    return;
                }
            }
            // The reported duration covers validation as well as doSubmit.
            BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.BALANCE_CHECK, ImmutableMap.of("modelId", getModelId() + "", "checkRecordId", this.getPageCache().get("selectPK")), System.currentTimeMillis() - start);
            this.refreshEntryEntity();
        } else {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * True when at least one amount is zero. For example, 50 and 0 passes and 50 and 30 fails.
     * Both zero also passes, and checkIfBuildEliminationEntry later ignores such rows.
     */
    private boolean checkInputValue(BigDecimal debitValueInput, BigDecimal creditValueInput) {
        if (debitValueInput.compareTo(BigDecimal.ZERO) == 0 || creditValueInput.compareTo(BigDecimal.ZERO) == 0) {

        } else {
            return false;
        }
        return true;
    }

    /**
     * Sets which toolbar buttons are enabled from the record's stored state. It runs after every
     * load, submit, unconfirm and difference action, so the buttons follow the database state.
     */
    private void validateManualDiffmode() {
        CheckParam checkparam = deSerializedBytes(getFormCustomParam("checkParam"));
        Long currentPKId = this.getPKId();
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "status, isautoelim, diffmode,createtype,checktmpl.id,checktmpl.isenable,entity.id,entity.number,myentity.number,oppositeentity.number", new QFilter[]{new QFilter("id", "=", currentPKId)});
        boolean isEnable = false;
        // An isautoelim of "1" enables the buttons only when a diffmode is set. "2" disables them,
        // and any other value enables them.
        if ("1".equals(dos.getString("isautoelim"))) {
            // 手工确认
            if (StringUtils.isNotEmpty(dos.getString("diffmode"))) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        } else if ("2".equals(dos.getString("isautoelim"))) {
            isEnable = false;
        } else {
            isEnable = true;
        }
        boolean isEffectiveTmpl = true;
        // The template must be dispensed to the record's entity for the scene and effective in the
        // year and period. An undispensed template counts as not effective.
        Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(getModelId(), checkparam.getScene().p1, Sets.newHashSet(dos.getLong("checktmpl.id")), null, Sets.newHashSet(dos.getString("entity.number")));
        if (dispensedTmpls.size() > 0) {
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(getModelId(), checkparam.getYear().p1, checkparam.getPeriod().p1, dispensedTmpls);
            isEffectiveTmpl = !tmplIdSet.isEmpty();
        } else {
            isEffectiveTmpl = false;
        }
        String[] btns = CheckUtil.diffSettingOrderList.stream().map(e-> "btn_aobo"+e).collect(Collectors.toSet()).toArray(new String[0]);
        String msg = "";
        // Checked in order: write permission on the involved orgs, template enabled, template
        // effective. The first failure disables every action button, including all difference
        // buttons, and shows its reason.
        Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(getModelId(),dos.getString("entity.number"),dos.getString("myentity.number"),dos.getString("oppositeentity.number"));
        if(!recordWritePermPair.p1){
            msg = ResManager.loadKDString("当前用户对组织 %s 无写权限。", "CheckBalanceProcessPlugin_27", "fi-bcm-formplugin", new Object[]{recordWritePermPair.p2});
        } else if(!dos.getBoolean("checktmpl.isenable")){
            msg = ResManager.loadKDString("对账模板已被禁用。","CheckBalanceProcessPlugin_29", "fi-bcm-formplugin", new Object[0]);
        } else if(!isEffectiveTmpl){
            msg = ResManager.loadKDString("对账模板未分配或不适用有效期间。", "CheckBalanceProcessPlugin_31", "fi-bcm-formplugin", new Object[0]);
        }
        if(!msg.isEmpty()){
            this.getView().setEnable(false, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry"});
            this.getView().setEnable(false, btns);
            this.getView().showTipNotification(msg);
            return;
        }
        this.getView().setEnable(isEnable, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry"});
        this.getView().setEnable(isEnable,btns);
        // When enabled, a confirmed record (status 2) allows only unconfirm, and any other status
        // allows everything except unconfirm. For example, status 1 enables submit, new row,
        // delete row and the difference buttons.
        if (isEnable) {
            this.getView().setEnable(dos.getInt("status") != 2, new String[]{"btn_submit", "btn_newentry", "btn_delentry"});
            this.getView().setEnable(dos.getInt("status") != 2,btns);
            this.getView().setEnable(dos.getInt("status") == 2, new String[]{"btn_unaudit"});
        }
    }

    /**
     * 根据对账状态，分录不同的可编辑状态
     */
    private void forbiddenEdit() {
        Long currentPKId = this.getPKId();
        // Edit rights depend on the stored diffmode and status, not the grid values, so they are
        // re-read each time.
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "diffmode, status,createtype", new QFilter[]{new QFilter("id", "=", currentPKId)});

        int rows = this.getModel().getEntryRowCount(entryentity);
        List<Integer> list = new ArrayList<>(10);
        List<Integer> list_audit = new ArrayList<>(10);
        List<Integer> list_unaudit = new ArrayList<>(10);
        // 不是手工生成抵销分录的话
        if (StringUtils.isEmpty(dos.getString("diffmode")) || Integer.parseInt((String) dos.get("status")) == 2) {
            for (int i = 0; i < rows; i++) {
                list_audit.add(i);
            }
            list = list_audit;
        } else {
            for (int i = 0; i < rows; i++) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, i);
                if (!(rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) == 0 && rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) == 0
                        && rowObj.getLong(checktmplentry) == 0)) {
                    list_unaudit.add(i);
                }
            }
            list = list_unaudit;
        }
        // On locked rows, every column except the two elimination amounts is disabled. The amounts
        // stay editable only for diffmode 3 or 12 on an unconfirmed record. For example, diffmode
        // 3 with status 1 leaves just the amounts editable on generated rows.
        for (int i = 0; i < list.size(); i++) {
            for (String column : allColumns) {
                if (!column.equals(entrydebelimval) && !column.equals(entrycreelimval)) {
                    this.getView().setEnable(false, list.get(i), new String[]{column});
                } else {
                    String diffmode = dos.getString("diffmode");
                    boolean editable = StringUtils.isNotEmpty(diffmode)
                            && (Integer.parseInt(diffmode) == 3 || Integer.parseInt(diffmode) == 12) // 手工
                            && dos.getInt("status") != 2; // 未确认
                    this.getView().setEnable(editable, list.get(i), new String[]{column});
                }
            }

        }
    }

    private void actionLastentry() {
        // Step 0 moves to the previous record. At the first record, changePKId only shows a tip,
        // and the reload below reloads the same record.
        changePKId(0);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }

    private void actionNextentry() {
        changePKId(1);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // The defaults below are set in init mode, and the view is refreshed column by column once
        // endInit has run.
        this.getModel().beginInit();
        int entryRowCount = this.getModel().getEntryRowCount(entryentity);
        IDataModel model = this.getModel();
        // The new row takes the record number cached by refreshEntryEntity under "add_num".
        model.setValue(entrynum, getPageCache().get("add_num"), entryRowCount - 1);
        // Defaults are filled only when an earlier row exists. A first row gets only the record
        // number.
        if (entryRowCount >= 2) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryentity);
            // 新增行的上一行分录的值
            DynamicObject entry = entrys.get(entryRowCount - 2);
            Long elimAudittrailId = 0L;
            Long elimAccountId = 0L;
            boolean isDc = false;
            // 查询手工配置对账分录中列“对账类型”=“差异处理”的分录的所有明细维度。
            DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id,checktmpl.id", new QFilter[]{new QFilter("id", "=", getPKId())});
            if (record == null) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            // The defaults come from the first template entry flagged as a difference item, and
            // within it from its audit trail and account scope members.
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(record.getLong("checktmpl.id"), "bcm_checktmpl");
            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> diffitem = entries.stream()
                    .filter((tmplEntry) -> tmplEntry.getBoolean("diffitem")).findFirst();
            if (diffitem.isPresent()) {
                DynamicObjectCollection elimdetailscope = diffitem.get().getDynamicObjectCollection("elimdetailscope");
                // 取到"差异处理"对应行分录的审计线索明细维度的elimmemberid
                Optional<DynamicObject> elimaudittrail = elimdetailscope.stream()
                        .filter(p -> "elimaudittrail".equals(p.getString("elimsign"))).findFirst();
                if (elimaudittrail.isPresent()) {
                    elimAudittrailId = elimaudittrail.get().getLong("elimmemberid");
                }

                // 取到"差异处理"对应行分录的科目明细维度的elimmemberid，科目为末级且参与抵销时带出科目及借贷方向
                Optional<DynamicObject> elimAccount = elimdetailscope.stream()
                        .filter(p -> "elimaccounttree".equals(p.getString("elimsign"))).findFirst();
                if (elimAccount.isPresent()) {
                    IDNumberTreeNode acct = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM), elimAccount.get().getLong("elimmemberid"));
                    if(acct!=IDNumberTreeNode.NotFoundTreeNode){
                        acct = acct.getBaseTreeNode();
                    }
                    boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset") == null ? false
                            : (boolean) acct.getProperty("accountpart.isaccountoffset");
                    // The account is used only if it is a leaf that takes part in offsetting. Its
                    // direction picks the column: BORROW_PLUS_lOAN_MINUS puts it in the credit
                    // column, and anything else puts it in the debit column.
                    if (acct.isLeaf() && isaccountoffset) {
                        elimAccountId = acct.getId();
                        isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
                                .equals(acct.getProperty("drcrdirect"));
                    }
                }
            }

            //科目维度组合有效性校验
            Map<String, Set<String>> accountDimValMap = ConfigServiceHelper.getBoolParam(getModelId(),"isValidateCheckAccountDim") ?
                    AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(elimAccountId,getModelId()) : new HashMap<>(16);
            for (String colname : allColumns) {
                if (entryaudittrail.equals(colname)) {
                    // 审计线索取模板数据
                    model.setValue(colname, getMemberByAccountValidate(accountDimValMap,colname,elimAudittrailId), entryRowCount - 1);
                } else if (entrydebitaccout.equals(colname)) {
                    // 借方取模板数据
                    if (!isDc) {
                        model.setValue(colname, elimAccountId, entryRowCount - 1);
                    }
                } else if (entrycreditaccout.equals(colname)) {
                    // 贷方取模板数据
                    if (isDc) {
                        model.setValue(colname, elimAccountId, entryRowCount - 1);
                    }
                } else {
                    // Other columns are copied from the previous row, but only reference objects
                    // and validated columns are set. Plain values such as amounts stay unset, so
                    // the new row starts without the previous row's figures.
                    Object value = entry.get(colname);
                    Long defaultId = value instanceof DynamicObject ? ((DynamicObject) value).getLong(entryid) : null;
                    if(value instanceof DynamicObject || ACCOUNTVALIDATE_COLS.contains(colname)) {
                        model.setValue(colname, getMemberByAccountValidate(accountDimValMap, colname, defaultId), entryRowCount - 1);
                    }
                }
                // 对账模板和对账编号的字段不让编辑
                if (colname.equals(entrynum) || colname.equals(entrytmpl)) {
                    this.getView().setEnable(false, entryRowCount - 1, new String[]{colname});
                }
            }
        }
        this.getModel().endInit();
        Arrays.stream(allColumns).forEach(colName -> this.getView().updateView(colName, entryRowCount - 1));
        // forbiddenEdit runs after defaults are set, so a row added in a locked state follows the
        // same rules as loaded rows.
        forbiddenEdit();
        setTotalDiffAmountTip();
    }
    /**
     * Fits a default member to the account's allowed combinations. It keeps the member when the
     * column has no dimension, the dimension is unrestricted, or the member's number is allowed.
     * Otherwise it picks the single allowed member if there is exactly one, or returns null. For
     * example, allowed {"X"} with member "Y" gives X's id.
     */
    private Long getMemberByAccountValidate(Map<String, Set<String>> accountDimValMap, String colname, Long memberId) {
        String dimNumber = getDimNumberByColName(colname);
        if(StringUtils.isEmpty(dimNumber)){
            return memberId;
        }
        Set<String> numSet = accountDimValMap.get(dimNumber);
        if(numSet!=null) {
            IDNumberTreeNode atNode = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNumber), memberId);
            if(numSet.contains(atNode.getNumber())){
                return memberId;
            } else if(numSet.size()==1) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dimNumber, numSet.iterator().next());
                // A single allowed number that cannot be found in the dimension gives null, which
                // clears the cell.
                return node != IDNumberTreeNode.NotFoundTreeNode ? node.getId() : null;
            } else {
                return null;
            }
        }
        return memberId;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        setTotalDiffAmountTip();
    }


    /**
     * 确认，生成抵销分录
     *
     * @param ctx
     */
    private void doSubmit(ICheckContext ctx) {
        Long pk = getPKId();
        // The full record is loaded, not just queried, because it is deleted and its replacement
        // saved under the same transaction.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, "bcm_checkrecord");
        boolean isLock = false;
        // Everything in this block shares one required transaction. Any exception marks it for
        // rollback, writes a failure log, and is rethrown as KDBizException, so the success path
        // below is not reached.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(entryentity);
                // 更新记录
                DynamicObject newObj = CheckRecordHelper.toCheckDynamicObject(source, rows);
                // When every row has zero elimination amounts, no journal is written and only the
                // record is replaced.
                if (checkIfBuildEliminationEntry()) {
                    // 写入抵销日记账
                    DynamicObject elimDynaObj = CheckRecordHelper.buildElimDynamicObject(ctx, newObj);
                    DynamicObjectCollection elimDataDynaObj = CheckRecordHelper.buildElimDataDynamicObject(newObj, elimDynaObj, EntrySourceEnum.CHECKAUTOCREATE, ctx);
                    // Balances are reset on the built entries before anything is saved. Saving
                    // happens only when at least one data row was produced.
                    CheckRecordHelper.resetAdjustBalance(ctx.getModel().p1, Lists.newArrayList(elimDynaObj), elimDataDynaObj);
                    if (!elimDataDynaObj.isEmpty()) {
                        Map<Long, List<DynamicObject>> adjust2EntryMap = elimDataDynaObj.stream().collect(Collectors.groupingBy(e -> e.getLong("adjust")));
                        AdjustUserConfigHelper.batchApplyDefaultLayoutSetting(
                                AdjustFunctionTypeEnum.FUNC_CHECK,
                                ctx.getModel().p1,
                                Collections.singletonList(elimDynaObj),
                                adjust2EntryMap
                        );
                        List<Long> elimDynaPks = new ArrayList<>(10);
                        elimDynaPks.add(elimDynaObj.getLong("id"));
                        SaveServiceHelper.save(elimDynaObj.getDynamicObjectType(), new Object[]{elimDynaObj});
                        SaveServiceHelper.save(elimDataDynaObj.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                        CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);
                        // 调整关联联查自动生成分录
                        if (source.getInt("checktmpl.islinkage") == 1) {
                            LinkageMappingService.newObject(elimDynaObj, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource", "in", elimDynaPks).toArray(), null, -1);
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                        // 校验分录数据的分阶段锁定
                        Set<Pair<String, String>> pairLockList = new HashSet<>(16);
                        // The callback collects the stage-lock pairs that each locked entry
                        // reports, for the message below.
                        HashBasedTable<Long, Long, List<String>> adjustDataLock = AdjustOperationHelper.batchCheckOlapDataLockByIds("CheckService.doSubmit", new AdjustOperationContext(ctx.getModel().p1, ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1), elimDynaPks, pair -> {
                            pairLockList.addAll((Collection<? extends Pair<String, String>>) pair.p2);
                            return "";
                        });
                        // A stage lock undoes the generated entries and mappings in the same
                        // transaction. The record is saved unconfirmed (isautoelim "1", status 1),
                        // and each lock shows as "p1(p2)".
                        if (!adjustDataLock.isEmpty()) {
                            isLock = true;
                            newObj.set("isautoelim", "1");
                            newObj.set("status", 1);
                            BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elim.id", "in", elimDynaPks)});
                            BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.id", "in", elimDynaPks)});
                            BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectType(), elimDynaPks.toArray());
                            getView().showTipNotification(String.format(ResManager.loadKDString("生成分录数据存在如下分阶段锁定，生成分录失败：%s。", "CheckBalanceProcessPlugin_33", "fi-bcm-formplugin", new Object[0]), String.join(",", pairLockList.stream().map(p -> String.format("%s(%s)", p.p1, p.p2)).collect(Collectors.toSet()))));
                        } else {
                            // Without locks, the entries are synced to the multidimensional data
                            // under a trace log keyed by the journal number, and the journal
                            // number is stored on the record.
                            Map<String, Set<String>> adjGroupNums = new HashMap<>(16);
                            adjGroupNums.put(elimDynaObj.getString("number"), Sets.newHashSet(newObj.getString("number")));
                            AdjustCheckServiceHelper.doSysToMddWithTraceLog(ResManager.loadKDString("对账差异处理-确认", "CheckBalanceProcessPlugin_32", "fi-bcm-formplugin", new Object[0]), adjGroupNums, ctx.getModel().p1, ctx.getCheckParam().getScene().p1, ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1, elimDynaPks, true);
                            newObj.set("adjustnumber", elimDynaObj.getString("number"));
                        }
                    }
                }
                // The old record is deleted and the rebuilt one saved, so the grid rows become the
                // stored rows.
                DeleteServiceHelper.delete(source.getDataEntityType(), new Object[]{pk});
                SaveServiceHelper.save(source.getDataEntityType(), new Object[]{newObj});
                CheckUtil.updateSmartMergeCheckStatus(ctx.getModel().p1, ctx.getCheckParam().getScene().p1
                        , ctx.getCheckParam().getYear().p1, ctx.getCheckParam().getPeriod().p1, Sets.newHashSet(source.getLong("entity.id")));
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DOSUBMIT.getMultiLangEnumBridge(),OpItemEnum.DOSUBMIT.getCode()),
                        new OPDescMultiLangEnumBridge("对账记录%1$s差异处理确认%2$s。", "CheckBalanceProcessPlugin_38", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(newObj.getString("number"), ResultStatusEnum.SUCCESS.getName()))
                );
            } catch (Exception ex) {
                tx.markRollback();
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DOSUBMIT.getMultiLangEnumBridge(),OpItemEnum.DOSUBMIT.getCode()),
                        new OPDescMultiLangEnumBridge("对账记录%1$s差异处理确认%2$s。", "CheckBalanceProcessPlugin_38", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genBridgeArgs(source.getString("number"), ResultStatusEnum.FAIL.getName()))
                );
                throw new KDBizException(ThrowableHelper.toString(ex));
            }
        }
        // The success tip is skipped when a stage lock stopped entry generation. The lock tip
        // already explains the outcome.
        if (!isLock) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存确认成功。", "CheckBalanceProcessPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        validateManualDiffmode();
        forbiddenEdit();
    }

    /**
     * True when any row has a nonzero debit or credit elimination amount. An empty grid returns
     * false.
     */
    private boolean checkIfBuildEliminationEntry() {
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        int entryCount = 0;
        for (DynamicObject entry : recs) {
            BigDecimal debitValueInput = entry.getBigDecimal(entrydebelimval);
            BigDecimal creditValueInput = entry.getBigDecimal(entrycreelimval);
            if (debitValueInput.compareTo(BigDecimal.ZERO) == 0 && creditValueInput.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            entryCount++;
        }
        return entryCount > 0;
    }


    /**
     * 反确认
     */
    private void actionUnAudit() {
        Long pkid = getPKId();
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord", "id, number, status, isautoelim,diffmode,entity.id,entity.number,entity.name",
                new QFilter[]{new QFilter("id", "=", pkid)});
        StringBuilder msg = new StringBuilder();
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", "unConfirm");
        CheckParam checkparam = deSerializedBytes(getFormCustomParam("checkParam"));
        String logPrefix = String.join(" ", checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
        // Only a confirmed record that is not summary-report confirmed ("2") can be unconfirmed.
        // It must also pass the archiving, period, all-in-one and versioning checks first.
        if (dyn.getInt("status") == 2 && !"2".equals(dyn.getString("isautoelim"))) {
            CheckHelper.isExistArchiving(getModelId(), checkparam.getScene().p2, checkparam.getYear().p2, checkparam.getPeriod().p2);
            checkOrgPeriodOpen(pkid);
            checkAllInOneStatus(dyn.getString("entity.number"),dyn.getString("entity.name"));
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, dyn.getLong("entity.id"));
            if (isQuoteLocked) {
                String infoStr = String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), dyn.getString("entity.number"));
                this.getView().showTipNotification(infoStr);
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("“%1$s”操作失败，如下记录的合并节点在新情景下未开启组织版本化：%2$s。", "CheckMainPagePlugin_log_94", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix,dyn.getString("entity.number"))));
                return;
            }
            // The batch result is keyed by failure kind, with a display string in p2. Each kind
            // present adds a line to the message and writes its own log.
            Map<String, Pair<Set<Long>, String>> unAuditBatch = CheckUtil.unAuditBatch(Lists.newArrayList(pkid), this.getModel().getDataEntityType().getName(), checkparam);
            CheckUtil.updateSmartMergeCheckStatus(checkparam.getModel().p1,checkparam.getScene().p1,
                    checkparam.getYear().p1,checkparam.getPeriod().p1,Sets.newHashSet(dyn.getLong("entity.id")));
            if (unAuditBatch.containsKey("adjuststagelock")) {
                // 当调整表存在某分阶段数据被锁住
                String infoStr = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_34", "fi-bcm-formplugin", new Object[0]), unAuditBatch.get("adjuststagelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("“%1$s”如下阶段已锁定，分录数据不允许删除，对应的对账记录反确认失败：%2$s。","CheckBalanceProcessPlugin_log_34", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix, unAuditBatch.get("adjuststagelock").p2)));
            }
            if (unAuditBatch.containsKey("adjustsharelock")) {
                // 当调整表存在某分阶段数据被共享
                String infoStr = String.format(ResManager.loadKDString("如下分录数据存在共享分录，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_35", "fi-bcm-formplugin", new Object[0]), unAuditBatch.get("adjustsharelock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("“%1$s”如下分录数据存在共享分录，对应的对账记录反确认失败：%2$s。","CheckBalanceProcessPlugin_log_35", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix,unAuditBatch.get("adjustsharelock").p2)));
            }
            if (unAuditBatch.containsKey("adjustunautolock")) {
                // 当调整表存在被非系统生成锁住
                String infoStr = String.format(ResManager.loadKDString("如下分录数据已被手工修改，对应的对账记录反确认失败：%s。", "CheckBalanceProcessPlugin_36", "fi-bcm-formplugin", new Object[0]), unAuditBatch.get("adjustunautolock").p2);
                msg.append(infoStr).append("\n");
                writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("“%1$s”如下分录数据已被手工修改，对应的对账记录反确认失败：%2$s。","CheckBalanceProcessPlugin_log_36", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(logPrefix,unAuditBatch.get("adjustunautolock").p2)));
            }
            this.refreshEntryEntity();
        } else if ("2".equals(dyn.getString("isautoelim"))) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin", new Object[0]), dyn.getString("number"));
            msg.append(infoStr);
            writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("编号为%s的对账记录为汇总报告确认，不允许反确认。","CheckBalanceProcessPlugin_20", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(dyn.getString("number"))));
        } else if (1 == dyn.getInt("status")) {
            String infoStr = String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin", new Object[0]), dyn.getString("number"));
            msg.append(infoStr);
            writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("编号为%s的对账记录状态为未确认，不允许反确认。","CheckBalanceProcessPlugin_21", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(dyn.getString("number"))));
        }
        // Any collected message is shown as a dialog. An empty one enables the grid and reports
        // success.
        if (msg.length() > 0) {
            this.getView().showMessage("", msg.toString(), MessageTypes.Default);
        } else {
            this.getView().setEnable(true, new String[]{"entryentity"});
            this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", new Object[0]));
            writeMultiLangLog(opName,new OPDescMultiLangEnumBridge("反确认成功。","CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", null));
        }
        validateManualDiffmode();
        forbiddenEdit();
        // The pk is passed explicitly here instead of being read from the cache.
        this.refreshBillList(String.valueOf(pkid));
    }

    /**
     * Runs only when model parameter CM012 is on. The ids are parsed from the form's custom
     * parameters, so a missing key fails with an exception. In the status pair, p1 is the data
     * period and p2 is the adjustment period.
     */
    private void checkOrgPeriodOpen(Long checkId){
        boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(),"CM012");
        if(periodManage) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_checkrecord","entity.number",new QFilter[]{new QFilter("id","=",checkId)});
            long model = Long.parseLong(customParams.get("KEY_MODEL_ID").toString());
            long scenario = Long.parseLong(customParams.get("KEY_SCENARIO_ID").toString());
            long year = Long.parseLong(customParams.get(KEY_YEAR_ID).toString());
            long period = Long.parseLong(customParams.get(KEY_PERIOD_ID).toString());
            Pair<Boolean,Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model,entityDy.getString("entity.number"),scenario,year,period);
            if(!periodStatusPair.p1){
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "CheckBalanceProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
            if(!periodStatusPair.p2){
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。", "CheckBalanceProcessPlugin_18", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
            // The check period status is tested only when the checkstatus child option of CM012 is
            // on.
            if(ConfigServiceHelper.getBoolChildParam(model,"CM012","checkstatus")
                    && !PeriodSettingHelper.checkPeriodStatus(model,entityDy.getString("entity.number"),scenario,year,period,"checkstatus")){
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启对账期间，操作失败。", "CheckBalanceProcessPlugin_19", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
        }
    }

    /**
     * "rows" is the ordered list of record pks the page was opened with. A current pk not in the
     * list leaves the index at 0. For example, rows [a, b, c] with b current go to a for step 0
     * and to c for step 1.
     */
    private void changePKId(int step) {
        Object[] rows = ((JSONArray) getFormCustomParam("rows")).toArray();
        String currentpk = getPageCache().get("selectPK");
        int flag = 0;
        int index = 0;
        for (Object row : rows) {
            if (currentpk.equals(row.toString())) {
                // 先获取当前行在Entry中的索引
                index = flag;
                break;
            }
            flag++;
        }
        String selectPk = null;
        // At either end, only a tip is shown. selectPK stays the same and the bill list is not
        // refreshed.
        if (step == 0) {
            if (index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到第一条对账记录。", "CheckBalanceProcessPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index - 1].toString();
                getPageCache().put("selectPK", selectPk);
            }

        } else if (step == 1) {
            if (index == rows.length - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到最后一条对账记录。", "CheckBalanceProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index + 1].toString();
                getPageCache().put("selectPK", selectPk);
            }
        }
        refreshBillList(selectPk);
    }

    /**
     * The first call seeds "selectPK" with the first pk in "rows". Later calls return the cached
     * value that changePKId moves.
     */
    private Long getPKId() {
        if (getPageCache().get("selectPK") == null) {
            Object[] rows = ((JSONArray) getFormCustomParam("rows")).toArray();
            getPageCache().put("selectPK", rows[0].toString());
        }
        return Long.valueOf(getPageCache().get("selectPK"));
    }

    /**
     * 获取模型的自定义维度，动态设置分录列
     */
    private void initUserDefineDim() {
        Long modelId = getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The data sort and multi-GAAP fields are hidden when the model lacks those dimensions.
        // The grid otherwise shows them.
        if (!isExistDimension(modelNumber, DimTypesEnum.DATASORT.getNumber())) {
            BasedataEdit dataEdit = this.getControl("entrydatasort");
            dataEdit.setVisible(null, false);
        }
        if (!isExistDimension(modelNumber, DimTypesEnum.MULTIGAAP.getNumber())) {
            BasedataEdit dataEdit = this.getControl("entrymultigaap");
            dataEdit.setVisible(null, false);
        }
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number, name, fieldmapped",
                new QFBuilder()
                        .add("model", "=", modelId)
                        .add("issysdimension", "=", false)
                        .toArray(), "dseq");
        // 先隐藏预置维度
        for (String field : CheckConstant.PRESET_DIMFIELDS) {
            // Every preset dimension field is hidden first. Only those mapped by the model's
            // non-system dimensions are shown again and given the dimension's name as header.
            BasedataEdit dataEdit = getControl("entry" + field);
            dataEdit.setVisible(null, false);
        }
        List<Map<String, Object>> userDefines = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            Map<String, Object> dimMap = new HashMap<>(16);
            BasedataEdit dataEdit = this.getControl("entry" + dim.getString("fieldmapped"));
            dataEdit.setVisible(null, true);
            EntryGrid grid = (EntryGrid) this.getControl(entryentity);
            grid.setColumnProperty("entry" + dim.getString("fieldmapped"), "header", new LocaleString(dim.getString("name")));
            dimMap.put("id", dim.getLong("id"));
            dimMap.put("dimNum", "entry" + dim.getString("fieldmapped"));
            dimMap.put("dimNumber", dim.getString(NUMBER));
            userDefines.add(dimMap);
        }
        // Each cached entry holds the dimension id, the grid field key "entry" + fieldmapped as
        // dimNum, and the dimension number. initF7Filters and getDimNumberByColName both read this
        // cache.
        getPageCache().put("userDefines", SerializationUtils.toJsonString(userDefines));
    }

    /**
     * f7字段过滤
     */
    private void initF7Filters() {
        long modelid = getModelId();
        // A model id of 0 leaves all F7 fields without these field-level filters.
        if (modelid == 0) {
            return;
        }
        // 对账模板字段增加模型过滤
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        BasedataEdit baseDataF7Tmpl = this.getControl("entrytmpl");
        baseDataF7Tmpl.setQFilter(modelFilter);
        // 维度基础资料字段级过滤
        List<Map<String, Object>> list = SerializationUtils.fromJsonString(getPageCache().get("userDefines"), List.class);
        // Each user dimension F7 is limited to its own dimension within the model, to leaf members
        // with a real storage type.
        if (list.size() > 0) {
            for (Map<String, Object> map : list) {
                BasedataEdit dimF7 = this.getControl(map.get("dimNum").toString());
                QFilter dimFilter = new QFilter("dimension", "=", map.get("id"));
                List<QFilter> dimfilterList = new ArrayList<>(2);
                dimfilterList.add(modelFilter);
                dimfilterList.add(dimFilter);
                dimfilterList.add(new QFilter("storagetype", "in", StorageTypeEnum.getRealStorageEnumIndexs()));
                dimfilterList.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
                dimF7.setQFilters(dimfilterList);
            }
        }
    }

    @Override
    public <T> T getFormCustomParam(String key) {
        // Unchecked cast to the caller's type, so a mismatched parameter fails at the caller's
        // assignment.
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 重新加载分录数据
     */
    private void refreshEntryEntity() {
        // Rebuilds the grid from the stored record. Header number, template, status and diffmode
        // go into every row, and other columns are copied by matching property name.
        Long currentPk = this.getPKId();
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(currentPk, "bcm_checkrecord", this.getSelector());
        // These cached values feed amount rounding in propertyChanged and the org F7 filter in
        // getOrgFilters.
        getPageCache().put("mergeCurrencyNumber", rec.getString("currency.number"));
        getPageCache().put("parentLongNumber", rec.getString("entity.longnumber"));
        this.getModel().deleteEntryData(entryentity);
        this.getModel().beginInit();
        int row = 0;
        DynamicObjectCollection doc = rec.getDynamicObjectCollection(entryentity);
        // Rows are shown in stored seq order, not load order.
        doc.sort(Comparator.comparing(e -> e.getInt("seq")));
        this.getModel().batchCreateNewEntryRow(entryentity, doc.size());
        for (DynamicObject dynaObj : doc) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, row++);
            for (String column : allColumns) {
                switch (column) {
                    case entrynum:
                        rowObj.set(column, rec.get(NUMBER));
                        break;
                    case entrytmpl:
                        rowObj.set(column, rec.get("checktmpl"));
                        break;
                    case entrystatus:
                        rowObj.set(column, rec.get("status"));
                        break;
                    case entrydiffmode:
                        rowObj.set(column, rec.get("diffmode"));
                        break;
                    default:
                        rowObj.set(column, dynaObj.get(column));
                }
            }
        }
        // These cached header values seed rows added by afterAddRow.
        getPageCache().put("add_num", rec.getString(NUMBER));
        getPageCache().put("add_tmpl", ObjectSerialUtil.toByteSerialized(rec.get("checktmpl")));
        this.getModel().endInit();
        this.getView().updateView(entryentity);
        setTotalDiffAmountTip();
    }

    /**
     * Field list for the load in refreshEntryEntity. A column read there but missing here would
     * not be loaded with the record.
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>(25);
        selector.add(NUMBER);
        selector.add("entity.longnumber");
        selector.add("currency.number");
        selector.add("elimtype");
        selector.add("process");
        selector.add(entrystatus);
        selector.add("checktmpl");
        selector.add(entrydiffmode);
        selector.add("entryentity.entryid");
        selector.add("entryentity.entryorg");
        selector.add("entryentity.entrymycompany");
        selector.add("entryentity.entrycompany");
        selector.add("entryentity.entrydebitaccout");
        selector.add("entryentity.entrycreditaccout");
        selector.add("entryentity.entrychangetype");
        selector.add("entryentity.entryaudittrail");
        selector.add("entryentity.entrydatasort");
        selector.add("entryentity.entrymultigaap");
        selector.add("entryentity.entrydim1");
        selector.add("entryentity.entrydim2");
        selector.add("entryentity.entrydim3");
        selector.add("entryentity.entrydim4");
        selector.add("entryentity.entrydim5");
        selector.add("entryentity.entrydim6");
        selector.add("entryentity.entrydebit");
        selector.add("entryentity.entrycredit");
        selector.add("entryentity.dc");
        selector.add("entryentity.entrydebelimval");
        selector.add("entryentity.entrycreelimval");
        selector.add("entryentity.entryprocess");
        selector.add("entryentity.checktmplentry");
        selector.add("entryentity.seq");
        return String.join(",", selector);
    }


    /**
     * 差异处理
     *
     * @param diffPair diffMode,diffMethod
     */
    private void actionDiffProcess(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        Long rows = getPKId();
        // A null or zero pk ends the action without messages.
        if (rows == null || rows == 0L) {
            return;
        }
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_checkrecord",
                "id,checktmpl.id, entity.id, entity.number,entity.name, number, status, diffmode, isautoelim,createtype",
                new QFilter[]{new QFilter("id", "=", rows)});
        if (doc == null) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
        CheckParam param = deSerializedBytes(getFormCustomParam("checkParam"));
        CheckHelper.isExistArchiving(getModelId(), param.getScene().p2,
                param.getYear().p2, param.getPeriod().p2);
        checkOrgPeriodOpen(rows);
        checkAllInOneStatus(doc.getString("entity.number"),doc.getString("entity.name"));
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", "differenceDisposal");
        String diffName = CheckUtil.getDiffPairName(diffPair);
        HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
        // Only an unconfirmed record (status 1) goes into the map. Any other status leaves it
        // empty, so the loop runs no check.
        if (doc.getInt("status") == 1) {
            // 需要再次确认状态为未确认
            mulMap.put(Pair.onePair(doc.getLong("entity.id"), doc.getString("entity.number")), doc.getLong("id"));
        }
        StringBuilder msg = new StringBuilder();
        Map<String, Object> result = new HashMap<>(16);
        List<String> quoteLocked = new ArrayList<>(16);
        CheckParam checkParam = deSerializedBytes(getFormCustomParam("checkParam"));
        mulMap.asMap().forEach((entityPair, ids) -> {
            // 合并节点级别对账
            if (!ids.isEmpty()) {
                // Each entity's check is limited to this record's ids and template, and is flagged
                // as a difference action with isAutoElim "0".
                checkParam.setEntity(entityPair);
                checkParam.setCheckTmpl(Pair.onePair(new Long[]{doc.getLong("checktmpl.id")}, null));
                checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                checkParam.put("actionDiffFlag", true);
                checkParam.setIsAutoElim("0");

                // 执行对账
                String lockKey = CheckUtil.getMergeEntityForCheckRecordKey(checkParam, entityPair);
                try (DLock lock = DLock.create(lockKey)) {
                    if (lock.tryLock()) {
                        CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam),diffPair);
                        // Returning from the lambda skips only the current entity. A null result
                        // adds no message.
                        if (checkResult == null) {
                            return;
                        }
                        if ("fail".equals(checkResult.getErrorCode())) {
                            msg.append(checkResult.getMessage());
                            msg.append("\n");
                            return;
                        }
                        if (checkResult.getData() instanceof Map) {
                            result.putAll((Map<? extends String, ?>) checkResult.getData());
                        }
                    } else {
                        msg.append(String.format(ResManager.loadKDString("“%s”正在进行对账，请稍后重试。", "CheckService_2", "fi-bcm-business", new Object[0]), entityPair.p2));
                        msg.append("\n");
                    }
                }
            }
        });
        CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1,checkParam.getScene().p1,
                checkParam.getYear().p1,checkParam.getPeriod().p1,Sets.newHashSet(doc.getLong("entity.id")));
        // The "lockAdjustInfo" key holds locked stage names, capped at ten and followed by
        // "......". For example, twelve stages show the first ten. Every other key is an entity
        // whose id set, when it holds -4, adds it to the versioning message, capped at five names.
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String entity = entry.getKey();
            if ("lockAdjustInfo".equals(entity)) {
                // 当调整表存在某分阶段数据被锁住
                Set<String> flag = (Set<String>) entry.getValue();
                String notification = flag.size() <= 10 ? Joiner.on(",").join(flag) : Joiner.on(",").join(new ArrayList<>(flag).subList(0, 10)) + "......";
                String infos = String.format(ResManager.loadKDString("如下阶段已锁定，分录数据不允许修改或生成：%s", "CheckHelper_54", "fi-bcm-formplugin", new Object[0]), notification);
                msg.append(infos).append("\n");
            } else {
                Set<Long> flag = (Set<Long>) entry.getValue();
                if (!flag.isEmpty() && flag.stream().anyMatch(e -> e.intValue() == -4)) {
                    quoteLocked.add(entity);
                }
            }
        }
        if (!quoteLocked.isEmpty()) {
            String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
            msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
        }
        if (msg.length() > 0) {
            // The operation log is written only when a difference pair was resolved from the
            // button key.
            if(diffPair!=null) {
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("对账记录%1$s，%2$s，%3$s。",
                        "CheckMainPagePlugin_100", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(doc.getString(NUMBER), diffName, ResultStatusEnum.FAIL.getName())));
            }
            this.getView().showTipNotification(msg.toString());
        } else {
            if(diffPair!=null) {
                writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("对账记录%1$s，%2$s，%3$s。",
                        "CheckMainPagePlugin_100", "fi-bcm-formplugin",
                        OPDescMultiLangEnumBridge.genBridgeArgs(doc.getString(NUMBER), diffName, ResultStatusEnum.SUCCESS.getName())));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("差异处理完成。", "CheckBalanceProcessPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
        // The bill list, grid and both edit states are reloaded on success and on failure, since
        // the check may have changed stored rows.
        refreshBillList(doc.getString("id"));
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }
    /**
     * Throws when the all-in-one flow for this merge entity has been submitted in the page's
     * scene, year and period, which blocks any change to the record's rows.
     */
    private void checkAllInOneStatus(String orgNUm,String orgName) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
        Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
        Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
        Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());
        if(AllInOneUtils.isSubmitted(model,orgNUm,scenario,year,period)){
            throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。",
                    "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]),orgNUm,orgName));
        }
    }

}
