/*
 * Stand-in for the cloud-game SDK host (not served by any registry): a downlink message handed to the host.
 */
package com.alibaba.zennorio.service.model;

public class CGKeepAliveReceiveObj {
    public String serviceId;
    public String userId;
    public String dataId;
    public String data;
}
