/*
 * Base behaviour shared by schedule-plan operators: check accepts a plan only when its model's
 * report type resolves to CM, waitComplete reports success at once with an empty message, and org
 * lookup goes to OperatorHelper. Subclasses still supply doOperation. getApplicationTypeEnum loads
 * every bcm_model row once per thread cache and reuses that map for later calls.
 */
package kd.fi.bcm.task.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 调度方案逻辑父类，主要是各调度项逻辑的抽象定义
 *
 */
public abstract class AbstractScheduleOperator implements ISchedulePlanOperator {

    @Override
    public boolean check(PlanParam planParam) {
        ApplicationTypeEnum typeEnum = getApplicationTypeEnum(planParam);
        return typeEnum == ApplicationTypeEnum.CM;
    }

    public static ApplicationTypeEnum getApplicationTypeEnum(PlanParam planParam){
        long modelId = planParam.getModelId();
        // 按线程缓存所有体系的报表类型，未找到时按CM处理
        Map<Long,String> map = (Map<Long,String>) ThreadCache.get("getAllModelReportType",() -> {
            Map<Long,String> tem = new HashMap<>(16);
            // A null filter loads all bcm_model rows, so one load covers every model id looked up
            // on this thread.
            Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_model","id,reporttype",null);
            for (DynamicObject dy : dys.values()) {
                tem.put(dy.getLong("id"),dy.getString("reporttype"));
            }
            return tem;
        });
        // A model id absent from the map resolves to CM, so check returns true for it.
        String index = map.getOrDefault(modelId, ApplicationTypeEnum.CM.index);
        return ApplicationTypeEnum.getEnumByIndex(index);
    }

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        return Pair.onePair(Boolean.TRUE,"");
    }

    public Object getOrgIdByApi(PlanParam planParam,Object orgInfo) {
        return OperatorHelper.getOrgIdByApi(planParam,orgInfo);
    }
}
