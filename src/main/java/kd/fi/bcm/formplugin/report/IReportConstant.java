/*
 * Shared string keys for the report page's controls, paging labels, filter entries and refresh
 * actions. Any implementing class inherits them together with the page-cache proxy contract.
 */
package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;

public interface IReportConstant extends ISupportPageCacheProxy {

    String CURRENTAREA = "currentArea";
    String RESULTPAGEMANAGER = "resultPageManager";
    String AREALABEL = "arealabel";
    String TOTALRECORDS = "totalrecords";
    String PAGECOUNTLABEL = "pagecountlabel";
    String CURRENTPAGE = "currentpage";
    String FIRST = "first_v";
    String BEFORE = "before_v";
    String NEXT = "next_v";
    String LAST = "last_v";
    String PAGESIZE = "pagesize";
    String NOTFILTER = "notfilter";
    /**
     * ALTFILTER holds the key "selected", which differs from its constant name.
     */
    String ALTFILTER = "selected";
    String DATAAREA = "dataarea";
    String FILTERSPLITPANELAP = "filtersplitpanelap";
    String BTN_QUERY = "btn_query";
    String BTN_CANCELFILTER = "btn_cancelfilter";
    String DATAAREATYPE = "dataareatype";
    String FILTERDIM = "filterdim";
    String FILTERMEMBER = "filtermember";
    String FILTERENTRY = "filterentry";
    String DIM_DATA = "dim_data";
    String FILTER_DATA = "filter_data";
    String CLEAR = "clear";
    String CLEARENTRY = "clearentry";
    String NOTUSE_PAGE = "notuse_page";
    String BTN_CLICK_REFRESH = "btn_click_refresh";
    String EXECBIZRULE = "execBizRule";
    String AUTOCALCULATE = "autoCalculate";
    String REFRESHREPORT = "refreshReport";

}
