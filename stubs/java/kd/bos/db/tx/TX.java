// Stand-in for the platform's thread-bound transactions: a stack of transactions per thread.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXContext>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return inTX() ? new TXHandle(__getTXContext(), false) : requiresNew();
    }

    public static TXHandle requiresNew() {
        TXContext context = new TXContext();
        contexts.get().push(context);
        return new TXHandle(context, true);
    }

    public static boolean inTX() {
        return !contexts.get().isEmpty();
    }

    public static TXContext __getTXContext() {
        return contexts.get().peek();
    }

    public static void addCommitListener(CommitListener listener) {
        __getTXContext().listeners.add(listener);
    }
}
