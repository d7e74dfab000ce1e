/*
 * Backs the edit form of a task template (table bcm_tasktemplate). It fills defaults on new data,
 * rebuilds the organization-scope text from stored entry rows on load, and lets the user pick a
 * scope in a modal selector. The chosen scope lives in three places that must stay in step: the
 * DistributionOrg text field, a serialized list in the page cache under the same key, and the
 * entryentity_disdim rows. On save it checks the number and, for new default templates that are
 * not report tasks, builds default activities in beforeDoOperation and writes them in
 * afterDoOperation once the template save succeeds.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务模板管理
 */
public class TaskTemplateEditPlugin extends AbstractBaseFormPlugin implements IBillPlugin {

    private static final String MODEL = "model";
    private static final String FILTERDIM = "filterdim";
    private static final String SCENE = "scene";
    private static final String DISDIMENSIONENTITY = "disdimensionentity";
    /**
     * One key serves as the scope text field, its clickable control, the page cache entry holding
     * the serialized selection, and the close callback action id.
     */
    private static final String DistributionOrg = "selectorgscope";
    private static final String ENTRYENTITY_DISDIM = "entryentity_disdim";
    private static final String ENTRYENTITY_ACT = "entryentity_act";
    private static final String PARAM_DEFAULT = "default";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String ID = "id";

    /**
     * Default activity rows built by setDefaultAct before a Save; they are held here because they
     * can only be written after the template itself is saved.
     */
    private List<DynamicObject> pendingDefaultActs;

    /**
     * Uniqueness of the number is checked only among templates whose comefrom value is 0.
     */
    private static final String COMEFROM ="comefrom";
    
    /**
     * Dimension numbers whose ids fill the filterdim field of a new template.
     */
    public static final List<String> DEFAULT_FILTERDIM = Arrays.asList(SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber());

    /**
     * Dimensions offered in the hidden distribution-dimension combo; with one entry the combo
     * holds a single item.
     */
    public static final List<SysDimensionEnum> COMBO_DISDIMENSION = Collections.singletonList(SysDimensionEnum.Entity);

    /**
     * Initial distribution-dimension value; setF7DimName maps it back to a SysDimensionEnum to
     * title the scope field.
     */
    private static final String DEFAULT_DISDIMENSION = SysDimensionEnum.Entity.getMemberTreemodel();

    /**
     * Thirteen activities, created in this order as default rows of a new template.
     */
    private static final List<TaskActivityEnum> DEFAULT_ACTIVITY = Arrays.asList(
            TaskActivityEnum.PeriodManage,
            TaskActivityEnum.YearCarry,
            TaskActivityEnum.ExchangeRate,
            TaskActivityEnum.Invest,
            TaskActivityEnum.InvestRelation,
            TaskActivityEnum.Formula,
            TaskActivityEnum.Integration,
            TaskActivityEnum.Report,
            TaskActivityEnum.Check,
            TaskActivityEnum.Adjust,
            TaskActivityEnum.Merge,
            TaskActivityEnum.MergeEcSubmit,
            TaskActivityEnum.MergeArchive
    );

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(DistributionOrg);

