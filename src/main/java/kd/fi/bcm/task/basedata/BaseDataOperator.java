/*
 * Scheduled-task operator for base data import: check accepts every plan, and doOperation runs the
 * import for the plan's model id, then reports success with an empty message set.
 */
package kd.fi.bcm.task.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 基础数据导入处理器
 *
 */
public class BaseDataOperator extends AbstractScheduleOperator {

    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {

        new BaseDataImportHelper().importBaseData(planParam.getModelId());
        return Pair.onePair(true, new HashSet<>(10));
    }
}
