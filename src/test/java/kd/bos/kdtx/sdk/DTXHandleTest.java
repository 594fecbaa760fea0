/*
 * Drives DTXHandle and the sessions end to end against the tables AbstractSession writes, using
 * TestSupport's scene, its shared list of recorded branch calls and its helpers that read branch
 * statuses and table columns. Status lists hold BranchStatus codes and log lists ActionType codes,
 * so each expectation can be checked against those enums.
 */
package kd.bos.kdtx.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;

class DTXHandleTest extends TestSupport {

    @Test
    void commitConfirmsBranchesInOrderAfterTheDatabaseCommit() throws Exception {
        // Runs the same scenario sync and then async; calls is shared, so it is cleared at the
        // start of each round.
        for (boolean async : new boolean[]{false, true}) {
            calls.clear();
            String xid;
            try (DTXHandle handle = DtxFactory.beginEC(SCENE, async, false, null)) {
                xid = KdtxRequestContext.get().getXid();
                assertNotNull(DtxContext.getDtxSession());
                registerTwo(handle, "p", List.of("commit#" + async));
                // Nothing is confirmed while the handle is open; branches run only after it
                // closes.
                assertTrue(calls.isEmpty());
            }
            assertNull(DtxContext.getDtxSession());
            // Polled because in the async round the branches run on a background thread; 1, 1
            // means both COMMITTED.
            await(() -> statuses(xid).equals(List.of(1, 1)));
            // The second call shows the first branch's return reaching the second branch through
            // lastReturn.
            assertEquals(List.of("first p", "second from first"), calls);
            // In the async round another thread ran the first branch.
            assertEquals(async, firstThread != Thread.currentThread());
            // 1, 2, 2, 3, 3 is one BEGIN, two REGISTER and two COMMIT entries, in the order they
            // were written.
            assertEquals(List.of(1, 2, 2, 3, 3), column("SELECT faction_type FROM t_cbs_dtx_logs WHERE fxid = ? ORDER BY fid", xid));
        }
    }

    @Test
    void rollbackRunsNoBranch() {
        String xid;
        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            xid = KdtxRequestContext.get().getXid();
            insertOrder("rolled back");
            registerTwo(handle, "p", List.of());
            // Rolling back the database transaction sends this EC session down the rollback path,
            // which calls no branch.
            handle.markRollback();
        }
        assertTrue(calls.isEmpty());
        // The order row went away with the database rollback.
        assertEquals(List.of(), column("SELECT fid FROM t_test_order WHERE fid = 'rolled back'"));
        // The branch rows still exist, both ROLLBACKED, with two successful ROLLBACK (code 4) log
        // entries.
        assertEquals(List.of(2, 2), statuses(xid));
        assertEquals(List.of(2L), column("SELECT COUNT(*) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 4 AND fresult = 1", xid));
    }

    @Test
    void unknownSceneFailsAndLeavesNoTransactionOpen() {
        // The scene code matches no scene row, so begin's insert affects zero rows.
        assertThrows(BeginDtxException.class, () -> DtxFactory.beginEC("no_such_scene", false, false, null));
        // beginEC rolled back and closed the database transaction it had opened.
        assertFalse(TX.inTX());
        // A following begin on the same thread still works.
        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            assertNotNull(DtxContext.getDtxSession());
        }
    }

    @Test
    void failingBranchStopsTheCommit() {
        // The message a branch call fails with, looked for below in the failure log's remark.
        failure = "stock service down";
        String xid;
        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            xid = KdtxRequestContext.get().getXid();
            insertOrder("kept");
            registerTwo(handle, "p", List.of());
            // A third branch, registered after the one that fails.
            handle.register("test", "first", First.class.getName(), new Param("third"));
        }
        // 1, 0, 0: the first branch was confirmed, the walk stopped at the second, and the third
        // was never called.
        assertEquals(List.of(1, 0, 0), statuses(xid));
        List<Object> remarks = column("SELECT fremark FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 3 AND fresult = 0", xid);
        assertEquals(1, remarks.size());
        assertTrue(((String) remarks.get(0)).contains("stock service down"));
        // The business row stays committed although a branch failed.
        assertEquals(List.of("kept"), column("SELECT fid FROM t_test_order WHERE fid = 'kept'"));
    }

    @Test
    void secondHandleSuspendsTheFirstAndOneCommitConfirmsBoth() {
        String outerXid;
        String innerXid;
        try (DTXHandle outer = DtxFactory.beginEC(SCENE, false, false, null)) {
            outerXid = KdtxRequestContext.get().getXid();
            outer.register("test", "first", First.class.getName(), new Param("outer"));
            try (DTXHandle inner = DtxFactory.beginEC(SCENE, false, false, null)) {
                innerXid = KdtxRequestContext.get().getXid();
                inner.register("test", "first", First.class.getName(), new Param("inner"));
            }
            // Closing the inner handle confirmed nothing; its branch waits for the outer handle.
            assertTrue(calls.isEmpty());
        }
        // One completion confirms both transactions, the inner one first.
        assertEquals(List.of("first inner", "first outer"), calls);
        assertEquals(List.of(1), statuses(outerXid));
        assertEquals(List.of(1), statuses(innerXid));
    }

    @Test
    void suspendedTccSessionIsCancelledWhenTheTransactionRollsBack() {
        String tccXid;
        try (TXHandle tx = TX.required()) {
            TCCSession tcc = DtxFactory.createTCC(SCENE);
            tcc.begin();
            tccXid = KdtxRequestContext.get().getXid();
            // The empty bizId writes no business row, and the null branch scene code leaves the
            // branch's scene id null.
            tcc.register("test", "tcc", Tcc.class.getName(), new Param("t"), null, "");
            // Beginning an EC inside the open database transaction suspends the current TCC
            // session.
            try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
                handle.register("test", "first", First.class.getName(), new Param("ec"));
            }
            // Rolling back cancels the TCC branch, while the EC branch is never called.
            tx.markRollback();
        }
        assertEquals(List.of("cancel t"), calls);
        assertEquals(List.of(2), statuses(tccXid));
    }

    @Test
    void callbackReceivesItsAppsBranches() {
        DTXCallback callback = new DTXCallback() {
            @Override
            public void prepare(String appServiceFactory, String resourceName, Object... paras) {
            }

            @Override
            public Object commit(String appServiceFactory, String resourceName, Object... paras) {
                calls.add(appServiceFactory + " " + resourceName);
                return null;
            }

            @Override
            public void rollback(String appServiceFactory, String resourceName, Object... paras) {
            }
        };
        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            // Set before register and completion; the id local matches the app id of the branch
            // below.
            handle.setCallback("local", callback);
            handle.register("test", "local", "orderService");
        }
        // The factory name comes from cloud id test and app id local, and the callback received
        // the call instead of a looked-up service.
        assertEquals(List.of("kd.test.local.ServiceFactory orderService"), calls);
    }
}
