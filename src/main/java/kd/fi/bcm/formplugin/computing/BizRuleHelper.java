/*
 * Two static helpers for business-rule computing: one finds a model's merge-control records whose
 * calculatestatus is C, whose flowstatus is not C, and whose flow task is missing or has an action
 * other than APPR, and sets them to mergestatus B and calculatestatus F; the other tests a rule
 * logic's delete flag.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.lang3.ArrayUtils;

public class BizRuleHelper {

    /**
     * Throws so the utility class cannot be instantiated, including through reflection.
     */
    private BizRuleHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    	
    }

    /**
     * modelId is a string converted with LongUtil before filtering; returns without saving when
     * nothing matches.
     */
    public static void updateCalculateStatus(String modelId){
        QFilter qf = new QFilter("model",QCP.equals,LongUtil.toLong(modelId));
        qf.and("calculatestatus",QCP.equals,"C");
        qf.and("flowstatus","!=","C");
        qf.and(new QFilter("flowtask.id","is null",null).or("flowtask.action","!=", StageOpTypeEnum.APPR.getCode()));
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus","id,mergestatus,calculatestatus",qf.toArray(),"id asc");
        // 加载上一次因为中断的合并
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        // Splits the loaded records into batches of at most 1000, so each update call saves one
        // batch.
        BatchProcessHelper.batchConsume(Arrays.asList(mergeObjs), 1000, subRecords -> {

            for(DynamicObject mergeObj:subRecords){
                mergeObj.set("mergestatus","B");
                mergeObj.set("calculatestatus","F");
            }
            OperateOption op = OperateOption.create();
            // Passes updateModifyDate=false as an option variable to the update operation.
            op.setVariableValue("updateModifyDate","false");
            SaveServiceHelper.update(subRecords.toArray(subRecords.toArray(new DynamicObject[0])),op);
        });
    }
    
    /**
     * True only when the isdelete string equals the DELETE status of BizRuleLogicStatusEnum; any
     * other value gives false.
     */
    public static boolean isDelete(DynamicObject bizRuleLogic) {
        return BizRuleLogicStatusEnum.DELETE.getStatus().equals(bizRuleLogic.getString("isdelete"));
    }

}
