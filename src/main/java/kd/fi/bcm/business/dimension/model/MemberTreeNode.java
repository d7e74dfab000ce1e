package kd.fi.bcm.business.dimension.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A member of a dimension tree as read for a page: id, number, name, parent id and the extra
 * values the reader asked for.
 */
public class MemberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String number;

    private final String name;

    private final long parentId;

    private final Map<String, Object> data;

    public MemberTreeNode(long id, String number, String name, long parentId, Map<String, Object> data) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public long getParentId() {
        return parentId;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
