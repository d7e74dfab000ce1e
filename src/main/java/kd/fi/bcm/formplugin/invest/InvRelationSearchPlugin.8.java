package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 股权-持股关系表
 *
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {


    /**
     * 从其他期间复制数据，并记录复制日志
     */
    private void handleCopyAllData(Map<String, Object> returnData) {
        if (returnData == null) {
            return;
        }
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Needs a tree node to be selected: Long.valueOf throws NumberFormatException when
        // "nodeSelected" is absent.
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
        DynamicObject selectedNode = BusinessDataServiceHelper.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree", "name, number, longnumber");
        Long mode = getModelId();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");

        InvRelationLogContext logContext = new InvRelationLogContext(
                mode,
                scenario.getLong("id"),
                year.getLong("id"),
                period.getLong("id"),
                MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        // The COPY log is built and saved before periodCopy runs, so it is written whatever the
        // copy's outcome.
        InvRelationLogService invRelationLogService =
                InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);

        //复制数据
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode,
                scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
        String exMsg = (String) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        // Outcomes: no header and no exMsg means success. No header but an exMsg gives a tip and a
        // failed status. A header always gives a confirm dialog and a failed status.
        if (StringUtils.isBlank(header) && StringUtils.isBlank(exMsg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "InvRelationSearchPlugin_28", "fi-bcm-formplugin", new Object[0]));
            logStatus = getOperationStstusSuccess();
        } else if (StringUtils.isBlank(header) && !StringUtils.isBlank(exMsg)) {
            this.getView().showTipNotification(exMsg);
            logStatus = getOperationStstusFail();
        } else {
            // The exception text is appended on a new line after the detail, so the dialog shows
            // both.
            if (!StringUtils.isBlank(exMsg)) {
                StringJoiner sj = new StringJoiner("\n");
                sj.add(detail).add(exMsg);
                detail = sj.toString();
            }
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = getOperationStstusFail();
        }
        //写日志
        writeMultiLangLog(
                new OpNameMultiLangEnumBridge(
                        "从其他期间复制",
                        "InvRelationSearchPlugin_37",
                        "fi-bcm-formplugin",
                        "Copy from other"),
                new OPDescMultiLangEnumBridge(
                        "[%1$s]从%2$s,%3$s%4$s复制到%5$s%6$s,%7$s",
                        "InvRelationSearchPlugin_128",
                        "fi-bcm-formplugin",
                        new String[]{
                                selectedNode.getString("number"),
                                InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(),
                                MemberReader.findFyMemberById(
                                        Long.valueOf(getModelId()),
                                        (Long) returnData.get("yearId"))
                                        .getNumber(),
                                MemberReader.findPeriodMemberById(
                                        Long.valueOf(getModelId()),
                                        (Long) returnData.get("periodId"))
                                        .getNumber(),
                                year.getString("number"),
                                period.getString("number"),
                                logStatus
                        }));

        // The list is rebuilt after every outcome, including failures.
        rebuildList();
    }


    /**
     * 回填缓存中的修改数据
     */
    private void refillChangeValue() {
        String json = this.getPageCache().get("valueCacheMap");
        String json2 = this.getPageCache().get("usedInvRuleCacheMap");
        String json3 = this.getPageCache().get("confirmedCacheMap");
        String json5 = this.getPageCache().get("minValueCacheMap");

        Map<Long, BigDecimal> valueMap = null;
        Map<Long, BigDecimal> minValueMap = null;

        Map<Long, Boolean> usedInvRuleMap = null;
        Map<Long, Boolean> confirmedMap = null;
        if (json != null) {
            valueMap = (Map<Long, BigDecimal>) deSerializedBytes(json);
        }

        if (json2 != null) {
            usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(json2);
        }
        if (json3 != null) {
            confirmedMap = (Map<Long, Boolean>) deSerializedBytes(json3);
        }
        if (json5 != null) {
            minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(json5);
        }
        // With no cache at all, nothing is written and no entry view is refreshed.
        if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null) {
            return;
        }
        // Each cache is applied only when present. Entries whose relation no longer appears in the
        // reloaded rows are skipped.
        if (valueMap != null) {
            resetBigDecimal(valueMap);
        }
        if (minValueMap != null) {
            resetMinBigDecimal(minValueMap);
        }
        if (usedInvRuleMap != null) {
            resetButton(usedInvRuleMap, "isusedinvrule2");
        }
        if (confirmedMap != null) {
            resetButton(confirmedMap, "isconfirmed2");
        }

        // All eight entries are refreshed because the reset methods write into entryentity1, 2 and
        // 3 through the model.
        this.getView().updateView("entryentity1");
        this.getView().updateView("entryentity2");
        this.getView().updateView("entryentity3");
        this.getView().updateView("entryentity4");
        this.getView().updateView("entryentity5");
        this.getView().updateView("entryentity6");
        this.getView().updateView("entryentity7");
        this.getView().updateView("entryentity8");
    }


    /**
     * 还原最小控股比例
     *
     * @param minValueMap 缓存数据
     */
    private void resetMinBigDecimal(Map<Long, BigDecimal> minValueMap) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, BigDecimal>> it = minValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            DynamicObjectCollection entryEntity1 = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    // "seq" is 1-based but setValue takes a 0-based row index, so seq 3 writes row
                    // 2.
                    this.getModel().setValue("minconfirmscale2", value, index - 1);
                    // Removing each applied entry mutates the caller's map, so afterwards it holds
                    // only ids that matched no row. The break means only the first row with that
                    // relation id is updated.
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 还原控股比例
     * 先通过持股关系找到指定分录,再设置确认比例
     *
     * @param valueMap 缓存数据
     */
    private void resetBigDecimal(Map<Long, BigDecimal> valueMap) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, BigDecimal>> it = valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BigDecimal> en = it.next();
            Long id = en.getKey();
            BigDecimal value = en.getValue();
            // Both collections are re-read from the model for every cached entry, so each lookup
            // sees the values written for earlier entries.
            DynamicObjectCollection entryEntity1 = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity1");
            DynamicObjectCollection entryEntity3 = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity3");
            boolean flag = false;
            for (DynamicObject dy : entryEntity1) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation1");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (!invId.equals(id)) {
                    continue;
                }
                this.getModel().setValue("confirmscale1", value, index - 1);
                // Writing the confirmed scale always rewrites the minimum as its complement to
                // 100. A cached 60 gives 40.
                this.getModel().setValue("minconfirmscale1", BigDecimal.valueOf(100L).subtract(value), index - 1);
                it.remove();
                flag = true;
                break;
            }
            // entryentity3 is searched only when the id was not found in entryentity1, so an id
            // present in both updates entryentity1 alone.
            if (!flag) {
                for (DynamicObject dy : entryEntity3) {
                    DynamicObject inv = (DynamicObject) dy.get("invrelation3");
                    int index = (int) dy.get("seq");
                    Long invId = inv.getLong("id");
                    if (invId.equals(id)) {
                        this.getModel().setValue("confirmscale3", value, index - 1);
                        // Same complement rule as entryentity1: confirmscale3 of 75 gives
                        // minconfirmscale3 of 25.
                        this.getModel().setValue("minconfirmscale3", BigDecimal.valueOf(100L).subtract(value), index - 1);
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 还原按钮值
     *
     * @param valueMap 缓存数据
     * @param key      需要重置的按钮属性
     */
    private void resetButton(Map<Long, Boolean> valueMap, String key) {
        // 找到数据分录,设置模型值
        Iterator<Map.Entry<Long, Boolean>> it2 = valueMap.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, Boolean> en = it2.next();
            Long id = en.getKey();
            // Unboxing throws NullPointerException if a cached value is null.
            boolean usedInvRule = en.getValue();
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity2");
            for (DynamicObject dy : entryEntity) {
                DynamicObject inv = (DynamicObject) dy.get("invrelation2");
                int index = (int) dy.get("seq");
                Long invId = inv.getLong("id");
                if (invId.equals(id)) {
                    this.getModel().setValue(key, usedInvRule, index - 1);
                    // As in the other reset methods, matched entries are removed from the caller's
                    // map and only the first matching row is set.
                    it2.remove();
                    break;
                }
            }
        }
    }


    private boolean reCalInv(boolean isCalcStaticstock, boolean isCalcdynamicStock, int calcType, int calcRange) {
        return calculateShareRela(isCalcStaticstock, isCalcdynamicStock, calcType, calcRange, true);
    }

    private void refreshBillListByTabKey(String orgId) {
        QFilter qf = new QFilter("orgunit", "=",
                StringUtils.isNotEmpty(orgId) ? Long.valueOf(getEntityBaseMemberId(Long.valueOf(Long.parseLong(orgId)))) : orgId);
        qf.and("isdelete", "=", "0");
        refreshBillList(qf);
        // refreshBillList clears and reloads all entries from storage. The cached, unsaved edits
        // must therefore be reapplied afterwards, or they would be lost.
        refillChangeValue();
    }

    private void refreshTree(String modelid) {
        if (modelid != null) {
            buildLeftTree(Long.valueOf(modelid));
        } else {
            TreeView tree = this.getControl("tree_org");
            tree.deleteAllNodes();
            this.getPageCache().remove("delOrgMenberPerm");
        }
    }

    private void refreshBillList(QFilter qf) {
        //是否设置保存按钮可用性
        getView().setEnable(focusNodeWritePerm(), "btn_save");
        // Entries 1 to 25 and mergeentry are emptied first so reloaded rows do not pile up on the
        // previous ones.
        for (int i = 1; i <= 25; i++) {
            this.getModel().deleteEntryData("entryentity" + i);
        }
        this.getModel().deleteEntryData("mergeentry");
        DynamicObject[] collection = getInvData(qf);

        //将数据集中的名称替换为此期间名称、若查询不到则用名称替换
        changeNameByFyandPeriod(collection);
        genEntity(collection);
        loadMergeData();
        fillMergeStructInfo();
        refreshDynamicStockRadio();
        setCurrentSharecase();
        // Both dirty flags are cleared after loading, so the rebuild is not treated as a user
        // change.
        setDataChanged(false);
        getModel().setDataChanged(false);

    }

    /**
     * 显示当前的 方案
     */
    private void setCurrentSharecase() {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        String orgid = this.getPageCache().get("nodeSelected");
        if (Objects.isNull(scenario) || StringUtils.isBlank(orgid)) {
            return;
        }
        Map<Long, Long> orgToCaseMap = InvShareCaseSetHelper.findShareCaseByOrg(this.getModelId(), scenario.getLong("id"), Sets.newHashSet(LongUtil.toLong(orgid)));
        Long caseId = orgToCaseMap.get(LongUtil.toLong(orgid));
        DynamicObject shareCase = QueryServiceHelper.queryOne("bcm_invsharecase",
                "id,number,name",
                new QFilter[]{new QFilter("id", "=", caseId)});
        // When no case is found for the org, the label keeps its previous text.
        if (Objects.nonNull(shareCase)) {

            List<Control> advconsummarypanelap = ((Container) this.getControl("advconsummarypanelap8")).getItems();
            // Assumes the first item in advconsummarypanelap8 is a Label, otherwise the cast
            // fails.
            Label sharecaseLabel = (Label) advconsummarypanelap.get(0);
            String labalText = String.format(ResManager.loadKDString("当前方案：%s", "InvRelationSearchPlugin_116", "fi-bcm-formplugin", new Object[0]), shareCase.getString("number") + " " + shareCase.getString("name"));
            sharecaseLabel.setText(labalText);
        }
    }


    /**
     * 获取需要显示的持股比例
     *
     * @param status 状态，"-1" 表示不按状态过滤
     * @return 持股比例数据
     */
    private DynamicObjectCollection queryDynamicStockRadio(String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Long selectedOrgId = selectedOrgBaseId();
        if (Objects.isNull(selectedOrgId)) {
            return result;
        }
        IDataModel dataModel = getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        if (Objects.nonNull(model) && Objects.nonNull(year) && Objects.nonNull(scenario) && Objects.nonNull(period)) {
            long yearId = year.getLong("id");
            long scenarioId = scenario.getLong("id");
            long periodId = period.getLong("id");
            // "-1" loads every status by passing an empty status list. Any other value filters on
            // that single status.
            if ("-1".equals(status)) {
                return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Collections.emptyList(), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
            }
            return InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList(status), selectedOrgId, InvDynamicStockRatioConstant.getSelectFields());
        }
        return result;
    }

    private Long selectedOrgBaseId() {
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        // Returns null when no node is selected or checkValue fails. queryDynamicStockRadio then
        // yields an empty collection.
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return null;
        }
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // Stock ratio rows are keyed by the base member, not the selected tree node id.
        selectedOrgId = getEntityBaseMemberId(selectedOrgId);
        return selectedOrgId;
    }

    /**
     * 渲染持股比例
     */
    private void refreshDynamicStockRadio() {
        this.getModel().deleteEntryData("entryentity100");
        // 查询状态为 0 的持股比例数据
        DynamicObjectCollection doc = queryDynamicStockRadio("0");
        // 新模板数据
        Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(doc);
        // 有序
        doc.sort(Comparator.comparing(e -> e.getInt("seqnum")));
        if (!doc.isEmpty()) {
            // Values are set inside beginInit/endInit so the batch fill is treated as initial
            // loading. All rows are created up front in one call.
            this.getModel().beginInit();
            int row = 0;
            this.getModel().batchCreateNewEntryRow("entryentity100", doc.size());
            getView().setVisible(DebugServiceHelper.isDebugInvElim(), "investcase100");
            for (DynamicObject dynaObj : doc) {
                // A zero sharecase id marks a manually entered row. Only such rows keep investor,
                // investee and change type editable.
                boolean isMannal = dynaObj.getLong("sharecase.id") == 0;
                this.getModel().setValue("stockradioid", dynaObj.getLong("id"), row);
                this.getModel().setValue("shareholder100", dynaObj.getLong("shareholder.id"), row);
                this.getModel().setValue("investeecompany100", dynaObj.getLong("investeecompany.id"), row);
                this.getModel().setValue("changetype", dynaObj.getLong("invchangetype.id"), row);
                this.getView().setEnable(isMannal, row, "shareholder100", "investeecompany100", "changetype");
                this.getModel().setValue("openscale", dynaObj.getBigDecimal("openscale"), row);
                this.getModel().setValue("changescale", dynaObj.getBigDecimal("changescale"), row);
                this.getModel().setValue("sharescale", dynaObj.getBigDecimal("sharescale"), row);
                this.getModel().setValue("confirmopenscale", dynaObj.getBigDecimal("confirmopenscale"), row);
                this.getModel().setValue("confirmchangescale", dynaObj.getBigDecimal("confirmchangescale"), row);
                this.getModel().setValue("confirmsharescale", dynaObj.getBigDecimal("confirmsharescale"), row);
                this.getModel().setValue("dynmodifier", dynaObj.getLong("modifierid.id"), row);
                this.getModel().setValue("dynmodifytime", dynaObj.getDate("modifytime"), row);
                this.getModel().setValue("investcase100", dynaObj.get("sharecase"));
                // 返回的是模板数据
                Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(dynaObj, temId2Dy, this::findTempByNumberAndGroupId);
                // The row counter changes each loop, so an effectively final copy is captured by
                // the lambdas.
                int currentRow = row;
                InvRelationSearchHelper.buildShowTxtAndConfig((Collection) pair.p1, (showTxt, config, configNumber) -> {
                    _lambda$refreshDynamicStockRadio$99(currentRow, (String) showTxt, (String) config, (String) configNumber);
                });
                InvRelationSearchHelper.buildShowTxtAndConfigNew((Collection) pair.p2, (showTxt, config, configNumber) -> {
                    _lambda$refreshDynamicStockRadio$100(currentRow, (String) showTxt, (String) config, (String) configNumber);
                });
                row++;
            }
            this.getModel().endInit();
        }
        this.getView().updateView("entryentity100");
    }


    /**
     * 手工录入的持股比例行才允许编辑投资方、被投资方和变动类型
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if ("entryentity100".equals(((EntryGrid) e.getSource()).getEntryKey())) {
            for (RowDataEntity row : e.getRows()) {
                DynamicObject dynaObj = row.getDataEntity();
                // Applies the same manual-row rule as refreshDynamicStockRadio, read from
                // investcase100, each time the grid binds rows.
                boolean isMannal = dynaObj.getLong("investcase100.id") == 0;
                this.getView().setEnable(isMannal, row.getRowIndex(), "shareholder100", "investeecompany100", "changetype");
            }
        }
    }

    /**
     * 将数据集中的名称替换为此期间的名称、若查询不到则用名称替换
     *
     * @param collection 持股关系数据
     */
    private void changeNameByFyandPeriod(DynamicObject[] collection) {
        // Early returns leave all names unchanged.
        if (collection.length == 0) {
            return;
        }
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");//年
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");//期间

        if (year == null || period == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        Arrays.stream(collection).forEach(e -> {
            DynamicObject shareholder = (DynamicObject) e.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) e.get("investeecompany");
            // Rows missing either side are skipped here and are never renamed below.
            if (null != shareholder && null != investeecompany) {
                numbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                numbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
            }
        });
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        if (StringUtils.isEmpty(selectedNodeId)) {
            return;
        }
        DynamicObject unitOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber, storagetype, copyfrom.storagetype");

        QFBuilder qf = new QFBuilder();
        //筛选出组织Number
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", Long.valueOf(getModelId())));
        // Keeps only members under the selected node: longnumber must start with the node's
        // longnumber followed by "!". For "A!B" this matches "A!B!C" but not "A!B" itself.
        qf.add("longnumber", "like", unitOrg.getString("longnumber") + "!%");

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent",
                qf.toArray());
        //拿到所有的id ， 有些可能不存在这期间
        Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());


        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
        FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), scenarioId, yearNum, period.getLong("id"));
        //按合并结构过滤组织
        EntityVersioningUtil.filterOrgsByMergeStruct(param, dynamicObjects);

        //筛选此期间存在的
        Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //算出不存在的id
        Sets.SetView<Long> diseffids = Sets.difference(ids, effids);

        String modelNumber = MemberReader.findModelNumberById(this.getModelIdCache());
        //拿到不同期间名称
        Map<String, String> orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, numbers,
                year.getString("number"), period.getString("number"), scenarioId);
        Arrays.stream(collection).forEach(coll -> {
            DynamicObject shareholder = (DynamicObject) coll.get("shareholder");
            DynamicObject investeecompany = (DynamicObject) coll.get("investeecompany");
            if (null != shareholder && null != investeecompany) {
                String shareholdernumber = shareholder.getString("number");
                String investeecompanynumber = investeecompany.getString("number");
                String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                // The fallback reads the stored name before it is overwritten at the end of this
                // loop.
                if (StringUtils.isBlank(shareholderName)) {
                    shareholderName = coll.getString("shareholder.name");
                }
                //如果被投企业名称不存在 或者 在此期间不存在该id
                if (StringUtils.isBlank(investeecompanyName) || diseffids.contains(investeecompany.getLong("id"))) {
                    investeecompanyName = coll.getString("investeecompany.name");
                }
                shareholder.set("name", shareholderName);
                investeecompany.set("name", investeecompanyName);
            }
        });
    }

}
