/*
 * Turns a RetrofitHttpRequest into a signed Retrofit call and enqueues it with the retry callback.
 * doRetrofitLoadRequest prefixes the domain, builds the headers and picks the GET or POST
 * endpoint. buildHeadMap gathers the account id, system info and a timestamp. buildInput assembles
 * the string that generateSignature hashes with the biz's secret key. The nonce, timestamp,
 * account id and system info placed in the headers are the exact values fed to the signature, so
 * they must stay in step if either side changes.
 */
package com.alibaba.zennorio.plugin.retrofit;

import android.text.TextUtils;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.service.ZennoRioService;
import com.alibaba.zennorio.service.model.CGGlobalInfo;
import com.alibaba.zennorio.service.protocol.CGSystemInfoProtocol;
import com.alibaba.zennorio.service.protocol.CGTimestampProtocol;
import com.alibaba.zennorio.service.utils.CGGlobalUtils;
import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;

/**
 * 网络分装请求
 */
public class RetrofitLoadRequestImpl extends BaseRetrofitLoadRequest {
    private static final String TAG = "RetrofitLoadRequestImpl";
    private static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private String mBizId;
    private CGGlobalInfo mCGGlobalInfo;

    public RetrofitLoadRequestImpl(String bizId) {
        mBizId = bizId;
        // Global info for the biz id is looked up once. It supplies the access key, secret key and
        // token for every request made through this instance.
        mCGGlobalInfo = CGGlobalUtils.getGlobalInfo(bizId);
    }

    @Override
    public void doRetrofitLoadRequest(RetrofitHttpRequest request, RetrofitRetryCallback retrofitRetryCallback, RetrofitApiService service) {
        if (service == null) {
            LogUtil.e(TAG, "error : retrofitApiService is null");
            return;
        }
        // Modifies the request in place, so the path sent and logged is "domain/apiName".
        if (!TextUtils.isEmpty(request.domain)) {
            request.apiName = request.domain + "/" + request.apiName;
        }
        LogUtil.e(TAG, "mBizId:" + mBizId + "appKey:" + mCGGlobalInfo.getAk() + ", apiName:" + request.apiName + ", params:" + request.parameters);
        Map<String, String> headMap = buildHeadMap(request);
        Call call = null;
        // Methods are matched case-sensitively. Any value other than "GET" or "POST" leaves call
        // null, so nothing is sent and the callback is never invoked.
        if (request.method.equals("GET")) {
            LogUtil.d(TAG, "HTTP Get Method");
            call = service.retrofitGetApiRequest(request.apiName, request.parameters, headMap);
        } else if (request.method.equals("POST")) {
            LogUtil.d(TAG, "HTTP Post Method");
            call = service.retrofitPostApiRequest(request.apiName, request.parameters, headMap, new NetworkEventModel());
        }

        if (call != null) {
            call.enqueue(retrofitRetryCallback);
        }
    }

    private Map<String, String> buildHeadMap(RetrofitHttpRequest request) {
        Map<String, String> headMap = new HashMap<>();
        // A fresh random nonce per request goes into both the SignatureNonce header and the signed
        // string.
        String nonce = UUID.randomUUID().toString();
        String accountId = request.accountId;
        if (!TextUtils.isEmpty(accountId)) {
            accountId = checkValidHeaderValue(accountId);
            headMap.put("X-Cgw-Accountid", accountId);
        }

        // headerSystemMap is changed in place. It is created if null, then merged with the current
        // system info, which overrides request entries that have the same key.
        if (request.headerSystemMap == null) {
            request.headerSystemMap = new HashMap<>();
        }
        CGSystemInfoProtocol systemInfoProtocol = ZennoRioService.getService(CGSystemInfoProtocol.class);
        if (systemInfoProtocol != null && systemInfoProtocol.getSystemInfoMap() != null) {
            request.headerSystemMap.putAll(systemInfoProtocol.getSystemInfoMap());
        }

        String systemInfoSign = JSON.toJSONString(request.headerSystemMap);
        String timeStamp = "";
        CGTimestampProtocol timestampProtocol = ZennoRioService.getService(CGTimestampProtocol.class);
        // A non-zero offset means the server clock has been calibrated, so its time string is
        // used. Otherwise the device's UTC time is formatted; both use the same pattern.
        if (timestampProtocol != null && timestampProtocol.getTimestampDiff() != 0) {
            timeStamp = timestampProtocol.getTimeStr();
            LogUtil.d(TAG, "timeStamp:" + timeStamp + ", getTimestamp:" + getTimestamp());
        } else {
            timeStamp = getTimestamp();
        }
        systemInfoSign = checkValidHeaderValue(systemInfoSign);
        headMap.put("X-Cgw-Systeminfo", systemInfoSign);

        headMap.put("AccessKey", mCGGlobalInfo.getAk());
        headMap.put("Signature",
                generateSignature(mCGGlobalInfo.getSk(), buildInput(nonce, request.parameters, request.method, accountId, systemInfoSign, timeStamp)));
        headMap.put("SignatureMethod", "MD5");
        headMap.put("SignatureVersion", "1.0");
        headMap.put("SignatureNonce", nonce);
        headMap.put("Timestamp", timeStamp);

        if (!TextUtils.isEmpty(mCGGlobalInfo.getToken())) {
            headMap.put("Token", mCGGlobalInfo.getToken());
        }
        return headMap;
    }

