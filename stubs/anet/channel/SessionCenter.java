/*
 * Stand-in for ACCS's network layer (not served by any registry): the session center, which keeps the last config.
 */
package anet.channel;

import android.content.Context;

public class SessionCenter {

    private static Config sConfig;

    public static void init(Context context) {
    }

    public static void init(Context context, Config config) {
        sConfig = config;
    }

    public static Config getConfig() {
        return sConfig;
    }
}
