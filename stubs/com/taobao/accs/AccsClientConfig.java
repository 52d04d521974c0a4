/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): a client's config.
 */
package com.taobao.accs;

import android.text.TextUtils;

public class AccsClientConfig {

    private final String appKey;
    private final int configEnv;
    private final String tag;

    /**
     * Only appKey, configEnv and tag reach the built config; the secret, hosts, public keys and
     * keep-alive flag set on the Builder are dropped, whereas the SDK's config keeps them and
     * returns them through getters.
     */
    private AccsClientConfig(Builder builder) {
        appKey = builder.appKey;
        configEnv = builder.configEnv;
        tag = builder.tag;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTag() {
        return tag;
    }

    public int getConfigEnv() {
        return configEnv;
    }

    public static class Builder {
        private String appKey;
        private String appSecret;
        private int configEnv;
        private String inappHost;
        private int inappPubKey;
        private String channelHost;
        private int channelPubKey;
        private String tag;
        private boolean keepAlive;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setConfigEnv(int configEnv) {
            this.configEnv = configEnv;
            return this;
        }

        public Builder setInappHost(String inappHost) {
            this.inappHost = inappHost;
            return this;
        }

        public Builder setInappPubKey(int inappPubKey) {
            this.inappPubKey = inappPubKey;
            return this;
        }

        public Builder setChannelHost(String channelHost) {
            this.channelHost = channelHost;
            return this;
        }

        public Builder setChannelPubKey(int channelPubKey) {
            this.channelPubKey = channelPubKey;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public AccsClientConfig build() throws AccsException {
            if (TextUtils.isEmpty(tag)) {
                throw new AccsException("tag is empty");
            }
            return new AccsClientConfig(this);
        }
    }
}
