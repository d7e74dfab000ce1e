package kd.fi.bcm.formplugin.report;

/**
 * A page of report tabs that can bring one of its tabs to the front.
 */
public interface IActiveReportTab {

    /**
     * 激活页签
     */
    void activeReportTab(String tab);
}
