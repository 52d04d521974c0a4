/*
 * Stand-in for the log levels of the ACCS SDK's logger (not served by any registry).
 */
package com.alibaba.sdk.android.logger;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
