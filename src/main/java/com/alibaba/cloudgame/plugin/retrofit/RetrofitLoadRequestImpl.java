/*
 * Signs a request with an MD5 signature over its parameters and fixed header fields, then sends it
 * through the Retrofit API service as a GET or POST, with the RetrofitRetryCallback receiving the
 * result. doRetrofitLoadRequest first copies the credentials from RetrofitInfo into instance
 * fields, which buildHeadMap and buildInput read, so that copy must come before the headers are
 * built. buildHeadMap picks the nonce, timestamp and escaped system info once and hands the same
 * values to the headers and to buildInput, so the server can rebuild the signed string. buildInput
 * sorts and percent-encodes the fields into one string, and generateSignature hashes that string
 * with the secret.
 */
package com.alibaba.cloudgame.plugin.retrofit;

import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.plugin.util.ACGGameEventUtil;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.protocol.CGSystemInfoProtocol;
import com.alibaba.cloudgame.service.protocol.CGTimestampProtocol;
import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import retrofit2.Call;

public class RetrofitLoadRequestImpl extends BaseRetrofitLoadRequest{
    private static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TAG = "RetrofitLoadRequestImpl";

    private String appKey = "";
    private String appSecret = "";
    private String token = "";

    public RetrofitLoadRequestImpl() {
    }

    @Override
    public void doRetrofitLoadRequest(RetrofitHttpRequest httpRequest, RetrofitRetryCallback retrofitRetryCallback, RetrofitApiService retrofitApiService) {
        // Stays null for any method other than exactly "GET" or "POST", so nothing is enqueued and
        // the callback is never invoked.
        Call requestCall = null;
        if (retrofitApiService == null) {
            LogUtil.e("RetrofitLoadRequestImpl", "error : retrofitApiService is null");
            return;
        }

        // These fields are overwritten on every call, and buildHeadMap and buildInput read them,
        // so they must be set before buildHeadMap runs.
        appKey = RetrofitInfo.appKey;
        appSecret = RetrofitInfo.appSecret;
        token = RetrofitInfo.token;

        LogUtil.e(TAG, "appkey:" + appKey);

        // Rewrites apiName in place, so domain "d" and apiName "x" give "d/x". Each further call
        // with the same request object adds the prefix again.
        if (!TextUtils.isEmpty(httpRequest.domain)) {
            httpRequest.apiName = httpRequest.domain + "/" + httpRequest.apiName;
        }

        LogUtil.e(TAG, "apiName:" + httpRequest.apiName);
        LogUtil.e(TAG, "params:" + httpRequest.parameters);

        Map<String, String> headMap = buildHeadMap(httpRequest);
        // the token must not end up in the log
        Map<String, String> loggedHeadMap = new HashMap<>(headMap);
        loggedHeadMap.remove("Token");
        LogUtil.e(TAG, "headmap:" + loggedHeadMap);
        // The count passed here is the callback's maximum number of retries, not the number of
        // attempts made so far.
        ACGGameEventUtil.submitRetrofitRequestStatics(httpRequest, retrofitRetryCallback.getRetryCount(), headMap, httpRequest.isHttpDns, httpRequest.appKey);

        // The comparison is case-sensitive, so "get" matches neither branch.
        if (httpRequest.method.equals("GET")) {
            LogUtil.d(TAG, "HTTP Get Method");
            requestCall = retrofitApiService.retrofitGetApiRequest(httpRequest.apiName, httpRequest.parameters, headMap);
        } else if(httpRequest.method.equals("POST")) {
            LogUtil.d(TAG, "HTTP Post Method");
            // Only POST calls get a model. The callback later looks up a NetworkEventModel by tag
            // on the request and handles a null result.
            NetworkEventModel networkEventModel = new NetworkEventModel();
            requestCall = retrofitApiService.retrofitPostApiRequest(httpRequest.apiName, httpRequest.parameters, headMap, networkEventModel);
        }

        if (requestCall != null) {
            // The call runs asynchronously, and its response or failure goes to
            // retrofitRetryCallback.
            requestCall.enqueue(retrofitRetryCallback);
        }
    }

