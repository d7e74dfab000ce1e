package kd.fi.bcm.business.tree.virtualload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps through the ids a tree search found, forward and back, going round at either end, and
 * remembers the id it stood on before the last step.
 */
public class SearchCursor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> items = new ArrayList<>(16);

    private int index = -1;

    private String prevNodeId;

    public void addSearchItem(String id) {
        items.add(id);
    }

    /** The next id; null when nothing was found. */
    public String next() {
        return move(1);
    }

    /** The previous id; null when nothing was found. */
    public String prev() {
        return move(-1);
    }

    public String getPrevNodeId() {
        return prevNodeId;
    }

    private String move(int step) {
        if (items.isEmpty()) {
            return null;
        }
        prevNodeId = index < 0 ? null : items.get(index);
        index = index < 0 && step < 0 ? items.size() - 1 : Math.floorMod(index + step, items.size());
        return items.get(index);
    }
}
