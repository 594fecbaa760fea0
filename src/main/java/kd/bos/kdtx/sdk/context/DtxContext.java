/*
 * Keeps per-thread request state for a compensating transaction: the current Session, an error
 * flag and an error message, held in one thread-local map under fixed keys. Setters write into the
 * calling thread's map and getters read it back, so values set on one thread are not seen by
 * others. remove() discards the whole map, after which the getters return null or false until
 * something is set again.
 */
package kd.bos.kdtx.sdk.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.sdk.session.Session;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * (补偿事务)当前处理请求的上下文
 */
@SdkPublic
public class DtxContext {

    /**
     * withInitial creates an empty map on first access in each thread, so get() never returns
     * null, even right after remove().
     */
    private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(() -> new HashMap<>());

    private static final String DTX_SESSION = "dtx_session";

    private static final String HAS_ERROR = "has_error";

    private static final String ERROR_MESSAGE = "error_message";

    public static Session getDtxSession() {
        return (Session)threadLocal.get().get(DTX_SESSION);
    }

    @ScriptDeprecated
    public static void setDtxSession(Session session) {
        threadLocal.get().put(DTX_SESSION, session);
    }

    public static boolean isError() {
        Object error = threadLocal.get().get(HAS_ERROR);
        // A missing entry reads as false, so isError is false on a fresh thread or after remove();
        // otherwise the stored Boolean from setError is unboxed.
        return error == null ? false : (boolean) error;
    }

    @ScriptDeprecated
    public static void setError(boolean error) {
        threadLocal.get().put(HAS_ERROR, error);
    }

    public static String getErrorMessage() {
        return (String) threadLocal.get().get(ERROR_MESSAGE);
    }

    @ScriptDeprecated
    public static void setErrorMessage(String errorMessage) {
        threadLocal.get().put(ERROR_MESSAGE, errorMessage);
    }

    @ScriptDeprecated
    public static void remove() {
        threadLocal.remove();
    }
}
