/*
 * Stand-in for the cloud-game SDK host (not served by any registry): the host's response callback.
 */
package com.alibaba.zennorio.service.model;

public interface CGHttpCallBack {
    void callBack(CGHttpResponse response);
}
