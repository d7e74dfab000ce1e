// Stand-in for the host platform's attachment service (kd.bos): attachment rows in entity bos_attachment, files in the file service.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import standin.DataStore;
import standin.DataStore.Values;

/**
 * bos_attachment rows: {"id", "fbilltype": form id, "finterid": owner id, "fattachmentpanel": panel key,
 * "fnumber": uid, "fattachmentname": name, "ffileid": file service path, "fextname": type, "fattachmentsize": size}.
 */
public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        DataStore store = DataStore.get();
        if (!store.hasEntity("bos_attachment")) {
            return list;
        }
        for (Map<String, Object> r : store.rows("bos_attachment")) {
            if (formId.equals(get(r, "fbilltype")) && Values.equal(get(r, "finterid"), pk)
                    && (panelKey == null || panelKey.equals(get(r, "fattachmentpanel")))) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("id", r.get("id"));
                a.put("uid", get(r, "fnumber"));
                a.put("name", get(r, "fattachmentname"));
                a.put("type", get(r, "fextname"));
                a.put("size", get(r, "fattachmentsize"));
                a.put("url", get(r, "ffileid"));
                a.put("relativeUrl", get(r, "ffileid"));
                list.add(a);
            }
        }
        return list;
    }

    /** Moves a temporary file into the file service; returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        return saveTempToFileService(tempUrl, appId, formId, pk, name, false, false);
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name,
            boolean isDeleteTemp, boolean isRenameFile) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        if (in == null) {
            throw new IllegalArgumentException("no temporary file " + tempUrl);
        }
        String path = "/" + appId + "/" + formId + "/" + pk + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        if (isDeleteTemp) {
            CacheFactory.getCommonCacheFactory().getTempFileCache().remove(tempUrl);
        }
        return path;
    }

    /** Binds the attachments (maps with uid, name, url, size, type) to the object's panel. */
    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        DataStore store = DataStore.get();
        for (Map<String, Object> a : attachments) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", store.newId());
            r.put("fbilltype", formId);
            r.put("finterid", Values.plain(pk));
            r.put("fattachmentpanel", panelKey);
            r.put("fnumber", a.get("uid"));
            String name = a.get("name") == null ? null : a.get("name").toString();
            r.put("fattachmentname", name);
            r.put("ffileid", a.get("url"));
            r.put("fextname", a.get("type") != null ? a.get("type")
                    : name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null);
            r.put("fattachmentsize", a.get("size"));
            store.put("bos_attachment", r);
        }
    }

    public static void remove(String formId, Object pk, Object uid) {
        DataStore store = DataStore.get();
        if (!store.hasEntity("bos_attachment")) {
            return;
        }
        for (Map<String, Object> r : new ArrayList<>(store.rows("bos_attachment"))) {
            if (formId.equals(get(r, "fbilltype")) && Values.equal(get(r, "finterid"), pk) && Values.equal(get(r, "fnumber"), uid)) {
                store.remove("bos_attachment", r.get("id"));
            }
        }
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        Map<String, Object> r = DataStore.get().row("bos_attachment", Values.plain(attPk));
        return r == null ? null : new AttachmentDto((String) get(r, "ffileid"), (String) get(r, "fattachmentname"));
    }

    /** A field of a stored row, its name compared without case (callers write "fBillType", "fFileId", ...). */
    private static Object get(Map<String, Object> row, String field) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }
}
