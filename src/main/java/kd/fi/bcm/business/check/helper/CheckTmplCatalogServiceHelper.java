package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * The catalogs of the reconciliation templates (bcm_checktmplcatalog).
 */
public final class CheckTmplCatalogServiceHelper {

    private CheckTmplCatalogServiceHelper() {
    }

    /**
     * Creates the model's catalog tree: the root (number "root", parent 0) under the given id (a new id when
     * it is not above 0) and below it one default catalog per kind of elimination.
     */
    public static void setDefaultRootNode(long modelId, long rootId) {
        long root = rootId > 0L ? rootId : DB.genGlobalLongId();
        List<DynamicObject> rows = new ArrayList<>(8);
        rows.add(catalog(modelId, root, 0L, ElimTypeEnum.ROOT, ElimTypeEnum.ROOT.getNumber()));
        for (ElimTypeEnum type : ElimTypeEnum.values()) {
            if (type != ElimTypeEnum.ROOT) {
                rows.add(catalog(modelId, DB.genGlobalLongId(), root, type,
                        ElimTypeEnum.ROOT.getNumber() + "!" + type.getNumber()));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static DynamicObject catalog(long modelId, long id, long parent, ElimTypeEnum type, String longNumber) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
        row.set("id", id);
        row.set("model", modelId);
        row.set("number", type.getNumber());
        row.set("name", type.getName());
        row.set("parent", parent);
        row.set("longnumber", longNumber);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", TimeServiceHelper.now());
        return row;
    }
}
