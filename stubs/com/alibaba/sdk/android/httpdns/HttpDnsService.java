/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry): the resolving service.
 */
package com.alibaba.sdk.android.httpdns;

public interface HttpDnsService {
    String getIpByHostAsync(String host);

    String getSessionId();
}
