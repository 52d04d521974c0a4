/*
 * Stand-in for the cloud-game SDK host (not served by any registry): one business id's app key, secret and token, set by the host.
 */
package com.alibaba.zennorio.service.model;

public class CGGlobalInfo {

    private String ak;
    private String sk;
    private String token;

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
