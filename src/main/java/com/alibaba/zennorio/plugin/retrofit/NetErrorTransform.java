/*
 * Sorts a network failure into an error code, negative for known causes and 100 otherwise, and
 * maps that code to a Chinese user message.
 */
package com.alibaba.zennorio.plugin.retrofit;

import com.alibaba.zennorio.plugin.util.ApplicationUtil;
import com.alibaba.zennorio.plugin.util.NetworkUtil;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class NetErrorTransform {
    public static final int ERROR_CONNECT_TIMEOUT = -400;
    public static final int ERROR_CONNECT_FAILED = -407;
    public static final int ERROR_UNKNOWN = 100;
    public static final int ERROR_SSL_HANDSHAKE = -402;
    public static final int ERROR_NETWORK_DISCONNECT = -406;
    public static final int ERROR_UNKNOWN_HOSTNAME = -405;

    public static String getNetErrorMsg(Throwable throwable) {
        // This default text is used for ERROR_UNKNOWN and for any code without a case below.
        String netErrorMsg = "未知错误";
        int netError = getNetError(throwable);
        switch (netError) {
            case ERROR_CONNECT_TIMEOUT:
                netErrorMsg = "请求连接超时";
                break;
            case ERROR_CONNECT_FAILED:
                netErrorMsg = "服务端连接失败";
                break;
            case ERROR_SSL_HANDSHAKE:
                netErrorMsg = "签名检验失败";
                break;
            case ERROR_NETWORK_DISCONNECT:
                netErrorMsg = "网络未连接";
                break;
            case ERROR_UNKNOWN_HOSTNAME:
                netErrorMsg = "域名解析失败";
                break;
        }
        return netErrorMsg;
    }

    public static int getNetError(Throwable throwable) {
        if (throwable == null) {
            return ERROR_UNKNOWN;
        }
        // The order of checks matters. The InterruptedIOException branch also catches its subclass
        // SocketTimeoutException, so socket timeouts report ERROR_CONNECT_TIMEOUT.
        if (throwable instanceof SSLHandshakeException) {
            return ERROR_SSL_HANDSHAKE;
        } else if (throwable instanceof UnknownHostException) {
            // A DNS failure while the device has no connection is reported as a disconnect, not a
            // bad host name. This check needs ApplicationUtil to hold an application.
            if (!NetworkUtil.isNetworkConnected(ApplicationUtil.getApplication().getApplicationContext())) {
                return ERROR_NETWORK_DISCONNECT;
            }
            return ERROR_UNKNOWN_HOSTNAME;
        } else if (throwable instanceof InterruptedIOException) {
            return ERROR_CONNECT_TIMEOUT;
        } else if (throwable instanceof ConnectException) {
            return ERROR_CONNECT_FAILED;
        }
        return ERROR_UNKNOWN;
    }

}
