/*
 * Declares one abstract operation taking a Retrofit request, a retry callback and an API service.
 */
package com.alibaba.zennorio.plugin.retrofit;

public abstract class BaseRetrofitLoadRequest {

    public abstract void doRetrofitLoadRequest(RetrofitHttpRequest cgHttpRequest, RetrofitRetryCallback retrofitCallback, RetrofitApiService retrofitApiService);
}
