/*
 * Single-method callback that appends report tabs from the given report postman, marked
 * SDK-deprecated.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.sdk.annotation.SdkDeprecated;

@FunctionalInterface
public interface IIncreaseReportTab {

    /**
     * 追加页签
     */
	@SdkDeprecated
    void increaseReportTab(AbstractReportPostman postman);
}
