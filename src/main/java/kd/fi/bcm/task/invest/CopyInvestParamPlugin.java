/*
 * Backs the parameter page of a scheduled investment copy task: it sets up member pickers, fills
 * the form from a saved configuration when editing, and turns the form into the JSON string that
 * CopyInvestOperator.doOperation parses. The keys written by sendConfig are the same ones the edit
 * branch of afterCreateNewData reads, so both must change together. The scenario can be fixed by
 * the caller through the initdata form parameter; when it is, the scenario field is locked and
 * sendScene reports that id instead of the field's value.
 */
package kd.fi.bcm.task.invest;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

import org.jetbrains.annotations.Nullable;

public class CopyInvestParamPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {
    /**
     * These keys are mapped as leaf pickers; mergeentity is mapped separately with NOLEAF and
     * srcscenario with LEAF.
     */
    private final static List<String> dimKeys = Arrays.asList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(Collections.singletonList("mergeentity"), SingleF7TypeEnum.NOLEAF, map);
        asMapF7toType(Collections.singletonList("srcscenario"), SingleF7TypeEnum.LEAF, map);
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("mergeentity", "entity");
        key2dim.put("srcscenario", "scenario");
        // f7Key2Dim maps the two keys whose names are not dimension names to their dimension; it
        // is cached before initSingleMemberF7 is called.
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit rlt = (MulBasedataEdit) getControl("invrelationtype");
        // The relation type picker receives the current model and process ADJ as custom parameters
        // and lists only rows of the current model.
        rlt.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("model", this.getModelId());
            formShowParameter.setCustomParam("process", "ADJ");
            beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", this.getModelId()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model custom parameter must be a Long; it is also cached as text under KEY_MODEL_ID.
        Long modelId = (Long) this.getFormCustomParam("model");
        getModel().setValue("model", modelId);
        getPageCache().put("KEY_MODEL_ID", modelId + ""); // 缓存模型到pageCache
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The initdata custom parameter must be present or the get below throws; its optional
        // scenario entry is a map whose id, if non-zero, fixes the scenario.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        // For a new plan only the fixed scenario is applied; the other fields keep their form
        // defaults.
        if (OperationStatus.ADDNEW == status) {
            if (scenarioId != null && scenarioId != 0) {
                getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(Boolean.FALSE, new String[]{"scenario"});
            }
        } else if (OperationStatus.EDIT == status) {
            // 查看 填充之前已经录入的数据
            String param = getConfigFromFormShowParameter();
            // Returning here also skips the copyallstruct check at the end of the method.
            if (param == null || param.trim().isEmpty()) {
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, String> dimMap = SerializationUtils.fromJsonString(param, Map.class);
            if (scenarioId != null && scenarioId != 0) {
                getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(Boolean.FALSE, new String[]{"scenario"});
            }
            // In edit mode a non-zero scenario form parameter overrides the saved scenario and
            // locks the field. Otherwise the saved value is used when initdata fixed none, and it
            // must be numeric text.
            if (getFormCustomParam("scenario") == null || (Long) getFormCustomParam("scenario") == 0) {
                if (scenarioId == null || scenarioId == 0) {
                    getModel().setValue("scenario", Long.parseLong(dimMap.get("scenario")));
                }
            } else {
                getModel().setValue("scenario", getFormCustomParam("scenario"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"scenario"});
            }
            // Saved ids are parsed as longs, and a missing key clears the field.
            getModel().setValue("year", dimMap.get("year") == null ? null : Long.parseLong(dimMap.get("year")));
            getModel().setValue("period", dimMap.get("period") == null ? null : Long.parseLong(dimMap.get("period")));

            getModel().setValue("mergeentity", dimMap.get("mergeentity") == null ? null : Long.parseLong(dimMap.get("mergeentity")));
            getModel().setValue("srcscenario", dimMap.get("srcscenario") == null ? null : Long.parseLong(dimMap.get("srcscenario")));

            // Missing offsets and range get the defaults 0, -1 and 1, kept as strings like the
            // saved values.
            getModel().setValue("yearoffset", dimMap.get("yearoffset") == null ? "0" : dimMap.get("yearoffset"));
            getModel().setValue("periodoffset", dimMap.get("periodoffset") == null ? "-1" : dimMap.get("periodoffset"));

            getModel().setValue("effectiverange", dimMap.get("effectiverange") == null ? "1" : dimMap.get("effectiverange"));
            String relationTypeStr = dimMap.get("invrelationtype");
            if (relationTypeStr != null) {
                // The comma-joined ids are de-duplicated and converted to longs before being set
                // on the multi-select field.
                getModel().setValue("invrelationtype", Arrays.stream(relationTypeStr.split(","))
                        .distinct().map(IDUtils::toLong2).toArray());
            }
            // mergeset must exist in the saved JSON; each module checkbox, named by its type(), is
            // ticked only if its mapping string is listed.
            List<String> mergeset = Arrays.asList(dimMap.get("mergeset").split(","));
            for (InvCopyModuleEnum copyModuleEnum : InvCopyModuleEnum.values()) {
                getModel().setValue(copyModuleEnum.type(), mergeset.contains(copyModuleEnum.getMappingStr()));
            }
        }

        // 更新是否应该允许编辑全量复制结构信息
        if (!ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct")) {
            // When the model option isMergeInfoStruct is off, the full-structure copy is forced
            // off and locked, for new plans and for edited plans that have a saved configuration.
            getModel().setValue("copyallstruct", false);
            this.getView().setEnable(Boolean.FALSE, new String[]{"copyallstruct"});
        }
    }

