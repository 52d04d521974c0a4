/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's listener for uplink responses.
 */
package com.alibaba.zennorio.service.protocol;

import com.alibaba.zennorio.service.model.CGKeepAliveResponseObj;

public interface CGKeepAliveDownlinkResponseProtocol {
    void onResponse(CGKeepAliveResponseObj responseObj, String appKey);
}
