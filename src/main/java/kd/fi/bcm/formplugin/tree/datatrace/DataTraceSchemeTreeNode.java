package kd.fi.bcm.formplugin.tree.datatrace;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * A data trace scheme in the scheme tree of the worksheet data trace: its id, name, number and
 * whether it is the default scheme.
 */
public class DataTraceSchemeTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final boolean isDefault;

    public DataTraceSchemeTreeNode(String id, String name, String number, boolean isDefault) {
        super(id, name);
        this.number = number;
        this.isDefault = isDefault;
    }

    public String getNumber() {
        return number;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
