// Stand-in for the platform's transaction handle: closing the handle that started the transaction ends it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TXContext context;

    private final boolean starter;

    TXHandle(TXContext context, boolean starter) {
        this.context = context;
        this.starter = starter;
    }

    public void markRollback() {
        context.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (starter) {
            context.end();
        }
    }
}
