/*
 * Exercises CGKeepAliveAdapter, taken from the registered CGEmasInstanceProtocol, against the
 * stubbed ACCS and network layer. initDefaultAccs should set up the client and bind the app,
 * bindUser should bind only new users, a strategy wrapper should answer for the ACCS host, and the
 * service map should follow the env. setEnv must run before the adapter is set up. The bind is
 * awaited through its tracked report, and the lists are CopyOnWriteArrayList so a callback on
 * another thread can append while the test reads.
 */
package com.alibaba.zennorio.plugin.accs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alibaba.zennorio.plugin.CGApiConfigAdapter;
import com.alibaba.zennorio.plugin.util.KeepAliveUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;
import com.alibaba.zennorio.service.utils.ContextUtil;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.IAppReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import anet.channel.SessionCenter;
import anet.channel.entity.ENV;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IStrategyInstance;
import anet.channel.strategy.StrategyCenter;

import static com.alibaba.zennorio.plugin.TestSupport.await;
import static com.alibaba.zennorio.plugin.TestSupport.recordReports;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> binds = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
    private CGKeepAliveAdapter keepAlive;

    private final IBindAccsCallBack callBack = new IBindAccsCallBack() {
        @Override
        public void onBindAppSuccess() {
            binds.add("success");
        }

        @Override
        public void onBindAppFail(int errorCode) {
            binds.add("fail " + errorCode);
        }
    };

    @Before
    public void setUp() {
        ContextUtil.setContext(app);
        recordReports(reports, Collections.singletonMap("code", "normal"));
        keepAlive = (CGKeepAliveAdapter) ZennoRioService.getService(CGEmasInstanceProtocol.class).getKeepAliveInstance();
    }

    @After
    public void tearDown() {
        ZennoRioService.registerService(CGPaasUTProtocol.class, null);
    }

    private void setEnv(int env) {
        // Writes env_android and then has the config adapter load from the app again; the tests
        // rely on both steps for a new env to take effect.
        app.getSharedPreferences("zennorio_demo", Context.MODE_PRIVATE).edit().putInt("env_android", env).commit();
        ((CGApiConfigAdapter) ZennoRioService.getService(CGApiConfigProtocol.class)).setConfigData(app);
    }

    private void initAndAwaitBind(String appKey) throws InterruptedException {
        // The report count is taken first and the wait is for one more, so the wait is tied to
        // this call's bind report and not to an earlier one.
        int before = reports.size();
        keepAlive.initDefaultAccs(app, appKey, "secret", callBack);
        await(() -> reports.size() > before);
    }

    private IAppReceiver receiver(CGKeepAliveAdapter adapter) throws Exception {
        // appReceiver is private, so reflection reads the IAppReceiver the adapter holds, letting
        // tests call it directly.
        Field field = CGKeepAliveAdapter.class.getDeclaredField("appReceiver");
        field.setAccessible(true);
        return (IAppReceiver) field.get(adapter);
    }

    @Test
    public void initDefaultAccsSetsUpTheChannelAndBindsTheApp() throws Exception {
        setEnv(1);
        initAndAwaitBind("app-key");
        assertEquals("success", binds.get(0));
        assertEquals("app-key", KeepAliveUtil.getAppKey());
        // The ACCS host from the env 1 config is expected in the preferences under CG_ACCS_TAG.
        assertEquals("203.0.113.10", app.getSharedPreferences("zennorio_demo", Context.MODE_PRIVATE)
                .getString(CGKeepAliveAdapter.CG_ACCS_TAG, null));
        // The ACCS client's config carries the env number itself.
        assertEquals(1, ACCSClient.getAccsClient(CGKeepAliveAdapter.CG_ACCS_TAG).getConfig().getConfigEnv());
        assertEquals("bindApp", reports.get(0).get("api"));
        assertEquals("normal", reports.get(0).get("code"));
        // A successful bind is reported with _state "200".
        assertEquals("200", reports.get(0).get("_state"));

        // once bound, a later call only tells its callback
        reports.clear();
        // The app is already bound, so this call is expected only to reach the callback: a second
        // entry in binds and no new report.
        keepAlive.initDefaultAccs(app, "app-key", "secret", callBack);
        assertEquals(2, binds.size());
        assertTrue(reports.isEmpty());
    }

    @Test
    public void aFailedBindIsReportedAndTheNextCallSetsUpAgain() throws Exception {
        setEnv(0);
        // An empty app key must fail the bind with ACCSClient.CODE_NO_APP_KEY.
        initAndAwaitBind("");
        assertEquals("fail " + ACCSClient.CODE_NO_APP_KEY, binds.get(0));
        // with no context, the one stored by the first call sets up the client
        int before = reports.size();
        keepAlive.initDefaultAccs(null, "app-key", "secret", callBack);
        await(() -> reports.size() > before);
        assertEquals("success", binds.get(1));
    }

    @Test
    public void theStrategyWrapperServesTheAccsHostAndPassesOthersOn() throws Exception {
        List<IConnStrategy> before = new ArrayList<>();
        // A proxy that answers every method with the same list stands in for the strategy already
        // installed, so the test can tell whether the wrapper passed a call on.
        StrategyCenter.setInstance((IStrategyInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IStrategyInstance.class}, (proxy, method, args) -> before));
        setEnv(2);
        // No wait is needed here: the wrapper is expected to be installed in StrategyCenter by the
        // time the call returns.
        keepAlive.initDefaultAccs(app, "app-key", "secret", callBack);
        IStrategyInstance wrapper = StrategyCenter.getInstance();
        List<IConnStrategy> accs = wrapper.getConnStrategyListByHost("203.0.113.20");
        assertEquals(1, accs.size());
        assertEquals("203.0.113.20", accs.get(0).getIp());
        assertEquals(32243, accs.get(0).getPort());
        // assertSame requires that, for a host other than the ACCS one, the wrapper return the
        // inner instance's very list.
        assertSame(before, wrapper.getConnStrategyListByHost("other.example"));
    }

    @Test
    public void bindUserBindsOnlyANewUser() throws Exception {
        setEnv(0);
        initAndAwaitBind("app-key");
        reports.clear();
        // A new user is expected to be bound only after the previous one is unbound, giving two
        // reports in that order.
        keepAlive.bindUser("user-1");
        assertEquals("unbindUser", reports.get(0).get("api"));
        assertEquals("bindUser", reports.get(1).get("api"));
        assertEquals("user-1", reports.get(1).get("userId"));
        // Repeating the same user and passing an empty one must add no report.
        keepAlive.bindUser("user-1");
        keepAlive.bindUser("");
        assertEquals(2, reports.size());

        // A bind-user callback failing with 500 for user-2 is expected to be reported under
        // user-1, the user the adapter holds, and to log a line containing 102030.
        receiver(keepAlive).onBindUser("user-2", 500);
        assertEquals("user-1", reports.get(2).get("userId"));
        assertTrue(ShadowLog.getLogsForTag(CGGameEventUtil.TAG).stream().anyMatch(l -> l.msg.contains("102030")));
    }

    @Test
    public void servicesAreRoutedByEnv() throws Exception {
        String service = CGAliyunAccsCallBackService.class.getName();
        // Each row is env, ACCS service id and expected network ENV. An env outside 0 to 2, here
        // 5, is expected to use "cloud-game-paas" with ONLINE.
        String[][] cases = {{"0", "cloud-game-paas-prod", "ONLINE"}, {"1", "cloud-gaming-paas-pre", "PREPARE"},
                {"2", "cloud-game-health", "TEST"}, {"5", "cloud-game-paas", "ONLINE"}};
        for (String[] c : cases) {
            setEnv(Integer.parseInt(c[0]));
            // A new adapter for each case, so each receiver is built under that env alone.
            CGKeepAliveAdapter adapter = new CGKeepAliveAdapter();
            adapter.initAccsConfig(app, "app-key", "secret");
            assertEquals(ENV.valueOf(c[2]), SessionCenter.getConfig().getEnv());
            assertEquals(service, receiver(adapter).getService(c[1]));
            assertEquals(service, receiver(adapter).getAllServices().get(c[1]));
            // Only the env's own service id maps to the callback service; any other id gives null.
            assertNull(receiver(adapter).getService("cloud-game-paas-other"));
        }
    }
}
