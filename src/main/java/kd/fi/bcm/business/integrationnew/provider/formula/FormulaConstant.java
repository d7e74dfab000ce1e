package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;

/**
 * Constants of formula data collection.
 */
public class FormulaConstant {

    private FormulaConstant() {
    }

    /**
     * The formulas that collection leaves alone and that have no guide: the report information
     * formulas, which the server evaluates from the report record.
     */
    public static final Set<String> IGNORFORMULAS = Collections.unmodifiableSet(new HashSet<>(RptFormulaUtil.rptformulas));
}
