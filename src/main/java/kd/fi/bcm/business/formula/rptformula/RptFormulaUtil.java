package kd.fi.bcm.business.formula.rptformula;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The report information formulas (lower-case names), which the server evaluates from the report
 * record (see RptFormulaContext) rather than the sheet on the page.
 */
public class RptFormulaUtil {

    private RptFormulaUtil() {
    }

    public static final List<String> rptformulas = Collections.unmodifiableList(Arrays.asList("rptdate", "rptinfo", "newrptinfo"));
}
