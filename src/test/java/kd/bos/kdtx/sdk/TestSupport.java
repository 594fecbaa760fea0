/*
 * Shared fixture for the SDK tests. Before each test it seeds a transaction scene, a branch scene
 * and an order table on route "sys". It also supplies branch classes whose behavior is steered by
 * static fields: calls records each invocation, failure makes Second and Tcc.doConfirm throw, and
 * firstThread holds the thread that last ran First. setUp resets these fields because they are
 * static and outlive each test. Helpers read a query's first column, list branch statuses, and
 * poll until a condition holds.
 */
package kd.bos.kdtx.sdk;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.service.KdtxSerializer;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.DTXHandle;

/**
 * Scenes, a business table and branch classes that record their calls.
 */
public abstract class TestSupport {

    /**
     * Every table in these tests lives on this route. DB.connect opens it as an in-memory H2
     * database unless the system property db.url.sys names another URL.
     */
    static final DBRoute SYS = DBRoute.of("sys");

    static final String SCENE = "test_scene";

    /**
     * A copy-on-write list, so a branch running on another thread can append while the test thread
     * reads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * When this is non-null, Second and Tcc.doConfirm throw IllegalStateException with it as the
     * message. setUp resets it to null.
     */
    static volatile String failure;

    static volatile Thread firstThread;

    @BeforeEach
    void setUp() {
        calls.clear();
        failure = null;
        // MERGE keyed on fcode makes the seeding repeatable before every test without duplicate
        // rows. The order table is never cleared, so tests query only their own ids.
        DB.execute(SYS, "MERGE INTO t_cbs_dtx_tx_scenes (fid, fcode, fname) KEY (fcode) VALUES (1, ?, 'Test scene')", new Object[]{SCENE});
        DB.execute(SYS, "MERGE INTO t_cbs_dtx_branch_scenes (fid, fcode, fname) KEY (fcode) VALUES (1, 'test_branch', 'Test branch')", null);
        DB.execute(SYS, "CREATE TABLE IF NOT EXISTS t_test_order (fid VARCHAR(64))", null);
    }

    public static class First extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            // Records the thread that ran First and returns "from first", which the tests expect
            // Second to receive as lastReturn.
            firstThread = Thread.currentThread();
            calls.add("first " + param);
            DtxResponse response = new DtxResponse();
            response.setData("from first");
            return response;
        }
    }

    public static class Second extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            // The row is inserted before the failure check, so a failed run has written something
            // that only a rollback removes. The cast assumes a DtxResponse as lastReturn; null
            // would throw after the insert.
            insertOrder("second " + param);
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
            calls.add("second " + ((DtxResponse) lastReturn).getData());
            return null;
        }
    }

    public static class Tcc {
        public void doTry(Object param) {
            calls.add("try " + param);
        }

        public Object doConfirm(Object param, Object lastReturn) {
            if (failure != null) {
                // Only the parameter "kd" gets a KDException cause with code stock.short. Any
                // other parameter throws with no cause.
                throw new IllegalStateException(failure, "kd".equals(param) ? new KDException(new ErrorCode("stock.short", failure)) : null);
            }
            // For example, parameter "c" with no last return gives "c|null".
            return param + "|" + lastReturn;
        }

        public void doCancel(Object param) {
            calls.add("cancel " + param);
        }
    }

    public static class Factory {
        public static Object getService(String name) {
            // Each call returns a new Tcc for "tcc" and null for any other name.
            return "tcc".equals(name) ? new Tcc() : null;
        }
    }

    public static class Upper implements KdtxSerializer {
        @Override
        public Object deserialize(byte[] bytes) {
            // Decodes the bytes with the platform default charset before upper-casing them.
            return new String(bytes).toUpperCase();
        }
    }

    /**
     * First is registered before Second and gets the branch scene test_branch, while Second has
     * none. The tests expect Second's lastReturn to be First's response.
     */
    static void registerTwo(DTXHandle handle, String param, List<String> bizIds) {
        handle.register("test", "first", First.class.getName(), new Param(param), "test_branch", bizIds);
        handle.register("test", "second", Second.class.getName(), new Param(param), null, bizIds);
    }

    static void insertOrder(String id) {
        DB.execute(SYS, "INSERT INTO t_test_order (fid) VALUES (?)", new Object[]{id});
    }

    /**
     * Collects the first column of every row, binding params positionally.
     */
    static List<Object> column(String sql, Object... params) {
        return DB.query(SYS, sql, params, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
            return values;
        });
    }

    static List<Object> statuses(String xid) {
        // Ordering by fseq lists the branches in the order registerTwo registered them.
        return column("SELECT fstatus FROM t_cbs_dtx_branch WHERE fxid = ? ORDER BY fseq", xid);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds in all. It then checks once more
        // before failing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("condition not reached");
        }
    }
}
