/*
 * Records the timing of each phase of an OkHttp call into a NetworkEventModel given at
 * construction. OkHttp invokes the callbacks as the call moves through DNS, connect, TLS, request
 * and response. Each start callback stamps the current millis. The matching end stamps its own
 * time and, for DNS, connect, request body, response body and the whole call, stores end minus
 * start. Phases OkHttp skips, such as DNS and connect on a pooled connection, leave their fields
 * 0.
 */
package com.alibaba.zennorio.plugin.retrofit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkEventListener extends EventListener {
    private NetworkEventModel model;

    public NetworkEventListener(NetworkEventModel model) {
        this.model = model;
    }

    public NetworkEventModel getModel() {
        return model;
    }

    @Override
    public void callStart(Call call) {
        model.callStart = System.currentTimeMillis();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        model.dnsStart = System.currentTimeMillis();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        model.dnsEnd = System.currentTimeMillis();
        // For example, dnsStart 1000 and dnsEnd 1040 give dnsDuration 40.
        model.dnsDuration = model.dnsEnd - model.dnsStart;
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // When several routes are tried, each attempt overwrites connectStart, so connectDuration
        // covers the attempt that reached connectEnd.
        model.connectStart = System.currentTimeMillis();
    }

    @Override
    public void secureConnectStart(Call call) {
        model.secureConnectStart = System.currentTimeMillis();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        model.secureConnectEnd = System.currentTimeMillis();
    }

    @Override
    public void connectFailed(
            Call call,
            InetSocketAddress inetSocketAddress,
            Proxy proxy,
            Protocol protocol,
            IOException ioe) {
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        model.connectEnd = System.currentTimeMillis();
        model.connectDuration = model.connectEnd - model.connectStart;
    }

    @Override
    public void requestHeadersStart(Call call) {
        model.requestHeaderStart = System.currentTimeMillis();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        model.requestHeaderEnd = System.currentTimeMillis();
    }

    @Override
    public void requestBodyStart(Call call) {
        model.requestBodyStart = System.currentTimeMillis();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        model.requestBodyEnd = System.currentTimeMillis();
        // Only the body is measured; header times are stamped but never turned into a duration.
        model.requestDuration = model.requestBodyEnd - model.requestBodyStart;
    }

    @Override
    public void responseHeadersStart(Call call) {
        model.responseHeaderStart = System.currentTimeMillis();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        model.responseHeaderEnd = System.currentTimeMillis();
    }

    @Override
    public void responseBodyStart(Call call) {
        model.responseBodyStart = System.currentTimeMillis();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        model.responseBodyEnd = System.currentTimeMillis();
        model.responseDuration = model.responseBodyEnd - model.responseBodyStart;
    }

    @Override
    public void callEnd(Call call) {
        model.callEnd = System.currentTimeMillis();
        model.callDuration = model.callEnd - model.callStart;
    }

    /**
     * OkHttp reports a failed call here instead of in callEnd, so callEnd and callDuration stay 0
     * on failure.
     */
    @Override
    public void callFailed(Call call, IOException ioe) {
    }

}
