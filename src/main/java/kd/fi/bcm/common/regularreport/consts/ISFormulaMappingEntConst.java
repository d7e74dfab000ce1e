package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of a check-formula mapping of a regulatory scheme (bcm_isformulamappingent): the template
 * and, per entry row, the check formula, its number on the submission side and its kind.
 */
public class ISFormulaMappingEntConst {

    public static final String FIELDS = "id,scheme,template,entryentity.check,entryentity.jiuqi,entryentity.jqchktype";
}
