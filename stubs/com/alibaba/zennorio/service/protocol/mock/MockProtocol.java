/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the mock protocol.
 */
package com.alibaba.zennorio.service.protocol.mock;

public interface MockProtocol {
    Boolean isMock();

    Object mock(Object mockTarget, Object response);

    void setMockSwitch(Boolean flag);

    void setMockConfig(String mockConfig);
}
