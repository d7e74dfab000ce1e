/*
 * Drives the form for creating and editing a dimension, with its member-storage options, hide
 * settings, staged-lock flag, view mode and a grid of custom extension attributes. Form events run
 * in order: afterCreateNewData seeds a new record, beforeBindData builds the storage-type combo
 * and sets visibility, and afterBindData locks fields once the dimension exists. The confirm
 * button is handled in two phases: beforeClick fills hidden fields or checks hide defaults, then
 * click acts only after afterDoOperation has put "success" in the page cache from a successful
 * save. The page cache also carries "save_btn", which beforeClosed reads to decide whether deleted
 * attribute rows need a discard prompt.
 */
package kd.fi.bcm.formplugin.selfdefine;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.bcmdimmap.BcmISDimMapUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 新建动态成员树界面
 */
public class CreateDynDimensionPlugin extends AbstractBaseBasicPlugIn implements ClickListener {


    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    private static final String STATUS = "status";
    private static final String SUCCESS = "success";
    private static final String BAR_CONFIRM = "bar_confirm";
    /**
     * Key of the combo field whose options are rebuilt by beforeBindData and propertyChanged.
     */
    private static final String STORAGE_TYPE = "storagetype";
    /**
     * 是否允许动态计算
     */
    private static final String ISEXCDYCOMPUTE = "isexcdycompute";

    /**
     * Checkbox for view-management mode; once stored as true it is shown disabled, so it cannot be
     * switched back from this form.
     */
    private static final String OPEN_DIM_VIEW = "opendimview";
    // 是否隐藏
    private static final String ISHIDE = "ishide";

    // 是否已使用控制数据权限
    private static final String ISUSEDDATAPERM = "isuseddataperm";

    /**
     * Basedata field for the default member used when the dimension is hidden; it is editable only
     * while ishide is checked.
     */
    private static final String HIDEDEFAULTS = "hidedefaults";

    /**
     * Entry grid of custom extension attributes; addrow caps it at 50 rows and delrow refuses rows
     * whose attribute already has member values.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Both toolbars route their item clicks to itemClick, so addrow and delrow work from
        // either toolbar.
        this.addItemClickListeners(new String[]{"toolbarap", "advcontoolbarap"});
        getView().setVisible(false, "asstacttype");//隐藏核算类型
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm and cancel bar buttons send their clicks through beforeClick and click.
        this.addClickListeners(new String[]{BAR_CONFIRM, "bar_cancel"});
        BasedataEdit hideDefaults = (BasedataEdit) this.getControl(HIDEDEFAULTS);
        // The F7 listener is attached only when the form has the hidedefaults control, so
        // beforeF7Select never fires for a layout without it.
        if (hideDefaults != null) {
            hideDefaults.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model id comes from the caller's custom parameters as a String; Long.parseLong below
        // runs in every status, so a missing KEY_MODEL_ID fails here.
        String mid = (String) this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getModel().setValue("model", mid);  // 设置模型
            // New dimensions sort after all existing ones, e.g. a model whose largest dseq is 7
            // gets 8.
            this.getModel().setValue("dseq", Integer.valueOf(QueryDimensionServiceHelper.getMaxDseq(mid) + 1));  // 设置排序号
            this.getModel().setValue("status", "C");  // 设置状态
        }

        boolean isDynamicComputing = ModelServiceHelper.isDynamicComputing(Long.parseLong(mid));
        // 如果当前模型不支持动态计算，则隐藏 是否允许动态计算 check
        if (!isDynamicComputing) {
            this.getView().setVisible(false, ISEXCDYCOMPUTE);
        }
    }


    /**
     * Returns false for any non-period dimension, so only period dimensions depend on
     * UpgradeUtil.existPeriodInfoForModel; a true result hides the dynamic-computing checkbox in
     * afterBindData.
     */
    private boolean isPeriodDimDynamicComputingOtherOpen(boolean isPeriodDim, String mid) {

        return !isPeriodDim ? false : UpgradeUtil.existPeriodInfoForModel(LongUtil.toLong(mid));

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
        // Items are rebuilt on every bind: three fixed options, plus the DYNAMIC option only when
        // the record already allows dynamic computing.
        List<ComboItem> items = new ArrayList<>(10);
        // 获得下拉值
        this.getStorageTypeItems(items);

        if (this.getModel().getDataEntity().getBoolean(ISEXCDYCOMPUTE)) {
            items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
        }
        // 赋值
        edit.setComboItems(items);

        String memberModel = String.valueOf(this.getModel().getValue("membermodel"));

        boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);// 是否隐藏

