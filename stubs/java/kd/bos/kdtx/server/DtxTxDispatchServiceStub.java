// Stand-in for the dtx server's transaction service (the server itself is not part of this SDK):
// reads the t_cbs_dtx_* tables on route "sys" and retries with the SDK's own commit.
package kd.bos.kdtx.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.session.DtxFactory;

public class DtxTxDispatchServiceStub implements DtxTxDispatchService {

    private static final DBRoute SYS = DBRoute.of("sys");

    @Override
    public List<TxLogInfo> listTxLog(ListTxLogParam param) {
        String sql = "SELECT l.fxid, l.fbranch_id, l.faction_type, l.ftrigger_type, l.fresult, l.fremark, l.fcreate_time, "
                + "l.fupdate_time, l.ftraceid, b.fresource FROM t_cbs_dtx_logs l LEFT JOIN t_cbs_dtx_branch b "
                + "ON l.fbranch_id = b.fbranch_id WHERE l.fxid = ? ORDER BY l.fid";
        return DB.query(SYS, sql, new Object[]{param.getXid()}, rs -> {
            List<TxLogInfo> logs = new ArrayList<>();
            while (rs.next()) {
                TxLogInfo log = new TxLogInfo();
                log.setXid(rs.getString("fxid"));
                log.setBranchXid(rs.getString("fbranch_id"));
                log.setActionType(rs.getInt("faction_type"));
                log.setActionTypeDesc(ActionType.get(log.getActionType()).getName());
                log.setTriggerType(rs.getString("ftrigger_type"));
                log.setResult(rs.getInt("fresult"));
                log.setRemark(rs.getString("fremark"));
                log.setCreateTime(rs.getTimestamp("fcreate_time"));
                log.setUpdatedTime(rs.getTimestamp("fupdate_time"));
                log.setTraceId(rs.getString("ftraceid"));
                log.setBranchClazz(rs.getString("fresource"));
                logs.add(log);
            }
            return logs;
        });
    }

    /**
     * Runs the SDK's commit of each xid again: every branch still registered is confirmed. It
     * succeeds when no sync retried xid has a registered branch left.
     */
    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
        int left = 0;
        for (Map<String, String> info : infos) {
            String xid = info.get("xid");
            boolean sync = Boolean.parseBoolean(info.get("sync"));
            KdtxRequestContext.get().pushDealedTx(xid);
            DtxFactory.createEC(null).commit(!sync);
            if (sync) {
                left += DB.query(SYS, "SELECT COUNT(*) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus = ?",
                        new Object[]{xid, BranchStatus.REGISTERED.getCode()}, rs -> rs.next() ? rs.getInt(1) : 0);
            }
        }
        CompensateResponse response = new CompensateResponse();
        response.setSuccess(left == 0);
        response.setMessage(left == 0 ? "retried" : left + " branches left unfinished");
        return response;
    }

    @Override
    public Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        String sql = "SELECT fxid, fbranch_id, fresource, fstatus FROM t_cbs_dtx_branch WHERE fxid IN "
                + "(SELECT fxid FROM t_cbs_dtx_business WHERE fbusiness_id = ?) ORDER BY fxid, fseq";
        return DB.query(SYS, sql, new Object[]{businessId}, rs -> {
            Map<String, List<BranchExecuteInfo>> branches = new LinkedHashMap<>();
            while (rs.next()) {
                BranchExecuteInfo info = new BranchExecuteInfo();
                info.setXid(rs.getString("fxid"));
                info.setBranchId(rs.getString("fbranch_id"));
                info.setResource(rs.getString("fresource"));
                info.setBranchStatus(rs.getInt("fstatus"));
                branches.computeIfAbsent(info.getXid(), xid -> new ArrayList<>()).add(info);
            }
            return branches;
        });
    }
}
