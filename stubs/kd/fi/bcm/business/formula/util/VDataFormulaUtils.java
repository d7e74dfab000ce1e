// Stand-in for the door into the application's analysis fetch-formula engine (not in this tree), written from its
// callers: a cell's formula is the members of the page (context) and of the cell's fields; a floating line's formula
// also carries the members each floating field may take.
package kd.fi.bcm.business.formula.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.vo.VDataFormulaVo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CellField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RAnalyPosInfo;

public class VDataFormulaUtils {

    private VDataFormulaUtils() {
    }

    /** The cell's formula: the context members, overridden by the member of each field of the cell that has one. */
    public static VDataFormulaVo parseFormula(RAnalyPosInfo posInfo, CellField cellField, boolean isFix, Map<String, String> ctx,
            String cube) {
        VDataFormulaVo vo = new VDataFormulaVo(cube);
        vo.getMembers().putAll(ctx);
        for (AbstractField field : cellField.getAllFields()) {
            if (field.getMember() != null && (isFix || !field.isFloat())) {
                vo.getMembers().put(field.getNumber(), field.getMember().getNumber());
            }
        }
        return vo;
    }

    /** The formula over the floating fields' scopes: one line per combination of their members that holds data. */
    public static VDataFormulaVo transferMultiRow_Analy(VDataFormulaVo vo, Map<String, Set<String>> scopes) {
        scopes.forEach((dim, members) -> {
            vo.getMembers().remove(dim);
            vo.getFloatScopes().put(dim, new LinkedHashSet<>(members));
        });
        return vo;
    }
}
