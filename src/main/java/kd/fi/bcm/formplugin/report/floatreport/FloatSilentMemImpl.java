package kd.fi.bcm.formplugin.report.floatreport;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Members typed into floating cells without being picked: before a save each is looked up in the
 * model by its number and the cell keeps the member found (with its id).
 */
public class FloatSilentMemImpl {

    private FloatSilentMemImpl() {
    }

    /**
     * Gives the floating cells' members that have no id the id of the model's member with their
     * number; raises KDBizException naming the numbers the model does not have.
     */
    public static void checkAndSaveMember(long modelId, SpreadManager sm) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<String> missing = new LinkedHashSet<>(4);
        sm.getEffectiveSheet().iteratorCells(cell -> {
            if (!cell.isFloatMember()) {
                return;
            }
            for (IDimMember member : cell.getMemberFromUserObject()) {
                if (member.getId() != null && member.getId() != 0L) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, member.getDimension().getNumber(), member.getNumber());
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    missing.add(member.getNumber());
                } else if (member instanceof DimMember) {
                    ((DimMember) member).setId(node.getId());
                }
            }
        });
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("浮动成员%s不存在，请先维护成员。",
                    "FloatSilentMemImpl_0", "fi-bcm-formplugin"), String.join("、", missing)));
        }
    }
}
