package kd.fi.bcm.formplugin.invest;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList,
        RowClickEventListener, EntryGridBindDataListener {

    /**
     * Reads the selected node from the page cache. Long.parseLong throws if that entry is absent
     * or not numeric, and the four header values must already be set.
     */
    private InvRelationLogService getInvRelationLogService() {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String orgIdStr = this.getPageCache().get("nodeSelected");
        long orgId = Long.parseLong(orgIdStr);

        InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), getEntityBaseMemberId(orgId));
        InvRelationLogService logService = InvRelationLogService.logWithStaticChange(ctx);
        return logService;
    }

    /**
     * Reconciles grid rows with stored dynamic ratios, where status "0" is live and "1" is
     * soft-deleted. Live ids absent from the grid are soft-deleted. A row with a live id updates
     * that record, a row whose key matches a soft-deleted record revives it, and any other row
     * gets a new global id.
     */
    private void saveDynamicStockRadio(InvRelationLogService logService) {

        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        Set<Long> needDeleteData = new HashSet<>(16);

        DynamicObjectCollection doc = queryDynamicStockRadio("-1");

        // Collectors.groupingBy rejects a null key, so every queried record needs a status.
        // Records with other status values fall into neither map.
        Map<String, List<DynamicObject>> groupBystatusMap = doc.stream().collect(Collectors.groupingBy(e -> e.getString("status")));
        // 未删除的id -> 动态股比
        Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0").stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (v1, v2) -> v1)) : new HashMap<>(16);
        // 已删除的股东、被投资单位、变动类型 -> 动态股比
        Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ? groupBystatusMap.get("1").stream()
                .collect(Collectors.toMap(e -> generateKey(e, false), e -> e, (v1, v2) -> v1)) : new HashMap<>(16);

        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");

        Set<Long> rowIds = rows.stream().map(e -> e.getLong("stockradioid")).collect(Collectors.toSet());
        // 需删除的id
        needDeleteData.addAll(dyns.keySet().stream().filter(id -> !rowIds.contains(id)).collect(Collectors.toSet()));
        // Deletions are logged before any modify or add entries.
        needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

        List<Long> tempIds = new LinkedList<>();
        List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
        List<Long> tempNewIds = new LinkedList<>();
        List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
        // Grid order becomes seqnum: the first row gets 0, the next 1, and so on.
        int seq = 0;
        for (DynamicObject row : rows) {
            DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
            if (dataOld != null) {
                needUpdateData.add(copyRowDataToDyn(row, dataOld, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                logService.logDynamicModify(row, dataOld, row.getDynamicObject("changetype"));
            } else {
                // Both keys must come out identical for a row to match a soft-deleted record,
                // although grid rows use the "100" and "changetype" properties and stored records
                // use the plain and "invchangetype" ones.
                if (deletedDyns.get(generateKey(row, true)) != null) {
                    needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                    // Reviving a soft-deleted record is logged as an add, not a modify, even
                    // though the old id is kept.
                    logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
                } else {
                    DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
                    newDynObject.set("id", GlobalIdUtil.genGlobalLongId());
                    needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
                    logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
                }
            }
            seq++;
        }

        // Runs the lookups queued by copyRowDataToDyn in one batch, after the loop has filled all
        // four lists and before the transaction opens.
        InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);

        // The soft delete, the inserts and the updates share one transaction. Any failure writes a
        // save-failed log, marks the transaction for rollback and rethrows, so none of the three
        // writes persist.
        try (TXHandle tx = TX.required()) {
            try {
                // 更新动态股比状态为已删除
                InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData, "1");

                InvDynamicStockRatioHelper.newAddSave(needNewSaveData);

                // 更新已删除或动态股比中被筛选的数据
                InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
            } catch (Throwable e) {
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                        new OPDescMultiLangEnumBridge("保存失败。", "InvRelationSearchPlugin_125", "fi-bcm-formplugin"));
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Always returns a fresh object copied from the source record with the same id, so it updates
     * in place. Header dimensions, the merge node, confirm ratios, modifier and level 2 are
     * overwritten from the page.
     */
    private DynamicObject copyRowDataToDyn(DynamicObject row, DynamicObject oldDyn, int seq, List<Long> tempIds,
                                           List<Consumer<Map<Object, DynamicObject>>> fillRowActions, List<Long> tempNewIds,
                                           List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions) {
        // 复制到动态股比
        DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
        DynamicObjectUtils.copy(oldDyn, newDynObject);

        newDynObject.set("id", oldDyn.getLong("id"));

        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        Date now = TimeServiceHelper.now();
        newDynObject.set("model", model.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("year", year.getLong("id"));
        newDynObject.set("scenario", scenario.getLong("id"));
        newDynObject.set("period", period.getLong("id"));
        newDynObject.set("merge", selectedOrgId);
        newDynObject.set("shareholder", row.getLong("shareholder100.id"));
        newDynObject.set("investeecompany", row.getLong("investeecompany100.id"));
        newDynObject.set("invchangetype", row.getLong("changetype.id"));
        BigDecimal confirmopenscale = row.getBigDecimal("confirmopenscale");
        BigDecimal confirmchangescale = row.getBigDecimal("confirmchangescale");
        BigDecimal confirmsharescale = row.getBigDecimal("confirmsharescale");

        newDynObject.set("confirmopenscale", confirmopenscale);
        newDynObject.set("confirmsharescale", confirmsharescale);
        newDynObject.set("confirmchangescale", confirmchangescale);
        newDynObject.set("modifierid", userId);
        newDynObject.set("modifytime", now);
        // Status "0" is written on every copy, so a soft-deleted record matched by key becomes
        // live again.
        newDynObject.set("status", "0");
        newDynObject.set("level", 2);
        newDynObject.set("seqnum", seq);

        // compareTo ignores scale, so 30 and 30.00 count as equal and the holding case is kept. A
        // change such as 30 to 35 in either the opening or the change ratio clears it.
        if (!(oldDyn.getBigDecimal("openscale").compareTo(confirmopenscale) == 0
                && oldDyn.getBigDecimal("changescale").compareTo(confirmchangescale) == 0)) {
            // 确认期初/变动持股比例有改变, 则说明已经重新取值，清空持股情形
            newDynObject.set("sharecase", null);
        }

        // 本次需要编辑（删除、编辑、新增）的模板记录
        DynamicObjectCollection oldTemp = newDynObject.getDynamicObjectCollection("invelimtemplate");
        // Template links are rebuilt from the row's link strings on every save. Old entries are
        // dropped, and the "invelimtemplate" collection is left empty.
        oldTemp.clear();

        DynamicObjectCollection effectTemp = newDynObject.getDynamicObjectCollection("effecttemp");
        effectTemp.clear();

        String tmpConfig = row.getString("linktempid100");

        // Fills effectTemp from the row's link string and queues the lookups that complete the
        // row.
        InvRelationSearchHelper.collectTempAndFillRowAction(tmpConfig, effectTemp, tempIds, fillRowActions);
        String tmpNewConfig = row.getString("linktempnewid100");
        InvRelationSearchHelper.collectTempNewAndFillRowAction(tmpNewConfig, effectTemp, tempNewIds, fillRowNewActions);
        return newDynObject;
    }

    // 为行生成key
    private String generateKey(DynamicObject e, boolean isRowData) {
        if (isRowData) {
            return String.join("&", e.getString("shareholder100.number"), e.getString("investeecompany100.number"),
                    e.getString("changetype.number"));
        } else {
            return String.join("&", e.getString("shareholder.number"), e.getString("investeecompany.number"),
                    e.getString("invchangetype.number"));
        }
    }

    // 验证动态股比
    private List<String> validateDynamicStockRadio() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || ! this.checkValue()) {
            return Collections.emptyList();
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        String msg = checkF7(selectedOrgId);
        if(msg!=null){
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
        long modelId = this.getModelId();
        String msgHead = ResManager.loadKDString("动态股比第%1$s条数据 ", "InvRelationSearchPlugin_5", "fi-bcm-formplugin", new Object[0]);
        return validateBeforeSave(selectedOrgId, rows, modelId, msgHead);
    }

    // 校验体系、情景、财年、期间与合并节点均已选择
    private String checkF7(Long selectedOrgId) {
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (model != null && year != null && scenario != null && period != null && selectedOrgId != 0) {
            return null;
        }
        return ResManager.loadKDString("请正确选择体系情景财年期间合并节点。", "InvRelationSearchPlugin_9", "fi-bcm-formplugin", new Object[0]);
    }
    
    /**
     * The counter is bumped in filter for every row and read in flatMap for failing rows, which
     * gives a 1-based row number on this sequential stream. For example, a failure on the third
     * row yields 3 in the message header and index 2 in errorRows.
     */
    private List<String> validateBeforeSave(Long selectedOrgId, Collection<DynamicObject> rows, long modelId, String msgHead) {
        AtomicInteger  atomicInteger = new AtomicInteger(0);
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
        String shareholderPropName = ResManager.loadKDString("投资单位","InvRelationSearchPlugin_101",
                "fi-bcm-formplugin",new Object[0]);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位","InvRelationSearchPlugin_102",
                "fi-bcm-formplugin",new Object[0]);
    	InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                .add(() -> validator.notNull("shareholder100", shareholderPropName))
                .add(() -> validator.notNull("investeecompany100", investedCompanyPropName))
                .add(() -> validator.notNull("changetype", ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103", "fi-bcm-formplugin", new Object[0])))
                .add(() -> validator.notNull("confirmopenscale", ResManager.loadKDString("确认期初持股比例","InvRelationSearchPlugin_104",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.notNull("confirmsharescale", ResManager.loadKDString("确认期末持股比例","InvRelationSearchPlugin_105",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.notNull("confirmchangescale",ResManager.loadKDString("确认变动持股比例","InvRelationSearchPlugin_106",
                        "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.ratioBetween0To100("confirmopenscale", ResManager.loadKDString("确认期初持股比例","InvRelationSearchPlugin_104",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.ratioBetween0To100("confirmsharescale", ResManager.loadKDString("确认期末持股比例","InvRelationSearchPlugin_105",
                "fi-bcm-formplugin",new Object[0])))
                .add(() -> validator.independentOrg("shareholder100.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany100.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder100.number", "investeecompany100.number"))
                // 股东，被投资公司的组合唯一性校验
                .add(() -> validator.uniqueComboByKey("changetype.number", new String[]{"shareholder100.number", "investeecompany100.number"}));

        List<Integer> errorRows = new ArrayList<>(16);
        List<String> collect = rows.stream().map(validate::doValidate).filter(list -> {
            atomicInteger.getAndIncrement();
            return !list.isEmpty();
        }).flatMap(list -> {
            int i = atomicInteger.get();
            errorRows.add(i - 1);
            String head = Optional.ofNullable(msgHead).map(h -> {
                // The header is formatted only when it holds the %1$s placeholder; otherwise it is
                // used as is.
                if (h.contains("%1$s")) {
                    return String.format(h, i);
                }
                return h;
            }).orElse("");
            return list.parallelStream().map(msg -> head + msg);
        }).collect(Collectors.toList());
        
        // 选中校验不通过的行
        selectRows("entryentity100", errorRows);
        return collect;
    }

    // 验证静态关系
    private List<String> validateStaticStockRadio() {
        List<String> rs = new ArrayList<>(16);
        long modelId = this.getModelId();
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || ! this.checkValue()) {
            return Collections.emptyList();
        }
        Map<String, String> number2NameMap = new HashMap<>(16);
        // 关系类型编码 -> 名称
        InvRelationTypeHelper.consumeStaticRelationsType(modelId,
                (TripleConsumer<String, ILocaleString, Boolean>) (number, name, isUse) -> number2NameMap.put(number, name.getLocaleValue()));

        // Static relations occupy entries "entryentity1" to "entryentity25". Relation type number
        // n maps to entry n, and a type without a name prints "null" in the header.
        for (int i = 0; i < 25; i++) {
            InvValidateHelper<DynamicObject> validate = getInvValidateHelper(i);
            int type = i + 1;
            String entity = "entryentity" + type;
            String relationType = number2NameMap.get(String.valueOf(type));
            String msgHead = ResManager.loadKDString("%1$s第%2$s条数据 ","InvRelationSearchPlugin_107",
                    "fi-bcm-formplugin",new Object[0]);
            AtomicInteger  atomicInteger = new AtomicInteger(0);
            DynamicObjectCollection rows = this.getModel().getEntryEntity(entity);
            List<Integer> errorRows = new ArrayList<>(16);
            rs.addAll(rows.stream().map(validate::doValidate).filter(list -> {
                atomicInteger.incrementAndGet();
                return !list.isEmpty();
            }).flatMap(list -> {
                String head = Optional.ofNullable(msgHead).map(h -> {
                    int rowNumber = atomicInteger.get();
                    errorRows.add(rowNumber - 1);
                    return String.format(h, relationType, rowNumber);
                }).orElse("");
                return list.parallelStream().map(msg -> head + msg);
            }).collect(Collectors.toList()));
            
            // 选中校验不通过的行
            selectRows(entity, errorRows);
        }
        return rs;
    }
    
    /**
     * Clears the previous selection first so stale error rows lose their highlight. The last
     * failing row becomes the focused one.
     */
    private void selectRows(String entity, List<Integer> errorRows) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entity);
        entryGrid.selectRows(-1);
        if (!errorRows.isEmpty()) {
            int[] rowNumbers = new int[errorRows.size()];
            for (int j = 0; j < errorRows.size(); j++) {
                rowNumbers[j] = errorRows.get(j);
            }
            entryGrid.selectRows(rowNumbers, rowNumbers[rowNumbers.length - 1]);
        }
    }

    /**
     * Field names carry the type suffix, for example shareholder3 and minconfirmscale3 for i = 2.
     */
    private InvValidateHelper<DynamicObject> getInvValidateHelper(int i) {
        int type = i + 1;
        String relaType = String.valueOf(type);
        String shareholder = "shareholder" + type;
        String investedCompany = "investeecompany" + type;
        String shareholderNumber = "shareholder" + type + ".number";
        String investedCompanyNumber = "investeecompany" + type + ".number";
        String minConfirmScale = "minconfirmscale" + type;
        String rowPkKey = "invrelation" + type + "_id";
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(this.getModelId());
        String shareholderPropName = ResManager.loadKDString("投资单位","InvRelationSearchPlugin_101",
                "fi-bcm-formplugin",new Object[0]);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位","InvRelationSearchPlugin_102",
                "fi-bcm-formplugin",new Object[0]);
        InvValidateHelper<DynamicObject> validate = new InvValidateHelper<>(validator)
                // 验证股东，被投资公司的非空、可引用、独立法人
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, shareholder, "shareholder", shareholderPropName))
                .add(() -> validator.nonEmptyAndUndeletedDependentSource("bcm_invrelation", rowPkKey, investedCompany, "investeecompany", investedCompanyPropName))
                .add(() -> validator.independentOrg(shareholderNumber, shareholderPropName))
                .add(() -> validator.independentOrg(investedCompanyNumber, investedCompanyPropName))
                // 股东，被投资公司的组合唯一性校验
                .add(() -> validator.uniqueCombo(relaType, new String[]{shareholderNumber, investedCompanyNumber}));

        // Only the first three types check confirm plus minority ratio together; the other types
        // check the minority ratio alone.
        if (i < 3) {
            String confirmScale = "confirmscale" + type;
            // 确认持股比例,少数持股比例之和
            return validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("确认持股比例+少数持股比例","InvRelationSearchPlugin_108"
                    ,"fi-bcm-formplugin", new Object[0]), new String[]{confirmScale, minConfirmScale}));
        }
        // 少数持股比例
        return validate.add(() -> validator.stockRadioSumLessThen100(ResManager.loadKDString("持股比例","InvRelationSearchPlugin_109"
                ,"fi-bcm-formplugin", new Object[0]), new String[]{minConfirmScale}));
    }


    /**
     * No messages shows nothing. One message shows as a tip, and several are joined with line
     * breaks in a confirm box, where the breaks render.
     */
    private void showValidateMsg(IFormView view, List<String> result) {
        if (result.isEmpty()) {
            return;
        }
        if (result.size() == 1) {
            view.showTipNotification(result.get(0));
        } else {
            // 使用确认框显示弹框消息，换行符会换行
            view.showConfirm(ResManager.loadKDString("校验不通过。","InvRelationSearchPlugin_110"
                    ,"fi-bcm-formplugin", new Object[0]), String.join("\n", result), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }


}
