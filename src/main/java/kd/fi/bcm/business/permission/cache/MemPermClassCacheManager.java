package kd.fi.bcm.business.permission.cache;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The permission classes of members in one model and what they give the current user.
 */
public class MemPermClassCacheManager {

    private final long modelId;

    private final String modelNumber;

    public MemPermClassCacheManager(long modelId) {
        this.modelId = modelId;
        this.modelNumber = MemberReader.findModelNumberById(modelId);
    }

    /**
     * What the member's permission class gives the current user; null when the member has no
     * class.
     */
    public PermEnum getMemPermClassType(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        String entityName = MemberReader.getEntityNumberByDim(modelNumber, dimNumber);
        DynamicObject link = PermClassEntityHelper.getPermissionClass(entityName, modelId, node.getId());
        if (link == null) {
            return null;
        }
        String perm = PermClassEntityHelper.getPermission(entityName, modelId, node.getId(), RequestContext.get().getCurrUserId());
        for (PermEnum e : PermEnum.values()) {
            if (String.valueOf(e.getValue()).equals(perm)) {
                return e;
            }
        }
        return null;
    }
}
