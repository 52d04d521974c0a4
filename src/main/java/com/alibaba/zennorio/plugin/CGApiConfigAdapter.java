/*
 * Holds the host, ACCS host and ACCS port the SDK connects to, and serves them through
 * CGApiConfigProtocol. setConfigData must run first. It reads an environment number from storage
 * and fills all three fields, and until then every getter returns null.
 */
package com.alibaba.zennorio.plugin;

import android.content.Context;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.StorageTools;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;

/**
 * 初始化环境配置接口
 */
public class CGApiConfigAdapter implements CGApiConfigProtocol {


    private String mHost;
    private String mAccsHost;
    private String mAccsPort;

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

    @Override
    public String getAccsHost() {
        return mAccsHost;
    }

    @Override
    public String getAccsPort() {
        return mAccsPort;
    }

    /**
     * Picks one of three fixed host sets from the stored "env_android" integer. Values 1 and 2
     * each have their own set. Any other value shares the last branch, including 0, the default
     * when nothing is stored. All three fields are always assigned together, so the getters never
     * mix sets.
     */
    private void setDefaultConfig(Context context) {
        int env = StorageTools.getPreferenceInt(context, "env_android", 0);
        LogUtil.e("CGApiConfigAdapter", "setDefaultConfig() before " + "  :::   env = [" + env + "], mEmasHost = [" + mHost + "]");
        if (env == 1) {
            mHost = "staging-host.example";
            mAccsHost = "203.0.113.10";
            mAccsPort = "443";
        } else if (env == 2) {
            mHost = "prod-host.example";
            mAccsHost = "203.0.113.20";
            mAccsPort = "32243";
        } else {
            mHost = "prod-host.example";
            mAccsHost = "203.0.113.30";
            mAccsPort = "32243";
        }
        LogUtil.e("CGApiConfigAdapter", "setDefaultConfig() after " + "  :::   env = [" + env + "], mEmasHost = [" + mHost + "]");
    }
}
