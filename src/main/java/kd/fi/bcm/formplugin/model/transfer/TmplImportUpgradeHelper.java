/*
 * Runs the report-template upgrades on a freshly imported model, one after another, using only its
 * id. It handles template scenarios first and linked adjustment scenarios next. It then handles
 * check-template difference types and layouts, data and layout sort rules, and finally layout
 * balances.
 */
package kd.fi.bcm.formplugin.model.transfer;

import kd.fi.bcm.business.upgrade.CheckLayoutBalanceUpgradeService;
import kd.fi.bcm.business.upgrade.CheckTmplDataSortRuleUpgradeService;
import kd.fi.bcm.business.upgrade.CheckTmplDiffTypeUpgradeService;
import kd.fi.bcm.business.upgrade.LinkAdjustScenarioUpgradeService;
import kd.fi.bcm.business.upgrade.TemplateScenarioUpgradeService;

public class TmplImportUpgradeHelper {

	public static void upgradeAfterImportModel(long newModelId) {
		// 模板场景处理
		new TemplateScenarioUpgradeService().updateByModelId(newModelId);
		// step1 关联调整场景处理
		new LinkAdjustScenarioUpgradeService().updateByModelId(newModelId);
		// step2 校验模板差异类型及布局处理
		CheckTmplDiffTypeUpgradeService.updateCheckTmplDiffTypeAndLayout(newModelId);
		// step3 校验模板数据排序规则处理
		CheckTmplDataSortRuleUpgradeService.updateCheckTmplDataSortRule(newModelId);
		// step4 校验模板布局排序规则处理
		CheckTmplDataSortRuleUpgradeService.updateCheckTmplLayoutForRule(newModelId);
		// step5 校验布局余额处理
		CheckLayoutBalanceUpgradeService.updateCheckLayoutBalance(newModelId);
	}

}
