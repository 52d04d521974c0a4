/*
 * Exercises the per-biz signed HTTP adapter against a local ApiGateway, or a MockWebServer for
 * scripted statuses. It covers signing and echo, monitor events, retry counting and cancellation,
 * the 2203 calibrate-and-resend path, the HTTP DNS fallback on a refused connection and the
 * exception-to-code table. It also covers DNS account selection, per-api timeouts, mock merge and
 * replace, and jsonMerge. setUp must run in its order: context, gateway and secret, global info,
 * init, then fetch the adapter. Service registrations and singletons are static, so tests that
 * change them restore them in finally.
 */
package com.alibaba.zennorio.plugin;

import static com.alibaba.zennorio.plugin.TestSupport.awaitLog;
import static com.alibaba.zennorio.plugin.TestSupport.request;
import static com.alibaba.zennorio.plugin.TestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.zennorio.gateway.ApiGateway;
import com.alibaba.zennorio.plugin.mock.MockService;
import com.alibaba.zennorio.plugin.retrofit.NetErrorTransform;
import com.alibaba.zennorio.plugin.retrofit.OkHttpDNS;
import com.alibaba.zennorio.plugin.retrofit.RetrofitHttpRequest;
import com.alibaba.zennorio.plugin.retrofit.RetrofitInitialization;
import com.alibaba.zennorio.plugin.retrofit.RetrofitLoadRequestImpl;
import com.alibaba.zennorio.plugin.retrofit.RetrofitRetryCallback;
import com.alibaba.zennorio.plugin.util.ACGGameEventUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.model.CGGlobalInfo;
import com.alibaba.zennorio.service.model.CGHttpRequest;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.protocol.CGEmasInitProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.protocol.crash.ICrashReporterProtocol;
import com.alibaba.zennorio.service.protocol.httpdns.CGHttpDnsEnvProtocol;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;
import com.alibaba.zennorio.service.utils.CGGlobalUtils;
import com.alibaba.zennorio.service.utils.ContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Credentials and the adapter instance are keyed by this biz name.
     */
    private static final String BIZ = "biz-http";

    private ApiGateway gateway;
    private CGHttpRequestProtocol adapter;

    /**
     * Each test gets a fresh gateway, which tearDown stops. The ak and sk must be set before init
     * and must match the gateway's secret.
     */
    @Before
    public void setUp() throws IOException {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        gateway = ApiGateway.start();
        gateway.addSecret("ak-1", "sk-1");
        CGGlobalInfo info = CGGlobalUtils.getGlobalInfo(BIZ);
        info.setAk("ak-1");
        info.setSk("sk-1");
        info.setToken("token-1");
        ZennoRioService.getService(CGEmasInitProtocol.class).init(BIZ);
        adapter = ZennoRioService.getMultipInstanceService(BIZ, CGHttpRequestProtocol.class);
    }

    @After
    public void tearDown() throws IOException {
        gateway.stop();
    }

    @Test
    public void signedGetAndPostReachTheGateway() throws Exception {
        // The value holds a space, an asterisk and a tilde, so a 200 with the value echoed
        // unchanged shows that encoding and the signature agree on these characters.
        CGHttpRequest get = request(gateway.url(), "GET", "echo", "a", "1 2*~");
        get.accountId = "account-1";
        CGHttpResponse response = send(adapter, get);
        assertEquals("200", response.retCode);
        JSONObject echo = JSON.parseObject(response.dataJson);
        assertEquals("GET", echo.getString("method"));
        assertEquals("/echo", echo.getString("path"));
        assertEquals("1 2*~", echo.getJSONObject("params").getString("a"));
        assertEquals("application/json", JSON.parseObject(response.headerStr).getString("Content-Type"));
        // The GET's extendLog has no isHttpDns key, while the POST's below has it set to false.
        assertNull(JSON.parseObject(response.extendLog).get("isHttpDns"));

        CGHttpResponse post = send(adapter, request(gateway.url(), "POST", "form", "b", "2"));
        echo = JSON.parseObject(post.dataJson);
        assertEquals("POST", echo.getString("method"));
        assertEquals("2", echo.getJSONObject("params").getString("b"));
        assertEquals(Boolean.FALSE, JSON.parseObject(post.extendLog).get("isHttpDns"));

        // each response gives a monitor event; the POST's carries the network timing
        String event = awaitLog(CGGameEventUtil.TAG, "/form");
        // The log line has a prefix before its JSON, so parsing starts at the first brace.
        JSONObject params = JSON.parseObject(event.substring(event.indexOf('{')));
        assertTrue(params.getString("monitor_api").endsWith("/form"));
        // The timing is itself a JSON string inside the params and is parsed a second time.
        JSONObject timing = JSON.parseObject(params.getString("monitor_period_cost_time"));
        assertTrue(timing.getLongValue("callStart") > 0);
        assertTrue(timing.getLongValue("callEnd") >= timing.getLongValue("callStart"));
    }

    @Test
    public void aFailureWithoutAResponseIsStillReported() throws Exception {
        // With a null response and only an error text, submitRetrofitResponseStatics still logs an
        // event that contains that text.
        RetrofitHttpRequest failed = new RetrofitHttpRequest();
        failed.apiName = "lost-api";
        ACGGameEventUtil.submitRetrofitResponseStatics(failed, null, "connection reset", null, BIZ);
        awaitLog(CGGameEventUtil.TAG, "connection reset");
    }

    @Test
    public void aWrongSecretFailsTheSignature() throws Exception {
        // The sk is changed after init while the gateway still expects sk-1, so the signature
        // check fails; retryCount 0 keeps it to a single 403 attempt.
        CGGlobalUtils.getGlobalInfo(BIZ).setSk("other");
        CGHttpRequest get = request(gateway.url(), "GET", "echo", "a", "1");
        get.retryCount = 0;
        assertEquals("403", send(adapter, get).retCode);
    }

    @Test
    public void failuresAreRetriedRetryCountTimes() throws Exception {
        MockWebServer server = new MockWebServer();
        // The queue holds five 500s, then a dropped connection, then a 200. The default retryCount
        // makes 3 requests, which consume three 500s. retryCount 1 then makes 2 more, for 5 in
        // total. The last call first meets the dropped connection and its retry gets the 200.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        String domain = "http://127.0.0.1:" + server.getPort();
        try {
            // left at -1: two retries
            assertEquals("500", send(adapter, request(domain, "GET", "status")).retCode);
            assertEquals(3, server.getRequestCount());

            CGHttpRequest once = request(domain, "GET", "status");
            once.retryCount = 1;
            assertEquals("500", send(adapter, once).retCode);
            assertEquals(5, server.getRequestCount());

            // a network failure is retried too
            assertEquals("200", send(adapter, request(domain, "GET", "status")).retCode);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aCancelledRequestIsNotRetried() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        try {
            CGHttpRequest request = request("http://127.0.0.1:" + server.getPort(), "GET", "status");
            RetrofitHttpRequest retrofitRequest = new RetrofitHttpRequest();
            retrofitRequest.domain = request.domain;
            retrofitRequest.apiName = request.apiName;
            retrofitRequest.method = request.method;
            retrofitRequest.parameters = request.parameters;
            retrofitRequest.retryCount = 2;
            // A callback with a retry count of 2 wraps the same request, so without the cancel the
            // second queued 500 would be fetched.
            RetrofitRetryCallback<ResponseBody> callback = new RetrofitRetryCallback<>(null, 2, 50, request,
                    response -> { }, retrofitRequest, BIZ);
            new RetrofitLoadRequestImpl(BIZ).doRetrofitLoadRequest(retrofitRequest, callback,
                    RetrofitInitialization.initRetrofit(RuntimeEnvironment.getApplication(), 0, "status", false, 0));
            // Waits until the first attempt has reached the server, so the cancel falls after the
            // send and before any retry.
            server.takeRequest();
            callback.cancelCall();
            // Advances real time and the main looper in 10 ms steps, about 300 ms in all, so a
            // scheduled retry would have had the chance to run.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // No second request arrives, which shows that the cancel stopped the retry.
            assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void resultStatus2203CalibratesTimeAndResendsOnce() throws Exception {
        // With the gateway an hour ahead the request still succeeds, and the stored timestamp
        // difference is no longer 0, which shows that calibration took place.
        gateway.setClockOffset(3600_000L);
        CGHttpResponse response = send(adapter, request(gateway.url(), "GET", "echo", "a", "1"));
        assertEquals("200", response.retCode);
        assertEquals("GET", JSON.parseObject(response.dataJson).getString("method"));
        assertNotEquals(0, ZennoRioService.getService(CGTimestampProtocol.class).getTimestampDiff());

        MockWebServer server = new MockWebServer();
        // Three 2203 responses are queued but only two are used. The first starts calibration and
        // one resend, and the resend's 2203 comes back in headerStr without a further resend.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().addHeader("Result-Status", "2203")
                    .addHeader("Timestamp", "2030-01-01T00:00:00Z").setBody("{}"));
        }
        server.start();
        try {
            response = send(adapter, request("http://127.0.0.1:" + server.getPort(), "GET", "echo"));
            assertEquals("2203", JSON.parseObject(response.headerStr).getString("Result-Status"));
            assertEquals(2, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void refusedConnectionWithHttpDnsIsResentWithoutIt() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves it with no listener, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CGHttpRequest request = request("http://127.0.0.1:" + closedPort, "POST", "refused");
        request.retryCount = 0;
        // The request goes in with isHttpDns set. After the refusal the same object has it
        // cleared, and the retCode is -407 with its matching message. The monitor event also
        // carries code -407.
        request.isHttpDns = true;
        CGHttpResponse response = send(adapter, request);
        assertEquals("-407", response.retCode);
        assertEquals("服务端连接失败", response.retMsg);
        assertFalse(request.isHttpDns);
        assertTrue(awaitLog(CGGameEventUtil.TAG, "/refused").contains("\"code\":\"-407\""));
    }

    @Test
    public void networkErrorsMapToCodesAndMessages() {
        // SSLHandshakeException maps to -402, UnknownHostException to -405 while connected,
        // InterruptedIOException to -400 and ConnectException to -407. Any other IOException, or
        // null, maps to 100.
        assertEquals(-402, NetErrorTransform.getNetError(new SSLHandshakeException("x")));
        assertEquals("签名检验失败", NetErrorTransform.getNetErrorMsg(new SSLHandshakeException("x")));
        assertEquals(-405, NetErrorTransform.getNetError(new UnknownHostException("x")));
        assertEquals(-400, NetErrorTransform.getNetError(new InterruptedIOException("timeout")));
        assertEquals("请求连接超时", NetErrorTransform.getNetErrorMsg(new InterruptedIOException("timeout")));
        assertEquals(-407, NetErrorTransform.getNetError(new ConnectException("x")));
        assertEquals(100, NetErrorTransform.getNetError(new IOException("x")));
        assertEquals(100, NetErrorTransform.getNetError(null));
        assertEquals("未知错误", NetErrorTransform.getNetErrorMsg(new IOException("x")));

        // Once the shadow reports no active network, the same UnknownHostException maps to -406
        // with its own message instead of -405, so the mapping depends on the network state.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        assertEquals(-406, NetErrorTransform.getNetError(new UnknownHostException("x")));
        assertEquals("网络未连接", NetErrorTransform.getNetErrorMsg(new UnknownHostException("x")));
    }

    @Test
    public void httpDnsResolvesWithAnAccountAndTheSystemWithout() throws Exception {
        // The singleton field is reset through reflection so that each getInstance builds a new
        // instance from the services registered at that moment; finally resets it once more.
        Field instance = OkHttpDNS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        try {
            instance.set(null, null);
            OkHttpDNS noAccount = OkHttpDNS.getInstance(RuntimeEnvironment.getApplication());
            // With no account, lookup goes through system DNS. After updateHttpDnsAccount sets
            // one, the same lookup goes through http-dns.
            assertEquals("127.0.0.1", noAccount.lookup("localhost").get(0).getHostAddress());
            awaitLog("OkHttpDNS", "get ip from system dns");
            noAccount.updateHttpDnsAccount("{\"accountId\":\"100\",\"secret\":\"s\"}");
            noAccount.lookup("localhost");
            awaitLog("OkHttpDNS", "get ip from http-dns");

            instance.set(null, null);
            // This time the account comes from CGHttpDnsEnvProtocol at construction, and the new
            // instance has a non-empty session id.
            CGHttpDnsEnvProtocol env = () -> "{\"accountId\":\"200\",\"secret\":\"s\"}";
            ZennoRioService.registerService(CGHttpDnsEnvProtocol.class, env);
            OkHttpDNS withAccount = OkHttpDNS.getInstance(RuntimeEnvironment.getApplication());
            assertFalse(withAccount.getSessionId().isEmpty());
            assertEquals("127.0.0.1", withAccount.lookup("localhost").get(0).getHostAddress());
            assertTrue(awaitLog("OkHttpDNS", "get ip from http-dns").contains("127.0.0.1"));

            // a server config without an account keeps the default one
            instance.set(null, null);
            // The env config is empty, so the account keys from the crash reporter's config,
            // spelled as they are there, still yield a session id.
            ZennoRioService.registerService(CGHttpDnsEnvProtocol.class, (CGHttpDnsEnvProtocol) () -> "{}");
            ZennoRioService.registerService(ICrashReporterProtocol.class,
                    (ICrashReporterProtocol) () -> "{\"httpDnsAccountId\":\"300\",\"httpDnsSecrect\":\"s\"}");
            assertFalse(OkHttpDNS.getInstance(RuntimeEnvironment.getApplication()).getSessionId().isEmpty());
        } finally {
            ZennoRioService.registerService(ICrashReporterProtocol.class, null);
            ZennoRioService.registerService(CGHttpDnsEnvProtocol.class, null);
            instance.set(null, null);
        }
    }

    @Test
    public void aRequestTimeoutBecomesItsApisConnectTimeout() throws Exception {
        // The request's timeoutMilliseconds becomes its api's connect timeout. The next request,
        // for another api, logs 5000, so the value does not carry over.
        CGHttpRequest get = request(gateway.url(), "GET", "slow-api");
        get.timeoutMilliseconds = 1234;
        send(adapter, get);
        awaitLog("DynamicTimeoutInterceptor", "slow-api, connectTimeout:1234");
        send(adapter, request(gateway.url(), "GET", "other-api"));
        awaitLog("DynamicTimeoutInterceptor", "other-api, connectTimeout:5000");
    }

    @Test
    public void mockMergesOrReplacesTheListedApisOnly() throws Exception {
        MockProtocol mock = ZennoRioService.getService(MockProtocol.class);
        // With type 0 the listed /echo keeps its real path and param a, while responseConfig
        // overrides method and adds param b. The unlisted /other is left alone. With type 1,
        // dataJson and mData become exactly the responseConfig, and turning the switch off brings
        // back the real answer.
        mock.setMockSwitch(true);
        String listed = gateway.url() + "/echo";
        mock.setMockConfig("{\"type\":0,\"filterApiNames\":[\"" + listed + "\"],"
                + "\"responseConfig\":{\"method\":\"MOCK\",\"params\":{\"b\":\"2\"}}}");
        JSONObject merged = JSON.parseObject(send(adapter, request(gateway.url(), "GET", "echo", "a", "1")).dataJson);
        assertEquals("MOCK", merged.getString("method"));
        assertEquals("/echo", merged.getString("path"));
        assertEquals("1", merged.getJSONObject("params").getString("a"));
        assertEquals("2", merged.getJSONObject("params").getString("b"));

        JSONObject other = JSON.parseObject(send(adapter, request(gateway.url(), "GET", "other", "a", "1")).dataJson);
        assertEquals("GET", other.getString("method"));

        mock.setMockConfig("{\"type\":1,\"filterApiNames\":[\"" + listed + "\"],\"responseConfig\":{\"method\":\"MOCK\"}}");
        CGHttpResponse replaced = send(adapter, request(gateway.url(), "GET", "echo", "a", "1"));
        assertEquals("{\"method\":\"MOCK\"}", replaced.dataJson);
        assertEquals("MOCK", replaced.mData.getString("method"));

        mock.setMockSwitch(false);
        assertEquals("GET", JSON.parseObject(send(adapter, request(gateway.url(), "GET", "echo")).dataJson).getString("method"));
    }

    @Test
    public void jsonMergeKeepsTargetValuesAndMergesNestedObjectsAndArrays() {
        // Keys from both objects are kept, and the target's value wins a conflict, as e becomes 6.
        // Nested objects are merged recursively, and arrays are merged element by element by
        // index, so list[0] gains z and list[1] takes y 7. A null target returns the source's
        // content.
        JSONObject source = JSON.parseObject("{\"a\":1,\"b\":{\"c\":2,\"e\":5},\"list\":[{\"x\":1},{\"y\":2}]}");
        JSONObject target = JSON.parseObject("{\"b\":{\"d\":3,\"e\":6},\"list\":[{\"z\":9},{\"y\":7}]}");
        JSONObject merged = MockService.jsonMerge(source, target);
        assertEquals(JSON.parseObject("{\"a\":1,\"b\":{\"c\":2,\"d\":3,\"e\":6},\"list\":[{\"x\":1,\"z\":9},{\"y\":7}]}"), merged);
        assertEquals(source, MockService.jsonMerge(source, null));
    }
}
