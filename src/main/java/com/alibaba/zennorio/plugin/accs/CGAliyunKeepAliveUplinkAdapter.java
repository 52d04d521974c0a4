package com.alibaba.zennorio.plugin.accs;

import com.alibaba.zennorio.service.protocol.CGKeepAliveUplinkProtocol;

/**
 * Uplink slot of the instance provider.
 */
public class CGAliyunKeepAliveUplinkAdapter implements CGKeepAliveUplinkProtocol {
}
