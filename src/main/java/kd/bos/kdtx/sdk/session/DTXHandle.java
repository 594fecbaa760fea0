/*
 * Pairs a database transaction handle with a newly begun compensating (EC) session, so callers can
 * register branch transactions and close the handle through try-with-resources. The
 * package-private constructor creates the EC session for the scene code, applies the async, MQ and
 * optional route settings, then begins it. Branch registration, business info and callbacks are
 * forwarded to that session, while close and markRollback act only on the database handle.
 */
package kd.bos.kdtx.sdk.session;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务标识
 */
@SdkPublic
public class DTXHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog(DTXHandle.class);

    private TXHandle txHandle;

    private ECSession session;

    DTXHandle(TXHandle txHandle, String scenesCode, boolean isAsync, boolean runMqModel, DBRoute dbRoute) {
        this.txHandle = txHandle;
        this.session = DtxFactory.createEC(scenesCode);
        // One flag drives both async commit and async rollback.
        this.session.setAsyncCommit(isAsync);
        this.session.setAsyncRollback(isAsync);
        this.session.setRunMqModel(runMqModel);
        // A null route leaves the session's default route in place.
        if (dbRoute != null) {
            this.session.setDbRoute(dbRoute);
        }
        try {
            session.begin();
        } catch (Exception e) {
        	ExceptionLogger.error(DTXHandle.class, "KdtxMonitorLog Kdtx begin error", e);
            if (e instanceof BeginDtxException) {
                throw (BeginDtxException) e;
            }
            throw new BeginDtxException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {

        // Only the database handle is closed here; this method does nothing to the EC session
        // itself.
        this.txHandle.close();
    }

    public void markRollback() {
        this.txHandle.markRollback();
    }


    public TXHandle getTxHandle() {
        return this.txHandle;
    }


    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        this.session.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
    }

    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) {
        this.session.register(cloudId, appId, serviceName, param, branchScenesCode, bizIds);
    }
    
    /**
     * 注册分支事务
     *
     * @param cloudId     云id
     * @param appId       子服务的appid
     * @param serviceName 子服务服务名称
     */
    public void register(String cloudId, String appId, String serviceName) {
        // The short forms pass a null param and branch scene code, and an empty business id
        // string.
        this.session.register(cloudId, appId, serviceName, null, null, "");
    }

    public void register(String cloudId, String appId, String serviceName, Param param) {
        this.session.register(cloudId, appId, serviceName, param, null, "");
    }


    /**
     * 注册分支事务
     *
     * @param cloudId          云id
     * @param appId            子服务的appid
     * @param serviceName      子服务服务名称
     * @param param            分支子事务参数
     * @param branchScenesCode 分支的补偿请求key
     */
    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode) {
        this.session.register(cloudId, appId, serviceName, param, branchScenesCode, "");
    }

    @SdkDeprecated
    @SdkInternal
    public void setBusinessType(String businessType) throws KdtxException {
        this.session.setBusinessType(businessType);
    }

    /**
     * 设置业务信息，用于分布式事务查询
     *
     * @param businessIds
     */
    public void setBusinessInfo(List<String> businessIds) throws KdtxException {
        this.session.setBusinessInfo(businessIds);
    }

    /**
     * 二方调用直接设置回调函数
     *
     * @param appId
     * @param dtxCallback
     */
    public void setCallback(String appId, DTXCallback dtxCallback) {
        this.session.setCallback(appId, dtxCallback);
    }

}
