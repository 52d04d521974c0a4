/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's HTTPDNS account config.
 */
package com.alibaba.zennorio.service.protocol.httpdns;

public interface CGHttpDnsEnvProtocol {
    String getHttpDnsConfig();
}
