/*
 * Ties a distributed-transaction session to the end of the enclosing database transaction.
 * addCommitListener records this session as the thread's current session and, while a database
 * transaction is active, registers at most one listener per transaction id. That listener commits
 * or rolls back the current session inside a new database transaction, then resumes sessions
 * suspended against the same id, and finally clears the thread's transaction contexts. The set of
 * registered ids is static and shared across threads, while the current session is kept per
 * thread.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: Dtx session
 */
public class ListenSession extends ParentSession {

    private static final Log logger = LogFactory.getLog(ListenSession.class);

    /**
     * 已注册提交监听的数据库事务id
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();

    private static ThreadLocal<ListenSession> curSession = new ThreadLocal<>();

    protected void addCommitListener() {
    	
        // The session is bound even outside a database transaction; in that case no listener is
        // registered.
        if(curSession.get()!=this){
            curSession.set(this);
        }


        if (TX.inTX()) {
        	//由于本次为db操作，直接以loacalContext为准即可
            long dbTxId = TX.__getTXContext().id();
            KdtxRequestContext.get().bindLocalTx(dbTxId);
            
            // add returns false for an id already present, so repeated calls within one database
            // transaction add no second listener.
            if (dbTxIds.add(dbTxId)) {
            	
                TX.addCommitListener(
                        new CommitListener() {
							@Override
							public void onCommitted() {
								if(logger.isDebugEnabled()) {
									logger.debug("KdtxMonitorLog ListenSession commit;current xid={},waitCommitInfo[{}]"
			                				,KdtxRequestContext.get().getXid(),KdtxSuspendProxy.getWaitCommitInfo(dbTxId));
								}
		                        // onCommitted acts on the current session of the thread running
		                        // the callback, read at that moment, not necessarily the instance
		                        // that registered the listener.
		                        ListenSession.this.onCommitted(dbTxId);
							}
							@Override
							public void onRollbacked() {
								if(logger.isDebugEnabled()) {
										logger.info("KdtxMonitorLog ListenSession rollback;current xid={},waitRollbackInfo[{}]"
				                				,KdtxRequestContext.get().getXid(),KdtxSuspendProxy.getWaitCommitInfo(dbTxId));
								}
								ListenSession.this.onRollbacked(dbTxId);
								
							}


                        });
            }
        }
    }

    private void onCommitted(long dbTxId) {
    	
    	// The work runs in a new database transaction because the original one has already ended.
    	// On error this transaction is marked for rollback and the error is logged but not
    	// rethrown.
    	try(TXHandle txHandle = TX.requiresNew()) {
    		
    		try{
    			
    			ListenSession session = getCurrentSession();
    			
    			if (session != null) {
    				AbstractSession abstractSession = (AbstractSession)session;
    				
    				boolean isAsyncCommit = abstractSession.isAsyncCommit();
    				
    				abstractSession.commit(isAsyncCommit);
    			}
    			
    			resume(dbTxId, TxActionType.COMMIT);
    			
    		} catch (Exception e) {
    			txHandle.markRollback();
    			logger.error("KdtxMonitorLog onCommitted error,will retry in background", e);
    		} finally {
    			// Cleanup runs whether or not the commit and resume succeeded.
    			cleanContext(dbTxId);
    		}
    	}
    }

    private void onRollbacked(long dbTxId) {
    	
    	try(TXHandle txHandle = TX.requiresNew()){
    		try {
    			ListenSession session = getCurrentSession();
    			
    			if (session != null) {
    				AbstractSession abstractSession = (AbstractSession)session;
    				
    				boolean isAsyncRollback = abstractSession.isAsyncRollback();
    				
    				abstractSession.rollback(isAsyncRollback);
    			}
    			
    			resume(dbTxId, TxActionType.ROLLBACK);
    			
    		} catch (Exception e) {
    			txHandle.markRollback();
    			logger.error("KdtxMonitorLog onRollbacked error,will retry in background", e);
    		} finally {
    			cleanContext(dbTxId);
    		}
    	}
    }

    public static ListenSession getCurrentSession(){
        return curSession.get();
    }

    /**
     * Resets the request flags, removes both thread contexts and the current session, and frees
     * the id. It then drains any suspended entries still waiting on this transaction, decrementing
     * the wait count and popping each xid through popDealedTx, before dropping the wait list.
     * After a resume that finished, the stack is already empty and the drain does nothing.
     */
    private void cleanContext(long dbTxId) {
    	
        KdtxRequestContext.get().setCommitted(true);
        KdtxRequestContext.get().setFirst(true);
        DtxContext.remove();
        TCCContext.remove();
        curSession.remove();
        dbTxIds.remove(dbTxId);
        
        Stack<KdtxSuspendInfo> waitCommitStack = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
        if(waitCommitStack!=null){
			while (!waitCommitStack.empty()) {
				KdtxSuspendInfo kdtxSuspendInfo = waitCommitStack.pop();
				KdtxRequestContext.get().decrWaitCommitSize();
				String waitCommitXid = kdtxSuspendInfo.getXid();
				KdtxRequestContext.popDealedTx(waitCommitXid);
			}
        }    
        KdtxSuspendProxy.cleanWaitCommit(dbTxId);
    }

}
