// Stand-in for the host platform's kd.bos API: a transaction; markRollback() puts the store back as it was when the handle opened.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = DataStore.snapshot();

    public void markRollback() {
        DataStore.restore(snapshot);
    }

    @Override
    public void close() {
    }
}
