/*
 * Resolves host names for OkHttp through the HttpDns SDK when an account is configured, and
 * through the system resolver otherwise. The process-wide instance reads account credentials once,
 * in its constructor, from two service protocols. updateHttpDnsAccount can later swap in a new
 * account. hasInitSuccess gates lookup: when it is false, or HttpDNS gives no address, lookup
 * falls back to Dns.SYSTEM. Initialisation failures and every HttpDNS answer are reported as
 * monitor events to all biz ids.
 */
package com.alibaba.zennorio.plugin.retrofit;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.zennorio.base.analytics.model.CGMonitorType;
import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.protocol.crash.ICrashReporterProtocol;
import com.alibaba.zennorio.service.protocol.httpdns.CGHttpDnsEnvProtocol;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.InitConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

public class OkHttpDNS implements Dns {

    private final String TAG = "OkHttpDNS";
    private static OkHttpDNS instance;
    /**
     * 备份的系统Dns
     */
    private static final Dns SYSTEM = Dns.SYSTEM;
    /**
     * Context
     */
    private Context mContext;
    /**
     * Http Dns
     */
    private HttpDnsService httpDns;

    /**
     * Expects JSON with "accountId" and "secret". If the string yields no object or either value
     * is empty, nothing changes and the current service and flag stay as they were.
     */
    public void updateHttpDnsAccount(String accountInfo) {
        JSONObject httpDnsConfigJson = JSONObject.parseObject(accountInfo);
        String accountId = "";
        String secret = "";
        if (httpDnsConfigJson != null) {
            accountId = httpDnsConfigJson.getString("accountId");
            secret = httpDnsConfigJson.getString("secret");
        }
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(secret)) {
            LogUtil.e(TAG, "update httpDns failed, accountId or secret is null!");
            return;
        }
        LogUtil.d(TAG, "update httpDns with accountId:" + accountId);
        new InitConfig.Builder().setTimeout(10 * 1000).setEnableHttps(true).buildFor(accountId);
        // The service is created with the context stored at construction, not with any caller's
        // context.
        httpDns = HttpDns.getService(mContext, accountId, secret);
        hasInitSuccess = true;
    }

    /**
     * @param context 应用上下文
     */
    private OkHttpDNS(Context context) {
        mContext = context;
        // Credentials come from two sources in order. The crash reporter's default info is read
        // first. The HttpDNS env config then overrides both values, but only when it holds both
        // keys.
        CGHttpDnsEnvProtocol httpDnsEnvProtocol = ZennoRioService.getService(CGHttpDnsEnvProtocol.class);
        String httpDnsConfig = "";
        if (httpDnsEnvProtocol != null) {
            httpDnsConfig = httpDnsEnvProtocol.getHttpDnsConfig();
        }
        LogUtil.d(TAG, "httpDnsConfig:" + httpDnsConfig);
        String accountId = "";
        String secret = "";
        ICrashReporterProtocol crashProtocol = ZennoRioService.getService(ICrashReporterProtocol.class);
        if (crashProtocol != null) {
            try {
                String httpDnsDefaultInfo = crashProtocol.getHttpDNSInfo();
                JSONObject httpDnsDefaultJson = JSONObject.parseObject(httpDnsDefaultInfo);
                // Both keys must be present, and the key "httpDnsSecrect" is matched exactly as
                // spelled here.
                if (httpDnsDefaultJson != null && httpDnsDefaultJson.containsKey("httpDnsAccountId") && httpDnsDefaultJson.containsKey("httpDnsSecrect")) {
                    accountId = httpDnsDefaultJson.getString("httpDnsAccountId");
                    secret = httpDnsDefaultJson.getString("httpDnsSecrect");
                    LogUtil.e(TAG, "httpDnsDefaultInfo accountId:" + accountId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A config string that does not parse is caught and logged, leaving the default
        // credentials in place.
        try {
            JSONObject httpDnsConfigJson = JSONObject.parseObject(httpDnsConfig);
            if (httpDnsConfigJson != null && httpDnsConfigJson.containsKey("accountId") && httpDnsConfigJson.containsKey("secret")) {
                accountId = httpDnsConfigJson.getString("accountId");
                secret = httpDnsConfigJson.getString("secret");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //如果服务端没返回HttpDns但是配置了默认的AccountId，使用默认的AccountId
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(secret)) {
            // Without both values no service is created, so httpDns stays null and every lookup
            // uses the system resolver.
            hasInitSuccess = false;
            LogUtil.e(TAG, "init httpDns failed, accountId or secret is null!");
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("hasInitSuccess", hasInitSuccess);
            eventMap.put("event", "initHttpDns");
            eventMap.put(CGMonitorType.getMonitorTypeKey(), CGMonitorType.TECHNOLOGY_MONITOR.getDesc());
            CGGameEventUtil.reportMonitorEventAllBizIds("Retrofit", "HttpDns", "reportHttpDnsEvent", null, null, null, eventMap, ZennoRioService.getAllBizIds());
            return;
        }
        LogUtil.d(TAG, "httpDns init with accountId:" + accountId);
        new InitConfig.Builder().setTimeout(10 * 1000).setEnableHttps(true).buildFor(accountId);
        httpDns = HttpDns.getService(context, accountId, secret);
        // The session id is read once here and returned by getSessionId. It stays empty when
        // initialisation fails.
        sessionId = httpDns.getSessionId();
        LogUtil.d(TAG, "BuildConfig.DEBUG:" + false);
        LogUtil.e(TAG, "okHttpDNS init, accountId:" + accountId + ", sessionId:" + sessionId);
        hasInitSuccess = true;
    }

    /**
     * Lazily creates the single instance. The context argument is used only on the first call.
     */
    public static OkHttpDNS getInstance(Context context) {
        if (instance == null) {
            instance = new OkHttpDNS(context);
        }
        return instance;
    }

    /**
     * Field initialisers run before the constructor body whatever their position in the class, so
     * the values the constructor assigns are not overwritten by these declarations.
     */
    private String sessionId = "";
    private boolean hasInitSuccess = false;

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> inetAddresses;
        if (hasInitSuccess) {
            LogUtil.d(TAG, "lookup, hostname:" + hostname);
            String ip;
            if (httpDns == null) {
                ip = null;
            } else {
                ip = httpDns.getIpByHostAsync(hostname);
            }
            // A null answer from HttpDNS falls through to the system resolver below.
            if (ip != null) {
                inetAddresses = Arrays.asList(InetAddress.getAllByName(ip));
                LogUtil.e(TAG, "get ip from http-dns, inetAddresses:" + inetAddresses);
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("event", "httpDns");
                eventMap.put("session", httpDns.getSessionId());
                eventMap.put("ip", ip);
                eventMap.put(CGMonitorType.getMonitorTypeKey(), CGMonitorType.TECHNOLOGY_MONITOR.getDesc());
                CGGameEventUtil.reportMonitorEventAllBizIds("Retrofit", "HttpDns", "lookup", null, null, null, eventMap, ZennoRioService.getAllBizIds());
                return inetAddresses;
            }
        }
        LogUtil.e(TAG, "get ip from system dns");
        return Dns.SYSTEM.lookup(hostname);
    }
}
