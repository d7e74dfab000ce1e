/*
 * Prepares a batch-import start form for consolidation base data and then opens the import
 * progress form. When data is bound, it hides or locks controls and presets the import type and
 * match key. Which ones depends on the "BillFormId" custom parameter and on the flags for
 * user-defined-property and dimension-default-value imports. Clicking OK or preview first checks
 * that a file was uploaded and that a match rule is chosen where one is needed. When a
 * "dimensionId" is passed, preview is refused for dimensions holding over 30000 members, and
 * either action is refused while a working dimension lock exists. The chosen options and the
 * incoming custom parameters are then packed into a new "bcm_batch_bos_importing" form, which is
 * shown in the current form.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 基础资料通用导入
 *
 */
public class BcmBatchImportStartPlugin extends ImportStartPlugin {

    /**
     * FI_BCM资源标志，用于多语言
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Bill form ids whose start form hides the preview (dry-run) button; afterBindData checks
     * "bcm_distributionentity" separately for the same effect.
     */
    private final List<String> UN_HAVE_BTN_PRE_VIEW = Lists.newArrayList("bcm_permissionclass",
            "bcm_auth_import", "bcm_memberperm", "bcm_perm_roleperm",
            "bcm_exchagerate", "bcm_convertdiffentity", "bcm_commadjust_tpl_import",
            "bcm_chkformulasetting", "fidm_dataset_single");

    /**
     * Only these bill forms keep the template download button visible; every other id hides it in
     * afterBindData.
     */
    private final Set<String> SHOW_DOWNLOAD_TMPL_FORM = Sets.newHashSet("bcm_memberlistimp",
            "bcm_commadjust_tpl_import");


