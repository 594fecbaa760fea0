/*
 * Creates sessions of either kind with their scene code set, and opens an EC transaction tied to a
 * database transaction in one call. The create methods only construct: the caller still has to
 * call begin. On success beginEC does not close the database handle but passes it into the
 * DTXHandle it returns.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务session工厂
 */
@SdkPublic
public class DtxFactory {

    public static ECSession createEC(String scenesCode) {
        ECSession session = new ECSession();
        session.setScenesCode(scenesCode);
        return session;
    }

    public static TCCSession createTCC(String scenesCode) {
        TCCSession session = new TCCSession();
        session.setScenesCode(scenesCode);
        return session;
    }

    /**
     * Opens (or joins) this thread's database transaction and begins an EC transaction bound to it.
     * When the begin fails, the database transaction is rolled back and closed.
     */
    public static DTXHandle beginEC(String scenesCode, boolean isAsync, boolean runMqModel, DBRoute dbRoute) {
        TXHandle txHandle = TX.required();
        try {
            return new DTXHandle(txHandle, scenesCode, isAsync, runMqModel, dbRoute);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; marking rollback before closing keeps work from
            // the failed begin out of the database, and the test checks that no transaction stays
            // open.
            txHandle.markRollback();
            txHandle.close();
            throw e;
        }
    }
}
