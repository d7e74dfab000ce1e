/*
 * Form plugin that edits the rows of an adjustment continuation parameter grid. Each row has three
 * scope settings: scenarios, the "noeffectorg" entity scope and effective periods. The full
 * setting for a row is kept as a serialized ContinueParamScopeData in the hidden "rowmodelcache"
 * field, and the three text fields only show a readable rendering of it. After binding, the stored
 * subentries are read into these row objects. Clicking a text field opens a modal picker whose
 * result comes back through closedCallBack and updates both the cache and the text. Before a save,
 * each cached object is written back into the "subscope", "scenarios" and "effective" subentries.
 */
package kd.fi.bcm.formplugin.adjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.adjust.model.param.ContinueParamScopeData;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 调整数延续参数设置
 */
public class AdjustContinueParamSetPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the entry grid whose rows this plugin fills and saves.
     */
    public static final String ctl_entryentity = "execorgset";
    /**
     * The three text field keys below are used for click dispatch and as prefixes of
     * close-callback action ids. None of them contains "_", so the row index appended after "_"
     * can be split off safely.
     */
    public static final String SCENARIOSET = "scenarioset";
    public static final String APPLYENTITY = "noeffectorg";
    public static final String EFFECTIVESET = "effectiveset";

    @Override
    public void initialize() {
        super.initialize();
        // Both single-member F7 keys are mapped to the "entity" dimension in the page cache below;
        // "merge" uses NOLEAF and "effectorg" uses CUSTOM.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(Collections.singletonList("merge"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("effectorg"), SingleF7TypeEnum.CUSTOM, map);

        Map<String, String> key2dim = new HashMap<>(1);
        key2dim.put("merge", "entity");
        key2dim.put("effectorg", "entity");

        // The mapping is byte-serialized into the page cache under "f7Key2Dim" before
        // initSingleMemberF7 runs.
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));

        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the three display fields makes their clicks reach click(), which opens the
        // matching picker.
        addClickListeners(SCENARIOSET, APPLYENTITY, EFFECTIVESET);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds every row's cached scope object from the persisted subentries each time data is
        // bound.
        fillBackContinueParamScopeData();
    }

    /**
     * 延续数参数范围回填
     */
    void fillBackContinueParamScopeData() {
        DynamicObjectCollection dc = getModel().getDataEntity(true).getDynamicObjectCollection(ctl_entryentity);
        dc.forEach(entry -> {
            ContinueParamScopeData rowData = new ContinueParamScopeData();
            // Grid rows are addressed by 0-based index, so the 1-based "seq" is shifted; seq 3
            // maps to row 2. This relies on seq matching the grid position.
            int row = entry.getInt("seq") - 1;

            DynamicObjectCollection subscope = entry.getDynamicObjectCollection("subscope");
            if (!subscope.isEmpty()) {
                // Each subscope line adds one entity member with its range and exception code. The
                // resulting scope both fills the display text via toPlantString(true) and becomes
                // the row's NoEffectOrg.
                Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Entity");
                DimensionVersionScope dstScope = new DimensionVersionScope(getModelId(), entityDimension.getId());
                subscope.forEach(sub -> dstScope.addSelectMemberRange(sub.getLong("member"), sub.getInt("range"), ExceptEnum.getExcepByCode(sub.getString("except"))));
                getModel().setValue(APPLYENTITY, dstScope.toPlantString(true), row);
                rowData.setNoEffectOrg(dstScope);
            }

            DynamicObjectCollection scenarios = entry.getDynamicObjectCollection("scenarios");
            if (!scenarios.isEmpty()) {
                // Same rebuild for scenarios, reading the member id through "scenariomeb.id" and
                // the range and exception from "scenarioscope" and "isexcept".
                Dimension sceneDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Scenario");
                DimensionVersionScope dstScope = new DimensionVersionScope(getModelId(), sceneDimension.getId());
                scenarios.forEach(sub -> dstScope.addSelectMemberRange(sub.getLong("scenariomeb.id"), sub.getInt("scenarioscope"), ExceptEnum.getExcepByCode(sub.getString("isexcept"))));
                getModel().setValue(SCENARIOSET, dstScope.toPlantString(true), row);
                rowData.setScenarioSet(dstScope);
            }

            DynamicObjectCollection effective = entry.getDynamicObjectCollection("effective");
            if (!effective.isEmpty()) {
                // Save writes one line per period with the same seq, year, apply type and year
                // scope, so lines are grouped by seq and the shared fields are read from the first
                // line of each group. Example: lines (seq 0, period 11), (seq 0, period 12), (seq
                // 1, no period) give two params with period sets {11,12} and {}.
                Map<String, List<DynamicObject>> groupBySeq = effective.stream().collect(Collectors.groupingBy(p -> p.getString("seq")));
                groupBySeq.forEach((seq, effectiveperiod) -> {
                    ContinueParamScopeData.EffectivePeriodParam effectiveSet = new ContinueParamScopeData.EffectivePeriodParam();
                    effectiveSet.setSeq(seq);
                    effectiveSet.setEffectiveyear(effectiveperiod.get(0).getLong("effectiveyear.id"));
                    effectiveSet.setApplytype(effectiveperiod.get(0).getString("applytype"));
                    effectiveSet.setYearscope(effectiveperiod.get(0).getString("yearscope"));
                    // Lines saved without a period fail isvalidLong and are dropped, which leaves
                    // an empty period set for such a group.
                    effectiveSet.setEffectivePeriod(effectiveperiod.stream().filter(p -> LongUtil.isvalidLong(p.getLong("effectiveperiod.id"))).map(p -> p.getLong("effectiveperiod.id")).collect(Collectors.toSet()));
                    rowData.addEffectiveSet(effectiveSet);
                });
                getModel().setValue(EFFECTIVESET, rowData.getEffectiveSelectStr(getModelId()), row);
            }

            // Every row gets a cache entry, even when all three collections are empty, because an
            // empty ContinueParamScopeData is stored.
            setRowData(rowData, row);
        });

        // The setValue calls above change the model, so the changed flag is reset; without this,
        // just opening the form would look like unsaved edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change entry is read; its row index selects the cached object to update.
        Object newvalue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        // Only a blank value acts here: clearing a display field empties the matching part of the
        // cache. Non-blank text is ignored because pickers update the cache themselves in
        // closedCallBack.
        if (newvalue == null || StringUtils.isEmpty(newvalue.toString().trim())) {
            if (SCENARIOSET.equals(key)) {
                ContinueParamScopeData rowData = getRowData(row);
                rowData.setScenarioSet(null);
                setRowData(rowData, row);
            } else if (APPLYENTITY.equals(key)) {
                ContinueParamScopeData rowData = getRowData(row);
                rowData.setNoEffectOrg(null);
                setRowData(rowData, row);
            } else if (EFFECTIVESET.equals(key)) {
                ContinueParamScopeData rowData = getRowData(row);
                // The effective set is emptied in place rather than set to null, since other code
                // iterates getEffectiveSet() without a null check.
                rowData.getEffectiveSet().clear();
                setRowData(rowData, row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key tells which of the three registered fields was clicked.
        String key = ((Control) evt.getSource()).getKey();
        if (SCENARIOSET.equals(key)) {
            openScenarioSetF7();
        } else if (APPLYENTITY.equals(key)) {
            openApplyEntityF7();
        } else if (EFFECTIVESET.equals(key)) {
            openExpiredDateF7();
        }
    }

    private void openScenarioSetF7() {
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        // Uses the first selected grid row, so at least one row must be selected. The same index
        // is embedded in the callback id so the result returns to this row.
        ContinueParamScopeData rowData = getRowData(entryGrid.getSelectRows()[0]);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templatemutiscenceset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());

        // An existing scenario scope is passed to the picker as its "selecteditems",
        // byte-serialized from the select range list.
        if (rowData.getScenarioSet() != null) {
            formShowParameter.setCustomParam("selecteditems",
                    toByteSerialized(rowData.getScenarioSet().getSelectRangeList()));
        }
        // Action id example: "scenarioset_2" for grid row 2, decoded in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, SCENARIOSET + "_" + entryGrid.getSelectRows()[0]));
        this.getView().showForm(formShowParameter);
    }

    private void openApplyEntityF7() {
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        ContinueParamScopeData rowData = getRowData(entryGrid.getSelectRows()[0]);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_applyentity_f7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("model", getModelId());
        // Same as the scenario picker, but for the entity scope stored as NoEffectOrg.
        if (rowData.getNoEffectOrg() != null) {
            formShowParameter.setCustomParam("selecteditems",
                    toByteSerialized(rowData.getNoEffectOrg().getSelectRangeList()));
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, APPLYENTITY + "_" + entryGrid.getSelectRows()[0]));
        this.getView().showForm(formShowParameter);
    }

    private void openExpiredDateF7() {
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        ContinueParamScopeData rowData = getRowData(entryGrid.getSelectRows()[0]);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        // This picker alone gets a parent page id and a localized caption. The model id is passed
        // under "KEY_MODEL_ID".
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "AdjustContinueParamSetPlugin_1", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if (!CollectionUtil.isEmpty(rowData.getEffectiveSet())) {
            // Effective periods are sent as JSON text from getEffectiveSelectRange, not
            // byte-serialized like the other two pickers' selections.
            formShowParameter.setCustomParam("effective", JSON.toJSONString(rowData.getEffectiveSelectRange()));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, EFFECTIVESET + "_" + entryGrid.getSelectRows()[0]);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id prefix picks the branch, and the text after "_" is the row index the
        // picker was opened for.
        String key = e.getActionId();
        if (key.startsWith(SCENARIOSET)) {
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            // A null return leaves the row's cache and text untouched.
            if (Objects.nonNull(returnData)) {
                int row = Integer.parseInt(key.split("_")[1]);
                String name = (String) returnData.get("name");
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                ContinueParamScopeData rowData = getRowData(row);

                // An empty item list clears the scenario scope in both the cache and the display
                // field.
                if (CollectionUtil.isEmpty(items)) {
                    rowData.setScenarioSet(null);
                    getModel().setValue(SCENARIOSET, null, row);
                } else {
                    Dimension sceneDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Scenario");
                    DimensionVersionScope ds = new DimensionVersionScope(getModelId(), sceneDimension.getId());
                    for (Map<String, Object> item : items) {
                        // Scope is parsed through toString so numeric or string values both work.
                        // isexcept is concatenated with "", so a missing value reaches
                        // getExcepByCode as "null".
                        ds.addDimMemRange(LongUtil.toLong2(item.get("id")), Integer.parseInt(item.get("scope").toString()), ExceptEnum.getExcepByCode(item.get("isexcept") + ""));
                    }
                    rowData.setScenarioSet(ds);
                    // The display text is the name returned by the picker, whereas after binding
                    // it comes from toPlantString(true).
                    getModel().setValue(SCENARIOSET, name, row);
                }
                setRowData(rowData, row);
            }
        } else if (key.startsWith(APPLYENTITY)) {
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)) {
                int row = Integer.parseInt(key.split("_")[1]);
                String name = (String) returnData.get("name");
                ContinueParamScopeData rowData = getRowData(row);
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                // Mirrors the scenario branch, building an Entity-dimension scope for NoEffectOrg.
                if (CollectionUtil.isEmpty(items)) {
                    rowData.setNoEffectOrg(null);
                    getModel().setValue(APPLYENTITY, null, row);
                } else {
                    Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Entity");
                    DimensionVersionScope ds = new DimensionVersionScope(getModelId(), entityDimension.getId());
                    for (Map<String, Object> item : items) {
                        ds.addDimMemRange(LongUtil.toLong2(item.get("id")), Integer.parseInt(item.get("scope").toString()), ExceptEnum.getExcepByCode(item.get("isexcept") + ""));
                    }
                    rowData.setNoEffectOrg(ds);
                    getModel().setValue(APPLYENTITY, name, row);
                }
                setRowData(rowData, row);
            }
        } else if (key.startsWith(EFFECTIVESET)) {
            // Only the raw return value is null-checked here. It is a byte-serialized string
            // wrapping JSON whose "effective" key maps composite keys to period id sets.
            if (Objects.nonNull(e.getReturnData())) {
                int row = Integer.parseInt(key.split("_")[1]);
                ContinueParamScopeData rowData = getRowData(row);
                String data = (String) deSerializedBytes(String.valueOf(e.getReturnData()));
                JSONObject obj = JSON.parseObject(data);
                Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"),
                        new TypeReference<Map<String, Set<Long>>>() {
                        });
                // Existing periods are cleared first, so the picker result replaces the old
                // setting rather than merging with it.
                rowData.getEffectiveSet().clear();
                if (effective != null && !effective.isEmpty()) {
                    effective.forEach((spiltKey, periodIds) -> {
                        // Each key must have four "@"-separated parts: seq, year id, apply type,
                        // year scope. Example: "1@null@x@y" gives seq "1", a null year, apply type
                        // "x" and year scope "y".
                        String[] split = spiltKey.split("@");
                        ContinueParamScopeData.EffectivePeriodParam effectiveSet = new ContinueParamScopeData.EffectivePeriodParam();
                        effectiveSet.setSeq(split[0]);
                        effectiveSet.setEffectiveyear(split[1].equals("null") ? null : Long.valueOf(split[1]));
                        effectiveSet.setApplytype(split[2]);
                        effectiveSet.setYearscope(split[3]);
                        effectiveSet.setEffectivePeriod(periodIds);
                        rowData.addEffectiveSet(effectiveSet);
                    });
                    // The display text is regenerated from the rebuilt params for the current
                    // model.
                    getModel().setValue("effectiveset", rowData.getEffectiveSelectStr(getModelId()), row);
                } else {
                    // An empty or absent map only clears the text, since the cache was already
                    // emptied above.
                    getModel().setValue("effectiveset", null, row);
                }
                setRowData(rowData, row);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save operations copy the cached row objects into the persisted subentry
        // collections.
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection dc = getModel().getDataEntity(true).getDynamicObjectCollection(ctl_entryentity);
            dc.forEach(entry -> {
                int row = entry.getInt("seq") - 1;
                ContinueParamScopeData rowData = getRowData(row);
                DynamicObjectCollection subscope = entry.getDynamicObjectCollection("subscope");
                // Each collection is cleared and refilled from the cache, making the cache the
                // only source of saved data. A part that is null in the cache ends up with no
                // lines.
                subscope.clear();
                if (rowData.getNoEffectOrg() != null) {
                    for (Map<String, String> sub : rowData.getNoEffectOrg().getSelectRangeList()) {
                        DynamicObject addNew = subscope.addNew();
                        // Ids and scopes come back as strings from getSelectRangeList and are
                        // converted to long and int. The exception flag is stored as its code
                        // string.
                        addNew.set("member", LongUtil.toLong(sub.get("id")));
                        addNew.set("range", Integer.parseInt(sub.get("scope")));
                        addNew.set("except", sub.get("isexcept"));
                    }
                }

                DynamicObjectCollection scenarios = entry.getDynamicObjectCollection("scenarios");
                scenarios.clear();
                if (rowData.getScenarioSet() != null) {
                    for (Map<String, String> sub : rowData.getScenarioSet().getSelectRangeList()) {
                        DynamicObject addNew = scenarios.addNew();
                        addNew.set("scenariomeb", LongUtil.toLong(sub.get("id")));
                        addNew.set("scenarioscope", Integer.parseInt(sub.get("scope")));
                        addNew.set("isexcept", sub.get("isexcept"));
                    }
                }

                DynamicObjectCollection effective = entry.getDynamicObjectCollection("effective");
                effective.clear();
                // Params are renumbered 0..n-1 in iteration order, so saved seq values may differ
                // from those loaded. Example: A{5,6}, B{} become lines (0, 5), (0, 6), (1, no
                // period).
                int dseq = 0;
                for (ContinueParamScopeData.EffectivePeriodParam param : rowData.getEffectiveSet()) {
                    // A param with no periods still gets one line so its year, apply type and year
                    // scope survive. fillBackContinueParamScopeData drops the empty period again
                    // on load.
                    if (param.getEffectivePeriod().isEmpty()) {
                        DynamicObject addNew = effective.addNew();
                        addNew.set("seq", dseq);
                        addNew.set("effectiveyear", param.getEffectiveyear());
                        addNew.set("applytype", param.getApplytype());
                        addNew.set("yearscope", param.getYearscope());
                    } else {
                        for (long periodId : param.getEffectivePeriod()) {
                            DynamicObject addNew = effective.addNew();
                            addNew.set("seq", dseq);
                            addNew.set("effectiveyear", param.getEffectiveyear());
                            addNew.set("applytype", param.getApplytype());
                            addNew.set("yearscope", param.getYearscope());
                            addNew.set("effectiveperiod", periodId);
                        }
                    }
                    dseq += 1;
                }
                // Stores the row object back into the cache unchanged after its data has been
                // written out.
                setRowData(rowData, row);
            });
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Save) {
            // After a save, getContinueParam is called with the model id and true.
            AdjustQueryServiceHelper.getContinueParam(getModelId(), true);
        }
    }

    /**
     * 获取指定行数据
     *
     * @param row 行号
     * @return ContinueParamScopeData 行数据对象
     */
    public ContinueParamScopeData getRowData(int row) {
        String rowmodelcache = (String) getModel().getValue("rowmodelcache", row);
        // A missing or empty cache yields a fresh object, so callers here never get null.
        // Otherwise the object is deserialized anew each time, which is why every edit ends with
        // setRowData.
        if (StringUtils.isEmpty(rowmodelcache)) {
            return new ContinueParamScopeData();
        }
        return (ContinueParamScopeData) ObjectSerialUtil.deSerializedBytes(rowmodelcache);
    }

    /**
     * 设置指定行数据
     *
     * @param rowdata 列脏数据缓存对象
     * @param row     行号
     */
    public void setRowData(ContinueParamScopeData rowdata, int row) {
        // The row object is byte-serialized into the hidden "rowmodelcache" field, and a null
        // object clears that field.
        getModel().setValue("rowmodelcache", rowdata == null ? null : toByteSerialized(rowdata), row);
    }
}
