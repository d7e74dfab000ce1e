package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/**
 * Which members the dimensions of an adjustment take.
 */
public class AdjustDimRedirectHelper {

    private AdjustDimRedirectHelper() {
    }

    /**
     * The members the single-member F7 of the dimension offers: scenario, year, period and currency
     * take detail members, the merge node (Entity) a non-detail one, other dimensions any member.
     */
    public static SingleF7TypeEnum getSingeF7Type(String dimNumber) {
        switch (dimNumber) {
            case "Scenario":
            case "Year":
            case "Period":
            case "Currency":
                return SingleF7TypeEnum.LEAF;
            case "Entity":
                return SingleF7TypeEnum.NOLEAF;
            default:
                return SingleF7TypeEnum.COMMON;
        }
    }

    /**
     * Whether a parent member entered in the dimension stands for a detail member below it: so in the
     * dimensions whose F7 offers any member, but for the account and process, which take the member
     * entered.
     */
    public static boolean isSupportRedirct(String dimNumber) {
        return getSingeF7Type(dimNumber) == SingleF7TypeEnum.COMMON && !"Account".equals(dimNumber) && !"Process".equals(dimNumber);
    }

    public static boolean isNoSupportRedirct(String dimNumber) {
        return !isSupportRedirct(dimNumber);
    }

    /**
     * The detail member a member stands for: itself when a detail member, else its only detail member
     * below; not found when it has several.
     */
    public static IDNumberTreeNode getRedirectChild(IDNumberTreeNode member) {
        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode || member.isLeaf()) {
            return member == null ? IDNumberTreeNode.NotFoundTreeNode : member;
        }
        IDNumberTreeNode found = IDNumberTreeNode.NotFoundTreeNode;
        for (IDNumberTreeNode child : member.getAllChildren()) {
            if (child.isLeaf()) {
                if (found != IDNumberTreeNode.NotFoundTreeNode) {
                    return IDNumberTreeNode.NotFoundTreeNode;
                }
                found = child;
            }
        }
        return found;
    }

    /** The detail member the chosen member (a row of the member entity) stands for (see getRedirectChild). */
    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String memberEntity, DynamicObject member) {
        IDNumberTreeNode node = MemberReader.findMemberById(MemberReader.findModelNumberById(modelId), memberEntity, member.getLong("id"));
        return getRedirectChild(node);
    }
}
