package kd.fi.bcm.business.upgrade;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * Process dimension structure in the cube.
 */
public class DimProcessEntity {

    private static final String PROCESS = "Process";

    private DimProcessEntity() {
    }

    /**
     * In a cube with multi-dimensional scope, the translated report process (ERpt) sums the
     * translated individual report (EIRpt) and the adjustments after translation (ERAdj).
     */
    public static void aggEIRptAndEAdj(String cube) {
        OlapServiceHelper.createAggFactor(cube, PROCESS, "ERpt", 1, "EIRpt");
        OlapServiceHelper.createAggFactor(cube, PROCESS, "ERpt", 1, "ERAdj");
    }
}
