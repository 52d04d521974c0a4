/*
 * Holds three connection settings, an emas host, an accs host and an accs port, which callers read
 * through the CGApiConfigProtocol getters. setConfigData fills them from a payload that
 * EncryUtil.decryptBase64 decodes with the secret into JSON. When the payload is empty, decodes to
 * empty, lacks any of the three keys, or throws, setDefaultConfig fills them instead. It picks
 * built-in values by a stored environment number and the service cluster type. The getters return
 * null until one of these paths has assigned the fields.
 */
package com.alibaba.cloudgame.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.global.CGConfig;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.plugin.util.EncryUtil;
import com.alibaba.cloudgame.plugin.util.StorageTools;
import com.alibaba.cloudgame.service.model.CGServiceClusterType;
import com.alibaba.cloudgame.service.protocol.CGApiConfigProtocol;
import com.alibaba.fastjson.JSONObject;

public class CGApiConfigAdapter implements CGApiConfigProtocol {

    private String mEmasHost;
    private String mAccsHost;
    private String mAccsPort;


    /**
     * Every failure route ends in setDefaultConfig, so afterwards the fields hold either all
     * payload values or all defaults. The one exception is a null result from the JSON parser,
     * which leaves the fields as they were.
     */
    public void setConfigData(Context context, String appKey, String secret, String data) {
        LogUtil.e(com.calbetra.agileplugin.redirect.Class.getSimpleName(CGApiConfigAdapter.class),
                "setConfigData() called with: appkey = [" + appKey + "], secret = [***], data = [" + data + "]");
        try {
            if (TextUtils.isEmpty(data)) {
                setDefaultConfig(context);
            } else {
                String configData = EncryUtil.decryptBase64(data, secret);
                LogUtil.e("CGApiConfigAdapter", "configData:" + configData);


                if (TextUtils.isEmpty(configData)) {
                    setDefaultConfig(context);
                } else {

                    JSONObject configObject = JSONObject.parseObject(configData);

                    if (configObject != null) {
                        // All three keys must be non-empty. A payload with emasHost and accsHost
                        // but no accsPort is dropped whole, and the defaults replace every field,
                        // so payload and default values never mix.
                        if (TextUtils.isEmpty(configObject.getString("emasHost")) || TextUtils.isEmpty(configObject.getString("accsHost")) || TextUtils.isEmpty(configObject.getString("accsPort"))) {
                            setDefaultConfig(context);
                        } else {
                            if (configObject != null) {
                                mEmasHost = configObject.getString("emasHost");
                                mAccsHost = configObject.getString("accsHost");
                                mAccsPort = configObject.getString("accsPort");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from decryption or JSON parsing is printed and answered with the
            // defaults rather than passed to the caller.
            e.printStackTrace();
            setDefaultConfig(context);
        }
    }

    @Override
    public String getEmasHost() {
        return this.mEmasHost;
    }

    public String getAccsHost() {
        return this.mAccsHost;
    }

    public String getAccsPort() {
        return this.mAccsPort;
    }

    /**
     * The env preference, read with a default of 0, selects the host set: 1 and 2 each have their
     * own values, and any other number, such as 5, falls to the last branch. Within each branch
     * only the emas host depends on the cluster type; the accs host and port depend on env alone.
     */
    private void setDefaultConfig(Context context) {
        // env android: 0 线上环境；1 预发环境；2 日常环境
        int env = StorageTools.getPreferenceInt(context, "env_android", 0);

        LogUtil.e(com.calbetra.agileplugin.redirect.Class.getSimpleName(CGApiConfigAdapter.class),
                "setDefaultConfig() before   :::   env = [" + env + "], mEmasHost = [" + mEmasHost + "], mAccsHost = [" + mAccsHost + "]");

        if (env == 1) { // 预发环境

            if(CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_YUANJING)){
                mEmasHost = "staging-a.example";
            }else {
                mEmasHost = "staging-b.example";
            }

            mAccsHost = "203.0.113.10";
            mAccsPort = "443";
        } else if (env == 2) {  // 日常环境

            if(CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_YUANJING)){
                mEmasHost = "service-a.example";
            }else {
                mEmasHost = "dev-b.example";
            }

            mAccsHost = "203.0.113.20";
            mAccsPort = "32243";
        } else { // 默认线上环境


            if(CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_YUANJING)){
                mEmasHost = "service-a.example";
            }else {
                mEmasHost = "service-b.example";
            }

            mAccsHost = "203.0.113.30";
            mAccsPort = "32243";
        }

        LogUtil.e(com.calbetra.agileplugin.redirect.Class.getSimpleName(CGApiConfigAdapter.class),
                "setDefaultConfig() after   :::   env = [" + env + "], mEmasHost = [" + mEmasHost + "], mAccsHost = [" + mAccsHost + "]");
    }

}
