package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the inner-trade reconciliation: the codes a reconciliation run reports for an organisation it
 * had to leave out (the run's "controls").
 */
public final class CheckConstant {

    /** The organisation's all-in-one consolidation is submitted. */
    public static final Long CHECKCONTEXT_CONTROL_ALLINONESUBMIT = 1L;

    /** The organisation's entry period is not open. */
    public static final Long CHECKCONTEXT_CONTROL_ENTRYSTATUS = 2L;

    /** No reconciliation template applies to the organisation. */
    public static final Long CHECKCONTEXT_CONTROL_NOTEMPLATE = 3L;

    /** The organisation is not versioned in the quoted scenario. */
    public static final Long CHECKCONTEXT_CONTROL_SCENEVERSION = 4L;

    /** The organisation's data period is closed. */
    public static final Long CHECKCONTEXT_CONTROL_DATALOCK = 5L;

    /** The organisation's check period is closed. */
    public static final Long CHECKCONTEXT_CONTROL_CHECKLOCK = 6L;

    /** The fields of the user-defined dimensions a template or a check record carries. */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    /** The user-defined dimension fields of a template's elimination side (the check side's with "elim" before). */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(
            Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));

    private CheckConstant() {
    }
}
