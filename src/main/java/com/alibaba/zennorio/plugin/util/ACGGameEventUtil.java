/*
 * Builds monitoring events for network traffic and hands each one to DetectExecutor, so the work
 * runs off the caller's thread and any exception is only printed. submitRetrofitResponseStatics
 * wraps the request, response, error text and NetworkEventModel in a RetrofitHttpResponseEvent.
 * Its run method fills a parameter map with the API name, codes, a response snapshot, timings,
 * optional connectivity probes and the HTTP DNS session, then reports it in the "monitor" phase
 * with type "retrofit". submitAccsKeepAliveLinkEvent does the same for keep-alive link messages
 * with type "accs". Both report through CGGameEventUtil.reportMonitorEventAllBizId.
 */
package com.alibaba.zennorio.plugin.util;

import android.text.TextUtils;

import com.alibaba.zennorio.plugin.retrofit.NetErrorTransform;
import com.alibaba.zennorio.plugin.retrofit.NetworkEventModel;
import com.alibaba.zennorio.plugin.retrofit.OkHttpDNS;
import com.alibaba.zennorio.plugin.retrofit.RetrofitHttpRequest;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.event.CGGameEventUtil;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.protocol.CGApiConfigProtocol;
import com.alibaba.zennorio.service.utils.CGGlobalUtils;
import com.alibaba.zennorio.service.utils.DetectExecutor;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.accs.base.TaoBaseService;

import java.util.HashMap;
import java.util.Map;

public class ACGGameEventUtil {

    private final static String TAG = "ACGGameEventUtil";
    /**
     * The phase name, used both as the first report argument and as the "event" value of Retrofit
     * reports.
     */
    private final static String EVENT_PHASE_MTOP_MONITOR = "monitor";

    private final static String EVENT_PARAMS_MONITOR_REQUESTID = "monitor_requestId";
    private final static String EVENT_PARAMS_MONITOR_API = "monitor_api";

    public static final String EVENT_PARAMS_REQUEST_NETWORK_ACCESS = "requestNetworkAccess";
    public static final String EVENT_PARAMS_REQUEST_TIME = "monitor_request_time";
    /** 收到响应时间 */
    public static final String EVENT_PARAMS_RESPONSE_TIME = "monitor_response_time";
    public static final String EVENT_PARAMS_COST_TIME = "monitor_cost_time";
    public static final String EVENT_PARAMS_PERIOD_COST_TIME = "monitor_period_cost_time";
    private final static String EVENT_PARAMS_SERVER_NETWORK_ACCESS = "serverNetworkAccess";
    private final static String EVENT_PARAMS_RETROFIT_RESPONSE = "RetrofitResponse";
    public final static String EVENT_PARAMS_RESPONSE_ERRMSG = "monitor_response_errMsg";
    private final static String EVENT_PARAMS_MONITOR_NETWORK_ACCESS = "monitor_network_access";
    private final static String EVENT_PARAMS_NETWORK_ACCESS = "networkAccess";
    public final static String EVENT_IS_HTTP_DNS = "isHttpDns";
    public final static String EVENT_HTTP_DNS_SESSION = "httpDNSSession";
    private final static String EVENT_PARAMS_RETROFIT_NETWORK_PROP = "RetrofitNetworkProp";

