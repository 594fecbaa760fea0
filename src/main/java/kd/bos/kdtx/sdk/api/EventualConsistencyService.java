/*
 * Template for business steps run under eventual consistency: subclasses implement execute, and
 * doConfirm runs it inside a new transaction handle.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 业务执行模板类
 */
@SdkPublic
public abstract class EventualConsistencyService  {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;

    @SdkInternal
    public final DtxResponse doConfirm(Object param, Object lastReturn) throws Exception {
        try (final TXHandle txHandle = TX.requiresNew()) {
            try {
                return execute(param, lastReturn);
            } catch (Exception ex) {
                // Marking rollback before rethrowing keeps the transaction from committing when
                // the handle closes, while the caller still sees the failure.
                txHandle.markRollback();
                throw ex;
            }
        }
    }
}
