// Stand-in for the platform's thread-bound response header: keeps the error code for the reply to the caller.
package kd.bos.response;

import kd.bos.exception.ErrorCode;

public class ResponseHeader {

    private static final ThreadLocal<ResponseHeader> current = ThreadLocal.withInitial(ResponseHeader::new);

    private ErrorCode errorCode;

    public static ResponseHeader get() {
        return current.get();
    }

    @Deprecated
    public void error(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
