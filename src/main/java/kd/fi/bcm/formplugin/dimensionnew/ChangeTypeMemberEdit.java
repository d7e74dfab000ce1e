package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The change type members of a model.
 */
public class ChangeTypeMemberEdit {

    private ChangeTypeMemberEdit() {
    }

    /**
     * The change type member that takes exchange differences (flagged isexchange), the first by
     * number; null when the model has none.
     */
    public static DynamicObject getChangetypeDoc(long modelId) {
        return QueryServiceHelper.queryOne("bcm_changetypemembertree", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("isexchange", "=", "1")});
    }
}
