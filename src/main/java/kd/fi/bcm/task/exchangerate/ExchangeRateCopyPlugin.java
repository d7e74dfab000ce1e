/*
 * Backs the settings form of the exchange-rate copy task. When a new form opens, it fills the
 * fields from saved JSON and from the task context, and it restricts member lookups. sendConfig
 * turns the form back into the JSON that ExchangeRateCopyOperator reads, so field keys here and
 * there must stay in step. sendScene gives the caller the chosen scenario.
 */
package kd.fi.bcm.task.exchangerate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

public class ExchangeRateCopyPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * These form field keys are also the JSON keys of the saved configuration.
     */
    private static final String SOURCE_SCENARIO = "source_scenario";
    private static final String YEAR_OFFSET = "yearoffset";
    private static final String PERIOD_OFFSET = "periodoffset";

    private static final List<String> dimKeys = Arrays.asList("scenario", "year",
            "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Maps each key in dimKeys to LEAF, so initSingleMemberF7 sets up scenario, year and
        // period as leaf-only single-member pickers.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin sends lookups on the entity and source scenario fields through
        // beforeF7Select for filtering.
        BasedataEdit rateEntity = (BasedataEdit) this.getControl("entity");
        rateEntity.addBeforeF7SelectListener(this);
        BasedataEdit sourceScenario = (BasedataEdit) this.getControl(SOURCE_SCENARIO);
        sourceScenario.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getFormCustomParam("model");
        this.getModel().setValue("model", modelId);
        //任务上下文
        Map<String, Object> sceneParam = (Map<String, Object>) this.getView().getFormShowParameter()
                .getCustomParam("initdata");
        // The task context may carry a scenario map with an id; if it doesn't, the value stays
        // null.
        Long scenarioid = sceneParam.get("scenario") == null ? null
                : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> configMap = new HashMap<>(16);

        //配置参数
        String configStr = getConfigFromFormShowParameter();
        // With no saved config the map stays empty. Every field below is then set to null, except
        // the two offsets, which get 0 and -1.
        if (!StringUtils.isBlank(configStr)) {
            configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        }
        // 配置参数
        this.getModel().setValue("scenario", configMap.get("scenario"));
        // A non-zero scenario from the task context overrides the saved one and locks the field.
        // Otherwise the saved scenario stays editable unless the form is in edit status.
        if (scenarioid != null && scenarioid != 0L) {
            this.getModel().setValue("scenario", scenarioid);
            this.getView().setEnable(false, "scenario");
        }
        //编辑状态下不允许修改情景
        if (OperationStatus.EDIT == status) {
            this.getView().setEnable(false, "scenario");
        }
        this.getModel().setValue("year", configMap.get("year"));
        this.getModel().setValue("period", configMap.get("period"));
        this.getModel().setValue("entity", configMap.get("entity"));

        this.getModel().setValue(SOURCE_SCENARIO, configMap.get(SOURCE_SCENARIO));
        // The defaults are strings, the same ones the operator uses when a key is missing.
        this.getModel().setValue(YEAR_OFFSET, configMap.getOrDefault(YEAR_OFFSET, "0"));
        this.getModel().setValue(PERIOD_OFFSET, configMap.getOrDefault(PERIOD_OFFSET, "-1"));
    }

    /**
     * F7过滤：按体系和叶子节点过滤，汇率组织F7另外只显示汇率组织
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        filterList.add(modelFilter);
        filterList.add(new QFilter("isleaf", "=", "1"));
        // The property name decides the filter: only the entity field adds isexchangerate = 1,
        // while source scenario gets just the model and leaf conditions.
        if ("entity".equals(key)) {
            QFilter rateOrg = new QFilter("isexchangerate", "=", "1");
            filterList.add(rateOrg);
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    /**
     * 发送配置选项的JSON串
     *
     * @return sendConfig
     */
    @Override
    public String sendConfig() {
        // Checks run in the order scenario, entity, source scenario. The first missing one throws
        // KDBizException and no JSON is produced; year and period may be left empty.
        IDataModel model = this.getModel();
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "ExchangeRateCopyPlugin_1", "fi-bcm-formplugin"));
        }
        DynamicObject entityDyn = (DynamicObject) model.getValue("entity");
        if (entityDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“汇率组织”。", "ExchangeRateCopyPlugin_2", "fi-bcm-formplugin"));
        }
        DynamicObject sourceScene = (DynamicObject) model.getValue(SOURCE_SCENARIO);
        if (sourceScene == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“来源情景”。", "ExchangeRateCopyPlugin_3", "fi-bcm-formplugin"));
        }
        Map<String, Object> result = new HashMap<>(16);
        // Lookups are stored as ids. An empty year or period is written as 0, which the operator
        // passes to OperatorHelper.calYearAndPeriod.
        result.put("scenario", getDynId(sceneDyn));
        result.put("year", getDynId((DynamicObject) model.getValue("year")));
        result.put("period", getDynId((DynamicObject) model.getValue("period")));
        result.put("entity", getDynId(entityDyn));
        result.put(SOURCE_SCENARIO, getDynId(sourceScene));
        // The offsets are written as raw field values; the operator casts them to String and
        // parses them as ints.
        result.put(YEAR_OFFSET, this.getModel().getValue(YEAR_OFFSET));
        result.put(PERIOD_OFFSET, this.getModel().getValue(PERIOD_OFFSET));
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 发送当前选择的情景
     *
     * @return sceneNodeId
     */
    @Override
    public Long sendScene() {
        // Returns 0 through getDynId when no scenario is selected.
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return getDynId(sceneDyn);
    }

    /**
     * Reads the id of a selected record and returns 0 for an empty field, so the JSON never holds
     * a null id.
     */
    private Long getDynId(DynamicObject dyn) {
        if (dyn != null) {
            return dyn.getLong("id");
        }
        return 0L;
    }
}
