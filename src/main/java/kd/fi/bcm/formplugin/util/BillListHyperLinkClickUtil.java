/*
 * Helpers that read the focused row of a bill list from a hyperlink click event, either as a
 * queried record or as its primary key.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class BillListHyperLinkClickUtil
{
    /**
     * Casts the event source to BillList and queries that list's entity for the single row whose
     * id equals the focused row's key. Only the fields in selectFields are returned.
     */
    public static DynamicObject getDynamicObjectFromEvt(HyperLinkClickArgs args, String selectFields) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        list.getFocusRowPkId();
        QFilter filter = new QFilter("id", "=", list.getFocusRowPkId());

        DynamicObject tasks = QueryServiceHelper.queryOne(list.getEntityType().getName(), selectFields,
                new QFilter[]{filter});
        return tasks;
    }

    @SdkDeprecated
    public static Object getObjectPkIdFromEvt(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        return billList.getFocusRowPkId();
    }
}
