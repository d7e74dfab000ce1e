package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.EventBus;

/**
 * The event bus of the dimension import running on this thread: the import registers its
 * subscribers when it starts and posts a finish event for each member.
 */
public class ImportEventHelper {

    private static final ThreadLocal<EventBus> BUS = new ThreadLocal<>();

    private ImportEventHelper() {
    }

    /** Starts a new bus for the import on this thread with the subscribers. */
    public static void start(Object... subscribers) {
        EventBus bus = new EventBus("dimension_import");
        for (Object subscriber : subscribers) {
            bus.register(subscriber);
        }
        BUS.set(bus);
    }

    public static void sendFinishEvent(ImportFinishEvent event) {
        post(event);
    }

    public static void sendLogEvent(FailLogEvent event) {
        post(event);
    }

    private static void post(Object event) {
        EventBus bus = BUS.get();
        if (bus != null) {
            bus.post(event);
        }
    }

    public static void stop() {
        BUS.remove();
    }
}
