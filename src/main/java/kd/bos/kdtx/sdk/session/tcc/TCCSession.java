/*
 * TCC kind of session: writes type code 2 and binds through TCCContext; AbstractSession checks for
 * this type before calling a branch on rollback.
 */
package kd.bos.kdtx.sdk.session.tcc;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.kdtx.sdk.session.AbstractSession;

/**
 * TCC事务session：回滚时调用各分支的cancel
 */
public class TCCSession extends AbstractSession {

    @Override
    public DtxType getDtxType() {
        return DtxType.TCC;
    }

    @Override
    protected void bindContext() {
        TCCContext.setTCCSession(this);
    }
}
