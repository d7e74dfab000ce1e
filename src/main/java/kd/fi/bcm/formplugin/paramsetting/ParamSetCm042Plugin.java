/*
 * Edits a parameter setting whose extra data is a list of organization rows, each pairing an
 * entity member with a range value and a base-data type. When the form opens for a model, the rows
 * are rebuilt from the stored JSON. The toolbar's addrow item opens a modal member picker, and its
 * returned collection is merged in, skipping pairs already present. On save, getCustomParams
 * writes the rows back into the parameter map under "entryentity". A bare "0" or "1" stored value
 * is first turned into the CM042 preset default JSON with its "value" flag set.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetCm042Plugin extends ParamSetEditOperation implements BeforeF7SelectListener {

    /**
     * Shared by the class; setParams and afterCreateNewData write their failures here.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamSetCm042Plugin.class);

    @Override
    protected void setParams() {
        try {
            ParamSettingModel model = getParamSettingModel();
            // Only a bare "0" or "1" is rewritten; any other stored value reaches super.setParams
            // unchanged.
            if ("0".equals(model.getParams()) || "1".equals(model.getParams())) {
                QFBuilder qfBuilder = new QFBuilder("number","=","CM042");
                DynamicObject param = QueryServiceHelper.queryOne("epbs_preset_param", "defaultparams",
                        qfBuilder.toArray());
                // With no CM042 preset row, the params stay as the plain "0" or "1".
                if (param != null) {
                    JSONObject obj = (JSONObject) JSONObject.parse(param.getString("defaultparams"));
                    // The flag is inverted from the digit: "0" stores value true and "1" stores
                    // value false.
                    obj.put("value", "0".equals(model.getParams()));
                    model.setParams(obj.toJSONString());
                }
            }
        } catch (Exception ex) {
            // A failure here, such as a parse or cast error, is only logged; super.setParams still
            // runs with whatever the model's params hold at that point.
            log.error(ThrowableHelper.generatekernelMessageInfo(ex, 30));
        }
        super.setParams();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit s = (BasedataEdit) this.getView().getControl("scenario");
        // Without this registration, beforeF7Select would not run for the scenario picker.
        s.addBeforeF7SelectListener(this);

        // Routes clicks on this toolbar to itemClick, where addrow opens the organization picker.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String number = beforeF7SelectEvent.getProperty().getName();
        long modelId = getParamSettingModel().getModelId();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Every F7 handled here is first limited to enabled members of the current parameter
        // model.
        QFilter qf = new QFilter("model", "=", modelId).and("enable", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qf);
        // For the scenario field, the filter set just above is replaced by a new
        // ListFilterParameter. It keeps rows of the model whose number is not "Scenario", and it
        // no longer checks enable.
        if ("scenario".equals(number)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qfScenario = new QFilter("model.id", "=", getModelId());
            qfScenario.and("number", "!=", "Scenario");
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(qfScenario), null));

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            showSelectOrgView();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With model id 0 there is nothing to load, so the add-row button and its toolbar are
        // hidden and no rows are built.
        if(getModelId() == 0){
            getView().setVisible(false,"addrow","advcontoolbarap");
        }else{
            try {
                buildEntryEntity();
            } catch (Exception ex) {
                // A failure is logged and shown, and the form opens with its OK button disabled, so
                // the rows built before the error cannot be saved over the stored ones.
                log.error(ex);
                getView().showErrorNotification(ResManager.loadKDString("已保存的组织加载失败，参数不能保存。", "ParamSetCm042Plugin_0", "fi-bcm-formplugin", new Object[0]));
                getView().setEnable(false, "btnok");
            }
        }
    }

    /**
     * Reads the stored "entryentity" array for this model and parameter number, and appends one
     * row per JSONObject element, skipping other elements. Each member is looked up by its
     * basedatatype and entity id, and the result fills a new object's id and number and the row's
     * orgname. The range value and type are copied straight from the JSON.
     */
    private void buildEntryEntity() {
        JSONArray entryentity = (JSONArray) ParamSettingServiceHelper.getJsonChildKey(getModelId(), getParamSettingModel().getNumber(), "entryentity");
        if (CollectionUtils.isNotEmpty(entryentity)) {
            for (Object object : entryentity) {
                if (object instanceof JSONObject) {
                    int row = getModel().createNewEntryRow("entryentity");
                    long entityId = ((JSONObject) object).getLong("entity");
                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), ((JSONObject) object).getString("basedatatype"), entityId);
                    DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(((JSONObject) object).getString("basedatatype"));
                    entity.set("id", node.getId());
                    entity.set("number", node.getNumber());

                    this.getModel().setValue("rangevalue", ((JSONObject) object).getLong("rangevalue"), row);
                    this.getModel().setValue("basedatatype", ((JSONObject) object).getString("basedatatype"), row);
                    this.getModel().setValue("orgname", node.getName(), row);
                    this.getModel().setValue("entity", entity, row);
                }

            }
        }
    }

    private void showSelectOrgView() {
        // The model id goes into the page cache as a string before the picker opens.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getParamSettingModel().getModelId()));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter
                .setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // "selectmember" is the action id that closedCallBack matches to merge the picker's
        // result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isHiddenLocalradio", Boolean.TRUE.toString());
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        DynamicObjectCollection olddoc = getModel().getEntryEntity("entryentity");
        // A cancelled picker or a result of any other type leaves the rows as they are.
        if ("selectmember".equals(actionId) && closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
            selectOrgMember(olddoc, (DynamicObjectCollection) closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Appends the picked members that are not already in the grid, then selects the new rows
     * together with the rows that were selected before.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        /**
         * 记录已增加的行
         */
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = getControl("entryentity");
        int[] rows = eg.getSelectRows();
        HashSet<String> oldInfo = new HashSet<>();
        for (DynamicObject old : olddoc) {
            // The duplicate key is the entity number joined directly with the range value's
            // string. For example, number "E01" with range 2 gives "E012".
            oldInfo.add(old.getString("entity.number") + old.get("rangevalue"));
        }
        for (DynamicObject newone : newdoc) {
            // Returned rows are read by position: 2 is the number, 3 the name, 4 the entity id,
            // and 5 the range value.
            String number = newone.getString(2);
            Object range = newone.get(5);
            if (oldInfo.contains(number + range)) {
                continue;
            }
            int index = model.createNewEntryRow("entryentity");
            model.setValue("rangevalue", newone.get(5), index);
            model.setValue("orgname", newone.get(3), index);
            // Type and entity are set only when position 4 holds a valid long; otherwise the row
            // has only its range and name.
            if (LongUtil.isvalidLong(newone.get(4))) {
                model.setValue("basedatatype", "bcm_entitymembertree", index);
                model.setValue("entity", newone.get(4), index);
            }
            ///累计新增行
            list.add(index);
        }
        ///原有选中的行
        for (int t : rows) {
            // Earlier selections are added to the set, so a row that is both new and selected is
            // counted once.
            list.add(t);
        }
        // If nothing was added and nothing was selected, the grid selection is left untouched.
        if (list.size() == 0) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        /// 重新构造所有勾选行
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focused row is whichever index the set yields first, not the first row that was
        // added.
        eg.selectRows(rows, rows[0]);
    }
    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // With no rows, the parent result is returned as is, so no "entryentity" key is added.
        if(CollectionUtils.isEmpty(entryEntity))
            return super.getCustomParams();
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();
        // The rows are added only when the parent's params is a Map; otherwise the result is
        // returned without them.
        if(params instanceof Map)
            customParam((Map) params);
        return customParams;
    }
    /**
     * 自定义参数
     */
    protected void customParam(Map<String, Object> params) {
        // Each row becomes a map of entity id, basedatatype and rangevalue. The list replaces any
        // earlier "entryentity" value in params.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<Map<String,Object>> list=new ArrayList<>();
        entryEntity.forEach(dy->{
            Map<String,Object> map=new HashMap<>();
            map.put("entity",dy.get("entity_id"));
            map.put("basedatatype",dy.get("basedatatype"));
            map.put("rangevalue",dy.get("rangevalue"));
            list.add(map);
        });
        // The key and field names mirror the JSON that buildEntryEntity reads, so a save can be
        // loaded back.
        params.put("entryentity",list);
    }
}
