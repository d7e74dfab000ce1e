/*
 * Edits a list of rows, each pairing a scenario and a current period with an exchange period,
 * stored as a JSON array under "entryentity". On load, setParams turns the stored scenario and
 * period numbers back into member ids and fills the grid. On save, getCustomParams has customParam
 * rebuild the array from the grid by member numbers and stamp every row with the current user and
 * time. validateMustInput rejects incomplete rows and repeated scenario/current-period pairs.
 * beforeF7Select narrows each lookup to enabled members of the current model, and binds periods to
 * the row's chosen scenario.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

import org.apache.commons.collections.CollectionUtils;

@SuppressWarnings("unused")
public class ParamSetCm056Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; the three lookup fields then all send their selection
        // dialogs to beforeF7Select, which tells them apart by property name.
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        ((BasedataEdit) this.getControl("applyscenario")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("exchangeperiod")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("currentperiod")).addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs for every toolbar item; only "add" and "del" get extra handling
        // here, and any other key does nothing more.
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case "add":
                this.getModel().createNewEntryRow("entryentity");
                break;
            case "del":
                this.deleteEntry();
                break;
            default:
        }
    }

    /**
     * Removes the selected grid rows; with no row selected it only shows a tip and deletes
     * nothing.
     */
    private void deleteEntry() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行再操作", "ConfigCM044EditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows("entryentity", selectRows);
    }
    
    @Override
    protected void setParams() {
        super.setParams();
        ParamSettingModel model = this.getParamSettingModel();
        JSONObject params = (JSONObject) model.getParamsWithDateType();
        // A missing setting, or one without an "entryentity" array, yields an empty array, so the
        // loop adds no rows.
        JSONArray entry = params != null && params.getJSONArray("entryentity") != null ? params.getJSONArray("entryentity") : new JSONArray();
        // Member lookups below are keyed by the model number, derived once from the current model
        // id.
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        for (Object e : entry) {
            JSONObject data = (JSONObject) e;

            // Each stored row holds numbers, which are resolved to tree nodes so the grid's
            // basedata fields can be set by id.
            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNumber, data.getString("sceario"));
            IDNumberTreeNode currentPeriod = MemberReader.findPeriodMemberByNum(modelNumber, data.getString("currentPeriod"));
            IDNumberTreeNode exchangePeriod = MemberReader.findPeriodMemberByNum(modelNumber, data.getString("exchangePeriod"));
            // Each stored row gets a fresh grid row, and all five values are written at the index
            // it returns, so rows keep the stored order.
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("applyscenario", scene.getId(), index);
            this.getModel().setValue("currentperiod", currentPeriod.getId(), index);
            this.getModel().setValue("exchangeperiod", exchangePeriod.getId(), index);
            this.getModel().setValue("user", data.get("userId"), index);
            this.getModel().setValue("updatetime", data.getDate("modifyTime"), index);
        }
    }

    @Override
    protected PsResultModel getCustomParams() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // An empty grid returns the base result unchanged, so this class writes no "entryentity"
        // array; otherwise the array goes into the base params when they are a Map.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();

        if (params instanceof Map) {
            this.customParam((Map<String, Object>) params);
        }

        return customParams;


    }
    
    /**
     * Builds one JSON object per grid row from the numbers of the chosen scenario and periods, in
     * the shape setParams reads back, and puts the array under "entryentity", replacing any value
     * already there.
     */
    protected void customParam(Map<String, Object> params) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        JSONArray array = new JSONArray();
        entryEntity.forEach(dy -> {
            JSONObject obj = new JSONObject();
            obj.put("sceario", dy.get("applyscenario.number"));
            obj.put("currentPeriod", dy.get("currentperiod.number"));
            obj.put("exchangePeriod", dy.get("exchangeperiod.number"));
            // Every row gets the user and time of this save rather than the loaded values, so
            // saving restamps rows that were not edited.
            obj.put("userId", RequestContext.get().getCurrUserId());
            obj.put("modifyTime", format.format(new Date()));
            array.add(obj);
        });
        params.put("entryentity", array);
    }
    
    /**
     * Walks the rows in order and stops at the first problem, showing a tip with a 1-based row
     * number and returning false; a grid with no rows passes.
     */
    @Override
    protected boolean validateMustInput() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Map<String, Integer> map = new HashMap<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject e = entryEntity.get(i);
            // 为空时不保存
            if (e.getDynamicObject("applyscenario") == null || e.getDynamicObject("currentperiod") == null || e.getDynamicObject("exchangeperiod") == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s行情景、当前期间、上年同期查询期间中存在为空的情况，请补充完整后再保存。", "SamePeriodLastYearConfigPlugin_1", "fi-bcm-formplugin", new Object[0]), i + 1));
                return false;
            }
            // 不能重复设置
            String sceneNum = e.getDynamicObject("applyscenario").getString("number");
            String curNum = e.getDynamicObject("currentperiod").getString("number");
            // The key joins only the scenario and current-period numbers, so two rows with the
            // same pair are rejected even when their exchange periods differ.
            String key = String.join("|", sceneNum, curNum);
            if (map.get(key) != null) {
                // The map holds the 0-based index of the first row with the key: rows 1 and 3
                // sharing a pair give map.get(key)+1 = 1 and i+1 = 3 in the message.
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1s行和第%2s行的情景和当前期间一样，不支持多次设置。", "SamePeriodLastYearConfigPlugin_2", "fi-bcm-formplugin", new Object[0]), map.get(key) + 1, i + 1));
                return false;
            }
            map.put(key, i);
        }
        return true;
    }
    
    /**
     * Every lookup is limited to enabled members of the current model; the filter is set on the
     * list before the field-specific conditions are appended to the same qf object.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter qf = new QFilter("model", "=", getModelId()).and("enable", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qf);
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("applyscenario".equals(key)) {
            // The scenario lookup leaves out the member numbered "Scenario".
            qf.and(new QFilter("number", "!=", "Scenario"));
        } else if ("currentperiod".equals(key) || "exchangeperiod".equals(key)) {
            // Period lookups depend on the scenario already chosen in the same row.
            DynamicObject scene = (DynamicObject) this.getModel().getValue("applyscenario", beforeF7SelectEvent.getRow());
            if (scene != null) {
                // Periods are limited to the ids PeriodUtils returns for that scenario; an empty
                // or null set adds no id condition, leaving all enabled periods of the model.
                Set<Long> ids = PeriodUtils.getPeriodByScene(getModelId(), scene.getLong("id"));
                if (CollectionUtils.isNotEmpty(ids)) {
                    qf.and(new QFilter("id", "in", ids));
                }
            } else {
                // no scenario chosen yet: offer no periods
                qf.and(new QFilter("1", "=", 0));
            }
        }
    }
}
