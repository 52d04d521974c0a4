/*
 * A static, unsynchronised holder: the key is null until setAppKey runs, and each later call
 * overwrites it.
 */
package com.alibaba.zennorio.plugin.util;

/**
 * Holds the app key of the keep-alive channel, set when ACCS is set up and read by its message paths.
 */
public class KeepAliveUtil {

    private static String mAppKey;

    public static String getAppKey() {
        return mAppKey;
    }

    public static void setAppKey(String appKey) {
        mAppKey = appKey;
    }
}
