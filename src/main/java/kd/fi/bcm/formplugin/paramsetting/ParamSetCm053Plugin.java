/*
 * Lets a user edit a parameter setting as a grid of scenario rows, then saves those rows into the
 * setting's JSON params. When the setting number is CM053, each row shows a type and a setting.
 * For any other number, the entity range column is shown instead and new rows get the EXCEPTION
 * type. setParams rebuilds the rows from stored params, and getCustomParams/customParam write them
 * back. Scenarios are chosen through an F7 list whose callback is "selectScene". Entities are
 * chosen through a modal form whose callback is "entity". Both callbacks and getEntityScope act on
 * the first selected grid row, or row 0 if none is selected.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles toolbar clicks, field clicks, property changes and dialog callbacks, and registers
 * itself as the F7 listener for the scene field.
 */
public class ParamSetCm053Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    /**
     * Serves as the grid key and as the array key inside the stored params JSON.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String TYPE = "type";
    private static final String SCENE = "scene";
    private static final String SETTING = "setting";
    private static final String USER = "user";
    private static final String UPDATETIME = "updatetime";
    /**
     * Holds the readable text of an entity range; ENTITY_SCOPE holds the same range as a
     * serialized DimensionVersionScope. Every writer in this class sets or clears the two
     * together.
     */
    private static final String ENTITY = "entity";
    private static final String ENTITY_SCOPE = "entity_scope";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "add" and "del" on this toolbar are handled in itemClick.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("entity");
        BasedataEdit sceneField = (BasedataEdit) this.getControl(SCENE);
        // Lets beforeF7Select filter and preselect the scenario list.
        sceneField.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "add":
                // New rows get type APPLY for CM053 and EXCEPTION otherwise, with setting "0" in
                // both cases.
                int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                if(isCM053()) {
                    this.getModel().setValue(TYPE, CM053TypeEnum.APPLY.getValue(), row);
                    this.getModel().setValue(SETTING, "0", row);
                } else {
                    this.getModel().setValue(TYPE, CM053TypeEnum.EXCEPTION.getValue(), row);
                    this.getModel().setValue(SETTING, "0", row);
                }
                break;
            case "del":
                deleteEntry();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the entity field opens the dialog. When the current row already has a scope, its
        // range list is passed so the dialog starts with that selection. The result comes back to
        // closedCallBack under the action id "entity".
        if (ENTITY.equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_applyentity_f7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", this.getModelId());
            DimensionVersionScope entityScope = getEntityScope();
            if(entityScope != null) {
                formShowParameter.setCustomParam("selecteditems", ObjectSerialUtil.toByteSerialized(entityScope.getSelectRangeList()));
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean isCM053() {
        // The parameter number is compared case-insensitively, so "cm053" also matches.
        return "CM053".equalsIgnoreCase(getParamSettingModel().getNumber());
    }

    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected, a tip is shown and no row is deleted.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    @Override
    protected void setParams() {
        super.setParams();
        // Column visibility and the title are set before any rows are filled in.
        setFieldSettingHide();
        ParamSettingModel model = this.getParamSettingModel();
        JSONObject params = (JSONObject) model.getParamsWithDateType();
        if (params != null) {
            // A missing entry array is treated as empty, so no rows are created.
            JSONArray entry = params.getJSONArray(ENTRYENTITY) == null ? new JSONArray() : params.getJSONArray(ENTRYENTITY);
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId())
                    .getDimensionByNumber("Entity");

            DimensionVersionScope dstScope = new DimensionVersionScope(getModelId(), entityDimension.getId());

            for (Object row : entry) {
                JSONObject data = (JSONObject) row;
                // Rows store the scenario by number. Here the number is resolved back to a member
                // so the field can take its id.
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberByNum(modelNumber, data.getString("sceneNumber"));
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(TYPE, data.get(TYPE), index);
                this.getModel().setValue(SCENE, sceneMember.getId(), index);
                this.getModel().setValue(SETTING, data.get(SETTING), index);
                this.getModel().setValue(USER, data.get("userId"), index);
                this.getModel().setValue(UPDATETIME, data.getDate("modifyTime"), index);
                JSONArray entityArray = data.getJSONArray(ENTITY);
                // Rows saved without entities leave both ENTITY and ENTITY_SCOPE empty.
                if (entityArray != null && !entityArray.isEmpty()) {
                    // Each row gets a new scope, so ranges from an earlier row are not carried
                    // into this one.
                    dstScope = new DimensionVersionScope(getModelId(), entityDimension.getId());
                    // rebuild the scope from the stored id/scope/isexcept entries
                    for (Object object : entityArray) {
                        JSONObject sub = (JSONObject) object;
                        // Each stored element carries id, scope and isexcept. The scope is parsed
                        // as an int, and isexcept is turned into text before the ExceptEnum
                        // lookup, so a number or a boolean both work.
                        dstScope.addDimMemRange(LongUtil.toLong2(sub.get("id")), Integer.parseInt(sub.get("scope").toString()), ExceptEnum.getExcepByCode(sub.get("isexcept") + ""));
                    }
                    this.getModel().setValue(ENTITY, dstScope.toPlantString(true), index);
                    this.getModel().setValue(ENTITY_SCOPE, ObjectSerialUtil.toByteSerialized(dstScope), index);
                }
            }
        }
    }

    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // An empty grid returns the parent's result unchanged, and no entry array is added.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        // Rows are merged in only when the parent params are a Map.
        if (params instanceof Map) {
            customParam((Map<String, Object>) params);
        }
        return customParams;
    }

    protected void customParam(Map<String, Object> params) {
        // modifyTime is written as text in this pattern, and setParams reads it back with getDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String, Object>> list = new ArrayList<>();
        // Every row is stamped with the saving user and the current time. The row's own user and
        // updatetime fields are not read.
        entryEntity.forEach(dy -> {
            Map<String, Object> map = new HashMap<>();
            map.put(TYPE, dy.get(TYPE));
            map.put(SETTING, dy.get(SETTING));
            // The scenario is saved by number, not id. setParams looks it up again on load.
            map.put("sceneNumber", dy.get("scene.number"));
            map.put("userId", RequestContext.get().getCurrUserId());
            map.put("modifyTime", format.format(new Date()));
            String entityScope = dy.getString(ENTITY_SCOPE);
            if (StringUtils.isNotEmpty(entityScope)) {
                DimensionVersionScope entityScopeObj = ObjectSerialUtil.deSerializedBytes(entityScope);
                // The range list is saved, in the same shape that setParams and fillBackEntity
                // parse with id/scope/isexcept.
                map.put(ENTITY, entityScopeObj.getSelectRangeList());
            } else {
                map.put(ENTITY, "");
            }
            list.add(map);

        });
        params.put(ENTRYENTITY, list);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int currentRowIndex = changeData.getRowIndex();
        // Changing the type, setting or scene stamps the row's user and update time. Clearing one
        // of these fields returns early and leaves the stamp as it was.
        if (TYPE.equals(key) || SETTING.equals(key) || SCENE.equals(key)) {
            if (null == newValue) {
                return;
            }

            if (SCENE.equals(key)) {
                DynamicObject newScene = (DynamicObject) newValue;
                long newSceneId = newScene.getLong("id");
                List<Long> selectScenePkIds = getSelectScenePkIds();
                boolean isExist = false;
                int existIndex = 0;
                for (int i = 0; i < selectScenePkIds.size(); i++) {
                    // The edited row is skipped because its id in the list is already the new one.
                    // Example: row ids [5, 7], and row 1 is changed to 5. The loop finds i = 0,
                    // the old value is restored, and the tip names row 1, which is existIndex + 1.
                    if (currentRowIndex != i && selectScenePkIds.get(i) == newSceneId) {
                        existIndex = i;
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    this.getModel().setValue(key, oldValue);
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("第%s行已存在新设的情景。", "ConfigCM044EditPlugin_0", "fi-bcm-formplugin", new Object[0]), (existIndex + 1)));
                    return;
                }
            }

            if (TYPE.equals(key)) {
                String newType = (String) newValue;
                boolean isEnable = true;
                // EXCEPTION forces ONLY_TIP and locks the setting cell. Any other type unlocks it
                // again.
                if(CM053TypeEnum.EXCEPTION.getValue().equals(newType)) {
                    this.getModel().setValue(SETTING, CM053SettingEnum.ONLY_TIP.getValue(), currentRowIndex);
                    isEnable = false;
                }
                this.getView().setEnable(isEnable, currentRowIndex, SETTING);
            }

            this.getModel().setValue(USER, RequestContext.getOrCreate().getCurrUserId(), currentRowIndex);
            this.getModel().setValue(UPDATETIME, TimeServiceHelper.now(), currentRowIndex);
        } else if (ENTITY.equals(key) && StringUtils.isEmpty((String)newValue)) {
            this.getModel().setValue(ENTITY_SCOPE, null, currentRowIndex);
        }
    }

    @Override
    protected boolean validateMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dy : entryEntity) {
            if (StringUtils.isBlank(dy.getString("scene.number"))) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("情景不能为空。", "CheckTmplBatchImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // This comes from the F7 list set up in beforeF7Select.
        if("selectScene".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            fillBackScene(returnData);
        } else if(ENTITY.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> returnData = ObjectSerialUtil.deSerializedBytes((String) closedCallBackEvent.getReturnData());
            fillBackEntity(returnData);
        }
    }

    private void fillBackEntity(Map<String, Object> returnData) {
        if(Objects.nonNull(returnData)){
            List<Map<String, Object>> items = (List<Map<String, Object>>)returnData.get("items");
            // An empty selection clears both entity fields of the current row.
            if(CollectionUtil.isEmpty(items)) {
                setEntityScope(null);
                return;
            }
            Dimension entityDimension = SchemeContext.getInstanceThreadCahce(getModelId())
                    .getDimensionByNumber("Entity");
            DimensionVersionScope ds = new DimensionVersionScope(getModelId(), entityDimension.getId());
            for (Map<String, Object> item : items) {
                // Items are parsed the same way as the stored entries in setParams.
                ds.addDimMemRange(LongUtil.toLong2(item.get("id")), Integer.parseInt(item.get("scope").toString()), ExceptEnum.getExcepByCode(item.get("isexcept") + ""));
            }
            setEntityScope(ds);
        }
    }

    private void setEntityScope(DimensionVersionScope entityScope) {
        // The scope goes to the first selected row, or to row 0 when nothing is selected.
        int currentRowIndex = getCurrentRowIndex();
        if(entityScope == null) {
            this.getModel().setValue(ENTITY, null, currentRowIndex);
            this.getModel().setValue(ENTITY_SCOPE, null, currentRowIndex);
        } else {
            this.getModel().setValue(ENTITY, entityScope.toPlantString(true), currentRowIndex);
            this.getModel().setValue(ENTITY_SCOPE, entityScope.toByteSerialized(), currentRowIndex);
        }
    }

    private DimensionVersionScope getEntityScope() {
        int currentRowIndex = getCurrentRowIndex();
        return DimensionVersionScope.deSerializedBytes(String.valueOf(this.getModel().getValue(ENTITY_SCOPE, currentRowIndex)));
    }

    private void fillBackScene(ListSelectedRowCollection returnData) {
        if(returnData == null) {
            return;
        }
        DynamicObjectCollection currentData = this.getModel().getEntryEntity(ENTRYENTITY);
        // Scenario numbers already in the grid are collected once, before any rows are added.
        Set<String> sceneNumberSet = currentData.stream().map(r -> r.getString("scene.number")).collect(Collectors.toSet());
        int currentRow = getCurrentRowIndex();
        for (ListSelectedRow sceneData : returnData) {
            // Scenarios already in the grid are skipped, so returning the preselected rows adds
            // nothing.
            if(!sceneNumberSet.contains(sceneData.getNumber())) {
                Object currentScene = this.getModel().getValue(SCENE, currentRow);
                // The first new scenario fills the current row if its scene is empty. After that
                // the row holds a scene, so each further scenario gets a new row. Example: an
                // empty current row and picks A and B give A in that row and B in an appended row.
                if(currentScene != null) {
                    currentRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                }
                this.getModel().setValue(SCENE, sceneData.getPrimaryKeyValue(), currentRow);
                // Only CM053 rows from this path get NOT_CONTROL. The setting field is hidden for
                // other numbers.
                if (isCM053()) {
                    this.getModel().setValue(SETTING, CM053SettingEnum.NOT_CONTROL.getValue(), currentRow);
                }
            }
        }
    }

    private int getCurrentRowIndex() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Row 0 is the fallback, so callbacks with no selection act on the first row.
        int currentRow = 0;
        if(selectRows.length > 0) {
            currentRow = selectRows[0];
        }
        return currentRow;
    }

    private void setFieldSettingHide() {
        // For CM053, setting and type are shown and entity is hidden. Otherwise this is reversed
        // and the panel title is replaced.
        this.getView().setVisible(isCM053(), SETTING, TYPE);
        this.getView().setVisible(!isCM053(), "entity");
        if(!isCM053()) {
            setCm044ShowTitle();
        }
    }

    public void setCm044ShowTitle() {
        Map<String, Object> updateParams = new HashMap<>(16);
        Map<String, Object> params = new HashMap<>(16);
        // The text is keyed by the current language name, so only that language's title is
        // replaced.
        params.put(Lang.get().name(),ResManager.loadKDString("例外范围","ParamSetCm053Plugin_1","fi-bcm-formplugin",new Object[0]));

        updateParams.put("text",params);
        this.getView().updateControlMetadata("advconap",updateParams);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if(SCENE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Lists only this model's scenarios, excludes the member numbered "Scenario", and
            // sorts by dseq.
            QFilter qFilter = new QFilter("model.id", "=", getModelId());
            qFilter.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qFilter), "dseq asc"));
            // The selection returns to closedCallBack under "selectScene" and is handled by
            // fillBackScene.
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectScene"));
            // Scenarios already in the grid are preselected in the list.
            showParameter.setSelectedRows(getSelectScenePkIds().toArray());
        }
    }

    private List<Long> getSelectScenePkIds() {
        // Returns one id per row in grid order, so index i matches row i. The duplicate check in
        // propertyChanged relies on this.
        return this.getModel().getEntryEntity(ENTRYENTITY).stream().map(r -> r.getLong("scene.id")).collect(Collectors.toList());
    }
}
