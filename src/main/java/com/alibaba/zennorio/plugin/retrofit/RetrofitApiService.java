/*
 * Declares Retrofit endpoints for any relative path: a GET with query parameters, or a
 * form-encoded POST that also carries a tag. Both return the raw response body.
 */
package com.alibaba.zennorio.plugin.retrofit;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Tag;

public interface RetrofitApiService {

    /**
     * Because the path is marked encoded, slashes and escapes in endPoint go into the URL as
     * given, so this one method serves every relative path.
     */
    @GET("{api}")
    Call<ResponseBody> retrofitGetApiRequest(
            @Path(value = "api", encoded = true) String endPoint,
            @QueryMap Map<String, Object> data,
            @HeaderMap Map<String, String> headerMap);

    @FormUrlEncoded
    @POST("{api}")
    Call<ResponseBody> retrofitPostApiRequest(
            @Path(value = "api", encoded = true) String endPoint,
            @FieldMap Map<String, Object> data,
            @HeaderMap Map<String, String> headerMap,
            @Tag NetworkEventModel tag);
}
