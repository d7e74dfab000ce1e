package kd.fi.bcm.common.regularreport.consts;

/**
 * Keys of the reporting-task parameter dialog (bcm_reporting_taskparam).
 */
public class TaskParamConst {

    /** The single-member F7 fields of the dialog: the year and the period picked for the run. */
    public static final java.util.List<String> f7keys = java.util.Arrays.asList("year", "period");
}
