/*
 * EC kind of session: writes type code 1 and binds itself through DtxContext, where the test finds
 * it while a handle is open and no longer after it closes.
 */
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.AbstractSession;

/**
 * 最终一致性(EC)事务session：回滚时不调用分支，分支从未执行
 */
public class ECSession extends AbstractSession {

    @Override
    public DtxType getDtxType() {
        return DtxType.EC;
    }

    @Override
    protected void bindContext() {
        DtxContext.setDtxSession(this);
    }
}
