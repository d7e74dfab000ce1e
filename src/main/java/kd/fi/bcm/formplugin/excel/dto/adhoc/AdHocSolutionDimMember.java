package kd.fi.bcm.formplugin.excel.dto.adhoc;

/**
 * DTO of the Excel add-in API.
 */
public class AdHocSolutionDimMember {
}
