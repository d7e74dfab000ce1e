package kd.fi.bcm.formplugin.excel.dto;

/**
 * When an org's business change takes effect, sent to the Excel add-in as the ordinal.
 */
public enum OrgBizChangeEffEnum {
    CurrentMonth, NextMonth, NextYear
}
