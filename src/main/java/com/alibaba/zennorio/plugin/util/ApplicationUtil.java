/*
 * Holds one static Application reference; getApplication returns null until setApplication is
 * called, and later calls replace it.
 */
package com.alibaba.zennorio.plugin.util;

import android.app.Application;

public class ApplicationUtil {

    private static Application mApplication;

    public static Application getApplication() {
        return mApplication;
    }

    public static void setApplication(Application application) {
        mApplication = application;
    }
}
