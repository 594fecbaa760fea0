/*
 * Begin inserts the transaction row and binds this session, register adds numbered branch rows
 * with their serialized parameters and business ids, and commit or rollback reads those rows back
 * in number order and calls each branch's app. All tables live on dbRoute, the sys route by
 * default, and every begin, register and branch outcome also appends a log row. Register and the
 * completion methods need begin to have run first in the same request, because they act on
 * whatever xid the context holds. Subclasses only pick the type code and where the session is
 * bound.
 */
package kd.bos.kdtx.sdk.session;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;

/**
 * 分布式事务session：登记事务、分支、业务信息与日志，数据库事务结束后提交(回滚)各分支。
 * The xid is always the request context's. Every record is written in a database transaction of
 * its own, so it stays whatever becomes of the business transaction.
 */
public abstract class AbstractSession extends ListenSession implements Session {

    private static final Log logger = LogFactory.getLog(AbstractSession.class);

    /**
     * Business type under which register files each non-empty branch business id, kept apart from
     * the caller's own businessType.
     */
    private static final String BRANCH_BIZ_ID = "kdtx-branch-bizId";

    private String scenesCode;

    /**
     * Route for every table read and written here; setDbRoute has to run before begin so that all
     * rows of one transaction land on the same route.
     */
    private DBRoute dbRoute = DBRoute.of("sys");

    private boolean asyncCommit;

    private boolean asyncRollback;

    private boolean runMqModel;

    /**
     * Null until setBusinessType is called; setBusinessInfo writes whatever it holds as each row's
     * type.
     */
    private String businessType;

    /**
     * Read by the background thread of an async completion as well as the caller's, hence a
     * concurrent map.
     */
    private Map<String, DTXCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * Per-session branch counter, incremented before each insert so the first branch gets 1;
     * completion orders by it, making register order the confirm order.
     */
    private int seq;

    /**
     * Decides the type code begin writes and whether rollback calls the branches at all.
     */
    public abstract DtxType getDtxType();

    /**
     * Binds this session in the context of its type.
     */
    protected abstract void bindContext();

    /**
     * Starts a new distributed transaction, suspending this thread's current session when a
     * database transaction is open.
     */
    public void begin() {
        String xid = UUID.randomUUID().toString();
        // INSERT with SELECT copies the scene's id, so an unknown scene code inserts zero rows
        // instead of failing; the row count is the only thing that detects it.
        int count = write("INSERT INTO t_cbs_dtx_transaction (fxid, fscenes_tx_id, ftx_type, fcreate_time) "
                + "SELECT ?, fid, ?, ? FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", xid, getDtxType().getCode(), now(), scenesCode);
        // Thrown before the context is touched, so no xid is pushed and no session bound that
        // would need undoing.
        if (count == 0) {
            throw new BeginDtxException("unknown scenes code: " + scenesCode, null);
        }
        // Another current session is suspended only inside a database transaction; outside one it
        // is left as it is.
        ListenSession current = getCurrentSession();
        if (current != null && TX.inTX()) {
            current.suspend();
        }
        // Pushed before binding, so later getXid calls from register and complete see this xid.
        KdtxRequestContext.get().pushDealedTx(xid);
        bindContext();
        addCommitListener();
        // Begin is logged with result 1 and no trigger type, which gives action code 1 as the
        // first log entry the commit test expects.
        log(xid, null, ActionType.BEGIN, null, 1, null);
    }

