/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's traffic tagging, through android.net.TrafficStats.
 */
package com.alibaba.zennorio.service.utils;

import android.net.TrafficStats;

public class TrafficStatsUtil {

    private static int sTrafficStatsUid;

    public static int getTrafficStatsUid() {
        return sTrafficStatsUid;
    }

    public static void setTrafficStats(int uid) {
        TrafficStats.setThreadStatsUid(uid);
    }
}
