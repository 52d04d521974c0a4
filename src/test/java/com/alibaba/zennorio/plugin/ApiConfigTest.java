/*
 * Covers three parts of the plugin's config handling. It checks how CGApiConfigAdapter picks host,
 * keep-alive host and port from the env_android int in the zennorio_demo preferences. It also
 * checks StorageTools.getPreferenceInt's fallbacks and isHttpDegrage when a switch is registered
 * and the application's package name is replaced.
 */
package com.alibaba.zennorio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.plugin.util.StorageTools;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGSwitchConfigProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the setConfigData call that follows reads the new value.
     */
    private void setEnv(int env) {
        app.getSharedPreferences("zennorio_demo", Context.MODE_PRIVATE).edit().putInt("env_android", env).commit();
    }

    @Test
    public void endpointsFollowTheEnvPreference() {
        CGApiConfigAdapter config = (CGApiConfigAdapter) ZennoRioService.getService(CGApiConfigProtocol.class);
        // Before setConfigData has run, all three getters return null.
        assertNull(config.getHost());
        assertNull(config.getAccsHost());
        assertNull(config.getAccsPort());

        // Each row is the env to store, or null to store nothing, then the expected host,
        // keep-alive host and port. The rows run in order on one shared preference, so the first
        // row sees no value at all. Env 1 selects the staging endpoints on port 443. Env 2 keeps
        // the production host but uses another keep-alive host. Env 7, which is unknown, gives the
        // same values as the unset first row.
        String[][] cases = {
                {null, "prod-host.example", "203.0.113.30", "32243"},
                {"1", "staging-host.example", "203.0.113.10", "443"},
                {"2", "prod-host.example", "203.0.113.20", "32243"},
                {"7", "prod-host.example", "203.0.113.30", "32243"}};
        for (String[] c : cases) {
            if (c[0] != null) {
                setEnv(Integer.parseInt(c[0]));
            }
            // Called again for every row, so each call rereads the preference and overwrites the
            // previous endpoints.
            config.setConfigData(app);
            assertEquals(c[1], config.getHost());
            assertEquals(c[2], config.getAccsHost());
            assertEquals(c[3], config.getAccsPort());
        }
    }

    @Test
    public void preferenceIntFallsBackToTheDefault() {
        setEnv(2);
        // A stored key returns its value, while a missing key, a null context and an empty key all
        // return the default 9.
        assertEquals(2, StorageTools.getPreferenceInt(app, "env_android", 9));
        assertEquals(9, StorageTools.getPreferenceInt(app, "unset", 9));
        assertEquals(9, StorageTools.getPreferenceInt(null, "env_android", 9));
        assertEquals(9, StorageTools.getPreferenceInt(app, "", 9));
    }

    @Test
    public void httpDegradeFollowsTheSwitchInTheHostApp() {
        // The switch always answers true. It is unregistered in finally so that later tests see no
        // switch.
        ZennoRioService.registerService(CGSwitchConfigProtocol.class, (CGSwitchConfigProtocol) () -> true);
        try {
            // The replacement application reports a different package name and is swapped back for
            // the real one in finally.
            ApplicationUtil.setApplication(new Application() {
                @Override
                public String getPackageName() {
                    return "com.qingwan.zennorio";
                }
            });
            assertTrue(StorageTools.isHttpDegrage());
        } finally {
            ZennoRioService.registerService(CGSwitchConfigProtocol.class, null);
            ApplicationUtil.setApplication(app);
        }
    }
}
