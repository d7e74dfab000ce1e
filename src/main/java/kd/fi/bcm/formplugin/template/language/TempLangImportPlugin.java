/*
 * Imports multi-language entries from uploaded Excel files. Upload and remove events keep the list
 * of file URLs serialized in the page cache under urlkey, and every handler rereads it from there
 * instead of relying on the field alone. On OK, each URL's query parameters locate the file in the
 * temp file cache. The workbook is parsed against the model and the optional template id, merged
 * with the stored entries, saved, and recorded in an operation log, per template when templateid
 * was passed. The parent then gets a success notification and the dialog closes.
 */
package kd.fi.bcm.formplugin.template.language;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * @description 多语言词条导入
 */
public class TempLangImportPlugin extends AbstractBaseFormPlugin implements UploadListener {
    private static final String BTNOK = "btnok";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";

    private static final String URLKEY = "urlkey";

    public static final String TEMPLATEID = "templateid";

    /**
     * Working copy of the uploaded URLs, refreshed from the page cache at the start of each
     * handler.
     */
    private List<String> urls = new ArrayList<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTNOK);
        AttachmentPanel attach = getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        // Matches any control key that begins with "btnok".
        if (StringUtils.isNotEmpty(key) && key.startsWith(BTNOK)) {
            // If the import throws, the success notification and the close are skipped and the
            // error reaches the user.
            importExcelData();
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作完成。", "TempLangImportPlugin_0", "fi-bcm-formplugin"));
            getView().close();
        }
    }

    private void importExcelData() {
        urls = getUrls();
        if (urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0", "fi-bcm-formplugin"));
        }
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Files are parsed, merged and saved one after another, so a failure stops the loop at
        // that file.
        for (String file_url : urls) {
            String[] reqParams = new String[0];
            try {
                // For a query such as "configKey=a&id=b", the parameters become the map
                // {configKey=a, id=b}, and the temp-file lookup below uses those two values.
                reqParams = new URL(file_url).getQuery().split("&");
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }

            Map<String, String> map = new HashMap<>(reqParams.length);
            for (String param : reqParams) {
                String[] p = param.split("=");
                map.put(p[0], p[1]);
            }
            TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
            InputStream inputStream = content.getInputStream();
            // 读取数据 判断是否有模板id
            long tmpId = getFormCustomParam(TEMPLATEID) != null ? (long) getFormCustomParam(TEMPLATEID) : 0L;
            Map<String, DynamicObject> dataMaps = new HashMap<>(16);
            try {
                dataMaps = ExcelTemplateGenerator.analyTemplangExcelData(inputStream, getModelId(), tmpId);
            } catch (KDBizException k) {
                // A failure to read the Excel file is logged, against the template when there is
                // one, then rethrown to the user.
                if (tmpId == 0) {
                    writeOperationLog(new OpNameMultiLangEnumBridge("词条导入", "TempLangImportPlugin_1", "fi-bcm-formplugin", "langimport"),
                            ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin"));
                } else {
                    TemplateModel tmpModel = ModelDataProvider.getTemplateModel(tmpId);
                    writeOperationLog(new OpNameMultiLangEnumBridge("词条导入", "TempLangImportPlugin_1", "fi-bcm-formplugin", "langimport"),
                            tmpModel.getNumber(), tmpModel.getName(), ResManager.loadKDString("失败", "TempLangImportPlugin_4", "fi-bcm-formplugin"));
                }

                throw k;
            }

            // Merges the parsed rows with the stored entries into two lists, saved in order p1
            // then p2.
            Pair<List<DynamicObject>, List<DynamicObject>> datas = SpreadLanguageService.mergeImportAndQueryDatas(dataMaps);

            // 保存
            try (TXHandle txHandle = TX.required()) {
                SaveServiceHelper.save(datas.p1.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(datas.p2.toArray(new DynamicObject[0]));
            }

            // The success log is written only after both saves complete.
            if (tmpId == 0) {
                // 写日志
                writeOperationLog(new OpNameMultiLangEnumBridge("词条导入", "TempLangImportPlugin_1", "fi-bcm-formplugin", "langimport"),
                        ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin"));
            } else {
                // 写日志
                TemplateModel tmpModel = ModelDataProvider.getTemplateModel(tmpId);
                writeOperationLog(new OpNameMultiLangEnumBridge("词条导入", "TempLangImportPlugin_1", "fi-bcm-formplugin", "langimport"),
                        tmpModel.getNumber(), tmpModel.getName(), ResManager.loadKDString("成功", "TempLangImportPlugin_3", "fi-bcm-formplugin"));
            }


        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Rereads the cached list before appending, so uploads made in separate events build up.
        urls = getUrls();
        for (Object urlObj : evt.getUrls()) {
            String url = (String) ((Map<?, ?>) urlObj).get("url");
            urls.add(url);
        }
        cacheUrls(urls);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        urls = getUrls();
        for (Object urlObj : evt.getUrls()) {
            String url = (String) ((Map<?, ?>) urlObj).get("url");
            // Removes the first matching entry for each removed file.
            urls.remove(url);
        }
        cacheUrls(urls);
    }


    /**
     * Returns a new empty list when nothing is cached yet, so callers can add to it directly.
     */
    public List<String> getUrls() {
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(getPageCache().get(URLKEY))) {
            return new ArrayList<>(16);
        }
        return (List<String>) deSerializedBytes(getPageCache().get(URLKEY));
    }

    /**
     * Stores the whole list in serialized form, replacing any earlier value under urlkey.
     */
    public void cacheUrls(List<String> urls) {
        getPageCache().put(URLKEY, toByteSerialized(urls));
    }

}
