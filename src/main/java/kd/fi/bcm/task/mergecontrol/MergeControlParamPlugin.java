/*
 * Backs the parameter page of a scheduled merge step. It sets up single-member F7 pickers and
 * fills the form from the saved JSON configuration. It keeps the elimination radio groups in step
 * with the merge option and serializes the selections back to JSON in sendConfig. The keys written
 * there match those read in afterCreateNewData and those parsed by
 * MergeControlOperator.getMergeCondition. The scenario is locked when the caller supplies one or
 * when the page is opened for editing.
 */
package kd.fi.bcm.task.mergecontrol;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.DispatchParamKeyConstant;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * 智能合并模板执行参数设置
 */
public class MergeControlParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    /**
     * Scenario, year and period pickers are registered with the LEAF type, unlike mergeentity.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);

        // Maps the form field mergeentity to the entity dimension. It is cached in serialized form
        // before initSingleMemberF7 runs.
        Map<String, String> key2dim = new HashMap<>(1);
        key2dim.put("mergeentity", "entity");

        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 动态模型
        Long modelId = (Long) this.getFormCustomParam("model");
        getModel().setValue("model", modelId);

        Map<String, Object> sceneParam = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("initdata");
        // Reads initdata.scenario.id; it is null when no scenario map was passed.
        Long scenarioid = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        OperationStatus status = getView().getFormShowParameter().getStatus();

        Map<String, Object> configMap = new HashMap<>(16);
        String configStr = getConfigFromFormShowParameter();
        // Without a saved configuration the map stays empty, so member fields are set to null and
        // every radio group to "1".
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }

        // The saved scenario is set first and is then overridden and locked when the caller
        // supplies a non-zero scenario.
        getModel().setValue("scenario", configMap.get("scenario"));
        if (scenarioid != null && scenarioid != 0L) {
            getModel().setValue("scenario", scenarioid);
            getView().setEnable(false, "scenario");
        }
        // 如果是修改状态， 情景锁定
        if (OperationStatus.EDIT == status) {
            getView().setEnable(false, "scenario");
        }
        getModel().setValue("year", configMap.get("year"));
        getModel().setValue("period", configMap.get("period"));
        getModel().setValue("mergeentity", configMap.get("mergeentity"));

        getModel().setValue("mergescopegroup", configMap.getOrDefault("mergescopegroup", "1"));
        getModel().setValue("mergeradiogroup", configMap.getOrDefault("mergeradiogroup", "1"));
        // setReportPanel copies the merge option into ecradiogroup and pcradiogroup. The two lines
        // below then restore their saved values, so saved values win when the page loads.
        setReportPanel(configMap.getOrDefault("mergeradiogroup", "1"));
        getModel().setValue("ecradiogroup", configMap.getOrDefault("ecradiogroup", "1"));
        getModel().setValue("pcradiogroup", configMap.getOrDefault("pcradiogroup", "1"));
        getModel().setValue("chkradiogroup", configMap.getOrDefault("chkradiogroup", "1"));
        getModel().setValue("rightoffsetgroup", configMap.getOrDefault("rightoffsetgroup", "1"));
        getModel().setValue(DispatchParamKeyConstant.commonpapergroup, configMap.getOrDefault(
                DispatchParamKeyConstant.commonpapergroup, "1"));
        getModel().setValue(DispatchParamKeyConstant.intrgroup, configMap.getOrDefault(
                DispatchParamKeyConstant.intrgroup, "1"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change entry's new value is passed on.
        if ("mergeradiogroup".equals(propName)) {
            setReportPanel(e.getChangeSet()[0].getNewValue());
        }
    }

    /**
     * Choosing "2" disables both groups, and any other value enables them. In every case both
     * groups are set to the merge option's value; for example, choosing "1" makes both "1" and
     * editable.
     */
    private void setReportPanel(Object value) {
        if ("2".equals(value)) {
            getView().setEnable(false, "ecradiogroup", "pcradiogroup");
        } else {
            getView().setEnable(true, "ecradiogroup", "pcradiogroup");
        }
        getModel().setValue("ecradiogroup", value);
        getModel().setValue("pcradiogroup", value);
    }

    /**
     * Scenario and organization are required and throw KDBizException when empty. An empty year or
     * period is written as 0, which the operator also reads as its default.
     */
    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();

        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject entityDyn = (DynamicObject) model.getValue("mergeentity");
        if (entityDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", getDynId(sceneDyn));
        result.put("year", getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        result.put("mergeentity", getDynId((DynamicObject) model.getValue("mergeentity")));
        // Radio values are stored as the model holds them; the operator turns them into ints
        // through their text form.
        result.put("mergescopegroup", model.getValue("mergescopegroup"));
        result.put("mergeradiogroup", model.getValue("mergeradiogroup"));
        result.put("ecradiogroup", model.getValue("ecradiogroup"));
        result.put("pcradiogroup", model.getValue("pcradiogroup"));
        result.put("chkradiogroup", model.getValue("chkradiogroup"));
        result.put("rightoffsetgroup", model.getValue("rightoffsetgroup"));
        result.put(DispatchParamKeyConstant.commonpapergroup, model.getValue(DispatchParamKeyConstant.commonpapergroup));
        result.put(DispatchParamKeyConstant.intrgroup, model.getValue(DispatchParamKeyConstant.intrgroup));

        return SerializationUtils.toJsonString(result);
    }

    /**
     * An empty picker becomes 0 rather than null, so the JSON always carries a number.
     */
    private Long getDynId(DynamicObject dyn) {
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
        return getDynId(sceneDyn);
    }
}
