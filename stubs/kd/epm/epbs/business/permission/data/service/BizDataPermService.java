// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.permission.data.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;

public enum BizDataPermService {
    INSTANCE;

    /**
     * The records of the context's entity the current user may use: null (no restriction) for a
     * super user, else the records the user created (the creator field named by the custom
     * parameter "creator_id", default creator).
     */
    public Collection<Long> getBizRecords(BizTreeListPermContext context, Object option) {
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            return null;
        }
        String creator = "creator";
        if (context.getCustomParam() instanceof Map && ((Map<?, ?>) context.getCustomParam()).get("creator_id") != null) {
            creator = String.valueOf(((Map<?, ?>) context.getCustomParam()).get("creator_id"));
        }
        if (creator.endsWith("_id")) {
            creator = creator.substring(0, creator.length() - 3);
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(context.getEntity(), "id",
                new QFilter[] {new QFilter(creator, "=", userId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