    /**
     * An empty bizId writes no business row, since the list form skips it.
     */
    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        register(cloudId, appId, serviceName, param, branchScenesCode, Collections.singletonList(bizId));
    }

    /**
     * Each call inserts a new branch, even for a service already registered, and bizIds must not
     * be null, as the for-each loop would throw NullPointerException.
     */
    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, List<String> bizIds) {
        String xid = KdtxRequestContext.get().getXid();
        String branchId = UUID.randomUUID().toString();
        // The branch scene id comes from a scalar subquery, so an unknown or null branchScenesCode
        // stores null rather than failing; a null param stores a null parameter, otherwise only
        // its wrapped object is serialized with type ids.
        write("INSERT INTO t_cbs_dtx_branch (fbranch_id, fxid, fseq, fcloud_id, fapp_id, fresource, fscenes_branch_id, fparam, fstatus) "
                + "VALUES (?, ?, ?, ?, ?, ?, (SELECT fid FROM t_cbs_dtx_branch_scenes WHERE fcode = ?), ?, ?)",
                branchId, xid, ++seq, cloudId, appId, serviceName, branchScenesCode,
                param == null ? null : JsonUtils.serialization(param.getBizParam()), BranchStatus.REGISTERED.getCode());
        for (String bizId : bizIds) {
            if (StringUtils.isNotEmpty(bizId)) {
                writeBusiness(xid, BRANCH_BIZ_ID, bizId);
            }
        }
        log(xid, branchId, ActionType.REGISTER, null, 1, null);
    }

    /**
     * Writes one business row per id under the current businessType with no empty check, and
     * throws if businessIds is null.
     */
    public void setBusinessInfo(List<String> businessIds) {
        String xid = KdtxRequestContext.get().getXid();
        for (String businessId : businessIds) {
            writeBusiness(xid, businessType, businessId);
        }
    }

    public void commit(boolean async) {
        complete(TxActionType.COMMIT, async);
    }

    public void rollback(boolean async) {
        complete(TxActionType.ROLLBACK, async);
    }

    /**
     * Takes the request context's xid off its stack and walks that transaction's branches, on a
     * background daemon thread when async.
     */
    private void complete(TxActionType txActionType, boolean async) {
        // The xid is read and popped on the calling thread before any hand-off; the background
        // thread gets it as a captured value, not from its own context.
        String xid = KdtxRequestContext.get().getXid();
        KdtxRequestContext.popDealedTx(xid);
        if (async) {
            // A daemon thread does not keep the JVM alive at shutdown; its name carries the action
            // and xid, for example kdtx-commit- followed by the xid.
            Thread thread = new Thread(() -> complete(xid, txActionType, "async"), "kdtx-" + txActionType.getName() + "-" + xid);
            thread.setDaemon(true);
            thread.start();
        } else {
            complete(xid, txActionType, "sync");
        }
    }

    /**
     * Committed branches hand their return on; registered ones are confirmed (or, rolling back,
     * cancelled when TCC) in seq order. The first failure is logged and stops the walk, leaving the
     * rest registered for a retry.
     */
    private void complete(String xid, TxActionType txActionType, String triggerType) {
        // Rows are copied out inside the query callback into plain arrays, index 0 the branch id
        // through index 6 the status, so the walk below works on those arrays.
        List<Object[]> branches = DB.query(dbRoute, "SELECT fbranch_id, fcloud_id, fapp_id, fresource, fparam, freturn, fstatus "
                + "FROM t_cbs_dtx_branch WHERE fxid = ? ORDER BY fseq", new Object[]{xid}, rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new Object[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getBytes(5), rs.getBytes(6), rs.getInt(7)});
            }
            return rows;
        });
        boolean commit = txActionType == TxActionType.COMMIT;
        ActionType actionType = commit ? ActionType.COMMIT : ActionType.ROLLBACK;
        // Replaced by each confirmed branch's return, so a branch receives only the return of the
        // nearest earlier committed branch; with branches 1 and 2 registered, 1 returning R,
        // branch 2 is called with R.
        byte[] lastReturn = null;
        for (Object[] branch : branches) {
            String branchId = (String) branch[0];
            int status = (int) branch[6];
            // An already committed branch is not called again; its stored return is passed on, so
            // a later walk over the same xid gives the next branch what it would have had.
            if (status == BranchStatus.COMMITTED.getCode()) {
                lastReturn = (byte[]) branch[5];
                continue;
            }
            // ROLLBACKED and DISCARD rows are skipped without a call or a log entry.
            if (status != BranchStatus.REGISTERED.getCode()) {
                continue;
            }
            String appId = (String) branch[2];
            // Built from the cloud and app ids: cloud test and app local give
            // kd.test.local.ServiceFactory, as the callback test expects.
            String appServiceFactory = "kd." + branch[1] + "." + appId + ".ServiceFactory";
            String resource = (String) branch[3];
            BranchInvokerParam invokerParam = new BranchInvokerParam();
            invokerParam.setParasBytes((byte[]) branch[4]);
            invokerParam.setLastReturn(lastReturn);
            try {
                // A callback set for this app id is used instead of looking up the app's service.
                DtxBranchDispatchService dispatcher = callbacks.containsKey(appId) ? callbacks.get(appId)
                        : ServiceLookup.lookup(DtxBranchDispatchService.class, ServiceLookup.getServiceAppId(appId));
                if (commit) {
                    // The return is serialized again with type ids; a null return becomes JSON
                    // null bytes, so lastReturn is non-null after any confirmed branch and those
                    // bytes are both stored and handed on.
                    lastReturn = JsonUtils.serialization(dispatcher.commit(appServiceFactory, resource, invokerParam));
                } else if (getDtxType() == DtxType.TCC) {
                    dispatcher.rollback(appServiceFactory, resource, invokerParam);
                }
                BranchStatus newStatus = commit ? BranchStatus.COMMITTED : BranchStatus.ROLLBACKED;
                // Only commit stores a return; rollback writes null into it.
                write("UPDATE t_cbs_dtx_branch SET fstatus = ?, freturn = ? WHERE fbranch_id = ?",
                        newStatus.getCode(), commit ? lastReturn : null, branchId);
                log(xid, branchId, actionType, triggerType, 1, null);
            } catch (Exception e) {
                logger.error("KdtxMonitorLog branch {} of xid {} failed to {}", branchId, xid, txActionType.getName(), e);
                log(xid, branchId, actionType, triggerType, 0, e.getMessage());
                return;
            }
        }
    }

    private void writeBusiness(String xid, String businessType, String businessId) {
        write("INSERT INTO t_cbs_dtx_business (fxid, fbusiness_type, fbusiness_id) VALUES (?, ?, ?)", xid, businessType, businessId);
    }

    /**
     * Both timestamps are the same instant, and nothing in this class updates a log row
     * afterwards.
     */
    private void log(String xid, String branchId, ActionType actionType, String triggerType, int result, String remark) {
        Timestamp now = now();
        write("INSERT INTO t_cbs_dtx_logs (fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, fcreate_time, fupdate_time) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", xid, branchId, actionType.getCode(), triggerType, result, remark, now, now);
    }

    /**
     * Returns the affected row count, which only begin checks.
     */
    private int write(String sql, Object... params) {
        try (TXHandle txHandle = TX.requiresNew()) {
            return DB.execute(dbRoute, sql, params);
        }
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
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

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * Replaces any callback already set for the app id; it only takes effect if set before
     * completion reads the map.
     */
    public void setCallback(String appId, DTXCallback callback) {
        callbacks.put(appId, callback);
    }
}
