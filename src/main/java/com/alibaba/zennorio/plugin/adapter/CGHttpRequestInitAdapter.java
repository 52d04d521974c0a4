/*
 * Registers, for each business id passed to init, a Retrofit-backed CGHttpRequestProtocol instance
 * with ZennoRioService, built from the shared application context and that id.
 */
package com.alibaba.zennorio.plugin.adapter;

import com.alibaba.zennorio.plugin.retrofit.CGRetrofitRequestAdapter;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.protocol.CGEmasInitProtocol;
import com.alibaba.zennorio.service.protocol.CGHttpRequestProtocol;
import com.alibaba.zennorio.service.utils.ContextUtil;

public class CGHttpRequestInitAdapter implements CGEmasInitProtocol {
    public void init(String bizId) {
        ZennoRioService.registerMultipInstanceService(bizId, CGHttpRequestProtocol.class, new CGRetrofitRequestAdapter(ContextUtil.getContext(), bizId));
    }
}
