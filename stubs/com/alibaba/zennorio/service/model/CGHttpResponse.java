/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the response handed back to the host.
 */
package com.alibaba.zennorio.service.model;

import com.alibaba.fastjson.JSONObject;

public class CGHttpResponse {
    public String retCode;
    public String retMsg;
    public String headerStr;
    public String dataJson;
    public String extendLog;
    public JSONObject mData;
}
