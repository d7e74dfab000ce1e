package kd.fi.bcm.formplugin.impexport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One imported bill (or bill line): its plain field values by column and its base data
 * references by column, resolved later to ids.
 */
public abstract class AbstractImpModel {

    protected Map<String, Object> singleFields = new LinkedHashMap<>(16);

    protected Map<String, ImpBaseDataModel> basedatas = new LinkedHashMap<>(16);

    public Map<String, Object> getSingleFields() {
        return singleFields;
    }

    public void putSingeFields(String key, Object value) {
        singleFields.put(key, value);
    }

    public Map<String, ImpBaseDataModel> getBasedatas() {
        return basedatas;
    }

    public void putBaseDatas(String key, ImpBaseDataModel baseData) {
        basedatas.put(key, baseData);
    }
}
