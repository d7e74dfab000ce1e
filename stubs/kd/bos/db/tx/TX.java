// Stand-in for the host platform's transactions (kd.bos): nested per thread; see TXHandle.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the open transaction, or begins one. */
    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = open.isEmpty() ? new TXHandle(standin.DataStore.get().snapshot(), null) : new TXHandle(null, open.peek());
        open.push(h);
        return h;
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle beginRequired() {
        return required();
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(standin.DataStore.get().snapshot(), null);
        OPEN.get().push(h);
        return h;
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    static void pop(TXHandle h) {
        OPEN.get().remove(h);
    }
}
