/*
 * Checks for cutting organisation members. A cut that the base checks allow and that names a view
 * is refused when the member's stored owning view is a different view.
 */
package kd.fi.bcm.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The organisation dimension's checks: an organisation is cut only in the view it belongs to.
 */
public class EntityAction extends DimemberBaseAction {

    /**
     * Only the six-argument constructor sets this field; otherwise it stays 0. checkCutOperation
     * reads its own parameter of the same name, not this field.
     */
    protected long schemeId;

    public EntityAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }

    public EntityAction(String id, String dimensionNumber, String entityId, String actionId, String modelId) {
        super(id, dimensionNumber, entityId, actionId, modelId);
    }

    public EntityAction(String id, String dimensionNumber, String entityId, String actionId, String modelId, long schemeId) {
        super(id, dimensionNumber, entityId, actionId, modelId);
        this.schemeId = schemeId;
    }

    @Override
    public String checkCutOperation(Long memberId, Long schemeId) {
        String message = super.checkCutOperation(memberId, schemeId);
        // A refusal from the base checks is returned unchanged, and a null or 0 view skips the
        // view check.
        if (!message.isEmpty() || schemeId == null || schemeId == 0L) {
            return message;
        }
        DynamicObject member = QueryServiceHelper.queryOne(entityId, "belongscheme",
                new QFilter[]{new QFilter("id", "=", memberId)});
        // A member that is not found, or has no owning view, counts as 0 and may be cut. For
        // example, owning view 7 in view 5 is refused, while owning view 5 in view 5 passes.
        long belongScheme = member == null ? 0L : member.getLong("belongscheme");
        if (belongScheme != 0L && belongScheme != schemeId) {
            return text("所选成员的所属视图非当前视图，不能剪切。", "EntityAction_0");
        }
        return "";
    }
}
