/*
 * Static helpers for inspecting and repairing distributed transactions tied to business records.
 * Business ids are first resolved to transaction ids (xids) by SQL on the "sys" route against
 * t_cbs_dtx_business and related tables. Those xids then go either to a remotely looked-up
 * DtxTxDispatchService for log listing, branch queries or manual retry, or into a paged SQL query
 * over t_cbs_dtx_logs. The bill-type query links both paths through a map from xid to parsed bill
 * type and bill id, from which the log rows are enriched. No state is kept between calls.
 */
package kd.bos.kdtx.sdk.api;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.entity.BillTxInfo;
import kd.bos.kdtx.sdk.entity.TxLogInfoExt;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class KdtxBusinessHelper {

    /**
     * 查询业务单据分布式事务流转情况
     *
     * @param sceneCode  场景编码
     * @param businessId 业务id
     * @return 分布式事务流转情况
     */
    public static List<TxLogInfo> queryTxLogInfo(String sceneCode, String businessId) {
        // Xids come only from transactions whose scene code matches and whose business row has
        // type kdtx-branch-bizId; an empty argument throws before any query runs.
        List<String> xidList = queryXidBySceneCodeAndBusinessId(sceneCode, businessId);
        // Returning here skips the remote service lookup when there is nothing to list.
        if (xidList.isEmpty()) {
            return Collections.emptyList();
        }

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());

        List<TxLogInfo> logInfoList = new ArrayList<>(8);

        // One remote listTxLog call per xid; results are concatenated transaction by transaction,
        // not merged or sorted across transactions.
        for (String xid : xidList) {
            ListTxLogParam listTxLogParam = new ListTxLogParam();
            listTxLogParam.setXid(xid);
            List<TxLogInfo> logInfos = dtxTxDispatchService.listTxLog(listTxLogParam);
            logInfoList.addAll(logInfos);
        }

        return logInfoList;
    }

    /**
     * 按业务单查询分布式事务流转信息.
     *
     * @param billTypes   单据类型标识
     * @param executeTime 开始创建时间
     * @param size        分页步长
     * @param pageSize    分页大小
     * @return 分布式事务流转信息
     */
    public static List<TxLogInfoExt> queryTxLogInfoByBillTypes(List<String> billTypes, Timestamp executeTime, int size, int pageSize) {
        // size is a zero-based page number and pageSize the rows per page, so size 2 with pageSize
        // 50 skips 100 rows and returns at most 50.
        if (executeTime == null) {
            throw new IllegalArgumentException("executeTime is empty");
        }
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be greater than 0");
        }
        if (size < 0) {
            throw new IllegalArgumentException("size must be greater than or equal to 0");
        }

        // Maps each matching xid to the bill type and bill id parsed from its business id; a null
        // or empty billTypes list yields an empty map and so an empty result.
        Map<String, BillTxInfo> mapWithBillInfoByBillType = getXidListWithBillInfoByBillType(billTypes);

        if (mapWithBillInfoByBillType.isEmpty()) {
            return Collections.emptyList();
        }

        // Copies the xid keys into a separate set used to build the IN clause and its bound
        // parameters.
        Set<String> xidSet = mapWithBillInfoByBillType.keySet().stream().collect(Collectors.toSet());

        // The timestamp becomes the lower bound of the creation-time window; the upper bound is
        // fixed inside listTxLogNew.
        LocalDateTime localTime = executeTime.toLocalDateTime();

        return listTxLogNew(xidSet, size, pageSize, localTime, mapWithBillInfoByBillType);
    }

    /**
     * 查询业务单据分布式事务流转情况
     *
     * @param businessId 业务id
     * @return 分布式事务流转情况
     */
    public static Map<String, List<TxLogInfo>> queryTxLogInfo(String businessId) {
        Map<String, List<TxLogInfo>> xidLogs = new HashMap<>(8);

        // Unlike the scene-code variant, xids are matched on business id alone, with any business
        // type; an empty id throws, and no match yields an empty map.
        List<String> xidList = queryXidByBusinessId(businessId);

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());


        for (String xid : xidList) {
            ListTxLogParam listTxLogParam = new ListTxLogParam();
            listTxLogParam.setXid(xid);
            List<TxLogInfo> logInfos = dtxTxDispatchService.listTxLog(listTxLogParam);
            // Each xid key holds that transaction's log list exactly as returned by the service.
            xidLogs.put(xid, logInfos);
        }

        return xidLogs;
    }

    /**
     * 业务异常手动修复
     *
     * @param sceneCode  场景code
     * @param businessId 业务id
     * @return 返回给调用方的内容
     */
    public static CompensateResponse manuallyRetry(String sceneCode, String businessId) {
        // Defaults to a synchronous retry.
        return manuallyRetry(sceneCode, businessId, true);
    }

    /**
     * 业务异常手动修复
     *
     * @param sceneCode  场景code
     * @param businessId 业务id
     * @param sync       是否同步
     * @return 返回给调用方的内容
     */
    public static CompensateResponse manuallyRetry(String sceneCode, String businessId, boolean sync) {
        List<String> xidlist = queryXidBySceneCodeAndBusinessId(sceneCode, businessId);
        // Returns null, not an empty response, when no transaction matches, so callers must check
        // for null.
        if (xidlist.isEmpty()) {
            return null;
        }

        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());

        List<Map<String, String>> infos = new ArrayList<>(xidlist.size());
        // Builds one request map per xid with string values: seq fixed at "-1" and sync as "true"
        // or "false"; all xids go to the service in a single manuallyRetry call.
        for (String xid : xidlist) {
            Map<String, String> data = new HashMap<>();
            data.put("xid", xid);
            data.put("seq", "-1");
            data.put("sync", String.valueOf(sync));
            infos.add(data);
        }

        return dtxTxDispatchService.manuallyRetry(infos);
    }

    /**
     * 根据业务号查询分布式事务分支执行信息
     * @param businessId 业务id
     * @return Map<String,List<BranchExecuteInfo>>
     */
    public static Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        // Delegates the whole lookup to the dispatch service; nothing is filtered here.
        DtxTxDispatchService dtxTxDispatchService = serviceLookup(AppInfo.APP_ID.getName());
        return dtxTxDispatchService.queryRelativeTxBranchExecuteInfos(businessId);
    }

    /**
     * 根据业务号查询分布式事务分支未完成执行信息
     * @param businessId 业务id
     * @return Map<String,List<BranchExecuteInfo>>
     */
    public static Map<String, List<BranchExecuteInfo>> queryUncompletedRelativeTxBranchExecuteInfos(String businessId){
        Map<String, List<BranchExecuteInfo>> uncompletedRelativeTxBranchExecuteInfos = new HashMap<>(8);
        Map<String, List<BranchExecuteInfo>>  relativeTxBranchExecuteInfos = queryRelativeTxBranchExecuteInfos(businessId);
        // Keeps branches whose status is none of COMMITTED, ROLLBACKED and DISCARD; for example,
        // an xid with one COMMITTED branch and one branch in any other status keeps only the
        // latter.
        relativeTxBranchExecuteInfos.forEach((xid,branchExecuteInfos)->{
            List<BranchExecuteInfo> uncompletedBranchExecuteInfos = branchExecuteInfos.stream().filter(branchExecuteInfo -> {
                    if(branchExecuteInfo.getBranchStatus() != BranchStatus.COMMITTED.getCode()
                    && branchExecuteInfo.getBranchStatus() != BranchStatus.ROLLBACKED.getCode()
                    && branchExecuteInfo.getBranchStatus() != BranchStatus.DISCARD.getCode()) {
                        return true;
                    }
                    return false;
            }).collect(Collectors.toList());
            // Xids whose branches are all finished are left out, so an empty map means nothing is
            // pending.
            if(uncompletedBranchExecuteInfos.size()>0) {
                uncompletedRelativeTxBranchExecuteInfos.put(xid,uncompletedBranchExecuteInfos);
            }
        });
        return uncompletedRelativeTxBranchExecuteInfos;
    }

    private static List<String> queryXidBySceneCodeAndBusinessId(String sceneCode, String businessId) {
        // Both arguments must be non-empty; the query joins transactions to their scene by code
        // and restricts xids to business rows of type kdtx-branch-bizId.
        if (StringUtils.isEmpty(businessId) || StringUtils.isEmpty(sceneCode)) {
            throw new IllegalArgumentException("Scene code or business id is empty");
        }

        String sql = "select fxid as xid from t_cbs_dtx_transaction tcdt join t_cbs_dtx_tx_scenes tcdts on tcdt.fscenes_tx_id = tcdts.fid where fcode = ? and fxid in (select fxid from t_cbs_dtx_business where fbusiness_type = 'kdtx-branch-bizId' and fbusiness_id = ?)";
        return DB.query(DBRoute.of("sys"), sql, new Object[]{sceneCode, businessId}, rs -> {
            List<String> xidList = new ArrayList<>(10);
            while (rs.next()) {
                xidList.add(rs.getString("xid"));
            }
            return xidList;
        });
    }

    private static Map<String, BillTxInfo> getXidListWithBillInfoByBillType(List<String> billTypes) {
        // Null or empty input returns an immutable empty map without touching the database.
        if (billTypes == null || billTypes.isEmpty()) {
            return Collections.emptyMap();
        }

        // 动态构建SQL语句
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT fxid, fbusiness_id FROM t_cbs_dtx_business WHERE ");

        // 构建多个LIKE条件的OR连接
        List<String> params = new ArrayList<>(16); // 用于存储查询参数
        // One LIKE per bill type, OR-joined; for types billA and billB the WHERE becomes two LIKE
        // conditions bound to "billA#%" and "billB#%", matching ids of the form type#id.
        for (int i = 0; i < billTypes.size(); i++) {
            if (i > 0) {
                sqlBuilder.append(" OR ");
            }
            sqlBuilder.append("fbusiness_id LIKE ?");
            params.add(billTypes.get(i) + "#%"); // 构造模糊查询参数
        }

        Map<String, BillTxInfo> result = new HashMap<>();
        DB.query(DBRoute.of("sys"), sqlBuilder.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                String fxid = rs.getString("fxid");
                String businessId = rs.getString("fbusiness_id");
                String billType = parseBillType(businessId);
                // For business id "billA#1001" the bill type is "billA" and the bill id "1001";
                // the id is everything after the first '#', so any later '#' stays in it.
                String billId = businessId.substring(businessId.indexOf("#") + 1);

                BillTxInfo billTxInfo = new BillTxInfo();
                billTxInfo.setXid(fxid);
                billTxInfo.setBillId(billId);
                billTxInfo.setBillType(billType);

                // Keyed by xid, so when several business rows share an xid the last one read wins.
                result.put(fxid, billTxInfo); // 将XID和单据信息存入Map
            }
            // The result map is filled as a side effect; the callback's return value is ignored.
            return null;
        });


        return result;
    }

    private static String parseBillType(String businessId) {
        int index = businessId.indexOf("#");
        // Returns an empty string when '#' is missing or is the first character.
        return index > 0 ? businessId.substring(0, index) : "";
    }

    private static List<String> queryXidByBusinessId(String businessId) {
        if (StringUtils.isEmpty(businessId) ) {
            throw new IllegalArgumentException("Scene code or business id is empty");
        }

        String sql = "select fxid from t_cbs_dtx_business where fbusiness_id = ?";
        // Exact match on fbusiness_id; duplicate business rows give duplicate xids in the list.
        return DB.query(DBRoute.of("sys"), sql, new Object[]{businessId}, rs -> {
            List<String> xidList = new ArrayList<>(10);
            while (rs.next()) {
                xidList.add(rs.getString("fxid"));
            }
            return xidList;
        });
    }


    private static DtxTxDispatchService serviceLookup(String appId) {
        // Resolves which app serves the given app id, then looks up the dispatch service for that
        // app; each public call repeats this lookup.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        return ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
    }

    //查询分布式事务流转情况
    private static List<TxLogInfoExt> listTxLogNew(Set<String> xids, int start, int pageSize,
                                                   LocalDateTime executeTime, Map<String, BillTxInfo> mapWithBillInfo) {
        List<TxLogInfoExt> result = new ArrayList<>(8);

        // Guards the IN clause, which would otherwise have no placeholders.
        if (xids.isEmpty()) {
            return result;
        }

        // 生成IN子句的占位符
        String placeholders = String.join(",", Collections.nCopies(xids.size(), "?"));

        // The window ends ten minutes before now, so logs created in the last ten minutes are
        // excluded, and an executeTime after that bound returns nothing.
        LocalDateTime endTime = LocalDateTime.now().minusMinutes(10);

        // 构建查询参数
        Object[] params = new Object[xids.size() + 2]; // 额外两个参数给时间范围
        // Parameter order must match the SQL: xids for the IN placeholders first, then window
        // start and end; for three xids the array has five slots and the placeholders read
        // "?,?,?".
        int idx = 0;
        for (String xid : xids) {
            params[idx++] = xid;
        }
        params[idx++] = executeTime;
        params[idx] = endTime;

        // pageSize and the offset start*pageSize are concatenated into the TOP clause as integers;
        // ordering by descending creation time with fid as tie-breaker keeps page boundaries
        // stable. LEFT JOINs keep log rows whose transaction, scene or branch rows are missing,
        // leaving those names null.
        String sql = "SELECT TOP " + pageSize + "," + start * pageSize + "  "
                + " l.fxid,  "
                + " l.fbranch_id,  "
                + " l.faction_type,  "
                + " l.ftrigger_type,  "
                + " l.fresult,  "
                + " l.fremark,  "
                + " l.fcreate_time,  "
                + " l.fupdate_time,  "
                + " l.ftraceid,  "
                + " trs.ftx_type,  "
                + " ts.fname as tx_scene_name,  "
                + " tb.fresource,  "
                + " bs.fname as branch_scene_name "
                + "FROM t_cbs_dtx_logs l "
                + "LEFT JOIN t_cbs_dtx_transaction trs "
                + "ON l.fxid = trs.fxid "
                + "LEFT JOIN t_cbs_dtx_tx_scenes ts "
                + "ON trs.fscenes_tx_id = ts.fid "
                + "LEFT JOIN t_cbs_dtx_branch tb "
                + "ON l.fbranch_id = tb.fbranch_id "
                + "LEFT JOIN t_cbs_dtx_branch_scenes bs "
                + "ON tb.fscenes_branch_id = bs.fid "
                + "WHERE l.fxid IN (" + placeholders + ")  "
                + " AND l.fcreate_time >= ? AND l.fcreate_time <= ? "
                + "ORDER BY l.fcreate_time DESC, l.fid DESC";

        DB.query(DBRoute.of("sys"), sql, params, rs -> {
            while (rs.next()) {
                String xid = rs.getString("fxid");
                TxLogInfoExt txLogInfo = new TxLogInfoExt();
                txLogInfo.setXid(xid);
                txLogInfo.setBranchXid(rs.getString("fbranch_id"));
                txLogInfo.setActionType(rs.getInt("faction_type"));
                // The numeric action type is also turned into a readable name through ActionType.
                txLogInfo.setActionTypeDesc(ActionType.get(txLogInfo.getActionType()).getName());
                txLogInfo.setTriggerType(rs.getString("ftrigger_type"));
                txLogInfo.setResult(rs.getInt("fresult"));
                txLogInfo.setRemark(rs.getString("fremark"));
                txLogInfo.setCreateTime(rs.getTimestamp("fcreate_time"));
                txLogInfo.setUpdatedTime(rs.getTimestamp("fupdate_time"));
                txLogInfo.setTraceId(rs.getString("ftraceid"));
                // A null ftx_type from an unmatched LEFT JOIN is read by getInt as 0.
                txLogInfo.setTxType(rs.getInt("ftx_type"));
                //分布式事务场景名称
                txLogInfo.setTxDesc(rs.getString("tx_scene_name"));
                //分支事务类路径
                txLogInfo.setBranchClazz(rs.getString("fresource"));
                //分支事务场景名称
                txLogInfo.setBranchDesc(rs.getString("branch_scene_name"));
                // 设置单据信息
                if (mapWithBillInfo != null && mapWithBillInfo.get(xid) != null) {
                    // Bill information comes from the map built by the bill-type query; the null
                    // checks let rows through without bill data when there is no map or the xid is
                    // absent from it.
                    txLogInfo.setBillId(mapWithBillInfo.get(xid).getBillId());
                    txLogInfo.setBillType(mapWithBillInfo.get(xid).getBillType());
                }
                result.add(txLogInfo);
            }
            return null;
        });

        return result;
    }

}
