/*
 * Result of DtxTxDispatchService.manuallyRetry: a success flag and a message, plain mutable fields
 * that start as false and null.
 */
package kd.bos.kdtx.common.response;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CompensateResponse {

    private boolean success;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
