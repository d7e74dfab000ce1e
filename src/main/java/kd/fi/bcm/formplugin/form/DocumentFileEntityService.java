package kd.fi.bcm.formplugin.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The documents of a model's document management (bcm_documentlist), as the Excel add-in reads them.
 */
public class DocumentFileEntityService {

    private static final String FILE = "0";

    private static final String FOLDER = "1";

    private DocumentFileEntityService() {
    }

    /**
     * The model's document entries grouped by kind: "folder" (type 1) and "file" (type 0), each with id, docid,
     * name, parent and isreport.
     */
    public static Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
        Map<String, DynamicObjectCollection> result = new LinkedHashMap<>(2);
        result.put("folder", new DynamicObjectCollection());
        result.put("file", new DynamicObjectCollection());
        for (DynamicObject row : QueryServiceHelper.query("bcm_documentlist", "id,docid,type,isreport,name,parent",
                new QFilter[]{new QFilter("model", "=", modelId)}, "name")) {
            String type = row.getString("type");
            if (FOLDER.equals(type)) {
                result.get("folder").add(row);
            } else if (FILE.equals(type)) {
                result.get("file").add(row);
            }
        }
        return result;
    }
}
