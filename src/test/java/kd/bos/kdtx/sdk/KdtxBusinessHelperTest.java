/*
 * Runs real EC transactions through DtxFactory with TestSupport's two branches and checks what
 * KdtxBusinessHelper reads back. The reads cover logs by scene and business id, logs grouped by
 * xid, paged logs by bill type, manual retry, and branch status lists. Setting the shared failure
 * flag makes Second throw, which leaves a transaction with an unfinished branch for the retry and
 * listing tests. Every transaction commits when its handle closes, and the helper returns the xid
 * for later lookups.
 */
package kd.bos.kdtx.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.kdtx.sdk.entity.TxLogInfoExt;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.kdtx.sdk.session.DtxFactory;

class KdtxBusinessHelperTest extends TestSupport {

    /**
     * branchBizIds go on both branches, while businessInfo is attached to the transaction as a
     * whole, so a test can tie a business id to a transaction by either route.
     */
    private static String commit(List<String> branchBizIds, List<String> businessInfo) {
        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            registerTwo(handle, "p", branchBizIds);
            handle.setBusinessInfo(businessInfo);
            // The return value is computed inside the try, while the handle is still open, before
            // try-with-resources closes it.
            return KdtxRequestContext.get().getXid();
        }
    }

    @Test
    void queriesTheLogsOfASceneAndBusinessId() {
        String xid = commit(List.of("log#1"), List.of());
        List<TxLogInfo> logs = KdtxBusinessHelper.queryTxLogInfo(SCENE, "log#1");
        // Two branches produce five logs in insertion order: BEGIN, one REGISTER per branch, and
        // one COMMIT per branch.
        assertEquals(List.of("BEGIN", "REGISTER", "REGISTER", "COMMIT", "COMMIT"), logs.stream().map(TxLogInfo::getActionTypeDesc).toList());
        assertEquals(Set.of(xid), Set.copyOf(logs.stream().map(TxLogInfo::getXid).toList()));
        assertTrue(KdtxBusinessHelper.queryTxLogInfo(SCENE, "log#none").isEmpty());
        // A blank scene is rejected rather than treated as matching every scene.
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfo("", "log#1"));
    }

    @Test
    void queriesTheLogsOfEveryTransactionWithABusinessId() {
        String branchXid = commit(List.of("any#1"), List.of());
        // The same id is a branch business id in the first transaction and business info in the
        // second. Both xids are expected, so the lookup covers both routes.
        String infoXid = commit(List.of(), List.of("any#1"));
        Map<String, List<TxLogInfo>> logs = KdtxBusinessHelper.queryTxLogInfo("any#1");
        assertEquals(Set.of(branchXid, infoXid), logs.keySet());
        // The transaction found only through its business info still has all five logs.
        assertEquals(5, logs.get(infoXid).size());
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfo(""));
    }

    @Test
    void pagesTheLogsOfBillTypesOlderThanTenMinutes() {
        String aged = commit(List.of(), List.of("bt_page#7"));
        commit(List.of(), List.of("bt_page#8"));
        // Only this transaction's logs are moved back 20 minutes. The other transaction is newer
        // than the ten-minute cutoff the test expects, so it must not appear.
        DB.execute(SYS, "UPDATE t_cbs_dtx_logs SET fcreate_time = ? WHERE fxid = ?",
                new Object[]{Timestamp.valueOf(LocalDateTime.now().minusMinutes(20)), aged});
        Timestamp since = Timestamp.valueOf(LocalDateTime.now().minusHours(1));
        // Pages hold 3 rows and the page index starts at 0. The five aged logs therefore split
        // into rows 1 to 3 on page 0 and rows 4 to 5 on page 1.
        List<TxLogInfoExt> page0 = KdtxBusinessHelper.queryTxLogInfoByBillTypes(List.of("bt_page"), since, 0, 3);
        List<TxLogInfoExt> page1 = KdtxBusinessHelper.queryTxLogInfoByBillTypes(List.of("bt_page"), since, 1, 3);
        // The order is the reverse of insertion, so COMMIT, COMMIT, REGISTER comes first and
        // REGISTER, BEGIN follows.
        assertEquals(List.of("COMMIT", "COMMIT", "REGISTER"), page0.stream().map(TxLogInfo::getActionTypeDesc).toList());
        assertEquals(List.of("REGISTER", "BEGIN"), page1.stream().map(TxLogInfo::getActionTypeDesc).toList());
        // In reverse order, First's REGISTER is the fourth log, which makes it the first row of
        // page 1. Its bill id "bt_page#7" is expected to split at '#' into bill type "bt_page" and
        // bill id "7". The descriptions come from the scene rows that setUp seeds.
        TxLogInfoExt register = page1.get(0);
        assertEquals(List.of(aged, "bt_page", "7", "Test scene", "Test branch", First.class.getName()), List.of(register.getXid(),
                register.getBillType(), register.getBillId(), register.getTxDesc(), register.getBranchDesc(), register.getBranchClazz()));
        assertTrue(KdtxBusinessHelper.queryTxLogInfoByBillTypes(List.of(), since, 0, 3).isEmpty());
        // An empty bill-type list gives an empty result, but a missing start time is an error.
        assertThrows(IllegalArgumentException.class, () -> KdtxBusinessHelper.queryTxLogInfoByBillTypes(List.of("bt_page"), null, 0, 3));
    }

    @Test
    void retriesAFailedTransactionByHand() {
        failure = "ledger down";
        String xid = commit(List.of("retry#1"), List.of());
        // Statuses are ordered by fseq: First finished with 1, and Second, which threw, is still
        // 0.
        assertEquals(List.of(1, 0), statuses(xid));
        failure = null;
        // Clearing the flag lets Second succeed on retry. It again receives First's response, and
        // records "second from first".
        assertTrue(KdtxBusinessHelper.manuallyRetry(SCENE, "retry#1").isSuccess());
        assertEquals(List.of(1, 1), statuses(xid));
        assertEquals("second from first", calls.get(calls.size() - 1));
        // A business id with no transaction gives null rather than a failed response.
        assertNull(KdtxBusinessHelper.manuallyRetry(SCENE, "retry#none"));
    }

    @Test
    void listsBranchesAndKeepsOnlyUncompletedOnes() {
        commit(List.of("rel#1"), List.of());
        failure = "ledger down";
        // Both transactions share the business id rel#1, but only this one leaves Second
        // unfinished.
        String failed = commit(List.of("rel#1"), List.of());
        Map<String, List<BranchExecuteInfo>> all = KdtxBusinessHelper.queryRelativeTxBranchExecuteInfos("rel#1");
        assertEquals(2, all.size());
        assertEquals(List.of(1, 0), all.get(failed).stream().map(BranchExecuteInfo::getBranchStatus).toList());
        Map<String, List<BranchExecuteInfo>> open = KdtxBusinessHelper.queryUncompletedRelativeTxBranchExecuteInfos("rel#1");
        // Only the failed xid has an uncompleted branch, and within it only Second is listed.
        assertEquals(Set.of(failed), open.keySet());
        assertEquals(List.of(Second.class.getName()), open.get(failed).stream().map(BranchExecuteInfo::getResource).toList());
    }
}
