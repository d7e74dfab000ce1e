package kd.fi.bcm.business.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The app's subscriptions to the host's base-data change events (evt_subscription rows numbered "bcm..."), which
 * feed the base-data to dimension sync of the mapping sets (bcm_bdmapping).
 */
public class EventSubscriptionServiceHelper {

    private static final String SUBSCRIPTION = "evt_subscription";

    private EventSubscriptionServiceHelper() {
    }

    /**
     * Switches the app's event subscriptions: with enableWhenMapped they are enabled while some mapping set is
     * enabled (status "1") and disabled when none is; without it they are disabled.
     */
    public static void setEventEnableAndDisEnableStatus(boolean enableWhenMapped) {
        boolean enable = enableWhenMapped
                && QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{new QFilter("status", "=", "1")});
        DynamicObject[] subscriptions = BusinessDataServiceHelper.load(SUBSCRIPTION, "id,number,status",
                new QFilter[]{new QFilter("number", "like", "bcm%")});
        for (DynamicObject subscription : subscriptions) {
            subscription.set("status", enable ? "1" : "0");
        }
        SaveServiceHelper.save(subscriptions);
    }
}
