/*
 * Mutable bean describing one branch's execution: the transaction it belongs to, its own id, the
 * service resource it calls and its status code. DtxTxDispatchService hands these back grouped in
 * lists under string keys.
 */
package kd.bos.kdtx.common.entity;

import kd.sdk.annotation.SdkPublic;

/**
 * 分支事务执行信息
 */
@SdkPublic
public class BranchExecuteInfo {

    private String xid;

    private String branchId;

    private String resource;

    /**
     * Holds a BranchStatus code, 0 to 3.
     */
    private int branchStatus;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }
}
