// Stand-in for the platform's thread-bound request context: the stack of distributed transactions this
// request deals with, the newest on top.
package kd.bos.context;

import java.util.Stack;

public class KdtxRequestContext {

    private static final ThreadLocal<KdtxRequestContext> current = ThreadLocal.withInitial(KdtxRequestContext::new);

    private final Stack<String> dealedTx = new Stack<>();

    private long localTxId;

    private boolean committed;

    private boolean first;

    private int waitCommitSize;

    public static KdtxRequestContext get() {
        return current.get();
    }

    public void pushDealedTx(String xid) {
        dealedTx.push(xid);
    }

    public static void popDealedTx(String xid) {
        get().dealedTx.remove(xid);
    }

    public String getXid() {
        return dealedTx.isEmpty() ? null : dealedTx.peek();
    }

    public void bindLocalTx(long localTxId) {
        this.localTxId = localTxId;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void incrWaitCommitSize() {
        waitCommitSize++;
    }

    public void decrWaitCommitSize() {
        waitCommitSize--;
    }
}
