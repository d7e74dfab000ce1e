/*
 * Provides two static entry points for quick ad hoc analysis on a multi-report spreadsheet. The
 * first registers a right-click submenu of eight analysis choices. The second turns the current
 * cell selection into an analysis solution and opens it in a new page. openAnalyticsPage collects
 * dimension members from the selection into three collections and swaps mapped year members in
 * place. It then builds a solution object, serializes it into the form's custom parameters and
 * shows the analysis form. Exceptions raised while collecting, building or showing are logged and
 * shown as a tip rather than propagated.
 */
package kd.fi.bcm.formplugin.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;

import org.apache.commons.collections.MapUtils;

/**
 * 即席分析逻辑类
 */
public class ReportAdHocAnalyticsHelper {

	/**
	 * Used only in the catch block of openAnalyticsPage.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportAdHocAnalyticsHelper.class);

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ReportAdHocAnalyticsHelper() {
	}

	/**
	 * 添加即席分析右键菜单
	 */
	public static void addContextSubMenuItem(AbstractMultiReportPlugin plugin, SpreadEasyInvoker invoker) {
		// Collects the submenu entries that are attached to the parent menu only when the checks
		// below pass.
		List<Map<String, Object>> subMenuItems = new ArrayList<>(16);
		// Returns without registering any menu when BlackListUtils reports the CMAna feature.
		if (BlackListUtils.hasFeatureInCm("CMAna")) {
			return;
		}

		// Entries are built only when the invoker has an order list; with a null order list
		// nothing is registered.
		if (invoker.getOrderlist() != null) {
			// Each entry's first argument is the command key raised on click, and every entry is
			// limited to the viewport area.
			SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentOrgYearPeriod",
					ResManager.loadKDString("本组织本年本期数", "AbstractMultiReportPlugin_285", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentYearByPeriod",
					ResManager.loadKDString("本组织本年各期数", "AbstractMultiReportPlugin_26", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentPeriodByYear",
					ResManager.loadKDString("本组织各年本期数", "AbstractMultiReportPlugin_27", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentOrgByYearPeriod",
					ResManager.loadKDString("本组织各年各期数", "AbstractMultiReportPlugin_220", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentYearByPeriod",
					ResManager.loadKDString("各组织本年各期数", "AbstractMultiReportPlugin_28", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentPeriodByYear",
					ResManager.loadKDString("各组织各年本期数", "AbstractMultiReportPlugin_29", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgYearPeriod",
					ResManager.loadKDString("各组织各年各期数", "AbstractMultiReportPlugin_221", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgCurrentYearCurrentPeriod",
					ResManager.loadKDString("各组织本年本期数", "AbstractMultiReportPlugin_224", "fi-bcm-formplugin"),
					new String[] { "viewport" }, subMenuItems);
			// The parent menu is attached only outside new-tab mode, so in that mode the eight
			// entries built above are discarded.
			if (!plugin.isNewTab()) {
				invoker.addContextMenuItemAndSubMenu("orgYPItems", ResManager
						.loadKDString("快捷即席分析", "AbstractMultiReportPlugin_225", "fi-bcm-formplugin"),
						new String[] { "viewport" }, subMenuItems);
			}
		}
	}

	/**
	 * 打开即席分析界面
	 */
	public static void openAnalyticsPage(AbstractMultiReportPlugin plugin, String type) {
		// The big-table flag is cached as a string, and a missing value counts as false; for
		// example, "true" shows the tip and stops before any permission check or data collection.
		String adjCellSize = (plugin.getPageCache().get("TableAdjCellSize"));
		boolean isBigData = adjCellSize != null ? Boolean.parseBoolean(adjCellSize) : false;
		if (isBigData) {
			plugin.getView().showTipNotification(
					ResManager.loadKDString("单元格数量超过限制进入大表模式，功能暂不支持。", "AbstractMultiReportPlugin_859", "fi-bcm-formplugin"));
			return;
		}
		// The menu permission check below sits outside the try block, so any exception it throws
		// reaches the caller instead of becoming a tip.
		long modelId = plugin.getModelId();
		// 检查是否有菜单权限
		QueryAnalysisPermHelper.checkMenuPerm(modelId, plugin.getBizAppId());
		// These three collections are filled in place by collectCellDimMember and passed on to
		// buildSolution; the linked map keeps dimensions in the order they were collected.
		Map<String, List<String>> selectDimMemberInfoMap = new LinkedHashMap<>(16);
		Map<String, String> commonMemberMap = new HashMap<>(16);
		Set<String> rowDims = new HashSet<>(16);
		try {
			// 构建(圈选的)选中维度成员信息
			AnalyticsSolutionHelper.collectCellDimMember(modelId, plugin.getCurrentReportCommonParam("number", true),
					plugin.getCurrentReportCommonParam("id", true), plugin.getSpreadModel(),
					plugin.getSpreadSelector(), selectDimMemberInfoMap, commonMemberMap, rowDims);
			// 处理年的年份类型成员的默认值
			Map<String, Pair<String, String>> specialYear = plugin.getSpecialYear();
			// Replaces year members with the first value of their mapped pair, in place. For
			// example, with Year [A, B] and B mapped to (X, Y), the list becomes [A, X]. This is
			// skipped when the mapping is empty, Year is absent or its list is null, and the list
			// must accept set.
			if (MapUtils.isNotEmpty(specialYear) && selectDimMemberInfoMap.containsKey("Year")) {
				List<String> years = selectDimMemberInfoMap.get("Year");
				if (years != null) {
					for (int i = 0; i < years.size(); i++) {
						String year = years.get(i);
						if (specialYear.containsKey(year)) {
							years.set(i, specialYear.get(year).p1);
						}
					}
				}
			}
			// 构建即席分析报告解决方案
			DynamicObject solution = AnalyticsSolutionHelper.buildSolution(modelId, plugin.getUserId(),
					selectDimMemberInfoMap, commonMemberMap, rowDims, type);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("model", modelId);
			long schemeId = plugin.getSchemeId();
			showParameter.setCustomParam("schemeId", schemeId);
			// The solution travels to the target form as serialized bytes, not as an object
			// reference.
			showParameter.setCustomParam("solutionSerial", plugin.toByteSerialized(solution));
			showParameter.setCustomParam("type", type);
			// Only these four organization-varying types ask the target form to open its first
			// organization.
			if ("ORG".equals(type) || "ORG_PERIOD".equals(type) || "ORG_YEAR".equals(type)
					|| "ORG_YEAR_PERIOD".equals(type)) {
				showParameter.setCustomParam("openFirstOrg", "open");
			}
			// 设置从报表打开
			showParameter.setCustomParam("open_from_report", true);
			showParameter.setFormId("bcm_analyticssolutiondata");
			XkMergeUtils.setMainNewTabPage(plugin.getView().getFormShowParameter().getAppId(), plugin.getView(),
					showParameter);
			plugin.getView().showForm(showParameter);
		} catch (Exception e) {
			// On any failure the analysis form is not shown, and the user sees only the exception
			// message.
			log.error(e);
			plugin.getView().showTipNotification(e.getMessage());
		}
	}

}
