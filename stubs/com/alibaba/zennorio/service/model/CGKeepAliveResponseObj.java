/*
 * Stand-in for the cloud-game SDK host (not served by any registry): an uplink response handed to the host.
 */
package com.alibaba.zennorio.service.model;

public class CGKeepAliveResponseObj {
    public String serviceId;
    public String dataId;
    public int errorCode;
    public String responseData;
}
