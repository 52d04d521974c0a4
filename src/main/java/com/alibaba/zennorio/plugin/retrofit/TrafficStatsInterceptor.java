/*
 * Tags network traffic with the uid that TrafficStatsUtil reports, at most once per interceptor
 * instance, then passes each request down the OkHttp chain unchanged.
 */
package com.alibaba.zennorio.plugin.retrofit;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.service.utils.TrafficStatsUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class TrafficStatsInterceptor implements Interceptor {

    private int mTrafficUid;

    /**
     * Becomes true only after the first tagging succeeds, so while the reported uid is zero or
     * negative, each later request checks again.
     */
    private boolean isSetTrafficStats;

    public TrafficStatsInterceptor(int trafficUid) {
        mTrafficUid = trafficUid;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isSetTrafficStats) {
            if (TrafficStatsUtil.getTrafficStatsUid() > 0) {
                TrafficStatsUtil.setTrafficStats(TrafficStatsUtil.getTrafficStatsUid());
                LogUtil.e("TrafficStatsInterceptor", "setTrafficStats Thread.currentThread ： "
                        + Thread.currentThread().getId() + " ：" + Thread.currentThread().getName() + " TrafficStatsUtil.getTrafficStatsUid()  ： " + TrafficStatsUtil.getTrafficStatsUid() + " mTrafficUid : " + mTrafficUid);
                isSetTrafficStats = true;
            }
        }
        // Every request proceeds as it came in, whether or not tagging happened.
        return chain.proceed(chain.request());
    }
}
