/*
 * Drives a report compile page shown inside a workbench: it builds the page-dimension panels,
 * fills the report-info and cell-info custom controls, handles report and cell attachments through
 * the customcontrolap_rptatt control, shows the unpassed bcm_chkreport count on a button, resets
 * reports and runs a period-compare view. Client events arrive through customEvent, click and
 * itemClick, while the parent workbench forwards commands through dealMsg and gets replies through
 * sendMsg. State is shared through the page cache (selected inner tab, attachment type, compare
 * snapshots, and the flex_label flag that marks compare mode) and through ThreadCache keys that
 * let attachment loading run once per thread cache. Compare mode needs preparePeriodCompare to
 * snapshot the client JSON and spread model before periodCompare swaps in a copy, so that
 * restorePeriodCompare can put them back; while the flag is set, checkViewMode blocks other
 * actions.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObject;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil.BuildViewControlPluginUtil;
import kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil.CustomAttachmentUtil;
import kd.fi.bcm.formplugin.report.helper.ReportLinkDataTraceHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.formplugin.report.style.CellControlerByAttachment;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.report.workBench.util.AttachmentUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Extends the consolidation report process plugin and takes part in page-to-page messaging as a
 * SubPage: commands come in through dealMsg and answers go out to bcm_report_workbench through
 * sendMsg.
 */
public class EasyRptWorkBenchCompilePlugin extends CslReportProcessPlugin implements SubPage {
    /**
     * Key of the refresh icon that initNewStylePageViewPanel adds to the page-dimension panel;
     * onGetControl builds its runtime control and click handles it.
     */
    private static final String REFRESH_CURRENTPAGE = "refresh_currentpage";
    /**
     * Key of the main page-dimension flex panel whose metadata is rebuilt at runtime by
     * initNewStylePageViewPanel and whose visibility showAndHidePageDimPanel toggles.
     */
    public static final String PANEL_PAGEDIM = "fieldsetpanelap";
    /**
     * Key of the secondary "more" flex panel; its visibility follows the has_display_more flag
     * kept in the page cache.
     */
    public static final String PANEL_MORE = "morefieldsetpanel";
    /**
     * Serves as the clickable label's control key and also as the page-cache flag key recording
     * whether the page-dimension panel is currently shown.
     */
    public static final String LABEL_PAGEDIM = "label_pagedim";
    private static final String LABEL_REPORTNAME = "label_reportname";
    private static final String BASETABAP = "basetabap";
    /**
     * Page-cache key storing the last selected inner tab, so reportTabSelected can reselect it
     * after the outer report tab changes.
     */
    private static final String BASETABAP_SELECT = "basetabap_select";
    private static final String TAB_RPTINFO = "tab_rptinfo";
    private static final String TAB_CELL= "tab_cell";
    private static final String TAB_ATTACHMENT = "tab_attachment";
    private static final String WEAVEDETAIL = "weavedetail";
    private static final String FAILCHECK = "failcheck";
    private static final String UPLOADREPORTATT = "uploadreportatt";
    private static final String UPLOADCELLATT = "uploadcellatt";
    private static final String REMOVEATT = "removeatt";
    private static final String DOWNATT = "downatt";
    private static final String LABEL_TEXT = "label_text";
    private static final String LABEL_CLOSE = "label_close";
    /**
     * Used both as the key of the compare label panel and as a page-cache flag; any non-null
     * cached value means the page is in period-compare mode.
     */
    public static final String FLEX_LABEL = "flex_label";

    private static final String PERIODCOMPARE = "periodcompare";
    private static final String ATTENTRYENTITY = "attentryentity";
    /**
     * Page-cache key for the client spread JSON captured before entering compare mode;
     * restorePeriodCompare sends it back to the client.
     */
    public static final String PREPARE_PERIOD_COMPARE_JSON = "preparePeriodCompare_json";
    /**
     * Page-cache key for the serialized spread model taken before compare mode;
     * restorePeriodCompare deserializes it and caches it again as the current model.
     */
    public static final String PREPARE_PERIOD_COMPARE_DATA = "preparePeriodCompare_data";
    /**
     * Page-cache key holding the JSON of the compare copy built by periodCompare;
     * restorePeriodCompare removes it.
     */
    public static final String COMPARESM = "comparesm";
    // allowed file extensions for attachment upload
    public static List<String> WHITETYPES = Lists.newArrayList("doc", "docx", "xls", "xlsx", "txt","ppt","pptx","zip","rar",
            "jpg","png","gif","pdf","bmp");

