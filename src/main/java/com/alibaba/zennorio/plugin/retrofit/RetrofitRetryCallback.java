/*
 * Wraps a Retrofit call so that failed attempts are retried a bounded number of times with a fixed
 * delay, then turns the final outcome into a CGHttpResponse for the caller's CGHttpCallBack.
 * Retrofit calls onResponse or onFailure; while retries remain, retryRequest posts a delayed clone
 * of the call that re-enqueues this same object, so the attempt counter carries across attempts.
 * When retries run out, onRequestResponse or onRequestFail builds the response, submits monitoring
 * statistics, and then either calls back or sends the whole request once more through the service
 * layer, for a timestamp error or a failed HTTP DNS connection. cancelCall and the delayed
 * runnable share mCall and mCanceled under the instance lock.
 */
package com.alibaba.zennorio.plugin.retrofit;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.ACGGameEventUtil;
import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.service.BuildConfig;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGHttpCallBack;
import com.alibaba.zennorio.service.model.CGHttpRequest;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGSystemInfoProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitRetryCallback<T> implements Callback<T> {

    private final static String TAG = "RetrofitRetryCallback";
    /**
     * The call currently in flight, replaced by a clone on every retry so that cancelCall targets
     * the newest attempt; it is written and canceled under the instance lock.
     */
    private Call<T> mCall;
    /**
     * Maximum number of extra attempts; with 2, a request can be sent up to three times in total.
     */
    private int mRetryCount;
    /**
     * Retries already started; it only grows and is never reset, so the limit covers the whole
     * life of this callback.
     */
    private int mCurrentRetryCount;
    private long mRetryInterval;
    private CGHttpRequest mCGHttpRequest;
    private CGHttpCallBack mCGHttpCallBack;
    private RetrofitHttpRequest mRetrofitHttpRequest;
    /**
     * Volatile so that onFailure can read it without the lock; only cancelCall sets it.
     */
    private volatile boolean mCanceled;
    private String mBizId;

    public RetrofitRetryCallback(Call<T> call, int retryCount, long retryInterval, CGHttpRequest cghttpRequest, CGHttpCallBack cghttpCallBack, RetrofitHttpRequest retrofitHttpRequest, String bizId) {
        mCall = call;
        mRetryCount = retryCount;
        // Any value other than -1 on the request overrides the constructor's count, so a
        // constructor count of 3 with a request value of 0 disables retries, while -1 keeps the
        // constructor value.
        if (retrofitHttpRequest.retryCount != -1) {
            // retry 不受外层限制,由业务层传入决定
            mRetryCount = retrofitHttpRequest.retryCount;
        }
        LogUtil.e(TAG, "retryCount is " + mRetryCount);
        mRetryInterval = retryInterval;
        mCGHttpRequest = cghttpRequest;
        mCGHttpCallBack = cghttpCallBack;
        mRetrofitHttpRequest = retrofitHttpRequest;
        mBizId = bizId;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        LogUtil.e(TAG, "onResponse");
        // A non-2xx status counts as a failure for retry purposes; a successful response goes
        // straight to building the result.
        if (response.isSuccessful()) {
            onRequestResponse(call, response);
        } else {
            // When retries are exhausted, the non-2xx response is still delivered as a response,
            // with its error body as the data.
            if (mCurrentRetryCount < mRetryCount) {
                LogUtil.e(TAG, "request failed, start retry");
                mCurrentRetryCount++;
                retryRequest(call);
            } else {
                onRequestResponse(call, response);
            }
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        LogUtil.e(TAG, "onFailure");
        // Transport failures retry only while retries remain and the callback is not canceled;
        // otherwise the throwable is reported through onRequestFail.
        if (mCurrentRetryCount < mRetryCount && !mCanceled) {
            mCurrentRetryCount++;
            retryRequest(call);
        } else {
            onRequestFail(call, t);
        }
    }

    /**
     * The caller has already raised mCurrentRetryCount; the new attempt starts mRetryInterval
     * milliseconds later on the UI handler.
     */
    private void retryRequest(final Call<T> call) {
        onStartRetry();
        CGRetrofitRequestAdapter.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This lock pairs with cancelCall, so either the cancel is seen here and nothing
                // is enqueued, or the clone is stored in mCall before cancelCall runs and is then
                // canceled by it.
                synchronized (RetrofitRetryCallback.this) {
                    if (mCanceled) {
                        return;
                    }
                    // A Retrofit call can run only once, so each attempt needs a fresh clone.
                    mCall = call.clone();
                    mCall.enqueue(RetrofitRetryCallback.this);
                }
            }
        }, this.mRetryInterval);
    }

    /**
     * The flag is set first so that a pending delayed retry skips itself, and then the current
     * attempt is canceled.
     */
    public void cancelCall() {
        synchronized (this) {
            mCanceled = true;
            if (mCall != null) {
                mCall.cancel();
            }
        }
    }

    /**
     * Builds the result from the final HTTP response: the status code, the headers as a JSON
     * object string, the body text, and an extendLog holding the HTTP DNS flag and the system info
     * map.
     */
    public void onRequestResponse(Call call, Response response) {
        if (mRetrofitHttpRequest != null) {
            mRetrofitHttpRequest.responseTimestamp = System.currentTimeMillis();
            LogUtil.e(TAG, "ApiName:" + mRetrofitHttpRequest.apiName);
        }
        CGHttpResponse cghttpResponse = new CGHttpResponse();
        // 1.retCode
        cghttpResponse.retCode = String.valueOf(response.code());
        LogUtil.e(TAG, "retcode: " + cghttpResponse.retCode);

        // 2.headerStr
        String responseHeaders = headerToJSONStr(response.headers());
        cghttpResponse.headerStr = responseHeaders;
        LogUtil.e(TAG, "responseHeaders: " + responseHeaders);
        // 3.dataJson
        ResponseBody responseBody = (ResponseBody) (response.isSuccessful() ? response.body() : response.errorBody());
        if (responseBody != null) {
            try {
                // string() reads and closes the body, so it can be read only once; an IOException
                // or a missing body gives "{}" as the data.
                String data = responseBody.string();
                LogUtil.e(TAG, "responseBody: " + data);
                cghttpResponse.dataJson = data;
            } catch (IOException e) {
                cghttpResponse.dataJson = "{}";
                e.printStackTrace();
            }
        } else {
            cghttpResponse.dataJson = "{}";
        }

        // 4.extra log
        JSONObject logObj = new JSONObject();
        // The NetworkEventModel travels as a tag on the OkHttp request; when present, it gets the
        // HTTP DNS state and session before reporting.
        NetworkEventModel eventModel = call.request().tag(NetworkEventModel.class);
        if (eventModel != null) {
            eventModel.isHttpDns = mCGHttpRequest.isHttpDns;
            eventModel.httpDnsSessionId = OkHttpDNS.getInstance(ApplicationUtil.getApplication()).getSessionId();
            logObj.put(ACGGameEventUtil.EVENT_IS_HTTP_DNS, mCGHttpRequest.isHttpDns);
        }
        CGSystemInfoProtocol cgSystemInfoProtocol = ZennoRioService.getService(CGSystemInfoProtocol.class);
        if (cgSystemInfoProtocol != null) {
            Map<String, String> systemInfoMap = cgSystemInfoProtocol.getSystemInfoMap();
            logObj.put("systemInfo", systemInfoMap);
        }
        cghttpResponse.extendLog = logObj.toJSONString();
        // Statistics are queued asynchronously with no error text, because an HTTP response did
        // arrive.
        ACGGameEventUtil.submitRetrofitResponseStatics(mRetrofitHttpRequest, cghttpResponse, null, eventModel, mBizId);

        // These headers come from the flat map built by headerToJSONStr, so lookups need the exact
        // header-name case.
        JSONObject jsonObject = JSON.parseObject(responseHeaders);
        CGTimestampProtocol cgTimestampProtocol = ZennoRioService.getService(CGTimestampProtocol.class);
        // A Result-Status of "2203" makes the code correct the clock from the Timestamp header and
        // resend the request; hasRetryForTimestamp allows this only once per request, so a second
        // "2203" falls through to the callback. Only that path runs the callback in this branch,
        // so the resent request delivers its own result to the same callback.
        if ("2203".equals(jsonObject.getString("Result-Status")) && cgTimestampProtocol != null && !mCGHttpRequest.hasRetryForTimestamp) {
            // 校准时间
            String serverTime = jsonObject.getString("Timestamp");
            LogUtil.e(TAG, "serverTime:" + serverTime);
            cgTimestampProtocol.updateTimeDiff(serverTime, mBizId);
            // 重试
            CGHttpRequestProtocol cgHttpRequestProtocol = ZennoRioService.getMultipInstanceService(mBizId, CGHttpRequestProtocol.class);
            if (cgHttpRequestProtocol != null) {
                // The flag is set before resending so that the new attempt cannot trigger another
                // resend.
                mCGHttpRequest.hasRetryForTimestamp = true;
                cgHttpRequestProtocol.asyncRequest(mCGHttpRequest, mCGHttpCallBack);
            }
        } else if (mCGHttpCallBack != null) {
            // In mock builds the response can be swapped out before delivery.
            if (BuildConfig.MOCK_TEST) {
                // mock处理数据
                MockProtocol mockProtocol = ZennoRioService.getService(MockProtocol.class);
                if (mockProtocol != null && mockProtocol.isMock()) {
                    cghttpResponse = (CGHttpResponse) mockProtocol.mock(mRetrofitHttpRequest, cghttpResponse);
                }
            }
            mCGHttpCallBack.callBack(cghttpResponse);
        }
    }

    /**
     * Keyed by header name in a HashMap, so for a repeated header such as Set-Cookie only the last
     * value survives.
     */
    private String headerToJSONStr(Headers responseHeaders) {
        Map<String, String> headerParams = new HashMap<>();
        int size = responseHeaders.size();
        for (int i = 0; i < size; i++) {
            headerParams.put(responseHeaders.name(i), responseHeaders.value(i));
        }
        return JSON.toJSONString(headerParams);
    }

    /**
     * Runs after a transport failure once retries are exhausted or the callback was canceled.
     */
    public void onRequestFail(Call call, Throwable t) {
        if (mRetrofitHttpRequest != null) {
            mRetrofitHttpRequest.responseTimestamp = System.currentTimeMillis();
            LogUtil.e(TAG, "ApiName:" + mRetrofitHttpRequest.apiName);
        }
        String error = t.getMessage();
        t.printStackTrace();
        LogUtil.e(TAG, "onRequestFail, error:" + error);
        // retrofit 转异常错误码
        int eventCode = NetErrorTransform.getNetError(t);
        String eventMessage = NetErrorTransform.getNetErrorMsg(t);
        LogUtil.e(TAG, "ecentCode:" + eventCode);
        LogUtil.e(TAG, "eventMessage: " + eventMessage);
        // A connect failure while HTTP DNS was on leads to one resend with HTTP DNS turned off,
        // and no statistics or callback for this attempt. Because the flag is cleared first, a
        // second connect failure goes to the else branch and is reported.
        if (eventCode == NetErrorTransform.ERROR_CONNECT_FAILED && mCGHttpRequest.isHttpDns) {
            // 重试
            CGHttpRequestProtocol cgHttpRequestProtocol = ZennoRioService.getMultipInstanceService(mBizId, CGHttpRequestProtocol.class);
            if (cgHttpRequestProtocol != null) {
                mCGHttpRequest.isHttpDns = false;
                cgHttpRequestProtocol.asyncRequest(mCGHttpRequest, this.mCGHttpCallBack);
            }
        } else {
            // 构建回调
            CGHttpResponse cghttpResponse = new CGHttpResponse();
            cghttpResponse.retCode = String.valueOf(eventCode);
            cghttpResponse.retMsg = eventMessage;

            JSONObject systemInfoObject = new JSONObject();
            CGSystemInfoProtocol cgSystemInfoProtocol = ZennoRioService.getService(CGSystemInfoProtocol.class);
            if (cgSystemInfoProtocol != null) {
                // Here system info is stored as a JSON string, unlike the map that
                // onRequestResponse stores.
                String systemInfo = cgSystemInfoProtocol.getSystemInfoJsonStr();
                systemInfoObject.put("systemInfo", systemInfo);
            }
            NetworkEventModel eventModel = call.request().tag(NetworkEventModel.class);
            if (eventModel != null) {
                eventModel.isHttpDns = mCGHttpRequest.isHttpDns;
                eventModel.httpDnsSessionId = OkHttpDNS.getInstance(ApplicationUtil.getApplication()).getSessionId();
                systemInfoObject.put(ACGGameEventUtil.EVENT_IS_HTTP_DNS, mCGHttpRequest.isHttpDns);
            }
            cghttpResponse.extendLog = systemInfoObject.toJSONString();
            // 上报事件
            ACGGameEventUtil.submitRetrofitResponseStatics(mRetrofitHttpRequest, cghttpResponse, error, eventModel, mBizId);

            if (mCGHttpCallBack != null) {
                mCGHttpCallBack.callBack(cghttpResponse);
            }
        }
    }

    private void onStartRetry() {
        LogUtil.e(TAG, "onStartRetry, count:" + mCurrentRetryCount);
    }
}
