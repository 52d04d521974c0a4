/*
 * Wraps another OkHttp call factory so that every call it creates gets a per-API overall timeout.
 * newCall lets the delegate build the call, then matches the request URL against the api
 * substrings held in a shared map and applies the chosen value in milliseconds. Values registered
 * through updateCallTimeoutMap stay in effect for all later calls.
 */
package com.alibaba.cloudgame.plugin.retrofit;

import com.alibaba.zennorio.base.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;

public class CallFactoryProxy implements Call.Factory {

    private final String TAG = "CallFactoryProxy";
    private final int DEFAULT_TIMEOUT = 5000;

    private Map<String, Long> callTimeoutMap = new HashMap<>();

    public void updateCallTimeoutMap(String api, Long timeout){
        LogUtil.e(TAG, "updateCallTimeoutMap， api:" + api + ", timeout:" + timeout);
        callTimeoutMap.put(api, timeout);
    }

    // Uses the first non-zero timeout whose api key is part of the url, else the default.
    private long getCallTimeout(String url){
        for(Map.Entry<String, Long> entry : callTimeoutMap.entrySet()){
            // Zero entries are skipped, so registering 0 for an api falls back to the default.
            // When several keys match, HashMap iteration order decides which one wins.
            if(url.contains(entry.getKey()) && entry.getValue() != 0){
                return entry.getValue();
            }
        }

        return DEFAULT_TIMEOUT;
    }

    protected final Call.Factory delegate;

    public CallFactoryProxy(Call.Factory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Call newCall(Request request) {
        Call call = delegate.newCall(request);
        String url = request.url().url().toString();
        LogUtil.e(TAG, "url:" + url);
        long realTimeOut = getCallTimeout(url);
        LogUtil.e(TAG, "call timeout:" + realTimeOut);
        call.timeout().timeout(realTimeOut, TimeUnit.MILLISECONDS);
        return call;
    }
}
