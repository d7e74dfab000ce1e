package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * DTO of the Excel add-in API.
 */
public class PermissionClass {
}