    @Override
    @Nullable
    public String sendConfig() {
        // Checks run in the order scenario, organisation, source scenario, module selection; the
        // first missing item throws and no JSON is returned.
        IDataModel model = getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。",
                    "DispatchParamSettingPlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject mergeEntity = (DynamicObject) getModel().getValue("mergeentity");
        if (mergeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。",
                    "DispatchParamSettingPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject srcScene = (DynamicObject) getModel().getValue("srcscenario");
        if (Objects.isNull(srcScene)) {
            throw new KDBizException(ResManager.loadKDString("请选择数据来源.情景。",
                    "DispatchParamSettingPlugin_8",
                    "fi-bcm-formplugin", new Object[0]));
        }

        // Each checkbox value is cast to boolean, so it must hold a non-null Boolean; at least one
        // of the five must be ticked.
        boolean mergeNode = (boolean) getModel().getValue("mergenode");
        boolean mergeStruct = (boolean) getModel().getValue("mergestruct");
        boolean copyAllStruct = (boolean) getModel().getValue("copyallstruct");
        boolean investRef = (boolean) getModel().getValue("investref");
        boolean dynamicType = (boolean) getModel().getValue("dynamictype");
        if (!mergeNode && !mergeStruct && !investRef && !dynamicType && !copyAllStruct) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一项合并信息或持股比例信息。", "DispatchParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject periodDyn = (DynamicObject) model.getValue("period");
        DynamicObject yearDyn = (DynamicObject) model.getValue("year");

        // Every value is stored as a string; ids come from getString("id").
        Map<String, String> data = new HashMap<>(16);
        data.put("mergeentity", mergeEntity.getString("id"));
        data.put("srcscenario", srcScene.getString("id"));
        data.put("yearoffset", (String) getModel().getValue("yearoffset"));
        data.put("periodoffset", (String) getModel().getValue("periodoffset"));

        data.put("effectiverange", (String) getModel().getValue("effectiverange"));

        MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection) getValueOnModel("invrelationtype");
        if (invRelation != null) {
            // Ids are gathered into a set, so duplicates are dropped and their order in the joined
            // string is not fixed.
            data.put("invrelationtype", String.join(",", invRelation.stream()
                    .map(p -> p.getString("fbasedataid.id")).collect(Collectors.toSet())));
        }

        // mergeset lists the mapping string of each InvCopyModuleEnum whose checkbox is ticked;
        // with only mergenode ticked it holds just that one string, which the operator turns back
        // into a single true flag.
        Set<String> mergSet = Arrays.stream(InvCopyModuleEnum.values()).filter(e -> (Boolean) getModel().getValue(e.type()))
                .map(InvCopyModuleEnum::getMappingStr).collect(Collectors.toSet());
        data.put("mergeset", String.join(",", mergSet));
        // Year and period are optional and are left out of the JSON when not chosen.
        if (null != yearDyn) {
            data.put("year", yearDyn.getString("id"));
        }
        if (null != periodDyn) {
            data.put("period", periodDyn.getString("id"));
        }
        // sendScene returns the fixed initdata scenario if there is one, otherwise the field's id;
        // a zero result falls back to the field value already checked above.
        if (sendScene() == null|| sendScene() == 0) {
            data.put("scenario", sceneDyn.getString("id"));
        } else {
            data.put("scenario", Objects.requireNonNull(sendScene()).toString());
        }

        return SerializationUtils.toJsonString(data);
    }

    @Nullable
    @Override
    public Long sendScene() {
        // This uses the same initdata lookup as afterCreateNewData: a non-zero fixed scenario
        // wins, and otherwise the scenario field is required and its id is returned.
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map<String, Object>) sceneParam.get("scenario")).get("id");
        if (scenarioId == null || scenarioId == 0) {
            DynamicObject sceneDyn = (DynamicObject) getModel().getValue("scenario");
            if (sceneDyn == null) {
                throw new KDBizException(ResManager.loadKDString("请选择“情景”。",
                        "DispatchParamSettingPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
            }
            return sceneDyn.getLong("id");
        } else {
            return scenarioId;
        }
    }

    @Override
    public String getConfigFromFormShowParameter() {
        // This only delegates to the interface default; the edit branch of afterCreateNewData
        // reads the saved JSON through it.
        return IScheduleSubPage.super.getConfigFromFormShowParameter();
    }
}
