/*
 * Codes stored in a branch row's status column; AbstractSession calls only rows at 0 and reads the
 * return of rows at 1.
 */
package kd.bos.kdtx.common.constant;

public enum BranchStatus {

    REGISTERED(0), COMMITTED(1), ROLLBACKED(2), DISCARD(3);

    private final int code;

    BranchStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
