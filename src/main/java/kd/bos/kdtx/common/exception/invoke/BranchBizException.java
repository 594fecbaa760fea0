/*
 * A KdtxException subtype adding nothing but its type, so callers can catch it apart from other
 * framework failures.
 */
package kd.bos.kdtx.common.exception.invoke;

import kd.bos.kdtx.common.exception.KdtxException;

public class BranchBizException extends KdtxException {

    public BranchBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
