package kd.fi.bcm.formplugin.invest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    /**
     * 构建合并结构数据
     *
     * @param hookFunction
     * @param renderDataCompute
     * @return Pair<Collection < DynamicObject>, Set<String>> 返回过滤期间外的组织数据
     */
    public Pair<Collection<DynamicObject>, Set<String>> buildMergeStructInfoDys(HookFunction hookFunction, Function<BuildResultCtx, Collection<DynamicObject>> renderDataCompute) {
        IPageCache pageCache = this.getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        // With no selected node, or when checkValue fails, the check-error tip runs and an empty
        // result is returned. selectedOrgId is computed before this check and is not used on that
        // path.
        if (StringUtil.isEmptyString(selectedNodeId) || !this.checkValue()) {
            hookFunction.getCheckErrorTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        IDataModel dataModel = this.getModel();
        DynamicObject model = (DynamicObject) dataModel.getValue("model");
        DynamicObject year = (DynamicObject) dataModel.getValue("year");
        DynamicObject scenario = (DynamicObject) dataModel.getValue("scenario");
        DynamicObject period = (DynamicObject) dataModel.getValue("period");
        long periodId = period.getLong("id");
        // 期间的第一天和最后一天
        String modelId = pageCache.get("KEY_MODEL_ID");
        String yearNum = year.getString("number");
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // If the period has no first or last day, an empty result is returned without any tip.
        if (firstDate == null || lastDate == null) {
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        // 合并控制根节点
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(selectedOrgId, "bcm_entitymembertree");
        String selectStr = "currency.name,id, name, number, bizchangerds.changetype, bizchangerds.bizeffdate,"
            + "bizchangerds.bizexpdate, currencychangerds.currencyrds, currencychangerds.currencyeffdate, "
            + "currencychangerds.currencyexpdate,longnumber,level,parent";
        // 所有子节点
        QFBuilder qf = new QFBuilder("isexchangerate", "=", false);
        if (this.getModel().getValue("cslscheme") != null) {
            qf.add("cslscheme", "=", ((DynamicObject) dataModel.getValue("cslscheme")).getLong("id"));
        }
        // Members with status "A" are excluded. The consolidation scheme filter is only added when
        // a scheme is chosen.
        qf.add("status", "!=", "A");
        hookFunction.getAllChildFun().accept(qf, parent);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
            selectStr, qf.toArray(), "longnumber,level");
        // When no child orgs match, the null-org tip runs and the render function is never called.
        if (orgs.length == 0) {
            hookFunction.getNullOrgTipFun().run();
            return Pair.onePair(Collections.emptyList(), Collections.emptySet());
        }
        List<DynamicObject> allorgs = Arrays.stream(orgs).collect(Collectors.toList());
        List<String> orgnumbers = allorgs.stream().map(o -> o.getString("number")).collect(Collectors.toList());
        Map<String, String> orgNameByFYAndPeriod =
            EntityVersioningUtil.getOrgNameByFYAndPeriod(model.getString("number"),
                orgnumbers,
                year.getString("number"),
                period.getString("number"),
                scenario.getLong("id")); // 组织对应版本的名称映射关系
        String parentNumber = parent.getString("number");
        List<String> orgnumblst = Arrays.stream(orgs).map(t -> t.getString("number")).collect(Collectors.toList());
        String selectField = "orgpnumber, orgnumber,orgname,orgchangetype,currency, ismerge, mergemethod, userdefined1, userdefined2, userdefined3";
        QFilter dqf = getDimFilter(false);
        QFilter sqf = new QFilter("orgpnumber", "=", parentNumber);
        // The hook may return null. In that case only structure rows whose parent is the selected
        // node are loaded.
        QFilter orQf = hookFunction.getIncludeChildStructInfoFun().apply(parentNumber, orgnumblst);
        if (Objects.nonNull(orQf)) {
            sqf.or(orQf);
        }
        // The dimension filter is added after the optional OR has been joined to sqf.
        sqf.and(dqf);
        // 查询到的数据，可能具有和当前组织不匹配的组织编码
        DynamicObject[] msis = BusinessDataServiceHelper.load("bcm_mergestructinfo",
            selectField,
            sqf.toArray());
        // Key is "parentNumber|orgNumber". If two structure rows share a key, the first one loaded
        // is kept.
        Map<String, DynamicObject> mcMap = Arrays.stream(msis)
            .collect(Collectors.toMap(m -> m.getString("orgpnumber") + "|" + m.getString("orgnumber"),
                t -> t,
                (t, o) -> t));
        // This uses "_" instead of the "|" used for mcMap. It must match the parent.number + "_" +
        // number key built for allorgs just below.
        Set<String> orgSettings = Arrays.stream(msis)
            .map(m -> m.getString("orgpnumber") + "_" + m.getString("orgnumber"))
            .collect(Collectors.toSet());
        // 已维护合并结构信息的组织
        Set<DynamicObject> orgDySettings = allorgs.stream()
            .filter(dy -> orgSettings.contains(dy.getString("parent.number") + "_" + dy.getString("number")))
            .collect(Collectors.toSet());
        // 按合并结构版本过滤组织
        FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), scenario.getLong("id"), yearNum, periodId);
        param.setCheckStructInfo(false);
        // versionedLongNumbers is read from allorgs right after this call. An org that has merge
        // structure settings but whose longnumber is missing from that list is treated as out of
        // the period.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, allorgs);
        // 过滤后仍在期间内的组织长编码
        List<String> versionedLongNumbers = allorgs.stream().map(dy -> dy.getString("longnumber")).collect(Collectors.toList());
        // 当前期间和版本已经过期的orgnumber
        Set<String> outTimeOrgNumbers = new HashSet<>(16);
        // The second sort is stable, so the list ends up ordered by level and, within one level,
        // by longnumber. Level is read as a string here, so the comparison is by text. Because
        // sorted consumes every element, the peek adds the number of every org that passes the
        // filter to outTimeOrgNumbers.
        List<DynamicObject> outTimeOrgs = orgDySettings.stream()
            .filter(dy -> !versionedLongNumbers.contains(dy.getString("longnumber")))
            .peek(dy -> outTimeOrgNumbers.add(dy.getString("number")))
            .sorted(Comparator.comparing(dy -> dy.getString("longnumber")))
            .sorted(Comparator.comparing(dy -> dy.getString("level")))
            .collect(Collectors.toList());
        // Out-of-period orgs that have settings are added back so they are still rendered. Their
        // numbers go back to the caller through outTimeOrgNumbers.
        allorgs.addAll(outTimeOrgs);
        // 去掉上级无权限的组织
        Set<Long> parentOrgIds = allorgs.stream().map(orgDy -> orgDy.getLong("parent.id")).collect(Collectors.toSet());
        Set<Long> noPermOrgNodes = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId))
          .matchNoPermMembers(MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity"), "bcm_entitymembertree", parentOrgIds);
        // This runs after the out-of-period orgs are added back, so they are also dropped when
        // their parent has no permission. Their numbers stay in outTimeOrgNumbers even so.
        allorgs.removeIf(orgDy -> noPermOrgNodes.contains(orgDy.getLong("parent.id")));
        BuildResultCtx buildResultCtx = new BuildResultCtx();
        buildResultCtx.setModel(model).setYear(year).setScenario(scenario).setPeriod(period).setFirstDate(firstDate)
            .setLastDate(lastDate).setParent(parent).setAllOrgs(allorgs).setOrgNameByFYAndPeriod(orgNameByFYAndPeriod)
            .setMcMap(mcMap);
        // The render function builds the result rows. The second element of the pair holds only
        // the out-of-period org numbers.
        Collection<DynamicObject> results = renderDataCompute.apply(buildResultCtx);
        return Pair.onePair(results, outTimeOrgNumbers);
    }

    private void exportAndLog(DynamicObject[] results, String entityName, String permEntityNum, String permItemId) {
        try {
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            String url = ExportUtil.export(results, routeAppId, entityName);
            if (StringUtils.isNotEmpty(url)) {
                this.downloadFile(url, permEntityNum, permItemId);
                consumerF7(this::_lambda$exportAndLog$82);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("业务规则导出失败，错误信息：%s。", "InvRelationSearchPlugin_17", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
            consumerF7(this::_lambda$exportAndLog$83);
        }
    }

    /**
     * 打开临时计算方案配置页面
     *
     * @param itemKey
     */
    private void openEffectTempConfig(String itemKey) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // For a key such as "btn_linktemp100", the suffix is "100" and the grid is
        // "entryentity100". A key without "btn_linktemp" has no second element, so btnSplit[1]
        // throws.
        String[] btnSplit = itemKey.split("btn_linktemp");
        String key = btnSplit[1];
        EntryGrid eg = this.getControl("entryentity" + key);
        int[] selectRows = eg.getSelectRows();
        // The empty-selection check runs before the dimension check, so an empty selection only
        // shows a tip.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请至少选择一行股比记录。", "InvRelationSearchPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(
                ResManager.loadKDString("“体系”、“情景”、“财年”、“期间”不能都为空。",
                    "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
        Pair<String, InvRelationTypeConstant.CatalogEnum> changeTypePair = this.getChangeType(key, eg, selectRows);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrlt_effect_temp");
        showParameter.setCustomParam("model", this.getModelId());
        // The link template ids are only pre-filled when exactly one row is selected. The row
        // index is used to read the grid's entry data.
        if (selectRows.length == 1) {
            DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
            if (dataEntities != null && dataEntities.length > 0) {
                DynamicObject dataEntity = dataEntities[selectRows[0]];
                String linkTempId = "linktempid" + key;
                String dataEntityString = dataEntity.getString(linkTempId);
                String linkTempNewId = "linktempnewid" + key;
                String dataEntityNewString = dataEntity.getString(linkTempNewId);
                showParameter.setCustomParam("selectedTemp", dataEntityString);
                showParameter.setCustomParam("selectedTempNew", dataEntityNewString);
            }
        }
        // This replaces the "model" value set above from getModelId with the id of the model
        // field.
        showParameter.setCustomParam("model", model.get("id"));
        showParameter.setCustomParam("scenario", scenario.get("id"));
        showParameter.setCustomParam("year", year.get("id"));
        showParameter.setCustomParam("period", period.get("id"));
        showParameter.setCustomParam("bcm_invrelatype", changeTypePair.p1);
        showParameter.setCustomParam("categorized", changeTypePair.p2.getCode());
        // The selected rows and the grid suffix are kept in the page cache so the close callback
        // can apply the chosen template to the same rows.
        this.getPageCache().put("linkTempSelectRows", toByteSerialized(selectRows));
        this.getPageCache().put("linkTempSelectKey", key);
        // The callback action id is the form id "bcm_invrlt_effect_temp".
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取投资对配置的变更类型
     *
     * @param suffix 投资对catalog,100 -> 自定义
     * @param eg
     * @param selectRows
     * @return
     */
    private Pair<String, InvRelationTypeConstant.CatalogEnum> getChangeType(String suffix, EntryGrid eg , int[] selectRows) {
        // Any suffix other than "100" is returned unchanged as the relation type, with the
        // relation catalog.
        if (!"100".equals(suffix)) {
            return Pair.onePair(suffix, InvRelationTypeConstant.CatalogEnum.relation);
        }
        // 自定义(投资对变更类型)
        DynamicObject[] dataEntities = eg.getEntryData().getDataEntitys();
        Set<String> changeTypeNumber = new HashSet<>(16);
        // Every selected row must have a change type. The error reports the row 1-based, so index
        // 0 shows as row 1.
        for (int i : selectRows) {
            String typeNumber = dataEntities[i].getString("changetype.number");
            if (null == typeNumber) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，请重新选择变更类型。", "InvRelationSearchPlugin_118",
                    "fi-bcm-formplugin", new Object[0]), (i + 1)));
            }
            changeTypeNumber.add(typeNumber);
        }
        // All selected rows must share one change type. An empty selection also ends here, because
        // the set size is 0.
        if(changeTypeNumber.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("所选投资对变更类型不一致，请重新选择。", "InvRelationSearchPlugin_100",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(changeTypeNumber.iterator().next(), InvRelationTypeConstant.CatalogEnum.change_type);
    }

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        this.openPage(showParameter, this.getView());
    }

    private void openPage(FormShowParameter showParameter, IFormView view) {
        showParameter.setCustomParam("modelId", this.getModelId());
        // A missing scenario, year or period is passed as 0L rather than null.
        showParameter.setCustomParam("scenario", Optional.ofNullable(this.getModel().getValue("scenario"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("yearId", Optional.ofNullable(this.getModel().getValue("year"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("periodId", Optional.ofNullable(this.getModel().getValue("period"))
            .map(DynamicObject.class::cast)
            .map((dy) -> {
                return dy.getLong("id");
            })
            .orElseGet(() -> {
                return 0L;
            }));
        showParameter.setCustomParam("orgId", this.getPageCache().get("nodeSelected"));
        // The page id combines the view page id, the model id and the form id. Opening the same
        // form for the same model from this view therefore reuses the same page id.
        showParameter.setPageId(this.getView().getPageId() + this.getModelId() + showParameter.getFormId());
        showParameter.setHasRight(true);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        view.showForm(showParameter);
        // The actions queued on the target view are sent through this view.
        this.getView().sendFormAction(view);
    }

    private void addRow(String itemKey) {
        // For example, "addentry100" adds a row to "entryentity100".
        this.getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
    }

    private void checkDim() {
        Object model = this.getModel().getValue("model");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        if (model == null || scenario == null || year == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("“体系”、“情景”、“财年”、“期间”不能都为空。",
                "InvRelationSearchPlugin_21",
                "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void saveData(InvRelationLogService logService) {
        TXHandle tx = TX.required();
        Throwable error = null;
        try {
            // On any failure, the failure log is written, the transaction is marked for rollback
            // and the error is rethrown. The success log and notification are issued before the
            // transaction is closed.
            try {
                this.handleCustomEntry(logService);
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                    new OPDescMultiLangEnumBridge("保存成功。", "InvRelationSearchPlugin_22",
                        "fi-bcm-formplugin"));
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22",
                                "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable ex) {
                this.writeMultiLangLog(OpItemEnum.SAVE.getOpMultiLangEnumBridge(),
                    new OPDescMultiLangEnumBridge("保存失败。", "InvRelationSearchPlugin_125",
                        "fi-bcm-formplugin"));
                tx.markRollback();
                throw ex;
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // If closing fails after an earlier error, the close error is attached to that error
            // as suppressed, so the first error is the one thrown.
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        error.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }

        }
        // This is only reached when saving and closing both succeeded, so a failed save leaves the
        // data marked as changed.
        this.setDataChanged(false);
    }

    /**
     * 保存控制组织的归属信息
     */
    private void saveMergeDataSet() {
        // 组织归属
        String model = this.getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Nothing is saved without scenario, year and period. The "changedOrgMerge" cache entry is
        // also kept in that case.
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = this.cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            // Cache keys are parsed as org ids. A key that is not numeric makes Long.valueOf
            // throw.
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap((t) -> {
                return Long.valueOf(t.getKey());
            }, Map.Entry::getValue));
            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()), map);
            // The cached merge data set for the same model, scenario, year and period is reset
            // right after the save.
            MergeControlHelper.resetMergeDataSetCache(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()), LongUtil.toLong(period.getPkValue()));
        }

        // This is cleared even when there were no changed entries.
        this.getPageCache().remove("changedOrgMerge");
    }

    /**
     * 保存所选节点下变动的合并结构信息
     */
    private void saveMergeStructInfo() {
        if (this.checkValue()) {
            IPageCache pageCache = this.getPageCache();
            String selectedNodeId = pageCache.get("nodeSelected");
            if (!StringUtil.isEmptyString(selectedNodeId) && this.checkValue()) {
                long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
                long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
                long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
                long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                Long orgId = LongUtil.toLong(selectedNodeId);
                IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
                String parentNumber = selectedNode.getNumber();
                // 当前的id加上所有直接父节点都要计算
                Set<Long> parentIdsTotal = new HashSet<>(16);
                // Calc status is only updated when the structure changed. The ids then cover the
                // selected org and every parent from getOrgParents.
                Pair<Boolean, List<DynamicObject>> booleanListPair = isMergeStructChanged(selectedNodeId);
                if (booleanListPair.p1) {
                    // 节点本身和所有的父都需要重新计算
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                    DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), true);
                    Collection<Long>  parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                    parentIds.add(orgId);
                    parentIdsTotal.addAll(parentIds);
                }
                List<DynamicObject> list = booleanListPair.p2;
                // The delete and the save run in one transaction, so a failed save leaves the old
                // rows for this parent in place.
                PlatUtil.executeWithTX((tx) -> {
                    QFilter qcf = this.getDimFilter(false);
                    qcf.and("orgpnumber", "=", parentNumber);
                    // 先删除当前父节点下已有的合并结构信息
                    DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());
                    if (!list.isEmpty()) {
                        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                        // The setting cache is only cleared when new rows were saved.
                        InvestServiceHelper.clearMergeStructInfoSettingCache(this.getModelId(), scenarioId, fyId, periodId); // 需要删除缓存
                    }
                    if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                        MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, fyId, periodId, parentIdsTotal);
                    }
                });
            }
        }
    }
}
