package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of the file settings of a regulatory scheme (bcm_isrpascheme) that its editor shows.
 */
public class IsRpaSchemeConst {

    public static final String FIELDS = "id,scheme,createinifile,mergeinifile,filetype";
}