    @Override
    public void initialize() {
        // Presses on OK, download, reset and preview all arrive in click; btnupload is an Image
        // control that reports file uploads to this plugin.
        addClickListeners("btnok", "btndownload", "btnresetfile", "btnpreview");
        Image label = getControl("btnupload");
        label.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The base binding runs first, so the visibility and value changes below override whatever
        // it set up.
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();

        //当前导入是否是自定义属性批量导入或维度上缺省值批量导入
        String userDefinedPro = (String) showParam.getCustomParam("fromUserDefinedPropertyImport");
        String defaultValue = (String) showParam.getCustomParam("fromDimDefaultValue");
        // Either flag being non-empty is enough to hide preview, because these imports go straight
        // to a real import.
        if(StringUtils.isNotEmpty(userDefinedPro) || StringUtils.isNotEmpty(defaultValue)){
            getView().setVisible(false, "btnpreview");
        }

        String billFormId = (String) showParam.getCustomParam("BillFormId");
        if (UN_HAVE_BTN_PRE_VIEW.contains(billFormId) || "bcm_distributionentity".equals(billFormId)) {
            getView().setVisible(false, "btnpreview");
        }

        // Later branches may hide the download button again even for ids in this set, as the enum
        // import does.
        if (!SHOW_DOWNLOAD_TMPL_FORM.contains(billFormId)){
            getView().setVisible(false, "btndownload");
        }

        // Distribution entries hide the import-type radio and force "overridenew" keyed on "id";
        // refreshing the two panels makes the forced values visible.
        if ("bcm_distributionentity".equals(billFormId)) {
            //分配规则条目只能按ID覆盖导入
            getView().setVisible(false, "radiofield");
            getModel().setValue("radiofield2", true);
            getModel().setValue("importtype", "overridenew");
            getModel().setValue("keyfields", "id");
            getView().updateView("flexpanelap6");
            getView().updateView("flexpanelap7");
        }
        // Enum imports match on "name" and disable the key field; propertyChanged re-applies this
        // value after any edit.
        if ("bcm_enum_new_import".equals(billFormId)) {
            getModel().setValue("keyfields", "name");
            //枚举设置按名称匹配，隐藏模板下载和预演
            getView().setVisible(false, "labelap4", "btndownload", "btnpreview");
            getView().setEnable(false,"keyfields");
        }

        // Data-lock path imports only add rows; "plannumber" is still set as the key, but
        // importData sends no KeyFields when the type is "new".
        if ("bcm_datalocksettingimpt".equals(billFormId)) {
            //数据锁定路径配置导入 只能新增，且帮定方案编号
            getView().setVisible(false, "radiofield2");
            getView().setVisible(false, "radiofield1");
            getModel().setValue("importtype", "new");
            getView().updateView("importtype");
            getModel().setValue("keyfields", "plannumber");
            getView().setVisible(false, "labelap4", "btndownload", "btnpreview");
            getView().setEnable(false,"keyfields");
        }

        // Company-member imports are fixed to "override" matched by "number", with the other radio
        // options and preview hidden.
        if ("bcm_mycompanymemberimp".equals(billFormId)){
            getModel().setValue("radiofield1", true);
            getModel().setValue("importtype", "override");
            getView().setVisible(false, "radiofield", "radiofield2", "btnpreview");
            getModel().setValue("keyfields", "number");
            getView().setEnable(false,"keyfields");
            getView().updateView("flexpanelap6");
            getView().updateView("flexpanelap7");
        }
        if ("bcm_datasortmemberimp".equals(billFormId) || "bcm_rulememberimp".equals(billFormId)){
            getView().setVisible(false, "btnpreview");
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        // After any property change, the key field is forced back for these two forms:
        // "plannumber" for data-lock imports and "name" for enum imports. This keeps an edit
        // elsewhere from leaving a different match key in place.
        if ("bcm_enum_new_import".equals(billFormId) || "bcm_datalocksettingimpt".equals(billFormId)) {
            getModel().setValue("keyfields", "bcm_datalocksettingimpt".equals(billFormId) ? "plannumber" : "name");
            getView().setEnable(false,"keyfields");
        }
    }

    @Override
    public void click(EventObject evt) {
        String eventKey = ((Control) evt.getSource()).getKey();
        // Keys are compared without case; the download and reset buttons fall through to the base
        // plugin's handling.
        if ("btnok".equalsIgnoreCase(eventKey)) {
            this.importData(false);
        } else if ("btnpreview".equalsIgnoreCase(eventKey)) {
            this.importData(true);
        } else {
            super.click(evt);
        }
    }

    private void importData(boolean isDryRun) {
        String url = (String) this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "BcmBatchImportStartPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        } else if (!Objects.equals("new", this.getModel().getValue("importtype")) && StringUtils.isBlank(this.getModel().getValue("keyfields"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择匹配规则。", "BcmBatchImportStartPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The dimension checks run only when a dimensionId was passed; it is parsed from its
        // string form, so a non-numeric value throws NumberFormatException.
        if (getView().getFormShowParameter().getCustomParam("dimensionId") != null){
            long dimensionId = Long.parseLong(getView().getFormShowParameter().getCustomParam("dimensionId").toString());
            if (isDryRun) {
                // The member limit applies only to preview; a direct import of a 35000-member
                // dimension skips this check.
                if (querDimMemberSize() > 30000) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前维度已存在成员数大于3万，请使用直接导入。", "BcmBatchImportStartPlugin_2", FI_BCM_FORMPLUGIN, new Object[0])));
                    return;
                }
            }

            // Any working lock on the dimension blocks both preview and direct import; the message
            // is filled in with the current request's user name.
            Optional<DLockInfo> lockInfo = DimensionLockHelper.getWorkingLockInfo(dimensionId);
            if (lockInfo.isPresent()) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("“%s”正在执行数据导入，请稍后再试。", "BcmBatchImportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                                RequestContext.get().getUserName()));
                return;
            }
        }
        this.importData(url, isDryRun);
    }

