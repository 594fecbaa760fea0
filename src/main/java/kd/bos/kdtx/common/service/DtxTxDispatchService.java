/*
 * Operations on recorded transactions: reading an xid's log entries, retrying branches described
 * as string maps, and collecting the branch execution info of every transaction tied to one
 * business id, keyed by string.
 */
package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;

/**
 * 分布式事务服务
 */
public interface DtxTxDispatchService {

    List<TxLogInfo> listTxLog(ListTxLogParam param);

    CompensateResponse manuallyRetry(List<Map<String, String>> infos);

    Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId);
}
