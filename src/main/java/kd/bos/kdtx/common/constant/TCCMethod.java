/*
 * Names the try, confirm and cancel methods of a TCC branch together with how many parameters each
 * takes: one for doTry and doCancel, two for doConfirm.
 */
package kd.bos.kdtx.common.constant;

public enum TCCMethod {

    TRY("doTry", 1), CONFIRM("doConfirm", 2), CANCEL("doCancel", 1);

    private final String name;

    private final int methodParamCount;

    TCCMethod(String name, int methodParamCount) {
        this.name = name;
        this.methodParamCount = methodParamCount;
    }

    public String getName() {
        return name;
    }

    public int getMethodParamCount() {
        return methodParamCount;
    }
}
