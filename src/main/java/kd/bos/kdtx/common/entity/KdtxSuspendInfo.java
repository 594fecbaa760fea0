/*
 * Mutable record of a distributed transaction set aside until a database transaction ends, holding
 * what finishing it later needs: its kind, its xid, scene, route key and whether commit and
 * rollback run in the background. KdtxSuspendProxy keeps these stacked per database transaction
 * id; every field is a plain accessor pair with no checks.
 */
package kd.bos.kdtx.common.entity;

/**
 * 挂起的分布式事务，待数据库事务结束后提交(回滚)
 */
public class KdtxSuspendInfo {

    /**
     * A DtxType code: 1 for EC, 2 for TCC.
     */
    private int dtxType;

    private String xid;

    private String scenesCode;

    private String routeKey;

    private boolean runMqModel;

    private boolean asyncCommit;

    private boolean asyncRollback;

    public int getDtxType() {
        return dtxType;
    }

    public void setDtxType(int dtxType) {
        this.dtxType = dtxType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
    }
}
