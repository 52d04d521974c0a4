/*
 * Receives a Retrofit result, retries failures, then turns the final outcome into a CGHttpResponse
 * for a CGHttpCallBack. Both failures and non-successful responses are retried until
 * mCurrentRetryCount reaches mRetryCount. Each retry clones the call and re-enqueues it with this
 * same callback after mRetryInterval, posted on CGRetrofitRequestAdapter.uiHandler. cancelCall and
 * the delayed runnable lock the same monitor, so a cancel stops any later re-enqueue. In two cases
 * the whole CGHttpRequest is resent through CGHttpRequestProtocol instead of calling back: a
 * "Result-Status" header of 2203 on the first time, after the clock offset is updated, and error
 * code -407 while HttpDns is on, with HttpDns then switched off.
 */
package com.alibaba.cloudgame.plugin.retrofit;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.emasplugin.BuildConfig;
import com.alibaba.cloudgame.plugin.util.ACGGameEventUtil;
import com.alibaba.cloudgame.plugin.util.StorageTools;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.model.CGHttpCallBack;
import com.alibaba.cloudgame.service.model.CGHttpRequest;
import com.alibaba.cloudgame.service.model.CGHttpResponse;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.cloudgame.service.protocol.CGTimestampProtocol;
import com.alibaba.cloudgame.service.protocol.mock.MockProtocol;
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

    private static final String TAG = "RetrofitRetryCallback";

    /**
     * Replaced on every retry, so cancelCall always cancels the latest attempt.
     */
    private Call<T> mCall;
    private int mRetryCount;
    /**
     * Starts at 0 and counts retries already issued, so a request runs at most mRetryCount + 1
     * times.
     */
    private int mCurrentRetryCount;
    private long mRetryInterval;
    private CGHttpRequest mCGHttpRequest;
    private CGHttpCallBack mCGHttpCallBack;
    private RetrofitHttpRequest mRetrofitHttpRequest;
    /**
     * Volatile so that onFailure, which reads it without the lock, sees a cancel made on another
     * thread.
     */
    private volatile boolean mCanceled;

    public RetrofitRetryCallback(Call<T> call, int retryCount, long retryInterval, CGHttpRequest cgHttpRequest, CGHttpCallBack cgHttpCallBack, RetrofitHttpRequest retrofitHttpRequest) {
        mCall = call;
        mRetryCount = retryCount;
        // A request value of -1 keeps the constructor's count. For example, constructor 3 and
        // request 1 gives 1.
        if ( retrofitHttpRequest.retryCount != -1 ) {
            mRetryCount = retrofitHttpRequest.retryCount;
        }
        LogUtil.e(TAG, "retryCount is " + mRetryCount);
        mRetryInterval = retryInterval;
        mCGHttpRequest = cgHttpRequest;
        mCGHttpCallBack = cgHttpCallBack;
        mRetrofitHttpRequest = retrofitHttpRequest;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        LogUtil.e(TAG, "onResponse");
        // With mRetryCount 2, the first two non-successful responses are retried. The third is
        // delivered through onRequestResponse with its error body, not treated as a failure.
        if (response.isSuccessful() || mCurrentRetryCount >= mRetryCount) {
            onRequestResponse(call, response);
        } else {
            LogUtil.e(TAG, "request failed, start retry");
            mCurrentRetryCount++;
            retryRequest(call);
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable e) {
        LogUtil.e(TAG, "onFailure");

        // A cancelled call fails here and goes straight to onRequestFail, without a retry.
        if (mCurrentRetryCount < mRetryCount && !mCanceled) {
            mCurrentRetryCount++;
            retryRequest(call);
        } else {
            onRequestFail(call, e);
        }
    }

    private void retryRequest(final Call<T> call) {
        onStartRetry();
        CGRetrofitRequestAdapter.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cancel check and the enqueue happen under the same lock as cancelCall, so a
                // cancel cannot slip in between them.
                synchronized (RetrofitRetryCallback.this) {
                    if (mCanceled) {
                        return;
                    }
                    // A Retrofit Call can be executed only once, so a fresh clone is needed for
                    // every retry.
                    mCall = call.clone();
                    mCall.enqueue(RetrofitRetryCallback.this);
                }
            }
        }, mRetryInterval);
    }

    public void cancelCall() {
        synchronized (RetrofitRetryCallback.this) {
            mCanceled = true;
            mCall.cancel();
        }
    }

    public void onRequestResponse(Call call, retrofit2.Response response) {
        if (mRetrofitHttpRequest != null) {
            mRetrofitHttpRequest.responseTimestamp = System.currentTimeMillis();
            LogUtil.e(TAG, "ApiName:" + mRetrofitHttpRequest.apiName);
        }

        CGHttpResponse httpResponse = new CGHttpResponse();
        httpResponse.retCode = String.valueOf(response.code());
        LogUtil.e(TAG, "retcode: " + httpResponse.retCode);

        String responseHeaders = headerToJSONStr(response.headers());
        httpResponse.headerStr = responseHeaders;
        LogUtil.e(TAG, "responseHeaders: " + responseHeaders);

        // The cast assumes that T is ResponseBody. Non-successful responses read errorBody
        // instead.
        final ResponseBody body = (ResponseBody) (response.isSuccessful() ? response.body() : response.errorBody());

        String responseBody = "";
        if (body != null) {
            try {
                // string() consumes the body, so it can be read only once.
                responseBody = body.string();
                LogUtil.e(TAG, "responseBody: " + responseBody);
                httpResponse.dataJson = responseBody;
            } catch (IOException e) {
                httpResponse.dataJson = "{}";
                e.printStackTrace();
            }
        } else {
            httpResponse.dataJson = "{}";
        }

        NetworkEventModel networkEventModel = (NetworkEventModel)call.request().tag(NetworkEventModel.class);
        if (networkEventModel != null) {
            LogUtil.e(TAG, "NetworkEventModel:" + networkEventModel.toString());
        }
        // The retCode in these statistics is the HTTP status code as text.
        ACGGameEventUtil.submitRetrofitResponseStatics(mRetrofitHttpRequest, httpResponse, "", networkEventModel, mRetrofitHttpRequest.appKey);

        // headerToJSONStr keeps the exact header names, so the "Result-Status" and "Timestamp"
        // lookups are case-sensitive.
        JSONObject headerConfigJSONObject = JSON.parseObject(responseHeaders);

        CGTimestampProtocol cgTimestampProtocol = (CGTimestampProtocol) ZennoRioService.getService(CGTimestampProtocol.class);
        // hasRetryForTimestamp allows this resend only once per request. The caller then gets its
        // answer through the resent request's callback. If CGHttpRequestProtocol is absent, the
        // method returns without calling back.
        if ("2203".equals(headerConfigJSONObject.getString("Result-Status")) && cgTimestampProtocol != null && !mCGHttpRequest.hasRetryForTimestamp) {
            String serverTime = headerConfigJSONObject.getString("Timestamp");
            LogUtil.e(TAG, "serverTime:" + serverTime);
            // The updated offset is what buildHeadMap later reads through getTimestampDiff and
            // getTimeStr.
            cgTimestampProtocol.updateTimeDiff(serverTime);
            CGHttpRequestProtocol httpRequestProtocol = (CGHttpRequestProtocol) ZennoRioService.getService(CGHttpRequestProtocol.class);
            if (httpRequestProtocol != null) {
                mCGHttpRequest.hasRetryForTimestamp = true;
                httpRequestProtocol.asyncRequest(mCGHttpRequest, mCGHttpCallBack);
            }
            return;
        }
        else {
            if (mCGHttpCallBack != null) {
                // Mock replacement happens only in builds with MOCK_TEST set and while the mock
                // service reports isMock.
                if (BuildConfig.MOCK_TEST) {
                    MockProtocol mockProtocol = (MockProtocol) ZennoRioService.getService(MockProtocol.class);
                    if (mockProtocol != null && mockProtocol.isMock()) {
                        httpResponse = (CGHttpResponse) mockProtocol.mock(mRetrofitHttpRequest, httpResponse);
                    }
                }

                mCGHttpCallBack.callBack(httpResponse);
            }
        }
        // Reached only on the callback path, because the timestamp branch returns before this
        // point.
        printLog(body);
        printLog(httpResponse);
    }

    private String headerToJSONStr(Headers headers) {
        Map<String, String> headerParams = new HashMap<>();
        // If a header name repeats, each later value overwrites the earlier one, so only the last
        // value is kept.
        for (int i = 0, size = headers.size(); i < size; i++) {
            headerParams.put(headers.name(i), headers.value(i));
        }
        return JSON.toJSONString(headerParams);
    }

    private void printLog(ResponseBody responseBody) {
        try {
            // The body has already been consumed by this point, so this serializes the
            // ResponseBody object itself rather than its content.
            if (StorageTools.isHttpDegrage()) {
                ResponseBody responseBody1 = (ResponseBody) responseBody;
                LogUtil.d("paas-emas-retrofit", "original repsonse \n" + JSON.toJSONString(responseBody1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printLog(CGHttpResponse httpResponse) {
        try {
            if (StorageTools.isHttpDegrage()) {
                LogUtil.d("paas-emas-retrofit", "parse object  \n" + JSON.toJSONString(httpResponse));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRequestFail(Call call, Throwable e) {
        if (mRetrofitHttpRequest != null) {
            mRetrofitHttpRequest.responseTimestamp = System.currentTimeMillis();
            LogUtil.e(TAG, "ApiName:" + mRetrofitHttpRequest.apiName);
        }
        String eventMessage = e.getMessage();
        e.printStackTrace();
        LogUtil.e(TAG, "onRequestFail, error:" + eventMessage);

        // For failures, retCode carries this transformed code rather than an HTTP status.
        int ecentCode = NetErrorTransform.getNetError(e);
        String netErrorMsg = NetErrorTransform.getNetErrorMsg(e);
        LogUtil.e(TAG, "ecentCode:" + ecentCode);
        LogUtil.e(TAG, "eventMessage: " + netErrorMsg);

        // isHttpDns is cleared before the resend, so a second -407 on the resent request takes the
        // else branch. This path submits no statistics and does not call back directly.
        if (ecentCode == -407 && mCGHttpRequest.isHttpDns) {
            CGHttpRequestProtocol httpRequestProtocol = (CGHttpRequestProtocol)ZennoRioService.getService(CGHttpRequestProtocol.class);
            if (httpRequestProtocol != null) {
                mCGHttpRequest.isHttpDns = false;
                httpRequestProtocol.asyncRequest(mCGHttpRequest, mCGHttpCallBack);
            }
        } else {
            CGHttpResponse httpResponse = new CGHttpResponse();
            httpResponse.retCode = String.valueOf(ecentCode);
            httpResponse.retMsg = netErrorMsg;

            // The NetworkEventModel tag may be absent, as it is for GET requests, and statistics
            // are still submitted with null.
            NetworkEventModel networkEventModel = (NetworkEventModel)call.request().tag(NetworkEventModel.class);
            if (networkEventModel != null) {
                LogUtil.e(TAG, "NetworkEventModel:" + networkEventModel.toString());
            }
            ACGGameEventUtil.submitRetrofitResponseStatics(mRetrofitHttpRequest, httpResponse, eventMessage, networkEventModel, mRetrofitHttpRequest.appKey);
            if (mCGHttpCallBack != null) {
                mCGHttpCallBack.callBack(httpResponse);
            }
        }
    }

    private void onStartRetry() {
        LogUtil.e(TAG, "onStartRetry, count:" + mCurrentRetryCount);
    }
}
