/*
 * Stand-in for the cloud-game SDK host (not served by any registry): a request that the host asks the plugin to send.
 */
package com.alibaba.zennorio.service.model;

import java.util.Map;

public class CGHttpRequest {
    public String apiName;
    public String method;
    public boolean needEncode;
    public Map<String, Object> parameters;
    public String version;
    public boolean needSendErrorEvent = true;
    public String requestId;
    public String chainType;
    public Map<String, Object> headerSystemMap;
    public long timeoutMilliseconds;
    public String accountId;
    public String appKey;
    public boolean clusterForce;
    public int retryCount = -1;
    public String domain;
    public boolean hasRetryForTimestamp;
    public boolean isHttpDns;
}