        if (OperationStatus.ADDNEW.equals(status)) {
            // New records default to allowing dynamic computing with DYNAMIC storage;
            // setDataChanged(false) keeps these defaults from counting as user edits.
            this.getModel().setValue(ISEXCDYCOMPUTE, true);// 新建维度默认允许动态计算
            this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            this.getModel().setDataChanged(false);
            // 隐藏
            this.getView().setVisible(false, new String[]{ISHIDE});
            this.getView().setVisible(false, new String[]{HIDEDEFAULTS});
            this.getView().setVisible(Boolean.FALSE, new String[]{"isstage"});
        } else {
            // Hide settings apply only to user-defined member trees, so other member models never
            // show them when editing.
            if (!"bcm_userdefinedmembertree".equals(memberModel)) {
                this.getView().setVisible(false, new String[]{ISHIDE});
                this.getView().setVisible(false, new String[]{HIDEDEFAULTS});
            }
            Set<Long> adminIds = MemberPermHelper.getLimitedModelListByUser();
            // The data-permission checkbox is disabled unless the set returned by
            // getLimitedModelListByUser holds the current model id; an empty or null set also
            // disables it.
            if (CollectionUtils.isEmpty(adminIds) || !adminIds.contains(getModelId())) {
                this.getView().setEnable(Boolean.FALSE, new String[]{ISUSEDDATAPERM});
            }
            Set<String> canEnableLockDimEntitySet = DataLockHelper.getCanEnableLockDimEntity(getModelId());
            // The staged-lock checkbox is visible only in the CM application and only for member
            // models that DataLockHelper reports as able to enable locking.
            this.getView().setVisible(ApplicationTypeEnum.CM == this.getApplicationType() && canEnableLockDimEntitySet.contains(memberModel), "isstage");
        }

        // 未勾选隐藏时，隐藏默认值不可编辑
        if (!isHide) {
            // Runs for new and existing records alike, so hidedefaults stays disabled until ishide
            // is checked, which propertyChanged then enables.
            this.getView().setEnable(Boolean.FALSE, new String[]{HIDEDEFAULTS});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The number decides which dimension-specific rules apply below; toString assumes the
        // field is set.
        String number = this.getModel().getValue(NUMBER).toString();

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        QFilter filter = new QFilter("model", "=", this.getModelId());
        QFilter sFilter = new QFilter("isstage", "=", true);
        if (!OperationStatus.ADDNEW.equals(status)) {
            // Number and short number are fixed once the dimension exists.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number", "shortnumber"});
            // Dynamic computing is offered for every dimension except the entity dimension under
            // the CM application.
            boolean canDy = !(isCM()
                    && DimTypesEnum.ENTITY.getNumber().equals(number));

            boolean isPeriodDim = DimTypesEnum.PERIOD.getNumber().equals(number);

            boolean openCm006Dy = ConfigServiceHelper.getBoolParam(getModelId(), "CM006");
            // 开启了CM006时才显示 是否允许动态计算 check
            this.getView().setVisible(openCm006Dy && canDy && !isPeriodDimDynamicComputingOtherOpen(isPeriodDim, String.valueOf(getModelId())), ISEXCDYCOMPUTE);

            long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
            QFilter filter1 = new QFilter("id", "=", dimensionId);
            // If the stored record already has isstage true, the checkbox is disabled so staged
            // locking cannot be turned off here.
            if (QueryServiceHelper.exists("bcm_dimension", new QFilter[]{filter1, sFilter})) {
                this.getView().setEnable(Boolean.FALSE, "isstage");
            }
            setStatusOfOpenDimView();
        }
        // 如果不是组织维则隐藏高级按钮
        if (!DimTypesEnum.ENTITY.getNumber().equals(number)) {
            // The advanced toolbar exists only for the entity dimension; every other number hides
            // it, in both new and edit mode.
            this.getView().setVisible(false, new String[]{"advconap"});
        }
        setStatusOfEntryNumber();
    }

