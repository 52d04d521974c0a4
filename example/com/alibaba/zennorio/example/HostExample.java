/*
 * Runs the SDK host's side of the plugin as one scripted demo under Robolectric, printing each
 * step. It starts a local signing ApiGateway and gives it the same key pair that the global info
 * for BIZ carries, then loads endpoint config and initialises BIZ. It sends signed requests
 * through the per-biz HTTP instance, skews the gateway clock to show time calibration, and runs
 * one request under a type 0 mock. After the gateway stops, it registers a printing tracker and a
 * downlink receiver, binds the app and a user on the keep-alive channel, and delivers one message
 * through CGAliyunAccsCallBackService. The steps share the static service registry, so their order
 * matters.
 */
package com.alibaba.zennorio.example;

import static com.alibaba.zennorio.plugin.TestSupport.await;
import static com.alibaba.zennorio.plugin.TestSupport.request;
import static com.alibaba.zennorio.plugin.TestSupport.send;

import android.app.Application;
import android.content.Intent;

import com.alibaba.zennorio.gateway.ApiGateway;
import com.alibaba.zennorio.plugin.CGApiConfigAdapter;
import com.alibaba.zennorio.plugin.accs.CGAliyunAccsCallBackService;
import com.alibaba.zennorio.plugin.accs.CGKeepAliveAdapter;
import com.alibaba.zennorio.plugin.accs.IBindAccsCallBack;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGGlobalInfo;
import com.alibaba.zennorio.service.model.CGHttpRequest;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGEmasInitProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveDownlinkReceiveProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;
import com.alibaba.zennorio.service.utils.CGGlobalUtils;
import com.alibaba.zennorio.service.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK host's part, run under Robolectric, which starts the plugin from its manifest:
 * mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String BIZ = "game-biz";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The context is installed before anything else is started, the same first step
        // HttpRequestTest's setUp takes.
        ContextUtil.setContext(app);
        System.out.println("started " + app.getClass().getSimpleName());

        ApiGateway gateway = ApiGateway.start();
        // The gateway checks signatures against this pair, so it must match the ak and sk set on
        // the global info below; HttpRequestTest shows that a different secret gets a 403.
        gateway.addSecret("example-ak", "example-sk");
        CGGlobalInfo info = CGGlobalUtils.getGlobalInfo(BIZ);
        info.setAk("example-ak");
        info.setSk("example-sk");

        // The cast is needed because setConfigData and the host and port getters live on
        // CGApiConfigAdapter; ApiConfigTest shows that the getters return null until setConfigData
        // has run.
        CGApiConfigAdapter config = (CGApiConfigAdapter) ZennoRioService.getService(CGApiConfigProtocol.class);
        config.setConfigData(app);
        System.out.println("config: host " + config.getHost() + ", ACCS " + config.getAccsHost() + ":" + config.getAccsPort());

        // init runs after the credentials are set and before the per-biz HTTP instance is fetched,
        // the same order HttpRequestTest uses.
        ZennoRioService.getService(CGEmasInitProtocol.class).init(BIZ);
        CGHttpRequestProtocol http = ZennoRioService.getMultipInstanceService(BIZ, CGHttpRequestProtocol.class);
        show(http, request(gateway.url(), "GET", "games", "id", "42"));
        show(http, request(gateway.url(), "POST", "scores", "player", "p-1", "score", "9000"));

        // 3600_000 ms is one hour. HttpRequestTest shows that the adapter calibrates its clock and
        // resends after such a skew, so the next request still succeeds and getTimeStr reflects
        // the calibrated time.
        gateway.setClockOffset(3600_000L);
        System.out.println("gateway clock set one hour ahead");
        show(http, request(gateway.url(), "GET", "games", "id", "43"));
        System.out.println("  time calibrated: " + ZennoRioService.getService(CGTimestampProtocol.class).getTimeStr());

        MockProtocol mock = ZennoRioService.getService(MockProtocol.class);
        // The mock applies only while the switch is on, and it is turned off again before the
        // gateway stops. In type 0 the responseConfig is merged over the real answer, and only for
        // the full url listed in filterApiNames, so the printed params show id as mocked instead
        // of 44.
        mock.setMockSwitch(true);
        mock.setMockConfig("{\"type\":0,\"filterApiNames\":[\"" + gateway.url() + "/games\"],"
                + "\"responseConfig\":{\"params\":{\"id\":\"mocked\"}}}");
        System.out.println("mock on for " + gateway.url() + "/games");
        show(http, request(gateway.url(), "GET", "games", "id", "44"));
        mock.setMockSwitch(false);
        gateway.stop();

        // Registered here so that the keep-alive reports that follow arrive in trackCustomEvent,
        // which prints the api, the code and, when present, the user id from args; getNormalArgs
        // adds nothing.
        ZennoRioService.registerService(CGPaasUTProtocol.class, new CGPaasUTProtocol() {
            @Override
            public Map<String, String> getNormalArgs(int type) {
                return Collections.emptyMap();
            }

            @Override
            public void trackCustomEvent(String page, int eventId, String arg1, String arg2, String arg3, Map<String, Object> args, String appKey) {
                System.out.println("  ACCS report " + args.get("api") + ", code " + args.get("code")
                        + (args.containsKey("userId") ? ", user " + args.get("userId") : ""));
            }
        });
        // The keep-alive slot of the instance provider is cast to CGKeepAliveAdapter, because
        // initDefaultAccs and bindUser live there.
        CGKeepAliveAdapter keepAlive = (CGKeepAliveAdapter) ZennoRioService.getService(CGEmasInstanceProtocol.class).getKeepAliveInstance();
        // Each callback stores its outcome in an AtomicReference, so the waiting thread sees
        // whichever value was set.
        AtomicReference<String> bind = new AtomicReference<>();
        System.out.println("initDefaultAccs with app key example-ak");
        keepAlive.initDefaultAccs(app, "example-ak", "example-sk", new IBindAccsCallBack() {
            @Override
            public void onBindAppSuccess() {
                bind.set("app bound");
            }

            @Override
            public void onBindAppFail(int errorCode) {
                bind.set("app bind failed: " + errorCode);
            }
        });
        // Blocks until one of the two callbacks has run, so bindUser only follows a finished app
        // bind attempt.
        await(() -> bind.get() != null);
        System.out.println("  " + bind.get());
        System.out.println("bindUser player-1");
        keepAlive.bindUser("player-1");

        // Registered before the message is delivered, so the service's delivery has a receiver to
        // print serviceId, userId and data.
        ZennoRioService.registerService(CGKeepAliveDownlinkReceiveProtocol.class, (CGKeepAliveDownlinkReceiveProtocol) obj ->
                System.out.println("  received on " + obj.serviceId + " for " + obj.userId + ": " + obj.data));
        System.out.println("ACCS delivers a message to " + CGAliyunAccsCallBackService.class.getSimpleName());
        // The intent carries the command data, a service id, the user bound above, a message id,
        // and the payload as UTF-8 bytes.
        Intent message = new Intent().putExtra("command", "data").putExtra("serviceId", "cloud-game-paas-prod")
                .putExtra("userId", "player-1").putExtra("dataId", "m-1")
                .putExtra("data", "{\"event\":\"match-found\"}".getBytes(StandardCharsets.UTF_8));
        // Robolectric creates the service, then calls onStartCommand with this intent, flags 0 and
        // start id 1.
        Robolectric.buildService(CGAliyunAccsCallBackService.class, message).create().startCommand(0, 1);
    }

    /**
     * Captures method, api name and parameters before sending, then blocks in TestSupport.send and
     * prints the result's retCode and dataJson on one line.
     */
    private static void show(CGHttpRequestProtocol http, CGHttpRequest request) throws InterruptedException {
        String sent = request.method + " /" + request.apiName + " " + request.parameters;
        CGHttpResponse response = send(http, request);
        System.out.println(sent + " -> " + response.retCode + " " + response.dataJson);
    }
}
