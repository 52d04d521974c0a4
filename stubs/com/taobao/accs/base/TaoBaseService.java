/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): the Service that receives a tag's messages; a "data" command Intent reaches onData.
 */
package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class TaoBaseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "data".equals(intent.getStringExtra("command"))) {
            onData(intent.getStringExtra("serviceId"), intent.getStringExtra("userId"),
                    intent.getStringExtra("dataId"), intent.getByteArrayExtra("data"), null);
        }
        return START_NOT_STICKY;
    }

    public abstract void onBind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo);

    public abstract void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo);

    public abstract void onResponse(String serviceId, String dataId, int errorCode, byte[] responseData, ExtraInfo extraInfo);

    public abstract void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo);

    public abstract void onConnected(ConnectInfo conninfo);

    public abstract void onDisconnected(ConnectInfo conninfo);

    public static class ExtraInfo {
        public String fromHost;
        public String fromPackage;
        public int connType;
    }

    public static class ConnectInfo {
        public String host;
        public boolean isInapp;
        public int errorCode;
        public String errordetail;
    }
}
