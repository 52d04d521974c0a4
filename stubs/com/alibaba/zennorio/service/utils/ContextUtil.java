/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the application context that the host keeps.
 */
package com.alibaba.zennorio.service.utils;

import android.content.Context;

public class ContextUtil {

    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
