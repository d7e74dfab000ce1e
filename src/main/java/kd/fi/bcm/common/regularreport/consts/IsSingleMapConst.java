package kd.fi.bcm.common.regularreport.consts;

/**
 * Fields of an organisation mapping of a regulatory scheme (bcm_issinglemap): the organisation on
 * the submission side, its report type and data, and the mapped member.
 */
public class IsSingleMapConst {

    public static final String FIELDS = "id,schemeid,srcmembname,srcmembnumber,srcreporttype,reportdatatype,targmembid";
}
