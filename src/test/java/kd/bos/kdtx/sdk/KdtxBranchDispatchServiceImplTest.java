/*
 * Checks the branch dispatch service registered under "test". Each test asserts how it finds a
 * branch: either as a class named directly, or through a factory class's static getService called
 * with a short name. It also checks how the service decodes the parameter and the last return, and
 * how failures are reported. Results are observed through TestSupport's shared calls list, the
 * failure flag that makes branches throw, and the error code left in ResponseHeader.
 */
package kd.bos.kdtx.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.kdtx.common.dto.BranchInvokerAttachment;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.response.ResponseHeader;
import kd.bos.service.lookup.ServiceLookup;

class KdtxBranchDispatchServiceImplTest extends TestSupport {

    /**
     * JUnit creates a new test instance for each test method, so this lookup runs once per test.
     */
    private final DtxBranchDispatchService service = ServiceLookup.lookup(DtxBranchDispatchService.class, "test");

    /**
     * Sets only the JSON bytes and leaves the param type, param string and attachment unset, so
     * every use of this helper goes through the bytes-only decoding path.
     */
    private static BranchInvokerParam typed(Object param) {
        BranchInvokerParam invokerParam = new BranchInvokerParam();
        invokerParam.setParasBytes(JsonUtils.serialization(param));
        return invokerParam;
    }

    @Test
    void resolvesClassByNameAndShortNameByFactory() throws Exception {
        // The factory's class name comes first and the name "tcc" second.
        // Factory.getService("tcc") returns a new Tcc, so prepare reaches doTry and rollback
        // reaches doCancel, recording "try a" and then "cancel b".
        service.prepare(Factory.class.getName(), "tcc", typed("a"));
        service.rollback(Factory.class.getName(), "tcc", typed("b"));
        assertEquals(List.of("try a", "cancel b"), calls);
        // The factory argument is a name that resolves to nothing, and the resource is Tcc's own
        // class name. doConfirm joins the parameter and the last return with "|", and no last
        // return was set, so the result is "c|null".
        assertEquals("c|null", service.commit("unused", Tcc.class.getName(), typed("c")));
    }

    @Test
    void decodesTheParameterAndTheLastReturn() throws Exception {
        String resource = Tcc.class.getName();
        // The map is decoded and printed as {k=1}, and the last return as "last", so doConfirm
        // yields "{k=1}|last".
        BranchInvokerParam invokerParam = typed(new HashMap<>(Map.of("k", 1)));
        invokerParam.setLastReturn(JsonUtils.serialization("last"));
        assertEquals("{k=1}|last", service.commit("unused", resource, invokerParam));

        invokerParam = new BranchInvokerParam();
        // This is the typed-string path: the param type Integer together with the param string
        // "42" decodes to 42.
        invokerParam.setParamType(Integer.class.getName());
        invokerParam.setParamStr("42");
        assertEquals("42|null", service.commit("unused", resource, invokerParam));
        // The param type and param string are still set from the previous step, yet the expected
        // result is 7, so the bytes take precedence over paramStr.
        invokerParam.setParasBytes(JsonUtils.serialization(7L));
        assertEquals("7|null", service.commit("unused", resource, invokerParam));

        invokerParam = new BranchInvokerParam();
        // These bytes are plain text rather than JSON. The attachment names Upper as the
        // serializer, and Upper upper-cases the text, giving "PLAIN|null".
        invokerParam.setParasBytes("plain".getBytes());
        invokerParam.setAttachment(new BranchInvokerAttachment());
        invokerParam.getAttachment().setSerializer(Upper.class.getName());
        assertEquals("PLAIN|null", service.commit("unused", resource, invokerParam));
    }

    @Test
    void reportsBranchAndResolutionErrors() {
        String resource = Tcc.class.getName();
        // With failure set, Tcc.doConfirm throws IllegalStateException. Because the parameter is
        // "kd", its cause is a KDException with code stock.short, and the test expects that code
        // in the response header.
        failure = "short of bolts";
        BranchBizException failed = assertThrows(BranchBizException.class, () -> service.commit("unused", resource, typed("kd")));
        assertInstanceOf(IllegalStateException.class, failed.getCause());
        assertEquals("stock.short", ResponseHeader.get().getErrorCode().getCode());
        // The failure flag is still set, but the parameter "plain" gives the IllegalStateException
        // no KDException cause, so the header is expected to carry the generic invocation code
        // instead.
        assertThrows(BranchBizException.class, () -> service.commit("unused", resource, typed("plain")));
        assertEquals("mserviceInvoke/InvocationTargetException", ResponseHeader.get().getErrorCode().getCode());

        // First is an EventualConsistencyService subclass with no doTry of its own, and preparing
        // it is expected to fail with KDException.
        assertThrows(KDException.class, () -> service.prepare("unused", First.class.getName(), typed("a")));
        assertThrows(KdtxException.class, () -> service.commit("no.such.Factory", "no.such.Service", typed("a")));
        // The type name cannot be loaded and there is no parameter string or bytes, so resolution
        // is expected to fail with KdtxException.
        BranchInvokerParam unknownType = new BranchInvokerParam();
        unknownType.setParamType("no.such.Type");
        assertThrows(KdtxException.class, () -> service.commit("unused", resource, unknownType));
    }

    @Test
    void doConfirmCommitsOrRollsBackItsOwnTransaction() throws Exception {
        DtxResponse last = new DtxResponse();
        last.setData("from first");
        // Second.execute reads "from first" from the last response and returns null, which
        // doConfirm is expected to pass through.
        assertEquals(null, new Second().doConfirm("ok", last));
        failure = "refused";
        // Second inserts "second refused" before it checks the failure flag and throws.
        assertThrows(IllegalStateException.class, () -> new Second().doConfirm("refused", last));
        // Only "second ok" may remain in the table. That proves each doConfirm call ran in a
        // transaction of its own: the refused insert was rolled back while the ok insert was
        // committed.
        assertEquals(List.of("second ok"), column("SELECT fid FROM t_test_order WHERE fid IN ('second ok', 'second refused')"));
    }
}