    /**
     * 构建请求头
     */
    private Map<String, String> buildHeadMap(RetrofitHttpRequest httpRequest) {

        // Each header added here has a matching key in signMap in buildInput, except Token, which
        // is sent but never signed.
        Map<String, String> headMap = new HashMap<>();
        String nonce = UUID.randomUUID().toString();
        String accountId = httpRequest.accountId;
        if (!TextUtils.isEmpty(accountId)) {
            headMap.put("X-Cgw-Accountid", accountId);
        }
        // Creates the map on the request object itself, so entries merged below stay on the
        // request after this call returns.
        if (httpRequest.headerSystemMap == null) {
            httpRequest.headerSystemMap = new HashMap<>();
        }
        CGSystemInfoProtocol systemInfoProtocol = (CGSystemInfoProtocol) ZennoRioService.getService(CGSystemInfoProtocol.class);

        // putAll overwrites any entries in headerSystemMap that have the same keys as the system
        // info map.
        Map systemInfoProtocolMap = systemInfoProtocol.getSystemInfoMap();
        if (systemInfoProtocolMap != null) {
            httpRequest.headerSystemMap.putAll(systemInfoProtocolMap);
        }

        String systemInfo = JSON.toJSONString(httpRequest.headerSystemMap);
        String timeStamp;
        CGTimestampProtocol cgTimestampProtocol = (CGTimestampProtocol) ZennoRioService.getService(CGTimestampProtocol.class);

        // A difference of 0 is treated as "no server offset known", so the local UTC clock is
        // used.
        if (cgTimestampProtocol == null || cgTimestampProtocol.getTimestampDiff() == 0) {
            timeStamp = getTimestamp();
        } else {
            timeStamp = cgTimestampProtocol.getTimeStr();

            LogUtil.d(TAG, "timeStamp:" + timeStamp + ", getTimestamp:" + getTimestamp());
        }
        // The escaped value goes into both the header and the signature input, so the two match
        // character for character.
        String filteredSystemInfo = checkValidHeaderValue(systemInfo);
        headMap.put("X-Cgw-Systeminfo", filteredSystemInfo);
        headMap.put("AccessKey", appKey);
        headMap.put("Signature", generateSignature(appSecret, buildInput(nonce, httpRequest.parameters, httpRequest.method, accountId, filteredSystemInfo, timeStamp)));
        headMap.put("SignatureMethod", "MD5");
        headMap.put("SignatureVersion", "1.0");
        headMap.put("SignatureNonce", nonce);
        headMap.put("Timestamp", timeStamp);
        // A blank token means the header is left out entirely rather than sent empty.
        if(!TextUtils.isEmpty(token)) {
            headMap.put("Token", token);
        }
        return headMap;
    }

    private String buildInput(String nonce, Map<String, Object> parameters, String method, String accountId, String systemInfo, String timestamp) {
        // The TreeMap orders keys by natural String order, so the signature does not depend on
        // parameter order. The fixed fields put below replace any parameters with the same names.
        Map<String, Object> signMap = new TreeMap<String, Object>(parameters);
        signMap.put("SignatureMethod", "MD5");
        signMap.put("SignatureNonce", nonce);
        signMap.put("SignatureVersion", "1.0");
        signMap.put("AccessKey", appKey);
        signMap.put("Timestamp", timestamp);
        if (!TextUtils.isEmpty(accountId)) {
            signMap.put("X-Cgw-Accountid", accountId);
        }
        signMap.put("X-Cgw-Systeminfo", systemInfo);

        LogUtil.e(TAG, "Signature paras:" + JSON.toJSONString(signMap));
        StringBuilder builders = new StringBuilder();
        try {
            builders.append(method);
            builders.append("&");
            builders.append(encode("/"));
            builders.append("&");
            List<String> params = new ArrayList<>();
            for (Map.Entry<String, Object> entry : signMap.entrySet()) {
                // Entries with null values are skipped, so they appear in neither the signature
                // nor its input.
                if (entry.getValue() != null) {
                    params.add(entry.getKey() + "=" + encode(entry.getValue().toString()));
                }
            }
            // For params {a="x y", b=1} the joined text starts "a=x%20y&b=1". Encoding it again
            // gives "a%3Dx%2520y%26b%3D1", and the result reads "GET&%2F&a%3Dx%2520y%26b%3D1...".
            String str = join("&", params);
            builders.append(encode(str));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builders.toString();
    }

    public String join(String separator, Iterable<? extends CharSequence> values) {
        // A null separator or null values gives "". An empty iterable also gives "", and ["a","b"]
        // with "&" gives "a&b".
        if (separator == null || values == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        Iterator<? extends CharSequence> iterator = values.iterator();
        while (iterator.hasNext()) {
            CharSequence item = iterator.next();
            if (i > 0) {
                result.append(separator);
            }
            result.append(item);
            i++;
        }
        return result.toString();
    }

    private String generateSignature(String accessKeySecret, String buildInput) {
        LogUtil.e(TAG, "inputStr:" + buildInput);
        // DigestUtils.md5(String) hashes the UTF-8 bytes. Hex.encodeHex returns 32 lowercase hex
        // characters.
        char[] arrB = Hex.encodeHex(DigestUtils.md5(accessKeySecret + "&" + buildInput));
        String signature = new String(arrB);
        return signature;
    }

    private String getTimestamp() {
        return formatIso8601Date(new Date());
    }

    private static String encode(String value) throws Exception {
        // URLEncoder does form encoding. The replacements turn space into %20, encode '*' and
        // leave '~' literal, so "a b*~" becomes "a%20b%2A~".
        String encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");

        return encoded;
    }

    private static String formatIso8601Date(Date date) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the zone is fixed at GMT to match the literal 'Z'.
        SimpleDateFormat df = new SimpleDateFormat(ISO8601_DATE_FORMAT, Locale.US);
        df.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return df.format(date);
    }

    private String checkValidHeaderValue(String value) {
        StringBuilder sb = new StringBuilder();
        boolean transformed = false;
        for (int i = 0; i < value.length(); i++) {
            int ch = value.charAt(i);
            // illegal characters in request headers, others are thrown exception
            if ((ch < 32 && ch != 9) || ch >= 127) {
                sb.append(String.format("\\u%04x", ch));
                transformed = true;
            } else {
                sb.append((char) ch);
            }
        }
        if (transformed) {
            LogUtil.e(TAG, "header modified, original value:" + value + ", modified value:" + sb);
        }
        return sb.toString();
    }
}