    /**
     * 设置自定义成员  number 不可编辑
     */
    private void setStatusOfEntryNumber() {
        // Every existing row gets entrynumber locked; rows added later through addrow are not
        // covered by this loop.
        int rowCount = getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"entrynumber"});
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // Toggling dynamic computing rebuilds the combo so the DYNAMIC option appears or
        // disappears with the checkbox.
        if (propName.equals(ISEXCDYCOMPUTE)) {
            ComboEdit edit = (ComboEdit) this.getControl(STORAGE_TYPE);
            List<ComboItem> items = new ArrayList<>();
            // 获得下拉值
            this.getStorageTypeItems(items);
            if (this.getModel().getDataEntity().getBoolean("isexcdycompute")) {
                items.add(new ComboItem(new LocaleString(StorageTypeEnum.DYNAMIC.getName()), StorageTypeEnum.DYNAMIC.getOIndex()));
                // Turning the flag on also selects DYNAMIC as the storage type.
                this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.DYNAMIC.getOIndex());
            } else {
                Object storagetype = this.getModel().getValue(STORAGE_TYPE);
                // Turning it off while DYNAMIC is selected falls back to STORAGE, because DYNAMIC
                // is no longer in the rebuilt option list.
                if (storagetype != null && storagetype.toString().equals(StorageTypeEnum.DYNAMIC.getOIndex())) {
                    this.getModel().setValue(STORAGE_TYPE, StorageTypeEnum.STORAGE.getOIndex());
                }
            }
            // 赋值
            edit.setComboItems(items);
        } else if (propName.equals(ISHIDE)) {
            if (this.getModel().getDataEntity().getBoolean(ISHIDE)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{HIDEDEFAULTS});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{HIDEDEFAULTS});
                // Unchecking ishide both locks and clears the default member, so a stale default
                // is not saved with a visible dimension.
                this.getModel().setValue(HIDEDEFAULTS, "");
            }
        } else if (propName.equals("isstage")) {
            // Reads the new value from the first change-set entry; a true value is accepted only
            // if checkCanEnableDimLock passes, otherwise it is reset to false and the field
            // refreshed.
            boolean isStage = (boolean) e.getChangeSet()[0].getNewValue();
            if (isStage && !checkCanEnableDimLock()) {
                this.getModel().setValue("isstage", false);
                this.getView().updateView("isstage");
            }
        } else if (OPEN_DIM_VIEW.equals(propName) && (boolean) this.getModel().getValue(OPEN_DIM_VIEW)) {
            // Only a change to true asks for confirmation; the answer is handled in
            // confirmCallBack under the OPEN_DIM_VIEW callback id.
            this.getView().showConfirm(
                    ResManager.loadKDString("启用后不可关闭，启用视图后此维度将转换为视图管理模式（参见组织维度）。", "CreateDynDimensionPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OPEN_DIM_VIEW, this));
        }
    }

    /**
     * 校验当前模型是否支持分阶段数据锁定、是否已达到维度数上限
     */
    private boolean checkCanEnableDimLock() {
        // 校验当前模型是否支持分阶段数据锁定
        if (!OlapServiceHelper.canOpenDataLock(getModelId())) {
            // Checked first, so a model whose cube cannot open data locks is rejected before any
            // dimension counting.
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前多维库版本不支持分阶段锁定功能，请升级多维库到客户端版本2.8.17，服务端版本9.16.0及以上。", "CreateDynDimensionPlugin_12",
                                    FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }

        // 是否已达上限
        int openDimCount = DataLockHelper.getEnabledLockDimIds(getModelId()).size() + 5;
        int maxDimCount = DataLockHelper.getOlapCubeDataLockRuleDimensionMaxCount(getModelId());
        // With a maximum of 8 the example above gives 9 > 8, so the notification shows and the
        // flag is refused.
        if (openDimCount + 1 > maxDimCount) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("多维库支持的锁定维度最大限制数是 %s, 请联系管理员调整多维库服务参数CubeDataLockRuleDimensionMaxCount的值。", "CreateDynDimensionPlugin_14",
                    FI_BCM_FORMPLUGIN, new Object[0]), maxDimCount));
            return false;
        }

        return true;
    }

    /**
     * Appends the three fixed storage options (values "1", "2", "4") to the caller's list; the
     * DYNAMIC option is added separately by callers when allowed.
     */
    private void getStorageTypeItems(List<ComboItem> items) {
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("标签", "CreateDynDimensionPlugin_0", FI_BCM_FORMPLUGIN, new Object[0])), "1"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("存储", "CreateDynDimensionPlugin_1", FI_BCM_FORMPLUGIN, new Object[0])), "2"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不共享", "CreateDynDimensionPlugin_2", FI_BCM_FORMPLUGIN, new Object[0])), "4"));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();
        // Only the confirm button is handled; the cancel button passes through unchanged.
        if (BAR_CONFIRM.equals(key)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();

            Object hideDefaults = this.getModel().getValue(HIDEDEFAULTS);

            boolean isHide = this.getModel().getDataEntity().getBoolean(ISHIDE);// 是否隐藏

            String number = this.getModel().getDataEntity().getString(NUMBER);
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));

            // For a new dimension the member model, member table and member form are fixed to the
            // user-defined tree, and fieldmapped is taken from DimensionUtil.getMappedSeq for the
            // model.
            if (OperationStatus.ADDNEW.equals(status)) {  // 新建时 保存
                // 设置一些隐藏的字段
                getModel().setValue("membermodel", "bcm_userdefinedmembertree");
                getModel().setValue("membertable", "t_bcm_structofdefined");
                getModel().setValue("memberform", "bcm_userdefinedmembertree");
                String fieldmapped = DimensionUtil.getMappedSeq(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
                getModel().setValue("fieldmapped", fieldmapped);
            } else if ("bcm_userdefinedmembertree".equals(membermodel)) {
                // 编辑时如果是“隐藏”勾选框 是选中的 而“隐藏默认值”字段为空，就给出提示
                if (isHide) {
                    // A hidden user-defined dimension must have a default member; without one the
                    // click is cancelled and nothing is saved.
                    if (hideDefaults == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("当设置维度为隐藏时，需要设置隐藏维度的默认值成员。", "CreateDynDimensionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), 3000);
                        evt.setCancel(true);
                    } else {
                        // The hide flag is written through QueryDimensionServiceHelper.updateHide
                        // whenever the click is not cancelled, in both the hidden and visible
                        // case.
                        QueryDimensionServiceHelper.updateHide(getModelId(), number, isHide);
                    }
                } else {
                    QueryDimensionServiceHelper.updateHide(getModelId(), number, isHide);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        Date now;
        // The current user is read for every item click, though only addrow uses it.
        long currUserId = RequestContext.get().getCurrUserId();
        switch (key) {
            case "addrow":
                int rowCount = getModel().getEntryEntity(ENTRY_ENTITY).getRowCount();
                // The grid holds at most 50 rows: with 50 rows present the click only shows a tip
                // and adds nothing.
                if (rowCount >= 50) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度自定义基础资料应小于等于50个。", "CreateDynDimensionPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    break;
                }
                // A new row is stamped with the current user as creator and modifier and with the
                // same server time for both timestamps.
                DynamicObject bizRow = getModel().getEntryEntity(ENTRY_ENTITY).addNew();
                now = TimeServiceHelper.now();
                bizRow.set("cuscreator", currUserId);
                bizRow.set("cusmodifier", currUserId);
                bizRow.set("cuscreatetime", now);
                bizRow.set("cusmodifytime", now);
                getModel().createNewEntryRow(ENTRY_ENTITY, bizRow);
                break;
            case "delrow":
                // With nothing selected delrow does nothing.
                int[] selectRows = ((EntryGrid) getControl(ENTRY_ENTITY)).getSelectRows();
                if (selectRows.length == 0) {
                    break;
                }
                // 匹配自定义集合属性是否已经有数据
                String msg = checkIsHaveDataOfCusPro(selectRows);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    break;
                }
                getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
                // The deletion is not marked as a data change; beforeClosed compares row counts
                // instead to catch unsaved deletions.
                getModel().setDataChanged(false);
                break;
            // moveup and movedown fall through with no action.
            case "moveup":
                break;
            case "movedown":
                break;
            default:
                break;
        }
    }

    /**
     * 检测当前 自定义集合属性是否已经有数据
     *
     * @param selectRows :需要删除的行
     * @return String
     */
    private String checkIsHaveDataOfCusPro(int[] selectRows) {
        // Collects the ids of the selected attribute rows, e.g. rows 0 and 2 with ids 11 and 13,
        // and queries stored values for those attributes in this model and dimension.
        long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
        List<Long> cusIds = new ArrayList<>(10);
        for (int selectRow : selectRows) {
            cusIds.add(this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow).getLong("id"));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        qf.and("custompro", "in", cusIds);
        DynamicObjectCollection memRefers = QueryServiceHelper.query("bcm_dimcustompro_value",
                "member, value", qf.toArray());
        // Value rows with an empty value do not count as use, so an attribute with only blank
        // values can still be deleted.
        List<DynamicObject> memRefersFilter = memRefers.stream().filter(x -> StringUtils.isNotEmpty(x.getString("value"))).collect(Collectors.toList());
        if (memRefersFilter.size() > 0) {
            Set<Long> memIds = memRefersFilter.stream().map(x -> x.getLong("member")).collect(Collectors.toSet());
            // Member ids from the remaining rows are turned into member numbers through the cached
            // tree of this dimension's member model, then joined with commas in the message.
            Map<Long, IDNumberTreeNode> allMemDys = MemberReader.getAllNodeFromCache(MemberReader.getDimensionDynById(dimensionId).getString("membermodel"), modelId);
            Set<String> members = allMemDys.values().stream().filter(x -> memIds.contains(x.getId())).map(y -> y.getNumber()).collect(Collectors.toSet());
            return String.format(ResManager.loadKDString("自定义扩展属性已经被%s成员引用，不能删除。", "CreateDynDimensionPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]), String.join(",", members));
        }
        // An empty string tells itemClick the delete may proceed.
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // A successful save sets STATUS to "success" for click; save_btn is set after any save
        // attempt, which tells beforeClosed the user pressed save.
        if ("save".equals(key)) {
            if (evt.getOperationResult().isSuccess()) {
                this.getPageCache().put(STATUS, SUCCESS);
            }
            getPageCache().put("save_btn", "save");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BAR_CONFIRM.equals(((Control) evt.getSource()).getKey())) {
            // Nothing here runs unless the save recorded success in the page cache, so a failed
            // save leaves the form open.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            String shortnumber = String.valueOf(this.getModel().getValue("shortnumber"));
            long modelId = Long.parseLong(this.getView().getFormShowParameter().getCustomParams().get("KEY_MODEL_ID").toString());
            String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
            if (OperationStatus.ADDNEW.equals(status)) {  // 新建时 保存
                if (SUCCESS.equals(this.getPageCache().get(STATUS))) {  // 保存成功后才弹窗
                    if ("bcm_userdefinedmembertree".equals(membermodel)) {
                        // For user-defined trees the default dimension mapping is set up before
                        // the parent is told about the new dimension.
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CreateDynDimensionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                    // "addNew" is returned to the parent form before the form closes.
                    this.getView().returnDataToParent("addNew");
                    this.getView().close();
                }
            } else if (OperationStatus.EDIT.equals(status)) {//编辑保存
                // 关闭的时候写入操作日志
                if (SUCCESS.equals(this.getPageCache().get(STATUS))) {
                    if ("bcm_userdefinedmembertree".equals(membermodel)) {
                        setUserDimMapTargDef(modelId, membermodel, shortnumber);
                    }
                    // Editing writes an operation log with the dimension name, using an empty
                    // string when the name is null.
                    this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "OpItemEnum_73", "fi-bcm-common", "Save"),
                            new OPDescMultiLangEnumBridge("%s 保存成功", "CreateDynDimensionPlugin_11", FI_BCM_FORMPLUGIN, name == null ? "" : name.getLocaleValue()));
                    this.getView().close();
                }
            }
        }

    }

    /**
     * 初始化自定义维度映射数据
     *
     * @param modelId
     * @param entityNum
     * @param dimShortNum
     */
    private void setUserDimMapTargDef(long modelId, String entityNum, String dimShortNum) {
        // The id field must already hold the saved dimension id; the method is only called after a
        // successful save.
        long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());

        QFilter qFilter = new QFilter("model", "=", modelId);
        //默认dim成员增加‘None’后缀
        qFilter.and("number", "=", dimShortNum + "None");
        qFilter.and("dimension", "=", dimensionId);

        // entityNum receives the member model, so the lookup runs against that member entity and
        // reads only the id.
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(entityNum, "id", new QFilter[]{qFilter});

        BcmISDimMapUtil bcmISDimMapUtil = new BcmISDimMapUtil();
        // The found member's id is set as the mapping target default for this model and dimension.
        bcmISDimMapUtil.setDimMapTargDef(modelId, dimensionId, dot.getLong("id"));

    }


    /**
     * 隐藏默认值字段点击【F7】事件,按当前维度和模型过滤成员
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the hidedefaults field gets the extra filters; every other F7 field returns at
        // once.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(HIDEDEFAULTS)) {
            if (!StringUtils.isNotEmpty(HIDEDEFAULTS) || this.getControl(HIDEDEFAULTS) == null) {
                return;
            }
        } else {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Starts from the control's own QFilters, or an empty list when it has none, and adds a
        // filter for this dimension and model.
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(HIDEDEFAULTS)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        // 获得此维度的成员
        Object dimensionId = this.getModel().getDataEntity().getPkValue();
        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        qFilter.and("model", "=", getModelId());
        qFilterList.add(qFilter);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String confirmButton = this.getPageCache().get("save_btn");
        String membermodel = String.valueOf(this.getModel().getValue("membermodel"));
        // Only entity member trees closed without pressing save are checked, since save_btn stays
        // empty until a save or confirmed discard.
        if ("bcm_entitymembertree".equals(membermodel) && StringUtils.isEmpty(confirmButton)) {
            // 当前自定义扩展属性的行，为了防止删除行还没保存，但是点击x关闭时却删除数据
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            QFilter qf = new QFilter("id", "=", this.getModel().getValue("id"));
            // The stored attribute rows are reloaded and compared by count; fewer rows on the form
            // means rows were deleted but not saved.
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,entryentity", qf.toArray());
            DynamicObjectCollection oldCus = dimDy.getDynamicObjectCollection(ENTRY_ENTITY);
            if (oldCus != null && oldCus.size() > 0) {
                if (entryEntity.size() < oldCus.size()) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "CreateDynDimensionPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]),
                            ResManager.loadKDString("自定义扩展属性行被删除。", "CreateDynDimensionPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("close_cacel", this));
                    // The close is held until the user answers the prompt, which confirmCallBack
                    // handles under "close_cacel".
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any answer other than Yes ends here; for the view prompt the checkbox is set back to
        // false between beginInit and endInit, and since propertyChanged prompts only on true, the
        // reset does not ask again.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            if (OPEN_DIM_VIEW.equals(callBackId)) {
                this.getModel().beginInit();
                this.getModel().setValue(OPEN_DIM_VIEW, Boolean.FALSE);
                this.getView().updateView(OPEN_DIM_VIEW);
                this.getModel().endInit();
            }
            return;
        }
        if ("close_cacel".equals(callBackId)) {
            // A Yes on the discard prompt sets save_btn so that beforeClosed skips its check when
            // close runs again.
            this.getView().getPageCache().put("save_btn", "cancel");
            this.getView().close();
        }
    }

    private void setStatusOfOpenDimView() {
        // Gathers the member tree models of dimensions that support view schemes from
        // DimensionConstant.openSchemeDims.
        Set<String> openSchemeDims = DimensionConstant.openSchemeDims.stream().map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
        String entityName = (String) getModel().getValue("membermodel");
        // Only CM dimensions whose member model is in that set show the checkbox; all others hide
        // it.
        if (isCM() && openSchemeDims.contains(entityName)) {
            long dimensionId = Long.parseLong(this.getModel().getValue("id").toString());
            QFilter qf = new QFilter("id", "=", dimensionId);
            // The stored flag is reloaded from bcm_dimension and copied into the form, and once
            // true the checkbox stays disabled.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", OPEN_DIM_VIEW, qf.toArray());
            boolean opendimview = dy.getBoolean(OPEN_DIM_VIEW);
            getModel().setValue(OPEN_DIM_VIEW, opendimview);
            getView().setEnable(!opendimview, OPEN_DIM_VIEW);
        } else {
            this.getView().setVisible(Boolean.FALSE, OPEN_DIM_VIEW);
        }
    }

}
