package kd.fi.bcm.formplugin.invest.multi;

import kd.fi.bcm.formplugin.report.multi.AbstractTabManager;

/**
 * The tabs of a multi-tab paper page in their order, with the selected one.
 */
public class SheetTabManager extends AbstractTabManager<SheetTabInfo> {

    private static final long serialVersionUID = 1L;
}
