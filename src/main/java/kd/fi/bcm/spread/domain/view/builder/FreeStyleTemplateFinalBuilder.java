package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Turns a designed (free style) template sheet into the report layout the report pages read: in
 * each data area of the template (extension and analysis areas aside), the members on the area's first column become the row headers of its rows, those
 * on its first row the column headers of its columns, and the data cells right of and below them
 * read the cube.
 */
public class FreeStyleTemplateFinalBuilder {

    private final SpreadManager sm;

    private final TemplateModel template;

    public FreeStyleTemplateFinalBuilder(SpreadManager sm, TemplateModel template) {
        this.sm = sm;
        this.template = template;
    }

    /**
     * With {@code buildHeaders} the row and column headers of the sheet are set from the areas'
     * header cells; with {@code markDataCells} the data cells whose row or column (or the cell
     * itself) carries members are marked as cube cells.
     */
    public void doBuildReport(boolean buildHeaders, boolean markDataCells) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<String> rowDims = new ArrayList<>(4);
        List<String> colDims = new ArrayList<>(4);
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            PositionInfo ps = sm.getAreaManager().findPositionInfo(area.getStartPosition(), area.getAreaRange());
            if (ps != null && (ps.getExtendInfo() != null || ps.getAnalyPosInfo() != null)) {
                continue;
            }
            RangeModel range = new RangeModel(area.getAreaRange());
            for (int r = range.getY_start() + 1; r <= range.getY_end(); r++) {
                Cell head = sheet.getCell(r, range.getX_start(), false);
                boolean rowHasMembers = hasMembers(head);
                if (buildHeaders && rowHasMembers) {
                    fillHead(sheet.getRowHeader(), r, head, rowDims);
                }
                for (int c = range.getX_start() + 1; c <= range.getX_end(); c++) {
                    Cell colHead = sheet.getCell(range.getY_start(), c, false);
                    if (buildHeaders && r == range.getY_start() + 1 && hasMembers(colHead)) {
                        fillHead(sheet.getColHeader(), c, colHead, colDims);
                    }
                    if (markDataCells) {
                        Cell cell = sheet.getCell(r, c, false);
                        if (rowHasMembers || hasMembers(colHead) || hasMembers(cell)) {
                            sheet.getCell(r, c, true).setMdDataDomain(true);
                        }
                    }
                }
            }
        }
        if (buildHeaders) {
            sheet.getRowHeader().setDimNums(rowDims);
            sheet.getColHeader().setDimNums(colDims);
        }
    }

    private static boolean hasMembers(Cell cell) {
        return cell != null && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty();
    }

    private static void fillHead(Header header, int index, Cell cell, List<String> dims) {
        HeadObject head = header.get(index, true);
        head.setIndex(index);
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m == null || m.getDimension() == null) {
                continue;
            }
            String dimNum = m.getDimension().getNumber();
            Map<String, Object> member = new HashMap<>(4);
            member.put("id", m.getId());
            member.put("number", m.getNumber());
            member.put("memName", m.getName());
            head.addMember(dimNum, member);
            if (!dims.contains(dimNum)) {
                dims.add(dimNum);
            }
        }
    }
}
