/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's per-business-id global info.
 */
package com.alibaba.zennorio.service.utils;

import com.alibaba.zennorio.service.model.CGGlobalInfo;

import java.util.HashMap;
import java.util.Map;

public class CGGlobalUtils {

    private static final Map<String, CGGlobalInfo> INFOS = new HashMap<>();

    public static synchronized CGGlobalInfo getGlobalInfo(String bizId) {
        return INFOS.computeIfAbsent(bizId, k -> new CGGlobalInfo());
    }

    public static String getAppKey(String bizId) {
        return getGlobalInfo(bizId).getAk();
    }
}
