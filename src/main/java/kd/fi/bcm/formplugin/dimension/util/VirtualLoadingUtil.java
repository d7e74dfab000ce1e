package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * Trees loaded a level at a time: the view remembers (page cache "expendIds") which nodes the user has
 * expanded, so that a reload can open them again.
 */
public class VirtualLoadingUtil {

    public static final String EXPEND_IDS = "expendIds";

    private VirtualLoadingUtil() {
    }

    /** Adds the node to the expanded nodes of the view. */
    @SuppressWarnings("unchecked")
    public static void cacheExpendIds(IFormView view, long nodeId) {
        String cached = view.getPageCache().get(EXPEND_IDS);
        List<Long> ids = cached == null ? new ArrayList<>() : new ArrayList<>(SerializationUtils.fromJsonString(cached, List.class));
        List<Long> result = new ArrayList<>(ids.size() + 1);
        ids.forEach(id -> result.add(Long.valueOf(String.valueOf(id))));
        if (!result.contains(nodeId)) {
            result.add(nodeId);
        }
        view.getPageCache().put(EXPEND_IDS, SerializationUtils.toJsonString(result));
    }
}
