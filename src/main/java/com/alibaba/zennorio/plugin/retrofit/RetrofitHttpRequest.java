/*
 * A plain mutable holder for one request's settings and timestamps, with public fields and no
 * behaviour, so any checks on its values are left to the code that reads it.
 */
package com.alibaba.zennorio.plugin.retrofit;

import java.util.Map;

public class RetrofitHttpRequest {
    public boolean needEncode = false;
    public int requestNetworkAccess;
    public String chainType;
    public String domain;
    public String apiName;
    public String requestId;
    public String method;
    public String url;
    public long timeoutMilliseconds;
    public Map<String, Object> headerSystemMap;
    public Map<String, Object> parameters;
    /**
     * Only this flag starts true. needEncode and hasRetryForTimestamp start false.
     */
    public boolean needSendErrorEvent = true;
    public boolean hasRetryForTimestamp = false;
    public long requestTimestamp;
    public long responseTimestamp;
    public String accountId;
    public int retryCount;
    public String version;
    public String appKey;
    public boolean cache;

    public boolean isHttpDns;
    public boolean clusterForce;
}
