package kd.fi.bcm.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Questions about the organisation (Entity) member tree and its views.
 */
public final class EntityTreeUtil {

    private EntityTreeUtil() {
    }

    /**
     * Whether the org member (a share) of the model was made in the view cslId (its cslscheme).
     */
    public static boolean isBelongCurSchemeOfShareMem(long modelId, long cslId, long memberId) {
        DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("id", "=", memberId)});
        return member != null && member.getLong("cslscheme") == cslId;
    }
}
