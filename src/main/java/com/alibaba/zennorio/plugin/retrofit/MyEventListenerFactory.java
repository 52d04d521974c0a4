/*
 * Gives an OkHttp call a timing listener only when its request carries a NetworkEventModel tag;
 * other calls get the no-op listener. The listener writes into that tag object, so whoever
 * attached it can read the timings.
 */
package com.alibaba.zennorio.plugin.retrofit;

import com.alibaba.zennorio.base.utils.LogUtil;

import okhttp3.Call;
import okhttp3.EventListener;

public class MyEventListenerFactory implements EventListener.Factory {
    private final String TAG = "MyEventListenerFactory";

    @Override
    public EventListener create(Call call) {
        NetworkEventModel networkEventModel = call.request().tag(NetworkEventModel.class);
        LogUtil.d(TAG, "MyEventListenerFactory create with tag:" + networkEventModel);
        EventListener eventListener = EventListener.NONE;
        if (networkEventModel != null) {
            eventListener = new NetworkEventListener(networkEventModel);
        }
        return eventListener;
    }
}
