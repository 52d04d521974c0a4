/*
 * Stand-in for the Alibaba Cloud HTTPDNS SDK (not served by any registry): the per-account init config.
 */
package com.alibaba.sdk.android.httpdns;

public class InitConfig {

    public static class Builder {
        private int timeout;
        private boolean enableHttps;

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setEnableHttps(boolean enableHttps) {
            this.enableHttps = enableHttps;
            return this;
        }

        /**
         * Ignores the settings and account; the SDK registers them for that account.
         */
        public InitConfig buildFor(String accountId) {
            return new InitConfig();
        }
    }
}
