/*
 * Runs the follow-up upgrades for a model that has just been imported, given the new model's id.
 * The helpers for investment, dimensions, report templates and extended data run first. A fixed
 * sequence of upgrade services then runs one after another on the same model id, covering merge
 * and check status, dispatch parameters, adjustment owning org, dimension scheme, data-collect
 * groups, IC members, business-rule ids and multi-lock. EPBS parameters are upgraded only when
 * isOldParamModel is true.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.util.Collections;

import kd.fi.bcm.business.invest.InvUpgradeHelper;
import kd.fi.bcm.business.upgrade.BizRulelUniqueIdService;
import kd.fi.bcm.business.upgrade.ChkStatusUpgradeService;
import kd.fi.bcm.business.upgrade.DimSchemeUpgradeService;
import kd.fi.bcm.business.upgrade.DispatchParamUpgradeService;
import kd.fi.bcm.business.upgrade.ICVersionUpgradeService;
import kd.fi.bcm.business.upgrade.MergeStatusUpgradeService;
import kd.fi.bcm.business.upgrade.adjust.AdjustBelongOrgUpgradeService;
import kd.fi.bcm.business.upgrade.epbs.EpbsParamSetUpgradeService;
import kd.fi.bcm.business.upgrade.mutilock.MutiLockUpdateService;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

public class ImportAfterUpgradeHelper{

	public static void upgradeAfterImportModel(long newModelId, boolean isOldParamModel) {
		// 投资模块导入后的处理
		InvUpgradeHelper.upgradeAfterImportModel(newModelId);
		// 导入后的维度处理
		DimImportUpgradeHelper.upgradeAfterImportModel();
		// 导入后的报表处理
		TmplImportUpgradeHelper.upgradeAfterImportModel(newModelId);
		// 扩展数据处理
		IntrExtDataImportUpgradeHelper.upgradeAfterImportModel(newModelId);
		// step1 合并状态规则处理
		new MergeStatusUpgradeService().updateByModelId(newModelId);
		// step2 校验状态规则
		new ChkStatusUpgradeService().updateByModelId(newModelId);
		// step3 调度参数设置
		new DispatchParamUpgradeService().doUpdate(newModelId);
		// step4 调整单所属组织处理
		new AdjustBelongOrgUpgradeService().upgradeBelongOrgByModel(Collections.singletonList(newModelId));
		// step5 epbs参数设置
		if(isOldParamModel) {
			// Skipped entirely when the caller reports that the imported model does not use the
			// old parameter layout.
			new EpbsParamSetUpgradeService().upgrade(Collections.singletonList(newModelId));
		}

		// step7 维度方案处理
		new DimSchemeUpgradeService().doUpgrade(newModelId);
		// step8 导入后数据采集分组处理
		DataCollectServiceHelper.updateGroupAfterModelImport(newModelId);
		// step9 IC总计及IC根成员升级
		ICVersionUpgradeService.upgradeICTotalAndICRoot(newModelId);
		// step10 业务规则唯一标识处理
		new BizRulelUniqueIdService().updateByModelId(newModelId);
		// step11 多锁处理
		new MutiLockUpdateService().updateByModelId(Collections.singleton(newModelId));

	}

}
