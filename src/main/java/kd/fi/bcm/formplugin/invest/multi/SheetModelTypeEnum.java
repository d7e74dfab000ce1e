package kd.fi.bcm.formplugin.invest.multi;

/**
 * What a sheet tab is loaded from: REPORT reads the stored paper (bcm_invlimsheetentity) when it
 * has content; TEMPLATE builds from the paper template (bcm_papertemplate).
 */
public enum SheetModelTypeEnum {

    //模板
    TEMPLATE,
    //底稿
    REPORT;
}
