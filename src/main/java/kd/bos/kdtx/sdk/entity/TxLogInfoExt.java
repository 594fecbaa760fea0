/*
 * Extends the transaction log record with a bill type and a bill id. The copy constructor reads
 * the inherited properties from an existing TxLogInfo through its getters and writes them through
 * the inherited setters. billType and billId stay null until set.
 */
package kd.bos.kdtx.sdk.entity;

import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.sdk.annotation.SdkPublic;

/**
 * 日志
 */
@SdkPublic
public class TxLogInfoExt extends TxLogInfo {

    private static final long serialVersionUID = 1L;

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 单据id
     */
    private String billId;

    public TxLogInfoExt() {
    }

    /**
     * Only the properties listed below are copied; any other inherited property keeps its default
     * value. A null argument fails with NullPointerException on the first getter.
     */
    public TxLogInfoExt(TxLogInfo txLogInfo) {
        this.setXid(txLogInfo.getXid());
        this.setTxType(txLogInfo.getTxType());
        this.setTxDesc(txLogInfo.getTxDesc());
        this.setActionType(txLogInfo.getActionType());
        this.setActionTypeDesc(txLogInfo.getActionTypeDesc());
        this.setTriggerType(txLogInfo.getTriggerType());
        this.setResult(txLogInfo.getResult());
        this.setBranchXid(txLogInfo.getBranchXid());
        this.setBranchDesc(txLogInfo.getBranchDesc());
        this.setBranchClazz(txLogInfo.getBranchClazz());
        this.setRemark(txLogInfo.getRemark());
        this.setTraceId(txLogInfo.getTraceId());
        this.setCreateTime(txLogInfo.getCreateTime());
        this.setUpdatedTime(txLogInfo.getUpdatedTime());
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
