/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): one client per tag, answering binds as the server would.
 */
package com.taobao.accs;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACCSClient {

    public static final int CODE_OK = 200;
    public static final int CODE_NO_APP_KEY = 400;

    private static final Map<String, ACCSClient> CLIENTS = new ConcurrentHashMap<>();
    private static int sEnvironment;

    private final AccsClientConfig config;
    private IAppReceiver receiver;

    private ACCSClient(AccsClientConfig config) {
        this.config = config;
    }

    public static void setEnvironment(Context context, int env) {
        sEnvironment = env;
    }

    public static void init(Context context, AccsClientConfig config) throws AccsException {
        if (context == null) {
            throw new AccsException("no context for tag " + config.getTag());
        }
        CLIENTS.put(config.getTag(), new ACCSClient(config));
        AccsState.getInstance().setState("inited");
    }

    public static ACCSClient getAccsClient(String tag) throws AccsException {
        ACCSClient client = CLIENTS.get(tag);
        if (client == null) {
            throw new AccsException("no client initialised for tag " + tag);
        }
        return client;
    }

    public AccsClientConfig getConfig() {
        return config;
    }

    public void bindApp(String ttid, IAppReceiver receiver) {
        this.receiver = receiver;
        int code = TextUtils.isEmpty(config.getAppKey()) ? CODE_NO_APP_KEY : CODE_OK;
        AccsState.getInstance().setState(code == CODE_OK ? "appBound" : "bindAppFailed");
        if (receiver instanceof IAppReceiverV2) {
            ((IAppReceiverV2) receiver).onBindApp(code, null, null);
        }
    }

    public void bindUser(String userId) {
        if (receiver != null) {
            AccsState.getInstance().setState("userBound");
            receiver.onBindUser(userId, CODE_OK);
        }
    }

    public void unbindUser() {
        if (receiver != null) {
            receiver.onUnbindUser(CODE_OK);
        }
    }
}
