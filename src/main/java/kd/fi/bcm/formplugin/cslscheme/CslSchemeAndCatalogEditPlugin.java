/*
 * Backs the edit form for a bcm_cslscheme record, which is either a catalog (nodetype "0") or a
 * scheme (nodetype "1"), and takes its context from the custom params model, dimNum, parent,
 * isScheme and isSchemeClass. On create it fills parent, level and model defaults. On bind and
 * load it shows, hides or locks controls and stores the model id and dimension id in the page
 * cache, which the parent F7 filter, the save and the follow-up form read later. Property changes
 * check the number, re-point the parent and note in the page cache how the permission class
 * changed. A successful save then writes the operation and permission logs, stores the permission
 * class inside a transaction, and either returns the new id to the opener or opens the scheme
 * editor.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BCMBaseFunction;

import org.apache.commons.lang3.StringUtils;

public class CslSchemeAndCatalogEditPlugin extends AbstractBaseBasicPlugIn implements BCMBaseFunction {

    /**
     * Page-cache key for the dimension id. It is written in afterBindData and read later by the
     * parent F7 filter, by beforeDoOperation for new records and by showSchemeEditView, so those
     * paths depend on binding having run first.
     */
    private static final String DIM_ID_CACHE = "dimIdCache";

    /**
     * Codes stored in the nodetype field: "0" marks a catalog, "1" marks a scheme.
     */
    private enum NodeType {
        Catelog("0"),
        Scheme("1");
        private String value;

        NodeType(String value) {
            this.value = value;
        }
    }

    /**
     * Operation name used in the operation log when the form was opened with isSchemeClass set.
     */
    private String getOperationCreateNewClass() {
        return ResManager.loadKDString("新增组织视图分类","CslSchemeAndCatalogEditPlugin_6","fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setSchemeDefaultValue runs first because it sets nodetype and parent, and the visibility
        // rules below read them.
        super.afterCreateNewData(e);
        setSchemeDefaultValue();
        getView().setVisible(Boolean.FALSE, "permclass");
        setVisibleOfFlex4();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Unboxing cast: the model custom param must be present and a Long, or binding fails with
        // an exception.
        long modelId = (Long) formShowParameter.getCustomParam("model");
        String dimNum = (String) formShowParameter.getCustomParam("dimNum");
        setControlVisibleAndProperty(dimNum);
        if (!isScheme()) {
            // 分类时按按钮权限控制法定视图复选框是否可用
            checkItemAuthForEnable("islegalorgview");
        }
        // 存储模型id、维度id
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // The dimension id is resolved from the dimension number once per page and cached as a
        // string; readers convert it back with LongUtil.toLong or Long.parseLong.
        this.getPageCache().put(DIM_ID_CACHE,
                String.valueOf(MemberReader.getDimensionIdByNum(modelId, dimNum)));
    }

    @Override
    public void afterLoadData(final EventObject e) {
        // scope is converted with toString, so it must hold a value when the record is loaded.
        // When the scope does not use permission-class control, the permclass field and its panel
        // are hidden.
        if (!CslSchemeScopeEnum.isPermClassControl(getModel().getValue("scope").toString())) {
            getView().setVisible(Boolean.FALSE, "permclass");
            setVisibleOfFlex4();
        } else {
            PermClassEntityHelper.loadPermClass(this.getModel(), getModelId(), false);
        }

        // 根分类不允许修改范围
        String dimNum = (String) getView().getFormShowParameter().getCustomParam("dimNum");
        // && binds tighter than ||, so the test is (Entity dimension and number "root") or (number
        // equals "root" plus dimNum). For example, dimNum "Account" matches the number
        // "rootAccount". In either case scope is locked to ALL.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                && "root".equals(this.getModel().getValue("number"))
                || ("root" + dimNum).equals(this.getModel().getValue("number"))) {
            this.getView().setEnable(Boolean.FALSE, "scope");
            this.getModel().setValue("scope", CslSchemeScopeEnum.ALL.getValue());
        }

        Object id = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
        // A permission-class scoped record for which isHasReadPerm returns true is switched to
        // view status with the OK button disabled.
        if (getModel().getValue("scope").equals(CslSchemeScopeEnum.PERMCLASS.getValue())
                && PermClassEntityHelper.isHasReadPerm("bcm_cslscheme", getModelId(), LongUtil.toLong(id))) {
            getView().setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.valueOf(false), "btn_ok");
        }
        // Clears the dirty flag so that the values this method sets, such as the forced scope and
        // the loaded permission class, are not treated as user edits.
        this.getModel().setDataChanged(false);
    }

    private void setControlVisibleAndProperty(String dimNum) {
        boolean isScheme = this.isScheme();
        boolean isOrgDim = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);
        IFormView view = this.getView();
        // The legal-view checkbox appears only for schemes in the organisation dimension; the
        // dimension match here ignores case.
        view.setVisible(isScheme && isOrgDim,  "islegalorgview");
        view.setVisible(isScheme, "description", "flexpanelap5");
        view.setEnable(isScheme, "parent");
        // For a scheme, the parent field is captioned as the catalog and made mandatory, because
        // every scheme must sit under a catalog.
        if (isScheme) {
            ParentBasedataEdit parentControl = this.getControl("parent");
            String strName = ResManager.loadKDString("分类",
                    "CslSchemeAndCatalogEditPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
            parentControl.setCaption(new LocaleString(strName));
            parentControl.setMustInput(true);
        }
        // 当维度是组织维度，视图是法定视图时，法定视图复选框不能修改。
        boolean islegalorgview = (Boolean) this.getModel().getValue("islegalorgview");
        if (isOrgDim && isScheme && islegalorgview) {
            view.setEnable(Boolean.FALSE, "islegalorgview");
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The catelog combo stays visible only when the opener passed a parent key whose value is
        // null. A missing key or a non-null parent hides it.
        if (customParams.containsKey("parent")) {
            if (customParams.get("parent") != null) {
                view.setVisible(false, "catelog");
            }
        } else {
            view.setVisible(false, "catelog");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit permclass = this.getControl("permclass");
        PermClassEntityHelper.setPermClassFilter(permclass, getModelId());
        BasedataEdit parent = this.getControl("parent");
        // The parent picker lists only catalogs (nodetype "0") of the current model and the cached
        // dimension, ordered by level and then creation date. The cache is read when the picker
        // opens, after afterBindData has filled it.
        parent.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("nodetype_list", NodeType.Catelog.value);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCustomParam("source", "dim_manager_view");
            formShowParameter.setCaption(
                    ResManager.loadKDString("组织视图分类列表", "CslSchemeAndCatalogEditPlugin_10",
                            "fi-bcm-formplugin", new Object[0]));
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("model", "=", getModelId()));
            listFilterParameter.setFilter(new QFilter("dimension", "=", LongUtil.toLong(getPageCache().get(DIM_ID_CACHE))));
            listFilterParameter.setFilter(new QFilter("nodetype", "=", NodeType.Catelog.value));
            listFilterParameter.setOrderBy("level, createdate");
        });
    }

    private boolean isScheme() {
        String nodeType = (String) this.getModel().getValue("nodetype");
        // The model value is compared against the scheme code, so a null or unknown nodetype
        // counts as a catalog.
        return NodeType.Scheme.value.equals(nodeType);
    }

    /**
     * 设置组织视图分类默认值
     */
    private void setSchemeDefaultValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object parentId = formShowParameter.getCustomParam("parent");
        Object modelId = formShowParameter.getCustomParam("model");
        Boolean isScheme = (Boolean) formShowParameter.getCustomParam("isScheme");
        IDataModel dataModel = this.getModel();
        boolean isNotNullParent = Objects.nonNull(parentId);
        // Without a parent param, the catalogs of this model and dimension are offered in the
        // catelog combo, with name as the caption and id as the value. The first item becomes both
        // the combo value and the parent. At least one catalog must exist, or items.get(0) throws.
        if (!isNotNullParent) {
            QFilter qcf = new QFilter("model", "=", modelId);
            String dimNum = (String) formShowParameter.getCustomParam("dimNum");
            Long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), dimNum);
            qcf.and("dimension", "=", dimId);
            qcf.and("nodetype", "=", NodeType.Catelog.value);
            // The query asks for level order, so with catalogs "root" at level 1 and "A" at level
            // 2, "root" comes first and is the default.
            Collection<DynamicObject> dynams = BusinessDataServiceHelper.loadFromCache("bcm_cslscheme", "name, level",
                    new QFilter[]{qcf}, "level").values();
            List<ComboItem> items = new ArrayList<>();
            List<String[]> keysAndValues = new ArrayList<>(dynams.size());
            for (DynamicObject dynam : dynams) {
                String[] keysAndValue = new String[2];
                keysAndValue[0] = dynam.getString("name");
                keysAndValue[1] = dynam.getString("id");
                keysAndValues.add(keysAndValue);
            }
            keysAndValues.forEach(new DynamicEnum(items));
            ComboEdit comboEdit = this.getControl("catelog");
            // 新建时，默认选中第一个，这里重新设置。
            comboEdit = this.getControl("catelog");
            comboEdit.setComboItems(items);
            dataModel.setValue("catelog", items.get(0).getValue());
            parentId = items.get(0).getValue();
            comboEdit.setMustInput(true);
        }
        // The parent id resolves to a DynamicObject, which must exist for the level read on the
        // next line.
        dataModel.setValue("parent", parentId);
        DynamicObject parentDyn = (DynamicObject) dataModel.getValue("parent");
        // Level is one below the parent: a parent at level 2 gives the new record level 3.
        dataModel.setValue("level", parentDyn.getInt("level") + 1);
        // The parent field is shown only when the opener supplied a parent; otherwise the catelog
        // combo chooses it.
        this.getView().setVisible(isNotNullParent, "parent");
        dataModel.setValue("model", modelId);
        // A new scheme starts as a leaf that is neither enabled nor effective; a catalog keeps the
        // form defaults.
        if (isScheme !=null && isScheme) {
            this.getModel().setValue("nodetype", NodeType.Scheme.value);
            this.getModel().setValue("isleaf", true);
            this.getModel().setValue("isenable", false);
            this.getModel().setValue("effectivestatus", false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful save triggers logging, permission storage and navigation.
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Boolean isScheme = (Boolean) formShowParameter.getCustomParam("isScheme");
                Boolean isSchemeClass = (Boolean) formShowParameter.getCustomParam("isSchemeClass");
                // The log label depends on how the form was opened: isScheme logs an add,
                // isSchemeClass logs the new-class name from getOperationCreateNewClass, and
                // anything else logs a save.
                if (isScheme != null && isScheme) {
                    writeOpLog(OpItemEnum.ADD.getName(), OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
                } else if (isSchemeClass != null && isSchemeClass) {
                    writeOpLog(getOperationCreateNewClass(), OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
                } else {
                    writeOpLog(OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName());
                }
                permclassLog();
                saveMemberPermData(afterDoOperationEventArgs);

                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }
                // When the opener is itself the scheme edit page, a form action is sent to it and
                // no further form is opened.
                if (isParentEditPage(parentView)) {
                    this.getView().sendFormAction(parentView);
                    return;
                }
                // After a scheme is saved the editor is opened. For a catalog, the first saved
                // primary key is returned to the opener.
                if (isScheme != null && isScheme ) {
                    showCslSchemeEditForm(afterDoOperationEventArgs, parentView);
                } else {
                    this.getView().returnDataToParent(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
                }
            }

        }

    }

    private void writeOpLog(String opName, String op, String status) {
        // Builds the log text as number, space, name, comma, then op and status run together. For
        // example, number "V01" and name "Main" give "V01 Main," followed by the op and status
        // text.
        String log = String.format("%s %s,%s%s", this.getModel().getValue("number"), this.getModel().getValue("name"), op, status);
        OperationLogUtil.writeOperationLog(opName, log, this.getModelId(), "bcm_cslscheme");
    }

    private void saveMemberPermData(AfterDoOperationEventArgs evt) {
        OperationResult operationResult = evt.getOperationResult();
        // Uses the first saved primary key; the save here handles one record.
        Object successPkId = operationResult.getSuccessPkIds().get(0);
        // Runs under a required transaction. Any failure marks it for rollback and is rethrown as
        // a KDBizException that carries the original exception's text.
        try (TXHandle tx = TX.required()) {
            try {
                PermClassEntityHelper.savePermClass("bcm_cslscheme", successPkId, this.getModelId(),
                        this.getModel().getValue("permclass"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    private boolean isParentEditPage(IFormView parentView) {
        return StringUtils.equals("bcm_cslschemeedit", parentView.getFormShowParameter().getFormId());
    }

    private void showCslSchemeEditForm(AfterDoOperationEventArgs afterDoOperationEventArgs, IFormView parentView) {
        // 启用法定视图且来源于维度管理列表页面，此时保存后不弹出维度成员分列表。
        if (isLegalSchemeAndFromDimensionListPage(parentView)) {
            return;
        }
        String cslId = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString();
        // Dimensions other than Entity open bcm_dimcslschememanager focused on the saved scheme;
        // the Entity dimension opens through CslSchemeUtils instead.
        if (!SysDimensionEnum.Entity.getNumber().equals(getView().getFormShowParameter().getCustomParam("dimNum"))) {
            showSchemeEditView(parentView, Long.parseLong(cslId));
        } else {
            CslSchemeUtils.showCslSchemeEditForm(parentView, cslId, (Long) getFormCustomParam("model"),
                true, getBizAppId());
        }

    }

    private boolean isLegalSchemeAndFromDimensionListPage(IFormView parentView) {
        // Unboxing cast: islegalorgview must hold a Boolean.
        return (Boolean)this.getModel().getValue("islegalorgview") && "bcm_dimensionmanager".equals(parentView.getFormShowParameter().getFormId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("number".equals(propertyName)) {
            numberChanged(e);
        } else if ("catelog".equals(propertyName)) {
            // A cleared catelog value is ignored, so parent and level keep their last values.
            if (e.getChangeSet()[0].getNewValue() == null) {
                return;
            }
            IDataModel dataModel = this.getModel();
            // Choosing a catalog in the combo also sets it as parent and recomputes level as
            // parent level plus one.
            dataModel.setValue("parent", e.getChangeSet()[0].getNewValue());
            DynamicObject parentDyn = (DynamicObject) dataModel.getValue("parent");
            dataModel.setValue("level", parentDyn.getInt("level") + 1);
        } else if ("scope".equals(propertyName)) {
            // A permission-class scope shows the permclass field and panel and loads the classes.
            // Any other scope hides the field and sets it to null.
            if (CslSchemeScopeEnum.PERMCLASS.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                getView().setVisible(Boolean.TRUE, "permclass", "flexpanelap4");
                PermClassEntityHelper.loadPermClass(this.getModel(), getModelId(), false);
            } else {
                getView().setVisible(Boolean.FALSE, "permclass");
                setVisibleOfFlex4();
                getModel().setValue("permclass", null);
            }
        } else if ("permclass".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Records the kind of change for permclassLog, which runs after a successful save. For
            // a removal, the old class number is cached because the field is then null. Null to
            // null records nothing.
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("permclassOp", "delete");
                this.getPageCache().put("oldValue", oldValue.getString("number"));
            } else if (oldValue == null && newValue != null) {
                this.getPageCache().put("permclassOp", "add");
            } else if (oldValue != null && newValue != null) {
                this.getPageCache().put("permclassOp", "update");
            } else {
                return;
            }
        }
    }

    private void numberChanged(PropertyChangedArgs e) {
        String newnumber = (String) e.getChangeSet()[0].getNewValue();
        // An empty or null number is not checked, so clearing the field never raises a tip.
        if (StringUtils.isEmpty(newnumber)) {
            return;
        }
        // 匹配英文、数字、小数点、横线
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newnumber);
        String message = "";
        if (!matcher.matches()) {
            message = ResManager.loadKDString(
                    "编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "CslSchemeAndCatalogEditPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
        } else if (newnumber.contains("..") || newnumber.startsWith(".") || newnumber.startsWith("-")) {
            message = ResManager.loadKDString(
                    "编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "CslSchemeAndCatalogEditPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
        }
        if (StringUtils.isNotEmpty(message)) {
            // An invalid number is cleared and a tip is shown, so the field cannot keep a rejected
            // value.
            this.getModel().setValue("number", null);
            this.getView().showTipNotification(message);
            return;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // On the close-confirmation callback, Yes marks isClose in the page cache and closes the
        // view, while any other answer clears the mark.
        if (callBackId.equals("change2Close_comfirm")) {
            if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                this.getPageCache().put("isClose", "true");
                this.getView().close();
            } else {
                this.getPageCache().put("isClose", null);
            }
        }
    }

    private void permclassLog() {
        String permclassOp = this.getPageCache().get("permclassOp");
        // Runs only when propertyChanged recorded a permission-class change during this page
        // session.
        if (Objects.nonNull(permclassOp)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            ArrayList<DynamicObject> permlogs = new ArrayList<>(1);
            // The model field must hold a DynamicObject whose id is parsed to a Long.
            Long modelid = LongUtil.toLong(((DynamicObject) this.getModel().getValue("model")).getString("id"));
            DynamicObject permClassDy = (DynamicObject) this.getModel().getValue("permclass");
            String permClassNumber = permClassDy == null ? "" : permClassDy.getString("number");
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            String content = "";
            String cslscheme = String.format(ResManager.loadKDString("组织视图_%1$s", "CslSchemeAndCatalogEditPlugin_7",
                "fi-bcm-formplugin", new Object[0]), name);
            String cslschemeClass = String.format(ResManager.loadKDString("组织视图分类_%1$s",
                    "CslSchemeAndCatalogEditPlugin_8", "fi-bcm-formplugin", new Object[0]), name);
            // The logged object is labelled as a view or as a view class according to nodetype,
            // with the record name filled into the localized template.
            String distributeObject = isScheme() ? cslscheme : cslschemeClass;
            if ("add".equals(permclassOp)) {
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
            } else if ("update".equals(permclassOp)) {
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            } else if ("delete".equals(permclassOp)) {
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                // For a removal, the logged number is the one cached when the field was cleared,
                // since the current value is empty.
                permClassNumber = this.getPageCache().get("oldValue");
            }
            DynamicObject logs = DataPermLogHelper.newPermClassDistributeLog(modelid, null, null, null,
                    permClassNumber, distributeObject, content, appId);
            permlogs.add(logs);
            if (permlogs.size() > 0) {
                // A KDException from inserting the log is printed and not rethrown, so a failed
                // log write does not fail the completed save.
                try {
                    DataPermLogHelper.batchInsertDataPermLog(permlogs);
                } catch (KDException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The operation source is cast to Save to reach its option, where ope_type is set for the
        // operation.
        OperateOption option = ((Save) source).getOption();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The status is read from the show parameter, so it reflects how the form was opened.
        if (OperationStatus.EDIT == status) {
            // 如果是从非法定视图切换到法定视图时，需要判断该视图下是否存在未提交的成员，如果存在则不能提交。
            boolean islegalNew = (Boolean) this.getModel().getValue("islegalorgview");
            Long cslId = (Long) this.getModel().getValue("id");
            QFilter qf = new QFilter("id", "=", cslId);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview",
                    qf.toArray());
            // Checks only a switch from false to true. If the stored value is false and the new
            // value is true, the query runs; if both are true, it is skipped. The stored row for
            // this id must exist.
            if (islegalNew && islegalNew != dy.getBoolean("islegalorgview")) {
                QFilter qFilter = new QFilter("model", "=", getModelId());
                qFilter.and("cslscheme", "=", cslId);
                qFilter.and(new QFilter("status", "=", StatusEnum.TempSave.toString()));
                // Members of this scheme still in TempSave status in bcm_entitymembertree block
                // the switch to a legal view, and the save is cancelled.
                if (QueryServiceHelper.exists("bcm_entitymembertree", qFilter.toArray())) {
                    args.setCancel(true);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString(
                                    "该视图下有新增但未提交的组织成员，不能设为法定视图，请通过开启视图的方式提交成员后重新操作。",
                                    "CslSchemeAndCatalogEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
                }
            }
            option.setVariableValue("ope_type", OperationStatus.EDIT.toString());
        } else if (OperationStatus.VIEW == status) {
            // A form opened in view status cannot save.
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前视图无编辑权限，无法保存。",
                    "CslSchemeAndCatalogEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        } else {
            option.setVariableValue("ope_type", OperationStatus.ADDNEW.toString());
            // 新增时设置维度信息。
            this.getModel().setValue("dimension", Long.parseLong(this.getPageCache().get(DIM_ID_CACHE)));
        }
    }

    private void checkItemAuthForEnable(String... buttons) {
        Map<String, Integer> btnPerms = this.getButtonsPerm(buttons);
        IFormView view = this.getPlugin().getView();
        // Each button is enabled only when its permission value is non-zero.
        btnPerms.forEach((btnStr, perm) -> view.setEnable(perm != 0, new String[]{btnStr}));

    }

    /**
     * 显示组织视图编辑界面
     */
    private void showSchemeEditView(IFormView parentView, long focusRowPkId) {
        FormShowParameter parameter = new FormShowParameter();
        // The manager form is opened as a new main tab relative to the parent view. It receives
        // the model, the cached dimension id and the scheme to focus, opens in edit status, and
        // reports its close back to this plugin under the key "btn_new".
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, parameter);
        parameter.setFormId("bcm_dimcslschememanager");
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("dimension", LongUtil.toLong(this.getPageCache().get(DIM_ID_CACHE)));
        parameter.setCustomParam("cslscheme", focusRowPkId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCloseCallBack(new CloseCallBack(this, "btn_new"));
        parentView.showForm(parameter);
    }

    /**
     * 维度不是Entity时，隐藏flexpanelap4。
     */
    private void setVisibleOfFlex4() {
        // The literal "Entity" is compared case-sensitively, unlike the case-insensitive dimension
        // check in setControlVisibleAndProperty.
        if (!"Entity".equals(this.getView().getFormShowParameter().getCustomParam("dimNum"))) {
            getView().setVisible(Boolean.FALSE, "flexpanelap4");
        }
    }

}
