/*
 * Classifies a process member and audit-trail member pair into one of four save scenarios, each
 * carrying a fixed index. getCombineEnum tests the rules in a fixed order and returns null when no
 * rule matches. StandingBookHelper.canSaveDimComb treats that null as a combination that may not
 * be saved.
 */
package kd.fi.bcm.formplugin.standingbook.enums;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * desc: 可以保存的维度组合
 */
public enum CanSaveCombineEnum {
    /**
     * 报表录入
     */
    reportInput(0),
    /**
     * 报表调整
     */
    reportAdj(1),
    /**
     * 合并单元-EJE调整
     */
    mergeUnitAdj(2),
    /**
     * 合并单元-CADJ调整
     */
    merge2ChildAdj(3);

    private int index;

    CanSaveCombineEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * 根据当前过程、审计轨迹来返回是属于哪种组合，不属于任何组合时返回null
     */
    public static CanSaveCombineEnum getCombineEnum(String modelNumber, String process, String audit) {
        // The audit member is looked up before any rule is tested, even though the reportInput
        // rule does not use it.
        IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.AUDITTRIAL.getNumber(), audit);
        // 审计轨迹为“ADJE!”下的明细成员
        boolean isAdjLeaf = auditNode.isLeaf() && auditNode.getLongNumber().contains("ADJE!");
        // 报表录入
        if (("IRpt".equals(process) || "EIRpt".equals(process)) && "EntityInput".equals(audit)) {
            // Report input needs the audit number to be exactly "EntityInput"; isAdjLeaf plays no
            // part here.
            return CanSaveCombineEnum.reportInput;
        }
        // 报表调整
        if ("RAdj".equals(process) || ("ERAdj".equals(process) && isAdjLeaf)) {
            return CanSaveCombineEnum.reportAdj;
        }
        // 合并单元-EJE调整
        if (("DADJ".equals(process) || "DEJE".equals(process)) && isAdjLeaf) {
            return CanSaveCombineEnum.mergeUnitAdj;
        }
        // 合并单元-CADJ调整
        if (("ADJ".equals(process) || "CADJ".equals(process) || "EJE".equals(process) || "CCADJ".equals(process)) && isAdjLeaf) {
            return CanSaveCombineEnum.merge2ChildAdj;
        }
        return null;
    }

}
