/*
 * Backs the parameter sub-page of a scheduled shareholding recalculation and turns its fields into
 * the JSON that ShareHoldingCalcOperator parses. initialize sets up single-member pickers:
 * scenario, year and period are limited to leaves, and mergeentity to non-leaves mapped to the
 * entity dimension. afterCreateNewData fills the model id and, when editing, restores saved
 * values. The scenario can be fixed either by the initdata custom parameter or by the form's own
 * scenario parameter, and the picker is then disabled. sendConfig validates the fields and
 * serializes them, using sendScene to decide which scenario id is written.
 */
package kd.fi.bcm.task.invest;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

/**
 * 股比重算
 */
public class ShareHoldingCalcParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    /**
     * Picker fields limited to leaf members.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        final Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        // The mergeentity field name differs from its dimension, so the mapping to "entity" is
        // cached in serialized form before initSingleMemberF7 is called.
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("mergeentity", "entity");
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);

    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the "model" custom parameter and is copied both into the data
        // model and, as a string, into the page cache under KEY_MODEL_ID.
        Long modelId = (Long) getFormCustomParam("model");
        getModel().setValue("model", modelId);
        getPageCache().put("KEY_MODEL_ID", modelId + "");

        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // initdata is dereferenced without a null check, so the form must be opened with it; its
        // "scenario" entry is a map whose "id" is cast to Long.
        Map<String, Object> sceneParam = (Map)this.getView().getFormShowParameter().getCustomParam("initdata");

        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long)((Map)sceneParam.get("scenario")).get("id");

        // On a new plan, a non-zero scenario from initdata is set and locked.
        if (OperationStatus.ADDNEW == status) {
            if (scenarioId != null && scenarioId != 0) {
                getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(false, new String[]{"scenario"});
            }
        } else if (OperationStatus.EDIT == status) {
            String param = getConfigFromFormShowParameter();
            // When editing a plan with no saved config, the form keeps its defaults.
            if (param == null || param.trim().isEmpty()) {
                return;
            }
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);

            if (scenarioId != null && scenarioId != 0) {
                getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(false, new String[]{"scenario"});
            }
            // The form's own scenario param wins if it is non-zero. Otherwise the saved scenario
            // is used only when initdata fixed none.
            if ((getFormCustomParam("scenario") != null && (Long)getFormCustomParam("scenario") != 0L)) {
                getModel().setValue("scenario", getFormCustomParam("scenario"));
                this.getView().setEnable(false, new String[]{"scenario"});
            } else if (scenarioId == null || scenarioId == 0) {
                // Long.parseLong throws if the saved config has no scenario; sendConfig always
                // writes one.
                getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
            }

            // Keys absent from the saved config leave the field null.
            getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));
            getModel().setValue("mergeentity", dimMap.get("mergeentity") == null ? null : Long.parseLong(dimMap.get("mergeentity")));

            // Missing caltype and calrange get fixed defaults instead of null because the operator
            // parses both with Integer.parseInt.
            getModel().setValue("caltype", dimMap.get("caltype") == null ? "2" : dimMap.get("caltype"));
            getModel().setValue("calrange", dimMap.get("calrange") == null ? "4" : dimMap.get("calrange"));
            // Boolean.valueOf(null) is false, so a missing flag shows as unchecked.
            getModel().setValue("staticstock", Boolean.valueOf(dimMap.get("staticstock")));
            getModel().setValue("dynamicstock", Boolean.valueOf(dimMap.get("dynamicstock")));
        }
    }

    @Nullable
    @Override
    public String sendConfig() {
        // Validation runs in order (scenario, organization, at least one stock type), and each
        // failure throws KDBizException with a localized message before anything is serialized.
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject)model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。",
                    "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
        }
        DynamicObject mergeEntity = (DynamicObject)this.getModel().getValue("mergeentity");
        if (mergeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。",
                    "DispatchParamSettingPlugin_3", "fi-bcm-formplugin"));
        }

        boolean staticStock = (boolean)this.getModel().getValue("staticstock");
        boolean dynamicStock = (boolean)this.getModel().getValue("dynamicstock");
        if (!staticStock && !dynamicStock) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一项持重算内容。",
                    "DispatchParamSettingPlugin_11", "fi-bcm-formplugin"));
        }

        DynamicObject periodDyn = (DynamicObject)model.getValue("period");
        DynamicObject yearDyn = (DynamicObject)model.getValue("year");
        Map<String, String> data = new HashMap<>();
        // Ids are stored as strings; year and period are omitted when not picked.
        data.put("mergeentity",mergeEntity.getString("id"));
        data.put("staticstock", Boolean.toString(staticStock));
        data.put("dynamicstock", Boolean.toString(dynamicStock));
        data.put("caltype", (String) this.getModel().getValue("caltype"));
        data.put("calrange", (String) this.getModel().getValue("calrange"));
        if (yearDyn != null) {
            data.put("year", yearDyn.getString("id"));
        }
        if (periodDyn != null) {
            data.put("period", periodDyn.getString("id"));
        }
        // sendScene returns the initdata scenario when it is non-zero and otherwise the picked
        // one, so the written scenario matches what afterCreateNewData locked.
        if (sendScene() != null && sendScene() != 0){
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        } else {
            data.put("scenario", sceneDyn.getString("id"));
        }
        return SerializationUtils.toJsonString(data);
    }

    @Nullable
    @Override
    public Long sendScene(){
        Map<String, Object> sceneParam = (Map)this.getView().getFormShowParameter().getCustomParam("initdata");

        // Same initdata lookup as in afterCreateNewData; an id of 0 counts as unset.
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long)((Map)sceneParam.get("scenario")).get("id");

        if (scenarioId != null && scenarioId != 0) {
            return  scenarioId;
        } else {
            // Without a fixed scenario the picker value is required, and the same error as in
            // sendConfig is thrown.
            DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
            if (sceneDyn == null) {
                throw new KDBizException(ResManager.loadKDString("请选择“情景”。",
                        "DispatchParamSettingPlugin_2", "fi-bcm-formplugin"));
            }
            return sceneDyn.getLong("id");
        }
    }

    @Override
    public String getConfigFromFormShowParameter() {
        // Delegates to the interface's default, which supplies the saved config read in edit mode.
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
