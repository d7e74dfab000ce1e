/*
 * Drives a start dialog that imports public member mappings from an uploaded spreadsheet into the
 * model passed as the "modelId" custom parameter. An upload fills the filepath and filename fields
 * and swaps the upload panel for the file panel. OK then runs importData, which takes the mapping
 * entry ids chosen in the selection dialog (kept in the page cache) or, by default, every entry of
 * the model's mapping set. It hands them to PubMemberMapImportImp, shows a result dialog and
 * writes an operation log. The download button exports an empty template for the same model.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapExportImp;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapImportImp;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Also implements BCMBaseFunction, which reaches the form through getPlugin.
 */
public class PubMemberImportStartPlugin extends ImportStartPlugin implements BCMBaseFunction {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(PubMemberImportStartPlugin.class);
    /**
     * Page cache key under which closedCallBack stores the selected mapping entry ids as a JSON
     * array, so that importData can read them on a later request.
     */
    private static final String	DIMMAPPINGIDS = "dimMappingIds";

    @Override
    public void initialize() {
        // Each of these keys is routed to click(); a click on the txttardimmapping field opens the
        // mapping selection dialog rather than editing text.
        addClickListeners(new String[] { "btnok", "btndownload", "btnresetfile", "btnimgzipdelete",
                "txttardimmapping"});
        Image uploadImage = (Image) this.getControl("btnupload");
        // Uploads from the image control are routed to upload(), which reveals the file panel.
        uploadImage.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until a file has been uploaded.
        this.getView().setVisible(Boolean.FALSE, new String[] { "filepanel" });
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The caller must pass a "title" custom parameter, because calling toString on a missing
        // one throws a NullPointerException.
        String titleName = showParam.getCustomParam("title").toString();
        Label title = (Label) this.getControl("title");
        title.setText(titleName);
        // Defaults to NEW; importData treats every type except OVERRIDENEW as delete-before-save.
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.NEW.getType());
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        switch (key) {
            case "btnresetfile":
                // Clearing filepath means btnok rejects the import until a new file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[] { "filepanel" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "uploadpanel" });
                break;
            case "btnok":
                String filePath = (String) this.getModel().getValue("filepath");
                // Stops before any service call when no file has been uploaded.
                if (StringUtils.isBlank(filePath)) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DIMemberImportStartPlugin3",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.importData();
                break;
            case "btndownload":
                FormShowParameter parameter =  this.getView().getFormShowParameter();
                Long modelId = (Long) parameter.getCustomParam("modelId");
                // The model number only fills the %1$s placeholder of the template file name.
                String modelName = MemberReader.findModelSNumberById(modelId);
                PubMemberMapExportImp exportService = new PubMemberMapExportImp();
                XSSFWorkbook workbook = exportService.exportTemplate(modelId);
                try {
                    String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString(
                            "%1$s_公共成员映射导出模板", "PubMemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]), modelName));
                    this.downloadFile(url, null, null);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "txttardimmapping":
                showDimMappingF7();
                break;
            default:
                break;
        }
    }

    private void showDimMappingF7() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_pubmappingselect");
        FormShowParameter parameter =  this.getView().getFormShowParameter();
        Long modelId = (Long) parameter.getCustomParam("modelId");
        showParameter.setCustomParam("modelId",modelId);
        final OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        final StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this,"dimMapCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("dimMapCallBack")){
            // The selection dialog is expected to return a list of mapping entry ids; a null
            // result (closed without choosing) leaves the earlier selection and text unchanged.
            List<Long> dimMapIds = (List<Long>)closedCallBackEvent.getReturnData();

            if (null == dimMapIds) {
                return;
            }

            List<String> names = this.getMappingSetByItemId(dimMapIds);
            // Entry names are shown joined by semicolons, for example "A;B" for two selected
            // entries.
            String dimMappingNames = String.join(";", names);
            this.getModel().setValue("txttardimmapping", dimMappingNames);
            // The ids are cached separately from the displayed names because importData needs the
            // ids and cannot recover them from the text field.
            this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(dimMapIds));
        }
    }

    private List<String> getMappingSetByItemId(List<Long> dimMapIds) {
        // Loads the mapping set whose entries include any of the selected ids.
        QFilter filters = new QFilter("entryentity.id", "in", dimMapIds);
        DynamicObject mappingSet = BusinessDataServiceHelper.loadSingle("bcm_bdmapping","entryentity.cusname, entryentity.id",filters.toArray());
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        List<String> names = new ArrayList<>(16);
        for(DynamicObject obj:entryentity){
            // Keeps only the entries whose id is among the selected ones, so the names follow the
            // order of the loaded entries, not the order of selection.
            if(dimMapIds.contains(obj.getLong("id"))){
                names.add(obj.getString("cusname"));
            }
        }
        return names;
    }


    private void importData() {
        String url = (String)this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId = (Long)parameter.getCustomParam("modelId");
        String impType = this.getModel().getValue("importtype").toString();
        // For example, importtype NEW gives deleteBeforeSave true and OVERRIDENEW gives false.
        boolean deleteBeforeSave = !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType);
        List<Long> selectedDimMappingIds;
        // The cached selection is used only while both the cache entry and the displayed text are
        // non-empty; if either is empty, the import falls back to every mapping entry of the
        // model.
        if (!StringUtils.isEmpty(this.getPageCache().get(DIMMAPPINGIDS)) &&
                !StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) {
            selectedDimMappingIds = JSONObject.parseObject(this.getPageCache().get(DIMMAPPINGIDS),List.class);
        } else {
            selectedDimMappingIds = getDimMapIds(modelId);
        }

        // Without any mapping entries there is nothing to import into, so the user is told to
        // maintain public mappings first.
        if(CollectionUtil.isEmpty(selectedDimMappingIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护公共映射。", "PubMemberMappingPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String fromType = (String)parameter.getCustomParam("fromType");
        PubMemberMapImportImp importService = new PubMemberMapImportImp();
        // After importData the service holds the failure list and success count that openTipsPage
        // reads, so these calls must stay in this order.
        importService.importData(url, selectedDimMappingIds, deleteBeforeSave, modelId,fromType);
        this.openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        // The log entry is written whether or not any rows failed, and its description argument is
        // the model number.
        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("导入公共成员映射", "AbstractMemMapSheetHandel_19", "fi-bcm-formplugin",
                        "Import public member mapping"),
                new OPDescMultiLangEnumBridge("体系%s公共成员映射导入成功。","AbstractMemMapSheetHandel_20", "fi-bcm-formplugin", new String[] { modelNumber }));

    }

    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // The model id comes from getModelId rather than from the "modelId" custom parameter that
        // the rest of this class reads.
        long modelId = getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, "bcm_pubmemmapping");
        logService.addLog(logInfo);
    }

    private String getOperationExport() {
        return ResManager.loadKDString("导入公共成员映射", "AbstractMemMapSheetHandel_19", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Collects the ids of all entries in the model's mapping set, in entry order; it returns an
     * empty list when no set matches, which importData reports as missing mappings.
     */
    protected List<Long> getDimMapIds(Long modelId) {
        QFilter filters = new QFilter("model", "in", modelId);
        DynamicObject mappingSet = BusinessDataServiceHelper.loadSingle("bcm_bdmapping","entryentity.id",filters.toArray());
        List<Long> ids = new ArrayList<>(16);
        if(mappingSet == null) {
            return ids;
        }

        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        for(DynamicObject obj:entryentity) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }


    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo;
        // The title names the success count either way, and it also points to the details when any
        // row failed.
        if (errorMsgs.size() > 0) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据。", "DIDeriveRuleStartPlugin_5",
                    "fi-bcm-formplugin", new Object[0]), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。",
                    "DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin", new Object[0]), successCount);
        }
        String detailInfo = "";
        // More than 2000 failures are cut to the first 2000; for example, 2500 errors show 2000
        // lines.
        if (errorMsgs.size() > 2000) {
            // Every element must be an ImportFailData, otherwise the cast throws; the rows are
            // joined with no separator, so each string carries its own formatting.
            detailInfo = errorMsgs.subList(0, 2000).stream().map(e -> ((ImportFailData) e).toMappingSetString())
                    .collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(e -> ((ImportFailData) e).toMappingSetString())
                    .collect(Collectors.joining(""));
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // Lets the tip page tell a fully successful import apart from a partial one.
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }


    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used; the displayed name is the text after the last
        // slash, for example "x/y/data.xlsx" gives "data.xlsx".
        if (urls.length > 0) {
            String url = (String) urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[] { "filepanel" });
            view.setVisible(Boolean.FALSE, new String[] { "uploadpanel" });
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);

        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }
}
