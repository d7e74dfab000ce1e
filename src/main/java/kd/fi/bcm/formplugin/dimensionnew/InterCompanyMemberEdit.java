/*
 * Form plugin for editing an intercompany dimension member and its forbidden-records entry. It
 * disables some fields: the permission class for shared storage, three fields for level 1 members,
 * and the short name under the ICEntity parent. setRecord shows the records panel when model
 * parameter CM060 is on, and enables the forbidden type when a same-numbered outer-flagged inner
 * organisation exists in the entity tree. After a successful operation with CM060 on, the sorted
 * records are copied to another member with the same number. Toolbar clicks add or delete record
 * rows, and date edits are checked against the model start date and each other.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 往来维度成员编辑
 */
public class InterCompanyMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Key of the records entry, used for adding rows, deleting selected rows and finding the
     * current row in checkDate.
     */
    private static final String ENTRY_ENTITY = "forbiddenrecords";

    /**
     * 注册事件监听
     */
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Limits the permission class lookup to classes of the model passed in the KEY_MODEL_ID
        // custom parameter.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        addAssoBeforeF7SelectListenerNoDatatype(e);
        this.addItemClickListeners("ictoolbarap", "bar_save");
    }

    /**
     * 数据绑定后控制部分属性是否可用
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The last argument tells loadPermClass whether the member's storage type is share.
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype")));
        if (StorageTypeEnum.SHARE.index.equals(this.getModel().getValue("storagetype"))){
            this.getView().setEnable(false, new String[]{"permclass"});
        }
        setEnableOfAsso();
        setRootMemberProp();
        Object parent = getModel().getValue("parent");
        // The same ICEntity parent test decides the default forbidden type for new rows in
        // itemClick.
        if (parent != null && "ICEntity".equals(((DynamicObject) parent).getString("number")) ){
            this.getView().setEnable(Boolean.FALSE,"simplename");

        }

        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
        // Values set while opening the page should not count as user edits, so the changed flag is
        // cleared last.
        this.getModel().setDataChanged(false);
    }
    // 根成员部分属性不可用
    private void setRootMemberProp() {
        Integer level =(Integer) this.getModel().getValue("level");
        // Only level 1 members get these three fields locked.
        if (level==1) {
            this.getView().setEnable(false,new String[]{"permclass","shielddim","aggoprt"});
        }
    }

    /**
     * 数据加载完毕
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setRecord();
    }

    private void setRecord() {
        // The records panel is shown only when the boolean model parameter CM060 is true.
        this.getView().setVisible(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM060"), new String[]{"icrecordap"});
        // The filter matches entity tree members of the same model with this number that are inner
        // organisations and have the outer-organisation flag set.
        QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
        filter.and(new QFilter("number", "=", this.getModel().getValue("number")));
        filter.and(new QFilter("isinnerorg", "=", true));
        filter.and(new QFilter("entitypart.isouterorg", "=", true));
        // 存在同编码且为外部组织的内部组织时，失效类型可编辑
        this.getView().setEnable(QueryServiceHelper.exists("bcm_entitymembertree", filter.toArray()), -1, new String[]{"forbiddentype"});
        IDataModel iDataModel = this.getModel();
        // setRecord runs after load, after new data and after operations, so it clears the changed
        // flag itself.
        iDataModel.setDataChanged(false);
    }

    /**
     * 创建完数据包
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setRecord();
    }

    /**
     * 操作成功后同步同编码成员的失效记录
     */
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        // Syncing happens only when the operation succeeded and CM060 is on.
        if(e.getOperationResult().isSuccess()){
            if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM060")){
                //同步同编码成员的失效记录
                QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
                filter.and(new QFilter("number", "=", this.getModel().getValue("number")));
                // The current member is excluded, so only a different member sharing the number is
                // found.
                filter.and(new QFilter("id", "!=", this.getModel().getValue("id")));
                // queryOne yields a single row; if several other members share the number, only
                // that one is synced.
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_icmembertree", "id", filter.toArray());
                if(obj != null){
                    // The current member is reloaded from storage, so the records synced are the
                    // persisted ones, not unsaved form rows.
                    DynamicObject member = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "bcm_icmembertree");
                    DynamicObjectCollection records = member.getDynamicObjectCollection("forbiddenrecords");
                    // Records are ordered by effective date, those without one last, and renumbered
                    // from 1, so both members end up with the same order and seq values.
                    records.sort(Comparator.comparing(r -> r.getDate("forbiddeneffdate"), Comparator.nullsLast(Comparator.naturalOrder())));
                    DynamicObject other = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "bcm_icmembertree");
                    // The other member's records are replaced as a whole by this new collection.
                    DynamicObjectCollection otherRecords = new DynamicObjectCollection();
                    for(int i = 0; i < records.size(); i ++){
                        records.get(i).set("seq", i+1);
                        // Each row is renumbered before it is cloned, so both members get the same
                        // seq. Example: rows with dates B, empty and A, where A is before B, sort
                        // to A, B, empty with seq 1, 2, 3.
                        otherRecords.add((DynamicObject)OrmUtils.clone(records.get(i), true,true));
                    }
                    other.set("forbiddenrecords", otherRecords);
                    // Both are saved in one call; the current member is included because its seq
                    // values were rewritten.
                    SaveServiceHelper.save(new DynamicObject[]{other, member});
                }
            }
        }
        // The permission class is written only for the save operation key, passing the form's
        // status.
        if ("save".equals(e.getOperateKey())) {
            PermClassEntityHelper.savePermClass(this.getModel(), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"),  this.getView().getFormShowParameter().getStatus());
        }
        // Re-run so panel visibility and type enablement reflect the saved data; the changed flag
        // stays as the operation left it, so a failed save keeps the user's edits marked unsaved.
        boolean dataChanged = this.getModel().getDataChanged();
        setRecord();
        this.getModel().setDataChanged(dataChanged);
    }
    //初始化
    public void initialize(){
        super.initialize();
    }
    /**
     * 获取单据编号
     */
    protected String getModelType() {
        // Form entity name the base edit class works with.
        return "bcm_intercompanymember";
    }

    /**
     * Tree entity of intercompany members, also queried directly when syncing records.
     */
    protected String getTreeModelType() {
        return "bcm_icmembertree";
    };

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addrow".equals(key)) {
            DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
            int row =this.getModel().createNewEntryRow(ENTRY_ENTITY);
            // New rows under the ICEntity parent default to forbidden type "0", all others to "1".
            this.getModel().setValue("forbiddentype", parent != null && "ICEntity".equals(parent.getString("number"))?"0" :"1",row);
            this.getModel().setValue("forbiddenmodifier", RequestContext.get().getCurrUserId());//操作人
            this.getModel().setValue("forbiddenmodifytime", TimeServiceHelper.now());//操作时间
        } else if ("deleterow".equals(key)) {
            EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            int[] rows = grid.getSelectRows();
            // With no selected rows, only a tip is shown and nothing is deleted.
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "InterCompanyMemberEdit_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getModel().deleteEntryRows(ENTRY_ENTITY, rows);
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // 开始日期、结束日期校验
        if (propName.equals("forbiddeneffdate")||propName.equals("forbiddenexpdate")) {
            // Only the entry's current row is validated.
            checkDate();
        }

    }
    private void checkDate() {
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
        //先判断失效日期
        Date startDate = records.get(index).getDate("forbiddeneffdate");
        // A row without a start date is not checked, even when it has an end date.
        if (records.size() == 0 || startDate == null){
            return;
        }
        Date endDate = records.get(index).getDate("forbiddenexpdate");
        // The model's id is read as a string to look up its begin date.
        String modelId = ((DynamicObject) this.getModel().getValue("model")).getString("id");
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        // A start date before the model begin date is rejected, and the tip shows that date
        // formatted as yyyy-MM-dd.
        if (startDate.before(modelBeginDate)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("开始日期不能早于%s。", "InterCompanyMemberEdit_1", "fi-bcm-formplugin", new Object[0]), (new SimpleDateFormat("yyyy-MM-dd")).format(modelBeginDate)));
            // Clearing the field fires propertyChanged again, which then returns early because the
            // start date is now empty.
            this.getModel().setValue("forbiddeneffdate", null, index);
            // The changed flag is cleared after the rejected value is removed.
            this.getModel().setDataChanged(false);
            return;
        } else if (endDate != null && endDate.before(startDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "InterCompanyMemberEdit_2", "fi-bcm-formplugin", new Object[0]));
            this.getModel().setValue("forbiddenexpdate", null, index);
            this.getModel().setDataChanged(false);
        }
    }

}
