package kd.fi.bcm.formplugin.report.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;

/**
 * The selected cells of a report sorted into groups: cells of extended rows, unlocked formula
 * cells, other cells and cells whose formula is locked. A group nothing was added to is null.
 */
public class SelectCell {

    private List<Cell> extSelectCell;

    private List<Cell> selectCellWithFormulaWithoutLock;

    private List<Cell> selectOtherCell;

    private List<Cell> lockFormulaCell;

    public void addExtCell(Cell cell) {
        if (extSelectCell == null) {
            extSelectCell = new ArrayList<>(16);
        }
        extSelectCell.add(cell);
    }

    public void addCellWithFormulaWithoutLock(Cell cell) {
        if (selectCellWithFormulaWithoutLock == null) {
            selectCellWithFormulaWithoutLock = new ArrayList<>(16);
        }
        selectCellWithFormulaWithoutLock.add(cell);
    }

    public void addOtherCell(Cell cell) {
        if (selectOtherCell == null) {
            selectOtherCell = new ArrayList<>(16);
        }
        selectOtherCell.add(cell);
    }

    public void addLockFormulaCell(Cell cell) {
        if (lockFormulaCell == null) {
            lockFormulaCell = new ArrayList<>(16);
        }
        lockFormulaCell.add(cell);
    }

    public List<Cell> getExtSelectCell() {
        return extSelectCell;
    }

    public List<Cell> getSelectCellWithFormulaWithoutLock() {
        return selectCellWithFormulaWithoutLock;
    }

    public List<Cell> getSelectOtherCell() {
        return selectOtherCell;
    }

    public List<Cell> getLockFormulaCell() {
        return lockFormulaCell;
    }
}
