/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the keep-alive uplink protocol (nothing of it is called).
 */
package com.alibaba.zennorio.service.protocol;

public interface CGKeepAliveUplinkProtocol {
}
