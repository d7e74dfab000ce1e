/*
 * Tags for the kind of data a message carries: GPT_RES or SYSTEM_RES.
 */
package kd.fi.bcm.formplugin.analysishelper.enums;

/**
 * description: message的数据类型
 */
public enum DataType {

    GPT_RES,
    SYSTEM_RES;
}
