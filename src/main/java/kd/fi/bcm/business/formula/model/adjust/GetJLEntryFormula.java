package kd.fi.bcm.business.formula.model.adjust;

import kd.fi.bcm.business.formula.model.VFormula;

/**
 * The GETJLENTRY formula; its dimension items are written as V(...) parameters are
 * ("dimShortNumber.member").
 */
public class GetJLEntryFormula extends VFormula {

    private GetJLEntryFormula() {
    }
}
