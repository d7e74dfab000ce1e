/*
 * Drives the parameter page for the scheduled organization-load operator, producing the JSON that
 * InvCaseLoadOrgOperator reads under the same keys. afterCreateNewData restores a saved config
 * into the fields. It also caches restored period and entity scopes under "MulTiF7|Period" and
 * "MulTiF7|Entity". click opens a multi-member selector for entity or period, and closedCallBack
 * writes the chosen scope back to that same cache key and to the display field. sendConfig
 * validates the scenario and organization view, then serializes the fields and cached scopes.
 * beforeF7Select narrows the organization-view and change-case lists, and the case list depends on
 * both an organization view and a scenario already being chosen. A scenario passed in through the
 * "initdata" show parameter overrides and locks the scenario field.
 */
package kd.fi.bcm.task.invest;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

/**
 * 变动方案加载组织调度参数插件
 */
public class InvCaseLoadOrgParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    private final static Log logger = LogFactory.getLog(InvCaseLoadOrgParamPlugin.class);
    /**
     * Field keys that initialize turns into single-member selectors restricted to leaf members.
     */
    private final static List<String> dimKeys = Arrays.asList("scenario", "year");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Entity and period are picked through click-opened multi-member forms, not basedata F7s,
        // so they get click listeners here.
        addClickListeners("entity");
        addClickListeners("period");
        ((BasedataEdit)getControl("cslscheme")).addBeforeF7SelectListener(this); // 组织视图
        ((BasedataEdit)getControl("invcase")).addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model id comes from the form's "model" custom parameter and is also cached as a
        // string under KEY_MODEL_ID.
        Long modelId = (Long) this.getFormCustomParam("model");
        getModel().setValue("model", modelId);
        getPageCache().put("KEY_MODEL_ID", modelId + "");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        // The scenario from "initdata" is read from a nested map as scenario.id; a missing
        // "scenario" entry leaves it null.
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");

        Map<String, Object> configMap = new HashMap<>(16);
        String configStr = this.getConfigFromFormShowParameter();
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        // The saved scenario is set first and then replaced by a non-zero initdata scenario, which
        // also disables the field.
        getModel().setValue("scenario", configMap.get("scenario"));
        if (scenarioId != null && scenarioId != 0L) {
            getModel().setValue("scenario", scenarioId);
            getView().setEnable(false, "scenario");
        }
        if (OperationStatus.EDIT == status) {
            // In edit status the scenario is locked even when initdata supplies none.
            getView().setEnable(false, "scenario");
        }
        getModel().setValue("cslscheme", configMap.get("cslscheme"));
        getModel().setValue("year", configMap.get("year"));
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
        Object periodObj = configMap.get("period");
        if (periodObj != null) {
            // Rebuilds the saved id/scope list into a DimensionScope and caches it under the
            // "MulTiF7|Period" key that sendConfig reads. Reopening a saved plan without touching
            // the selector therefore resends the same periods.
            List<Map<String, String>> multiPeriods = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(periodObj.toString());
            if (!CollectionUtil.isEmpty(multiPeriods)) {
                Dimension periodDim = schemeContext.getDimensionByNumber("Period");
                DimensionScope ds = new DimensionScope(getModelId()+"", periodDim);
                multiPeriods.forEach(periodMap -> ds.addDimeMemRange(LongUtil.toLong(periodMap.get("id")), Integer.parseInt(periodMap.get("scope"))));
                getPageCache().put(String.format("MulTiF7|%s", "Period"), ObjectSerialUtil.toByteSerialized(ds));
                getModel().setValue("period", ds.toString());
            }
        }
        Object entityObj = configMap.get("entity");
        if (entityObj != null) {
            List<Map<String, String>> multiEntityObjs = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(entityObj.toString());
            if (!CollectionUtil.isEmpty(multiEntityObjs)) {
                Dimension entityDim = schemeContext.getDimensionByNumber("Entity");
                DimensionScope ds = new DimensionScope(getModelId()+"", entityDim);
                multiEntityObjs.forEach(entityMap -> ds.addDimeMemRange(LongUtil.toLong(entityMap.get("id")), Integer.parseInt(entityMap.get("scope"))));
                // Same restoration for entities, so the cache entry and the displayed text both
                // reflect the saved selection.
                getPageCache().put(String.format("MulTiF7|%s", "Entity"), ObjectSerialUtil.toByteSerialized(ds));
                getModel().setValue("entity", ds.toString());
            }
        }

        Object invcase = configMap.get("invcase");
        if (invcase != null) {
            // Saved ids are deduplicated and filtered with LongUtil.isvalidLong before being set
            // as a multi-select value; "5,5,7" sets ids 5 and 7.
            getModel().setValue("invcase",
                    Arrays.stream(invcase.toString().split(",")).distinct().filter(LongUtil::isvalidLong).map(LongUtil::toLong).toArray());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Every F7 other than the model field is refused while no model id is set.
        if(!getModelSign().equals(key) && getModelId()==0){
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "InvCaseLoadOrgParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        if ("cslscheme".equals(key)) {
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(
                    new QFilter("number", "!=", "DefaultRateScheme"));
        } else if ("invcase".equals(key)) {
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("变动方案","InvCaseLoadOrgParamPlugin_2", "fi-bcm-formplugin", new Object[0]));

            // Case selection needs an organization view and a scenario first, because both feed
            // the list filter below.
            Long cslSchemeId = LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), "cslscheme"));
            if (!LongUtil.isvalidLong(cslSchemeId)) {
                throw new KDBizException(ResManager.loadKDString("请选择“组织视图”。", "InvCaseLoadOrgParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            Long scenarioId = LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
            if (!LongUtil.isvalidLong(scenarioId)) {
                throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "InvCaseLoadOrgParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            // Cases are limited to this model, to the ids CheckUtil reports as applicable to the
            // scenario, to status "1", and to those distributed to the chosen organization view.
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("id", "in", CheckUtil.getApplySceneTmpls(getModelId(), scenarioId, "bcm_invchangecaseentity"));
            filter.and("status", "in", "1");
            filter.and("distributeentry.cslscheme", "=", cslSchemeId);

            // Same permission lookup as the operator's getNoPermCase, but built with this view;
            // the resulting ids are excluded from the list.
            List<Long> noPermCase = new TreeBillPermUtil(this.getView()).setModelId(String.valueOf(getModelId()))
                    .setEntityNameLTree("bcm_templatecatalog")
                    .setEntityNameRBill("bcm_invchangecaseentity")
                    .noPermEntryIds();
            // The "not in" condition is added only when there is something to exclude.
            if (!noPermCase.isEmpty()) {
                filter.and("id", "not in", noPermCase);
            }
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key) || "period".equals(key)) {
            SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
            // The control key ("entity" or "period") is passed as the dimension number;
            // dim.getNumber() then forms every cache key used below.
            Dimension dim = schemeContext.getDimensionByNumber(key);
            // The plain dimension-number entry is cleared before the selector parameter is built.
            // It is refilled afterwards from the stored scope, so it holds only the last confirmed
            // selection's members.
            getPageCache().remove(dim.getNumber());
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), dim.getNumber(), null);
            if (para != null) {
                String mulTiF7Cache = getPageCache().get("MulTiF7|" + dim.getNumber());
                if (!StringUtils.isEmpty(mulTiF7Cache)) {
                    DimensionScope ds = (DimensionScope) ObjectSerialUtil.deSerializedBytes(mulTiF7Cache);
                    getPageCache().put(dim.getNumber(), SerializationUtils.toJsonString(ds.getdimMembers()));
                }
                para.setCustomParam("sign", dim.getNumber());
                // The callback action id equals the cache key "MulTiF7|<dimension number>", which
                // lets closedCallBack recover the dimension and reuse the id as the key.
                para.setCloseCallBack(new CloseCallBack(this, String.format("MulTiF7|%s", dim.getNumber())));
                getView().showForm(para);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A cancelled selector returns null data and leaves both the field and the cached scope
        // unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if (actionId.startsWith("MulTiF7")) {
            String[] actions = actionId.split("\\|");
            // Action ids reaching this branch have the form "MulTiF7|<number>", so index 1 is the
            // dimension number.
            String dimNum = actions[1];
            getPageCache().remove(dimNum);
            DimensionScope ds = null;
            Dimension dim = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber(dimNum);
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            // An empty confirmed selection leaves ds null, which clears both the cache entry and
            // the mapped field.
            if (!dynamicObjects.isEmpty()) {
                ds = new DimensionScope(Long.toString(getModelId()), dim, dynamicObjects);
            }
            if (ds == null) {
                getPageCache().remove(actionId);
                // The display field is located through the dimension's mapped field name rather
                // than a fixed key.
                getModel().setValue(dim.getFieldmapped(), null);
            } else {
                getPageCache().put(actionId, ObjectSerialUtil.toByteSerialized(ds));
                getModel().setValue(dim.getFieldmapped(), ds.toString());
            }
        }
    }

    @Override
    @Nullable
    public String sendConfig() {
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "InvCaseLoadOrgParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject cslDyn = (DynamicObject) model.getValue("cslscheme");
        if (cslDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织视图”。", "InvCaseLoadOrgParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Object> data = new HashMap<>(16);
        data.put("cslscheme", cslDyn.getLong("id"));
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");

        // Period and entity are written only when a cached scope exists. A cleared selection omits
        // the key, and the operator then uses its defaults: the calculated period, or the
        // organization view's root entity.
        String periodObj = getPageCache().get(String.format("MulTiF7|%s", "Period"));
        if (periodObj != null) {
            DimensionScope ds = (DimensionScope) ObjectSerialUtil.deSerializedBytes(periodObj);
            // The scope is reduced to its member list with getdimMembers and byte-serialized, the
            // form that afterCreateNewData and the operator deserialize.
            data.put("period", ObjectSerialUtil.toByteSerialized(ds.getdimMembers()));
        }
        String entityObj = getPageCache().get(String.format("MulTiF7|%s", "Entity"));
        if (entityObj != null) {
            DimensionScope ds = (DimensionScope) ObjectSerialUtil.deSerializedBytes(entityObj);
            data.put("entity", ObjectSerialUtil.toByteSerialized(ds.getdimMembers()));
        }
        DynamicObjectCollection invCaseDyns = (DynamicObjectCollection) model.getValue("invcase");
        if (!CollectionUtil.isEmpty(invCaseDyns)) {
            // Each multi-select row's "fbasedataid.id" is joined with commas, so ids 101 and 205
            // become "101,205", which the operator splits back apart.
            data.put("invcase", Joiner.on(",").join(invCaseDyns.stream().map(invCaseDyn -> invCaseDyn.getLong("fbasedataid.id")).toArray()));
        }
        if (yearDyn != null) {
            // The year is written as its id string; the operator converts it with LongUtil.toLong.
            data.put("year", yearDyn.getString("id"));
        }

        // The initdata scenario wins; sendScene otherwise returns the field's id, so the else
        // branch is reached only when that id is null or 0.
        if ((sendScene() != null) && sendScene() != 0) {
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        }else{
            data.put("scenario", sceneDyn.getString("id"));
        }
        return SerializationUtils.toJsonString(data);
    }

    @Override
    @Nullable
    public Long sendScene() {
        // Returns the non-zero initdata scenario id when present, otherwise the selected field's
        // id, and throws when no scenario is selected.
        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        if (!(scenarioId == null || scenarioId == 0)) {
            return scenarioId;
        }

        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "InvCaseLoadOrgParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        return sceneDyn.getLong("id");
    }
}
