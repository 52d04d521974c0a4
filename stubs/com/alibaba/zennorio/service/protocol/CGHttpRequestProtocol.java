/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the HTTP request protocol.
 */
package com.alibaba.zennorio.service.protocol;

import com.alibaba.zennorio.service.model.CGHttpCallBack;
import com.alibaba.zennorio.service.model.CGHttpRequest;

public interface CGHttpRequestProtocol {
    void asyncRequest(CGHttpRequest request, CGHttpCallBack callBack);
}
