// Example host: does the host's part only. It configures a scene, opens an EC transaction with two branches
// for the business ids given as arguments, commits it and prints the flow that KdtxBusinessHelper reads back.
package kd.bos.kdtx.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.bos.kdtx.sdk.session.DTXHandle;
import kd.bos.kdtx.sdk.session.DtxFactory;

public class ExampleHost {

    private static final String SCENE = "example_bill_save";

    public static class ReserveStock extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            DtxResponse response = new DtxResponse();
            response.setData("stock reserved for " + param);
            return response;
        }
    }

    public static class PostLedger extends EventualConsistencyService {
        @Override
        public DtxResponse execute(Object param, Object lastReturn) {
            System.out.println("PostLedger received: " + ((DtxResponse) lastReturn).getData());
            return null;
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: mvn -q compile exec:java -Dexec.args=\"<businessId> [<businessId> ...]\"");
            return;
        }
        List<String> businessIds = Arrays.asList(args);
        DBRoute sys = DBRoute.of("sys");
        DB.execute(sys, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname) VALUES (?, ?, ?)", new Object[]{1L, SCENE, "Save a bill"});
        DB.execute(sys, "INSERT INTO t_cbs_dtx_branch_scenes (fid, fcode, fname) VALUES (?, ?, ?)", new Object[]{1L, "example_stock", "Reserve stock"});

        try (DTXHandle handle = DtxFactory.beginEC(SCENE, false, false, null)) {
            Param param = new Param(String.join(" ", businessIds));
            handle.register("example", "stock", ReserveStock.class.getName(), param, "example_stock", businessIds);
            handle.register("example", "ledger", PostLedger.class.getName(), param, null, businessIds);
            handle.setBusinessInfo(businessIds);
        }

        System.out.println("Logs of " + SCENE + " for " + args[0] + ":");
        for (TxLogInfo log : KdtxBusinessHelper.queryTxLogInfo(SCENE, args[0])) {
            System.out.println("  " + log.getActionTypeDesc() + " result=" + log.getResult() + " xid=" + log.getXid()
                    + (log.getBranchClazz() == null ? "" : " branch=" + log.getBranchClazz()));
        }
        System.out.println("Branches for " + args[0] + ":");
        for (Map.Entry<String, List<BranchExecuteInfo>> entry : KdtxBusinessHelper.queryRelativeTxBranchExecuteInfos(args[0]).entrySet()) {
            for (BranchExecuteInfo branch : entry.getValue()) {
                System.out.println("  xid=" + entry.getKey() + " " + branch.getResource() + " "
                        + Arrays.stream(BranchStatus.values()).filter(s -> s.getCode() == branch.getBranchStatus()).findFirst().get());
            }
        }
    }
}
