/*
 * Drives the edit form of an integration scheme: it shows or hides fields according to the chosen
 * source product, fills in the target and other defaults, validates the record before an operation
 * and logs a successful save. When the source changes in propertyChanged, or a record is loaded in
 * afterLoadData, the source number is written to the page cache under issrc. checkAttach and
 * checkNgModelPassWord read that cached value rather than the model. beforeDoOperation runs the
 * permission check first, then save rules that differ for new and existing records, then the
 * effective-date, attachment and source-login checks. The page cache also carries
 * attachment_save_status from the upload listener to the close button, and modelid from
 * afterDoOperation to writeMultiLangLog.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * The class serves as the form plugin, as the attachment panel's upload listener and as the F7
 * listener for issrc, issrcmodel and extendsmodel. registerListener wires up all of these roles.
 */
public class ISSchemeEditPlugin extends AbstractBasePlugIn implements UploadListener, IOperationLog, BeforeF7SelectListener {
    /**
     * Field and control keys of the scheme form. The methods below use both these constants and
     * the same keys written as literals, so renaming a key means changing both.
     */
    private static final String IS_SRC = "issrc";
    private static final String IS_TAG = "istarg";
    private static final String MODEL = "model";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String ISSCHEMEID = "isscheme";
    private static final String MIDDLELIB = "middlelib";
    private static final String LOCATION = "location";
    private static final String MULTICURRENCY = "multicurrency";
    private static final String ONLYNOTICEFAILED = "onlynoticefailed";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    private static final String ATTACHMENT_SAVE_STATUS = "attachment_save_status";
    private static final String FALSE_STR = "false";
    private static final String JQ = "JQ";

    private static final String ISSRCMODEL = "issrcmodel";
    private static final String SYNBASE = "synbase";
    private static final String CUSTOMSERVICE = "customservice";
    private static final String EXTENDSMODEL = "extendsmodel";
    private static final String EXTENDSTABLE = "extendstable";
    private static final String SERVICEFLOW = "serviceflow";
    private static final String USEDC = "usedc";
    private static final String CALCULATE = "calculate";
    private static final String FORMATENUM = "formatenum";
    private static final String COMASSIST = "comassist";
    /**赋权实体*/
    private static final String PERM_CLASS = "permclass";
    private static final String EXPORT_BY_RANGE = "exportbyrange";
    /** EPDM采集任务 */
    private static final String EPDM_TASK_TEXT = "epdmtasktext";

