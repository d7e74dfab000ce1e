package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API.
 */
public class DimMetaField {
}
