/*
 * Drives the configuration-setting list. The list switches between a global tab, whose rows carry
 * model 0, and a local tab tied to the chosen model, and builds its filter from the tab, the
 * model, isRPT and blacklisted features. Picking a model caches its id in the page cache, upgrades
 * that model's configuration through ConfigServiceHelper and refreshes the list. A hyperlink click
 * resolves the row to its ConfigEnum and opens either the generic setting form or the entry's own
 * form non-modally, in edit or view status by the user's rights. Closing that form with action
 * configEdit refreshes the list again.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.upgrade.ConfigUpgradeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ConfigListPlugin extends AbstractBaseListPlugin implements TabSelectListener {


    private static final String GLOBALPARAMETER="globalparameter";
    private static final String LOCALPAAPMETER="localparameter";
    private static final String MODEL="model";
    private static final String NUMBER = "number";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ConfigListPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // Binds the list to bcm_configsetting and routes its filter, hyperlink and row-packaging
        // events to this plugin's setFilter, openView and packageData.
        BillList bl = this.getControl("billlistap");
        bl.setBillFormId("bcm_configsetting");
        bl.addSetFilterListener(this::setFilter);
        bl.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
                // This listener opens a row only when the form was shown with a non-empty
                // bcm_backgroundconfig parameter, the same case in which setFilter lists rows
                // whose isenable is false.
                boolean isenable = StringUtils.isEmpty((CharSequence) getView().getFormShowParameter().getCustomParam("bcm_backgroundconfig"));
                if (!isenable) {
                    BillList sender = (BillList) hyperLinkClickEvent.getSource();
                    Object objectPkIdFromEvt = sender.getFocusRowPkId();
                    openView(objectPkIdFromEvt);
                }

            }
        });
        bl.addPackageDataListener(this::packageData);

    }


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl(MODEL);
        // The plugin itself is the F7 listener for the model field, and tab switches come back
        // through tabSelected.
        edit.addBeforeF7SelectListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Overwrites the display text of loaded rows from ConfigEnum: CM005 is matched
        // case-insensitively and gets both description and name, while CM018 must match the enum
        // number exactly and gets only its description.
        for (DynamicObject object : e.getPageData()) {
            if ("CM005".equalsIgnoreCase(object.getString(NUMBER))) {
                object.set("description", ConfigEnum.CM005.getDescription());
                object.set("name", ConfigEnum.CM005.getName());
            }else if (ConfigEnum.CM018.getNumber().equals(object.getString(NUMBER))) {
                object.set("description", ConfigEnum.CM018.getDescription());
            }
        }
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The model field starts hidden because tabSelected shows it only on the local tab.
        getView().setVisible(false, MODEL);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), MODEL);
        // An empty id or "0" counts as no model, so nothing is cached or upgraded; otherwise the
        // id is cached so propertyChanged can skip a re-selection of the same model, and it must
        // parse as a long.
        if(!StringUtil.isEmptyString(modelId) && !"0".equals(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getModel().setValue(MODEL, modelId);
            ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
        }
        settingControlIsVisibleByConfigParam();
        getView().setVisible(false, new String[]{"btn_update"});
        refresh();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        super.beforeCreateListColumns(e);
        for (IListColumn listColumn : e.getListColumns()) {
            // Hides the model's shownumber column; setVisible takes 0 here.
            if ("model.shownumber".equals(listColumn.getListFieldKey()))
                listColumn.setVisible(0);
        }
    }


    private void settingControlIsVisibleByConfigParam() {
        // btn_settype, which opens bcm_hwparamlist, stays visible only when isHwApp returns true.
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, new String[]{"btn_settype"});
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("close".equals(key)) {
            this.getView().close();
        } else if ("refresh".equals(key)) {
            refresh();
        } else if ("btn_update".equals(key)) {
            // Runs the upgrade before reporting success; btn_update itself is hidden in
            // afterCreateNewData.
            new ConfigUpgradeService().upgradeBefore();
            getView().showSuccessNotification(ResManager.loadKDString("升级成功","ConfigListPlugin_0","fi-bcm-formplugin",new Object[]{}));
        } else if ("btn_settype".equals(key)) {
            openParamForm();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Tab tab = this.getControl("tabap");
        QFilter qFilter = null;
        // Global rows are stored with model 0, so the global tab filters on that; the local tab
        // needs model_id and throws if no model is chosen, which stops the list load instead of
        // listing every model's rows.
        if (StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab())) {
            qFilter = new QFilter(MODEL, "=", 0L);
        } else {
            Object value = this.getValue("model_id");
            if (Objects.nonNull(value)) {
                qFilter = new QFilter(MODEL, "=", value);
                // CM001 is left out of the local list when isExistChangeTypeDimension returns
                // false.
                if(!isExistChangeTypeDimension()){
                    qFilter.and(NUMBER,"!=","CM001");
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择“体系”。","ConfigListPlugin_4","fi-bcm-formplugin",new Object[]{}));
            }
        }
        // With no bcm_backgroundconfig parameter isenable is true and only enabled rows show; with
        // the parameter set, only disabled ones.
        boolean isenable = StringUtils.isEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("bcm_backgroundconfig"));
        // Under isRPT the list is narrowed to a fixed set of numbers, otherwise a fixed set is
        // excluded; each feature found by BlackListUtils.hasFeatureInCm then removes its own
        // numbers, so CMLink drops both CM017 and CM032.
        if(isRPT()){
            qFilter.and(NUMBER,"in",new String[]{"CM001","CM007","CM014","CM015","CM016","CM008","CM009","CM012","CM006","CM03","CM018","CM037","CM039"});
        }else{
            qFilter.and(NUMBER,"not in",new String[]{"P003","CM010","CM011","CM02","P002","P005"});
        }
        qFilter.and("isenable", "=", isenable);
        if(BlackListUtils.hasFeatureInCm("CMAna")){
            qFilter.and(NUMBER, "!=", "CM008");
        }
        if(BlackListUtils.hasFeatureInCm("CMTra")){
            qFilter.and(NUMBER, "!=", "CM009");
        }
        if(BlackListUtils.hasFeatureInCm("CMLink")){
            qFilter.and(NUMBER, "!=", "CM017").and(NUMBER, "!=", "CM032");
        }
        e.getQFilters().add(qFilter);
        e.setOrderBy(NUMBER);
    }

    private void refresh() {
        BillList bl = this.getControl("billlistap");
        bl.refresh();
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling so the row opens through openView instead.
        args.setCancel(true);
        Object objectPkIdFromEvt = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        openView(objectPkIdFromEvt);
    }

    /**
     * Returns at most one entry, keyed by the clicked row's primary key as a string and holding
     * its number then its name; the map is empty when the load returns null.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap(HyperLinkClickArgs args) {
        BillList billlistap = (BillList) getView().getControl("billlistap");
        Long selectBillListId = (Long) BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(selectBillListId, billlistap.getBillFormId(), "name,number");

        HashMap<String, ArrayList<Object>> map = Maps.newHashMapWithExpectedSize(1);
        if (Objects.nonNull(dynamicObject)) {
            ArrayList<Object> list = Lists.newArrayListWithCapacity(2);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }



    private void openView(Object pkid) {

        BaseShowParameter param = new BaseShowParameter();

        // Only the number is read; it selects the ConfigEnum that decides which form opens.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_configsetting", NUMBER, new QFilter[]{
                new QFilter("id", "=", pkid)
        });


        ConfigEnum configEnum = ConfigEnum.getConfigDataByNumber(dy.getString(NUMBER));

        // Entries without their own form open the generic bcm_configsetting record by the list
        // row's id.
        if (configEnum.getForm() == null) {
            param.setPkId(pkid);
            param.setFormId("bcm_configsetting");

        } else {
            // Entries with their own form look up the current model's record of that number in the
            // form's entity; if it exists, its id becomes the page's primary key and the list row
            // id moves to bcmconfigid, otherwise the form gets only the list row id as id and no
            // primary key.
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", getModelId());
            qfBuilder.add(NUMBER, "=", configEnum.getNumber());

            param.setCustomParam("id", pkid);
            DynamicObject childconfig = QueryServiceHelper.queryOne(configEnum.getForm(), "id", qfBuilder.toArray());
            if (childconfig != null) {
                final long id = childconfig.getLong("id");
                // 校验CM018配置的浮动设置数据
                TemplateUtil.checkCM018Data(getModelId(),id,configEnum.getNumber());
                param.setCustomParam("id", id);
                param.setPkId(id);
                param.setCustomParam("bcmconfigid", pkid);
            }
            param.setCustomParam("ConfigNumber", configEnum.getNumber());
            param.setFormId(configEnum.getForm());

        }
        // A non-super user with no limited models only views; a super user always edits; other
        // users edit when the current model is among their models or the global tab is open.
        // Example: models {A}, current model B, local tab gives VIEW, while the same user on the
        // global tab gets EDIT.
        Set<Long> perModelIds = MemberPermHelper.getLimitedModelListByUser();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(getUserId());
        boolean isManager = false;
        if (perModelIds.contains(getModelId())) {
            isManager = true;
        }
        Tab tab = getControl("tabap");
        if (perModelIds.size() == 0 && !isSuperUser) {
            param.setStatus(OperationStatus.VIEW);
        } else if (isSuperUser) {
            param.setStatus(OperationStatus.EDIT);
        } else if (perModelIds.size() > 0 && (isManager || StringUtil.equals(GLOBALPARAMETER, tab.getCurrentTab()))) {
            param.setStatus(OperationStatus.EDIT);
        } else {
            param.setStatus(OperationStatus.VIEW);
        }
        // The model id and the entry's isExceptOrg flag travel to the opened form as custom
        // parameters.
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("isExceptOrg", configEnum.isExceptOrg());
        param.getOpenStyle().setShowType(ShowType.NonModal);
        // The configEdit action id is what closedCallBack matches to refresh the list after the
        // form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "configEdit");
        param.setCloseCallBack(closeCallBack);
        final IFormView view = this.getView();
        view.showForm(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Selecting the model already in the page cache does nothing, so the configuration
            // upgrade and refresh run once per actual change.
            String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
            if (modelId != null) {
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                } else {
                    this.getPageCache().put("KEY_MODEL_ID", modelId);
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    ConfigServiceHelper.upgradeConfig(Long.parseLong(modelId));
                    refresh();
                }
            } else {
                // A cleared selection puts the cached model back, so the local filter keeps a
                // model id.
                this.getModel().setValue(MODEL, this.getPageCache().get("KEY_MODEL_ID"));
            }
        }
    }


    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("configEdit".equals(actionId)) {
            refresh();
        }
    }


    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        BillList bl = this.getControl("billlistap");

        // Selection is cleared because rows picked under the previous tab's filter are not in the
        // new list.
        bl.clearSelection();
        getView().setVisible(StringUtil.equals(LOCALPAAPMETER, tabSelectEvent.getTabKey()), MODEL);
        refresh();
    }

    private void openParamForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The show parameter is prepared by XkMergeUtils with the current app id before the form
        // id is set.
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        formShowParameter.setFormId("bcm_hwparamlist");
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void packageData(PackageDataEvent e){
        DynamicObject rowData = e.getRowData();
        // Rows whose number has child configurations, or the CM032 row, show "--" in the config
        // column instead of their value.
        List<ChildConfigEnum> child= ChildConfigEnum.getValuesByConfigNumber(rowData.getString(NUMBER));
        if(child!=null&&child.size()>0||"CM032".equals(rowData.getString(NUMBER))){
            rowData.set("config","--");
        }
    }

}
