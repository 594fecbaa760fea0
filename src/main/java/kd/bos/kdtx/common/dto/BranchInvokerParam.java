/*
 * Bundles what a branch call receives: the branch's stored serialized parameter and the serialized
 * return of the branch confirmed before it. AbstractSession fills only those two byte fields and
 * passes the whole object as the single vararg to the dispatch service, so the serializer
 * attachment and the string fields stay null on that path.
 */
package kd.bos.kdtx.common.dto;

public class BranchInvokerParam {

    private String paramType;

    private String paramStr;

    private byte[] parasBytes;

    /**
     * Null for the first branch of a walk, and whenever no earlier branch of the same transaction
     * has been committed.
     */
    private byte[] lastReturn;

    private BranchInvokerAttachment attachment;

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParamStr() {
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public byte[] getLastReturn() {
        return lastReturn;
    }

    public void setLastReturn(byte[] lastReturn) {
        this.lastReturn = lastReturn;
    }

    public BranchInvokerAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(BranchInvokerAttachment attachment) {
        this.attachment = attachment;
    }
}
