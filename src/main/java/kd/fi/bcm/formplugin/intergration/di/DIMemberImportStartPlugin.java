/*
 * Drives a modal dialog that imports member mappings for an integration scheme from an uploaded
 * spreadsheet. The caller passes title, schemeId, schemeName and modelNumber as custom parameters.
 * upload stores the file URL in the model, click routes the buttons, and the OK button runs
 * importData. A lookup list lets the user narrow the import to chosen dimension mappings, whose
 * ids are kept in the page cache between requests and read back at import time. After importing,
 * the service's error list and success count are shown in a separate tips form.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;
import kd.fi.bcm.business.integration.di.service.DIMemberMapImportImp;
import kd.fi.bcm.business.integration.di.service.IDIExportService;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberImportStartPlugin extends ImportStartPlugin implements BCMBaseFunction {
    /**
     * Shared logger, used here only to record the IOException when the template download fails.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIMemberImportStartPlugin.class);

    /**
     * Page-cache key for the JSON array of dimension-mapping ids picked in the lookup;
     * closedCallBack writes it and importData reads it.
     */
    private static final String DIMMAPPINGIDS = "dimMappingIds";

    @Override
    public void initialize() {
        // Registers the clickable controls that click handles; the upload image gets its own
        // listener so that upload receives the file URLs.
        this.addClickListeners(new String[]{"btnok", "btndownload", "btnresetfile", "btnimgzipdelete", "txttardimmapping"});
        Image label =  getControl("btnupload");
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hiding the file panel first leaves only the upload panel visible until a file arrives.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});

        FormShowParameter showParam = this.getView().getFormShowParameter();
        // The caller must supply a "title" custom parameter, since toString is called on it
        // directly.
        String title = showParam.getCustomParam("title").toString();
        Label titleControl =  getControl("title");
        titleControl.setText(title);
        // Default import type is OVERRIDENEW, which makes importData pass deleteBeforeSave as
        // false unless the user changes it.
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
    }

    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnresetfile":
                // Clearing both fields and swapping the panels back returns the dialog to its
                // pre-upload state, so btnok refuses to import until a new file is uploaded.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            case "btnok":
                String filePath = (String) this.getModel().getValue("filepath");
                // filepath is set only by upload, so a blank value means no file has been uploaded
                // yet.
                if (StringUtils.isBlank(filePath)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "DIMemberImportStartPlugin3", "fi-bcm-formplugin"));
                    return;
                }
                this.importData();
                break;
            case "btndownload":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Long schemeId = (Long) parameter.getCustomParam("schemeId");
                String schemeName = (String) parameter.getCustomParam("schemeName");
                IDIExportService exportService = new DIMemberMapExportImp();
                // Asks the export service for a template workbook for this scheme, writes it under
                // a name prefixed with the scheme name, and passes the resulting URL to
                // downloadFile.
                XSSFWorkbook workbook = exportService.exportTemplate(schemeId);
                try {
                    String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_成员映射导出模板", "DIMemberImportStartPlugin1", "fi-bcm-formplugin"), schemeName));
                    downloadFile(url, null, null);
                } catch (IOException e) {
                    // The I/O failure is logged and then surfaced to the user as a business
                    // exception with a readable message.
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin2", "fi-bcm-formplugin"));
                }
                break;
            case "txttardimmapping":
                showDimMappingF7();
                break;
        }
    }

    /**
     * Opens the dimension-mapping list as a modal multi-select lookup of 960 by 580, with the
     * scheme id passed as a custom parameter and filters hidden; the selection comes back to
     * closedCallBack under the action id dimMapCallBack.
     */
    private void showDimMappingF7() {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("di_dimmappingf7");
        showParameter.setMultiSelect(true);
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
        this.getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("dimMapCallBack")) {
            ListSelectedRowCollection dimMaps = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Null return data means the lookup closed without a selection, so the earlier choice
            // is kept.
            if (null == dimMaps) {
                return;
            }
            // Ids and names come from the same selection: the names joined with ";" fill the
            // visible field (two picks "A" and "B" give "A;B"), and the ids are cached as JSON,
            // e.g. [101,102].
            List<Long> dimMapIds = Arrays.stream(dimMaps.getPrimaryKeyValues())
                    .map(x -> LongUtil.toLong(x))
                    .collect(Collectors.toList());
            List<String> names = dimMaps.stream().map(x -> x.getName()).collect(Collectors.toList());
            String dimMappingNames = String.join(";", names);
            this.getModel().setValue("txttardimmapping", dimMappingNames);
            this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(dimMapIds));
        }
    }

    /**
     * Reads the uploaded file URL and the scheme context, picks the mapping ids to import, and
     * calls the import service. It keeps the same service instance so that its error list and
     * success count can be read afterwards for the tips page.
     */
    private void importData() {
        String url = (String) this.getModel().getValue("filepath");
        FormShowParameter parameter = getView().getFormShowParameter();
        Long schemeId = (Long) parameter.getCustomParam("schemeId");
        String modelNumber = (String) parameter.getCustomParam("modelNumber");
        IDIImportService importService = new DIMemberMapImportImp();
        String impType = this.getModel().getValue("importtype").toString();
        // deleteBeforeSave is true for every import type except OVERRIDENEW.
        boolean deleteBeforeSave = ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType) ? false : true;
        List<Long> selectedDimMappingIds;
        // Without a selection in the dimension mapping field, all mappings of the scheme are used
        if (StringUtils.isEmpty(getPageCache().get(DIMMAPPINGIDS)) || StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) {
            // Both checks matter: the cache keeps the old ids even after the user empties the text
            // field, so an empty field also falls back to all mappings.
            selectedDimMappingIds = getDimMapIds(schemeId);
        } else {
            selectedDimMappingIds = (List<Long>) JSONObject.parseObject(getPageCache().get(DIMMAPPINGIDS), List.class);

        }
        importService.importData(url, schemeId, modelNumber, selectedDimMappingIds, deleteBeforeSave);
        openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
    }

    /**
     * Returns the ids of every bcm_isdimmap row of the scheme that has a linked isdimmapsrcentry,
     * or an empty list when there are none.
     */
    protected List<Long> getDimMapIds(Long schemeId) {
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));
        List<Long> ids = QueryServiceHelper.query("bcm_isdimmap", "id", qFilter.toArray())
                .stream().map(x -> x.getLong("id")).collect(Collectors.toList());

        return ids;
    }

    /**
     * The title mentions failures whenever any error exists, and the detail text joins the
     * messages with no separator.
     */
    private void openTipsPage(List<Object> errorMsgs, Integer successCount) {
        String titleInfo;
        if (errorMsgs.size() > 0) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据。", "DIDeriveRuleStartPlugin_5", "fi-bcm-formplugin"), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "DIDeriveRuleStartPlugin_4", "fi-bcm-formplugin"), successCount);
        }
        String detailInfo = "";
        // Above 2000 messages, only the first 2000 are joined; for example, 2500 errors yield
        // 2000 entries.
        if (errorMsgs.size() > 2000) {
            detailInfo = errorMsgs.subList(0, 2000).stream().map(Object::toString).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(Object::toString).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // isAllSuccess is true only when no error message came back.
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }


    /**
     * Only the first uploaded URL is used; any further ones are ignored.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            // The file name is the text after the last "/", so ".../tmp/map.xlsx" gives
            // "map.xlsx"; a URL with no "/" is used whole, since lastIndexOf returns -1.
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
