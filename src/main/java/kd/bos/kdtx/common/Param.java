/*
 * Wraps one branch's business parameter; AbstractSession.register serializes only the wrapped
 * object into the branch row.
 */
package kd.bos.kdtx.common;

import kd.sdk.annotation.SdkPublic;

/**
 * 分支事务业务参数
 */
@SdkPublic
public class Param {

    private Object bizParam;

    public Param(Object bizParam) {
        this.bizParam = bizParam;
    }

    public Object getBizParam() {
        return bizParam;
    }
}
