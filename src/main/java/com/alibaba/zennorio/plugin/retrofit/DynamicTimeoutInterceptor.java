/*
 * Sets each OkHttp call's connect timeout from a table keyed by URL fragments, falling back to
 * five seconds when nothing matches.
 */
package com.alibaba.zennorio.plugin.retrofit;

import com.alibaba.zennorio.base.utils.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class DynamicTimeoutInterceptor implements Interceptor {
    private final String TAG = "DynamicTimeoutInterceptor";
    private long DEFAULT_TIMEOUT = 5 * 1000;
    /**
     * Keys are matched as substrings of the full request URL, and values are in milliseconds.
     */
    private final Map<String, Long> connectTimeoutMap = new ConcurrentHashMap<>();

    public void updateConnectTimeoutMap(String urlKey, long timeout) {
        connectTimeoutMap.put(urlKey, timeout);
    }

    private long getConnectTimeout(String requestUrl) {
        for (Map.Entry<String, Long> entry : connectTimeoutMap.entrySet()) {
            // The first matching key with a nonzero value wins, and entries set to 0 are skipped.
            // When several keys match, the one found first depends on the map's iteration order.
            if (requestUrl.contains(entry.getKey()) && entry.getValue() != 0) {
                return entry.getValue();
            }
        }
        return DEFAULT_TIMEOUT;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String requestUrl = request.url().toString();
        // The override applies only to this call's chain. For example, key "/upload" set to 15000
        // gives every URL containing "/upload" a 15-second connect timeout.
        final int connectTimeout = (int) getConnectTimeout(requestUrl);
        LogUtil.e(TAG, "intercept, requestUrl:" + requestUrl + ", connectTimeout:" + connectTimeout);
        return chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS).proceed(request);
    }
}
