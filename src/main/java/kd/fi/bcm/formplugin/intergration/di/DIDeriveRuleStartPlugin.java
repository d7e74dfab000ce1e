/*
 * Runs a modal dialog that imports derive rules for one scheme from an uploaded file. The upload
 * handler stores the file's URL in the model fields filename and filepath and swaps the upload
 * panel for the file panel. OK sends that path, the caller's schemeId and the chosen import type
 * to DIDeriveRuleImportImp, then opens a modal tip form with the result. Download exports a
 * template for the same scheme through DIDeriveRuleExportImp. A file must be uploaded before OK,
 * because importData only reads the stored path.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleExportImp;
import kd.fi.bcm.formplugin.intergration.di.importexport.DIDeriveRuleImportImp;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIDeriveRuleStartPlugin extends ImportStartPlugin implements BCMBaseFunction {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIDeriveRuleStartPlugin.class);
    @Override
    public void initialize() {
        // Registers the four buttons handled in click; the upload image gets its own listener so
        // that upload receives the file URLs.
        addClickListeners("btnok", "btndownload", "btnresetfile","btnimgzipdelete");
        Image uploadImage = this.getControl("btnupload");
        //添加文件上传监听
        uploadImage.addUploadListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // The dialog starts with the file panel hidden, so only the upload area shows until a file
        // arrives.
        this.getView().setVisible(Boolean.FALSE, new String[] { "filepanel"});
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The caller must pass a title custom parameter, because calling toString on a missing one
        // throws.
        String titleName = showParam.getCustomParam("title").toString();
        Label title = this.getControl("title");
        title.setText(titleName);
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "btnresetfile":
                // Clearing filepath makes a later OK show the missing-file notification instead of
                // re-importing the old file.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            case "btnok":
                importData();
                break;
            case "btndownload":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // schemeId and schemeName come from the caller's custom parameters, and the cast
                // expects schemeId to have been stored as a Long.
                Long schemeId = (Long)parameter.getCustomParam("schemeId");
                String schemeName = (String)parameter.getCustomParam("schemeName");
                IDIExportService exportService = new DIDeriveRuleExportImp();
                XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
                try {
                    // Writes the workbook to a file whose localized name starts with the scheme
                    // name, then downloads it by the returned URL; an IOException is logged and
                    // rethrown as a business exception.
                    String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_特殊转换规则导出模板","DIDeriveRuleStartPlugin_2", "fi-bcm-formplugin", new Object[0]),schemeName));
                    this.downloadFile(url, null, null);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败","DIDeriveRuleStartPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
                break;
        }
    }

    private void importData() {
        String url = (String) this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long schemeId = (Long)parameter.getCustomParam("schemeId");
        // A blank path means nothing was uploaded or the file was reset, so only a notification
        // appears and nothing is imported.
        if(StringUtils.isBlank(url)){
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。","DIDeriveRuleStartPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }else {
            IDIImportService importService = new DIDeriveRuleImportImp();
            String importModel = this.getModel().getValue("importtype").toString();
            // The error messages and the success count are read from the same service instance
            // after this call.
            importService.importData(url, schemeId,importModel);
            this.openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
        }
    }

    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo ;
        // Any error message switches the title to the partial-success text; both titles carry
        // successCount.
        if(errorMsgs.size()>0){
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据。","DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin", new Object[0]),successCount);
        }else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。","DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin", new Object[0]),successCount);

        }
        String detailInfo = "";
        // Only the first 2000 messages are joined, with no separator, so 2500 errors show just
        // 2000.
        if(errorMsgs.size()>2000){
            detailInfo = errorMsgs.subList(0,2000).stream().map(Object::toString).collect(Collectors.joining(""));
        }else{
            detailInfo =errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        // 设置成模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 给弹窗加个标题
        showParameter.setCustomParam("title", titleInfo);
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size()==0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // When several files arrive, only the first URL is kept; an empty array leaves the form
        // unchanged.
        if (urls.length > 0) {
            String url = (String) urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // The shown name is the text after the last slash, e.g. .../tmp/rules.xlsx gives
            // rules.xlsx; a URL with no slash stays whole, because lastIndexOf returns -1.
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }
    }

    /**
     * Returns this plugin as the form plugin that the BCMBaseFunction interface works on.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }
}
