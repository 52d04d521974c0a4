/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the per-business init protocol.
 */
package com.alibaba.zennorio.service.protocol;

public interface CGEmasInitProtocol {
    void init(String bizId);
}
