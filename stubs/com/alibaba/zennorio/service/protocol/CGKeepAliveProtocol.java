/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the keep-alive protocol.
 */
package com.alibaba.zennorio.service.protocol;

import android.content.Context;

public interface CGKeepAliveProtocol {
    void initAccsConfig(Context context, String appKey, String appSecret);

    void bindUser(String userId);
}
