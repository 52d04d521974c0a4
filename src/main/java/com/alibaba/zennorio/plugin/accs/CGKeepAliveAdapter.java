/*
 * Sets up an ACCS persistent connection and tracks whether the app and a user are bound to it.
 * initDefaultAccs reads the host and port from the API config service, resets the stored ACCS
 * config and swaps in a network strategy that sends the ACCS host to a fixed port. It then
 * initializes the ACCS client and binds the app on a task thread. Results arrive in appReceiver,
 * which updates the bind flag and current user, notifies the caller's IBindAccsCallBack and
 * reports each result to the tracking service. The env_android preference, cached in mEnv, picks
 * the environment and the service-id map used to route incoming messages.
 */
package com.alibaba.zennorio.plugin.accs;

import android.content.Context;
import android.text.TextUtils;

import anet.channel.Config;
import anet.channel.GlobalAppRuntimeInfo;
import anet.channel.SessionCenter;
import anet.channel.entity.ENV;
import anet.channel.strategy.ConnEvent;
import anet.channel.strategy.ConnProtocol;
import anet.channel.strategy.IConnStrategy;
import anet.channel.strategy.IStrategyFilter;
import anet.channel.strategy.IStrategyInstance;
import anet.channel.strategy.IStrategyListener;
import anet.channel.strategy.StrategyCenter;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.KeepAliveUtil;
import com.alibaba.zennorio.plugin.util.StorageTools;
import com.alibaba.zennorio.service.CGTaskExecutorsService;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;
import com.alibaba.sdk.android.logger.LogLevel;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.AccsClientConfig;
import com.taobao.accs.AccsException;
import com.taobao.accs.AccsState;
import com.taobao.accs.IAppReceiver;
import com.taobao.accs.IAppReceiverV2;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.AccsLogger;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CGKeepAliveAdapter implements CGKeepAliveProtocol {
    /**
     * Tag under which the ACCS client is initialized and later looked up, so bindUser and the
     * bindApp task only work after initDefaultAccs has called ACCSClient.init with this same tag.
     */
    public static final String CG_ACCS_TAG = "zennorio_emas_accs";

    private static final String TAG = "CGKeepAliveAdapter";

    private static final String CLOUD_GAME_PAAS = "cloud-game-paas";
    private static final String CLOUD_GAMING_PAAS = "cloud-gaming-paas";
    private static final String CLOUD_GAME_HEALTH = "cloud-game-health";

    private static final String CLOUD_GAME_PAAS_PRE = "cloud-game-paas-pre";
    private static final String CLOUD_GAMING_PAAS_PRE = "cloud-gaming-paas-pre";
    private static final String CLOUD_GAME_HEALTH_PRE = "cloud-game-health-pre";

    private static final String CLOUD_GAME_PAAS_RELEASE = "cloud-game-paas-prod";
    private static final String CLOUD_GAMING_PAAS_RELEASE = "cloud-gaming-paas-prod";
    private static final String CLOUD_GAME_HEALTH_RELEASE = "cloud-game-health-prod";

    /**
     * Service ids for env_android value 2 and any unknown value; all three ids route to the same
     * callback service class name.
     */
    private static final Map<String, String> SERVICES = new HashMap<String, String>() {
        {
            put(CLOUD_GAME_PAAS, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAMING_PAAS, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAME_HEALTH, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
        }
    };

    /**
     * Service ids used when env_android is 1, each mapped to the same callback service class as
     * the other maps.
     */
    private static final Map<String, String> SERVICES_PRE = new HashMap<String, String>() {
        {
            put(CLOUD_GAME_PAAS_PRE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAMING_PAAS_PRE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAME_HEALTH_PRE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
        }
    };

    /**
     * Service ids used when env_android is 0 (the default), again all mapped to the one callback
     * service class.
     */
    private static final Map<String, String> SERVICES_RELE = new HashMap<String, String>() {
        {
            put(CLOUD_GAME_PAAS_RELEASE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAMING_PAAS_RELEASE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
            put(CLOUD_GAME_HEALTH_RELEASE, com.calbetra.agileplugin.redirect.Class.getName(CGAliyunAccsCallBackService.class));
        }
    };

    /**
     * Set only by a 200 result in onBindApp and cleared by any other code; while true,
     * initDefaultAccs skips setup and reports success straight away.
     */
    private Boolean mBindAppSuccess = false;

    /**
     * Holds the last user id the server confirmed with code 200 in onBindUser, not the last id
     * passed to bindUser.
     */
    private String mCurrentBindUserId = "";

    /**
     * Cached env_android value (0, 1 or 2 when recognised), read again on each init call and used
     * by getService and getAllServices to pick a map.
     */
    private int mEnv;

    private Context mContext;

    private IBindAccsCallBack mBindAccsCallBack;

    public CGKeepAliveAdapter() {
    }

    /**
     * Rebinds only when the id is non-empty and differs from the confirmed user; two calls made
     * before onBindUser confirms the first will both unbind and bind again.
     */
    public void bindUser(String userId) {
        try {
            if (!TextUtils.isEmpty(userId) && !userId.equals(mCurrentBindUserId)) {
                // The previous user is unbound first so that only one user is bound on this tag at
                // a time.
                ACCSClient.getAccsClient(CG_ACCS_TAG).unbindUser();
                ACCSClient.getAccsClient(CG_ACCS_TAG).bindUser(userId);
            }
        } catch (AccsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps env_android to the network SDK environment: 0 gives ONLINE, 1 gives PREPARE, 2 gives
     * TEST, and any other value keeps ONLINE. The app key also serves as the config tag.
     */
    public void initAccsConfig(Context context, String appKey, String appSecret) {
        ENV env = ENV.ONLINE;
        mEnv = StorageTools.getPreferenceInt(context, "env_android", 0);
        if (mEnv == 0) {
            env = ENV.ONLINE;
        } else if (mEnv == 1) {
            env = ENV.PREPARE;
        } else if (mEnv == 2) {
            env = ENV.TEST;
        }
        Config config = new Config.Builder().setAppkey(appKey).setAppSecret(appSecret).setEnv(env).setTag(appKey).build();
        SessionCenter.init(context, config);
    }

    /**
     * The callback is replaced on every call, so the latest caller receives later bind results.
     * When the app is already bound, that caller is told of success at once and nothing is set up
     * again.
     */
    public void initDefaultAccs(Context context, String appKey, String appSecret, IBindAccsCallBack callBack) {
        KeepAliveUtil.setAppKey(appKey);

        if (null != context) {
            mContext = context.getApplicationContext();
        }
        mBindAccsCallBack = callBack;

        if (mBindAppSuccess) {
            if (mBindAccsCallBack != null) {
                mBindAccsCallBack.onBindAppSuccess();
            }
            return;
        }

        // Starts at 2, so an env_android value outside 0 to 2 configures ACCS with 2, unlike
        // initAccsConfig, which falls back to ONLINE.
        int envInt = 2;

        // Host and port come from the registered config service and may be empty; initNetwork
        // skips the strategy override only when both are empty.
        String emasHost = ZennoRioService.getService(CGApiConfigProtocol.class).getAccsHost();
        String emasPort = ZennoRioService.getService(CGApiConfigProtocol.class).getAccsPort();

        mEnv = StorageTools.getPreferenceInt(mContext, "env_android", 0);
        if (mEnv == 0) {
            envInt = 0;
        } else if (mEnv == 1) {
            envInt = 1;
        } else if (mEnv == 2) {
            envInt = 2;
        }

        // Stored ACCS config is reset for this host and tag before the client is initialized.
        StorageTools.resetAccsConfig(mContext, emasHost, CGKeepAliveAdapter.CG_ACCS_TAG);

        LogUtil.e(TAG, "host:" + emasHost + ",envStr=" + mEnv + ",tag=" + CGKeepAliveAdapter.CG_ACCS_TAG);

        // Environment 0 logs at WARN only; every other environment logs at DEBUG.
        AccsLogger.setLevel(envInt == 0 ? LogLevel.WARN : LogLevel.DEBUG);
        ALog.setUseTlog(StorageTools.isHttpDegrage());
        anet.channel.util.ALog.setUseTlog(false);
        ALog.setPrintLog(StorageTools.isHttpDegrage());
        // The strategy override must be in place before ACCSClient.init so the client's first
        // connection already resolves through it.
        initNetwork(mContext, emasHost, emasPort);

        ACCSClient.setEnvironment(mContext, envInt);
        AccsClientConfig config;

        // Host and public-key settings are the same for the in-app and channel connections;
        // keep-alive is enabled.
        AccsClientConfig.Builder builder =
                new AccsClientConfig.Builder()
                        .setAppKey(appKey)
                        .setAppSecret(appSecret)
                        .setConfigEnv(envInt)
                        .setInappHost(emasHost)
                        .setInappPubKey(12)
                        .setChannelHost(emasHost)
                        .setChannelPubKey(12)
                        .setTag(CG_ACCS_TAG)
                        .setKeepAlive(true);

        try {
            config = builder.build();
            ACCSClient.init(mContext, config);
        } catch (AccsException e) {
            e.printStackTrace();
        }
        // 在任务线程中绑定应用
        CGTaskExecutorsService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor so that binding does not block the caller. The outcome
                // arrives later in appReceiver.onBindApp, and a failed init above surfaces here as
                // an AccsException.
                try {
                    ACCSClient.getAccsClient(CG_ACCS_TAG).bindApp("600000@ZennoRioPaas_Android_1.0.0",appReceiver);
                } catch (AccsException e) {
                    e.printStackTrace();
                }
                // Runs whether or not bindApp threw, marking the app as foreground to the network
                // runtime.
                GlobalAppRuntimeInfo.setBackground(false);
            }
        });
    }

    /**
     * Wraps the current StrategyCenter instance so that only the ACCS host is redirected and every
     * other host keeps the previous strategy.
     */
    private void initNetwork(Context context, final String domain, final String port) {
        if (TextUtils.isEmpty(domain) && TextUtils.isEmpty(port)) {
            return;
        }

        // SessionCenter is initialized before the strategy instance is read and replaced.
        SessionCenter.init(context);
        // The existing instance is captured so that the wrapper can delegate to it.
        final IStrategyInstance instance = StrategyCenter.getInstance();
        StrategyCenter.setInstance(new IStrategyInstance() {

            // DNS result for the ACCS domain, resolved on first use and then reused; it stays null
            // if resolution fails, and the next query tries again.
            private String mACCSDomainIp;

            @Override
            public void initialize(Context context) {
                instance.initialize(context);
            }

            @Override
            public void switchEnv() {
                instance.switchEnv();
            }

            @Override
            public void saveData() {
                instance.saveData();
            }

            @Override
            public String getFormalizeUrl(String url) {
                return instance.getFormalizeUrl(url);
            }

            @Override
            public List<IConnStrategy> getConnStrategyListByHost(String host, IStrategyFilter filter) {
                // no used
                return null;
            }

            // A query for the ACCS domain with a non-empty port returns a single strategy on that
            // port; any other host falls through to the wrapped instance.
            @Override
            public List<IConnStrategy> getConnStrategyListByHost(String host) {
                List<IConnStrategy> list = null;
                LogUtil.d(TAG, "query host " + host + ", emas domain " + domain + ", port is " + port);
                if (domain.equals(host) && !TextUtils.isEmpty(port)) {
                    // InetAddress.getByName blocks on DNS the first time, so the first connection
                    // attempt for the domain carries that delay.
                    if (TextUtils.isEmpty(mACCSDomainIp)) {
                        try {
                            InetAddress address = InetAddress.getByName(domain);
                            mACCSDomainIp = address.getHostAddress();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                    list = new ArrayList<>();
                    IConnStrategy strategy = new IConnStrategy() {
                        @Override
                        public String getIp() {
                            return mACCSDomainIp;
                        }

                        @Override
                        public int getIpType() {
                            return 0;
                        }

                        @Override
                        public int getIpSource() {
                            return 0;
                        }

                        @Override
                        public int getPort() {
                            // The port string is parsed on every call, so it must be a plain
                            // decimal integer or NumberFormatException is thrown here.
                            return Integer.parseInt(port);
                        }

                        @Override
                        public ConnProtocol getProtocol() {
                            // Forces HTTP/2 with 0-RTT under the emas security type, with no
                            // authentication flag, for the ACCS host.
                            return ConnProtocol.valueOf("http2", "0rtt", "emas", false);
                        }

                        @Override
                        public int getConnectionTimeout() {
                            // Connect and read timeouts are 10000 ms, with one retry and no
                            // strategy-level heartbeat.
                            return 10000;
                        }

                        @Override
                        public int getReadTimeout() {
                            return 10000;
                        }

                        @Override
                        public int getRetryTimes() {
                            return 1;
                        }

                        @Override
                        public int getHeartbeat() {
                            return 0;
                        }
                    };
                    list.add(strategy);
                } else {
                    list = instance.getConnStrategyListByHost(host);
                }
                return list;
            }

            @Override
            public String getSchemeByHost(String host) {
                return instance.getSchemeByHost(host);
            }

            @Override
            public String getSchemeByHost(String host, String module) {
                return instance.getSchemeByHost(host, module);
            }

            @Override
            public String getCNameByHost(String host) {
                return instance.getCNameByHost(host);
            }

            // Returns null instead of delegating, so no unit is reported for any host.
            @Override
            public String getUnitByHost(String host) {
                return null;
            }

            @Override
            public String getClientIp() {
                return instance.getClientIp();
            }

            @Override
            public void notifyConnEvent(String host, IConnStrategy connStrategy, ConnEvent event) {
                instance.notifyConnEvent(host, connStrategy, event);
            }

            @Override
            public void forceRefreshStrategy(String host) {
                instance.forceRefreshStrategy(host);
            }

            @Override
            public void registerListener(IStrategyListener listener) {
                instance.registerListener(listener);
            }

            @Override
            public void unregisterListener(IStrategyListener listener) {
                instance.unregisterListener(listener);
            }
        });
    }


    /**
     * 长链接全局监听(相当于Receiver)
     */
    private IAppReceiver appReceiver = new IAppReceiverV2() {

        // Incoming data is only logged as a string built from the raw bytes in the platform
        // default charset; no business handling happens here.
        @Override
        public void onData(String userInfo, String dataId, byte[] data) {
            LogUtil.d(TAG, "accs onData userId: " + userInfo + ", dataId: " + dataId + ", data: " + (null == data ? "empty" : new String(data)));
        }

        @Override
        public void onBindUser(String userId, int errorCode) {
            LogUtil.d(TAG, "accs onBindUser userId: " + userId + ", code: " + errorCode);
            // HTTP_OK is 200. Only that code records the user; any other code sends a
            // bind-user-failed monitor event with the numeric code in its text, and both paths
            // then report the result.
            if (HttpURLConnection.HTTP_OK == errorCode) {
                mCurrentBindUserId = userId;
            }else{
                CGGameEventUtil.reportMonitorEvent("10","event",
                        "broadCast", String.valueOf(10), null,
                        String.valueOf(102030),"绑定用户失败:" + errorCode,
                        null, KeepAliveUtil.getAppKey());
            }
            reportAccsShedule("bindUser", errorCode);
        }

        @Override
        public void onBindApp(int errorCode, String status, String datas) {
            LogUtil.d(TAG, "accs onBindApp code: " + errorCode);
            if (HttpURLConnection.HTTP_OK == errorCode) {
                // A second 200 after success is dropped before the report, so duplicate successes
                // neither notify the callback nor reach tracking.
                if(mBindAppSuccess){
                    LogUtil.e(TAG,"accs onBindApp called success! ignore this bind success");
                    return ;
                }
                mBindAppSuccess = true;
                if (mBindAccsCallBack != null) {
                    mBindAccsCallBack.onBindAppSuccess();
                }
            } else {
                // Any non-200 code clears the flag, so the next initDefaultAccs call runs the full
                // setup again.
                mBindAppSuccess = false;
                if (mBindAccsCallBack != null) {
                    mBindAccsCallBack.onBindAppFail(errorCode);
                }
            }
            // status is sent as "info" and datas as "deviceToken" in the tracking record.
            reportAccsShedule("bindApp", errorCode,status,datas);
        }

        @Override
        public void onUnbindApp(int errorCode) {
            LogUtil.d(TAG, "accs onUnbindApp code: " + errorCode);
            reportAccsShedule("unbindApp", errorCode);
        }

        @Override
        public void onUnbindUser(int errorCode) {
            LogUtil.d(TAG, "accs onUnbindUser code: " + errorCode);
            reportAccsShedule("unbindUser", errorCode);
        }

        @Override
        public void onSendData(String dataId, int code) {
            LogUtil.d(TAG, "accs onSendData dataId: " + dataId + ", code: " + code);
        }

        //全局的 AppReceiver 来处理消息，会根据每条消息的 serviceId 来路由到自定义的 Service 来处理业务逻辑。
        // getService 方法就是告诉 SDK serviceId 与 requestService 对应关系。
        @Override
        public String getService(String serviceId) {
            // Lookup mirrors getAllServices: 0 gives the release map, 1 the pre map, and 2 or
            // anything else the plain map. An id from another environment's map returns null.
            if (mEnv == 0) {
                return SERVICES_RELE.get(serviceId);
            } else if (mEnv == 1) {
                return SERVICES_PRE.get(serviceId);
            } else if (mEnv == 2) {
                return SERVICES.get(serviceId);
            } else {
                return SERVICES.get(serviceId);
            }
        }

        @Override
        public Map<String, String> getAllServices() {
            return mEnv == 0 ? SERVICES_RELE : mEnv == 1 ? SERVICES_PRE : SERVICES;
        }
    };


    /**
     * Shorter form with no info or device token, used for user and unbind results.
     */
    private void reportAccsShedule(String api, int code) {
        reportAccsShedule(api,code,null,null);
    }

    /**
     * Builds the tracking record from the call name, result code, current ACCS state and, when
     * non-empty, info, device token and the confirmed user id, then adds the tracking service's
     * normal arguments.
     */
    private void reportAccsShedule(String api, int code,String info,String tokenInfo) {
        Map<String, Object> params = new HashMap<>(6);
        params.put("api", api);
        params.put("code", String.valueOf(code));
        // "_state" repeats the code, so a bind result of 200 is sent as both "code" and "_state"
        // with the value "200".
        params.put("_state",String.valueOf(code));
        params.put("accsState", AccsState.getInstance().getState());
        if (!TextUtils.isEmpty(info)){
            params.put("info",info);
        }
        if (!TextUtils.isEmpty(tokenInfo)){
            params.put("deviceToken",tokenInfo);
        }
        if (!TextUtils.isEmpty(mCurrentBindUserId)) {
            params.put("userId", mCurrentBindUserId);
        }

        // Nothing is reported when no tracking service is registered.
        CGPaasUTProtocol cgutProtocol = ZennoRioService.getService(CGPaasUTProtocol.class);
        if (null != cgutProtocol) {
            // putAll runs after the fields above, so a normal argument with the same key replaces
            // the value set here.
            params.putAll(cgutProtocol.getNormalArgs(10));
            cgutProtocol.trackCustomEvent("", 0, "alicgPaaS", "shedule", "accs", params, KeepAliveUtil.getAppKey());
        }
    }
}
