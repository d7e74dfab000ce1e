package kd.fi.bcm.task.common;

import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 调度方案逻辑父类接口，主要是各调度项逻辑的抽象定义
 * 
 */
public interface ISchedulePlanOperator {

	/**
	 *  根据传入的调度任务类型进行调度属性动态校验
	 */
	boolean check(PlanParam planParam);

	/**
	 * 根据传入的调度任务类型进行调度动作执行
	 */
	public Pair<Boolean, Set<String>> doOperation(PlanParam planParam);

	/**
	 * 等待执行完毕，返回执行状态及执行描述
	 */
	public Pair<Boolean, String> waitComplete(Long logId);
	
}
