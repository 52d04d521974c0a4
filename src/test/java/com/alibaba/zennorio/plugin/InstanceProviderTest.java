/*
 * Checks the instance provider's caching and its two HTTP slots. Each getter returns the same
 * object on every call, and the retrofit and mtop slots are different objects. Both of them send
 * signed requests that reach the gateway. The credentials are set on the global info for a null
 * biz, which is what these instances sign with.
 */
package com.alibaba.zennorio.plugin;

import static com.alibaba.zennorio.plugin.TestSupport.request;
import static com.alibaba.zennorio.plugin.TestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.alibaba.zennorio.gateway.ApiGateway;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGGlobalInfo;
import com.alibaba.zennorio.service.plugin_protocol.CGEmasInstanceProtocol;
import com.alibaba.zennorio.service.utils.CGGlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstanceProviderTest {

    @Test
    public void eachAdapterIsMadeOnceAndTheHttpOnesSend() throws Exception {
        CGEmasInstanceProtocol provider = ZennoRioService.getService(CGEmasInstanceProtocol.class);
        assertSame(provider.getRetrofitInstance(), provider.getRetrofitInstance());
        assertSame(provider.getMtopInstance(), provider.getMtopInstance());
        assertSame(provider.getKeepAliveInstance(), provider.getKeepAliveInstance());
        assertSame(provider.getKeepAliveUplinkInstance(), provider.getKeepAliveUplinkInstance());
        assertNotSame(provider.getRetrofitInstance(), provider.getMtopInstance());

        ApiGateway gateway = ApiGateway.start();
        try {
            gateway.addSecret("ak-0", "sk-0");
            // The provider's instances are fetched without a biz name, so the credentials go on
            // the global info for null.
            CGGlobalInfo info = CGGlobalUtils.getGlobalInfo(null);
            info.setAk("ak-0");
            info.setSk("sk-0");
            // The echoed path confirms that each slot sent to its own api: a GET through the
            // retrofit instance and a POST through the mtop one.
            assertEquals("/retrofit", JSON.parseObject(send(provider.getRetrofitInstance(),
                    request(gateway.url(), "GET", "retrofit")).dataJson).getString("path"));
            assertEquals("/mtop", JSON.parseObject(send(provider.getMtopInstance(),
                    request(gateway.url(), "POST", "mtop")).dataJson).getString("path"));
        } finally {
            gateway.stop();
        }
    }
}
