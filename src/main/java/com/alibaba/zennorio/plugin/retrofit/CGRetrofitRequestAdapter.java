/*
 * Adapts the SDK's CGHttpRequest and CGHttpCallBack to Retrofit. asyncRequest gets a Retrofit
 * service for the request's timeout, API name, HttpDNS flag and traffic uid. It copies the request
 * into a RetrofitHttpRequest with null map values replaced. It then hands the copy to
 * RetrofitLoadRequestImpl along with a RetrofitRetryCallback that wraps the caller's callback. The
 * biz id given at construction tags every request and log line.
 */
package com.alibaba.zennorio.plugin.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.service.model.CGHttpCallBack;
import com.alibaba.zennorio.service.model.CGHttpRequest;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络接口
 */
public class CGRetrofitRequestAdapter implements CGHttpRequestProtocol {

    private static final String TAG = "CGRetrofitRequestAdapter";

    public static Handler uiHandler = new Handler(Looper.getMainLooper());

    private final String mBizId;

    /**
     * retrofit请求的Context
     */
    private final Context mContext;

    /**
     * Stays 0 until setTrafficUid is called. It is read on each asyncRequest, so a change affects
     * only requests made afterwards.
     */
    private int mTrafficUid;

    /**
     * 接口重试次数
     */
    private static final int RETRY_COUNT = 2;

    /**
     * 接口重试时间间隔
     */
    private static final int RETRY_INTERVAL = 50;

    /**
     * Uses the application context from ApplicationUtil and a null biz id.
     */
    public CGRetrofitRequestAdapter() {
        this(ApplicationUtil.getApplication(), null);
    }

    public CGRetrofitRequestAdapter(Context context, String bizId) {
        mContext = context;
        mBizId = bizId;
        LogUtil.d(TAG, "CGRetrofitRequestAdapter create, mBizId:" + bizId);
    }

    @Override
    public void asyncRequest(CGHttpRequest request, CGHttpCallBack callBack) {
        // The service is fetched on every call with this request's timeout, API name, HttpDNS flag
        // and the current traffic uid.
        RetrofitApiService retrofitApiService = RetrofitInitialization.initRetrofit(mContext, request.timeoutMilliseconds, request.apiName, request.isHttpDns, mTrafficUid);
        // On this path the method returns without invoking callBack, so the caller receives
        // neither success nor failure.
        if (retrofitApiService == null) {
            LogUtil.e(TAG, "retrofitApiService init failed mBizId=" + mBizId);
            return;
        }
        BaseRetrofitLoadRequest retrofitLoadRequest = new RetrofitLoadRequestImpl(mBizId);
        RetrofitHttpRequest retrofitRequest = buildRetrofitHttpRequest(request);
        retrofitLoadRequest.doRetrofitLoadRequest(
                retrofitRequest,
                new RetrofitRetryCallback<>(null, RETRY_COUNT, RETRY_INTERVAL, request,
                        callBack, retrofitRequest, mBizId),
                retrofitApiService);
    }

    public void updateHttpDnsAccount(Context context, String accountInfo) {
        // getInstance builds the singleton only on first use. If it already exists, the context
        // passed here is ignored and the update applies to the existing instance.
        OkHttpDNS.getInstance(context).updateHttpDnsAccount(accountInfo);
    }

    public Context getHttpContext() {
        return mContext;
    }

    /**
     * Returns the plain device wall clock, with no server offset applied.
     */
    public long getCorrectionTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 构建retrofit请求
     */
    private RetrofitHttpRequest buildRetrofitHttpRequest(CGHttpRequest request) {
        RetrofitHttpRequest retrofitRequest = new RetrofitHttpRequest();
        retrofitRequest.apiName = request.apiName;
        retrofitRequest.method = request.method;
        retrofitRequest.needEncode = request.needEncode;
        retrofitRequest.parameters = checkMapValid(request.parameters);
        retrofitRequest.version = request.version;
        retrofitRequest.needSendErrorEvent = request.needSendErrorEvent;
        retrofitRequest.requestId = request.requestId;
        retrofitRequest.chainType = request.chainType;
        retrofitRequest.headerSystemMap = checkMapValid(request.headerSystemMap);
        retrofitRequest.timeoutMilliseconds = request.timeoutMilliseconds;
        // Stamped when the copy is built, not when the call is enqueued.
        retrofitRequest.requestTimestamp = System.currentTimeMillis();
        retrofitRequest.accountId = request.accountId;
        retrofitRequest.appKey = request.appKey;
        retrofitRequest.clusterForce = request.clusterForce;
        retrofitRequest.retryCount = request.retryCount;
        retrofitRequest.domain = request.domain;
        retrofitRequest.hasRetryForTimestamp = request.hasRetryForTimestamp;
        retrofitRequest.isHttpDns = request.isHttpDns;
        return retrofitRequest;
    }

    /**
     * 检查map中是否有null的value，有的话给一个空字符串
     */
    public Map<String, Object> checkMapValid(Map<String, Object> originMap) {
        if (originMap == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : originMap.entrySet()) {
            if (entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue());
            } else {
                map.put(entry.getKey(), "");
            }
        }
        return map;
    }

    public void setTrafficUid(int trafficUid) {
        mTrafficUid = trafficUid;
    }
}
