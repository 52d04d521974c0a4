/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry): a service per account that resolves hosts through InetAddress.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDns {

    private static final Map<String, HttpDnsService> SERVICES = new ConcurrentHashMap<>();

    public static HttpDnsService getService(Context context, String accountId, String secret) {
        return SERVICES.computeIfAbsent(accountId + "/" + secret, k -> new Service());
    }

    private static class Service implements HttpDnsService {

        private final String sessionId = UUID.randomUUID().toString();

        /**
         * Resolves synchronously through InetAddress; the SDK's call returns a cached address, or
         * null while it resolves.
         */
        @Override
        public String getIpByHostAsync(String host) {
            try {
                return InetAddress.getByName(host).getHostAddress();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }
    }
}
