/*
 * Edits one data lock plan in a form. When a "pkId" custom parameter is present, it loads the
 * saved plan's header fields, its year/period rows and its apply-entity member ranges into the
 * form. The apply-entity selection is held as a serialized DimensionVersionScope in the page cache
 * under the "applyentity" key, while the model field of the same key shows only its text form.
 * Choosing that field opens a modal picker, and the close callback rebuilds the scope from what
 * the picker returns. On confirm, the code checks the stage, the per-stage plan limit, the number
 * format and uniqueness, and the year/period rows, then rebuilds the plan object, writes a log and
 * saves the plan together with its permission class in one transaction.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 selection on the year and periods fields through beforeF7Select below; the stage
 * field gets its own lambda listener instead.
 */
public class DataLockPlanEdit extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String YEAR = "year";

    private static final String PERIODS = "periods";

    private static final String YEAR_SCOPE = "yearscope";

    /**
     * One key serves as the form field, the click key, the page cache key, the close-callback
     * action id and the plan's sub-collection name.
     */
    public final static String APPLYENTITY = "applyentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar items "addrow" and "deleterow" are handled in itemClick, and the two buttons
        // and the apply-entity field are handled in click.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btn_cancel", "btn_confirm", "applyentity");
        ((BasedataEdit) getControl(YEAR)).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl(PERIODS)).addBeforeF7SelectListener(this);
        ((BasedataEdit) getControl("stage")).addBeforeF7SelectListener(evt -> {
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and("scenario", "=", LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_SCENE_ID")));
            evt.addCustomQFilter(qf);
        });
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Both the year and periods pickers get leaf members of the current model, excluding label
     * storage type. Year additionally excludes the numbers LastYear and CurrentYear, and periods
     * excludes LastPeriod and CurrentPeriod.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("isleaf", "=", true);
        filter.and("storagetype", "!=", StorageTypeEnum.LABEL.getOIndex());
        if (YEAR.equals(name)) {
            filter.and("number", "not in", Lists.newArrayList("LastYear", "CurrentYear"));
        } else if (PERIODS.equals(name)) {
            filter.and("number", "not in", Lists.newArrayList("LastPeriod", "CurrentPeriod"));
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // All edits here apply to the entry row that is current, and only the first change in the
        // change set is read.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (YEAR.equals(propertyName)) {
            // A year going from empty to a value sets the scope to this year, and a year being
            // cleared sets it to all years. Changing a year from one value to another leaves the
            // scope as it was.
            if (e.getChangeSet()[0].getOldValue() == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.THISYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            } else if (newValue == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            }
        } else if (YEAR_SCOPE.equals(propertyName)) {
            // A row without a year cannot keep any scope other than all years, so another choice
            // is switched back. With a year present, choosing all years clears the year.
            if (getModel().getEntryRowEntity(ENTRY_ENTITY, index).get(YEAR) == null) {
                getModel().setValue(YEAR_SCOPE, YearScopeEnum.ALLYEAR.getValue(), index);
                getView().updateView(YEAR_SCOPE, index);
            } else if (YearScopeEnum.ALLYEAR.getValue().equals(newValue)) {
                getModel().setValue(YEAR, null, index);
                getView().updateView(YEAR, index);
            }
        } else if (APPLYENTITY.equals(propertyName)) {
            // Clearing the field text also drops the cached scope, so nothing stale is saved
            // later.
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                this.setApplyEntity(null);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String pkId = (String) customParams.get("pkId");
        long modelId = LongUtil.toLong(customParams.get("KEY_MODEL_ID"));
        IDataModel model = getModel();
        // The stage comes from the custom parameter first and is replaced by the saved plan's
        // stage in edit mode.
        model.setValue("stage", customParams.get("stage"));
        // Only an existing plan, identified by a non-empty pkId, is loaded; a new plan keeps the
        // form defaults.
        if (StringUtils.isNotEmpty(pkId)) {
            getPageCache().put("pkId", pkId);
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(pkId, "bcm_datalockplanentity");
            model.setValue("name", plan.get("name"));
            model.setValue("number", plan.getString("number"));
            model.setValue("description", plan.getString("description"));
            model.setValue("stage", plan.get("stage.id"));
            DynamicObject permission = PermClassEntityHelper.getPermissionClass("bcm_datalockplanentity", modelId, LongUtil.toLong(pkId));
            // A plan without a permission class record leaves the field empty.
            if(permission != null)
            model.setValue("permclass", permission.get("permclass.id"));
            // Default rows are removed so that the rows created next line up one-to-one, by
            // position, with the saved rows.
            model.deleteEntryData(ENTRY_ENTITY);
            DynamicObjectCollection entryDoc = plan.getDynamicObjectCollection(ENTRY_ENTITY);
            // Returning here also skips loading the apply-entity ranges, so a plan with no rows
            // shows no apply entities.
            if (entryDoc.isEmpty()) {
                return;
            }
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entryDoc.size());
            int row = 0;
            for (DynamicObject dyn : entryDoc) {
                DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, row);
                rowObj.set(YEAR, dyn.get(YEAR));
                rowObj.set(YEAR_SCOPE, dyn.get(YEAR_SCOPE));
                rowObj.set(PERIODS, dyn.get(PERIODS));
                row++;
            }
            // Values were set directly on the row objects rather than through setValue, so the
            // grid is refreshed explicitly.
            getView().updateView(ENTRY_ENTITY);
            DynamicObjectCollection applyEntity = plan.getDynamicObjectCollection(APPLYENTITY);
            if (!applyEntity.isEmpty()) {
                // Each saved sub-row (member id, range, except code) is added back as a range on
                // the Entity dimension scope.
                Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Entity");
                DimensionVersionScope dstScope = new DimensionVersionScope(getModelId(),entityDimension.getId());
                applyEntity.forEach(sub -> dstScope.addSelectMemberRange(sub.getLong("member"),sub.getInt("range"),ExceptEnum.getExcepByCode(sub.getString("except"))));
                setApplyEntity(dstScope);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideApplyEntity();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("addrow")) {
            getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (key.equals("deleterow")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            int[] rows = entryGrid.getSelectRows();
            // Deleting with no row selected only shows a tip.
            if (rows == null || rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataLockDisplayList_19", "fi-bcm-formplugin",new Object[]{}));
                return;
            } else {
                getModel().deleteEntryRows(ENTRY_ENTITY, rows);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // 模型id
            long modelId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // 场景id
            long sceneId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_SCENE_ID"));
            // 数据锁定方案id
            long pkId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("pkId"));
            // 所属阶段
            DynamicObject stageDyn = (DynamicObject) getModel().getValue("stage");
            // Each check below returns on failure with a tip, before anything is changed or saved.
            if (stageDyn == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择所属阶段。", "DataLockPlanEdit_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Counts the other plans in the same stage, excluding the one being edited. Allowing
            // at most 14 others caps a stage at 15 plans: with 14 others the save goes ahead, and
            // with 15 it is refused.
            QFBuilder qfBuilder = new QFBuilder("stage", "=", stageDyn.getLong("id"));
            qfBuilder.add(new QFilter("id", "!=", pkId));
            if (ORM.create().count("bcm_datalockplanentity", "bcm_datalockplanentity", qfBuilder.toArray()) > 14) {
                getView().showTipNotification(ResManager.loadKDString("同一阶段最多只能配置15个数据锁定方案，请检查。", "DataLockPlanEdit_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 编码
            String number = (String) getModel().getValue("number");
            // 校验编码属性
            if (!BCMNumberRule.checkNumber(number)) {
                getView().showTipNotification(ResManager
                        .loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "RptAdjustBasicInfoPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The model filter is extended further down to build the number-uniqueness query.
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObjectCollection records = getModel().getEntryEntity(ENTRY_ENTITY);
            if (records.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。", "DataLockDisplayList_14", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 校验有效财年
            Set<String> groupCheck = new HashSet<>(16);
            for (DynamicObject record : records) {
                // A row needs a year unless its scope is all years.
                if (record.get(YEAR)==null && !YearScopeEnum.ALLYEAR.getValue().equals(record.get(YEAR_SCOPE))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择“财年”。", "DataLockDisplayList_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                StringBuilder yearPeriod = new StringBuilder();
                yearPeriod.append(record.getString(YEAR)).append(record.getString(YEAR_SCOPE));
                record.getDynamicObjectCollection(PERIODS)
                        .forEach(r -> yearPeriod.append(r.getLong("fbasedataid.id")));
                if (!groupCheck.add(yearPeriod.toString())) {
                    getView().showTipNotification(ResManager.loadKDString("财年期间组合存在重复行，请检查。", "EffectiveYearPeriodUtil_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            DynamicObject plan;
            // A pkId of 0 means a new plan. It gets scenario, model, creator and a display
            // sequence one past the current maximum for that model, scenario and stage.
            if (pkId == 0) {
                plan = BusinessDataServiceHelper.newDynamicObject("bcm_datalockplanentity");
                plan.set("scenario", sceneId);
                plan.set("model", modelId);
                plan.set("dseq", DataLockHelper.getPlanMaxSeq(modelId, sceneId, stageDyn.getLong("id")) + 1);
                plan.set("creator", RequestContext.get().getCurrUserId());
                plan.set("createtime", new Date());
            } else {
                plan = BusinessDataServiceHelper.loadSingle(pkId, "bcm_datalockplanentity");
                // When editing, the plan's own number is excluded from the duplicate check.
                filter.and("id", "!=", pkId);
            }
            // Only plans that have a stage are compared, and numbers match without regard to case.
            filter.and("stage", "!=", 0L);
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_datalockplanentity", "number", filter.toArray());
            if (doc.stream().anyMatch(d -> number.equalsIgnoreCase(d.getString("number")))) {
                getView().showTipNotification(ResManager.loadKDString("“编码”不能重复。", "EnumItemEdit_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            plan.set("stage", stageDyn.get("id"));
            plan.set("number", number);
            plan.set("model", modelId);
            plan.set("name", getModel().getValue("name"));
            plan.set("description", getModel().getValue("description"));
            plan.set("permclass", getModel().getValue("permclass"));
            plan.set("modifier", RequestContext.get().getCurrUserId());
            plan.set("modifytime", TimeServiceHelper.now());
            DimensionVersionScope entityScope = getApplyEntity();
            // Apply-entity sub-rows are cleared and rebuilt from the cached scope; with no scope
            // the collection stays empty.
            DynamicObjectCollection subscope = plan.getDynamicObjectCollection(APPLYENTITY);
            subscope.clear();
            if (entityScope != null) {
                for (Map<String, String> sub : entityScope.getSelectRangeList()) {
                    DynamicObject addNew = subscope.addNew();
                    addNew.set("member", LongUtil.toLong(sub.get("id")));
                    // The scope value is parsed as an int, so a non-numeric value throws here.
                    addNew.set("range", Integer.parseInt(sub.get("scope")));
                    addNew.set("except", sub.get("isexcept"));
                }
            }
            DynamicObjectCollection entryEntity = plan.getDynamicObjectCollection(ENTRY_ENTITY);
            // Entry rows are rebuilt entirely from the form rows, so removed rows disappear from
            // the saved plan.
            entryEntity.clear();
            List<Map<String, String>> logDesc = new ArrayList<>(16);
            records.forEach(r -> {
                DynamicObject it = entryEntity.addNew();
                it.set(YEAR, r.get(YEAR));
                it.set(YEAR_SCOPE, r.get(YEAR_SCOPE));
                // 深度克隆期间
                DynamicObjectCollection periods = new DynamicObjectCollection();
                for (DynamicObject period : r.getDynamicObjectCollection(PERIODS)) {
                    periods.add((DynamicObject) OrmUtils.clone(period, true, true));
                }
                it.getDynamicObjectCollection(PERIODS).addAll(periods);
                // Collecting into a set removes repeated periods for the log, and the order of the
                // joined numbers is not defined.
                Set<DynamicObject> ps = r.getDynamicObjectCollection(PERIODS).stream().map(m -> m.getDynamicObject("fbasedataid")).collect(Collectors.toSet());
                String numbers = String.join(",", ps.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
                String type = YearScopeEnum.getEnumByType(r.getString(YEAR_SCOPE)).getName();
                Map<String, String> map = new HashMap<>(16);
                map.put("year", r.getString("year.number"));
                map.put("year scope", type);
                map.put("period", numbers);
                logDesc.add(map);
            });
            // 添加日志
            StringBuilder sb = new StringBuilder("{\"plan number\":\"");
            sb.append(plan.getString("number")).append("\",\"plan id\":").append(plan.getLong("id")).append(",\"periods\":");
            sb.append(JSONObject.toJSONString(logDesc)).append("}");
            ErrorLogServiceHelper.saveErrorLog(this.getModelId(), ResManager.loadKDString("锁定方案", "DataLockDisplayList_1", "fi-bcm-formplugin",new Object[]{}), sb.toString());
            // 保存
            try (TXHandle txHandle = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{plan});
                    PermClassEntityHelper.savePermClass(plan);
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案","DataLockDisplayList_1", "fi-bcm-formplugin","lockScheme");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定方案：%s保存成功。","DataLockDisplayList_15", "fi-bcm-formplugin",OPDescMultiLangEnumBridge.genBridgeArgs(number));
            this.writeMultiLangLog(opName,opDes);
            // The parent receives true only after a successful save, and then this form closes.
            this.getView().returnDataToParent(true);
            this.getView().close();
        } else if (APPLYENTITY.equals(key)) {
            // The picker opens modally with the model and, when a scope exists, the current ranges
            // serialized as its preselection.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_applyentity_f7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", getModelId());
            DimensionVersionScope entityScope = getApplyEntity();
            if(entityScope!=null)
            formShowParameter.setCustomParam("selecteditems", toByteSerialized(entityScope.getSelectRangeList()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        if (APPLYENTITY.equals(key)) {
            // Null return data, for example from a close without returning anything, leaves the
            // selection unchanged, while an empty item list clears it.
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)){
                List<Map<String, Object>> items = (List<Map<String, Object>>) returnData.get("items");
                if (CollectionUtil.isEmpty(items)) {
                    setApplyEntity(null);
                }else {
                    Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber("Entity");
                    DimensionVersionScope ds = new DimensionVersionScope(getModelId(),entityDimension.getId());
                    for (Map<String, Object> item : items) {
                        // A missing "isexcept" value becomes the string "null" through the
                        // concatenation before the code lookup.
                        ds.addSelectMemberRange(LongUtil.toLong2(item.get("id")), Integer.parseInt(item.get("scope").toString()),ExceptEnum.getExcepByCode(item.get("isexcept") + ""));
                    }
                    setApplyEntity(ds);
                }
            }
        }
    }

    /**
     * The cached bytes are the single source read at save time and when the picker opens.
     */
    public DimensionVersionScope getApplyEntity(){
        return DimensionVersionScope.deSerializedBytes(getPageCache().get(APPLYENTITY));
    }

    /**
     * Cache and field are always updated together: the cache holds the serialized scope and the
     * field shows its plain-string form.
     */
    public void setApplyEntity(DimensionVersionScope applyEntity){
        if (applyEntity == null) {
            getPageCache().remove(APPLYENTITY);
            this.getModel().setValue(APPLYENTITY, null);
        }else{
            this.getPageCache().put(APPLYENTITY,  applyEntity.toByteSerialized());
            this.getModel().setValue(APPLYENTITY, applyEntity.toPlantString(true));
        }
    }

    //是否显示申报组织维度锁定
    public void hideApplyEntity() {
        // The apply-entity field is shown when the "isEnableOrgDimLock" parameter, read with id 0,
        // is true.
        boolean hideApplyEntity = ParamSettingServiceHelper.getBoolean(0L, "isEnableOrgDimLock");
        getView().setVisible(hideApplyEntity, APPLYENTITY);
    }
}