    /**
     * Supplies runtime controls for keys that are added to panels dynamically rather than declared
     * in the form: show_more, show_less and refresh_currentpage each get a VectorAp with a fixed
     * foreground color. The early return keeps the parent from replacing the control built here;
     * every other key goes to the parent.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)
                || REFRESH_CURRENTPAGE.equals(ctrlKey)) {
            VectorAp btnMore = new VectorAp();
            btnMore.setKey(ctrlKey);
            btnMore.setForeColor("#0000ff");
            e.setControl(btnMore.buildRuntimeControl());
            return;
        }
        super.onGetControl(e);
    }

    /**
     * Registers clicks for the attachment buttons, page-dimension label, refresh icon, weave
     * detail, failed-check button and compare close label. The inner tab may be absent from the
     * layout, in which case tab selection on it is simply not listened to.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(UPLOADCELLATT,UPLOADREPORTATT,REMOVEATT,DOWNATT,LABEL_PAGEDIM,REFRESH_CURRENTPAGE,WEAVEDETAIL,FAILCHECK,LABEL_CLOSE);
        Tab baseTab = this.getControl(BASETABAP);
        if (baseTab != null) {
            baseTab.addTabSelectListener(this::baseTabSelected);
        }
    }

    /**
     * Runs the parent's handling first, then routes attachment-control events. Several events only
     * reload attachments; since loadCustomAttachment sets a ThreadCache flag, a second reload
     * within the same thread cache returns without pushing data again. Unknown event names are
     * ignored here.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        switch (e.getEventName()) {
            case "traceSource":
                traceSource();
                break;
            case "getReportAttachments":
            case "getCellAttachments":
                loadCustomAttachment();
                break;
            case "beforeUpload":
                cusBeforeUpload(e);
                break;
            case "upload":
                cusUpload(e);
                break;
            case "uploadResult":
                loadCustomAttachment();
                break;
            case "beforeRemove":
                checkAndRemoveAtt(e);
                break;
            case "remove":
                loadCustomAttachment();
                break;
            case "attachOperationCount":
                cusDowloadAtt(e);
                break;
            default:
                break;
        }
    }

    /**
     * Removes an attachment after the control's beforeRemove event. Cell attachments require a
     * multidimensional cell. The bcm_chkattachment row is deleted first, by uid restricted to this
     * note, then the stored file is removed, then allow is sent back. Any exception is logged
     * and answered with allow false.
     */
    public void checkAndRemoveAtt(CustomEventArgs e) {
        try {
            Map<String, Object> params = this.getCusAttachmentParams(e.getEventArgs());
            // The attachment type is decided only by whether the parsed event arguments contain a
            // cellKey entry; an empty map from a parse failure therefore counts as a report
            // attachment.
            String type = params.containsKey("cellKey") ? AttachmentTypeEnum.CELL.getNumber() : AttachmentTypeEnum.REPORT.getNumber();
            DimensionCombination dimCombination = this.pakageDimensionCombination();
            boolean isReport = AttachmentTypeEnum.REPORT.getNumber().equals(type);
            if (!isReport && dimCombination == null) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                DynamicObject noteInfo = AttachmentUtil.getCHKNoteInfo(this.getModelId(), this.getTemplateId(), this.getRecordFilter(), dimCombination, isReport);
                // The same id value from the event arguments serves as the uid filter for the
                // attachment rows and as the file key passed to AttachmentServiceHelper.remove.
                QFilter filter = new QFilter("uid", "in", params.get("id"));
                filter.and(new QFilter("noteinfo", "=", noteInfo.getLong("id")));
                DeleteServiceHelper.delete("bcm_chkattachment", new QFilter[]{filter});
                AttachmentServiceHelper.remove("bcm_chknoteinfo", noteInfo.getLong("id"), params.get("id"));
                JSONObject result = new JSONObject();
                result.put("type", "beforeRemove");
                result.put("allow", true);
                CustomControl rptAttrCtrl = (CustomControl)this.getView().getControl("customcontrolap_rptatt");
                rptAttrCtrl.setData(result);
            }
        } catch (Exception exp) {
            log.error(exp.getMessage());
            JSONObject result = new JSONObject();
            result.put("type", "beforeRemove");
            result.put("allow", false);
            CustomControl rptAttrCtrl = (CustomControl)this.getView().getControl("customcontrolap_rptatt");
            rptAttrCtrl.setData(result);
        }
    }

    /**
     * Acts only when the event's operation is "download"; any other operation value is ignored.
     * Every URL found for the uid is downloaded in turn, and a failure on one URL is logged
     * without stopping the rest.
     */
    private void cusDowloadAtt(CustomEventArgs e) {
        Map<String, Object> params = this.getCusAttachmentParams(e.getEventArgs());
        String uid = (String)params.get("id");
        String op = (String)params.get("operation");
        if ("download".equals(op)) {
            List<String> urls = AttachmentUtil.getAttUrls(new QFilter("uid", "=", uid));
            for (String url : urls) {
                try {
                    // Stored attachment paths are turned into full URLs before downloadFile is
                    // called with the report list form and a fixed key argument.
                    String fullUrl = UrlService.getAttachmentFullUrl(url);
                    this.downloadFile(fullUrl, "bcm_report_list", "47150e89000000ac");
                } catch (Exception ex) {
                    log.error(ex.getMessage());
                }
            }
        }
    }

    /**
     * Pushes cell attachments and the Excel-style address of the selection's start cell to the
     * attachment control, with no report attachments. Returns silently when getAttachmentDys gives
     * null. Setting the loadCustomAttachment flag at the end makes a later loadCustomAttachment in
     * the same thread cache return early, so this cell-only data is not replaced by a full reload.
     */
    @Override
    protected void showAttachmentPanel() {
        // The attachment type is cached as CELL before loading, because the loaders and upload
        // path read cus_attachmenttype from the page cache.
        this.getPageCache().put("cus_attachmenttype", AttachmentTypeEnum.CELL.getNumber());
        DynamicObject[] dys = this.getAttachmentDys();
        if (dys == null) {
            return;
        }
        List<Map<String,Object>> cellPairs = new ArrayList<>(16);
        this.loadCellAttachment(cellPairs);
        CustomControl rptAttrCtrl = (CustomControl)this.getView().getControl("customcontrolap_rptatt");
        Map<String, Object> data = new HashMap<>(16);
        data.put("cellAttachments", cellPairs);
        Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
        data.put("currentCell", cell.getExcelAxis());
        rptAttrCtrl.setData(data);
        ThreadCache.put("loadCustomAttachment", true);
    }

    /**
     * After the parent processes the note event, the attachment panel is refreshed only when the
     * attachment tab is the one currently shown, so other tabs are not touched.
     */
    @Override
    protected void chkNote(NotifyEvent e) {
        super.chkNote(e);
        Tab reporttab = (Tab) this.getControl(BASETABAP);
        if (reporttab != null && "tab_attachment".equals(reporttab.getCurrentTab())) {
            this.showAttachmentPanel();
        }
    }
    /**
     * Enriches each uploaded file description before saving: filesource defaults to 1 when the
     * client sent none, and entity number, bill primary key, bill number and client kind are
     * added. The list is serialized into the page cache under "urls" before saveAttachment runs,
     * and the selection's start cell is then given the attachment corner mark.
     */
    public void cusUpload(CustomEventArgs e) {
        Map<String, Object> params = this.getCusAttachmentParams(e.getEventArgs());
        List<Map<String, Object>> urls = (List)params.get("files");
        for (Map<String, Object> file : urls) {
            if(!file.containsKey("filesource")){
                file.put("filesource", 1);
            }
            FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
            String entityNum = formConfig.getEntityTypeId();
            file.put("entityNum", entityNum);
            Object pkId = this.getModel().getDataEntity().getPkValue();
            // A new, unsaved entity has no primary key, so an empty string is stored instead of
            // null.
            file.put("billPkId", pkId == null ? "" : pkId.toString());
            String cacheJsonString = "";
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            // A bill number is read only when the entity type is a bill type with a non-blank
            // bill-number field name; otherwise the value stays an empty string.
            if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())) {
                cacheJsonString = this.getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
            }

            file.put("billno", cacheJsonString);
            // Counts as web unless the request context reports a mobile client or the view itself
            // is a mobile view.
            boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView);
            file.put("client", isWeb ? "web" : "mobile");
        }
        try {
            this.getPageCache().put("urls", JSONUtils.toString(urls));
        } catch (IOException ex) {
            log.error(ex);
        }
        this.saveAttachment();
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        // The marked range is a single cell: one row and one column at the selection's start
        // position.
        rangeList.add(SpreadEasyInvoker.packRangeFeature(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol(), 1, 1));
        this.markCellAttachment(rangeList, true);
    }

    /**
     * Answers the attachment control's beforeUpload event. The attachment type is cached first so
     * the validation that follows sees the right type; validation signals refusal by adding a
     * cancel key to the params. The control receives allow as the negation of that key, and the
     * method returns true when the upload was cancelled, the opposite of allow.
     */
    public boolean cusBeforeUpload(CustomEventArgs e) {
        Map<String, Object> params = this.getCusAttachmentParams(e.getEventArgs());
        JSONObject result = new JSONObject();
        this.getPageCache().put("cus_attachmenttype",params.containsKey("cellKey") ? AttachmentTypeEnum.CELL.getNumber() : AttachmentTypeEnum.REPORT.getNumber());
        this.cusBeforeUploadAttachment(params);
        result.put("allow",  !params.containsKey("cancel"));
        result.put("type", "beforeUpload");
        CustomControl rptAttrCtrl = (CustomControl)this.getView().getControl("customcontrolap_rptatt");
        rptAttrCtrl.setData(result);
        return params.containsKey("cancel");
    }

    /**
     * Parses the event's JSON text into a map with Jackson. On a JSON processing error the error
     * is logged and a new empty map is returned, so callers see every key as missing rather than
     * getting an exception.
     */
    public Map<String, Object> getCusAttachmentParams(String eventArg) {
        try {
            return new ObjectMapper().readValue(eventArg, Map.class);
        } catch (JsonProcessingException e) {
            log.error(e);
            return new HashMap<>(16);
        }
    }

    /**
     * Sends report and cell attachments plus the start cell's address to the attachment control,
     * then sets or clears the corner mark on the selected start cell depending on whether any cell
     * attachment row was found. The ThreadCache check at the top makes repeated calls within the
     * same thread cache do nothing after the first.
     */
    public void loadCustomAttachment() {
        if (ThreadCache.exists("loadCustomAttachment")) {
            return;
        }
        List<Map<String, Object>> pairs = new ArrayList<>(16);
        this.loadReportAttachment(pairs);
        List<Map<String,Object>> cellPairs = new ArrayList<>(16);
        this.loadCellAttachment(cellPairs);
        CustomControl rptAttrCtrl = this.getView().getControl("customcontrolap_rptatt");
        Map<String, Object> data = new HashMap<>(16);
        data.put("reportAttachments", pairs);
        data.put("cellAttachments", cellPairs);
        Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
        data.put("currentCell", cell.getExcelAxis());
        rptAttrCtrl.setData(data);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        rangeList.add(SpreadEasyInvoker.packRangeFeature(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol(), 1, 1));
        this.markCellAttachment(rangeList, !cellPairs.isEmpty());
        ThreadCache.put("loadCustomAttachment", true);
    }

    /**
     * Hands this plugin to the data trace helper, which performs the link-data tracing for the
     * current report.
     */
    public void traceSource() {
        ReportLinkDataTraceHelper.linkData(this);
    }

    /**
     * After the parent handles the outer report tab change, the inner tab is reselected from the
     * cached key, defaulting to the report-info tab. selectTab, activeTab and click are all issued
     * so the selection listener fires and reloads that tab's content. The failed-check button is
     * rebuilt, and the more/less toggles are hidden when the template has no dimensions for the
     * flex panels.
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);

        String tabselect = TAB_RPTINFO;
        Tab reporttab = this.getControl(BASETABAP);
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(this.getPageCache().get(BASETABAP_SELECT))){
            tabselect = this.getPageCache().get(BASETABAP_SELECT);
        }
        if (reporttab != null) {
            reporttab.selectTab(tabselect);
            reporttab.activeTab(tabselect);
            reporttab.click();
        }
        this.initFailChkBtnDisplay();
        if (CollectionUtils.isEmpty(this.getDimsForFlexPanelAp())) {
            this.getView().setVisible(false, new String[]{"show_more", "show_less"});
        }
    }

    @Override
    public void sendMsg(IFormView curview, CommandParam com) {
        SubPage.super.sendMsg(curview, com);
    }

    @Override
    protected boolean isWorkBench() {
        return true;
    }

    /**
     * Rebuilds the page-dimension area from template metadata. Page dimensions, page properties,
     * viewpoint dimensions (the only call passing true) and filter dimensions are laid out across
     * the main and "more" panels according to the dimension list from ReportWorkBenchUtil, and the
     * refresh icon is appended to the main panel. The new metadata replaces both panels in the
     * view.
     */
    @Override
    protected void initNewStylePageViewPanel() {

        FlexPanelAp fieldsetpanelap = BuildViewControlPluginUtil.getFlexPanelAp(PANEL_PAGEDIM, 0, ResManager.loadKDString("页面维","EasyRptWorkBenchCompilePlugin_1","fi-bcm-formplugin",new Object[0]), "visible");
        BuildViewControlPluginUtil.addReportDataFieldAp(fieldsetpanelap);
        boolean isDisplayMore = this.isTrueFlagInCache("has_display_more");
        // Hides the toggle matching the current state, so the one left visible is the action that
        // switches to the other state.
        this.getView().setVisible(false, new String[]{isDisplayMore ? "show_more" : "show_less"});

        FlexPanelAp morefieldsetpanelap = BuildViewControlPluginUtil.getFlexPanelAp(PANEL_MORE, 0, ResManager.loadKDString("更多信息","AbstractMultiReportPlugin_37","fi-bcm-formplugin",new Object[0]), "visible");
        List<String> dims = this.getDimsForFlexPanelAp();
        BuildViewControlPluginUtil.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getPageDimensionEntries(), dims);
        BuildViewControlPluginUtil.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getPagePropEntries(), dims);
        BuildViewControlPluginUtil.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, true, this.getTemplateModel().getViewPointDimensionEntries(), dims);
        BuildViewControlPluginUtil.addDimF7Display(fieldsetpanelap, morefieldsetpanelap, false, this.getTemplateModel().getFilterDimensionEntries(), dims);
        fieldsetpanelap.getItems().add(BuildViewControlPluginUtil.createVectorAp(BuildViewControlPluginUtil.getStyle(), "refresh_currentpage", "kdfont kdfont-shuaxin4"));


        this.getView().updateControlMetadata(PANEL_PAGEDIM, fieldsetpanelap.createControl());
        this.getView().updateControlMetadata(PANEL_MORE, morefieldsetpanelap.createControl());
        this.getView().setVisible(isDisplayMore, new String[]{PANEL_MORE});
        this.cacheTrueOrFalseFlag("has_display_more", isDisplayMore);
        // Collects the keys of controls in both panels that pass checkControlKeyPrefix into a
        // semicolon-separated string, for example "a;b" for two matching keys; the trailing
        // separator is removed, and the value is empty when nothing matches.
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (this.checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }

        for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if (this.checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        // Stored under f7MapFields in the page cache for code that reads it later.
        this.getPageCache().put("f7MapFields", sb.toString());

    }

    private List<String> getDimsForFlexPanelAp() {
        return ReportWorkBenchUtil.getDimsForFlexPanelAp(this.getTemplateModel());
    }

    /**
     * Runs after the parent has created the page data, then sets the page-dimension label, report
     * name label, report-info control and failed-check button in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initLabel_pagedim();
        this.initRptTopLabel();
        this.initCustomControl_RptInfo();
        this.initFailChkBtnDisplay();
    }

    /**
     * Puts the page-dimension area into its initial hidden state: the label shows the "show" text,
     * the cached flag is false, and both panels plus the compare label panel are hidden.
     */
    public void initLabel_pagedim() {
        Label padim_show = this.getView().getControl(LABEL_PAGEDIM);
        String showTxt=ResManager.loadKDString("显示页面维","EasyRptWorkBenchCompilePlugin_3","fi-bcm-formplugin",new Object[0]);
        padim_show.setText(showTxt);
        cacheTrueOrFalseFlag(LABEL_PAGEDIM,false);
        getView().setVisible(false,PANEL_PAGEDIM,PANEL_MORE,FLEX_LABEL);
    }

    /**
     * Replaces the failed-check button's metadata each time it is called. With a positive count
     * the text includes that count (for example 3 gives the warning text with 3), using button
     * style 3, a warning color and a warning icon; with zero it shows the passed text, style 1,
     * another color and an empty image key.
     */
    public void initFailChkBtnDisplay(){
        int failChkReportCount=getFailChkreportCount();
        String failTxt=String.format(ResManager.loadKDString("未通过勾稽 %s项","EasyRptWorkBenchCompilePlugin_4","fi-bcm-formplugin",new Object[0]),failChkReportCount);
        String successTxt=ResManager.loadKDString("勾稽通过","EasyRptWorkBenchCompilePlugin_5","fi-bcm-formplugin",new Object[0]);
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setKey(FAILCHECK);
        if(failChkReportCount>0){
            buttonAp.setName(new LocaleString(failTxt));
            buttonAp.setButtonStyle(3);
            buttonAp.setForeColor("#ff5f1f");
            buttonAp.setImageKey("/icons/pc/state/warning34_34.png");
        }else{
            buttonAp.setName(new LocaleString(successTxt));
            buttonAp.setButtonStyle(1);
            buttonAp.setForeColor("#77c404");
            buttonAp.setImageKey("");
        }
        getView().updateControlMetadata(FAILCHECK,buttonAp.createControl());

    }

    /**
     * Queries only the id column of bcm_chkreport with the filter below and returns the number of
     * rows found.
     */
    public int getFailChkreportCount(){
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chkreport", "id", this.getChkQFilter().toArray());
        return doc.size();
    }

    /**
     * Starts from the common report filter and narrows it to rows whose result type is the UNPASS
     * index, whose chkformula is non-zero, and whose chkformula is among the formula setting ids
     * linked to this template's number in this model.
     */
    private QFilter getChkQFilter() {
        QFilter qFilter = this.getCommonFilter();
        qFilter.and("chkresulttype", "in", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        qFilter.and(new QFilter("chkformula", "!=", 0));
        List<Long> settingIds = ChkCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList(new String[]{this.getTemplateModel().getNumber()}),this.getModelId());
        qFilter.and("chkformula", "in", settingIds);
        return qFilter;
    }


    /**
     * Shows the template name in the top report-name label.
     */
    private void initRptTopLabel(){
        Label labelReportName = getView().getControl(LABEL_REPORTNAME);
        labelReportName.setText(getTemplateModel().getName());
    }

    /**
     * Caches the selected inner tab key before loading, so reportTabSelected can restore it later.
     * Report info and cell info rebuild their custom controls, the attachment tab reloads
     * attachments; any other key is cached but loads nothing.
     */
    private void baseTabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        this.getPageCache().put("basetabap_select",tabKey);
        switch (tabKey) {
            case TAB_RPTINFO:
                this.initCustomControl_RptInfo();
                break;
            case TAB_CELL:
                this.initCustomControl_CellInfo();
                break;
            case TAB_ATTACHMENT:
                this.loadCustomAttachment();
                break;
        }
    }
    /**
     * Fills the report-info custom control from the current page members, the report record and
     * the template. The period text is the year name followed directly by the period name, so a
     * year "Y1" and period "P3" give "Y1P3".
     */
    public void initCustomControl_RptInfo() {
        Map<DimTypesEnum,Object> reportCommonParam = this.getCurrentReportCommonParam("name");
        // The report record may be missing for a report never compiled; the fields below then fall
        // back to empty strings and the UNWEAVE status text.
        DynamicObject record = ReportRecordUtil.getReportRecordDyo(this.getTemplateId(), this.getModelId(), this.getCurrentReportCommonParam(), this.isCsl());
        Map<String, Object> data = new HashMap<>();

        data.put("period", reportCommonParam.get(DimTypesEnum.YEAR) + reportCommonParam.get(DimTypesEnum.PERIOD).toString());
        String rptName = this.getTemplateModel().getName();
        data.put("reportType", rptName);
        data.put("prepUnit", reportCommonParam.get(DimTypesEnum.ENTITY).toString());
        data.put("preparer", record == null ? "" : record.getString("modifier.name"));
        data.put("auditStatus", record == null ? ReportStatusEnum.UNWEAVE.text() : ReportStatusEnum.getStatusEnumBy(record.getString("reportstatus")).text());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The last-modified time is formatted as year-month-day hour:minute:second with a new
        // SimpleDateFormat per call.
        data.put("lastModified", record == null ? "" : sdf.format(record.getDate("modifytime")));
        List<Map<String, Object>> fillingAreas = new ArrayList<>(16);
        int areaIndex = 1;
        // Filling areas are numbered from 1 in the order the area manager returns them; an area
        // counts as multidimensional when it has no extend info.
        for (PositionInfo area : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            Map<String, Object> e = new HashMap<>(16);
            e.put("index", areaIndex++);
            e.put("range", area.getAreaRange());
            e.put("isMultiDim", area.getExtendInfo() == null);
            fillingAreas.add(e);
        }
        data.put("fillingAreas", fillingAreas);
        List<Map<String, Object>> hiddenDimensions = new ArrayList<>(16);
        int index = 1;
        // Members of the viewpoint domain are listed as the hidden dimensions, each with its
        // dimension name and member name, numbered from 1.
        for (IDimMember member : this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()) {
            Map<String,Object> e = new HashMap<>(16);
            e.put("index", index++);
            e.put("dimension", member.getDimension().getName());
            e.put("member", member.getName());
            hiddenDimensions.add(e);
        }
        data.put("hiddenDimensions", hiddenDimensions);
        long tempId = this.getTemplateId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", tempId);
        // The template description is read with a single-row query on bcm_templateentity by
        // template id.
        DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "description", qfBuilder.toArray());
        data.put("description", temp.getString("description"));
        CustomControl reportInfoCtrl = (CustomControl)this.getView().getControl("customcontrolap_rptinfo");
        reportInfoCtrl.setData(data);
    }

    /**
     * Each time the parent updates the status bar, the cell-info control is refreshed as well, so
     * it follows the selection.
     */
    @Override
    protected void setReportStausBar(NotifyEvent e) {
        super.setReportStausBar(e);
        this.initCustomControl_CellInfo();
    }

    /**
     * Fills the cell-info control for the selection's start cell. Returns at once when the form
     * has no cell-info control. The formula is empty for cells without one, the data source name
     * comes from ReportSourceUtil using the model number and the cell's dimension member map, and
     * originalSource is always "-".
     */
    public void initCustomControl_CellInfo() {
        CustomControl reportInfoCtrl = this.getView().getControl("customcontrolap_cellinfo");
        if(reportInfoCtrl==null){
            return;
        }
        Map<DimTypesEnum,Object> reportCommonParam = this.getCurrentReportCommonParam("name");
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String formula = "";
        if (cell.hasFormula()) {
            formula = cell.getFormula();
        }
        Map<String, String> sourcecombo = this.getCellDimMemberMap(this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()), true);
        String dataSource=OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), sourcecombo));


        Map<String,Object> data = new HashMap<>();
        data.put("period",reportCommonParam.get(DimTypesEnum.YEAR)+reportCommonParam.get(DimTypesEnum.PERIOD).toString());
        data.put("organization",reportCommonParam.get(DimTypesEnum.ENTITY).toString());
        data.put("reportRow",getAreaCellMessage());
        // xy2Pos takes the column first, then the row, producing the Excel-style address of the
        // start cell.
        data.put("cell",ExcelUtils.xy2Pos(this.getSelectorStartCol(),this.getSelectorStartRow()));
        data.put("formula",formula);
        data.put("dataSourceType",dataSource);
        data.put("originalSource","-");

        reportInfoCtrl.setData(data);
    }

    /**
     * Returns an empty string when nothing is selected (start row or column of -1) or when the
     * start cell is not in a multidimensional data domain. Otherwise each non-null member on the
     * cell is looked up by model, dimension and member number, and the names are joined with a
     * middle dot, for example members named Cash and Opening give "Cash·Opening".
     */
    protected String getAreaCellMessage() {
        if (this.getSpreadSelector().getStartRow() == -1 || this.getSpreadSelector().getStartCol() == -1) {
            return "";
        }
        Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
        if (!cell.isMdDataDomain()) {
            return "";
        }
        List<String> membs = new ArrayList<>(16);
        for (IDimMember dimMember : cell.getNotNullMemberUserObject()) {
            if (dimMember != null) {
                IDNumberTreeNode membNode = MemberReader.findMemberByNumber(this.getModelNumber(), dimMember.getDimension().getNumber(), dimMember.getNumber());
                membs.add(membNode.getName());
            }
        }

        return String.join("·", membs);
    }

    /**
     * The compare-mode check comes before the parent's handling, so in compare mode no click
     * except the close label reaches the parent or the switch below. Refresh also rebuilds the
     * failed-check button because a refresh can change check results.
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Control)evt.getSource()).getKey();

        if(this.checkViewMode(itemKey)){return;}
        super.click(evt);
        switch (itemKey) {
            case LABEL_PAGEDIM:
                showAndHidePageDimPanel();
                break;
            case REFRESH_CURRENTPAGE:
                this.itemClickFresh();
                this.initFailChkBtnDisplay();
                break;
            case WEAVEDETAIL:
                this.showWeaveDetail();
                break;
            case FAILCHECK:
                this.showFailCheck();
                break;
            case LABEL_CLOSE:
                this.restorePeriodCompare();
                break;
        }

    }

    /**
     * In compare mode a save is handled here alone: the spread model is saved with either the
     * viewpoint org supplier or the regular org supplier, depending on whether the template's
     * viewpoint range applies to the entity member tree. A non-empty verify result is shown as a
     * tip, otherwise a success message; the early return keeps the save from reaching
     * checkViewMode or the parent.
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey) && this.isInComparePeriodView()) {
            boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
            boolean isWithCwp = this.isWithCwp();
            VerifyResult vr = null;
            SpreadManager compareSM=this.getSpreadModel();
            if(isInner){
                OrgRelaMembSupplier s = this.getViewpointOrgRelaMembSupplier();
                vr = MDDataHandleService.save(compareSM,this.getModelNumber(), (IRelaMembSupplier) s, this.getOrgTranECSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier(), isWithCwp);
            }else{
                vr = MDDataHandleService.save(compareSM,this.getModelNumber(), this.getOrgRelaMembSupplier(), this.getOrgTranECSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier(), isWithCwp);
            }

            if (vr != null && !vr.isEmpty()) {
                this.getView().showTipNotification(vr.toString());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AbstractMultiReportPlugin_151","fi-bcm-formplugin",new Object[0]));
            }
            return;
        }
        // Every other toolbar item is refused while compare mode is on.
        if(this.checkViewMode(itemKey)){return;}
        try {
            // The delete button only opens a confirmation here; the reset itself happens in
            // confirmCallBack. Exceptions are logged with a bounded message and the parent's item
            // handling still runs.
            if(WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(evt.getItemKey())){
                this.actionDelete();
            }
        }catch(Exception e){
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }
        super.itemClick(evt);
        // Period compare is started after the parent has processed the same item.
        switch (itemKey) {
            case PERIODCOMPARE:
                this.doPeriodCompare();
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether the current report can be reset before asking for confirmation. Without a tab
     * or report id it only shows a tip. When the model has the data-lock measure and the report
     * record is committed, the reset is refused. Model parameter CM073 chooses between two
     * confirmation texts; both use the delete button number as callback id.
     */
    private void actionDelete() {
        ReportTabInfo tabInfo =this.getCurrentReportTabInfo();
        if (tabInfo == null  || tabInfo.getReportId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在有编制记录的报表。", "WorkBenchReportEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            boolean isDataLockOpen = OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_LOCK.getField());
            if (isDataLockOpen) {
                QFilter filter = new QFilter("id", "=", LongUtil.toLong(tabInfo.getReportId()));
                filter.and("reportstatus", "=", ReportStatusEnum.COMMIT.status());
                if (QueryServiceHelper.exists("bcm_reportlistentity", filter.toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            if (ParamSettingServiceHelper.getBoolean(this.getModelId(), "CM073")) {
                this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表不会更新报表状态，但会更新表样设置、清空表样数据、保留维度数据。\r\n无维度报表：编制中的报表会被重置为未编制状态，更新表样设置、清空表样数据；编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WorkBenchButtonEnum.BTN_DELETE.getNumber()));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n编制完成和已上报的报表均不允许状态重置，将跳过执行。\r\n编制中的报表均会被重置为未编制状态，更新表样设置，清空无维度单元格报表录入的数据。", "ReportListPlugin_185", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WorkBenchButtonEnum.BTN_DELETE.getNumber()));
            }
        }
    }

    /**
     * Only the Yes answer to the delete confirmation, matched by callback id, starts the reset.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            this.doActionDelete();
        }
    }

    /**
     * Deletes the report record, resets check status when either model config flag asks for it,
     * reloads the report and tells the main page the new status. Any exception marks the operation
     * failed and is logged; the operation log is written in both cases with the success flag.
     */
    private void doActionDelete() {
        boolean isSuccess = true;

        try {
            ReportRecordHelper.delReportRecord(LongUtil.toLong(this.getCurrentReportTabInfo().getReportId()));
            if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isDeleteChkReportWithReset") || ConfigServiceHelper.getBoolParam(this.getModelId(), "isDeleteRecordWithReset", DeleteReportSetEnum.CHKRECORD.getNumber())) {
                this.resetChkCheckStatus();
            }

            this.reLoadReport();
            this.updateReportStatusToMainPage();
        } catch (Exception e) {
            isSuccess = false;
            log.error(e);
        }

        this.writeWorkBenchLog(OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_DELETE.getBridge(), WorkBenchButtonEnum.BTN_DELETE.getNumber()), isSuccess);
    }

    /**
     * Remembers the page-view dimension filter and keeps the shortcut selection in ThreadCache
     * before reloading. When setRightTempalteId returns false the spread is not reloaded.
     * Otherwise the tab info loses its report-list modifier, time, list id and report id, since
     * the record was just deleted, and the tab manager is cached again before loadSpread.
     */
    private void reLoadReport() {
        this.rememberPageViewDimFilter();
        if (this.getModel().getValue("shortcut_select") != null) {
            ThreadCache.put("shortcut_select_callclean", this.getModel().getValue("shortcut_select"));
        }

        ReportTabInfo tabInfo =this.getCurrentReportTabInfo();
        if (tabInfo != null) {
            boolean flag = this.setRightTempalteId(tabInfo);
            if (!flag) {
                return;
            }

            tabInfo.setReportListModifier(0L);
            tabInfo.setReportListModifytime(null);
            tabInfo.setReportListId(0L);
            tabInfo.setReportId(null);
            this.cacherReportTabManager();
        }

        this.loadSpread();
    }

    /**
     * Builds a calculation context from the current page members (p1 values as ids, p2 values as
     * names or numbers) and resets check status for this entity and template. org2TempNums maps
     * the entity's p2 value to a one-element list with the template number. When the common param
     * pairs are null only a warning is logged.
     */
    private void resetChkCheckStatus() {
        Map<String, Pair<Long, String>> param4Pair = this.getCurrentReportCommonParam4Pair();
        if (param4Pair == null) {
           log.warn("getCurrentReportCommonParam4Pair return null!");
        } else {
            ICalContext ctx = new CalContext(this.getModelNumber(), this.getModelId(), param4Pair.get(DimTypesEnum.YEAR.getNumber()).p1, param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p1, param4Pair.get(DimTypesEnum.SCENARIO.getNumber()).p1);
            ctx.setProperty("currencyId", param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p1);
            ctx.setProperty("org2TempNums", MapInitHelper.ofMap(param4Pair.get(DimTypesEnum.ENTITY.getNumber()).p2, Lists.newArrayList(new String[]{this.getTemplateModel().getNumber()})));
            ctx.setProperty("currency", param4Pair.get(DimTypesEnum.CURRENCY.getNumber()).p2);
            ctx.setProperty("year", param4Pair.get(DimTypesEnum.YEAR.getNumber()).p2);
            ctx.setProperty("period", param4Pair.get(DimTypesEnum.PERIOD.getNumber()).p2);

            // The reset runs in a required transaction; any Throwable marks the transaction for
            // rollback and is logged, not rethrown, so doActionDelete still reloads and reports
            // success.
            try (TXHandle tx = TX.required()) {
                try {
                    ChkCheckStatusHelper.resetCheckStatus(ctx);
                } catch (Throwable e) {
                    tx.setRollback(true);
                    log.error("resetCheckStatus error!", e);
                }
            }
        }
    }

    /**
     * Writes the multilingual operation log for workbench actions. Year and period names are first
     * read as strings; when the stored value is a map instead, the cast throws and the map is
     * passed to getCommonLocaleName to obtain the name.
     */
    private void writeWorkBenchLog(OpNameMultiLangEnumBridge opBridge, boolean isSuccess) {
        String orgNumber = (String)this.getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String)this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;

        try {
            yearName = (String)this.getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable e) {
            Map yearMap = (Map)this.getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = getCommonLocaleName(yearName, yearMap);
        }

        try {
            periodName = (String)this.getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
        } catch (Throwable e) {
            Map periodMap = (Map)this.getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = this.getCommonLocaleName(periodName, periodMap);
        }

        // The message has eight slots filled in order: org number, org name, year, period,
        // template number, template name, operation description, then the success or failure text.
        this.writeMultiLangLog(opBridge, new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s %6$s,%7$s%8$s。", "WorkBenchReportEditPlugin_6", "fi-bcm-formplugin", new String[]{orgNumber, orgName, yearName, periodName, this.getTemplateModel().getNumber(), this.getTemplateModel().getName(), opBridge.getDescription(), isSuccess ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName()}));
    }
    /**
     * Returns true, with a tip, when an action must be blocked because compare mode is on; the
     * compare close label, matched without regard to case, is the one key still allowed. Outside
     * compare mode nothing is blocked.
     */
    public boolean checkViewMode(String key){
        if(isInComparePeriodView()){
            if(LABEL_CLOSE.equalsIgnoreCase(key)){
                return false;
            }else{
                String showTxt=ResManager.loadKDString("对比模式下不支持其他操作。","EasyRptWorkBenchCompilePlugin_6","fi-bcm-formplugin",new Object[0]);
                this.getView().showTipNotification(showTxt);
                return true;
            }
        }
        return false;
    }
    /**
     * Handles commands the parent workbench forwards. For a toolbar command, a period-compare item
     * carrying a map as its second parameter has that map written into the page cache before the
     * item click is replayed; periodCompare and the label read yearNumber and periodNumber from
     * the page cache. checkviewmode and getSpreadModel are answered with a message back to
     * bcm_report_workbench.
     */
    @Override
    public void dealMsg(CommandParam com) {
        super.dealMsg(com);
        if("toolbarap" .equals(com.getOperation())){
            ItemClickEvent evt = (ItemClickEvent)com.getParam().get(0);
            String itemKey = evt.getItemKey();
            if(PERIODCOMPARE.equalsIgnoreCase(itemKey)){
                final Object param = com.getParam().get(1);
                if(param instanceof Map){
                    Map<String, String> paramMap = (Map<String,String>)param;
                    getPageCache().put(paramMap);
                }
            }
            itemClick(evt);
        }
        if("checkviewmode" .equals(com.getOperation())){
            ItemClickEvent evt = (ItemClickEvent)com.getParam().get(0);
            String itemKey = evt.getItemKey();
            CommandParam commonCmdParam = new CommandParam("bcm_workbenchrptcompile", "bcm_report_workbench", "checkviewmode", checkViewMode(itemKey));
            this.sendMsg(this.getView(), commonCmdParam);
        }
        if("click" .equals(com.getOperation())){
            click((EventObject)com.getParam().get(0));
        }
        if("getSpreadModel" .equals(com.getOperation())){
            CommandParam commonCmdParam = new CommandParam("bcm_workbenchrptcompile", "bcm_report_workbench", "getSpreadModel", getSpreadModel());
            this.sendMsg(this.getView(), commonCmdParam);
        }


    }

    /**
     * Sends the current report tab info to the workbench page under updateReportToMainPage, with
     * the message not flagged as a main-page message.
     */
    @Override
    protected void updateReportStatusToMainPage() {
        CommandParam param = new CommandParam("bcm_workbenchrptcompile", "bcm_report_workbench", "updateReportToMainPage", this.getCurrentReportTabInfo());
        param.setAsMainPage(false);
        this.sendMsg(this.getView(), param);
    }

    /**
     * Asks the client for the spread JSON of the "report" control, naming invokeAction as callback
     * and preparePeriodCompare as the method to receive the JSON; the compare itself happens
     * there.
     */
    public void doPeriodCompare() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "preparePeriodCompare");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Restores the normal view first when already comparing, so the snapshot saved next is of the
     * non-compare sheet rather than of an earlier compare copy. The client JSON and serialized
     * model are stored before periodCompare changes anything, then the label is updated.
     */
    public void preparePeriodCompare(String json) {
        boolean isInComparePeriodView = isInComparePeriodView();
        if (isInComparePeriodView) {
            this.restorePeriodCompare();
        }
        this.getPageCache().put(PREPARE_PERIOD_COMPARE_JSON, json);
        this.getPageCache().put(PREPARE_PERIOD_COMPARE_DATA, this.toSerialSpreadModel(this.getSpreadModel()));

        this.periodCompare();

        this.dealLabelCompareControl();
    }

    /**
     * Leaves compare mode: the saved model becomes the cached spread model again, the saved JSON
     * is pushed to the client, the view is refreshed, and the flag and compare copy are removed.
     * The label update then hides the compare panel because the flag is gone.
     */
    public void restorePeriodCompare(){
            String json =  this.getPageCache().get(PREPARE_PERIOD_COMPARE_JSON);
            SpreadManager spreadModel = JsonSerializerUtil.toSpreadManager(getPageCache().get(PREPARE_PERIOD_COMPARE_DATA));
            this.cacheSpreadModel(spreadModel);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);
            this.refresh();
            this.getPageCache().remove("flex_label");
            this.getPageCache().remove("comparesm");
            this.dealLabelCompareControl();

    }
    /**
     * Builds the compare view. It stops when there is no selector, and refuses reports with
     * extended areas. A deep copy of the model (serialized and read back) gets the compare year
     * and period as page members, gains a line after each selected row or column, and is refreshed
     * with data, leaving the original model untouched until the copy is cached. The same lines are
     * inserted on the client, colored and locked, filled with values, and the flag is set last.
     */
    public void periodCompare(){

        SpreadSelector selector = this.getSpreadSelector();
        if (selector == null) {
            return;
        }

        if (this.getSpreadModel().hasExtArea()) {
            this.getView().showTipNotification(ResManager.loadKDString("拓展维报表不支持期间对比。","EasyRptWorkBenchCompilePlugin_7","fi-bcm-formplugin",new Object[0]));
            return;
        }


        //初始化 选中期间 维度信息
        ReportRowDataQueryParam param = new ReportRowDataQueryParam();
        // The compare year and period numbers come from the page cache; each dimension is built
        // with only its number and a single member.
        String year = getPageCache().get("yearNumber");
        param.setYear(year);
        String period = getPageCache().get("periodNumber");
        param.setPeriod(period);
        Dimension dim_period = new Dimension("", DimTypesEnum.PERIOD.getNumber(), "");
        Dimension dim_year = new Dimension("", DimTypesEnum.YEAR.getNumber(), "");
        DimMember dimMember_period = new DimMember("", period, "", dim_period);
        DimMember dimMember_year = new DimMember("", year, "", dim_year);
        dim_period.addMember(dimMember_period);
        dim_year.addMember(dimMember_year);

        SpreadManager spreadModel_copy = JsonSerializerUtil.toSpreadManager(this.toSerialSpreadModel(this.getSpreadModel()));
        // Page members are replaced only for dimensions that the copy's page domain actually
        // contains.
        if (spreadModel_copy.getFilter().getPageDomain().containsDimension(DimTypesEnum.YEAR.getNumber())) {
            spreadModel_copy.getFilter().changePageDim(dim_year);
        }
        if (spreadModel_copy.getFilter().getPageDomain().containsDimension(DimTypesEnum.PERIOD.getNumber())) {
            spreadModel_copy.getFilter().changePageDim(dim_period);
        }

        //按行对比
        boolean isRow = selector.isSelectAllRow();
        this.getCurrentReportCommonParam("name");
        List<Integer> allIndex = isRow ? selector.getAllRows() : selector.getAllCols();


        //修改clone 获得扩行扩列，配置原样式
        String cyear = getPageCache().get("yearNumber");
        String cperiod = getPageCache().get("periodNumber");
        IDNumberTreeNode cyearNode = MemberReader.findMemberByNumber(this.getModelNumber(), DimTypesEnum.YEAR.getNumber(), cyear);
        IDNumberTreeNode cperiodNode = MemberReader.findMemberByNumber(this.getModelNumber(), DimTypesEnum.PERIOD.getNumber(), cperiod);
        // Inserted lines are labelled with the compare year name followed by the period name.
        spreadModel_copy.insertRowOrColCombine(allIndex,isRow,cyearNode.getName() + "" +cperiodNode.getName());
        new ReportDataRefleshService().reflesh(spreadModel_copy,this.getModelNumber(), this.getOrgRelaMembSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        List<Integer> newAllIndex = Lists.newArrayList(allIndex);
        // After insertion each compare line sits one position past its original, which is itself
        // shifted by the lines inserted before it. For example, selected rows [3, 7] become
        // [4, 9], and only those lines of the refreshed copy are kept as changed cells.
        newAllIndex.replaceAll(e -> e + 1 + (int) allIndex.stream().filter(i -> i < e).count());
        if (!isRow) {
            spreadModel_copy.retainChangeCell_Col(newAllIndex);
        } else {
            spreadModel_copy.retainChangeCell_Row(newAllIndex);
        }

        // The client receives the original indexes and inserts one line after each, matching the
        // positions computed for the copy.
        this.insertRC_comparePeriod(allIndex,isRow);
        int maxRowCount = spreadModel_copy.getEffectiveSheet().getMaxRowCount();
        int maxColumnCount = spreadModel_copy.getEffectiveSheet().getMaxColumnCount();
        List<Map<String, Object>> colorList = new ArrayList<>(10);
        List<Map<String, Object>> lockList = new ArrayList<>(10);
        // A row line spans one row and all columns of the copy's sheet; a column line spans all
        // rows and one column. For example, row 4 on a sheet with 10 columns gives a range
        // starting at (4, 0) of size 1 by 10.
        for (Integer index : newAllIndex ) {
            int r = isRow ? index : 0;
            int c = isRow ? 0 : index;
            colorList.add(AdjustModelUtil.packedUpdateCellBackColorMap(r, c, isRow ? 1 : maxRowCount, isRow ? maxColumnCount : 1, "#fde8d0"));
            Map<String,Object> cell = new HashMap<>(4);
            cell.put(SpreadProperties.LockCellMethod.R.k(),r);
            cell.put(SpreadProperties.LockCellMethod.C.k(),c);
            cell.put(SpreadProperties.LockCellMethod.RC.k(),isRow ? 1 : maxRowCount);
            cell.put(SpreadProperties.LockCellMethod.CC.k(),isRow ? maxColumnCount : 1);
            lockList.add(cell);
            if (!colorList.isEmpty()) {
                SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", colorList);
                SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", lockList);
            }
        }
        // Values are pushed from the copy, then the copy becomes the cached spread model and its
        // JSON is stored; setting flex_label to "1" is what switches on compare mode.
        this.updateCompareValue(spreadModel_copy);
        this.cacheSpreadModel(spreadModel_copy);
        this.getPageCache().put(COMPARESM, JsonSerializerUtil.toJson(spreadModel_copy));
        this.getPageCache().put(FLEX_LABEL, "1");


    }

    /**
     * Asks the client to insert rows ("bottom") or columns ("after") at the given original
     * indexes, copying style from the neighbouring line.
     */
    private void insertRC_comparePeriod(List<Integer> allIndex,boolean isRow) {

        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
        linkedHashMap.put("status", true);
        linkedHashMap.put("copyStyle", true);
        linkedHashMap.put("data", allIndex);
        if (!isRow) {
            linkedHashMap.put("dir", "after");
        } else {
            linkedHashMap.put("dir", "bottom");
        }

        if(isRow){
            SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(),this.getSpreadKey(), linkedHashMap);
        }else{
            SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(),this.getSpreadKey(), linkedHashMap);
        }
    }

    /**
     * Sends the copy's cell values to the client after converting their display by unit. Nothing
     * is sent when there are no values. When the global isZipupUpdataValue flag is on, the values
     * are compressed into a pair and both parts are sent by two separate update calls.
     */
    private void updateCompareValue(SpreadManager spreadModel_copy){
        List<Map<String, Object>> cellValues = spreadModel_copy.getEffectiveSheet().createClientValuesConfig();
        this.changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            if (ConfigServiceHelper.getGlobalBoolParam("isZipupUpdataValue")) {
                Pair<List<Map<String, Object>>, Map<String, Object>> pair = SpreadUtils.zipUpdataValueData(cellValues);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", pair.p1);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", pair.p2);
            } else {
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            }
        }
    }

    /**
     * Sets the compare label to the year name followed by the period name from the cached numbers,
     * and shows the label panel only while the compare flag is present.
     */
    public void dealLabelCompareControl(){
        Label label_txt = this.getView().getControl(LABEL_TEXT);
        String cyear = getPageCache().get("yearNumber");
        String cperiod = getPageCache().get("periodNumber");
        IDNumberTreeNode cyearNode = MemberReader.findMemberByNumber(this.getModelNumber(), DimTypesEnum.YEAR.getNumber(), cyear);
        IDNumberTreeNode cperiodNode = MemberReader.findMemberByNumber(this.getModelNumber(), DimTypesEnum.PERIOD.getNumber(), cperiod);
        label_txt.setText(cyearNode.getName() + "" +cperiodNode.getName());
        this.getView().setVisible(this.getPageCache().get(FLEX_LABEL) != null, new String[]{FLEX_LABEL});
    }

    /**
     * Compare mode is determined only by whether any value is cached under flex_label.
     */
    @Override
    public boolean isInComparePeriodView() {
        return this.getPageCache().get(FLEX_LABEL) != null;
    }


    /**
     * Opens the check-report form modally with the common filter, template, model, period, year,
     * entity, consolidation scheme and current report tab. The close callback id matches the
     * branch in closedCallBack that rebuilds the failed-check button.
     */
    public void showFailCheck() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_workbench_chkreport");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("commonFilter", this.getCommonFilter().recombine());
        para.setCustomParam("tempNumber",this.getTemplateModel().getNumber());
        para.setCustomParam("modelid",this.getModelId());
        para.setCustomParam("isselectentitytab", this.getView().getFormShowParameter().getCustomParam("isselectentitytab"));

        Map<DimTypesEnum,Object> idMap= this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum,Object> numberMap= this.getCurrentReportCommonParam("number");

        para.setCustomParam("report_period_id",idMap.get(DimTypesEnum.PERIOD));
        para.setCustomParam("report_period_number",numberMap.get(DimTypesEnum.PERIOD));
        para.setCustomParam("report_year_id",idMap.get(DimTypesEnum.YEAR));
        para.setCustomParam("report_year_number",numberMap.get(DimTypesEnum.YEAR));
        para.setCustomParam("report_entity",numberMap.get(DimTypesEnum.ENTITY));
        para.setCustomParam("cslscheme", this.getCslschemeId());
        para.setCustomParam("currrentreport",this.<Tab>getControl("reporttab").getCurrentTab());
        para.setCustomParam("templateId",this.getTemplateId());
        para.setCloseCallBack(new CloseCallBack(this, "bcm_workbench_chkreport"));
        this.getView().showForm(para);
    }

    /**
     * Gathers report tabs from every plugin of the parent view that is an
     * EasyReportWorkBenchPlugin, turns them into maps and opens the weave-detail form non-modally.
     * Returns without opening anything when no maps result. The form data holds the serialized
     * maps under "data" plus each current page member name keyed by its dimension number.
     */
    private void showWeaveDetail() {

        FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
        List<ReportTabInfo> reportTabInfos = new ArrayList<>(16);
        pluginProxy.getPlugIns().forEach(e -> {
            if (EasyReportWorkBenchPlugin.class.isAssignableFrom(e.getClass())) {
                ReportTabManager reportTabManager = ((EasyReportWorkBenchPlugin) e).getReportTabInfoManager();
                reportTabInfos.addAll(reportTabManager.getTabs());
            }
        });
        List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(reportTabInfos, null, null, true);
        if (CollectionUtils.isEmpty(mapsFromTab)) {
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_searchreport");
        Map<String, String> data = MapInitHelper.ofMap("data", ObjectSerialUtil.toByteSerialized(mapsFromTab));
        Map<DimTypesEnum, Object> reportCommonParam = this.getCurrentReportCommonParam("name");
        for (Map.Entry<DimTypesEnum, Object> entry : reportCommonParam.entrySet()) {
            data.put(entry.getKey().getNumber(), entry.getValue().toString());
        }

        FormShowParameter showParameter = FormShowParameterUtil.getFormShowParameter("bcm_weavedetail", ShowType.NonModal, "", closeCallBack, null, data);
        this.getView().showForm(showParameter);
    }

    /**
     * Toggles the main page-dimension panel: when the cached flag says hidden, the panel is shown,
     * the label switches to the hide text and the flag becomes true, and the reverse otherwise.
     * The "more" panel is not touched here.
     */
    private void showAndHidePageDimPanel(){
        boolean isLabelShow = this.isTrueFlagInCache(LABEL_PAGEDIM);
        Label padim_show = this.getView().getControl(LABEL_PAGEDIM);
        String showTxt=ResManager.loadKDString("显示页面维","EasyRptWorkBenchCompilePlugin_3","fi-bcm-formplugin",new Object[0]);
        String hideTxt=ResManager.loadKDString("隐藏页面维","EasyRptWorkBenchCompilePlugin_2","fi-bcm-formplugin",new Object[0]);
        padim_show.setText(isLabelShow ? showTxt: hideTxt);
        this.cacheTrueOrFalseFlag(LABEL_PAGEDIM, !isLabelShow);
        this.getView().setVisible(!isLabelShow, new String[]{PANEL_PAGEDIM});
        this.getView().updateView(LABEL_PAGEDIM);
    }

    /**
     * After the mark-cell-attachment form closes with return data, the data is deserialized as a
     * Boolean; false restyles cells through CellControlerByAttachment, and attachment data is
     * reloaded either way. Closing the check-report form or a chkTask form rebuilds the
     * failed-check button.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("markcellAttachment".equals(evt.getActionId()) && evt.getReturnData() != null) {
            if (!(Boolean) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString())) {
                (new CellControlerByAttachment(this)).controlStyle();
            }

            this.loadAttMsg();
        }

        if ("bcm_workbench_chkreport".equals(evt.getActionId()) || "chkTask".equals(evt.getActionId())) {
            this.initFailChkBtnDisplay();
        }

    }

    /**
     * Reports the RPT application number for RPT models and the CM number otherwise.
     */
    @Override
    public String getBizAppId() {
        return this.isRPT() ? ApplicationTypeEnum.RPT.getAppnum() : ApplicationTypeEnum.CM.getAppnum();
    }

    @Override
    protected boolean isFromEasyWorkBench() {
        return true;
    }

    /**
     * Sets or removes the setCornerMark user object on the start cell of the cached model and
     * caches the model again so loadCellAttachment can later find marked cells. The client is told
     * to show "A" as the mark text when marking and an empty text when clearing.
     */
    private void markCellAttachment(List<Map<String, Object>> rangeList, boolean isMark) {
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String text = isMark ? "A" : "";
        if (isMark) {
            cell.setUserObject("setCornerMark", true);
        } else {
            cell.removeUserObject("setCornerMark");
        }

        this.cacheSpreadModel();
        CellControlerByAttachment.setAttachmentMark(this.getClientViewProxy(), rangeList, text, isMark);
    }

    /**
     * Fills both attachment lists and discards them; the effect is populating the reportAtt and
     * cellAtt ThreadCache entries and the cached attachment type.
     */
    private void loadAttMsg() {
        List<Map<String, Object>> pairs = new ArrayList<>(16);
        this.loadReportAttachment(pairs);
        List<Map<String,Object>> cellPairs = new ArrayList<>(16);
        this.loadCellAttachment(cellPairs);
    }

    /**
     * Uses the ThreadCache entry when present. Otherwise it caches REPORT as the attachment type,
     * queries attachments of this model matching the report filter for this template, turns each
     * into a row with no cell address, and stores the caller's own list in ThreadCache, so later
     * changes to that list are visible to the next reader.
     */
    private void loadReportAttachment(List<Map<String, Object>> pairs) {
        if (ThreadCache.exists("reportAtt")) {
            pairs.addAll((List)ThreadCache.get("reportAtt"));
        } else {
            this.getPageCache().put("cus_attachmenttype", AttachmentTypeEnum.REPORT.getNumber());
            QFilter qFilter = new QFilter("noteinfo.model", "=", this.getModelId());
            qFilter.and(AttachmentUtil.getAttachmentReportFilter(this.getRecordFilter(), this.getTemplateId(), true));
            String reportAtt = AttachmentTypeEnum.REPORT.getNumber();
            AttachmentUtil.getAttachmentDynamicObjects(qFilter).forEach((o) -> {
                pairs.add(CustomAttachmentUtil.getAttachmentRow(o, "", reportAtt));
            });
            ThreadCache.put("reportAtt", pairs);
        }
    }

    /**
     * Builds one row per cell attachment with every cell address it belongs to. Attachment rows
     * are grouped by their note's dimension string. Then every marked multidimensional cell in
     * each area of the first sheet is turned into a dimension combination string and matched
     * against those groups. When attachment rows are null it returns without caching anything.
     */
    private void loadCellAttachment(List<Map<String, Object>> pairs) {
        if (ThreadCache.exists("cellAtt")) {
            pairs.addAll((List)ThreadCache.get("cellAtt"));
        } else {
            this.getPageCache().put("cus_attachmenttype", AttachmentTypeEnum.CELL.getNumber());
            long modelId = this.getModelId();
            QFilter qFilter = new QFilter("noteinfo.model", "=", modelId);
            qFilter.and("noteinfo.attachmenttype", "=", AttachmentTypeEnum.CELL.getNumber());
            // Attachment query results are indexed by id so each row from getAttachmentDys can be
            // linked to its note's dimension string.
            Map<Long, DynamicObject> id2Dys = AttachmentUtil.getAttachmentDynamicObjects(qFilter).stream().collect(Collectors.toMap((d) -> {
                return d.getLong("id");
            }, (d) -> {
                return d;
            }));
            Map<String, Set<DynamicObject>> cellMap = new HashMap<>(16);
            DynamicObject[] attachmentDys = this.getAttachmentDys();
            if (attachmentDys == null) {
                return;
            }

            for (DynamicObject attachmentDy : attachmentDys) {
                String dimMemStr = id2Dys.get(attachmentDy.getLong("id")).getString("noteinfo.dimensionstr");
                cellMap.computeIfAbsent(dimMemStr, (k) -> {
                    return new HashSet<>(16);
                }).add(attachmentDy);
            }

            if (MapUtils.isNotEmpty(cellMap)) {
                SpreadManager spreadModel = this.getSpreadModel();
                Map<String, String> pageMemberMap = new HashMap<>(16);
                // Page members are filled once here and reused for every cell, together with the
                // organization number and the current page members by number.
                String orgNum = SpreadMemberUtil.fillPageDimMembers(modelId, spreadModel, pageMemberMap);
                Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number", true);
                DimensionCombination dimCombination = new DimensionCombination(modelId);
                final String cellAtt = AttachmentTypeEnum.CELL.getNumber();
                final Map<Long, Map<String, Object>> idMap = new HashMap<>(16);
                spreadModel.getAreaManager().getPostionInfoSet().forEach((e) -> {
                    spreadModel.getBook().getSheet(0).iteratorRangeCells(new RangeModel(e.getAreaRange()), (cell) -> {
                        if (cell.isMdDataDomain() && (Boolean) cell.getUserObject("setCornerMark", false)) {
                            Map<String, String> cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, false);
                            if (MapUtils.isNotEmpty(cellDimMemberMap)) {
                                SpreadMemberUtil.dealCellOrgDimMemMap(cellDimMemberMap);
                                // One DimensionCombination object is reused for all cells; putAll
                                // overwrites the values for each cell before its combine string is
                                // read.
                                dimCombination.putAll(cellDimMemberMap);
                                String combineStr = dimCombination.getDimensionCombineStr();
                                Set<DynamicObject> objects = cellMap.get(combineStr);
                                if (CollectionUtils.isNotEmpty(objects)) {
                                    objects.forEach((o) -> {
                                        long id = o.getLong("id");
                                        Map<String, Object> result = idMap.computeIfAbsent(id, (k) -> {
                                            return new HashMap<>(16);
                                        });
                                        // The first cell found for an attachment creates its row
                                        // and adds it to the result; later cells append their
                                        // address to the row's cellatt list when that list is
                                        // non-empty. For example, one attachment on B3 and D3
                                        // yields one row whose cellatt list holds both addresses.
                                        if (MapUtils.isNotEmpty(result) && result.get("cellatt") != null) {
                                            List<String> cells = (List) result.get("cellatt");
                                            if (CollectionUtils.isNotEmpty(cells)) {
                                                cells.add(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));
                                            }
                                        } else {
                                            result = CustomAttachmentUtil.getAttachmentRow(o, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cellAtt);
                                            idMap.put(id, result);
                                            pairs.add(result);
                                        }

                                    });
                                }
                            }
                        }

                    });
                });
            }

            ThreadCache.put("cellAtt", pairs);
        }
    }

    /**
     * Validates an upload and adds a cancel key when it must be refused, showing a tip each time.
     * Committed and completed reports refuse at once. Then each file's type must be in WHITETYPES
     * by exact, case-sensitive match; the first type not listed cancels and returns, while files
     * without a type are skipped. Editing then requires a template that is neither read-only nor
     * for usage query, unless it is EPM.
     */
    public void cusBeforeUploadAttachment(Map<String, Object> params) {
        String type;
        if (ReportStatusEnum.COMMIT.status().equals(this.getCurrentReportStatus())) {
            params.put("cancel", true);
            this.getView().showTipNotification(ResManager.loadKDString("报表已上报，不可修改数据。", "CHKMultiTabReportProcessPlugin_011", "fi-bcm-formplugin", new Object[0]));
        } else if (ReportStatusEnum.COMPLETE.status().equals(this.getCurrentReportStatus())) {
            params.put("cancel", true);
            this.getView().showTipNotification(ResManager.loadKDString("报表已编制完成。数据不可修改。", "CHKMultiTabReportProcessPlugin_013", "fi-bcm-formplugin", new Object[0]));
        } else {
            List<Object> files = (List)params.get("files");
            if (files != null) {
                for (Object url : files) {
                    LinkedHashMap<String, Object> urlMap = (LinkedHashMap)url;
                    Object fileTypeObj = urlMap.get("fileType");
                    if (fileTypeObj == null) {
                        continue;
                    }

                    String fileType = fileTypeObj.toString();
                    if (!WHITETYPES.contains(fileType)) {
                        this.getView().showTipNotification(ResManager.loadKDString("白名单控制。", "CHKMultiTabReportProcessPlugin_15", "fi-bcm-formplugin", new Object[0]));
                        params.put("cancel", true);
                        return;
                    }
                }
            }

            // By operator precedence this reads as (not read-only and not usage-query) or EPM.
            if (!this.isOnlyReadTemplate() && !this.isUsageQueryTemplate() || this.isEPM()) {
                type = this.getAttachmenttype();
                DimensionCombination dimCombination = this.pakageDimensionCombination();
                // A cell-type attachment ("1") without a dimension combination is cancelled, but
                // checking continues, so the duplicate-name tip can appear too.
                if (dimCombination == null && "1".equals(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持多维单元格关联附件。", "CHKMultiTabReportProcessPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    params.put("cancel", true);
                }

                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", this.getModelId());
                // Existing names are collected from attachments on notes of this model whose
                // dimension string is one of the report cells' combine strings or which match the
                // report-level filter for this template.
                QFilter type1Filter = new QFilter("dimensionstr", "in", this.getReportCellsCombineStr());
                QFilter type2Filter = AttachmentUtil.getAttachmentReportFilter(this.getRecordFilter(), this.getTemplateId(), false);
                type1Filter.or(type2Filter);
                qfBuilder.add(type1Filter);
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id",qfBuilder.toArray());
                Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment", "name", new QFilter[]{new QFilter("noteinfo", "in", ids)});
                Set<String> names = attachments.stream().map((a) -> {
                    return a.getString("name");
                }).collect(Collectors.toSet());
                if (files != null) {
                    for (Object url : files) {
                        LinkedHashMap<String, Object> urlMap = (LinkedHashMap)url;
                        Object fileNameObj = urlMap.get("fileName");
                        if (fileNameObj != null) {
                            String tempName = fileNameObj.toString();
                            // Any uploaded file whose name equals an existing attachment name
                            // cancels the upload; the loop keeps going, so several duplicates can
                            // each show the tip.
                            if (names.contains(tempName)) {
                                this.getView().showTipNotification(ResManager.loadKDString("文件名称重复。", "CHKMultiTabReportProcessPlugin_012", "fi-bcm-formplugin", new Object[0]));
                                params.put("cancel", true);
                            }
                        }
                    }
                }

            } else {
                params.put("cancel", true);
                this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

}
