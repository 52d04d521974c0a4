/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's switch config.
 */
package com.alibaba.zennorio.service.protocol;

public interface CGSwitchConfigProtocol {
    boolean isGloabalHttpDegrade();
}
