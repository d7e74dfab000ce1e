package kd.fi.bcm.business.adjust.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.formplugin.dimensionnew.ChangeTypeMemberEdit;

/**
 * Conversions of adjustment data rows (bcm_rptadjustdata).
 */
public class AdjustConvertUtil {

    private AdjustConvertUtil() {
    }

    /**
     * Numbers the rows' sequence (dseq) 1, 2, ...; when sort is set the rows are first put in the
     * order of the rule: by group number (groupnum) then sequence, or by sequence alone.
     */
    public static void resetSeq(List<DynamicObject> datas, Boolean sort, AdjustDataSortRuleEnum sortRule) {
        if (Boolean.TRUE.equals(sort)) {
            Comparator<DynamicObject> bySeq = Comparator.comparingInt(data -> data.getInt("dseq"));
            datas.sort(sortRule == AdjustDataSortRuleEnum.GROUPSEQ_SORT
                    ? Comparator.<DynamicObject, String>comparing(data -> data.getString("groupnum") == null ? "" : data.getString("groupnum")).thenComparing(bySeq)
                    : bySeq);
        }
        for (int i = 0; i < datas.size(); i++) {
            datas.get(i).set("dseq", i + 1);
        }
    }

    /**
     * Books the exchange differences of the entries: an entry whose default-currency debits and
     * credits differ gets a row balancing them on its first row's account, on the model's exchange
     * difference change type. Without such a change type nothing is booked and the result fails.
     */
    public static OperationResult calRateDiff(Long modelId, Long scenarioId, Long yearId, Long periodId,
            Set<Long> adjustIds) {
        OperationResult result = new OperationResult();
        result.setBillCount(adjustIds.size());
        DynamicObject changeType = ChangeTypeMemberEdit.getChangetypeDoc(modelId);
        if (changeType == null) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("变动类型维度没有用于生成汇率差的成员。", "AdjustConvertUtil_0", "fi-bcm-business"));
            return result;
        }
        for (Long adjustId : adjustIds) {
            DynamicObject[] rows = AbstractAdjustOperation.loadAdjustDatas(adjustId);
            BigDecimal[] sums = AbstractAdjustOperation.sumDebitCredit(adjustId);
            BigDecimal diff = sums[0].subtract(sums[1]);
            if (rows.length > 0 && diff.signum() != 0) {
                DynamicObject row = (DynamicObject) OrmUtils.clone(rows[0], false, true);
                row.set("debit", diff.signum() < 0 ? diff.negate() : BigDecimal.ZERO);
                row.set("credit", diff.signum() > 0 ? diff : BigDecimal.ZERO);
                row.set("changetype", changeType.getLong("id"));
                row.set("dseq", rows.length + 1);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
            result.addSuccessPkId(adjustId);
        }
        result.setSuccess(true);
        return result;
    }

    /** A group number "G" with the number in at least width digits (zeros in front), e.g. (7, 3) gives "G007". */
    public static String createNewGroupNum(int groupNum, int width) {
        return "G" + String.format("%0" + Math.max(width, 1) + "d", groupNum);
    }
}
