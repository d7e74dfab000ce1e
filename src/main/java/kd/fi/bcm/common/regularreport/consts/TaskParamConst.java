package kd.fi.bcm.common.regularreport.consts;

import java.util.Arrays;
import java.util.List;

/**
 * Keys of the reporting-task parameter dialog (bcm_reporting_taskparam).
 */
public class TaskParamConst {

    /** The single-member F7 fields of the dialog: the year and the period picked for the run. */
    public static final List<String> f7keys = Arrays.asList("year", "period");
}
