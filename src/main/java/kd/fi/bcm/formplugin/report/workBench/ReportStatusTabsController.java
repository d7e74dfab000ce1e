package kd.fi.bcm.formplugin.report.workBench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.statustab.CustomStatusTab;
import kd.fi.bcm.common.statustab.CustomStatusTabAp;
import kd.fi.bcm.common.statustab.FrontMethodEnum;
import kd.fi.bcm.common.statustab.ICustomStatusTabAp;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

/**
 * Feeds the status tab control of the classic report workbench with one status tab per report tab
 * (its template name and report status); a status tab's id is its report tab's key, so selecting a
 * status tab selects the report tab ("tabap").
 */
public class ReportStatusTabsController implements ICustomStatusTabAp {

    protected static final String REPORT_TAB = "tabap";

    private final ReportWorkBenchPlugin plugin;

    public ReportStatusTabsController(ReportWorkBenchPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
        ReportTabManager manager = plugin.getReportTabInfoManager();
        CustomStatusTabAp ap = new CustomStatusTabAp();
        ap.setCustomStatusTabs(initCustomStatusTabs(manager.getTabs()));
        ReportTabInfo current = manager.getCurrSelectReportTabInfo();
        if (current != null) {
            ap.setFocusTabId(current.getTabKey());
        }
        return MapInitHelper.ofMap(plugin.getTabControlKey(), ap);
    }

    private List<CustomStatusTab> initCustomStatusTabs(List<ReportTabInfo> infos) {
        List<CustomStatusTab> tabs = new ArrayList<>(16);
        ReportWorkBenchUtil.getReportTMapsFromTab(infos, ReportStatusEnum.getAllReportStatusEnum(), ReportWorkBenchUtil.INITCUSTOMSTATUSTABS, true)
                .forEach(row -> {
                    CustomStatusTab tab = new CustomStatusTab();
                    tab.setTabId(row.get("tabkey"));
                    tab.setTabName(row.get("template"));
                    tab.setTabStatusName(row.get("reportstatus"));
                    tab.setTabStatusBackColor(ReportStatusEnum.getColorByStatus(row.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
                    tab.setIconClass(ReportStatusEnum.getIconClassByStatus(row.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
                    tabs.add(tab);
                });
        return tabs;
    }

    @Override
    public IFormView getView() {
        return plugin.getView();
    }

    public void initStatusTabs() {
        Map<String, CustomStatusTabAp> tabsInfo = fillInitTabsInfo();
        tabsInfo.forEach((key, ap) -> {
            checkCustomStatusTabInfo(ap, ap.getFocusTabId());
            invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, key, tabsInfo, ap.getFocusTabId());
        });
    }

    public void updateStatusTabs(List<ReportTabInfo> tabInfos) {
        if (CollectionUtils.isNotEmpty(tabInfos)) {
            ReportTabInfo current = plugin.getReportTabInfoManager().getCurrSelectReportTabInfo();
            updateStatusTabs(plugin.getTabControlKey(), new HashSet<>(initCustomStatusTabs(tabInfos)), current == null ? null : current.getTabKey());
        }
    }

    public void updateCurrentReportStatus(ReportTabInfo tabInfo) {
        if (tabInfo == null) {
            return;
        }
        List<CustomStatusTab> tabs = initCustomStatusTabs(Collections.singletonList(tabInfo));
        if (!tabs.isEmpty()) {
            updateStatusTabs(plugin.getTabControlKey(), tabs.get(0), tabInfo.getTabKey());
        }
    }

    @Override
    public void updateCurReportReadStatus(String controlKey, String statusTabId) {
        if (curCustomInitialized(controlKey)) {
            CustomStatusTab tab = getCustomStatusTabItemInfo(controlKey, statusTabId);
            if (tab != null && StringUtils.isNotEmpty(tab.getTabName())) {
                updateStatusTabs(controlKey, tab, tab.getTabId());
            }
        }
    }

    @Override
    public void tabCustomEvent(CustomEventArgs e) {
        statusTabCustomEvent(e);
    }

    @Override
    public void cacheLastActiveTab(String tabKey) {
        plugin.getPageCache().put("LastActiveTab", tabKey);
    }

    @Override
    public String getCachedLastActiveTab() {
        return plugin.getPageCache().get("LastActiveTab");
    }

    @Override
    public void statusTabSelected(String controlKey, String statusTabId) {
        Tab reportTab = getView().getControl(REPORT_TAB);
        if (reportTab != null) {
            if (!StringUtils.equals(statusTabId, getCachedLastActiveTab())) {
                reportTab.selectTab(statusTabId);
            }
            reportTab.activeTab(statusTabId);
            updateCurReportReadStatus(controlKey, statusTabId);
        }
    }
}
