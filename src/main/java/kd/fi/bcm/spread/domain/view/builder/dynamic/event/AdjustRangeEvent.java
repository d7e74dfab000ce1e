package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import java.io.Serializable;

import kd.fi.bcm.common.util.RangeModel;

/**
 * A row or column insert or delete passed to the areas of a sheet so they move their ranges: the
 * index it happened at, the operation (0 rows, 1 columns) and the number of lines, positive for
 * an insert and negative for a delete.
 */
public class AdjustRangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int index;

    private final int operation;

    private final int size;

    private boolean check;

    private boolean undo;

    public AdjustRangeEvent(int index, int operation, int size) {
        this.index = index;
        this.operation = operation;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public int getOperation() {
        return operation;
    }

    public boolean isRow() {
        return operation == 0;
    }

    public int getSize() {
        return size;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /** Whether the lines were inserted after (below or right of) the index. */
    private boolean rev;

    public boolean isRev() {
        return rev;
    }

    public void setRev(boolean rev) {
        this.rev = rev;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /**
     * The range moved by the event: lines after the index shift; an index inside the range grows
     * or shrinks its end. A delete that removes every line of the range leaves it as it is.
     */
    public String adjust(String range) {
        if (range == null) {
            return null;
        }
        RangeModel rm = new RangeModel(range);
        int start = isRow() ? rm.getY_start() : rm.getX_start();
        int end = isRow() ? rm.getY_end() : rm.getX_end();
        int at = rev && size > 0 ? index + 1 : index;
        if (at < start) {
            if (size < 0 && at - size > start) {
                if (at - size > end) {
                    return range;
                }
                start = at;
            } else {
                start += size;
            }
            end += size;
        } else if (at <= end || (rev && index == end)) {
            if (size < 0 && end + size < start) {
                return range;
            }
            end += size;
        } else {
            return range;
        }
        RangeModel moved = isRow()
                ? new RangeModel(rm.getX_start(), rm.getX_end(), start, end)
                : new RangeModel(start, end, rm.getY_start(), rm.getY_end());
        return moved.getAreaRangeStr();
    }
}
