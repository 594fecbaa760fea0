/*
 * Unchecked base exception for this framework, always built with a message and a cause, which may
 * be null.
 */
package kd.bos.kdtx.common.exception;

public class KdtxException extends RuntimeException {

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
