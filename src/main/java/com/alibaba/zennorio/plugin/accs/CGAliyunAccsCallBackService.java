/*
 * Receives the ACCS long-link callbacks and turns them into log lines, monitoring events and calls
 * on services registered with ZennoRioService. Uplink responses and downlink data are decoded from
 * UTF-8 bytes into a response or receive object. That object goes to the downlink response or
 * receive protocol when one is registered; otherwise the message is only logged and monitored.
 * Connect and disconnect callbacks become custom tracking events that carry the current ACCS
 * state, while bind, unbind and send results are only logged.
 */
package com.alibaba.zennorio.plugin.accs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.util.ACGGameEventUtil;
import com.alibaba.zennorio.plugin.util.KeepAliveUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGKeepAliveReceiveObj;
import com.alibaba.zennorio.service.model.CGKeepAliveResponseObj;
import com.alibaba.zennorio.service.protocol.CGKeepAliveDownlinkReceiveProtocol;
import com.alibaba.zennorio.service.protocol.CGKeepAliveDownlinkResponseProtocol;
import com.alibaba.zennorio.service.protocol.CGPaasUTProtocol;
import com.taobao.accs.AccsState;
import com.taobao.accs.base.TaoBaseService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * accs消息通道的定义, 参考 {@link com.taobao.accs.base.TaoBaseService}
 */
public class CGAliyunAccsCallBackService extends TaoBaseService {

    /**
     * The log tag shared by every LogUtil call in this service.
     */
    private static final String TAG = CGAliyunAccsCallBackService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        Bundle extras = aIntent.getExtras();
        if (extras != null) {
            // The intent's own extras are put back onto it before the base class sees it, and the
            // logged "command" extra may be null.
            aIntent.putExtras(extras);
            LogUtil.d(TAG, "onStartCommand:" + extras.get("command"));
        }

        // The base TaoBaseService picks the restart mode and dispatches the command.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

