// Stand-in for the host platform's transaction handle (kd.bos): a rolled-back transaction restores the data store.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(Object snapshot, TXHandle outer) {
        this.snapshot = snapshot;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    /** Ends the transaction; when marked for rollback, its changes are undone (a joined one marks the outer). */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (rollback) {
            if (snapshot != null) {
                standin.DataStore.get().restore(snapshot);
            } else if (outer != null) {
                outer.markRollback();
            }
        }
    }
}
