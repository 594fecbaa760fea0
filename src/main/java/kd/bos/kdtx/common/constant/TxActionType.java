/*
 * The two ways a session completes; the name appears in failure log messages and in background
 * thread names.
 */
package kd.bos.kdtx.common.constant;

public enum TxActionType {

    COMMIT("commit"), ROLLBACK("rollback");

    private final String name;

    TxActionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
