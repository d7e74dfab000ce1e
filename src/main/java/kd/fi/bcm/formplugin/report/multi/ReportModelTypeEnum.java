/*
 * Tab model kinds; only REPORT makes query4Cache read saved reports.
 */
package kd.fi.bcm.formplugin.report.multi;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum ReportModelTypeEnum {

    //模板
    TEMPLATE,
    //报表
    REPORT,
    REALTEMPLATE;
}
