/*
 * Mutable bean carrying the name of the serializer that goes along with a branch call's
 * parameters.
 */
package kd.bos.kdtx.common.dto;

public class BranchInvokerAttachment {

    private String serializer;

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }
}
