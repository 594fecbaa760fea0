/*
 * Branch side of the protocol: AbstractSession calls commit to confirm a branch and rollback, for
 * TCC only, to cancel it; commit's return is serialized, stored and handed to the next branch.
 */
package kd.bos.kdtx.common.service;

/**
 * 分支应用的事务分发服务：执行分支的 try/confirm/cancel
 */
public interface DtxBranchDispatchService {

    void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception;

    Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception;

    void rollback(String appServiceFactory, String resourceName, Object... paras) throws Exception;
}
