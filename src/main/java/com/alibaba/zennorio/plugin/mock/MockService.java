/*
 * Rewrites HTTP response data from a JSON mock configuration. Callers set the switch and the
 * config string, and mock() then parses that string on each call. It checks whether the request's
 * api name is listed, and either merges the real data into the configured response or replaces the
 * data with it. jsonMerge does the merge in place on its target object, recursing into nested
 * objects and arrays.
 */
package com.alibaba.zennorio.plugin.mock;

import com.alibaba.zennorio.base.utils.LogUtil;
import com.alibaba.zennorio.plugin.retrofit.RetrofitHttpRequest;
import com.alibaba.zennorio.service.model.CGHttpResponse;
import com.alibaba.zennorio.service.protocol.mock.MockProtocol;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

public class MockService implements MockProtocol {
    private static String TAG = "MockService";
    /**
     * Raw JSON text of a MockConfig. mock() parses it again on every call, so a new config takes
     * effect on the next response.
     */
    public String config = null;
    public Boolean mockSwitch = false;

    public void setMockSwitch(Boolean flag) {
        // A null flag counts as off, so isMock never returns null.
        mockSwitch = flag != null && flag;
    }

    public void setMockConfig(String mockConfig) {
        config = mockConfig;
    }

    @Override
    public Boolean isMock() {
        return mockSwitch;
    }

    public String readMockConfig() {
        return config;
    }

    /**
     * @param mockTarget source target
     * @param response   need update target
     * @return the mocked response, or the given response if nothing was mocked
     */
    @Override
    public Object mock(Object mockTarget, Object response) {
        try {
            LogUtil.e(TAG, "start mock...");
           String configStr = readMockConfig();
            // Only Retrofit requests are mocked; for any other target the response is returned
            // unchanged.
            if(mockTarget instanceof RetrofitHttpRequest){
                RetrofitHttpRequest retrofitHttpRequest = (RetrofitHttpRequest) mockTarget;
                CGHttpResponse cgHttpResponse = (CGHttpResponse) response;
                MockConfig mockConfig = JSON.parseObject(configStr,MockConfig.class);
                if(mockConfig != null){
                    LogUtil.e(TAG, String.format("mockConfig:%s,apiName:%s",configStr,retrofitHttpRequest.apiName));
                    // A response changes only when its api name is in the config's filter list; a
                    // null list mocks nothing.
                    if(mockConfig.getFilterApiNames() != null &&  mockConfig.getFilterApiNames().contains(retrofitHttpRequest.apiName)) //匹配接口配置
                    {
                        JSONObject rawObj = JSON.parseObject(cgHttpResponse.dataJson);
                        JSONObject resultObj = mockConfig.getResponseConfig();
                        String mergeJson = "";
                        // Type 0 adds keys from the real data where the configured response lacks
                        // them, so configured values win: real {"a":1,"b":2} with configured
                        // {"b":5} gives {"a":1,"b":5}. Any other type replaces the data outright.
                        if(mockConfig.getType().intValue() == 0){
                            JSONObject mergeObj = jsonMerge(rawObj,resultObj);
                            mergeJson = JSON.toJSONString(mergeObj);
                        }else {
                            mergeJson = JSON.toJSONString(resultObj);
                        }
                        // Both the JSON text and the parsed mData are updated, so either view
                        // shows the mocked data.
                        cgHttpResponse.dataJson = mergeJson;
                        cgHttpResponse.mData = JSON.parseObject(mergeJson);
                    }
                }
                return cgHttpResponse;
            }
        } catch (Exception e) {
            // Any parse or cast failure is logged, and the response is returned as it stands.
            LogUtil.e(TAG, "mock error...",e);
            e.printStackTrace();
        }
        LogUtil.e(TAG, "end mock...");
        return response;
    }

    /**
     * json merge: copies the keys of source missing in target into target
     */
    public static JSONObject jsonMerge(JSONObject source, JSONObject target) {
        // With no target the source itself is returned; otherwise the target is modified in place
        // and returned.
        if(target == null){
            return source;
        }
        Set<String> keys = source.keySet();
        for (String key : keys) {
            Object value = source.get(key);
            //1.第一次遍历父级不含有此值直接插入
            if (!target.containsKey(key)) {
                target.put(key, value);
            } else {
                //JSONObject数据转化
                if (value instanceof JSONObject) {
                    // Source {"b":{"c":2,"d":3}} merged into target {"b":{"c":9}} gives
                    // {"b":{"c":9,"d":3}}.
                    target.put(key, jsonMerge((JSONObject) value, target.getJSONObject(key)));
                } else if(value instanceof JSONArray) {//JSONArray转换
                    JSONArray jsonArray = (JSONArray) value;
                    // Arrays merge by index: objects at the same index are merged, other target
                    // values are kept, and source elements past the end of the target are added.
                    for (int i = 0; i < jsonArray.size(); i ++) {
                        // Source [x, y, z] into target [p] keeps p unless both are objects, then
                        // appends y and z.
                        if (i >= target.getJSONArray(key).size()) {
                            target.getJSONArray(key).add(jsonArray.get(i));
                        } else if (jsonArray.get(i) instanceof JSONObject && target.getJSONArray(key).get(i) instanceof JSONObject) {
                            JSONObject merge = jsonMerge((JSONObject) jsonArray.get(i),(JSONObject) target.getJSONArray(key).get(i));
                            target.getJSONArray(key).set(i, merge);
                        }
                    }
                } else { //其他数据忽略
                    if (!target.containsKey(key)) {
                        target.put(key, value);
                    }
                }

            }
        }

        return target;
    }

}
