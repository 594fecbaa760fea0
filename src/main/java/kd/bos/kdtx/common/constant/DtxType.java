/*
 * Type codes written with each transaction row, one per session subclass: 1 for EC, 2 for TCC.
 */
package kd.bos.kdtx.common.constant;

public enum DtxType {

    EC(1), TCC(2);

    private final int code;

    DtxType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
