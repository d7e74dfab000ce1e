/*
 * Imports float mappings for one integration scheme from an uploaded Excel workbook. An upload
 * records the file's temp-cache URL in the page cache, and the OK button reads that URL back,
 * fetches the cached file and hands it to handleData. handleData matches each data row of the
 * first sheet to a sheet mapping of the scheme by sheet name, template number and template
 * version. Then, in one transaction, it deletes the saved float mappings of every matched sheet
 * mapping and saves the file's rows as new ones. A successful import returns true to the calling
 * page before the dialog closes, and any failure surfaces as an import-failed business error.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateImportPlugin;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * description: 浮动映射导入界面
 */
public class ISFloatMappingImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

    /**
     * The logger is obtained for TemplateImportPlugin's class, so entries written here are
     * recorded under that class's name.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateImportPlugin.class);
    private static final String BTN_OK = "btn_ok";
    private static final String SCHEME = "scheme";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page-cache key for the URL of the uploaded file: afterUpload writes it, afterRemove clears
     * it and click reads it.
     */
    private static final String CACHEKEY_FILE_URL = "file_url";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        AttachmentPanel attach =  this.getControl(ATTACHMENTPANELAP);
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        // This is a prefix match, so any button whose key starts with btn_ok starts the import.
        if (StringUtils.isNotEmpty(key) && key.startsWith(BTN_OK)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                String file_url=  this.getPageCache().get(CACHEKEY_FILE_URL);
                // With no upload there is no URL; the error raised here is caught by the handler
                // below and wrapped again as the general import-failed error.
                if(file_url==null){
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                // The temp-file URL carries configKey and id as query parameters, and each
                // name=value pair is split into the map, e.g. a query configKey=k&id=7 gives
                // {configKey=k, id=7}.
                String[] reqParams =new URL(file_url).getQuery().split("&");
                Map<String, String> map=new HashMap<String, String>(reqParams.length);
                for(String param:reqParams){
                    String[] p=param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"),map.get("id") );
                // 获取导入的数据文件和文件名
                try (InputStream in = content.getInputStream()) {
                    handleData(content.getFilename(), in);
                }
                // The dialog closes only after handleData returns; when it throws, the dialog
                // stays open.
                this.getView().close();
            } catch (Exception e) {
                log.error("error", e);
                // Every failure here, including errors handleData has already wrapped, becomes a
                // new import-failed error carrying the caught exception's message.
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * 读取导入的excel文件并解析
     * @param filename
     * @param inputStream
     */
    private void handleData(String filename, InputStream inputStream) {
        XSSFWorkbook wb = null;
        try {
            // A file not ending in .xlsx (case-insensitive) is ignored without error, so the
            // dialog closes, returning nothing, and nothing changes.
            if (!filename.toLowerCase(Locale.ENGLISH).endsWith(".xlsx")) {
                return;
            }
            wb = new XSSFWorkbook(inputStream);
            XSSFSheet sheet = wb.getSheetAt(0);

            // The scheme id comes from the custom parameter set by the page that opened this
            // dialog.
            Long schemeId = LongUtil.toLong(this.getFormCustomParam(SCHEME));
            // 获取数据库中的表格映射
            DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping",
                    "id,sheetname,template.number,template.name,template.versionnumber",
                    new QFilter("scheme", "=", schemeId).toArray());
            if (sheetMappings.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("该集成方案中没有表格映射，请先配置表格映射。", "ISFloatMappingImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            HashMap<String, Long> sheetMappingIdMap = new HashMap<>(sheetMappings.size());
            // Keys take the form sheet name|template number|V plus the version to one decimal,
            // e.g. sheet S1, template T01, version 2 give S1|T01|V2.0; a later mapping with the
            // same key replaces an earlier one in the map.
            sheetMappings.forEach(s -> sheetMappingIdMap.put(s.getString("sheetname") + "|" + s.get("template.number") + "|"
                    + String.format("V%.1f", s.getBigDecimal("template.versionnumber").floatValue()), s.getLong("id")));
            // 解析excel内容
            ArrayList<FloatMappingImportDTO> importDTOs = new ArrayList<>(10);
            Iterator<Row> rowIterator = sheet.iterator();
            // 跳过第一行
            if (rowIterator.hasNext()) {
                // The first row is read only to skip the header, and a sheet with one row or none
                // yields no DTOs.
                Row headerRow = rowIterator.next();

                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    // Every data row is converted. A missing cell other than the dbf name, or a
                    // non-text cell, in a read column throws and aborts the whole import.
                    importDTOs.add(transRow2DTO(row));
                }
            }
            ArrayList<DynamicObject> newMappings = new ArrayList<>(importDTOs.size());
            // 需要删除所有的旧的数据
            HashSet<Long> needDelIds = new HashSet<>();
            for (FloatMappingImportDTO importDTO : importDTOs) {
                // The parts come in the same order as the map key: sheet name from column 4,
                // template number from column 0, version text from column 2; a version written as
                // V2 instead of V2.0 does not match.
                String key = importDTO.getSheetNumber() + '|' + importDTO.getTempNumber() + '|' + importDTO.getTempVersion();
                if(!sheetMappingIdMap.containsKey(key)){
                    // Rows matching no sheet mapping of the scheme are dropped without an error.
                    continue;
                }
                Long sheetMappingId = sheetMappingIdMap.get(key);
                // Each matched sheet mapping has all its saved float mappings replaced, including
                // ones the file does not list, while sheet mappings with no matching row keep
                // theirs.
                needDelIds.add(sheetMappingId);
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_isfloatmapping");
                dyn.set("scheme",schemeId);
                dyn.set("sheetmapping",sheetMappingId);
                dyn.set("floatarea", importDTO.getFloatArea());
                dyn.set("floatareaflag", importDTO.getFloatAreaFlag());
                dyn.set("dbfname", importDTO.getDbfName());
                newMappings.add(dyn);
            }
            // 开启事务保存数据，如果失败则回滚并记录日志
            try(TXHandle tx = TX.required()){
                try {
                    DeleteServiceHelper.delete("bcm_isfloatmapping",
                            new QFilter("sheetmapping", "in", needDelIds).toArray());
                    SaveServiceHelper.save(newMappings.toArray(new DynamicObject[0]));
                }catch (Exception e){
                    tx.markRollback();
                    log.error("save floatmapping failed:", e);
                    throw e;
                }
            }
            // Only a file that was read and saved tells the float mappings page it was imported.
            this.getView().returnDataToParent(true);
        } catch (Exception e) {
            log.error("处理浮动映射导入数据错误：", e);
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.importFailed"), new Object[]{e.getMessage()});
        } finally {
            // wb stays null when the file is not .xlsx or the workbook could not be constructed,
            // so there is nothing to close.
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    log.error("close workbook failed:", e);
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Every URL is written under the same key, so when several files come in one event only
        // the last one's URL is kept.
        for(Object url : evt.getUrls()){
            this.getPageCache().put(CACHEKEY_FILE_URL, (String)(((Map)url).get("url")));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Any removal clears the stored URL, even if another attachment is still in the panel.
        this.getPageCache().remove(CACHEKEY_FILE_URL);
    }

    /**
     * 读取excel中一行数据转换成DTO
     * @param row
     * @return
     */
    private FloatMappingImportDTO transRow2DTO(Row row) {
        // Columns read: 0 template number, 2 template version, 3 float area, 4 sheet name, 5 float
        // area flag, 6 dbf name; column 1 is never read.
        FloatMappingImportDTO dto = new FloatMappingImportDTO();
        dto.setTempNumber(row.getCell(0).getStringCellValue());
        dto.setTempVersion(row.getCell(2).getStringCellValue());
        dto.setFloatArea(row.getCell(3).getStringCellValue());
        dto.setSheetNumber(row.getCell(4).getStringCellValue());
        dto.setFloatAreaFlag(row.getCell(5).getStringCellValue());
        // A row without a dbf name, as a proposed row saved without one, reads it as empty.
        dto.setDbfName(row.getCell(6, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue());
        return dto;
    }

    /**
     * Holds the text of one spreadsheet row; sheet number, template number and template version
     * form the lookup key, and the other three fields are copied onto the new float mapping.
     */
    static class FloatMappingImportDTO {
        private String tempNumber;
        private String tempVersion;
        private String floatArea;
        private String sheetNumber;
        private String floatAreaFlag;
        private String dbfName;

        public String getTempNumber() {
            return tempNumber;
        }

        public void setTempNumber(String tempNumber) {
            this.tempNumber = tempNumber;
        }

        public String getTempVersion() {
            return tempVersion;
        }

        public void setTempVersion(String tempVersion) {
            this.tempVersion = tempVersion;
        }

        public String getFloatArea() {
            return floatArea;
        }

        public void setFloatArea(String floatArea) {
            this.floatArea = floatArea;
        }

        public String getSheetNumber() {
            return sheetNumber;
        }

        public void setSheetNumber(String sheetNumber) {
            this.sheetNumber = sheetNumber;
        }

        public String getFloatAreaFlag() {
            return floatAreaFlag;
        }

        public void setFloatAreaFlag(String floatAreaFlag) {
            this.floatAreaFlag = floatAreaFlag;
        }

        public String getDbfName() {
            return dbfName;
        }

        public void setDbfName(String dbfName) {
            this.dbfName = dbfName;
        }
    }
}
