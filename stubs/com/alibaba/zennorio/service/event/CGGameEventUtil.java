/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's event reporting; events are logged under the tag CGGameEvent.
 */
package com.alibaba.zennorio.service.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.zennorio.service.utils.ContextUtil;

import java.util.Collection;
import java.util.Map;

public class CGGameEventUtil {

    public static final String TAG = "CGGameEvent";

    public static void reportMonitorEventAllBizId(String phase, String module, String arg1, String arg2, String arg3,
                                                  String arg4, Map<String, Object> params, String bizId) {
        Log.i(TAG, bizId + " " + phase + "/" + module + " " + JSON.toJSONString(params));
    }

    public static void reportMonitorEventAllBizIds(String phase, String module, String arg1, String arg2, String arg3,
                                                   String arg4, Map<String, Object> params, Collection<String> bizIds) {
        for (String bizId : bizIds) {
            reportMonitorEventAllBizId(phase, module, arg1, arg2, arg3, arg4, params, bizId);
        }
    }

    public static void reportMonitorEvent(String eventId, String phase, String module, String arg1, String arg2,
                                          String code, String msg, Map<String, Object> params, String bizId) {
        Log.i(TAG, bizId + " " + eventId + " " + phase + "/" + module + " " + code + " " + msg);
    }

    public static void putCGGlobalInfo(String key, Object value, String bizId) {
        Log.i(TAG, bizId + " global " + key + "=" + value);
    }

    /**
     * Answers from the device's active network; the host is not looked up.
     */
    public static boolean checkNetworkAccessAble(String host) {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
