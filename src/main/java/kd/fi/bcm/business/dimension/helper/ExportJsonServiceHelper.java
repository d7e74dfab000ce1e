package kd.fi.bcm.business.dimension.helper;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Exports a record as a JSON file (the model export of the model list; read back by ImportJsonServiceHelper).
 */
public class ExportJsonServiceHelper {

    private ExportJsonServiceHelper() {
    }

    /**
     * The record of the entity with the id as JSON: each field by name, a reference as the referenced id, an entry
     * as an array of its rows.
     */
    public static JSONObject getModel(String entity, String id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), entity);
        if (row == null) {
            throw new KDBizException(String.format("%s %s does not exist.", entity, id));
        }
        return toJson(row);
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    rows.add(toJson(entry));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    /** Keeps the text as a temp file "<name>.json" and gives its download url. */
    public static String downloadJsonFile(String json, String name) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".json",
                json.getBytes(StandardCharsets.UTF_8), 5000);
    }
}
