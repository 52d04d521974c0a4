package com.alibaba.cloudgame.plugin;

import android.content.Context;

import com.alibaba.cloudgame.base.global.CGConfig;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.emasplugin.BuildConfig;
import com.alibaba.cloudgame.plugin.mock.MockService;
import com.alibaba.cloudgame.plugin.retrofit.CGRetrofitRequestAdapter;
import com.alibaba.cloudgame.plugin.util.ApplicationUtil;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.model.CGServiceClusterType;
import com.alibaba.cloudgame.service.protocol.CGApiConfigProtocol;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.cloudgame.service.protocol.CGTimestampProtocol;
import com.alibaba.cloudgame.service.protocol.mock.MockProtocol;
import com.calbetra.agileplugin.component.AgilePluginApplication;

import java.util.Date;

/**
 * Plugin entry point. Registers the config, mock, HTTP and timestamp adapters with
 * ZennoRioService when created.
 */
public class EmasPluginApplication extends AgilePluginApplication {

    private static final String TAG = "EmasPluginApplication";


    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "onCreate in " + new Date().toString());
        ApplicationUtil.setApplication(this);

        // This adapter returns null endpoints until setConfigData is called on it.
        ZennoRioService.registerService(CGApiConfigProtocol.class, new CGApiConfigAdapter());

        // mock接口
        if (BuildConfig.MOCK_TEST) {
            ZennoRioService.registerService(MockProtocol.class, new MockService());
        }

        // The HTTP request adapter is registered only for the YUANJING cluster; other clusters get
        // none from here.
        if (CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_YUANJING)) {
            //增加 httpRequest 接口适配
            ZennoRioService.registerService(CGHttpRequestProtocol.class, new CGRetrofitRequestAdapter());
        }

        ZennoRioService.registerService(CGTimestampProtocol.class, new CGTimestampAdapter());

        LogUtil.e(TAG, "onCreate out");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here as well as in onCreate, so ApplicationUtil already holds the application before
        // onCreate runs.
        ApplicationUtil.setApplication(this);
    }

}
