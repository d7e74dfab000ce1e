/*
 * Drives the edit form for a user-defined dimension member, building on MemberSomeCommonFunEdit.
 * Load and bind events decide which fields are visible or editable from the member's level, its
 * storage type, the page it was opened from, and the model settings CM007 and CM031. It also
 * manages a sequence flag, isseq, and a custom sequence number, cusseq. Only one member per model
 * may have isseq on. cusseq may not drop below a floor that is kept in the page cache. A rejected
 * cusseq leaves a cache flag that cancels the next Save. The page cache carries state between
 * events under the keys cusSeq, cache_cancel, datatype and resetdatatype.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 自定义成员编辑页面
 */
public class UserDefinedMemberEdit extends MemberSomeCommonFunEdit {
    /**
     * Page-cache key for the lowest value cusseq may take; seqlogic sets it and so does a
     * successful save.
     */
    private static final String CACHE_CUSSEQ="cusSeq";
    private static final String IS_ORIGINAL_CURRENCY="isoriginalcur";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permclass picker is filtered by the model id passed in as the custom parameter
        // KEY_MODEL_ID.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        this.addAssoBeforeF7SelectListener(e);
        BasedataEdit belongscheme=(BasedataEdit)this.getControl("belongscheme");
        // Registering this plugin is what routes belongscheme picks to beforeF7Select below.
        belongscheme.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEnableOfListPage();//列表页打开时的编辑状态
        this.setEnableOfAsso();
        this.setRootMemberProp();
        this.setBalDirection();
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    /**
     * 设置根据分组默认值不可修改
     */
    private void setRootMemberProp(){
        // level is unboxed, so a null level would throw here.
        Integer level = (Integer) getModel().getValue("level");
        // A level-1 member has its datatype cleared and its datatype, shielddim, aggoprt and
        // permclass fields locked. setDataChanged(false) keeps that clearing from marking the form
        // as changed.
        if(level==1){
            getModel().setValue("datatype","");
            getModel().setDataChanged(false);
            getView().setEnable(false,"datatype","shielddim","aggoprt","permclass");
        }
    }

    @Override
    protected String getModelType() {
        return "bcm_userdefinedmember";
    }


    /**
     * 获取树维度模型的类型
     */
    @Override
    protected String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    protected void checkConfigPerm() {
        super.checkConfigPerm();
        // Model setting CM007 decides whether isseq is shown. Long.parseLong throws if
        // KEY_MODEL_ID is absent or not numeric.
        boolean isShowSeq = ConfigServiceHelper.getBoolParam(Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")), "CM007");
        this.getView().setVisible(isShowSeq, "isseq");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new member starts with value hidden and locked. Only the datatype change handling
        // below touches it again.
        this.getView().setEnable(Boolean.FALSE, new String[] { "value" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "value" });
        // When an "open" custom parameter is present, a new member defaults to
        // DataTypeEnum.DEFAULT.
        if(this.getView().getFormShowParameter().getCustomParam("open")!=null){
            this.getModel().setValue("datatype", DataTypeEnum.DEFAULT.getOIndex());
        }
        //校验是否为多币种维度的原始币种和启用原始币种标识
        this.judgeStatusOfOriginalCur();
        //序号列设置不可编辑
        seqlogic();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String storagetypeAccout =(String)getView().getFormShowParameter().getCustomParam("isstorage");
        // When the caller marks the storage as shared through the "isstorage" parameter, datatype
        // is locked.
        if(StorageTypeEnum.SHARE.index.equals(storagetypeAccout)){
            this.getView().setEnable(Boolean.FALSE, new String[] { "datatype" });
        }
        //校验是否为多币种维度的原始币种和启用原始币种标识
        this.judgeStatusOfOriginalCur();
        //序号列设置不可编辑
        seqlogic();
        String dataTypeValue = (String) this.getModel().getValue("datatype");
        setAggoprtStatus(dataTypeValue);
        // Here the member's own storagetype decides whether permclass is loaded as shared and then
        // locked.
        boolean isStoragetype =StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"));
        PermClassEntityHelper.loadPermClass(getModel(), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), isStoragetype);
        if(StorageTypeEnum.SHARE.index.equals(getModel().getValue("storagetype"))) {
            getView().setEnable(false, "permclass");
        }
        // Clears the changed flag after the values set during load, such as cusseq by seqlogic, so
        // an untouched form is not treated as edited.
        this.getModel().setDataChanged(false);
    }

