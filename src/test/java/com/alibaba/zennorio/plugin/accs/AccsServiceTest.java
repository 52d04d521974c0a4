/*
 * Feeds CGAliyunAccsCallBackService the ACCS callbacks and checks where each goes. Downlink data
 * goes to the registered CGKeepAliveDownlinkReceiveProtocol, responses to
 * CGKeepAliveDownlinkResponseProtocol along with the app key held in KeepAliveUtil, and connection
 * changes to CGPaasUTProtocol as tracked events. Monitor entries go to the CGGameEventUtil log.
 * setUp registers listeners that append to per-test lists, and tearDown registers null for each,
 * because the static ZennoRioService would otherwise keep these lambdas.
 */
package com.alibaba.zennorio.plugin.accs;

import static com.alibaba.zennorio.plugin.TestSupport.awaitLog;
import static com.alibaba.zennorio.plugin.TestSupport.recordReports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.zennorio.plugin.util.KeepAliveUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.model.CGKeepAliveReceiveObj;
import com.alibaba.zennorio.service.model.CGKeepAliveResponseObj;
import com.alibaba.zennorio.service.protocol.CGKeepAliveDownlinkReceiveProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveDownlinkResponseProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;
import com.alibaba.zennorio.service.utils.ContextUtil;
import com.taobao.accs.base.TaoBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccsServiceTest {

    private final List<CGKeepAliveReceiveObj> received = new ArrayList<>();
    private final List<CGKeepAliveResponseObj> responses = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();

    @Before
    public void setUp() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        // The response listener below asserts this key, so the test fails if responses are passed
        // any other app key.
        KeepAliveUtil.setAppKey("app-key");
        // The cast gives the method reference its target type, the receive listener protocol being
        // registered.
        ZennoRioService.registerService(CGKeepAliveDownlinkReceiveProtocol.class,
                (CGKeepAliveDownlinkReceiveProtocol) received::add);
        ZennoRioService.registerService(CGKeepAliveDownlinkResponseProtocol.class,
                (CGKeepAliveDownlinkResponseProtocol) (response, appKey) -> {
                    assertEquals("app-key", appKey);
                    responses.add(response);
                });
        // Every tracked event's args should carry these normal args, which
        // connectionChangesAreReported checks through accsState.
        recordReports(reports, Collections.singletonMap("accsState", "normal"));
    }

    @After
    public void tearDown() {
        ZennoRioService.registerService(CGKeepAliveDownlinkReceiveProtocol.class, null);
        ZennoRioService.registerService(CGKeepAliveDownlinkResponseProtocol.class, null);
        ZennoRioService.registerService(CGPaasUTProtocol.class, null);
    }

    @Test
    public void aDownlinkMessageReachesTheReceiveListener() throws Exception {
        // Builds the intent for a data command. The data bytes are UTF-8 holding non-ASCII text,
        // so the decoding is checked along with the routing.
        Intent intent = new Intent().putExtra("command", "data").putExtra("serviceId", "cloud-game-paas")
                .putExtra("userId", "user-1").putExtra("dataId", "d-1")
                .putExtra("data", "你好 game".getBytes(StandardCharsets.UTF_8));
        // The list is checked right after startCommand returns, so delivery to the listener must
        // happen on this thread before then.
        Robolectric.buildService(CGAliyunAccsCallBackService.class, intent).create().startCommand(0, 1);
        assertEquals(1, received.size());
        assertEquals("你好 game", received.get(0).data);
        assertEquals("cloud-game-paas", received.get(0).serviceId);
        assertEquals("user-1", received.get(0).userId);
        assertEquals("d-1", received.get(0).dataId);
        // The monitor log line is awaited rather than checked at once, because it may be written
        // later.
        awaitLog(CGGameEventUtil.TAG, "monitor_accs_downlink");
    }

    @Test
    public void aDownlinkMessageWithoutDataIsOnlyMonitored() throws Exception {
        CGAliyunAccsCallBackService service = Robolectric.setupService(CGAliyunAccsCallBackService.class);
        // With null data and null extra info, nothing may reach the receive listener, but a
        // monitor entry naming the data id still must appear.
        service.onData("cloud-game-paas", "user-1", "d-5", null, null);
        assertTrue(received.isEmpty());
        // The quoted pattern matches the dataId field as it appears in the logged JSON.
        awaitLog(CGGameEventUtil.TAG, "\"dataId\":\"d-5\"");
    }

    @Test
    public void responsesReachTheResponseListenerAlsoWithoutData() throws Exception {
        CGAliyunAccsCallBackService service = Robolectric.setupService(CGAliyunAccsCallBackService.class);
        // The first response carries data and an ExtraInfo. The second has neither and must still
        // reach the listener, with its error code and a null payload.
        service.onResponse("cloud-game-paas", "d-2", 200, "ok".getBytes(StandardCharsets.UTF_8), new TaoBaseService.ExtraInfo());
        service.onResponse("cloud-game-paas", "d-3", 500, null, null);
        assertEquals("ok", responses.get(0).responseData);
        assertEquals("d-3", responses.get(1).dataId);
        assertEquals(500, responses.get(1).errorCode);
        assertNull(responses.get(1).responseData);
        awaitLog(CGGameEventUtil.TAG, "\"dataId\":\"d-3\"");
    }

    @Test
    public void connectionChangesAreReported() {
        CGAliyunAccsCallBackService service = Robolectric.setupService(CGAliyunAccsCallBackService.class);
        TaoBaseService.ConnectInfo info = new TaoBaseService.ConnectInfo();
        // errorCode is an int, and the report must carry it as the string "-7".
        info.errorCode = -7;
        info.errordetail = "reset";
        service.onDisconnected(info);
        // The connect that follows has an empty detail, and its report must have no info key, as
        // asserted for reports.get(1).
        info.errordetail = "";
        service.onConnected(info);
        // Three callbacks must give only two reports, so one of the two onConnected calls is
        // expected to track nothing.
        service.onConnected(null);
        assertEquals(2, reports.size());
        assertEquals("onDisconnected", reports.get(0).get("api"));
        assertEquals("-7", reports.get(0).get("code"));
        assertEquals("reset", reports.get(0).get("info"));
        // accsState comes from the normal args handed to recordReports, not from the callback.
        assertEquals("normal", reports.get(0).get("accsState"));
        assertEquals("onConnected", reports.get(1).get("api"));
        assertNull(reports.get(1).get("info"));
    }
}
