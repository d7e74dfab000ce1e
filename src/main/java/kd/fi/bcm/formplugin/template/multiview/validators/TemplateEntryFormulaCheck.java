package kd.fi.bcm.formplugin.template.multiview.validators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Checks of what the user enters on a designed template sheet. A data area's first row holds the
 * column members and its first column the row members; the cells right of and below them are its
 * data cells, whose values come from the model.
 */
public class TemplateEntryFormulaCheck {

    private final TemplateModel template;

    private final SpreadManager sm;

    public TemplateEntryFormulaCheck(TemplateModel template, SpreadManager sm) {
        this.template = template;
        this.sm = sm;
    }

    public SpreadManager getSm() {
        return sm;
    }

    /**
     * Whether a value may be typed into the cell: not into a data cell of a data area (a header
     * cell or a cell outside the areas may take one).
     */
    public boolean singleCellValueCheck(Cell cell) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            RangeModel range = new RangeModel(ps.getAreaRange());
            if (range.isInArea(cell.getCol(), cell.getRow()) && cell.getRow() > range.getY_start()
                    && cell.getCol() > range.getX_start()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the formulas off the cells that can't keep one (the cells of extension data areas and
     * of sequence areas, where the designer refuses a formula) and gives the client commands that
     * clear them (row, col, no formula).
     */
    public List<Map<String, Object>> correctFormulaForSave() {
        List<Map<String, Object>> removed = new ArrayList<>(4);
        Sheet sheet = sm.getEffectiveSheet();
        sheet.iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            PositionInfo ps = sm.getInAreaPositionByRow(cell.getRow(), cell.getCol());
            if (ps != null && ps.getExtendInfo() != null
                    || TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), sm)) {
                cell.setFormula(null);
                removed.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), (Object) null));
            }
        });
        return removed;
    }

    /**
     * The members the cell of the area stands for: those of its row (the area's first column),
     * of its column (the area's first row) and its own, one per dimension (the cell's own first);
     * with {@code withFloatScopes} also the member scopes of the floats whose range holds it.
     */
    public Pair<List<DimMember>, List<DynaMembScopeInfo>> getCellDimMember(int row, int col, PositionInfo ps, boolean withFloatScopes) {
        Map<String, DimMember> members = new LinkedHashMap<>(8);
        List<DynaMembScopeInfo> scopes = new ArrayList<>(2);
        Sheet sheet = sm.getEffectiveSheet();
        addMembers(members, sheet.getCell(row, col, false));
        if (ps != null) {
            RangeModel range = new RangeModel(ps.getAreaRange());
            if (row != range.getY_start()) {
                addMembers(members, sheet.getCell(row, range.getX_start(), false));
            }
            if (col != range.getX_start()) {
                addMembers(members, sheet.getCell(range.getY_start(), col, false));
            }
            if (withFloatScopes) {
                for (BasePointInfo bp : ps.getBasePoints()) {
                    if (bp.getDynaRange() != null && new RangeModel(bp.getDynaRange()).isInArea(col, row)) {
                        for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                            scopes.addAll(line.getDynaMembScopes());
                        }
                    }
                }
            }
        }
        return Pair.onePair(new ArrayList<>(members.values()), scopes);
    }

    private static void addMembers(Map<String, DimMember> members, Cell cell) {
        if (cell == null || cell.getMemberFromUserObject() == null) {
            return;
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m instanceof DimMember && m.getDimension() != null) {
                members.putIfAbsent(m.getDimension().getNumber(), (DimMember) m);
            }
        }
    }
}
