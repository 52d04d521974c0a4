package com.alibaba.zennorio.plugin;

import android.content.Context;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.base.utils.StorageTools;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;

/**
 * 初始化环境配置接口
 */
public class CGApiConfigAdapter implements CGApiConfigProtocol {


    private String mHost;
    /**
     * 根据环境选择正确的环境
     *
     * @param context
     */
    public void setConfigData(Context context) {
        LogUtil.e("CGApiConfigAdapter", "setConfigData() called with");
        setDefaultConfig(context);
    }

    @Override
    public String getHost() {
        return mHost;
    }

    private void setDefaultConfig(Context context) {
        int env = StorageTools.getPreferenceInt(context, "env_android", 0);
        LogUtil.e("CGApiConfigAdapter", "setDefaultConfig() before " + "  :::   env = [" + env + "], mEmasHost = [" + mHost + "]");
        if (env == 1) {
            mHost = "staging-host.example";
        } else if (env == 2) {
            mHost = "prod-host.example";
        } else {
            mHost = "prod-host.example";
        }
        LogUtil.e("CGApiConfigAdapter", "setDefaultConfig() after " + "  :::   env = [" + env + "], mEmasHost = [" + mHost + "]");
    }
}
