/*
 * Per-call holder of HTTP timing data, attached to a request as a tag and filled in by
 * NetworkEventListener.
 */
package com.alibaba.zennorio.plugin.retrofit;

public class NetworkEventModel {
    /**
     * NetworkEventListener never writes these two fields. toString prints isHttpDns but not the
     * session id.
     */
    public boolean isHttpDns;
    public String httpDnsSessionId;

    /**
     * Timestamps are System.currentTimeMillis values, and 0 means the phase was not reported.
     * Durations are end minus start, set only when the end event fires. Secure connect and header
     * phases get timestamps but no duration.
     */
    public long callStart;
    public long dnsStart;
    public long dnsEnd;
    public long dnsDuration; //dns解析用时
    public long connectStart;
    public long secureConnectStart;
    public long secureConnectEnd;
    public long connectEnd;
    public long connectDuration;
    public long requestHeaderStart;
    public long requestHeaderEnd;
    public long requestBodyStart;
    public long requestBodyEnd;
    public long requestDuration;
    public long responseHeaderStart;
    public long responseHeaderEnd;
    public long responseBodyStart;
    public long responseBodyEnd;
    public long responseDuration;
    public long callEnd;
    public long callDuration;

    @Override
    public String toString() {
        // Used for logging, as in the debug line MyEventListenerFactory writes when a call is
        // created.
        return "NetworkEventModel{" +
                "isHttpDns=" + isHttpDns +
                ", callStart=" + callStart +
                ", dnsStart=" + dnsStart +
                ", dnsEnd=" + dnsEnd +
                ", dnsDuration=" + dnsDuration +
                ", connectStart=" + connectStart +
                ", secureConnectStart=" + secureConnectStart +
                ", secureConnectEnd=" + secureConnectEnd +
                ", connectEnd=" + connectEnd +
                ", connectDuration=" + connectDuration +
                ", requestHeaderStart=" + requestHeaderStart +
                ", requestHeaderEnd=" + requestHeaderEnd +
                ", requestBodyStart=" + requestBodyStart +
                ", requestBodyEnd=" + requestBodyEnd +
                ", requestDuration=" + requestDuration +
                ", responseHeaderStart=" + responseHeaderStart +
                ", responseHeaderEnd=" + responseHeaderEnd +
                ", responseBodyStart=" + responseBodyStart +
                ", responseBodyEnd=" + responseBodyEnd +
                ", responseDuration=" + responseDuration +
                ", callEnd=" + callEnd +
                ", callDuration=" + callDuration +
                '}';
    }
}