    /**
     * Any exception while building or queueing the event is printed and swallowed, so reporting
     * cannot break the network callback path; error is null when an HTTP response arrived.
     */
    public static void submitRetrofitResponseStatics(RetrofitHttpRequest retrofitHttpRequest, CGHttpResponse cghttpResponse, String error, NetworkEventModel eventModel, String bizId) {
        try {
            RetrofitHttpResponseEvent event = new RetrofitHttpResponseEvent(retrofitHttpRequest, cghttpResponse, error, eventModel, bizId);
            DetectExecutor.asynExecute(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one ACCS message (uplink response or downlink data) for the app key as bizId.
     */
    public static void submitAccsKeepAliveLinkEvent(final String serviceId, final String dataId, final String code, final byte[] data,
                                                    final TaoBaseService.ExtraInfo extraInfo, final String event, final String appKey) {
        // The final parameters are read later on the executor thread; data adds only its length (0
        // when null), and code is left out when it is empty.
        try {
            DetectExecutor.asynExecute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("serviceId", serviceId);
                    params.put("dataId", dataId);
                    if (!TextUtils.isEmpty(code)) {
                        params.put("code", code);
                    }
                    params.put("dataSize", data == null ? 0 : data.length);
                    if (extraInfo != null) {
                        params.put("fromHost", extraInfo.fromHost);
                        params.put("fromPackage", extraInfo.fromPackage);
                        params.put("connType", extraInfo.connType);
                    }
                    params.put("event", event);
                    // The app key goes in the position where Retrofit reports pass bizId.
                    CGGameEventUtil.reportMonitorEventAllBizId(EVENT_PHASE_MTOP_MONITOR, "accs", null, null, null, null, params, appKey);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the references passed to its constructor, not copies, and reads them when the executor
     * runs it.
     */
    private static class RetrofitHttpResponseEvent implements Runnable {

        private RetrofitHttpRequest retrofitHttpRequest;
        private CGHttpResponse cgHttpResponse;
        private String errorMsg;
        private String bizId;
        private NetworkEventModel model;

        public RetrofitHttpResponseEvent(RetrofitHttpRequest retrofitHttpRequest, CGHttpResponse cgHttpResponse, String errorMsg, NetworkEventModel model, String bizId) {
            this.retrofitHttpRequest = retrofitHttpRequest;
            this.cgHttpResponse = cgHttpResponse;
            this.errorMsg = errorMsg;
            this.bizId = bizId;
            this.model = model;
        }

        @Override
        public void run() {
            try {
                Map<String, Object> params = new HashMap<String, Object>();

                String api = null;
                // apiName is read only when a response exists, so without a response api stays
                // null in the event.
                if (cgHttpResponse != null) {
                    api = retrofitHttpRequest.apiName;
                    if (!TextUtils.isEmpty(api)) {
                        params.put("api", api);
                    }
                    String retCode = cgHttpResponse.retCode;
                    if (!TextUtils.isEmpty(retCode)) {
                        params.put("code", retCode);
                    }
                    String retMsg = cgHttpResponse.retMsg;
                    if (!TextUtils.isEmpty(retMsg)) {
                        params.put("msg", retMsg);
                    }
                    // 响应数据
                    params.put(EVENT_PARAMS_RETROFIT_RESPONSE, toRetrofitResponseString(api, cgHttpResponse));
                }
                String requestId = null;
                Long requestTime = null;
                Long responseTime = null;
                Long costTimeLong = null;

                // Cost time is responseTimestamp minus requestTimestamp, for example 1500 - 1200 =
                // 300 ms. The three time keys are put even when no request is given, with null
                // values.
                if (retrofitHttpRequest != null) {
                    requestId = retrofitHttpRequest.requestId;

                    params.put(EVENT_PARAMS_REQUEST_NETWORK_ACCESS, retrofitHttpRequest.requestNetworkAccess);
                    params.put("params", JSON.toJSONString(retrofitHttpRequest.parameters));

                    requestTime = retrofitHttpRequest.requestTimestamp;
                    responseTime = retrofitHttpRequest.responseTimestamp;
                    costTimeLong = responseTime - requestTime;
                }
                if (!TextUtils.isEmpty(errorMsg)) {
                    params.put(EVENT_PARAMS_RESPONSE_ERRMSG, errorMsg);
                }
                params.put(EVENT_PARAMS_REQUEST_TIME, requestTime);
                params.put(EVENT_PARAMS_RESPONSE_TIME, responseTime);
                params.put(EVENT_PARAMS_COST_TIME, costTimeLong);

                // Connectivity probes run only for the disconnect or connect-timeout codes, which
                // are compared as strings against the NetErrorTransform constants; the probes run
                // on the executor thread.
                if (cgHttpResponse != null && (String.valueOf(NetErrorTransform.ERROR_NETWORK_DISCONNECT).equals(cgHttpResponse.retCode)
                    || String.valueOf(NetErrorTransform.ERROR_CONNECT_TIMEOUT).equals(cgHttpResponse.retCode))
                ) {
                    // A null host probes general connectivity; the result is stored both as global
                    // info for this bizId and in the event as networkAccess, 1 or 0.
                    boolean accessAble = CGGameEventUtil.checkNetworkAccessAble(null);
                    int isAccessable = accessAble ? 1: 0;
                    CGGameEventUtil.putCGGlobalInfo("monitor_networkAccess", isAccessable, this.bizId);

                    CGApiConfigProtocol cgApiConfigProtocol = ZennoRioService.getService(CGApiConfigProtocol.class);
                    if (cgApiConfigProtocol != null) {
                        // The configured API host and a fixed outside host are probed separately,
                        // and each result is recorded as 1 or 0.
                        params.put(EVENT_PARAMS_SERVER_NETWORK_ACCESS, CGGameEventUtil.checkNetworkAccessAble(cgApiConfigProtocol.getHost()) ? 1 : 0);
                        params.put(EVENT_PARAMS_MONITOR_NETWORK_ACCESS, CGGameEventUtil.checkNetworkAccessAble("taobao.com") ? 1 : 0);
                    }
                    params.put(EVENT_PARAMS_NETWORK_ACCESS, isAccessable);
                }
                // api may be null here; monitor_api, event, the request id and the HTTP DNS
                // session are always put.
                params.put(EVENT_PARAMS_MONITOR_API, api);
                params.put("event", EVENT_PHASE_MTOP_MONITOR);
                params.put(EVENT_PARAMS_MONITOR_REQUESTID, requestId);
                params.put(EVENT_HTTP_DNS_SESSION, OkHttpDNS.getInstance(ApplicationUtil.getApplication()).getSessionId());
                if (model != null) {
                    // The whole NetworkEventModel is serialized as JSON under the period cost key.
                    params.put(EVENT_PARAMS_PERIOD_COST_TIME, JSONObject.toJSONString(model));
                }
                CGGameEventUtil.reportMonitorEventAllBizId(EVENT_PHASE_MTOP_MONITOR,
                    "retrofit",
                    null,
                    null,
                    null,
                    null,
                    params, bizId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns a JSONObject despite its name. An exception stops the filling but still returns
         * what was added, so an unparseable headerStr leaves out headerFields while headStr keeps
         * the raw text.
         */
        JSONObject toRetrofitResponseString(String api, CGHttpResponse response) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("api", api);
                jsonObject.put("retCode", response.retCode);
                if (!TextUtils.isEmpty(response.retMsg)) {
                    jsonObject.put("retMsg", response.retMsg);
                }
                jsonObject.put("headStr", response.headerStr);
                jsonObject.put("data", response.dataJson);
                jsonObject.put("appKey", CGGlobalUtils.getAppKey(bizId));

                jsonObject.put("headerFields", JSONObject.parseObject(response.headerStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

    }

}
