/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the API endpoint config protocol.
 */
package com.alibaba.zennorio.service.protocol;

public interface CGApiConfigProtocol {
    String getHost();

    String getAccsHost();

    String getAccsPort();
}
