/*
 * Registration runs in onCreate after the superclass setup, and two services are conditional: the
 * mock service only when BuildConfig.MOCK_TEST is set, and the HTTP request adapter only for the
 * CLUSTER_YUANJING cluster type. The remaining services are registered in every case.
 * ApplicationUtil is given this instance in both attachBaseContext and onCreate.
 */
package com.alibaba.zennorio.plugin;

import android.content.Context;

import com.alibaba.zennorio.base.global.CGConfig;
import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.adapter.CGHttpRequestInitAdapter;
import com.alibaba.zennorio.plugin.mock.MockService;
import com.alibaba.zennorio.plugin.retrofit.CGRetrofitRequestAdapter;
import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.service.BuildConfig;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGServiceClusterType;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGEmasInitProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;
import com.calbetra.agileplugin.component.AgilePluginApplication;

import java.util.Date;

/**
 * Plugin entry point. Registers the config, mock, HTTP, timestamp, instance provider and
 * per-business init adapters with ZennoRioService when created.
 */
public class EmasPluginApplication extends AgilePluginApplication {

    private static final String TAG = "EmasPluginApplication";


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "onCreate in " + new Date());
        ApplicationUtil.setApplication(this);

        ZennoRioService.registerService(CGApiConfigProtocol.class, new CGApiConfigAdapter());

        // mock接口
        if (BuildConfig.MOCK_TEST) {
            ZennoRioService.registerService(MockProtocol.class, new MockService());
        }

        // The cluster type is read only once, here, so a cluster type changed after onCreate
        // neither adds nor removes the HTTP adapter.
        if (CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_YUANJING)) {
            //增加 httpRequest 接口适配
            ZennoRioService.registerService(CGHttpRequestProtocol.class, new CGRetrofitRequestAdapter());
        }

        // These three registrations happen whatever the build flag or cluster type.
        ZennoRioService.registerService(CGTimestampProtocol.class, new CGTimestampAdapter());
        ZennoRioService.registerService(CGEmasInstanceProtocol.class, new CGEmasInstanceAdapter());
        ZennoRioService.registerService(CGEmasInitProtocol.class, new CGHttpRequestInitAdapter());

        LogUtil.e(TAG, "onCreate out");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Setting the application here as well as in onCreate makes it available to code that runs
        // between the two callbacks.
        ApplicationUtil.setApplication(this);
    }

}