    /**
     * Returns the localized operation name from the fi-bcm-formplugin resource bundle. It is
     * static, so callers can read it without a plugin instance.
     */
    public static String getOperationSave() {
        return ResManager.loadKDString("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Returns the localized success status text from the same resource bundle.
     */
    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeEditPlugin_5", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit src = (BasedataEdit)this.getControl("issrc");
        BasedataEdit TAG = (BasedataEdit)this.getControl("istarg");
        // Source and target are required at form level. checkTargetAndSource still rejects a
        // missing one when a new record is saved.
        src.setMustInput(true);
        TAG.setMustInput(true);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel panel = (AttachmentPanel)this.getView().getControl("attachmentpanelap");
        // Uploads and removals on this panel go to afterUpload and remove, which mark the
        // attachments as unsaved in the page cache.
        panel.addUploadListener(this);
        // Both keys are handled in click: cancel closes the form and epdmtasktext opens the task
        // picker.
        this.addClickListeners(new String[]{"cancel", "epdmtasktext"});
        BasedataEdit issrcmodel = (BasedataEdit)this.getControl("issrcmodel");
        issrcmodel.addBeforeF7SelectListener(this);
        BasedataEdit extendsmodel = (BasedataEdit)this.getControl("extendsmodel");
        extendsmodel.addBeforeF7SelectListener(this);
        BasedataEdit issrc = (BasedataEdit)this.getControl("issrc");
        issrc.addBeforeF7SelectListener(this);
        BasedataEdit permClass = (BasedataEdit)this.getControl("permclass");
        // The permission class picker is present only on some layouts. Its filter to the current
        // model is set only when the control is found.
        if(permClass != null) {
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            PermClassEntityHelper.setPermClassFilter(permClass, modelId);
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        // A non-null id other than 0 means the record has already been saved. Closing such a
        // record must respect the state of its attachments.
        Object id = this.getModel().getValue("id");
        String key = ((Control)evt.getSource()).getKey();
        // Opens a modal, single-select lookup list of epdm_etl_task, 960 by 580, without filters
        // or title. The choice comes back through closedCallBack.
        if ("epdmtasktext".equals(key)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("epdm_etl_task");
            showParameter.setMultiSelect(false);
            showParameter.setFormId("bos_listf7");
            showParameter.setLookUp(true);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setShowTitle(false);
            // The action id is the same text as the entity number, and closedCallBack matches on
            // it to copy the selected row back.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_etl_task"));
            this.getView().showForm(showParameter);
        } else if (id != null && !id.toString().equals("0")) {
            // With null as the argument, checkAttach only shows its tip and returns false, because
            // there is no operation to cancel.
            boolean isRight = this.checkAttach(null);
            if (!isRight) {
                return;
            }

            // afterUpload and remove store false here whenever the attachment list changes in this
            // page.
            String saveStatus = this.getPageCache().get("attachment_save_status");
            if ("false".equals(saveStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("附件有修改，请保存。", "ISSchemeListPlugin_43", "fi-bcm-formplugin", new Object[0]), 1500);
                return;
            }

            this.getView().close();
        } else {
            this.getView().close();
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the EPDM task picker's return is handled. A null or empty selection leaves both
        // task fields as they were.
        if (actionId.equals("epdm_etl_task")) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (selectedRows != null && selectedRows.size() > 0) {
                // The primary key goes into epdmtask and the row number into the visible text.
                // When propertyChanged runs for epdmtasktext, its case clears isscheme, so the
                // task and the scheme are never both kept.
                this.getModel().setValue("epdmtask", selectedRows.get(0).getPrimaryKeyValue());
                this.getModel().setValue("epdmtasktext", selectedRows.get(0).getNumber());
            }
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Only a new record opened with templatecatalog in its custom parameters is prefilled.
        // Otherwise the blank record is left as created.
        if (map != null && map.containsKey("templatecatalog")) {
            this.getModel().setValue("model", map.get("KEY_MODEL_ID"));
            // templatecatalog arrives as JSON text and only its id member is used. For example,
            // {"id":"123"} sets the catalog to 123.
            JSONObject obj = JSONObject.parseObject(map.get("templatecatalog").toString());
            String catalogId = obj.getString("id");
            this.getModel().setValue("templatecatalog", catalogId);
            // The default effective date is the begin date of the model passed in KEY_MODEL_ID.
            this.getModel().setValue("effectivedate", EntityVersioningUtil.getModelBeginDate(map.get("KEY_MODEL_ID")));
            // A new scheme starts with the target and the intermediate library locked and every
            // source-specific field hidden. The issrc branch of propertyChanged reveals fields
            // once a source is picked.
            this.getView().setEnable(false, new String[]{"middlelib", "istarg"});
            this.getView().setVisible(false, new String[]{"attachmentpanelap", "middlelib", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "formatenum", "comassist","exportbyrange","epdmtasktext"});
            // location stays visible only when ConfigServiceHelper.isHwApp reports true. The same
            // rule is applied again in afterLoadData.
            if (!ConfigServiceHelper.isHwApp()) {
                this.getView().setVisible(false, new String[]{"location"});
            }

            // The prefilled values are not user edits, so the change flag is cleared after they
            // are written.
            this.getModel().setDataChanged(false);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        }

    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Rebuilds field visibility and locks for an existing record opened in EDIT or VIEW. It
        // follows the same source-number branching as the issrc case of propertyChanged.
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // issrc is a required field, so a stored record carries a source. Its number selects
            // the branches below.
            String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString("number");
            boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
            // The outer test separates the file sources JQ, EXCEL and JQONLINE (else branch) from
            // all others. The next test separates the three NG model sources.
            if (!"JQ".equals(issrc) && !"EXCEL".equals(issrc) && !"JQONLINE".equals(issrc)) {
                if(!IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc) && !IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc) &&!IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc)) {
                    if(isExtendSrc){
                        // The extend source hides the library, source model, attachment, scheme
                        // and sync-related fields.
                        this.getView().setVisible(false, new String[]{"middlelib", "issrcmodel", "attachmentpanelap", "synbase", "customservice", "isscheme", "multicurrency", "usedc", "formatenum", "calculate", "comassist","epdmtasktext"});
                    } else if (IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)) {
                        // EASREP shows the integration scheme and hides the library, attachment,
                        // extend and notice fields.
                        this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "middlelib","multicurrency", "usedc", "formatenum", "comassist", "onlynoticefailed","epdmtasktext"});
                        this.getView().setVisible(true, new String[]{"isscheme"});
                    } else if ("EASACC".equals(issrc)) {
                        // EASACC shows the scheme, usedc and service flow, and hides the
                        // attachment, source model, extend and library fields.
                        this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "middlelib", "multicurrency", "formatenum", "comassist","epdmtasktext"});
                        this.getView().setVisible(true, new String[]{"isscheme", "usedc", "serviceflow"});
                    } else if (!"NGACC".equals(issrc) && !"KGACC".equals(issrc)) {
                        if ("NGACC-C".equals(issrc)) {
                            // NGACC-C hides the scheme, library, attachment and sync fields.
                            this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "middlelib", "isscheme", "usedc", "formatenum", "multicurrency", "synbase","comassist","epdmtasktext"});
                        } else if ("MIDLIB".equals(issrc)) {
                            this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "usedc", "formatenum", "comassist"});
                            this.getView().setVisible(true, new String[]{"isscheme", "middlelib", "serviceflow", "multicurrency","epdmtasktext"});
                            // MIDLIB stores only the EPDM task id, so the display text is looked
                            // up again by name. A null or 0 id means no task is linked.
                            Long taskId = (Long)this.getModel().getValue("epdmtask");
                            if (taskId != null && taskId.longValue() != 0L) {
                                DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "name", (new QFilter("id", "=", taskId)).toArray());
                                if (task != null) {
                                    this.getModel().setValue("epdmtasktext", task.getString("name"));
                                }
                            }
                        } else {
                            this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "formatenum", "comassist","epdmtasktext"});
                            this.getView().setVisible(true, new String[]{"isscheme", "middlelib"});
                        }
                    } else {
                        // NGACC and KGACC keep multicurrency and comassist visible but locked once
                        // the record is saved.
                        this.getView().setVisible(false, new String[]{"attachmentpanelap", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "middlelib", "isscheme", "usedc", "formatenum","epdmtasktext"});
                        this.getView().setEnable(false, new String[]{"multicurrency", "comassist"});
                    }
                } else {
                    // For the NG model sources, the source model is shown but locked, and the
                    // scheme and library are hidden.
                    this.getView().setVisible(false, new String[]{"isscheme", "middlelib", "attachmentpanelap", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "formatenum", "comassist","epdmtasktext"});
                    this.getView().setEnable(false, new String[]{"issrcmodel"});
                }
            } else {
                this.getPageCache().put("issrc", "JQ");
                if("JQONLINE".equals(issrc)) {
                    this.getView().setVisible(false, new String[]{ "attachmentpanelap"});
                }
                // The cache ends up holding the source number itself. checkAttach compares it with
                // JQ and EXCEL to require an attachment.
                this.getPageCache().put("issrc", issrc);
                this.getView().setVisible(false, new String[]{"isscheme", "middlelib", "issrcmodel", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "comassist", "onlynoticefailed","epdmtasktext"});
                // formatenum is shown only for JQ, and calculate only for EXCEL.
                this.getView().setVisible("JQ".equals(issrc), new String[]{"formatenum"});
                this.getView().setVisible("EXCEL".equals(issrc), new String[]{"calculate"});
                if("EXCEL".equals(issrc)){
                    this.getPageCache().put("issrc", "EXCEL");
                }
                if("JQ".equals(issrc) || "JQONLINE".equals(issrc)) {
                    this.getView().setVisible(false,new String[]{"synbase"});
                }
            }
            // Export by range is offered only for the JQ source, whichever branch ran above.
            this.getView().setVisible("JQ".equals(issrc),new String[]{"exportbyrange"});
            String is_tag = ((DynamicObject)this.getModel().getValue("istarg")).getString("number");
            // This last call decides synbase and overrides the per-source settings above. It is
            // visible exactly when the target is the NG product and the source is not the extend
            // product.
            this.getView().setVisible(IntegrateProductEnum.NGProduct.getNumber().equals(is_tag) && !isExtendSrc, new String[]{"synbase"});
            BigDecimal versionnumber = (BigDecimal)this.getModel().getValue("versionnumber");
            IDataModel dataModel = this.getModel();
            // The decimal version is shown with one decimal place. For example, 2 becomes V2.0.
            dataModel.setValue("versionnum", String.format("V%.1f", versionnumber.floatValue()));
            // Writing versionnum marks the model as changed. The flag is cleared so that
            // checkEnable does not treat an untouched enabled record as edited.
            this.getModel().setDataChanged(false);
            // Number, source, target and library are locked after the first save. Number
            // uniqueness and the source-target pairing are checked only for new records.
            this.getView().setEnable(false, new String[]{"number", "issrc", "istarg", "middlelib"});
            if (!ConfigServiceHelper.isHwApp()) {
                this.getView().setVisible(false, new String[]{"location"});
            }
            // Loads the permission class assigned to this scheme within its model. The change flag
            // is cleared again because filling this field is not a user edit.
            DynamicObject perm = PermClassEntityHelper.getPermissionClassEntity("bcm_isscheme",(Long)this.getModel().getValue(ID),this.getModel().getValue("model_id"));
            if (null != perm){
                this.getModel().setValue("permclass", perm.get("permclass"));
                this.getModel().setDataChanged(false);
            }
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The labeled block lets the synbase logic at its end leave early with break
        // updateRelated. Only issrc and istarg break out of the switch and reach the shared tail;
        // every other case returns.
        updateRelated:
        {
            // These are sources whose target is always the NG product. They are used after the
            // visibility branches to fill in and lock istarg.
            List list = Arrays.asList("MIDLIB", "EASREP", "EASACC", "JQ", "JQONLINE","EXCEL", IntegrateProductEnum.NGBGMODELProduct.getNumber(),IntegrateProductEnum.NGCMMODELProduct.getNumber(),IntegrateProductEnum.NGFRMODELProduct.getNumber(),IntegrateProductEnum.XExtendProduct.getNumber());
            switch(key) {
                case "issrc":
                    // A null source skips this block and goes to the reset below it, which clears
                    // the target and unlocks both target and scheme.
                    if (newValue != null) {
                        DynamicObject isSrc = (DynamicObject)newValue;
                        String number = isSrc.getString("number");
                        if (!"JQ".equals(number) && !"EXCEL".equals(number) && !"JQONLINE".equals(number)) {
                            if(!IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(number) && !IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number) && !IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)){
                                // The extend source shows the extend model, table, service flow
                                // and failure-notice fields, and hides the library, scheme,
                                // attachment and sync fields.
                                if(IntegrateProductEnum.XExtendProduct.getNumber().equals(number)) {
                                    this.getView().setVisible(false, new String[]{"middlelib", "issrcmodel", "attachmentpanelap", "synbase", "customservice", "isscheme", "multicurrency", "usedc", "calculate", "comassist"});
                                    this.getView().setVisible(true, new String[]{"extendsmodel", "extendstable", "serviceflow", "onlynoticefailed"});
                                } else if ("NGACC".equals(number)) {
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "serviceflow", "isscheme", "usedc"});
                                    this.getView().setVisible(true, new String[]{"middlelib", "multicurrency", "comassist", "calculate", "onlynoticefailed"});
                                } else if ("KGACC".equals(number)) {
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "serviceflow", "isscheme", "usedc", "multicurrency", "synbase", "comassist"});
                                    this.getView().setVisible(true, new String[]{"middlelib", "multicurrency", "calculate", "onlynoticefailed"});
                                } else if ("NGACC-C".equals(number)) {
                                    this.getView().setVisible(false, new String[]{ "issrcmodel","attachmentpanelap", "extendsmodel","extendstable", "serviceflow", "isscheme", "usedc", "multicurrency", "synbase", "comassist"});
                                    this.getView().setVisible(true, new String[]{"middlelib", "calculate", "onlynoticefailed"});
                                } else if ("EASACC".equals(number)) {
                                    // EASACC shows the scheme, library, usedc, service flow and
                                    // calculate, and hides the attachment, extend and
                                    // multicurrency fields.
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "multicurrency", "comassist"});
                                    this.getView().setVisible(true, new String[]{"isscheme", "middlelib", "usedc", "serviceflow", "calculate", "onlynoticefailed"});
                                } else if ("MIDLIB".equals(number)) {
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "usedc", "comassist"});
                                    this.getView().setVisible(true, new String[]{"isscheme", "middlelib", "serviceflow", "calculate", "onlynoticefailed","multicurrency"});
                                } else if ("EASREP".equals(number)) {
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "comassist", "onlynoticefailed"});
                                    this.getView().setVisible(true, new String[]{"isscheme", "middlelib"});
                                } else {
                                    this.getView().setVisible(false, new String[]{"issrcmodel", "attachmentpanelap", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "comassist"});
                                    this.getView().setVisible(true, new String[]{"isscheme", "middlelib", "onlynoticefailed"});
                                }
                            }else {
                                // The three NG model sources show the source model picker,
                                // filtered by application type.
                                this.setControlAttr(number);
                            }
                        } else {
                            // For file sources, the attachment panel is shown except for JQONLINE,
                            // and calculate is shown only for EXCEL. The scheme, library, extend
                            // and source model fields are hidden.
                            boolean isjqOnline = "JQONLINE".equals(number);
                            boolean isjq = "JQ".equals(number);
                            this.getView().setVisible(!isjqOnline, new String[]{"attachmentpanelap"});
                            if(isjqOnline || isjq){
                                this.getView().setVisible(false, new String[]{"synbase"});
                            }
                            //是否显示计算
                            this.getView().setVisible("EXCEL".equals(number), new String[]{"calculate"});
                            this.getView().setVisible(false, new String[]{"isscheme", "middlelib", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "comassist", "issrcmodel","onlynoticefailed"});
                        }

                        // Format and export by range are offered only for JQ.
                        this.getView().setVisible("JQ".equals(number), new String[]{"formatenum","exportbyrange"});
                        // checkAttach and checkNgModelPassWord take the source from this cache
                        // entry, not from the model.
                        this.getPageCache().put("issrc", number);
                        //已知情况下自动填充目标
                        if (list.contains(number)) {
                            this.getModel().setValue("istarg", getISTarget("NG"));
                            this.getView().setEnable(false, new String[]{"istarg"});
                            this.getView().setEnable(true, new String[]{"isscheme"});
                        } else if ("NGACC".equals(number)||"NGACC-C".equals(number)||"KGACC".equals(number)) {
                            this.getModel().setValue("istarg", getISTarget("NG"));
                            this.getModel().setValue("isscheme" , null);
                            this.getView().setEnable(false, new String[]{"istarg","isscheme"});
                        } else if ("NG".equals(number)){
                            this.getModel().setValue("istarg", getISTarget("EASREP"));
                            this.getView().setEnable(false, new String[]{"istarg"});
                            this.getView().setEnable(true, new String[]{"isscheme"});
                        }

                        //仅选中中间库时显示中间库和EPDM采集任务
                        this.getView().setVisible(IntegrateProductEnum.MIDLIBProduct.getNumber().equals(number),new String[]{MIDDLELIB, EPDM_TASK_TEXT});

                        break;
                    }
                    // Reached only when the source was cleared: the target is emptied and both
                    // target and scheme become editable again.
                    this.getModel().setValue("istarg", null);
                    this.getView().setEnable(true, new String[]{"istarg"});
                    this.getView().setEnable(true, new String[]{"isscheme"});
                    break;
                case "istarg":
                    break;
                case "extendsmodel":
                    DynamicObject extendsModel =  (DynamicObject)newValue;
                    // The extend table name is derived from the model number, keeping at most its
                    // first 19 characters. For example, M1 gives T_DS_M1, and a 25-character
                    // number gives a 24-character name.
                    if(extendsModel != null){
                        String number = extendsModel.getString("number");
                        if(number.length() > 19){
                            number = "T_DS_".concat(number.substring(0,19));
                        }else{
                            number = "T_DS_".concat(number);
                        }
                        this.getModel().setValue("extendstable",number);
                    }
                case "isscheme":
                    // The scheme and the EPDM task exclude each other, so choosing a scheme clears
                    // the task id and its text.
                    if(newValue != null){
                        this.getModel().setValue("epdmtask",null);
                        this.getModel().setValue("epdmtasktext",null);
                    }
                    return;
                case "epdmtasktext":
                    // Choosing an EPDM task clears the integration scheme, the reverse of the
                    // isscheme case.
                    if(newValue != null){
                        this.getModel().setValue("isscheme",null);
                    }
                    return;
                default:
                    return;
            }
            // Shared tail for source and target changes: it sets a default name, the library and
            // synbase.
            Object srcDy = this.getModel().getValue("issrc");
            if((null != srcDy) && this.getModel().getValue("istarg") != null){
                OrmLocaleValue lan = (OrmLocaleValue)getModel().getValue(NAME);
                // The default name fills only a blank one, meaning null, no value for the current
                // locale, or only whitespace. For example, a source named A and a target named B
                // give A-B.
                if(null == lan || null == lan.getLocaleValue() ||( "".equals(lan.getLocaleValue().trim()))) {
                    this.getModel().setValue(NAME, ((DynamicObject)srcDy).getString(NAME)+ "-" + ((DynamicObject)this.getModel().getValue("istarg")).getString(NAME));
                }
            }
            // MIDLIB gets the default data table id from getDefaultDataTable. Any other source, or
            // none, clears and locks the library; updateView refreshes the control in both cases.
            if(srcDy != null && ((DynamicObject)srcDy).getString(NUMBER).equals("MIDLIB")){
                this.getModel().setValue("middlelib", this.getDefaultDataTable());
                this.getView().updateView("middlelib");;
            }else {
                this.getModel().setValue("middlelib",null);
                this.getView().setEnable(false, new String[]{"middlelib"});
                this.getView().updateView("middlelib");
            }
            //目标为NG勾选同步
            if(srcDy != null && ((DynamicObject)srcDy).getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())){
                this.getView().setVisible(false, new String[]{"synbase"});
            }else{
                // synbase is reset to false on every source or target change before its visibility
                // is decided.
                DynamicObject istarget = (DynamicObject)this.getModel().getValue("istarg");
                this.getModel().setValue("synbase", false);
                if(istarget != null && IntegrateProductEnum.NGProduct.getNumber().equals(istarget.getString("number"))){
                    Object jqOnline = getModel().getValue("issrc");
                    // JQ and JQONLINE keep synbase hidden even with an NG target. break
                    // updateRelated leaves the block before the field can be shown.
                    if (jqOnline != null && (IntegrateProductEnum.JQONLINEProduct.getNumber().equals(((DynamicObject)jqOnline).getString("number")) || IntegrateProductEnum.JQProduct.getNumber().equals(((DynamicObject)jqOnline).getString("number")))) {
                        break updateRelated;
                    }
                    this.getView().setVisible(true, new String[]{"synbase"});
                }else{
                    this.getView().setVisible(false, new String[]{"synbase"});
                }
            }
        }
    }

    /**
     * Shows the source model picker and restricts it by apptype. NGCMMODEL gives 1 and NGFRMODEL
     * gives 2; any other number, which from propertyChanged can only be NGBGMODEL, gives 3.
     */
    private void setControlAttr(String number) {
        this.getView().setVisible(false, new String[]{"isscheme", "middlelib", "extendsmodel", "extendstable", "serviceflow", "multicurrency", "usedc", "comassist", "attachmentpanelap"});
        this.getView().setVisible(true, new String[]{"issrcmodel", "calculate", "onlynoticefailed"});
        String appType = "3";
        if(IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(number)){
            appType = "1";
        } else if(IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(number)){
            appType = "2";
        }
        BasedataEdit itemclass = (BasedataEdit)this.getControl("issrcmodel");
        QFilter qf = new QFilter("apptype","=",appType);
        itemclass.setQFilter(qf);

    }

    /**
     * Looks up the integration product id by number. It returns 0 when no product matches, so the
     * target is then set to id 0.
     */
    private long getISTarget(String number) {
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id", new QFilter[]{new QFilter(NUMBER, "=", number)});
        return middle != null ? middle.getLong("id") : 0L;
    }

    /**
     * Returns the form metadata id of bcm_dsmddata, used as the default library for MIDLIB, or
     * null when that form is not found.
     */
    private String getDefaultDataTable() {
        DynamicObject middle = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter[]{new QFilter(NUMBER, "=", "bcm_dsmddata")});
        return middle != null ? middle.getString("id") : null;
    }

    /**
     * Entity name passed to OperationLogUtil by writeMultiLangLog.
     */
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public void writeLog(String opName, String opDescriotion) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs first for every operation. A missing permission throws and aborts the operation
        // before any other check.
        this.checkSavePrem();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Saving a new record runs five checks in this order. The first failure cancels the save
        // and skips the rest, and each check shows its own tip.
        if (args.getSource() instanceof Save && OperationStatus.ADDNEW.equals(status)) {
            if(!this.doNumberCheck() || !this.checkNumber() || !this.checkTargetAndSource() || !this.checkIsscheme() || !this.checkExtendsTable()) {
                args.setCancel(true);
                return;
            }
        } else if(args.getSource() instanceof  Save){
            if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)){
                // For an existing record: blocked when enabled and edited, or when it is MIDLIB
                // with neither a scheme nor a task. Then write permission on this scheme within
                // its model is required.
                if(this.checkEnable() ){
                    args.setCancel(true);
                    return;
                }
                //判断写权限
                long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                long schemeId = (Long) this.getModel().getValue("id");
                if(!DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户未分配修改权限。", "ISSchemeEditPlugin_23", "fi-bcm-formplugin", new Object[0]), 1500);
                    args.setCancel(true);
                    return;
                }
            }
        }

        // These checks run for any operation that reaches this point, not only save. checkAttach
        // and checkNgModelPassWord both run and each may cancel on its own.
        if (getModel().getValue("effectivedate") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生效日期”。", "ISSchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]), 1500);
            args.setCancel(true);
            return;
        } else {
            this.checkAttach(args);
            this.checkNgModelPassWord(args);
        }
    }

    private Boolean doNumberCheck() {
        String newNumber = (String)this.getModel().getValue("number");//字符包括数字，字母和下划线
        // \w allows only ASCII letters, digits and underscore, and + rejects an empty number. For
        // example, A_1 passes while A-1 fails.
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!matcher.matches()) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。","ISSchemeEditPlugin_6", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }else {
            return true;
        }
    }
    /**
     * Returns true to block the save. A status of 1 means the scheme is enabled, and an enabled
     * scheme may not be saved with changes.
     */
    protected boolean checkEnable() {
        boolean dataChanged = this.getModel().getDataChanged();
        if(dataChanged && "1".equals(this.getModel().getValue("status"))){
            this.getView().showTipNotification(ResManager.loadKDString("方案已启用不能修改。", "ISSchemeEditPlugin_22", "fi-bcm-formplugin", new Object[0]), 1500);
            return true;
        }
        DynamicObject isscheme = (DynamicObject)this.getModel().getValue("isscheme");
        DynamicObject src = (DynamicObject)this.getModel().getValue("issrc");
        // For MIDLIB, an epdmtask that is null or a Long 0 counts as no task. Such a record needs
        // an integration scheme.
        if(src.getString(NUMBER).equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) &&
                (this.getModel().getValue("epdmtask") == null ||
                        (this.getModel().getValue("epdmtask") instanceof Long &&
                                (Long)this.getModel().getValue("epdmtask") == 0L)) && isscheme == null){
            this.getView().showTipNotification(ResManager.loadKDString("请填写“集成云方案”或“EPDM采集任务”。", "ISSchemeEditPlugin_26", "fi-bcm-formplugin", new Object[0]), 1500);
            return true;
        }else {
           return false;
        }
    }
    private void checkNgModelPassWord(BeforeDoOperationEventArgs args) {
        String isSrc = this.getPageCache().get("issrc");
        // Only the three NG model sources are checked, read from the cached source. A missing
        // source model is left to checkAttach, which reports it.
        if ("NGCMMODEL".equals(isSrc)||"NGBGMODEL".equals(isSrc)||"NGFRMODEL".equals(isSrc)) {
            DynamicObject nomodel = (DynamicObject)this.getModel().getValue("issrcmodel");
            if(nomodel == null){
                return;
            }
            // The selected value is reloaded as a full bcm_isngmodel record to read its stored
            // credentials.
            nomodel = BusinessDataServiceHelper.loadSingle(Long.valueOf(nomodel.getLong("id")), "bcm_isngmodel");
            String accountId = RequestContext.get().getAccountId();
            // The login is tested only when usertype is 2 or the model's datasource differs from
            // the current account id.
            if ("2".equals(nomodel.getString("usertype")) || !accountId.equals(nomodel.getString("datasource"))) {
                String passWord = nomodel.getString("password");
                String phoneNumber = nomodel.getString("phonenumber");
                KAESEncrypter ken = new KAESEncrypter();
                // The stored password is decrypted with KAESEncrypter before the login attempt.
                passWord = ken.decode(passWord);
                try {
                    Long tdpdatacenterId = null;
                    // tdpdatacenterid may come back as a reference object or as a raw Long. Any
                    // other value leaves the id null for the query.
                    Object tdpdatacenterObj = nomodel.get("tdpdatacenterid");
                    if (tdpdatacenterObj instanceof DynamicObject) {
						tdpdatacenterId = ((DynamicObject) tdpdatacenterObj).getLong("id");
					} else if (tdpdatacenterObj instanceof Long) {
						tdpdatacenterId = (Long) tdpdatacenterObj;
					}
                    DynamicObject tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter",
                    		"appid, password, address, datasource", new QFilter[] { new QFilter("id", "=", tdpdatacenterId) });
					DimMappingHelper.getLoginTokenWithPass(phoneNumber, passWord, tdpdatacenter);
                } catch (Exception e) {
                    // Any exception during the data-center lookup or the token request becomes a
                    // tip and cancels the operation.
                    this.getView().showTipNotification(ResManager.loadKDString("当前源体系连接失败，请检查此源体系账号密码等信息是否正确。", "ISSchemeListPlugin_48", "fi-bcm-formplugin", new Object[0]), 1500);
                    if (args != null) {
                        args.setCancel(true);
                    }
                }

            }
        }
    }

    private boolean checkAttach(BeforeDoOperationEventArgs args) {
        String isSrc = this.getPageCache().get("issrc");
        // JQ and EXCEL sources must have at least one attachment and at most one XML file.
        if ("JQ".equals(isSrc) || "EXCEL".equals(isSrc)) {
            AttachmentPanel atmp = (AttachmentPanel)this.getControl("attachmentpanelap");
            List<Map<String, Object>> attachmentData = atmp.getAttachmentData();
            int xmlAttachCount = 0;
            if (attachmentData.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("必须上传附件。", "ISSchemeListPlugin_41", "fi-bcm-formplugin", new Object[0]), 1500);
                if (args != null) {
                    args.setCancel(true);
                }

                return false;
            }

            // The extension is compared in lower case, so a.XML counts. With a.XML and b.xml, the
            // count reaches 2 on the second file and the check fails.
            for (Map<String, Object> attach : attachmentData) {
                if (attach.get("name").toString().toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                    ++xmlAttachCount;
                }

                if (xmlAttachCount > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能上传一个xml文件。", "ISSchemeEditPlugin_8", "fi-bcm-formplugin", new Object[0]), 1500);
                    if (args != null) {
                        args.setCancel(true);
                    }

                    return false;
                }
            }
        }
        // The NG model sources must have a source model selected.
        if ((IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(isSrc)||IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(isSrc)||IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(isSrc)) && null == this.getModel().getValue(ISSRCMODEL)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写源体系。", "ISSchemeListPlugin_47", "fi-bcm-formplugin", new Object[0]),1500);
            if (args != null) {
                args.setCancel(true);
            }
            return false;
        }else{
            return true;
        }
    }

    private boolean checkIsscheme() {
        DynamicObject isscheme = (DynamicObject)this.getModel().getValue("isscheme");
        DynamicObject src = (DynamicObject)this.getModel().getValue("issrc");
        // A null source passes. On save, checkTargetAndSource runs earlier and already rejects a
        // missing source.
        if(src == null){return true;};
        String srcNumber = src.getString(NUMBER);
        // File, NG model, JQONLINE and extend sources need no integration scheme.
        if (srcNumber.equals(IntegrateProductEnum.JQProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.EXCELIMPORTProduct.getNumber())
                || srcNumber.equals(IntegrateProductEnum.NGBGMODELProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.NGCMMODELProduct.getNumber()) || srcNumber.equals(IntegrateProductEnum.NGFRMODELProduct.getNumber()) || IntegrateProductEnum.JQONLINEProduct.getNumber().equals(srcNumber) || srcNumber.equals(IntegrateProductEnum.XExtendProduct.getNumber())) {
            return true;
        } else if (!src.getString(NUMBER).equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) ||
                (this.getModel().getValue("epdmtask") != null && (!(this.getModel().getValue("epdmtask") instanceof Long) || (Long)this.getModel().getValue("epdmtask") != 0L)) || isscheme != null) {
            // Reached when the source is not MIDLIB, or a task or scheme is set. Sources other
            // than MIDLIB, NGACC, NGACC_C and XKACC need a scheme: EASREP without one fails, while
            // NGACC without one passes.
            if (!src.getString(NUMBER).equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) && !src.getString(NUMBER).equals(IntegrateProductEnum.NGACCProduct.getNumber()) && !src.getString(NUMBER).equals(IntegrateProductEnum.NGACC_CProduct.getNumber()) && !src.getString(NUMBER).equals(IntegrateProductEnum.XKACCProduct.getNumber()) && isscheme == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“集成云方案”。", "ISSchemeEditPlugin_4", "fi-bcm-formplugin", new Object[0]), 1500);
                return false;
            }else {
                return true;
            }
        } else {
            // A MIDLIB source with neither a scheme nor a non-zero EPDM task fails.
            this.getView().showTipNotification(ResManager.loadKDString("请填写“集成云方案”或“EPDM采集任务”。", "ISSchemeEditPlugin_26", "fi-bcm-formplugin", new Object[0]), 1500);
            return false;
        }
    }

    private void checkSavePrem() {
        long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A result of 0 is treated as no permission for this permission item on the scheme list.
        // The user may still proceed with root member permission on the model.
        int checkResult = BcmBasePluginUtil.checkPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(), "bcm_isschemelist", "4715a0df000000ac");
        if (checkResult == 0) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private boolean checkTargetAndSource() {
        DynamicObject tar = (DynamicObject)this.getModel().getValue("istarg");
        DynamicObject src = (DynamicObject)this.getModel().getValue("issrc");
        if (tar != null && src != null) {
            // Ids are compared as strings, so choosing the same product as both source and target
            // is rejected.
            if (tar.getString("id").equals(src.getString("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("目标和源不能相同。", "ISSchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]), 1500);
                return false;
            }

            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("目标或源不能为空。", "ISSchemeEditPlugin_12", "fi-bcm-formplugin", new Object[0]), 1500);
            return false;
        }
    }

    private boolean checkNumber() {
        String newnumber = (String)this.getModel().getValue("number");
        // Numbers must be unique within the model, ignoring case, so abc clashes with an existing
        // ABC. This runs only for new records, so the record being saved is not yet among them.
        QFilter qf = new QFilter("model", "=", ((DynamicObject)this.getModel().getValue("model")).getLong("id"));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", NUMBER, new QFilter[]{qf});
        //所有编码不能重复 不区分大小写
        if(schemes.stream().anyMatch(scheme -> newnumber.equalsIgnoreCase(scheme.getString(NUMBER))))
        {
            this.getView().showTipNotification(ResManager.loadKDString("方案编码重复，请修改。","ISSchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]), 5000);
            return false;
        }
        return true;
    }

    private boolean checkExtendsTable() {
        DynamicObject srcDy = (DynamicObject)this.getModel().getValue("issrc");
        // The extend source needs an extend model and a table name made only of letters, digits
        // and underscores.
        if (srcDy != null && srcDy.getString(NUMBER).equals(IntegrateProductEnum.XExtendProduct.getNumber())) {

            if(getModel().getValue(EXTENDSMODEL) == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择“拓展数据模型”。","ExtendDataModelSelectionPlugin_0", "fi-bcm-formplugin", new Object[0]),5000);
                return false;
            }

            String tableName = (String)this.getModel().getValue(EXTENDSTABLE);
            if(StringUtils.isBlank(tableName)){
                this.getView().showTipNotification(ResManager.loadKDString(" 请填写“数据表”。", "ISSchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]), 5000);
                return false;
            }

            String regEx = "^[_A-Za-z0-9]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(tableName);
            if (!matcher.matches()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据表编码只能由字母、数字和下划线组成。", "ISSchemeEditPlugin_10", "fi-bcm-formplugin", new Object[0]),5000);
                return false;
            }
            // The table name is stored upper case. For example, t_ds_m1 becomes T_DS_M1.
            String realTableName = tableName.toUpperCase(Locale.ENGLISH);
            this.getModel().setValue(EXTENDSTABLE, realTableName);
        } else {
            // Other sources drop extend settings, and service flow too unless the source is MIDLIB
            // or EASACC. The writes sit between beginInit and endInit, with no return between the
            // two.
            this.getModel().beginInit();
            this.getModel().setValue(EXTENDSMODEL, null);
            this.getModel().setValue(EXTENDSTABLE, null);
            // A null source is treated as an empty number so that the comparisons below still run
            // and service flow is cleared.
            String srcNumber = null == srcDy ? "" : srcDy.getString(NUMBER);
            if (!srcNumber.equals(IntegrateProductEnum.MIDLIBProduct.getNumber()) && !srcNumber.equals(IntegrateProductEnum.EASACCProduct.getNumber()))
            {
                this.getModel().setValue(SERVICEFLOW, null);
            }
            this.getModel().endInit();
        }
        return true;
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString(NUMBER);
            // File sources are enabled right after saving. The saved record is reloaded by the
            // first successful key and saved again with enable set to true.
            if ("JQ".equals(issrc) || "EXCEL".equals(issrc) || "JQONLINE".equals(issrc)) {
                Long schemeId = (Long)afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
                scheme.set("enable", true);
                SaveServiceHelper.save(new DynamicObject[]{scheme});
            }
            // writeMultiLangLog reads the model id from this cache entry and skips logging without
            // it.
            this.getPageCache().put("modelid",((DynamicObject)this.getModel().getValue(MODEL)).getLong("id")+"");
            // The log description puts the scheme number and name, separated by a space, into the
            // localized message.
            writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin","Save"),new OPDescMultiLangEnumBridge("%s保存成功。", "ISSchemeEditPlugin_25", "fi-bcm-formplugin",new String[]{getModel().getValue(NUMBER).toString() + " " + getModel().getValue(NAME).toString()}));
            IFormView parentView = this.getView().getParentView();
            // The form closes only when opened from a list view. Otherwise it stays open on the
            // saved record.
            if (parentView instanceof ListView) {
                this.getView().close();
            }
        }

    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge,OPDescMultiLangEnumBridge opDescBridge) {
        // Logging is skipped when no model id is cached or it is 0. The id is cached only in
        // afterDoOperation after a successful save.
        String modelIdStr = this.getPageCache().get("modelid");
        if(modelIdStr == null)return;
        long modelId = Long.parseLong(modelIdStr);
        if (modelId == 0) {
            return;
        }
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // OperationLogUtil builds the log entry from the two multilingual bridges, the model and
        // this form's entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge,opDescBridge,modelId,this.getBizEntityNumber());
        logService.addLog(logInfo);


    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        // Extend models are limited to the current model, must be enabled and must not be
        // INTR_CONSOL.
        if ("extendsmodel".equals(key)) {
            List<QFilter> qfList = new ArrayList();
            qfList.add(new QFilter("model", "=", modelId));
            qfList.add(new QFilter("number", "!=", "INTR_CONSOL"));
            qfList.add(new QFilter("enable", "=", "1"));
            evt.setCustomQFilters(qfList);
        } else if (IS_SRC.equals(key)) {
            // Source products: enabled only, numbers starting with DI excluded, and NGACC_C always
            // excluded.
            List<QFilter> qfList = new ArrayList<QFilter>();
            qfList.add(new QFilter("number", "not like", "DI%"));
            qfList.add(new QFilter("isenable", "=", "1"));
            qfList.add(new QFilter("number", "!=", IntegrateProductEnum.NGACC_CProduct.getNumber()));
            String appId = this.getView().getFormShowParameter().getAppId();
            // In the RPT application, only the Excel import and EASREP products can be chosen.
            if(ApplicationTypeEnum.RPT.getAppnum().equals(appId)){
                qfList.add(new QFilter("number", "in", new String[]{IntegrateProductEnum.EXCELIMPORTProduct.getNumber(),IntegrateProductEnum.EASREPProduct.getNumber()}));
            }
            // When IntergrationUtil.isXkEpm is true, NGACC_C and NGACC are excluded; otherwise
            // XKACC is excluded.
            if(IntergrationUtil.isXkEpm()){
                qfList.add(new QFilter("number", "not in", new String[]{IntegrateProductEnum.NGACC_CProduct.getNumber(),IntegrateProductEnum.NGACCProduct.getNumber()}));
            }
            else{
                qfList.add(new QFilter("number", "!=", IntegrateProductEnum.XKACCProduct.getNumber()));
            }
            evt.setCustomQFilters(qfList);
        }

    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Marks attachments as changed so that closing a saved record through click is refused
        // until the change is saved.
        this.getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR );
    }

    @Override
    public void remove(UploadEvent evt) {
        String issrc = ((DynamicObject)this.getModel().getValue("issrc")).getString("number");
		// A file source scheme whose status is 1 (enabled) cannot lose attachments. The removal is
		// cancelled and the exception aborts it; otherwise the attachments are marked as changed.
		if (("JQ".equals(issrc) || "EXCEL".equals(issrc)) && "1".equals((String)this.getModel().getValue("status"))) {
			evt.setCancel(true);
			throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin", new Object[0]));
		} else {
			this.getPageCache().put(ATTACHMENT_SAVE_STATUS, FALSE_STR);
		}
	}
}
