/*
 * Lets a running EC or TCC session defer its commit or rollback until the current database
 * transaction ends. suspend stores the session's type, xid, scene code, route key and async and MQ
 * flags on a stack keyed by the database transaction id, then clears the thread's transaction
 * contexts. resume later pops each stored entry, rebuilds a session of the matching type and
 * commits or rolls it back according to the given action.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Stack;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 事务session
 */
public class ParentSession {

	private static final Log logger = LogFactory.getLog(ParentSession.class);
	
	/**
	 * 将当前session挂起：把分布式事务信息登记到当前数据库事务的待提交队列，
	 * 并清理上下文，此后 {@link kd.bos.kdtx.sdk.context.DtxContext#getDtxSession()} 为空
	 */
	public void suspend() {
		
		AbstractSession session = (AbstractSession) this;
		
		KdtxSuspendInfo suspendInfo = new KdtxSuspendInfo();
		suspendInfo.setDtxType(session.getDtxType().getCode());
		// The xid is taken from the request context, not from the session.
		suspendInfo.setXid(KdtxRequestContext.get().getXid());//以RequestContext的xid为准
		suspendInfo.setScenesCode(session.getScenesCode());
		suspendInfo.setRouteKey(session.getDbRoute().getRouteKey());
		suspendInfo.setRunMqModel(session.isRunMqModel());
		suspendInfo.setAsyncCommit(session.isAsyncCommit());
		suspendInfo.setAsyncRollback(session.isAsyncRollback());
		
		// Keyed by the current database transaction id, the same id ListenSession passes to resume
		// when that transaction ends.
		KdtxSuspendProxy.addWaitCommit(TX.__getTXContext().id(), suspendInfo);
		
		if(logger.isDebugEnabled()) {
			logger.debug("KdtxMonitorLog ParentSession suspended session[xid={},type={}]",suspendInfo.getXid(),suspendInfo.getDtxType());
		}
		
		DtxContext.remove();
		
		TCCContext.remove();
		
		KdtxRequestContext.get().setCommitted(true);
		KdtxRequestContext.get().setFirst(true);
	}

	/**
	 * 数据库事务提交(回滚)后,执行分布式事务提交(回滚)
	 *
	 */
	public void resume(Long dbTxId, TxActionType txActionType) throws Exception {

		Stack<KdtxSuspendInfo> waitCommitStack = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
		
		if(waitCommitStack!=null){
			while (!waitCommitStack.empty()) {
				// Entries come off in stack order, so the most recently suspended session is
				// finished first; an exception from a commit or rollback ends the loop and leaves
				// the remaining entries on the stack.
				KdtxSuspendInfo kdtxSuspendInfo = waitCommitStack.pop();
	            KdtxRequestContext.get().decrWaitCommitSize();
				if(logger.isDebugEnabled()) {
					logger.debug("KdtxMonitorLog ParentSession resume session[xid={},type={}],actionType={}",kdtxSuspendInfo == null ? "" : kdtxSuspendInfo.getXid(),
							kdtxSuspendInfo == null ? "" : kdtxSuspendInfo.getDtxType(),txActionType == null ? "" : txActionType.getName());
				}
				int dtxType = kdtxSuspendInfo.getDtxType();
				String scenesCode = kdtxSuspendInfo.getScenesCode();
				DBRoute route = DBRoute.of(kdtxSuspendInfo.getRouteKey());
				boolean isMQ = kdtxSuspendInfo.isRunMqModel();
				boolean asyncCommit = kdtxSuspendInfo.isAsyncCommit();
				boolean asyncRollback = kdtxSuspendInfo.isAsyncRollback();
				
				// Entries whose type code is neither EC nor TCC are popped and otherwise skipped.
				if (dtxType == DtxType.EC.getCode()) {
					ECSession ecSession = DtxFactory.createEC(scenesCode);
					ecSession.setDbRoute(route);
					ecSession.setRunMqModel(isMQ);
					if (txActionType == TxActionType.COMMIT) {
						ecSession.commit(asyncCommit);
					} else {
						ecSession.rollback(asyncRollback);
					}
				} else if (dtxType == DtxType.TCC.getCode()) {
					// Only the route is restored for a rebuilt TCC session, while the EC branch
					// also restores MQ mode.
					TCCSession tccSession = DtxFactory.createTCC(scenesCode);
					tccSession.setDbRoute(route);
					if (txActionType == TxActionType.COMMIT) {
						tccSession.commit(asyncCommit);
					} else {
						tccSession.rollback(asyncRollback);
					}
				}
			}
		}
	}

	
}
