/*
 * Loads the chosen members of the context's member entity and refuses at the first one that is a
 * dimension root or a preset member. Only the chosen ids are read, not their descendants.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * The basic check on the chosen members: a dimension's root and the members the system preset
 * (issysmember 1) cannot be deleted.
 */
public class BasicValidator extends AbstractDeleteMemberValidator {

    public BasicValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // The members are read in query order, and the first hit decides which of the two messages
        // is shown.
        for (DynamicObject member : QueryServiceHelper.query(ctx.getEntityId(), "id,issysmember,parent",
                new QFilter[]{new QFilter("id", "in", ctx.getSelectMemberIds())})) {
            // A parent id of 0 marks the root of a dimension.
            if (member.getLong("parent") == 0L) {
                return refuse("维度根成员不能删除。", "BasicValidator_1");
            }
            String sys = member.getString("issysmember");
            // issysmember is compared as text, so both "1" and "true" count as preset.
            if ("1".equals(sys) || "true".equals(sys)) {
                return refuse("系统预置成员不能删除。", "BasicValidator_2");
            }
        }
        return Optional.empty();
    }
}
