/*
 * Adapts the easy workbench context to the standard WorkBenchContext. This lets existing
 * ReportWorkBenchUtil logic, such as deleting report records for a set of template ids, run
 * unchanged.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.pluginUtil;

import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.easyworkbench.context.EasyWorkBenchContext;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;

/**
 * 工作台工具类
 */
public class EasyWorkBenchUtil {

    /**
     * Converts the context first, then returns ReportWorkBenchUtil's OperationResult without
     * changing it.
     */
    public static OperationResult delReportRecord(Set<Long> templateIds, EasyWorkBenchContext context, IFormView view, WatchLogger log){
        return ReportWorkBenchUtil.delReportRecord(templateIds,transEasyWorkBench(context),view,log);
    }

    /**
     * Passes model, scenario, fy, period, real org and currency ids to the constructor in that
     * order, then copies the tabs. No other context state is carried over.
     */
    public static WorkBenchContext transEasyWorkBench(EasyWorkBenchContext context){
        WorkBenchContext workBenchContext = new WorkBenchContext(context.getModelId(),context.getScenarioId(),context.getFyId(),context.getPeriodId(),context.getRealOrgId(),context.getCurrencyId());
        workBenchContext.setTabs(context.getTabs());
        return workBenchContext;
    }
}
