/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's listener for downlink messages.
 */
package com.alibaba.zennorio.service.protocol;

import com.alibaba.zennorio.service.model.CGKeepAliveReceiveObj;

public interface CGKeepAliveDownlinkReceiveProtocol {
    void onData(CGKeepAliveReceiveObj receiveObj);
}
