package kd.fi.bcm.formplugin.workingpaper.version;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The grid data of a working paper kept in a version (serialized into the version row's rowmap);
 * read back in place of a live query when the version is viewed.
 */
public class WPVerDataSnapshotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> data;

    public WPVerDataSnapshotModel(Map<String, Object> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
