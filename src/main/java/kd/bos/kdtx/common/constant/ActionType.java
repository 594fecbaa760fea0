/*
 * Numbers the four kinds of step written to the transaction log, and maps a stored code back to
 * its constant.
 */
package kd.bos.kdtx.common.constant;

public enum ActionType {

    BEGIN(1, "BEGIN"), REGISTER(2, "REGISTER"), COMMIT(3, "COMMIT"), ROLLBACK(4, "ROLLBACK");

    private final int code;

    private final String name;

    ActionType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear search over the four constants; a code outside 1 to 4 throws IllegalArgumentException
     * instead of returning null.
     */
    public static ActionType get(int code) {
        for (ActionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown action type " + code);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