    /**
     * 一个服务绑定的回调
     */
    @Override
    public void onBind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        LogUtil.d(TAG, "onBind serviceId: " + serviceId + ", errorCode: " + errorCode);
        printExtraInfo(extraInfo);
    }

    /**
     * 一个服务解绑定的回调
     */
    @Override
    public void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        LogUtil.d(TAG, "onUnbind serviceId: " + serviceId + ", errorCode: " + errorCode);
        printExtraInfo(extraInfo);
    }

    /**
     * 发送数据返回错误码
     */
    @Override
    public void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo) {
        LogUtil.d(TAG, "onSendData serviceId: " + serviceId + ", dataId: " + dataId + ", errorCode: " + errorCode);
        printExtraInfo(extraInfo);
    }

    /**
     * 从服务端下发的传输数据，错误码及详细信息
     */
    @Override
    public void onResponse(String serviceId, String dataId, int errorCode, byte[] responseData, ExtraInfo extraInfo) {
        LogUtil.d(TAG, "onResponse serviceId: " + serviceId + ", dataId: " + dataId + ", errorCode: " + errorCode);

        /**
         * 上行监控数据
         */
        ACGGameEventUtil.submitAccsKeepAliveLinkEvent(serviceId, dataId, String.valueOf(errorCode), responseData, extraInfo, "monitor_accs_uplink", KeepAliveUtil.getAppKey());

        // Logging and monitoring run before decoding, so every response is recorded even when its
        // payload is null or cannot be decoded.
        printData(responseData);
        printExtraInfo(extraInfo);

        try {
            // A null responseData makes this constructor throw NullPointerException, which the
            // catch below handles the same way as a decoding failure.
            String response = new String(responseData, "UTF-8");
            CGKeepAliveResponseObj responseObj = new CGKeepAliveResponseObj();
            responseObj.responseData = response;
            responseObj.dataId = dataId;
            responseObj.serviceId = serviceId;
            responseObj.errorCode = errorCode;

            // The listener is looked up on every callback. If none is registered, the decoded
            // response is dropped after logging.
            CGKeepAliveDownlinkResponseProtocol responseProtocol = ZennoRioService.getService(CGKeepAliveDownlinkResponseProtocol.class);
            if (null != responseProtocol) {
                responseProtocol.onResponse(responseObj, KeepAliveUtil.getAppKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback builds the same object without responseData, so the listener still
            // receives the dataId, serviceId and errorCode of an empty or undecodable response.
            CGKeepAliveResponseObj responseObj = new CGKeepAliveResponseObj();
            responseObj.dataId = dataId;
            responseObj.serviceId = serviceId;
            responseObj.errorCode = errorCode;

            CGKeepAliveDownlinkResponseProtocol responseProtocol = ZennoRioService.getService(CGKeepAliveDownlinkResponseProtocol.class);
            if (null != responseProtocol) {
                responseProtocol.onResponse(responseObj, KeepAliveUtil.getAppKey());
            }
        }
    }

    /**
     * 服务端下行数据的回调，收到下行数据，用户信息，回调携带的数据及详细信息
     */
    @Override
    public void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo) {
        LogUtil.d(TAG, "onData serviceId: " + serviceId + ", dataId: " + dataId + ", userId: " + userId);

        /**
         * 下行监控数据
         */
        ACGGameEventUtil.submitAccsKeepAliveLinkEvent(serviceId, dataId, null, data, extraInfo, "monitor_accs_downlink", KeepAliveUtil.getAppKey());

        printData(data);
        printExtraInfo(extraInfo);

        // A message without data is only logged and monitored, like one that cannot be decoded.
        if (data == null) {
            return;
        }
        try {
            // Only UnsupportedEncodingException is caught here, unlike onResponse. On that failure
            // the receive protocol is not called at all.
            String receiveData = new String(data, "UTF-8");
            CGKeepAliveReceiveObj receiveObj = new CGKeepAliveReceiveObj();
            receiveObj.dataId = dataId;
            receiveObj.serviceId = serviceId;
            receiveObj.userId = userId;
            receiveObj.data = receiveData;

            // With no registered receiver the decoded message is discarded, just as a null payload
            // is.
            CGKeepAliveDownlinkReceiveProtocol receiveProtocol = ZennoRioService.getService(CGKeepAliveDownlinkReceiveProtocol.class);
            if (null != receiveProtocol) {
                receiveProtocol.onData(receiveObj);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 长链接连通的回调
     */
    @Override
    public void onConnected(ConnectInfo conninfo) {
        // A null ConnectInfo is ignored entirely, with no log and no tracking report. The same
        // holds in onDisconnected.
        if (conninfo != null) {
            LogUtil.d(TAG, "onConnected host: " + conninfo.host + ", isInApp: " + conninfo.isInapp);
            reportAccsConnectStateCallback("onConnected", conninfo.errorCode, conninfo.errordetail);
        }
    }

    /**
     * 长链接断开的回调
     */
    @Override
    public void onDisconnected(ConnectInfo conninfo) {
        if (conninfo != null) {
            LogUtil.d(TAG, "onDisconnected host: " + conninfo.host + ", isInApp: " + conninfo.isInapp + ", code: " + conninfo.errorCode + ", detail: " + conninfo.errordetail);
            // Connect and disconnect share one report path, told apart only by the "api" value.
            reportAccsConnectStateCallback("onDisconnected", conninfo.errorCode, conninfo.errordetail);
        }
    }

    private void printExtraInfo(ExtraInfo info) {
        if (info != null) {
            LogUtil.d(TAG, "extraInfo fromHost" + info.fromHost + ", fromPackage:" + info.fromPackage + ", connType:" + info.connType);
        }
    }

    /**
     * new String(data) here uses the platform default charset, whereas the callbacks decode
     * explicitly as UTF-8.
     */
    private void printData(byte[] data) {
        if (data == null) {
            LogUtil.d(TAG, "data is empty");
        } else {
            LogUtil.d(TAG, "data is " + new String(data));
        }
    }

    /**
     * 上报accs连接回调状态
     */
    private void reportAccsConnectStateCallback(String action, int errorCode, String errorInfo) {
        // Initial capacity 6 fits the few fixed keys. The normal args merged later can grow the
        // map.
        Map<String, Object> paramsMap = new HashMap<>(6);
        paramsMap.put("api", action);
        paramsMap.put("code", String.valueOf(errorCode));
        // The state is read at report time, so it reflects the link as it stands when the callback
        // runs.
        paramsMap.put("accsState", AccsState.getInstance().getState());

        // The "info" key is present only for a non-empty error detail. A null or "" detail leaves
        // it out.
        if (!TextUtils.isEmpty(errorInfo)) {
            paramsMap.put("info", errorInfo);
        }

        CGPaasUTProtocol cgutProtocol = ZennoRioService.getService(CGPaasUTProtocol.class);
        if (null != cgutProtocol) {
            // The normal args are merged after the fixed keys, so an entry named "api", "code",
            // "accsState" or "info" replaces the value set above. If no tracking protocol is
            // registered, nothing is reported.
            paramsMap.putAll(cgutProtocol.getNormalArgs(10));
            // The event is sent under the app key from KeepAliveUtil, the same key given to the
            // downlink response listener.
            cgutProtocol.trackCustomEvent("", 0, "alicgPaaS", "shedule", "accs", paramsMap, KeepAliveUtil.getAppKey());
        }
    }
}