    /**
     * 签名方法
     *
     * @param nonce   签名随机字符串
     * @param parameters  请求参数
     * @param method  请求方法"POST"或"GET"
     * @param accountId  账号id
     * @param systeminfo  系统信息
     * @param timestamp   请求时间戳
     */
    private String buildInput(String nonce, Map<String, Object> parameters, String method, String accountId, String systeminfo, String timestamp) {

        // The TreeMap sorts keys in natural string order, where upper-case letters come before
        // lower-case. This gives the signature fields and request parameters one fixed order, and
        // entries with null values are skipped below.
        Map<String, Object> paras = new TreeMap<>(parameters);
        paras.put("SignatureMethod", "MD5");
        paras.put("SignatureNonce", nonce);
        paras.put("SignatureVersion", "1.0");
        paras.put("AccessKey", mCGGlobalInfo.getAk());
        paras.put("Timestamp", timestamp);

        if (!TextUtils.isEmpty(accountId)) {
            paras.put("X-Cgw-Accountid", accountId);
        }
        paras.put("X-Cgw-Systeminfo", systeminfo);
        LogUtil.e(TAG, "Signature paras:" + JSON.toJSONString(paras));
        StringBuilder input = new StringBuilder();
        try {
            // The shape is METHOD&%2F&encode(k1=v1&k2=v2...), with each value encoded once and the
            // joined list encoded again. Example: a GET with parameter a=x y has a=x%20y in the
            // list, which appears as a%3Dx%2520y after "GET&%2F&".
            input.append(method);
            input.append("&");
            input.append(encode("/"));
            input.append("&");
            List<String> arr = new ArrayList<>();
            for (Map.Entry<String, Object> kv : paras.entrySet()) {
                if (kv.getValue() != null) {
                    arr.add(kv.getKey() + "=" + encode(kv.getValue().toString()));
                }
            }
            input.append(encode(join("&", arr)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input.toString();
    }

    /**
     * Puts split between items. A null argument or an empty iterable gives an empty string.
     */
    public String join(String split, Iterable<? extends CharSequence> data) {
        if (split != null && data != null) {
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (CharSequence d : data) {
                if (count > 0) {
                    sb.append(split);
                }

                sb.append(d);
                count++;
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * 加密方法
     */
    private String generateSignature(String secretKey, String inputStr) {
        LogUtil.e(TAG, "inputStr:" + inputStr);
        // The digest is MD5 of secretKey + "&" + input, written as lower-case hex. It must agree
        // with the "MD5" SignatureMethod header.
        return new String(Hex.encodeHex(DigestUtils.md5(secretKey + "&" + inputStr)));
    }

    private String getTimestamp() {
        return formatIso8601Date(new Date());
    }

    /**
     * 给定utf-8字符串按照"RFC3986"规则的URL编码
     *
     * @param value 待编码的utf-8字符串
     * @return "RFC3986"规则编码后的字符串
     */
    private static String encode(String value) throws Exception {
        // URLEncoder produces form encoding, and the three replacements turn "+" into "%20", "*"
        // into "%2A" and "%7E" back into "~". Example: "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(value, "UTF-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    //格式转换
    private static String formatIso8601Date(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(ISO8601_DATE_FORMAT, Locale.US);
        df.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return df.format(date);
    }

    private String checkValidHeaderValue(String header) {
        StringBuilder reBuilder = new StringBuilder();
        boolean isHeaderModified = false;
        for (int i = 0, len = header.length(); i < len; i++) {
            char c = header.charAt(i);
            //透传 horizontal tab
            if (((c <= 31) && (c != 9)) || (c >= 127)) {
                reBuilder.append(String.format("\\u%04x", (int) c));
                isHeaderModified = true;
                continue;
            }
            reBuilder.append(c);
        }
        if (isHeaderModified) {
            LogUtil.e(TAG, "header modified, original value:" + header + ", modified value:" + reBuilder);
        }
        return reBuilder.toString();
    }
}
