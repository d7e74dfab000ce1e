/*
 * Copies the attachments of one scheme onto a new scheme version, but only when the old scheme's
 * source number is JQ or EXCEL. copyFile2New lists the old scheme's bos_attachment rows through
 * getTempUrl and downloads each file into memory. It passes the bytes to newContractModelTempFile,
 * which puts them in the temp file cache and returns a metadata map with a temp URL. That temp
 * file is then saved to the file service under the new scheme id, and a new bos_attachment row is
 * built from the map. Each file is saved on its own, so a failure partway keeps the copies already
 * saved.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.util.ByteArrayInputStream;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentHandle {

    private static final Log logger = LogFactory.getLog(AttachmentHandle.class);


    /**
     * 方案复制附件处理
     *
     * @param oldSchemeId 旧版本方案Id
     * @param schemeId    版本方案Id
     * @param versionnumber     版本号
     */
    public static void copyFile2New(Long oldSchemeId, long schemeId, String versionnumber, String formId) {
        // 方案来源
        DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(oldSchemeId, "bcm_isscheme");
        String srcNumber = isscheme.getString("issrc.number");

        // Schemes from any other source return here, so the new version gets no attachments.
        if (!"JQ".equals(srcNumber) && !"EXCEL".equals(srcNumber)) {
            // 以上类型的方案才复制附件
            return;
        }

        // 获取旧版本方案的附件文件
        DynamicObjectCollection oldFiles = getTempUrl(oldSchemeId, formId);
        for (DynamicObject oldFile : oldFiles) {
            String oldName = oldFile.getString("fAttachmentName");
            int dotIndex = oldName.lastIndexOf('.');
            // The new name keeps the text before the last dot of the old name and before the first
            // dot of the version.
            // For example, "report.xlsx" with version "2.1" becomes "report_2.xlsx".
            String name = (dotIndex == -1 ? oldName : oldName.substring(0, dotIndex)) + "_" + versionnumber.split("\\.")[0];
            // Only the base name plus version suffix is capped, at 199 characters; the extension
            // is added afterwards, so a long name with "xlsx" ends up 199 + 5 characters long.
            if (name.length() > 200) {
                name = name.substring(0, 199);
            }
            // A name without a dot gets no extension back, matching how the base name was taken
            // whole above.
            String tempName = dotIndex == -1 ? name : name + "." + oldName.substring(dotIndex + 1);
            String fileType = oldFile.getString("fExtName");
            String id = oldFile.getString("id");
            String originalUid = oldFile.getString("fnumber");

            // 获取附件的URL地址
            AttachmentDto attachmentInfo = AttachmentServiceHelper.getAttachmentInfoByAttPk(id);
            String resourcePath = attachmentInfo.getResourcePath();

            // The whole file is buffered in memory; newContractModelTempFile reads its size from
            // this stream before caching it.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileServiceFactory.getAttachmentFileService().download(resourcePath, out, null);
            InputStream in = new ByteArrayInputStream(out.toByteArray());

            // The returned map supplies the uid, name, type, size, creator and timestamps written
            // into the new attachment row below.
            Map<String, Object> url = newContractModelTempFile(tempName, fileType, in, originalUid);
            String tempurl = (String) url.get("url");
            // Moves the cached temp file into the file service, attached to entity bcm_isscheme
            // and the new schemeId; the returned path is stored as fFileId.
            String urlstr = AttachmentServiceHelper.saveTempToFileService(tempurl, "bcm", "bcm_isscheme", schemeId, tempName, false, true);

            // 附件相关字段信息设置
            DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynObj.set("fBillType", formId);
            dynObj.set("fnumber", url.get("uid"));
            // The row is bound to the same form id but to the new scheme id, so
            // getTempUrl(schemeId, formId) will find it afterwards.
            dynObj.set("fInterID", schemeId);
            dynObj.set("fFileId", urlstr);
            dynObj.set("fAttachmentName", url.get("name"));
            dynObj.set("fExtName", url.get("type"));
            dynObj.set("fAttachmentSize", url.get("size"));
            dynObj.set("FBillStatus", "A");
            dynObj.set("fCreateMen_Id", url.get("creator"));
            dynObj.set("fCreateTime", url.get("createdate"));
            // The creator is reused as modifier, and the modified time equals the creation time
            // from the map.
            dynObj.set("fModifyMen_Id", url.get("creator"));
            dynObj.set("fModifyTime", url.get("lastModified"));
            dynObj.set("fattachmentpanel", "attachmentpanelap");
            SaveServiceHelper.save(new DynamicObject[]{dynObj});
        }
    }

    /**
     * 新版本保存附件到云文件
     *
     * @param fileName 文件名称
     * @param fileType 文件类型
     * @param in       附件IO流
     * @param originalUid       原uid
     * @return 新版本保存附件信息参数集合Map
     */
    private static Map<String, Object> newContractModelTempFile(String fileName, String fileType, InputStream in, String originalUid) {
        // Builds the attachment metadata for one copied file and caches its bytes to get a
        // temporary URL.
        Map<String, Object> contractMap = new HashMap<>();
        contractMap.put("entityNum", "bcm_isscheme");
        // One timestamp is shared by createdate, lastModified and the uid, so all three agree.
        long time = System.currentTimeMillis();
        contractMap.put("createdate", time);
        contractMap.put("lastModified", time);
        String userId = RequestContext.get().getUserId();
        contractMap.put("creator", userId);
        contractMap.put("name", fileName);
        try {
            // The size is read here, before the stream is handed to saveAsUrl below.
            contractMap.put("size", in.available());
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("获取附件大小失败。", "ISSchemeNewVersionPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        contractMap.put("status", "success");
        contractMap.put("type", fileType);

        StringBuilder uid = new StringBuilder();
        uid.append("rc-upload-");
        uid.append(time);
        uid.append("-");
        String numberIndex = null;
        // The uid keeps the part of the original uid after its last hyphen: original
        // "rc-upload-123-4" at time 999 gives "rc-upload-999-4"; with no hyphen, the null
        // numberIndex is appended as the text "null".
        int index = originalUid.lastIndexOf("-");
        if (index != -1) {
            numberIndex = originalUid.substring(index + 1);
        }
        uid.append(numberIndex);
        contractMap.put("uid", uid.toString());

        StringBuilder newUrl = new StringBuilder();
        // The URL is the client context path, with a trailing slash ensured, followed by the temp
        // cache URL.
        newUrl.append(RequestContext.get().getClientFullContextPath());
        if (!newUrl.toString().endsWith("/")) {
            newUrl.append("/");
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 会话缓存到云文件，得到临时地址
        // 过期时间设置7200s，2小时
        String tempUrl = tempFileCache.saveAsUrl(fileName, in, 7200);
        newUrl.append(tempUrl);
        contractMap.put("url", newUrl.toString());
        return contractMap;
    }

    /**
     * 查询附件文件
     *
     * @param schemeId 方案Id
     * @return 返回查询的文件集合
     */
    private static DynamicObjectCollection getTempUrl(Long schemeId, String formId) {
        // Lists the attachments of one scheme by form id and scheme id (compared as a string),
        // returning the id, name, extension and number that copyFile2New reads.
        return QueryServiceHelper.query("bos_attachment", "id,fAttachmentName,fExtName,fnumber",
                new QFilter[]{new QFilter("fbilltype", "=", formId),
                        new QFilter("fInterID", "=", String.valueOf(schemeId))});
    }
}