    //序号列设置不可编辑
    private void seqlogic(){
        IDataModel model = getModel();
        IFormView view = getView();
        String isSeq = "isseq";
        // isseq is unboxed, so a null value would throw.
        boolean value = (boolean) model.getValue(isSeq);
        //是否开启序号是否可编辑
        if (value) {
            view.setEnable(false, isSeq);
        } else {
            DynamicObject modelValue = (DynamicObject) model.getValue("model");
            Long modelId = modelValue == null ? 0L : modelValue.getLong("id");
            // Counts members of this entity in the same model that already have isseq on; with no
            // model, id 0 is used. The flag can be switched on only when that count is zero, the
            // member is a leaf and it is not a system member.
            int seqNum = ORM.create().count(this.getClass().getName(),model.getDataEntityType().getName(),
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter(isSeq, "=", true)});
            int issysmember = (int) model.getValue("issysmember");
            view.setEnable(seqNum <= 0 && (Boolean) model.getValue("isleaf") && issysmember != DimMemTypeEnum.SYSMEM.getIndex(), isSeq);
        }
        //自定义序号的处理
        String cusSeq = "cusseq";
        DecimalEdit decimalEdit = getControl(cusSeq);
        int cusSeqInt = 1;
        if (value) {
            // With isseq on, the default and floor for cusseq is the number of members whose
            // parent is this one, but never below 1. For example, three children give 3 and none
            // give 1.
            cusSeqInt = ORM.create().count(this.getClass().getName(),model.getDataEntityType().getName(),
                    new QFilter[]{new QFilter("parent.id", "=", model.getValue("id"))});
            if(cusSeqInt == 0) {
                cusSeqInt = 1;
            }
            decimalEdit.setMustInput(true);
        } else {
            decimalEdit.setMustInput(false);
        }
        // This cached floor is what the cusseq branch of propertyChanged compares against.
        this.getPageCache().put(CACHE_CUSSEQ, String.valueOf(cusSeqInt));
        model.setValue(cusSeq, cusSeqInt);
        view.setVisible(value, cusSeq);
        DynamicObject parent = (DynamicObject) model.getValue("parent");
        // Under a parent that has isseq on, the flexpanelap4 panel is locked.
        if(parent!=null && parent.getBoolean(isSeq)){
            view.setEnable(false,"flexpanelap4");
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "datatype":
                String oldvalue = (String) this.getModel().getValue("datatype");
                // Saves the datatype held before the change under the cache key "datatype", before
                // the model takes the new value.
                this.getPageCache().put("datatype", oldvalue);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object propValue = changeSet[0].getNewValue();
        Object oldValue = null;
        switch (propName) {
            case "value":
                this.getModel().setValue("enumitem", getModel().getValue("value"));
                break;
            case "datatype":
                // A "resetdatatype" entry marks a single datatype change to be skipped. It is
                // removed here, so only that one change is ignored.
                if(this.getPageCache().get("resetdatatype")!=null){
                    this.getPageCache().remove("resetdatatype");
                    return;
                }
                // Data type "6" goes to enum selection. Any other type clears value and enumitem
                // inside beginInit and endInit, so the clearing runs as initialisation, then locks
                // value and updates aggoprt.
                if(propValue.toString().equals("6")){
                    this.dataTypeSelectEnum(e);
                }else{
                    getModel().beginInit();
                    this.getModel().setValue("value", "");
                    this.getModel().setValue("enumitem", "");
                    getModel().endInit();
                    this.getView().setEnable(Boolean.FALSE, new String[] { "value" });
                    setAggoprtStatus(propValue.toString());
                }
                break;
            case "isseq":
                DecimalEdit comboEdit = getControl("cusseq");
                comboEdit.setMustInput((Boolean) propValue);
                this.getView().setVisible((Boolean) propValue,"cusseq");
                // This cast and get assume a model is set; a null model would throw.
                Long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
                boolean existsSeq = QueryServiceHelper.exists("bcm_userdefinedmembertree",
                        new QFilter[]{new QFilter("model", "=", modelId),
                                new QFilter("isseq", "=", Boolean.TRUE)});
                // The query covers every member of the model. Turning isseq on while another
                // member already has it reverts the flag to false and shows a tip.
                if ((Boolean)propValue && existsSeq){
                    getModel().setValue("isseq",false);
                    getView().showTipNotification(ResManager.loadKDString("一个体系只允许一个自定义成员开启序号。", "UserDefinedMemberEdit_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "cusseq":
                // The floor comes from the page cache. For example, with a floor of 3, an entry of
                // 2 is put back to 3.
                oldValue = Integer.valueOf(this.getPageCache().get(CACHE_CUSSEQ));
                Integer newValue = (Integer) changeSet[0].getNewValue();
                if(newValue < (Integer) oldValue){
                    getView().showTipNotification(ResManager.loadKDString("序号不允许修改为比已存在序号数量小。", "UserDefinedMemberEdit_2", "fi-bcm-formplugin", new Object[0]));
                    this.getModel().setValue("cusseq", oldValue);
                    // The flag stays set after the old value is restored, so the next Save is
                    // cancelled once.
                    this.getPageCache().put("cache_cancel", "1");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Save) {
            String cacheCancel = this.getPageCache().get("cache_cancel");
            // The flag is reset to "0", so only one Save is cancelled for each rejected cusseq
            // change.
            if ("1".equals(cacheCancel)) {
                this.getPageCache().put("cache_cancel","0");
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                String isSeq = "isseq";
                IDataModel model = getModel();
                boolean value = (boolean) model.getValue(isSeq);
                // After a successful save with isseq on, isseq is locked and the cached floor is
                // refreshed from the model.
                if (value) {
                    getView().setEnable(!value, isSeq);
                    getPageCache().put(CACHE_CUSSEQ, String.valueOf(model.getValue("cusSeq")));
                }
            }
            // Runs on every save operation, whether or not it succeeded, and passes the form's
            // status.
            PermClassEntityHelper.savePermClass(getModel(),getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"), this.getView().getFormShowParameter().getStatus());
        }
    }


    /**
     * 自定义成员校验是否为多币种维度的原始币种和启用原始币种标识   多币种打开后生效
     */
    private void judgeStatusOfOriginalCur() {
        // If model setting CM031 is off, the original-currency flag is just hidden.
        if (!ConfigServiceHelper.getBoolParam((Long) ((DynamicObject) getModel().getValue("model")).get("id"), "CM031")){
            getView().setVisible(Boolean.FALSE,IS_ORIGINAL_CURRENCY);
        }else {
            boolean flag = (boolean) getModel().getValue(IS_ORIGINAL_CURRENCY);
            Long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
            String longNum = (String) getModel().getValue("longnumber");
            String modelNum = (String) ((DynamicObject) getModel().getValue("model")).get("number");
            String dimNum = (String) ((DynamicObject) getModel().getValue("dimension")).get("number");
            Long dimId = (Long) ((DynamicObject) getModel().getValue("dimension")).get("id");
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("member");
            String memNum="";
            if(dynamicObject!=null){
                memNum = dynamicObject.getString("number");
            }
            if (flag) {
                QFilter qFilter1 = new QFilter("model", "=", modelId);
                QFilter qFilter3 = new QFilter("dimension", "=", dimId);
                QFilter qFilter4 = new QFilter("longnumber", "=", longNum);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id,isleaf", new QFilter[]{qFilter1,qFilter3,qFilter4});
                // With the flag on, it is locked when the tree member with the same model,
                // dimension and long number is not a leaf. If no such member is found, the flag
                // stays editable.
                if (dy != null && !(boolean)dy.get("isleaf")){
                    getView().setEnable(Boolean.FALSE, new String[]{IS_ORIGINAL_CURRENCY});
                }
                // The OLAP data check runs only when the member reference has a number.
                if(StringUtils.isNotEmpty(memNum)){
                    List<String> list=new ArrayList<>();
                    list.add(memNum);
                    if(checkHasDataOlapMemb(modelNum,dimNum,list)){
                        getView().setEnable(Boolean.FALSE, new String[]{IS_ORIGINAL_CURRENCY});
                    }
                }
            }
        }
    }


    /**
     * 当前业务成员是否包含数据 包含数据无法修改
     */
    private boolean checkHasDataOlapMemb(String modelNum, String dimensionNum, List<String> memberNums){
        // For the BGBD application type the data check is skipped and the answer is always false.
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD){
            return false;
        }else {
            Set<String> notExistMem = OlapServiceHelper.batCheckMemberIsExistOlap(dimensionNum, memberNums.toArray(new String[0]), modelNum);
            for (Object m :notExistMem ){
                // Numbers not found in OLAP are removed from the caller's list, so the list passed
                // in is changed.
                memberNums.remove(m);
            }
            if (memberNums.isEmpty()){
                return false;
            }
            Set<String> members = new HashSet<>(memberNums);
            Map<String, Boolean> queryData = OlapServiceHelper.judgeExistMDDataByMember(modelNum, dimensionNum, members);
            // Returns true as soon as one remaining member reports data.
            for(String member:members){
                if (queryData.get(member)){
                    return true;
                }
            }
            return false;
        }
    }
    /**
     *  从成员列表打开时的编辑状态
     */
    private void setEnableOfListPage(){
        String pageItem = (String) getView().getFormShowParameter().getCustomParam("pageItem");
        // When opened from the show_table page, parent, shielddim, permclass and advanced panels
        // are hidden, and the key fields are locked.
        if("show_table".equals(pageItem)){
            this.getView().setVisible(false,"parentname","shielddim","permclass","advconap");
            this.getView().setEnable(Boolean.valueOf(false),"number","name","storagetype","datatype");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String fieldKey = e.getProperty().getName();
        if ("belongscheme".equals(fieldKey)) {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.setCustomParam("belongscheme_filter", "belongscheme");
            // The belongscheme list gets a custom parameter and the filter from
            // belongSchemeFilterNoOrg, which is added to its list filters.
            QFilter filter = this.belongSchemeFilterNoOrg();
            param.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
