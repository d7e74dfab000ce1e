package kd.fi.bcm.business.dispatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * The schedule operator types (bcm_dispatchoperator) offered to plan steps.
 */
public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Type number and display name of each registered operator, in registry order.
     */
    public static List<Pair<String, LocaleString>> getCombItems() {
        List<Pair<String, LocaleString>> items = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dispatchoperator", "type,name", new QFilter[0], "type")) {
            items.add(Pair.onePair(row.getString("type"), new LocaleString(row.getString("name"))));
        }
        return items;
    }
}
