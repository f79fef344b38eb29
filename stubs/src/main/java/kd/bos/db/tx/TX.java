// Stand-in for the host platform's kd.bos API: opens transactions on the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String key) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
