/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's system info.
 */
package com.alibaba.zennorio.service.protocol;

import java.util.Map;

public interface CGSystemInfoProtocol {
    Map<String, String> getSystemInfoMap();

    String getSystemInfoJsonStr();
}
