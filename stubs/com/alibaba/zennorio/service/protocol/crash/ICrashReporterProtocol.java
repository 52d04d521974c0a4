/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's crash reporter, which carries the default HTTPDNS account.
 */
package com.alibaba.zennorio.service.protocol.crash;

public interface ICrashReporterProtocol {
    String getHttpDNSInfo();
}
