package kd.fi.bcm.business.invest.sheet.formula.handler;

/**
 * Writes the parameters of V(...) formulas (see VFormula).
 */
public class VFormulaHandler {

    private VFormulaHandler() {
    }

    /** The parameter naming the member of the dimension (by its short number): "dim.member". */
    public static String packDimAndMemb(String dimShortNumber, String memberNumber) {
        return dimShortNumber + "." + memberNumber;
    }
}
