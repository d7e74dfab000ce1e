package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;
import java.util.Objects;

/**
 * The text last written on each "show once" line of a float block: the line index (rcIndex, -1
 * before the first value) and its value, with the node of the next nested line as child. A value
 * repeated on the same line inside the block is not added, so it is shown once.
 */
public class BlockFloatNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public int rcIndex;

    public String value;

    private BlockFloatNode child;

    public BlockFloatNode(int rcIndex, String value) {
        this.rcIndex = rcIndex;
        this.value = value;
    }

    /** Starts a new block at the line with the value; nested lines start over. */
    public void reSetNode(int rcIndex, String value) {
        this.rcIndex = rcIndex;
        this.value = value;
        this.child = null;
    }

    /**
     * Adds the value of a line to the block: false when the line already shows this value, true
     * when the value is new for the line (nested lines below it then start over).
     */
    public boolean addChildNode(int rcIndex, String value) {
        if (this.rcIndex == rcIndex) {
            if (Objects.equals(this.value, value)) {
                return false;
            }
            this.value = value;
            this.child = null;
            return true;
        }
        if (child == null) {
            child = new BlockFloatNode(rcIndex, value);
            return true;
        }
        return child.addChildNode(rcIndex, value);
    }
}
