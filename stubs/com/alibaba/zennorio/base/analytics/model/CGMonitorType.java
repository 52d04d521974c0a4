/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's monitor event types.
 */
package com.alibaba.zennorio.base.analytics.model;

public enum CGMonitorType {
    TECHNOLOGY_MONITOR("technology");

    private final String desc;

    CGMonitorType(String desc) {
        this.desc = desc;
    }

    public static String getMonitorTypeKey() {
        return "monitorType";
    }

    public String getDesc() {
        return desc;
    }
}
