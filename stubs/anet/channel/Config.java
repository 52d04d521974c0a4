/*
 * Stand-in for ACCS's network layer (not served by any registry): a session config.
 */
package anet.channel;

import anet.channel.entity.ENV;

public class Config {

    private final ENV env;

    /**
     * Only env is kept; the real Config also returns appkey, appSecret and tag.
     */
    private Config(Builder builder) {
        env = builder.env;
    }

    public ENV getEnv() {
        return env;
    }

    public static class Builder {
        private String appkey;
        private String appSecret;
        private ENV env = ENV.ONLINE;
        private String tag;

        public Builder setAppkey(String appkey) {
            this.appkey = appkey;
            return this;
        }

        public Builder setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder setEnv(ENV env) {
            this.env = env;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
