// Stand-in for the host platform API (kd.bos): an open transaction; a rollback restores the store.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private static TXHandle current;
    private final TXHandle outer = current;
    private final TXHandle joined;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(boolean join) {
        joined = join ? outer : null;
        snapshot = joined == null ? Store.snapshot() : null;
        current = this;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        current = outer;
        if (rollback) {
            // Undoes nested requiresNew work too, which a real new transaction keeps committed.
            Store.restore(snapshot);
        }
    }
}