        ((BasedataEdit) this.getControl(FILTERDIM)).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl(SCENE)).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model is set first; the steps after it read the model id. initDefault must run
        // before setF7DimName, which reads disdimensionentity to choose the scope caption.
        this.setValue(MODEL, getModelId());
        initDisDimensionComboItem();
        initTaskTypeCommoItem();
        initDefault();
        this.getView().setVisible(Boolean.FALSE, FILTERDIM,DISDIMENSIONENTITY);
        setF7DimName();
    }
    /**
     * 初始化任务类型
     */

    private void initTaskTypeCommoItem() {
        ComboEdit comboItem = (ComboEdit) this.getControl(TYPE);
        List<ComboItem> list = new ArrayList<>(2);
        list.add(
                new ComboItem(ResManager.getLocaleString("编制任务", "TaskTemplateEditPlugin_3", "fi-bcm-formplugin"),
                        TaskTemplateModel.TypeEnum.REPORT.getCode()));
        // The merge type is offered only when isRPT() returns false; otherwise the combo holds the
        // report type alone.
        if (!isRPT()) {
            list.add(
                    new ComboItem(ResManager.getLocaleString("合并任务", "TaskTemplateEditPlugin_4", "fi-bcm-formplugin"),
                            TaskTemplateModel.TypeEnum.MERGE.getCode()));
        }
        comboItem.setComboItems(list);
    }


    @Override
    public void afterLoadData(EventObject e) {
        // Rebuilds the scope text and cache from saved entry rows; clearing the dirty flag at the
        // end keeps this rebuild from counting as a user change.
        initDisDimensionItemNew();
        this.getView().setVisible(Boolean.FALSE, FILTERDIM,DISDIMENSIONENTITY);
        boolean disable = Objects
                .equals(TaskTemplateModel.EnableEnum.DISABLE.getStatusValue(), getValue("enable"));
        // Number, name, scene and scope are editable, and confirm is visible, only when the enable
        // field equals the DISABLE status value.
        this.getView().setEnable(Boolean.valueOf(disable), NUMBER, NAME, SCENE, DistributionOrg);
        this.getView().setVisible(disable,"confirm");

        setF7DimName();
        this.getView().getModel().setDataChanged(false);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(DistributionOrg)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_applyentity_f7");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The selector gets the cached serialized selection so it can show what is already
            // picked; the callback key lets closedCallBack recognise the reply.
            formShowParameter.setCustomParam(MODEL, getModelId());
            formShowParameter.setCustomParam("selecteditems", getPageCache().get(DistributionOrg));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }

    }

    /**
     * 监听保存
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        if(!isSuccess){
            log.error("unit test return value:"+ e.getOperationResult());
        }

        // The pending list is read before it is cleared; every Save, even a failed one, clears it
        // so rows from one attempt never carry into the next.
        List<DynamicObject> defaultActs = pendingDefaultActs;
        if (e.getSource() instanceof Save) {
            pendingDefaultActs = null;
        }
        // Activities are saved only when both validation and the operation succeed; logging,
        // returning the pk to the parent and closing depend only on validation success.
        if ((e.getSource() instanceof Save) && isSuccess) {
            if (e.getOperationResult().isSuccess() && CollectionUtils.isNotEmpty(defaultActs)) {
                SaveServiceHelper.save(defaultActs.toArray(new DynamicObject[0]));
            }
            this.writeOperationLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(), "Save"),
                    getModel().getValue(NUMBER).toString(),
                    getModel().getValue(NAME).toString(),
                    ResultStatusEnum.SUCCESS.getName());
            this.getView().returnDataToParent(getModel().getDataEntity().getPkValue());
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        QFilter modelQf = new QFilter(MODEL, "=", getModelId());
        if (Objects.equals(SCENE, beforeF7SelectEvent.getProperty().getName())) {
            // For the scene picker, rows with parent 0 (the root) are left out; both pickers see
            // only members of the current model.
            modelQf.and("parent", "!=", 0L);
        }
        beforeF7SelectEvent.getCustomQFilters().add(modelQf);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        setF7DimName();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if ((args.getSource() instanceof Save)) {
            // The permission check gets the form status name in lower case, e.g. "addnew" or
            // "edit".
            checkPerm(parameter.getStatus().name().toLowerCase(Locale.ENGLISH));
            if (!validateNumber() || !validateScene()) {
                args.setCancel(true);
                return;
            }
            // Default activities are created only when the form is not in EDIT status, so editing
            // an existing template never rebuilds them.
            if (!OperationStatus.EDIT.equals(parameter.getStatus())) {
                setDefaultAct();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals(DistributionOrg)) {
            // The selector returns a serialized map with "name" (display text) and "items" (the
            // selected scope entries).
            Map<String, Object> returnData = (Map<String, Object>) deSerializedBytes((String) e.getReturnData());
            if (Objects.nonNull(returnData)) {
                String name = (String) returnData.get(NAME);
                List<Map<String, Object>> list = (List<Map<String, Object>>) returnData.get("items");
                // An empty selection clears the text, the cache and the view and returns early, so
                // the entry rows are left as they were.
                if (CollectionUtil.isEmpty(list)) {
                    getModel().setValue(DistributionOrg, null);
                    this.getPageCache().remove(DistributionOrg);
                    this.getView().updateView(DistributionOrg);
                    return;
                }
                getModel().setValue(DistributionOrg, name);
                // The cache is written before setDisDimensionItem, which reads it back to rebuild
                // the entry rows.
                this.getPageCache().put(DistributionOrg, toByteSerialized(list));
                setDisDimensionItem();
            }
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        try {
            // Gives this form its own copy of the main entity type; setF7DimName later changes
            // field display names on the form's entity type.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (keyName.equals(DistributionOrg)) {
            //文本框空时清掉组织范围value
            String disOrgItem = (String) getModel().getValue(DistributionOrg);
            // Clearing the text by hand drops the cached selection, so the next selector opens
            // with nothing preselected.
            if (StringUtils.isBlank(disOrgItem)) {
                this.getPageCache().remove(DistributionOrg);
            }
        }
    }


    /**
     * 初始化按维度发放的维度组合项
     */
    private void initDisDimensionComboItem() {
        ComboEdit comboItem = (ComboEdit) this.getControl(DISDIMENSIONENTITY);
        List<ComboItem> list = new ArrayList<>(COMBO_DISDIMENSION.size());
        // One combo item per dimension: caption is the model's dimension name looked up by number,
        // value is the member tree model.
        for (SysDimensionEnum dim : COMBO_DISDIMENSION) {
            String dimName = MemberReader.getDimensionNameById(
                    MemberReader.getDimensionIdByNum(getModelId(), dim.getNumber()));
            list.add(new ComboItem(new LocaleString(dimName), dim.getMemberTreemodel()));
        }
        comboItem.setComboItems(list);
    }


    /**
     * 默认过滤维度为情景、年、期间
     * 分配维度默认为组织
     *
     */
    private void initDefault() {
        List<Long> dimIds = new ArrayList<>(DEFAULT_FILTERDIM.size());
        for (String dimNumber : DEFAULT_FILTERDIM) {
            // Each default dimension number is turned into this model's dimension id, e.g. three
            // ids for Scenario, Year and Period.
            dimIds.add(MemberReader.getDimensionIdByNum(getModelId(), dimNumber));
        }
        setValue(FILTERDIM, dimIds.toArray());
        setValue(DISDIMENSIONENTITY, DEFAULT_DISDIMENSION);
        // The "default" custom parameter is unboxed as a Boolean, so the form must be opened with
        // it; true preselects the merge type.
        if((Boolean) getFormCustomParam(PARAM_DEFAULT)){
            setValue(TYPE, TaskTemplateModel.TypeEnum.MERGE.getCode());
        }

    }

    /**
     * 校验编码是否有效（数字、字母、下划线、点号、短横线）
     */
    private boolean validateNumber() {
        String number = (String) getValue(NUMBER);
        if (StringUtils.isNotEmpty(number)) {
            // The regex allows only letters, digits, "_", "." and "-" and rejects a leading "_";
            // the check below adds leading "." or "-" and "..".
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString(
                    "“%s”:“编码”不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "TaskTemplateEditPlugin_0", "fi-bcm-formplugin"), number);
            if (!matcher.matches()) {
                getView().showTipNotification(showMsg);
                return false;
            }
            // Example: "a.b-1" passes both checks, "_a" fails the regex, ".a" and "a..b" pass the
            // regex but fail here.
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                getView().showTipNotification(showMsg);
                return false;
            }
        }
        // When the form was opened as a bill with a pk, that id is excluded so a template does not
        // clash with its own saved number.
        Long pkId = null;
        if(getView().getFormShowParameter() instanceof BillShowParameter){
            pkId = (Long)((BillShowParameter)getView().getFormShowParameter()).getPkId();
        }

        // An empty number skips the format checks but still runs this uniqueness query with that
        // empty value.
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(NUMBER, "=", number);
        filter.and(COMEFROM, "=", 0l);
        if(Objects.nonNull(pkId)){
            filter.and(ID, "!=", pkId);
        }
        if (QueryServiceHelper.exists("bcm_tasktemplate", filter.toArray())) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s：“编码”已存在。",
                            "TaskTemplateEditPlugin_2", "fi-bcm-formplugin"), number));
            return false;
        }
        return true;
    }

    private void initDisDimensionItemNew(){
        DynamicObjectCollection list = (DynamicObjectCollection)getValue(ENTRYENTITY_DISDIM);

        if(CollectionUtils.isNotEmpty(list)){
            SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
            DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), schemeContext.getDimensionByNumber("Entity"));
            for(DynamicObject e : list){
                // A row without a valid member id is a custom-property row, so its propertyvalue
                // is used as the member instead.
                boolean isCustom = !LongUtil.isvalidLong(e.getLong("memberid"));
                // A stored range of 0 is passed as 10; other ranges pass unchanged.
                dimensionScope.addDimeMemRange(isCustom ? e.getLong("propertyvalue") : e.getLong("memberid"), e.getInt ("range") == 0 ? 10 : e.getInt("range"), e.getInt("isapply"));
            }
            List<Map<String, String>> selectOrgItem = dimensionScope.getdimMembers();
            // The helper turns the member list into a scope whose apply string becomes the text
            // shown in the scope field.
            DimensionScope applyEntityScope = ApplyEntityHelper.getApplyEntityScopeForString(getModelId(), selectOrgItem);
            getModel().setValue(DistributionOrg, applyEntityScope.getApplyString());
            // The cached list is in the same form setDisDimensionItem reads back (keys id, pid,
            // scope, isexcept).
            this.getPageCache().put(DistributionOrg, toByteSerialized(selectOrgItem));
        }
    }

    private void setDisDimensionItem() {
        String multiScope = this.getPageCache().get(DistributionOrg);
        if (StringUtils.isEmpty(multiScope)) {
            return;
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) deSerializedBytes(multiScope);
        // Existing rows are removed first, so an empty list or unknown dimension below leaves the
        // entry table empty.
        getModel().deleteEntryData(ENTRYENTITY_DISDIM);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        SysDimensionEnum disDimensionEnum = SysDimensionEnum.getEnumByMemberTreemodel((String) getValue(DISDIMENSIONENTITY));
        if (disDimensionEnum == null) {
            return;
        }
        Long dimensionId = MemberReader.getDimensionIdByNum(getModelId(), disDimensionEnum.getNumber());
        // One row per cached item, all sharing the id of the distribution dimension.
        getModel().batchCreateNewEntryRow(ENTRYENTITY_DISDIM, list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> entity = list.get(i);
            getModel().setValue("disdimensionid", dimensionId, i);
            getModel().setValue("range", entity.get("scope"), i);
            Long pid =  LongUtil.toLong(entity.get("pid"));
            // A positive pid marks a custom-property item, stored in propertyvalue; otherwise the
            // id is a member stored in memberid.
            if(pid >0 ){
                // 自定义属性
                getModel().setValue("propertyvalue", entity.get("id"), i);
            }else {
                getModel().setValue("memberid", entity.get("id"), i);
            }
            getModel().setValue("isapply", entity.get("isexcept"), i);
        }
    }

    /**
     * 自动生成默认的任务活动
     * 仅在非编制任务的时候起效
     */
    private void setDefaultAct() {

        // Runs only when the form was opened with "default" set to true and the type is not the
        // report type.
        if ((Boolean) getFormCustomParam(PARAM_DEFAULT) &&!Objects.equals(getValue(TYPE), TaskTemplateModel.TypeEnum.REPORT.getCode()) ) {
            List<TaskActivityEnum> list = DEFAULT_ACTIVITY;
            long taskTemplateId = GlobalIdUtil.genGlobalLongId();
            // The template id is generated here, not at save, because every default activity saved
            // after the template must carry it as its taskTemplateId.
            this.setValue(ID, Long.valueOf(taskTemplateId));        //保存和更新 ID 都不能为空
            getModel().deleteEntryData(ENTRYENTITY_ACT);
            // Old activity rows are removed first, then one row per default activity (thirteen) is
            // created, all ids generated in one batch.
            getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());
            long[] activityIds = GlobalIdUtil.genGlobalLongIds(list.size());
            List<DynamicObject> saveDyns = new ArrayList<>(list.size());
            // Starts at 1 so the first index is 0; the loop never increments it itself, so the row
            // index advances only through genDynamicObject receiving the incrementer.
            AtomicInteger incrementer = new AtomicInteger(1);
            for (TaskActivityEnum e : list) {
                int index = incrementer.get()-1;
                long activityId = activityIds[index];
                TaskTemplateActModel activity = TaskTemplateActModel.getDefaultModel(e);
                activity.setId(activityId);
                activity.setTaskTemplateId(taskTemplateId);
                saveDyns.add(activity.genDynamicObject(incrementer));
                // Each entry row gets the id of the activity object at the same index, linking the
                // grid to the rows saved in afterDoOperation.
                getModel().setValue("activity_id", Long.valueOf(activityId), index);
            }
            // Kept until afterDoOperation, which saves these only after the template save
            // succeeds.
            pendingDefaultActs = saveDyns;
        }
    }

    /**
     * 合并任务的作用域和范围校验暂不需要
     */
    private boolean validateScene() {
        // Both branches return true, so this check never blocks a save.
        if (!Objects.equals(TaskTemplateModel.TypeEnum.MERGE.getCode(), getValue(TYPE))) {
            return true;
        }
        return true;
    }

    // 设置作用域和组织范围字段的标题
    private void setF7DimName() {
        Long modelId = getModelId();
        // The scene caption comes from the model, so the label and the field's display name match
        // its terminology.
        LocaleString sceneCaption = new LocaleString(TaskCommonHelper.getSceneTitle(getModelId()));
        ((MulBasedataEdit) this.getControl(SCENE)).setCaption(sceneCaption);
        ((MulBasedataProp) getModel().getDataEntityType().getAllFields().get(SCENE)).setDisplayName(sceneCaption);
        // The scope caption follows the dimension in disdimensionentity, which must hold a tree
        // model that SysDimensionEnum recognises, as initDefault sets for new data.
        LocaleString disDimItemCaption = new LocaleString(
                TaskCardHelper.getDimTitle(modelId, SysDimensionEnum.getEnumByMemberTreemodel(
                        (String) getValue(DISDIMENSIONENTITY)).getSign()));
        ((TextEdit) this.getControl(DistributionOrg)).setCaption(disDimItemCaption);
        ((TextProp) getModel().getDataEntityType().getAllFields().get(DistributionOrg)).setDisplayName(
                disDimItemCaption);
    }
    
}
