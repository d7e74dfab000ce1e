package kd.fi.bcm.business.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.common.enums.DataSourceEnum;

/**
 * Which process and audit-trail members of a model may be written on a report, from the data
 * sources of the members: report entry ("1") members take input, table-adjustment ("2") audit
 * trails hold the consolidation working paper (CWP).
 */
public class EffectCombChecker {

    private static final String REPORT_ENTRY = "1";

    private static final String TABLE_ADJUSTMENT = DataSourceEnum.TABLEADJUSTMENT.getOIndex();

    private final Set<String> inputAtNums = new HashSet<>(16);

    private final Set<String> cwpAtNums = new HashSet<>(16);

    private final Set<String> inputBpNums = new HashSet<>(16);

    public EffectCombChecker(long modelId) {
        for (DynamicObject at : ReportContextProvider.getDataSourceAT(modelId)) {
            String ds = at.getString("datasource");
            if (ds == null) {
                continue;
            }
            if (ds.contains(REPORT_ENTRY)) {
                inputAtNums.add(at.getString("number"));
            }
            if (ds.contains(TABLE_ADJUSTMENT)) {
                cwpAtNums.add(at.getString("number"));
            }
        }
        for (DynamicObject bp : ReportContextProvider.getDataSourceBp(modelId)) {
            String ds = bp.getString("datasource");
            if (ds != null && ds.contains(REPORT_ENTRY)) {
                inputBpNums.add(bp.getString("number"));
            }
        }
    }

    /** True when the audit trail takes report input. */
    public boolean checkAtCanWrite(String atNum) {
        return inputAtNums.contains(atNum);
    }

    /** True when the process takes report input and the member is a leaf. */
    public boolean checkBpCanWrite(boolean isLeaf, String bpNum) {
        return isLeaf && inputBpNums.contains(bpNum);
    }

    /** The audit trails of the consolidation working paper. */
    public Set<String> getAtCWPNums() {
        return cwpAtNums;
    }

    /** True for the working-paper adjustment: process ERAdj on a working-paper audit trail. */
    public boolean checkCWP(String bpNum, String atNum) {
        return "ERAdj".equals(bpNum) && cwpAtNums.contains(atNum);
    }

    /** True for a working-paper audit trail under an input process, which the report app edits. */
    public boolean checkWPforRpt(String bpNum, String atNum) {
        return cwpAtNums.contains(atNum) && inputBpNums.contains(bpNum);
    }
}
