/*
 * Builds and refreshes the custom status-tab control "customcontrolap" from the plugin's
 * ReportTabManager and keeps it in step with the report tab container "tabap". Each path turns
 * ReportTabInfo lists into CustomStatusTab items through initCustomStatusTabs. Those items are
 * then passed to the ICustomStatusTabAp update, reload or front-method calls, with the current
 * tab's key as the focus. The key of the last active tab is kept in the plugin's page cache under
 * "LastActiveTab". statusTabSelected uses it to avoid re-selecting a tab that is already active.
 * initStatusTabs does the first render; the update and reload methods apply later changes.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.statustab.CustomEventEnum;
import kd.fi.bcm.common.statustab.CustomStatusTab;
import kd.fi.bcm.common.statustab.CustomStatusTabAp;
import kd.fi.bcm.common.statustab.FrontMethodEnum;
import kd.fi.bcm.common.statustab.ICustomStatusTabAp;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EasyReportStatusTabsController implements ICustomStatusTabAp {

  protected static final String REPORT_TAB = "tabap";

  public static final String CUSTOMCONTROLAP = "customcontrolap";

  private SwitchUnRefreshReportPlugin plugin;

  public EasyReportStatusTabsController(SwitchUnRefreshReportPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public Map<String, CustomStatusTabAp> fillInitTabsInfo() {
    // The result is a one-entry map keyed by the status-tab control key, which initStatusTabs
    // loops over.
    return MapInitHelper.ofMap(getStatusTabControlKey(),
        initCustomStatusTabAp(plugin.getReportTabInfoManager()));
  }

  private CustomStatusTabAp initCustomStatusTabAp(ReportTabManager tabManager) {
    CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();
    customStatusTabAp.setCustomStatusTabs(initCustomStatusTabs(tabManager.getTabs()));
    ReportTabInfo tabInfo = tabManager.getCurrSelectReportTabInfo();
    // With no current tab, no focus tab id is set.
    if (tabInfo != null) {
      customStatusTabAp.setFocusTabId(tabInfo.getTabKey());
    }

    return customStatusTabAp;
  }

  private List<CustomStatusTab> initCustomStatusTabs(List<ReportTabInfo> infos) {
    List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);
    // Each map that ReportWorkBenchUtil returns becomes one status tab. The status colour and icon
    // both come from the same CUSTOMSTATUS code.
    ReportWorkBenchUtil
        .getReportTMapsFromTab(infos, ReportStatusEnum.getAllReportStatusEnum(),
            ReportWorkBenchUtil.INITCUSTOMSTATUSTABS, true)
        .forEach(
            k -> {
              CustomStatusTab customStatusTab = new CustomStatusTab();

              // The status tab id is the report tab key, which is why statusTabSelected can pass
              // it straight to the tabap control.
              String tabId = k.get("tabkey");
              String tabName = k.get("template");

              customStatusTab.setTabId(tabId);
              customStatusTab.setTabName(tabName);
              customStatusTab.setTabStatusName(k.get("reportstatus"));
              customStatusTab.setTabStatusBackColor(
                  ReportStatusEnum.getColorByStatus(k.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
              customStatusTab.setIconClass(
                  ReportStatusEnum.getIconClassByStatus(k.get(ReportWorkBenchUtil.CUSTOMSTATUS)));
              customStatusTabs.add(customStatusTab);
            });
    return customStatusTabs;
  }

  private String getStatusTabControlKey() {
    return CUSTOMCONTROLAP;
  }

  @Override
  public IFormView getView() {
    return plugin.getView();
  }

  public void initStatusTabs() {
    Map<String, CustomStatusTabAp> initTabsInfo = fillInitTabsInfo();
    initTabsInfo.forEach((k, v) -> {
      // The tab info is checked before the front-end init method is invoked with the same focus
      // id.
      checkCustomStatusTabInfo(v, v.getFocusTabId());
      invokeFrontMethod(FrontMethodEnum.INIT_STATUS_TABS, k, initTabsInfo, v.getFocusTabId());
    });
  }

  public void updateStatusTabs(List<ReportTabInfo> tabInfos) {
    if (CollectionUtils.isNotEmpty(tabInfos)) {
      ReportTabInfo tabInfo = plugin.getReportTabInfoManager().getCurrSelectReportTabInfo();
      // If no tab is current, the update runs with a null selection. An empty or null list skips
      // the update entirely.
      String select = tabInfo != null ? tabInfo.getTabKey() : null;
      updateStatusTabs(getStatusTabControlKey(),
          new HashSet<>(initCustomStatusTabs(tabInfos)), select);
    }
  }

  /**
   * 更新当前页签的状态
   */
  public void updateReportTabStatus() {
    ReportTabManager manager = plugin.getReportTabInfoManager();
    List<CustomStatusTab> customStatusTabs = initCustomStatusTabs(manager.getTabs());
    // This requires a current tab whenever the tab list is non-empty, because its key is read
    // without a null check. statusTabReLoad has the same requirement.
    if (CollectionUtils.isNotEmpty(customStatusTabs)) {
      updateStatusTabs(getStatusTabControlKey(), new HashSet<>(customStatusTabs),
          manager.getCurrSelectReportTabInfo().getTabKey());
    }
  }

  @Override
  public void updateCurReportReadStatus(String controlKey, String statusTabId) {
    // Nothing happens until the control is initialized, and a tab with an empty name is not
    // re-sent.
    if (curCustomInitialized(controlKey)) {
      CustomStatusTab customStatusTab = getCustomStatusTabItemInfo(controlKey, statusTabId);
      if (customStatusTab != null && StringUtils.isNotEmpty(customStatusTab.getTabName())) {
        updateStatusTabs(controlKey, customStatusTab, customStatusTab.getTabId());
      }
    }
  }

  public void statusTabReLoad(ReportTabManager manager) {
    List<CustomStatusTab> customStatusTabs = initCustomStatusTabs(manager.getTabs());
    if (CollectionUtils.isNotEmpty(customStatusTabs)) {
      statusTabReLoad(getStatusTabControlKey(), customStatusTabs,
          manager.getCurrSelectReportTabInfo().getTabKey());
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
    Tab reporttab = (Tab) getView().getControl(REPORT_TAB);
    if (reporttab != null) {
      // For example, clicking t2 while the cache holds t1 both selects and activates t2. Clicking
      // t1 again only activates it. The read status is refreshed in either case.
      if (!StringUtils.equals(statusTabId, getCachedLastActiveTab())) {
        reporttab.selectTab(statusTabId);
      }
      reporttab.activeTab(statusTabId);
      updateCurReportReadStatus(controlKey, statusTabId);
    }
  }

  public void afterDelStatusTabs(String controlKey) {
    String selStatusTabId = getCurSelStatusTabId(controlKey);
    if (StringUtils.isNotEmpty(selStatusTabId)) {
      // After a deletion, the selection still shown is re-dispatched through the plugin's
      // customEvent, so it goes down the same path as a user click.
      plugin.customEvent(
          new CustomEventArgs(getView().getControl(REPORT_TAB), controlKey,
              CustomEventEnum.STATUS_TAB_SELECTED.getMethodName(), selStatusTabId));
    }
  }

  /**
   * 更新当前tab状态信息
   */
  public void updateCurrentReportStatus(ReportTabInfo tabInfo) {
    if (tabInfo == null) {
      return;
    }
    // Only this one tab's item is rebuilt and sent, and it is focused by its own key.
    List<CustomStatusTab> statusTabList = initCustomStatusTabs(Collections.singletonList(tabInfo));
    if (CollectionUtils.isEmpty(statusTabList)) {
      return;
    }
    updateStatusTabs(getStatusTabControlKey(), statusTabList.get(0), tabInfo.getTabKey());
  }
}
