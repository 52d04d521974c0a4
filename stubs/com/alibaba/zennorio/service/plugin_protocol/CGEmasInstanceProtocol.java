/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the instance provider protocol.
 */
package com.alibaba.zennorio.service.plugin_protocol;

import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveUplinkProtocol;

public interface CGEmasInstanceProtocol {
    CGHttpRequestProtocol getRetrofitInstance();

    CGHttpRequestProtocol getMtopInstance();

    CGKeepAliveProtocol getKeepAliveInstance();

    CGKeepAliveUplinkProtocol getKeepAliveUplinkInstance();
}
