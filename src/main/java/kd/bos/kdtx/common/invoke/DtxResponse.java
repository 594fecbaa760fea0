/*
 * Mutable holder of one branch's returned data, typed as Object so any value can be passed on.
 */
package kd.bos.kdtx.common.invoke;

import kd.sdk.annotation.SdkPublic;

/**
 * 分支事务返回，传给下一个分支
 */
@SdkPublic
public class DtxResponse {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
