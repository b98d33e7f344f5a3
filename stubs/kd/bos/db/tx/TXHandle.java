// Stand-in for the platform's class: a transaction scope; the stand-in's database commits each statement.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
    }
}
