// Stand-in for the host platform's operation list of an entity (kd.bos): keys from the data file's
// _types.<entity>._operations ({"save": "<key>"}), else the standard keys.
package kd.bos.entity.operate;

import java.util.Map;

public class Operations {
    private final String entityName;

    public Operations(String entityName) {
        this.entityName = entityName;
    }

    private String key(String type) {
        Object ops = standin.DataStore.get().fieldSpec(entityName, "_operations");
        Object key = ops instanceof Map ? ((Map<?, ?>) ops).get(type) : null;
        return key == null ? type : key.toString();
    }

    public String getSave() {
        return key("save");
    }
}
