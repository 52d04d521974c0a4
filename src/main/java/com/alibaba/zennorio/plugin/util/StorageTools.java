/*
 * Reads and writes values in one private SharedPreferences file and decides whether HTTP degrade
 * mode is on. Degrade is on when the build flag is set. Otherwise it needs the switch-config
 * service to exist, to report global degrade, and the app package name to equal a fixed value.
 */
package com.alibaba.zennorio.plugin.util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.zennorio.service.BuildConfig;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.protocol.CGSwitchConfigProtocol;

public class StorageTools {

    private static Context sContext;
    private static final String ZENNORIO_DEMO = "zennorio_demo";

    /**
     * 从shard中获取Int值，如果没获取到默认返回defaultValue
     *
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getPreferenceInt(Context context, String key, int defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return context.getSharedPreferences(ZENNORIO_DEMO, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Records the ACCS host currently used for the tag, replacing the one stored before.
     */
    public static void resetAccsConfig(Context context, String host, String tag) {
        if (context == null || TextUtils.isEmpty(tag)) {
            return;
        }
        // apply() writes asynchronously. A null host removes the tag's entry, because putString
        // with null acts as remove.
        context.getSharedPreferences(ZENNORIO_DEMO, Context.MODE_PRIVATE).edit().putString(tag, host).apply();
    }

    public static boolean isHttpDegrage() {
        if(BuildConfig.HTTP_DEGRADE) {
            return true;
        }

        // Without the switch-config service there is no remote switch, so degrade stays off unless
        // the build flag set it.
        if (ZennoRioService.getService(CGSwitchConfigProtocol.class) == null) {
            return false;
        }
        boolean switchConfigHttpDegrade = ZennoRioService.getService(CGSwitchConfigProtocol.class).isGloabalHttpDegrade();
        if (!switchConfigHttpDegrade) {
            return false;
        }
        // The application context is cached after the first successful lookup. If ApplicationUtil
        // returns null, the lookup is retried on the next call.
        if (sContext == null) {
            sContext = ApplicationUtil.getApplication();
        }
        if (sContext != null && TextUtils.equals("com.qingwan.zennorio", sContext.getPackageName())) {
            return true;
        }
        return false;
    }

}
