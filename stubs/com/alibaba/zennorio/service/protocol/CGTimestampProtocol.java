/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the server time protocol.
 */
package com.alibaba.zennorio.service.protocol;

public interface CGTimestampProtocol {
    void updateTimeDiff(String timeStr, String bizId);

    long getTimestampDiff();

    String getTimeStr();
}
