/*
 * List page for the lock scopes of a model, filtered by scenario, year and period picked in
 * leaf-only single-member F7 fields. Each search reloads the bcm_lockscope rows of type "0" for
 * the selection into the entry grid and adds their organisations. It also refreshes a status text
 * that tells whether a type "1" row exists for the same selection. Toolbar buttons archive or
 * unarchive the selection, or push lock scopes to OLAP, and a click on a scope name opens its
 * detail in a modal. Lock-dimension columns the model does not map are hidden after binding and
 * after each search.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 多维库锁定公式列表插件
 */

public class DataLockBackupList extends AbstractBaseListPlugin implements HyperLinkClickListener {
    /**
     * Keys of the three filter fields; initialize turns each into a leaf-only member F7.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        addItemClickListeners("toolbarap");
        // 注册hyperLinkClick事件
        EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
        // Without this registration, clicks on the scope-name column would not reach
        // hyperLinkClick.
        entryEntity.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化筛选方案
        refreshBillByUserSelect(dimKeys, false);
        // Runs after the filters are filled because search reads the three filter values.
        search();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏列表上的锁定维度字段
        this.hideNotLockDimFiled();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // An empty filter gives id 0, which is passed as is to the archive calls.
        long sceneId = getCtrlId("scenario");
        long yearId = getCtrlId("year");
        long periodId = getCtrlId("period");
        switch (key) {
            case "search":
                search();
                break;
            case "backup":
                backup(getModelId(), sceneId, yearId, periodId);
                break;
            case "redobackup":
                redoBackup(getModelId(), sceneId, yearId, periodId);
                break;
            case "btn_sync":
                // Pushes the model's lock scopes to OLAP without reloading the grid or status.
                LockScopeServiceHelper.updateLockScopeToOlap(this.getModelId());
                break;
        }
    }

    private void search() {
        // The status is refreshed even when the selection is incomplete, and in that case
        // setBackupStatus clears it.
        setBackupStatus();
        long modelId = getModelId();
        String sceneNum = getCtrlNumber("scenario");
        String yearNum = getCtrlNumber("year");
        String periodNum = getCtrlNumber("period");
        // The grid is cleared and refilled only when all four values are present; otherwise its
        // current rows stay.
        if (modelId > 0 && sceneNum != null && yearNum != null && periodNum != null) {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("scene", "=", sceneNum);
            filter.and("year", "=", yearNum);
            filter.and("period", "=", periodNum);
            filter.and("type", "=", "0");

            // Rows come ordered by scheme then dseq, and that order becomes the grid order because
            // grid row i is filled from member i.
            DynamicObject[] members = BusinessDataServiceHelper.load("bcm_lockscope",
                    "id,stage.number,currency,scopename,type,scheme.number,account," +
                            "audittrail,changetype,multigaap,datasort,dim1,dim2,dim3,dim4,dim5,dim6," +
                            "dseq,modifier,modifytime",
                    filter.toArray(), "scheme,dseq");
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");
            if (members.length > 0) {
                Set<Long> ids = Arrays.stream(members).map(m -> m.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_lockscopeorg", "lockscope,org",
                        new QFilter("lockscope", "in", ids).toArray());
                Map<Long, Set<String>> orgMap = new HashMap<>(16);
                // Groups organisation numbers by lock-scope id: rows (7,"A") and (7,"B") give 7 ->
                // {A,B}, later shown as "A,B" in set order.
                orgs.forEach(o -> orgMap.computeIfAbsent(o.getLong("lockscope"), k -> new HashSet<>()).add(o.getString("org")));

                model.getDataEntity(true);
                model.batchCreateNewEntryRow("entryentity", members.length);
                int row = 0;
                for (DynamicObject member : members) {
                    DynamicObject rowObj = model.getEntryRowEntity("entryentity", row++);
                    rowObj.set("stage", member.getString("stage.number"));
                    rowObj.set("plan", member.getString("scheme.number"));
                    rowObj.set("currency", member.getString("currency"));
                    rowObj.set("scopename", member.getString("scopename"));
                    // Copies each preset lock field; hideNotLockDimFiled later decides which of
                    // these columns are visible.
                    for (String fieldName : DataLockHelper.PRESET_LOCK_FILED) {
                        String memberScope = member.getString(fieldName);
                        // An empty scope is shown as "*", so a blank dim1 appears as * in the
                        // grid.
                        rowObj.set(fieldName, StringUtils.isEmpty(memberScope) ? "*" : memberScope);
                    }
                    rowObj.set("dseq", member.getInt("dseq"));
                    rowObj.set("modifier", member.get("modifier"));
                    rowObj.set("modifytime", member.get("modifytime"));
                    Set<String> orgNum = orgMap.get(member.getLong("id"));
                    // A scope with no organisation row leaves the org column empty.
                    if (orgNum != null) {
                        rowObj.set("org", String.join(",", orgNum));
                    }
                }
                this.getView().updateView();
            }
        }
        // 隐藏列表上的锁定维度字段
        this.hideNotLockDimFiled();
    }

    // 隐藏列表上的锁定维度字段
    public void hideNotLockDimFiled() {
        long modelId = this.getModelId();
        if (modelId > 0) {
            Map<String, String> fieldName2LockDimNumberMappings = DataLockHelper.getFiledName2LockDimNumberMappings(modelId);
            Set<String> hideFields = new HashSet<>(16);

            // The hidden columns are the preset lock fields with no mapping for this model. All
            // preset columns are first made visible so that one hidden for an earlier model
            // reappears.
            for (String fieldName : DataLockHelper.PRESET_LOCK_FILED) {
                if (!fieldName2LockDimNumberMappings.containsKey(fieldName)) {
                    hideFields.add(fieldName);
                }
            }
            // 显示锁定维度
            this.getView().setVisible(true, DataLockHelper.PRESET_LOCK_FILED.toArray(new String[0]));
            // 隐藏没有锁定的维度列
            this.getView().setVisible(false, hideFields.toArray(new String[0]));
        }
    }

    private void backup(long modelId, long sceneId, long yearId, long periodId) {
        LockScopeServiceHelper.archiving(modelId, sceneId, yearId, periodId);
        // Only the status text is refreshed; the grid keeps its rows until the next search.
        setBackupStatus();
        getView().showSuccessNotification(ResManager.loadKDString("归档成功。", "DataLockBackupList_3", "fi-bcm-formplugin", new Object[0]));
    }

    private void redoBackup(long modelId, long sceneId, long yearId, long periodId) {
        LockScopeServiceHelper.antiArchiving(modelId, sceneId, yearId, periodId);
        // Same refresh as after archiving: only the status text changes.
        setBackupStatus();
        getView().showSuccessNotification(ResManager.loadKDString("反归档成功。", "DataLockBackupList_4", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only a model change passes the filter keys to propertyChangedModelUse; every property
        // change, including a filter change, then reruns search.
        if ("model".equals(propertyName)) {
            propertyChangedModelUse(new ArrayList<>(dimKeys));
        }
        search();
    }

    private void setBackupStatus() {
        Long modelId = getModelId();
        String sceneNum = getCtrlNumber("scenario");
        String yearNum = getCtrlNumber("year");
        String periodNum = getCtrlNumber("period");
        // Any empty filter clears the status instead of querying.
        if (modelId == null || sceneNum == null || yearNum == null || periodNum == null) {
            getModel().setValue("backupstatus", null);
            return;
        }
        boolean isBackup = isBackup(modelId, sceneNum, yearNum, periodNum);
        getModel().setValue("backupstatus", isBackup ? ResManager.loadKDString("已归档", "DataLockBackupList_1", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("未归档", "DataLockBackupList_2", "fi-bcm-formplugin", new Object[0]));
    }

    private String getCtrlNumber(String ctl) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
        return obj != null ? obj.getString("number") : null;
    }

    private long getCtrlId(String ctl) {
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
        return obj != null ? obj.getLong("id") : 0;
    }

    /**
     * The selection counts as archived when any bcm_lockscope row of type "1" matches the model,
     * scenario, year and period by number.
     */
    private boolean isBackup(long modelId, String scenario, String year, String period) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scene", "=", scenario);
        filter.and("year", "=", year);
        filter.and("period", "=", period);
        filter.and("type", "=", "1");
        return QueryServiceHelper.exists("bcm_lockscope", filter.toArray());
    }

    // 解析明细成员信息
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        // Only the scope-name column reacts; the clicked row is read from the grid by the event's
        // row index.
        if (key.equals("scopename")) {
            DynamicObjectCollection dataList = this.getModel().getEntryEntity("entryentity");
            DynamicObject selectRow = dataList.get(evt.getRowIndex());
            if (selectRow != null) {
                String scopeName = selectRow.getString("scopename");
                showScopeName(this.getModelId(), scopeName);
            }
        }
    }

    public void showScopeName(long modelId, String scopeName) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        String caption = ResManager.loadKDString("多维库锁定公式范围", "DataLockBackupList_5", "fi-bcm-formplugin", new Object[0]);
        param.setCaption(caption);
        param.getOpenStyle().setShowType(ShowType.Modal);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The OLAP service is addressed by model number, so the id is resolved first; the returned
        // text is parsed as a JSON array and pretty-printed for display.
        String result = OlapServiceHelper.queryLockScopeDetail(modelNumber, scopeName);
        JSONArray jsonArray = JSON.parseArray(result);
        String prettyJson = JSON.toJSONString(jsonArray, SerializerFeature.PrettyFormat);
        // The formatted text reaches bcm_showmessage as the custom parameter "message".
        param.setCustomParam("message", prettyJson);
        this.getView().showForm(param);
    }


}
