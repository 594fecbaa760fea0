/*
 * Query parameter for DtxTxDispatchService.listTxLog, carrying only the transaction id to read.
 */
package kd.bos.kdtx.common.param;

public class ListTxLogParam {

    private String xid;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
