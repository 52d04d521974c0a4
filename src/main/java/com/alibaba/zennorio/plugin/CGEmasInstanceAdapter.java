/*
 * Hands out the four network adapters that the plugin protocol asks for: two HTTP request
 * adapters, a keep-alive adapter and a keep-alive uplink adapter. Each is created on its first
 * request and the same object is returned after that. Each getter checks only its own field, so
 * creating one adapter never creates another.
 */
package com.alibaba.zennorio.plugin;

import com.alibaba.zennorio.plugin.accs.CGAliyunKeepAliveUplinkAdapter;
import com.alibaba.zennorio.plugin.accs.CGKeepAliveAdapter;
import com.alibaba.zennorio.plugin.mtop.CGAliyunMtopRequestAdapter;
import com.alibaba.zennorio.plugin.retrofit.CGRetrofitRequestAdapter;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveUplinkProtocol;

/**
 * The adapters are held in instance fields, not static ones, so two CGEmasInstanceAdapter objects
 * each build their own set.
 */
public class CGEmasInstanceAdapter implements CGEmasInstanceProtocol {

    /**
     * Each field stays null until its getter first runs, and from then on it holds the one object
     * that every later call returns.
     */
    private CGHttpRequestProtocol mRetrofitInstance;
    private CGHttpRequestProtocol mMtopInstance;
    private CGKeepAliveProtocol mKeepAliveInstance;
    private CGKeepAliveUplinkProtocol mKeepAliveUplinkInstance;

    @Override
    public CGHttpRequestProtocol getRetrofitInstance() {
        // The first call builds a CGRetrofitRequestAdapter, and later calls skip this branch.
        if (null == mRetrofitInstance) {
            mRetrofitInstance = new CGRetrofitRequestAdapter();
        }
        return mRetrofitInstance;
    }

    @Override
    public CGHttpRequestProtocol getMtopInstance() {
        if (null == mMtopInstance) {
            mMtopInstance = new CGAliyunMtopRequestAdapter();
        }
        return mMtopInstance;
    }

    @Override
    public CGKeepAliveProtocol getKeepAliveInstance() {
        if (null == mKeepAliveInstance) {
            mKeepAliveInstance = new CGKeepAliveAdapter();
        }
        return mKeepAliveInstance;
    }

    @Override
    public CGKeepAliveUplinkProtocol getKeepAliveUplinkInstance() {
        if (null == mKeepAliveUplinkInstance) {
            mKeepAliveUplinkInstance = new CGAliyunKeepAliveUplinkAdapter();
        }
        return mKeepAliveUplinkInstance;
    }

}
