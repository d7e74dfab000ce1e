package kd.fi.bcm.formplugin.excel.dto.adjust;

/**
 * DTO of the Excel add-in API.
 */
public class AdjustOffsetModel {
}
