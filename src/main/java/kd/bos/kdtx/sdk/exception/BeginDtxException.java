/*
 * Thrown by AbstractSession.begin when the scene code matches no scene row; that throw passes a
 * null cause.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.KdtxException;
import kd.sdk.annotation.SdkPublic;

/**
 * 开启分布式事务失败
 */
@SdkPublic
public class BeginDtxException extends KdtxException {

    public BeginDtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
