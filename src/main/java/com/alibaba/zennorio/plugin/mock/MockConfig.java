/*
 * Holds the three mock settings. The JSON that the tests pass to MockProtocol.setMockConfig uses
 * these same keys, with type 0 used for merge and type 1 for replace.
 */
package com.alibaba.zennorio.plugin.mock;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Mock config as parsed by MockService: type 0 merges responseConfig over the real data, any other
 * type replaces it, for the apis in filterApiNames.
 */
public class MockConfig {

    /**
     * A boxed Integer, so a config without the type key leaves this null rather than 0.
     */
    private Integer type;
    /**
     * The entries are full urls, the domain plus "/" plus the api name, as the tests write them.
     */
    private List<String> filterApiNames;
    private JSONObject responseConfig;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public List<String> getFilterApiNames() {
        return filterApiNames;
    }

    public void setFilterApiNames(List<String> filterApiNames) {
        this.filterApiNames = filterApiNames;
    }

    public JSONObject getResponseConfig() {
        return responseConfig;
    }

    public void setResponseConfig(JSONObject responseConfig) {
        this.responseConfig = responseConfig;
    }
}