    /**
     * 查询当前维度的成员数量，超过3万则不走预演
     */
    public int querDimMemberSize(){
        // The method returns 0 when the dimension is not found, its id is 0 or it has no member
        // table, so preview then goes ahead.
        Long dimId = LongUtil.toLong2(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
        DynamicObject dimDyn = MemberReader.getDimensionDynById(dimId);
        if (dimDyn != null && dimId != 0 && StringUtils.isNotBlank(dimDyn.getString("membertable"))) {
            // Counts the rows of the dimension's own member table whose fdimensionid matches; for
            // example, a count of 30001 makes importData refuse preview.
            String queryDataSql = String.format("select count(1) as num from %s  where fdimensionid  = %s", dimDyn.getString("membertable"), dimId);
            try (DataSet allRpaEntityCount = DB.queryDataSet("BatchImport_querDimMemberSize", BCMConstant.DBROUTE, queryDataSql)) {
                if (allRpaEntityCount != null) {
                    // A count query yields one row, so only the first row's "num" is read and
                    // parsed.
                    String count = allRpaEntityCount.next().getString("num");
                    return Integer.parseInt(count);
                }
            }
        }
        return 0;
    }

    private void importData(String url, boolean isDryRun) {
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        // For distribution entries, "isImport" is set to "true" in the parent view's page cache
        // before the import starts.
        if ("bcm_distributionentity".equals(billFormId)) {
            view.getParentView().getPageCache().put("isImport", "true");
        }
        String listName = (String) showParam.getCustomParam("ListName");
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String checkRightAppId = (String) showParam.getCustomParam("CheckRightAppId");
        // Resolves the bill form's entity type and takes its save operation, which is passed on as
        // "OpSave".
        Operations ops = EntityMetadataCache.getDataEntityOperations((FormMetadataCache.getFormConfig(billFormId)).getEntityTypeId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importing");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = new HashMap(16);
        String importType = (String) this.getModel().getValue("importtype");
        params.put("Type", importType);
        // KeyFields is left out for "new" imports, matching the validation in the importData
        // method above.
        if (!Objects.equals("new", importType)) {
            params.put("KeyFields", this.getModel().getValue("keyfields"));
        }

        params.put("IsDryRunPattern", isDryRun);
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        params.put("BillFormId", billFormId);
        params.put("RealPermissionEntityId", showParam.getCustomParam("RealPermissionEntityId"));
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        params.put("Url", url);
        params.put("ImportPlugin", this.getImportPlugin(showParam));
        params.put("enumitemId", showParam.getCustomParam("enumitemId"));
        params.put("BcmModelId", showParam.getCustomParam("modelid"));
        params.put("BcmDimensionId", showParam.getCustomParam("dimensionId"));

        String definedPro = (String) showParam.getCustomParam("fromUserDefinedPropertyImport");
        String defaultValue = (String) showParam.getCustomParam("fromDimDefaultValue");
        // The incoming flags are forwarded as fixed marker strings, not as their original values.
        if(StringUtils.isNotEmpty(definedPro)){
            params.put("fromUserDefinedPropertyImport", "userDefinedPropertyImport");
        }
        if(StringUtils.isNotEmpty(defaultValue)){
            params.put("fromDimDefaultValue", "DimDefaultValueBatchImport");
        }
        params.put("OperateKey",showParam.getCustomParam("OperateKey"));
        params.put("cslscheme", showParam.getCustomParam("cslscheme"));

        showParameter.setCustomParams(params);
        // Copying the parent page id and the close callback makes the importing form report back
        // to the same parent that opened this start form.
        showParameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * An explicit "ImportPlugin" parameter wins. Otherwise the first "plugins" entry whose Enabled
     * is exactly Boolean.TRUE supplies its ClassName. If none qualifies, the blank or null
     * parameter value is returned.
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String) showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            List<Map<String, Object>> plugins = (List) showParam.getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> p : plugins) {
                    if (Boolean.TRUE.equals(p.get("Enabled"))) {
                        return (String) p.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }
}
