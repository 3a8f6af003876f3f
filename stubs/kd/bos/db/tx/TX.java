// Stand-in for the host platform API (kd.bos): transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle(false);
    }

    /** joins the open transaction (a rollback marks it), or opens one when none is open */
    public static TXHandle required() {
        return new TXHandle(true);
    }
}
