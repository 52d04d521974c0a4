/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's analytics base, which keeps the server time offset for its events.
 */
package com.alibaba.zennorio.base.analytics;

public class BaseCGAnalyticsService {

    private static volatile long sTimestampOffset;

    public static void setTimestampOffset(long offset) {
        sTimestampOffset = offset;
    }

    public static long getTimestampOffset() {
        return sTimestampOffset;
    }
}
