/*
 * Binds a TCC session to the current thread, as TCCSession.bindContext does during begin; remove
 * clears it so a reused thread does not carry it into later work.
 */
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

/**
 * (TCC事务)当前线程的session
 */
public class TCCContext {

    private static ThreadLocal<TCCSession> threadLocal = new ThreadLocal<>();

    public static void setTCCSession(TCCSession session) {
        threadLocal.set(session);
    }

    public static void remove() {
        threadLocal.remove();
    }
}
