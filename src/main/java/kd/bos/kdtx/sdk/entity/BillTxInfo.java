/*
 * Mutable link between a distributed transaction id and one bill, identified by bill id and bill
 * type.
 */
package kd.bos.kdtx.sdk.entity;

/**
 * 分布式事务对应的单据
 */
public class BillTxInfo {

    private String xid;

    private String billId;

    private String billType;

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
