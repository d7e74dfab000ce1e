package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * The member permissions (bcm_memberperm) of the current user in one model, looked up by
 * dimension and member number.
 */
public class MembPermCacheManager {

    private final long modelId;

    private final String modelNumber;

    private final PermissionServiceImpl service;

    public MembPermCacheManager(long modelId) {
        this.modelId = modelId;
        this.modelNumber = MemberReader.findModelNumberById(modelId);
        this.service = (PermissionServiceImpl) PermissionServiceImpl.getInstance(modelId);
    }

    /**
     * The permission granted on the member; null when its dimension is not limited for the user
     * or nothing is granted on it.
     */
    public PermEnum getMemPermControlTypeAllowNull(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return service.getGrantedPerm(MemberReader.getDimensionIdByNum(modelId, dimNumber), node.getId());
    }

    /**
     * The permission of a member nothing is granted on: none in a dimension limited for the user,
     * read-write otherwise.
     */
    public PermEnum getMemDefaultPermType(String dimNumber, String memberNumber) {
        return service.isLimited(MemberReader.getDimensionIdByNum(modelId, dimNumber)) ? PermEnum.NOPERM : PermEnum.READWRITE;
    }
}
