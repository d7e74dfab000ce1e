package kd.fi.bcm.spread.common.util;

import java.util.Map;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.HeadObject;

/**
 * Builds the dimension filter of each data cell before a data refresh.
 */
public class CellDimFilterUtil {

    /**
     * Gives every data cell of the first sheet the members its row and column headers set (the
     * row header first, the column header for the dimensions the row header leaves open) for the
     * dimensions the cell carries no member of, so the cell's own members pin the cube cell it reads.
     */
    public static void cellDimFilterBuild(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            addHeaderMembers(cell, sheet.getRowHeader().get(cell.getRow(), false));
            addHeaderMembers(cell, sheet.getColHeader().get(cell.getCol(), false));
        });
    }

    private static void addHeaderMembers(Cell cell, HeadObject head) {
        if (head == null) {
            return;
        }
        Map<String, String> own = cell.getMemberFromUserObjectDimNumbers();
        for (String dimNum : head.getAllMemberMap().keySet()) {
            String number = head.getMemberNum(dimNum);
            if (number == null || own.containsKey(dimNum)) {
                continue;
            }
            Dimension dimension = new Dimension(dimNum, dimNum, null);
            cell.addDim2UserObject(new DimMember(head.getMemberName(dimNum), number, null, dimension));
        }
    }
}
