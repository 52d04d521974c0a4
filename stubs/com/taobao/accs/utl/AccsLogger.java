/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): its log level.
 */
package com.taobao.accs.utl;

import com.alibaba.sdk.android.logger.LogLevel;

/**
 * Stores the level, DEBUG by default; nothing reads it.
 */
public class AccsLogger {

    private static LogLevel sLevel = LogLevel.DEBUG;

    public static void setLevel(LogLevel level) {
        sLevel = level;
    }
}
