/*
 * Builds and caches two lazily created Retrofit instances, one whose OkHttp client resolves hosts
 * through OkHttpDNS and one using the system resolver, and returns RetrofitApiService proxies from
 * them. initRetrofit picks the instance by isHttpDns and builds it once under double-checked
 * locking. It then passes a per-api timeout to that instance's DynamicTimeoutInterceptor. Both
 * clients share a 5000 ms connect timeout, a traffic-stats interceptor and an event listener
 * factory, plus the TLS 1.2 setup from enableTls12OnPreLollipop on older Android releases.
 */
package com.alibaba.zennorio.plugin.retrofit;

import android.content.Context;
import android.os.Build;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.plugin.util.StorageTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInitialization {

    private static final String TAG = RetrofitInitialization.class.getSimpleName();

    /**
     * Milliseconds. Both clients use it as the connect timeout, not as a call timeout.
     */
    private static final long DEFAULT_CALL_TIMEOUT = 5000;

    /**
     * Volatile so the double-checked null test in initRetrofit sees a fully built instance. Each
     * interceptor field is written before its instance, so a thread that reads a non-null instance
     * also sees that interceptor.
     */
    private static volatile Retrofit httpDnsRetrofit;
    private static volatile Retrofit systemDnsRetrofit;

    private static DynamicTimeoutInterceptor httpDnsInterceptor;
    private static DynamicTimeoutInterceptor systemDnsInterceptor;

    /**
     * Changes and returns the same builder, so it can wrap a builder chain inline.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // Covers API levels 16 through 21, the range this TLS 1.2 socket setup is applied to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make JSSE use the default key managers, trust managers and random
                // source.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // OkHttp tries the specs in order: the TLS 1.2-only modern spec first, then the
                // compatible TLS spec, then cleartext for http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                LogUtil.e(TAG, "Error while setting TLS 1.2", exc);
            }
        }
        return client;
    }

    /**
     * env_android is read from the given context on every call, but baseURL is only used when a
     * client is first built. Changing env later does not affect clients that already exist.
     */
    public static RetrofitApiService initRetrofit(Context context, long timeout, String api, boolean isHttpDns, int trafficUid) {
        // A missing preference yields 0, so the production URL is the default and only the value 1
        // selects staging.
        int env = StorageTools.getPreferenceInt(context, "env_android", 0);
        // env为1时使用预发环境
        String baseURL = "https://staging.service.example";
        if (env != 1) {
            baseURL = "https://api.service.example";
        }

        LogUtil.e(TAG, "baseURL:" + baseURL + ", api:" + api + ", isHttpDns:" + isHttpDns);
        if(isHttpDns) {
            if (httpDnsRetrofit == null) {
                // Both branches lock the same class object, so building one instance blocks
                // building the other.
                synchronized (Retrofit.class) {
                    if (httpDnsRetrofit == null) {
                        LogUtil.e(TAG, "init httpDnsRetrofit");
                        httpDnsInterceptor = new DynamicTimeoutInterceptor();
                        //创建OkHttpClient对象
                        OkHttpClient okHttpClient = enableTls12OnPreLollipop(new OkHttpClient.Builder().
                                addInterceptor(httpDnsInterceptor).
                                addInterceptor(new TrafficStatsInterceptor(trafficUid)).
                                connectTimeout(DEFAULT_CALL_TIMEOUT, TimeUnit.MILLISECONDS).
                                eventListenerFactory(new MyEventListenerFactory()).
                                dns(OkHttpDNS.getInstance(ApplicationUtil.getApplication())))
                                .build();//链式调用

                        httpDnsRetrofit = new Retrofit.Builder().
                                baseUrl(baseURL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).
                                build();
                    }
                }
            }
            if (httpDnsInterceptor != null) {
                // A timeout of 0 skips the update, leaving the interceptor's existing entry for
                // this api unchanged.
                if(timeout != 0) {
                    httpDnsInterceptor.updateConnectTimeoutMap(api, timeout);
                }
            }
            // Each call creates a new service proxy, but all proxies share the cached Retrofit and
            // its client.
            return httpDnsRetrofit.create(RetrofitApiService.class);
        }else {
            if (systemDnsRetrofit == null) {
                synchronized (Retrofit.class) {
                    if (systemDnsRetrofit == null) {
                        // Built like the HTTP DNS client but without a dns() call, so OkHttp uses
                        // its default system resolver.
                        LogUtil.e(TAG, "init systemDnsRetrofit");
                        systemDnsInterceptor = new DynamicTimeoutInterceptor();
                        //创建OkHttpClient对象
                        OkHttpClient okHttpClient = enableTls12OnPreLollipop(new OkHttpClient.Builder().
                                addInterceptor(systemDnsInterceptor).
                                addInterceptor(new TrafficStatsInterceptor(trafficUid)).
                                connectTimeout(DEFAULT_CALL_TIMEOUT, TimeUnit.MILLISECONDS).
                                eventListenerFactory(new MyEventListenerFactory())).build();//链式调用

                        systemDnsRetrofit = new Retrofit.Builder().
                                baseUrl(baseURL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).
                                build();
                    }
                }
            }
            if (systemDnsInterceptor != null) {
                if(timeout != 0) {
                    systemDnsInterceptor.updateConnectTimeoutMap(api, timeout);
                }
            }
            return systemDnsRetrofit.create(RetrofitApiService.class);
        }
    }



}
