/*
 * Keeps, per database transaction id, a stack of distributed transactions waiting for that
 * database transaction to end, in a static concurrent map shared by all threads. Each add also
 * bumps the current request context's wait counter. An entry leaves the map only through
 * cleanWaitCommit.
 */
package kd.bos.kdtx.common.util;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;

/**
 * 按数据库事务id登记挂起的分布式事务
 */
public class KdtxSuspendProxy {

    private static final Map<Long, Stack<KdtxSuspendInfo>> waitCommits = new ConcurrentHashMap<>();

    public static void addWaitCommit(long dbTxId, KdtxSuspendInfo suspendInfo) {
        waitCommits.computeIfAbsent(dbTxId, id -> new Stack<>()).push(suspendInfo);
        KdtxRequestContext.get().incrWaitCommitSize();
    }

    /**
     * Returns null when nothing was ever added for this id, or after it was cleaned.
     */
    public static Stack<KdtxSuspendInfo> getWaitCommitInfo(long dbTxId) {
        return waitCommits.get(dbTxId);
    }

    public static void cleanWaitCommit(long dbTxId) {
        waitCommits.remove(dbTxId);
    }
}
