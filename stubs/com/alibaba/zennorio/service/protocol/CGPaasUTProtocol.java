/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's tracking service.
 */
package com.alibaba.zennorio.service.protocol;

import java.util.Map;

public interface CGPaasUTProtocol {
    Map<String, String> getNormalArgs(int type);

    void trackCustomEvent(String page, int eventId, String arg1, String arg2, String arg3, Map<String, Object> args, String appKey);
}
