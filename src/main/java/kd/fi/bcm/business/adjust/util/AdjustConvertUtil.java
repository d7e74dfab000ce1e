package kd.fi.bcm.business.adjust.util;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;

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
}
