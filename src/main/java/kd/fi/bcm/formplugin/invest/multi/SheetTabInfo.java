package kd.fi.bcm.formplugin.invest.multi;

import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * One tab of a multi-tab investment elimination paper page: the paper (report id) and the paper
 * template it shows, with what a report tab holds (page-view members, list record info); it is
 * loaded as its sheet model type says.
 */
public class SheetTabInfo extends ReportTabInfo {

    private static final long serialVersionUID = 1L;

    private SheetModelTypeEnum sheetModelType = SheetModelTypeEnum.REPORT;

    public SheetTabInfo(String tabKey, String tabName, Object reportId, Object templateId,
            SheetModelTypeEnum sheetModelType) {
        super(tabKey, tabName, reportId, templateId);
        this.sheetModelType = sheetModelType;
    }

    public SheetModelTypeEnum getSheetModelType() {
        return sheetModelType;
    }
}
