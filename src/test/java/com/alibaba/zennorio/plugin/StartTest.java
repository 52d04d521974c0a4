/*
 * Checks that the Robolectric app is an EmasPluginApplication whose start-up registers one adapter
 * per service protocol. It also checks that running that start-up under a cluster other than
 * CLUSTER_YUANJING leaves the HTTP protocol unregistered. Both tests share the static
 * ZennoRioService registry and the CGConfig singleton, so the second test restores the cluster
 * type in finally.
 */
package com.alibaba.zennorio.plugin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.zennorio.base.global.CGConfig;
import com.alibaba.zennorio.plugin.adapter.CGHttpRequestInitAdapter;
import com.alibaba.zennorio.plugin.mock.MockService;
import com.alibaba.zennorio.plugin.retrofit.CGRetrofitRequestAdapter;
import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGServiceClusterType;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGEmasInitProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersEveryAdapter() {
        // Robolectric has already created the app and run its onCreate before the test body, so
        // ApplicationUtil must hold that same instance.
        assertSame(RuntimeEnvironment.getApplication(), ApplicationUtil.getApplication());
        assertTrue(RuntimeEnvironment.getApplication() instanceof EmasPluginApplication);
        assertTrue(ZennoRioService.getService(CGApiConfigProtocol.class) instanceof CGApiConfigAdapter);
        assertTrue(ZennoRioService.getService(MockProtocol.class) instanceof MockService);
        assertTrue(ZennoRioService.getService(CGHttpRequestProtocol.class) instanceof CGRetrofitRequestAdapter);
        assertTrue(ZennoRioService.getService(CGTimestampProtocol.class) instanceof CGTimestampAdapter);
        assertTrue(ZennoRioService.getService(CGEmasInstanceProtocol.class) instanceof CGEmasInstanceAdapter);
        assertTrue(ZennoRioService.getService(CGEmasInitProtocol.class) instanceof CGHttpRequestInitAdapter);
    }

    @Test
    public void otherClusterGetsNoGlobalHttpAdapter() {
        // Clears the HTTP adapter registered at start-up, so a null afterwards can only mean this
        // onCreate skipped it, not that an old one was left behind.
        ZennoRioService.registerService(CGHttpRequestProtocol.class, null);
        CGConfig.getInstance().setServiceClusterType(CGServiceClusterType.CLUSTER_DEFAULT);
        try {
            // A fresh instance runs the same start-up as the app did, but now under
            // CLUSTER_DEFAULT.
            new EmasPluginApplication().onCreate();
            assertNull(ZennoRioService.getService(CGHttpRequestProtocol.class));
        } finally {
            // Puts back CLUSTER_YUANJING, under which the other test expects a global HTTP
            // adapter; CGConfig is a singleton, so the change would otherwise stay in place after
            // this test.
            CGConfig.getInstance().setServiceClusterType(CGServiceClusterType.CLUSTER_YUANJING);
        }
    }
}
