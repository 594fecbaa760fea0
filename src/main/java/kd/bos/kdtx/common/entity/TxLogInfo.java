/*
 * Serializable bean for one entry of the distributed transaction log as reported back to callers,
 * joining the transaction, the branch and the logged step with its outcome.
 * DtxTxDispatchService.listTxLog returns lists of these; every field is set and read through plain
 * accessors with no validation.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务日志
 */
@SdkPublic
public class TxLogInfo implements Serializable {

    /**
     * Fixed, so Java serialization keeps accepting streams written before a compatible field
     * change instead of failing on a recomputed id.
     */
    private static final long serialVersionUID = 1L;

    private String xid;

    /**
     * A DtxType code: 1 for EC, 2 for TCC.
     */
    private int txType;

    private String txDesc;

    /**
     * An ActionType code, 1 BEGIN to 4 ROLLBACK; ActionType.get turns it back into the constant
     * and throws on any other number.
     */
    private int actionType;

    private String actionTypeDesc;

    /**
     * In the log rows AbstractSession writes, this is sync or async for commit and rollback steps
     * and null for begin and register.
     */
    private String triggerType;

    /**
     * AbstractSession writes 1 for a step that succeeded and 0 for one that threw.
     */
    private int result;

    private String branchXid;

    private String branchDesc;

    private String branchClazz;

    /**
     * For a failed step AbstractSession stores the exception message here, and null otherwise.
     */
    private String remark;

    private String traceId;

    /**
     * AbstractSession gives both times the same instant when it inserts a log row.
     */
    private Date createTime;

    private Date updatedTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionTypeDesc() {
        return actionTypeDesc;
    }

    public void setActionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
