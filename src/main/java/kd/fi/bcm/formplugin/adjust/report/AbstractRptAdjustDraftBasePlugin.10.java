package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * 报表调整事项-基类
 *
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /***
     * 同步检查记录中联动关系处理数据
     * 规则：
     * 1. 联动关系对应的调整分录已不在报表电子表格的数据行中时，删除该联动关系
     * 2. 检查记录的所有关联分录都已不在表格中时，将其恢复为可选状态，否则将其更新为当前调整单编号
     */
    public void dealCheckRecordEntryList(AdjustModel model) {
        // The link page keeps no check-record mappings of its own, so it skips this sync.
        if (isLinkPage()) {
            return;
        }
        // 获取表格中分录的ID
        Set<Long> adjustDataIds = new HashSet<>(16);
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
        // With no mappings there is nothing to delete or to update.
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
            // A mapping is stale when its elimentry id is not among the sheet's group ids. Its
            // link id is then queued for restore and its own id for deletion.
            if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
                // 分录已不在表格中的检查分录
                checkEntryIds.add(e.getLong("linkid"));
                // 需要删除联动关系的数据id
                needDeleteMappingIds.add(e.getLong("id"));
            }
            // Every link id is collected, stale or not, so the check-record query below sees all
            // entries of each record.
            allCheckEntryIds.add(e.getLong("linkid"));
        });

        // key = 检查记录ID value = 是否恢复为可选状态
        Map<Long, Boolean> checkDataMap = new HashMap<>(16);
        QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
                new QFilter[]{new QFilter("entryentity.id", "in", allCheckEntryIds)}, null, -1).forEachRemaining(
                e -> {
                    if (checkEntryIds.contains(e.getLong("entryentity.id"))) {
                        // A FALSE set by any still-present entry is never overwritten, because
                        // computeIfAbsent only fills a missing key. So a record is restored only
                        // when every one of its linked entries has left the sheet, whatever the
                        // row order.
                        checkDataMap.computeIfAbsent(e.getLong("id"), v -> Boolean.TRUE);
                    } else {
                        // 说明在调整页面有录入检查ID的分录
                        checkDataMap.put(e.getLong("id"), Boolean.FALSE);
                    }
                }
        );
        // 封装待更新数据和删除数据
        List<Long> deleteCheckIds = new ArrayList<>(10);
        List<Long> updateCheckIds = new ArrayList<>(10);
        checkDataMap.forEach((k, v) -> {
            if (v) deleteCheckIds.add(k);
            else updateCheckIds.add(k);
        });

        // 删除联动关系
        DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("id", "in", needDeleteMappingIds)});
        // 更新到可选状态
        Map<Long, String> idDeleteMap = deleteCheckIds.stream().collect(Collectors.toMap(k -> k, v -> " ", (v1, v2) -> v1));
        AdjustmentServiceHelper.updateCheckEntryState(model.getModelId(),model.getScenarioId(),model.getYearId(),model.getPeriodId(),idDeleteMap,false);
        // 更新状态
        Map<Long, String> idUpdateMap = updateCheckIds.stream().collect(Collectors.toMap(k -> k, v -> getAdjustModel().getNumber(), (v1, v2) -> v1));
        AdjustmentServiceHelper.updateCheckEntryState(model.getModelId(),model.getScenarioId(),model.getYearId(),model.getPeriodId(),idUpdateMap,true);
    }


    //联动检查
    public RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid, IPageCache pageCache, AdjustModel model, DynamicObject dataObject) {
        // 仅当联动生成类型为空或自动生成时才生成联动
        String linkCreateType = getAdjustModel().getLinkCreateType();
        // Linkage is generated only when the create type is null, empty or AUTOCREATEADJUST. Any
        // other type returns saveStatus untouched.
        boolean mustCondition = StringUtils.isEmpty(linkCreateType) ||
                linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        if (!mustCondition) {
            return saveStatus;
        }
        QFBuilder sourceQF=new QFBuilder();
        sourceQF.add("adjust","in",new Long[]{newSourceid,model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue()+"",
                EntrySourceEnum.CHECKLINKAGECREATE.getValue()+"",EntrySourceEnum.INVLINKAGECREATE.getValue()+""});
        // Linked entries are looked up under both the new source id and the model's linkage source
        // id. Once any exist, linkage is rebuilt only on a real status change other than commit,
        // or in modify state.
        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            //已存在联动生成的分录时，仅在状态变更且非提交、或处于修改状态时重新生成联动
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }
        LinkageMappingService linkageMappingService = new LinkageMappingService(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId()), Long.valueOf(getAdjustModel().getScenarioId()), Long.valueOf(getAdjustModel().getPeriodId()), Collections.singletonList(newSourceid), Boolean.TRUE);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
        /***
         * 提示错误信息，如果自动创建的时候，存在维度成员尚未定义，则不允许提交
         */
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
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
        // The merge entity number is only filled for related processes. Otherwise it is an empty
        // string in the log text.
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
        return "bcm_adjustoffset_entry";
    }

    public List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    /**
     * Returns null when there is nothing to save, otherwise a new list holding the rows.
     */
    public List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        List<DynamicObject> datalist = null;
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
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
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        // Both totals must already be cached by recalMoneyFromCache. A missing key passes null to
        // the BigDecimal constructor, which throws.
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

        int size = getEffectiveSheet().getMaxRowCount();
        // Row 0 is excluded. For example, a max row count of 5 gives rows 1, 2, 3 and 4.
        List<Integer> effectRows = IntStream.range(1, size).boxed().collect(Collectors.toList());
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(getAdjustModel().getBalancetype());
        // Unbalanced adjustments still show debit and credit totals computed in balance mode.
        if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
            //不平衡调整按平衡模式计算借贷合计
            balanceTypeEnum = BalanceTypeEnum.BALANCE;
        }
        Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId())
                .checkAdjustBalance(isCalcBefore(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), effectRows);
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        // Totals are summed over every group the balance check returns.
        for (AdjustBalanceCheckModel value : map.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        // The totals are stored as plain decimal strings so resetMoney can restore the status bar
        // without recalculating.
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

    /**
     * Each row's group cell is set on the server sheet, and a matching update map is added to
     * cellValues for the client.
     */
    public void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String value) {
        for (Integer integer : group) {
            int row = integer.intValue();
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
        // Single-currency save: no extra currencies and no currency index map.
        return getData2Save(datetmp, null, null);
    }


    public List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        // In multi-currency mode, a null effectRow or null multipleCurrency leaves datalist null.
        // The capacity is rows times currencies, e.g. 3 rows × 2 currencies = 6.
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
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                // The row must resolve a default currency number. A map left empty by a missing
                // currency cell fails at toString.
                Pair<String, String> currPair = this.resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                // Every extra-currency call receives the row's own currency as a reference.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    //保存按行币种的分录
                    this.singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid,
                            datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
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
        return resloveRowCurrency(row, (String) getDefaultCurrByRowIndex(row).get("number"));
    }


    /**
     * @param row                  参考行
     * @param cvtCurrencyNum       当前币种编码
     * @return
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        // A DC member under the CCADJ, EJE, CADJ, ADJ or RAdj processes reads the entity's
        // cvtcurrency. Otherwise DC or EC reads the entity's Currency property.
        boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess())
                || "EJE".equals(getAdjustModel().getProcess()) || "CADJ".equals(getAdjustModel().getProcess())
                || "ADJ".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess()));
        DimMemberNode dimMemberNode = null;
        if (isEc || isDc) {
            this.indexMap = createOrGetIndexMap();
            // Related processes take the entity from the merge member. Others take it from the
            // row's entity cell.
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
            } else {
                dimMemberNode = this.getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),
                        LongUtil.toLong(this.getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber())).getUserObject("membid")));
            }
        }
        // Currency numbers other than DC and EC are kept as given.
        cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum :
                (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
        // The returned id is looked up by number in the context model, so the number must exist
        // there.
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
        Map<String, Object> member = new HashMap<>(16);
        Optional<CommDimensionEntry> curOp = this.getAdjustModel().getCommDimensionEntries().stream()
                .filter(entry -> "Currency".equals(entry.getDimension().getNumber())).findFirst();
        // A Currency common dimension overrides the per-row cell for every row. A null member
        // looks up id 0.
        if (curOp.isPresent()) {
            Member member1 = curOp.get().getMember();
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(this.getCurModelNumber(), member1 == null ? 0L : member1.getId());
            member.put("id", curNode.getId());
            member.put("number", curNode.getNumber());
            member.put("name", curNode.getName());
        } else {
            // This reads the indexMap field directly, so createOrGetIndexMap must have filled it
            // first. If the cell is null, an empty map is returned.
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

    /**
     * True only when the sheet has a Currency column.
     */
    protected boolean isCurrInSpread() {
        this.indexMap = createOrGetIndexMap();
        return this.indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }


}
