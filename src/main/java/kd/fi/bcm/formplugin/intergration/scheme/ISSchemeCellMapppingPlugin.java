package kd.fi.bcm.formplugin.intergration.scheme;

/**
 * The cell-mapping page of an integration scheme sheet (form bcm_iscellmapping): the keys it shares
 * with the pages that embed it. The sheet mapping it edits comes as custom parameter
 * SHEET_MAPPING_ID; whether its cells were changed and not saved is kept in page cache HASMODIFY as
 * TRUE_STR or FALSE_STR.
 */
public class ISSchemeCellMapppingPlugin {

    public static final String SHEET_MAPPING_ID = "sheetMappingId";

    public static final String HASMODIFY = "hasModify";

    public static final String TRUE_STR = "true";

    public static final String FALSE_STR = "false";
}
