/*
 * Edits a configuration parameter whose value is a list of scene rows (type, scene, setting, user,
 * update time), shown in an entry grid and stored as a JSON list in the "json" field.
 * afterBindData rebuilds the grid from that JSON and caches the "config" value. Edits made through
 * propertyChanged, the scene F7 with its close callback, and the add/delete buttons keep scenes
 * unique per row and stamp the editing user and time. On save, beforeDoOperation turns the rows
 * back into JSON. afterDoOperation then refreshes check statuses when the CM044 switch has changed
 * and is on. The setting column is visible only for CM053.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description:配置参数，多情景控制
 */
public class ConfigCM044EditPlugin extends ConfigEditPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String TYPE = "type";
    private static final String SCENE = "scene";
    private static final String SETTING = "setting";
    private static final String USER = "user";
    private static final String UPDATETIME = "updatetime";
    private static final String OP_ADD = "addrow";
    private static final String OP_DELETE = "deleterow";
    /**
     * Page-cache key holding the "config" value captured in afterBindData; checkConfigIsChange
     * compares against it after a save.
     */
    private static final String OLD_CONFIG_CACHE = "old_config";

    /**
     * Registers the add/delete buttons for click and the scene field for beforeF7Select; without
     * the F7 listener the scene list would not be filtered or preselected.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(OP_ADD, OP_DELETE);
        BasedataEdit source = this.getControl(SCENE);
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            String jsonStr = (String) getModel().getValue("json");
            // Old rows are keyed by 1-based position to line up with the seq counter below, so
            // each current row is compared with whatever was saved at the same position, not with
            // the same scene.
            LinkedHashMap<Integer, SceneSettingVo> oldRowIndexToDataMap = new LinkedHashMap<>(16);
            if (StringUtils.isNotEmpty(jsonStr)) {
                List<SceneSettingVo> oldSceneSettingVoList = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
                for (int i = 0; i < oldSceneSettingVoList.size(); i++) {
                    oldRowIndexToDataMap.put(i + 1, oldSceneSettingVoList.get(i));
                }
            }
            DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            int seq = 0;
            List<Integer> tipSceneIsNullLine = new ArrayList<>(10);
            for (DynamicObject row : currentData) {
                seq++;
                SceneSettingVo oldData = oldRowIndexToDataMap.get(seq);
                SceneSettingVo sceneSettingVo = new SceneSettingVo();
                sceneSettingVo.setType(row.getString(TYPE));
                String sceneNumber = row.getString("scene.number");
                // A row without a scene is recorded and skipped rather than saved; after the loop
                // any such rows abort the save with a message listing their 1-based numbers, e.g.
                // rows 2 and 5 give "2,5".
                if (StringUtils.isEmpty(sceneNumber)) {
                    tipSceneIsNullLine.add(seq);
                    continue;
                }
                sceneSettingVo.setSceneNumber(sceneNumber);
                sceneSettingVo.setSetting(row.getString(SETTING));
                boolean needUpdate = false;
                // A row past the end of the old list has no counterpart, so it counts as changed
                // and gets the current user and time.
                if (oldData == null) {
                    needUpdate = true;
                } else {
                    // A difference in any one of type, scene number or setting re-stamps the row
                    // with the current user and time.
                    if (!oldData.getType().equals(row.getString(TYPE))
                            || !oldData.getSceneNumber().equals(sceneNumber)
                            || !oldData.getSetting().equals(row.getString(SETTING))) {
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    sceneSettingVo.setUserId(getUserId());
                    sceneSettingVo.setModifyTime(TimeServiceHelper.now());
                } else {
                    sceneSettingVo.setUserId(oldData.getUserId());
                    sceneSettingVo.setModifyTime(oldData.getModifyTime());
                }
                sceneSettingVo.setSeq(seq);
                sceneSettingVoList.add(sceneSettingVo);
            }
            if (!tipSceneIsNullLine.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行情景不能为空。", "ConfigCM044EditPlugin_2", "fi-bcm-formplugin", new Object[0]), Joiner.on(",").join(tipSceneIsNullLine)));
            }
            // An empty grid clears "json" to null instead of storing an empty JSON list.
            if (!sceneSettingVoList.isEmpty()) {
                getModel().setValue("json", SerializationUtils.toJsonString(sceneSettingVoList));
            } else {
                getModel().setValue("json", null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs only after a successful save; the saved record is reloaded by the first successful
        // primary key to read its number, "config" flag and model.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && "save".equals(e.getOperateKey())) {
            QFBuilder qfBuilder = new QFBuilder("id", "=", e.getOperationResult().getSuccessPkIds().get(0));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting",
                    "config,model,number,name", qfBuilder.toArray());
            String number = dy.getString("number");
            boolean open = dy.getBoolean("config");
            // Check statuses are refreshed only when the "config" value differs from the one
            // cached at bind time, the switch is now on, and the parameter is CM044; saving CM053
            // through this plugin skips it.
            if (checkConfigIsChange() && open && Objects.equals(number, "CM044")) {
                //刷新对账状态
                MergeStatusService.getInstance().updateCheckStatus(dy.getLong("model.id"));
                writeMultiLangLog(new OpNameMultiLangEnumBridge("“CM044”参数值修改成功。", "ConfigEditPlugin_10",
                                "fi-bcm-formplugin", "update param"),
                        new OPDescMultiLangEnumBridge("将“已提交”的对账状态刷为“已确认”。", "ConfigEditPlugin_9", "fi-bcm-formplugin", null));
            }
        }
    }


    /**
     * Loads the grid from the stored JSON. Each saved entry becomes a new row, and its scene
     * number is resolved to a member id within the current model. setDataChanged(false) at the end
     * keeps this rebuild from counting as an unsaved edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setFieldSettingHide();
        String config = (String) getModel().getValue("config");
        // An empty "config" is cached as "0", so a later save with "config" set to "0" does not
        // count as a change.
        getPageCache().put(OLD_CONFIG_CACHE, StringUtils.isEmpty(config) ? "0" : config);

        String jsonStr = (String) getModel().getValue("json");
        if (StringUtils.isNotEmpty(jsonStr)) {
            List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            list.forEach(r -> {
                int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                IDNumberTreeNode sceneMember = MemberReader.findScenaMemberByNum(modelNumber, r.getSceneNumber());
                this.getModel().setValue(TYPE, r.getType(), rowIndex);
                this.getModel().setValue(SCENE, sceneMember.getId(), rowIndex);
                this.getModel().setValue(SETTING, r.getSetting(), rowIndex);
                this.getModel().setValue(USER, r.getUserId(), rowIndex);
                this.getModel().setValue(UPDATETIME, r.getModifyTime(), rowIndex);
            });
        }
        getModel().setDataChanged(false);
    }

    /**
     * Reacts only to type, setting and scene edits. A null new value, such as a cleared field,
     * returns early without stamping user or time.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        int currentRowIndex = changeData.getRowIndex();
        if (TYPE.equals(key) || SETTING.equals(key) || SCENE.equals(key)) {
        } else {
            return;
        }
        if (null == newValue) {
            return;
        }
        if (SCENE.equals(key)) {
            DynamicObject newScene = (DynamicObject) newValue;
            long newSceneId = newScene.getLong("id");
            // The model already holds the new scene at currentRowIndex, so that index is skipped.
            // Example: scenes [A, B], row index 1 changed to A; A is found at index 0, the value
            // is reverted and the tip names row 1.
            List<Long> selectScenePkIds = getSelectScenePkIds();
            boolean isExist = false;
            int existIndex = 0;
            for (int i = 0; i < selectScenePkIds.size(); i++) {
                if (currentRowIndex != i && selectScenePkIds.get(i) == newSceneId) {
                    existIndex = i;
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                getModel().setValue(key, oldValue);
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行已存在新设的情景。", "ConfigCM044EditPlugin_0", "fi-bcm-formplugin", new Object[0]), existIndex + 1));
                return;
            }
        }
        if (TYPE.equals(key)) {
            String newType = (String) newValue;
            boolean isEnable = true;
            // Choosing the EXCEPTION type forces the setting to ONLY_TIP and locks the setting
            // cell; any other type unlocks it.
            if (CM053TypeEnum.EXCEPTION.getValue().equals(newType)) {
                getModel().setValue(SETTING, CM053SettingEnum.ONLY_TIP.getValue(), currentRowIndex);
                isEnable = false;
            }
            getView().setEnable(isEnable, currentRowIndex, SETTING);
        }
        // Every accepted change stamps the edited row with the current user and time;
        // beforeDoOperation recomputes these from the stored JSON on save.
        getModel().setValue(USER, getUserId(), currentRowIndex);
        getModel().setValue(UPDATETIME, TimeServiceHelper.now(), currentRowIndex);

    }

    /**
     * The scene picker lists only members of the current model, excludes the "Scenario" member,
     * and sorts by dseq. Scenes already in the grid are preselected, and the result returns
     * through the "selectScene" callback.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (SCENE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //set filter
            QFilter qFilter = new QFilter("model.id", "=", getModelId());
            qFilter.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qFilter), "dseq asc"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectScene"));
            showParameter.setSelectedRows(getSelectScenePkIds().toArray());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("selectScene".equals(actionId)) {
            // The picker's selected rows are passed to fillBackScene; any other action id is
            // ignored.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            fillBackScene(returnData);
        }
    }

    /**
     * Returns the first selected grid row, or 0 when nothing is selected, so fill-back starts at
     * the top row by default.
     */
    private int getCurrentRowIndex() {
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int currentRow = 0;
        if (selectRows.length > 0) {
            currentRow = selectRows[0];
        }
        return currentRow;
    }

    private void setFieldSettingHide() {
        //仅CM053显示控制列
        String configNumber = (String) getValue("number");
        // The number comparison ignores case, so "cm053" also shows the setting column.
        this.getView().setVisible(configNumber.equalsIgnoreCase("CM053"), SETTING);
    }

    private boolean isCM053() {
        String configNumber = (String) getValue("number");
        return configNumber.equalsIgnoreCase("CM053");
    }

    /**
     * One id per grid row, in row order, so index i matches row index i in propertyChanged's
     * duplicate check.
     */
    private List<Long> getSelectScenePkIds() {
        DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
        return currentData.stream().map(r -> r.getLong("scene.id")).collect(Collectors.toList());
    }


    /**
     * Adds picked scenes that are not already in the grid. The first new scene goes into the
     * current row if that row's scene is empty; otherwise a row is appended. Example: empty row 0
     * is selected and A and B are picked, so A fills row 0 and B gets a new row.
     */
    private void fillBackScene(ListSelectedRowCollection returnData) {
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection currentData = getModel().getEntryEntity(ENTRYENTITY);
        //选中行去重
        Set<String> sceneNumberSet = currentData.stream().map(r -> r.getString("scene.number")).collect(Collectors.toSet());
        int currentRow = getCurrentRowIndex();
        for (ListSelectedRow sceneData : returnData) {
            if (!sceneNumberSet.contains(sceneData.getNumber())) {
                Object currentScene = this.getModel().getValue(SCENE, currentRow);
                //当前行非空才新增一行
                if (currentScene != null) {
                    currentRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                }
                this.getModel().setValue(SCENE, sceneData.getPrimaryKeyValue(), currentRow);
                //控制列
                if (isCM053()) {
                    getModel().setValue(SETTING, CM053SettingEnum.NOT_CONTROL.getValue(), currentRow);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case OP_ADD:
                int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                // For parameters other than CM053, a new row is preset to the EXCEPTION type. For
                // CM053 the type is left for the user to choose.
                if (!isCM053()) {
                    this.getModel().setValue(TYPE, CM053TypeEnum.EXCEPTION.getValue(), row);
                }
                break;
            case OP_DELETE:
                deleteEntry();
                break;
            default:
        }
    }

    /**
     * Deletes all selected grid rows at once; with no selection it shows a tip and leaves the grid
     * unchanged.
     */
    private void deleteEntry() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getModel().deleteEntryRows(ENTRYENTITY, selectRows);
    }

    /**
     * Compares the model's current "config" value with the string cached at bind time; any
     * difference counts as a change.
     */
    private boolean checkConfigIsChange() {
        Object value = getModel().getValue("config");
        Object oldValue = getPageCache().get(OLD_CONFIG_CACHE);
        return !value.equals(oldValue);
    }
}
