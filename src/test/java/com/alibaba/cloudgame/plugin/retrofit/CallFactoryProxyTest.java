/*
 * Checks that CallFactoryProxy gives each call the timeout registered for its url key. A request
 * to /slow gets 300 ms, while an unregistered path and a key registered with 0 both get the 5000
 * ms default.
 */
package com.alibaba.cloudgame.plugin.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CallFactoryProxyTest {

    @Test
    public void aCallGetsTheTimeoutOfItsUrlKey() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server holds its headers for one second, so only a timeout shorter than that can end
        // the call.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        server.start();
        try {
            CallFactoryProxy proxy = new CallFactoryProxy(new OkHttpClient());
            proxy.updateCallTimeoutMap("slow", 300L);
            // A 0 value is registered, but the loop below shows that it falls back to 5000 ms
            // instead of turning the timeout off.
            proxy.updateCallTimeoutMap("zero", 0L);
            Call slow = proxy.newCall(new Request.Builder().url(server.url("/slow")).build());
            assertEquals(TimeUnit.MILLISECONDS.toNanos(300), slow.timeout().timeoutNanos());
            long start = System.nanoTime();
            try {
                slow.execute();
                fail("the slow call should time out");
            } catch (InterruptedIOException expected) {
                // The 900 ms bound sits above the 300 ms timeout and below the one-second delay,
                // so passing shows the call timeout cut the call short.
                assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(900));
            }
            // These calls are only built and never executed, so the single queued response is not
            // needed for them.
            for (String path : new String[]{"/other", "/zero"}) {
                Call call = proxy.newCall(new Request.Builder().url(server.url(path)).build());
                assertEquals(TimeUnit.MILLISECONDS.toNanos(5000), call.timeout().timeoutNanos());
            }
        } finally {
            server.shutdown();
        }
    }
}
