/*
 * Backs a settings subpage for a formula data-collection task: the user picks scenario, year,
 * period, several organisation members, report templates and run flags, and the page turns them
 * into a JSON config string. When an existing record opens, afterCreateNewData rebuilds the fields
 * from the stored config. The organisation pick is made in a modal member selector; its result is
 * kept as JSON in the page cache, and the field itself only shows text. sendConfig checks the
 * required fields, then merges model values with that cached list. sendScene returns the scenario
 * id.
 */
package kd.fi.bcm.task.formulacollect;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.task.common.IScheduleSubPage;

/**
 * description:
 * 公式取数设置
 */
public class FormulaCollectPlugin extends AbstractBaseFormPlugin implements IScheduleSubPage {

    /**
     * Single-member F7 fields that initialize registers so they only allow leaf members.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Separator for the template id list. sendConfig joins ids with the same comma, so
     * afterCreateNewData can split a saved config back into ids.
     */
    private static final String MUL_SPLIT = ",";

    /**
     * Builds a field-to-LEAF map for scenario, year and period and passes it to
     * initSingleMemberF7, so these three pickers are set up before the form shows.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * The entity field gets a click listener rather than an F7 listener, because click opens the
     * custom multi-member selector. The template basedata field gets a before-select hook.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("entity");
        BasedataEdit multiTemplate = (BasedataEdit) this.getControl("template");
        multiTemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("template".equals(name)) {
            ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("templatetype", "!=", TemplateTypeEnum.MSN.getType() + "");
            lsp.getQFilters().add(qFilter);
        }
    }

    /**
     * Keeps dependent fields in step. Toggling executeorder always resets reexecute to false and
     * shows it only while executeorder is true. Clearing year also clears period. Clearing the
     * entity text drops the cached member list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("executeorder".equals(propName)) {
            this.setValue("reexecute", false);
            if ((Boolean) e.getChangeSet()[0].getNewValue()) {
                this.getView().setVisible(true, "reexecute");
            } else {
                this.getView().setVisible(false, "reexecute");
            }
        } else if ("year".equals(propName)
                && null == e.getChangeSet()[0].getNewValue()) {
            this.getModel().setValue("period", null);
        } else if ("entity".equals(propName)
                && (null == e.getChangeSet()[0].getNewValue()
                || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
            this.getPageCache().remove(DimTypesEnum.ENTITY.getNumber());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> sceneParam = (Map) this.getView().getFormShowParameter().getCustomParam("initdata");

        Long scenarioId = sceneParam.get("scenario") == null ? null : (Long) ((Map) sceneParam.get("scenario")).get("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The cleardata option is visible only when the model's isClearDataBeforeCal parameter is
        // on.
        boolean clearData = ConfigServiceHelper.getBoolParam(this.getModelId(), "isClearDataBeforeCal");
        this.getView().setVisible(clearData, "cleardata");
        if (OperationStatus.ADDNEW == status) {
            // 新增情况下专项设置时默认执行顺序为false
            this.setValue("executeorder", false);
            // 新增情况下专项设置时选择了执行顺序，默认重写false
            this.setValue("reexecute", false);
            this.getView().setVisible(false, "reexecute");
            if (scenarioId != null && scenarioId != 0) {
                this.getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(false, "scenario");
            }
        } else {
            // Edit or view mode: reloads every field from the stored JSON config. A blank config
            // leaves an empty map, so each field is set to null.
            String configStr = getConfigFromFormShowParameter();
            Map<String, Object> configMap = new HashMap<>(16);
            if (!StringUtils.isBlank(configStr)) {
                configMap = SerializationUtils.fromJsonString(configStr, Map.class);
            }
            this.getModel().setValue("scenario", configMap.get("scenario"));
            // A scenario passed in from the caller overrides the stored one.
            if (scenarioId != null && scenarioId != 0) {
                this.getModel().setValue("scenario", scenarioId);
                this.getView().setEnable(false, "scenario");
            }
            this.getModel().setValue("year", configMap.get("year"));
            this.getModel().setValue("period", configMap.get("period"));
            this.getModel().setValue("executeorder", configMap.get("executeorder"));
            this.getModel().setValue("reexecute", configMap.get("reexecute"));
            this.getModel().setValue("cleardata", configMap.get("cleardata"));
            // In this mode the scenario is disabled even when no caller scenario was given.
            this.getView().setEnable(false, "scenario");
            // This unboxes the loaded value, so the config is expected to hold a boolean under
            // executeorder.
            if (!(Boolean) this.getModel().getValue("executeorder")) {
                this.getView().setVisible(false, "reexecute");
            }

            // Entity is stored as a list of maps with name, number and a scope given as a numeric
            // string. The list is turned into display text for the field, and the raw list is put
            // back into the page cache so sendConfig can send it again unchanged.
            if (configMap.get("entity") instanceof List) {
                List<Map<String, String>> multiDim = (List<Map<String, String>>) configMap.get("entity");
                if (!CollectionUtil.isEmpty(multiDim)) {
                    StringBuilder showName = new StringBuilder();
                    for (Map<String, String> item : multiDim) {
                        buildMultiF7ShowName(showName, item.get("name"), item.get("number"), Integer.parseInt(item.get("scope")));
                    }
                    // Drops the last character of the joined display text.
                    getModel().setValue("entity", showName.substring(0, showName.length() - 1));
                    this.getPageCache().put(DimTypesEnum.ENTITY.getNumber(), SerializationUtils.toJsonString(multiDim));
                }
            }

            // Drops template ids that no longer exist. For example, a stored "101,202" where only
            // 101 is still in bcm_templateentity sets the field to [101]. If none are left, the
            // field stays empty. A token that is not a number makes parseLong throw.
            String templateStr = configMap.get("template") == null ? "" : configMap.get("template").toString();
            if (StringUtils.isNotEmpty(templateStr)) {
                List<Long> templateIds = Arrays.stream(templateStr.split(MUL_SPLIT)).map(Long::parseLong).collect(Collectors.toList());
                Set<Long> exists = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter("id", "in", templateIds).toArray())
                        .stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
                templateIds.removeIf(id -> !exists.contains(id));
                if (!templateIds.isEmpty()) {
                    this.getModel().setValue("template", templateIds.toArray());

                }
            }
        }
    }

    /**
     * Clicking the entity field opens the multi-member selector for the dimension numbered
     * "Entity"; that number also becomes the callback action id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("entity".equals(key)) {
            showMultiMemberF7("Entity");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (closedCallBackEvent.getReturnData() != null && "Entity".equals(key)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            MultiF7Results mps = MultiF7Results.buildParam(doc);
            if (doc.isEmpty()) {
                this.getModel().setValue(key, null);
                this.getPageCache().remove(key);
            } else {
                this.getModel().setValue(key, mps.getShowText());
                this.getPageCache().put(key, SerializationUtils.toJsonString(mps.toList()));
            }
        }
    }


    /**
     * Checks scenario, organisation and template in that order and throws a KDBizException for the
     * first one that is missing. It then builds the config map that afterCreateNewData reads back.
     */
    @Override
    public String sendConfig() {
        IDataModel model = this.getModel();
        // 1.情景
        DynamicObject sceneDyn = (DynamicObject) model.getValue("scenario");
        if (sceneDyn == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "DispatchParamSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

        // 2.组织
        String multiEntityStr = getPageCache().get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isEmpty(multiEntityStr)) {
            throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "DispatchParamSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        // 3.取数模板
        if (!(getModel().getValue("template") instanceof DynamicObjectCollection) || ((DynamicObjectCollection) getModel().getValue("template")).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择报表模板。", "DispatchParamSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("scenario", sceneDyn.getLong("id"));
        DynamicObject yearObj = (DynamicObject) model.getValue("year");
        // Year and period are optional; when they are empty, 0 is sent in place of an id.
        result.put("year", yearObj == null ? 0L : yearObj.getLong("id"));
        DynamicObject periodObj = (DynamicObject) model.getValue("period");
        result.put("period", periodObj == null ? 0L : periodObj.getLong("id"));

        result.put("entity", SerializationUtils.fromJsonString(multiEntityStr, List.class));
        result.put("executeorder", getModel().getValue("executeorder"));
        result.put("reexecute", getModel().getValue("reexecute"));
        result.put("cleardata", getModel().getValue("cleardata"));
        DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue("template");
        // Each row of the multi-select collection holds the chosen template's id in
        // fbasedataid_id. These are joined with commas, for example "101,202".
        List<String> templateIds = templates.stream().map(s -> s.getString("fbasedataid_id")).collect(Collectors.toList());
        String templateStr = String.join(",", templateIds);
        result.put("template", templateStr);

        return SerializationUtils.toJsonString(result);
    }

    @Override
    public Long sendScene() {
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        return sceneDyn == null ? 0L : sceneDyn.getLong("id");
    }

    /**
     * Resolves the dimension by number within the current model. If it is not found, nothing
     * opens. The modal gets the dimension's dseq, the model id and the number as "sign". Its close
     * callback uses the number as action id, which is what closedCallBack checks for.
     */
    private void showMultiMemberF7(String number) {
        long modelId = this.getModelId();
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, number));
        if (dim != null) {

            FormShowParameter para = new FormShowParameter();
            // 此处固定使用企业单一维度基础资料多选缓存界面，如需自定义，请修改为用户自定义单一维度多选基础资料界面
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);

            Map<String, Object> params = new HashMap<>();
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(modelId));
            params.put("sign", number);
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));

            IFormView view = this.getView();
            CloseCallBack closeCallBack = new CloseCallBack(this, number);
            para.setCloseCallBack(closeCallBack);
            view.showForm(para);
        }
    }

    @Override
    public long getModelId() {
        return (Long) this.getFormCustomParam("model");
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }
}
