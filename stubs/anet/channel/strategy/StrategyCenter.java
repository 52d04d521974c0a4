/*
 * Stand-in for ACCS's network layer (not served by any registry): the current strategy instance; a plain one that knows no hosts until replaced.
 */
package anet.channel.strategy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StrategyCenter {

    private static volatile IStrategyInstance sInstance = new PlainStrategyInstance();

    public static IStrategyInstance getInstance() {
        return sInstance;
    }

    public static void setInstance(IStrategyInstance instance) {
        sInstance = instance;
    }

    /**
     * Answers every host with no strategies and https, and stores nothing; the real instance
     * serves strategies it fetches and caches per host.
     */
    private static class PlainStrategyInstance implements IStrategyInstance {
        public void initialize(Context context) {
        }

        public void switchEnv() {
        }

        public void saveData() {
        }

        public String getFormalizeUrl(String url) {
            return url;
        }

        public List<IConnStrategy> getConnStrategyListByHost(String host, IStrategyFilter filter) {
            return new ArrayList<>();
        }

        public List<IConnStrategy> getConnStrategyListByHost(String host) {
            return new ArrayList<>();
        }

        public String getSchemeByHost(String host) {
            return "https";
        }

        public String getSchemeByHost(String host, String module) {
            return "https";
        }

        public String getCNameByHost(String host) {
            return null;
        }

        public String getUnitByHost(String host) {
            return null;
        }

        public String getClientIp() {
            return null;
        }

        public void notifyConnEvent(String host, IConnStrategy connStrategy, ConnEvent event) {
        }

        public void forceRefreshStrategy(String host) {
        }

        public void registerListener(IStrategyListener listener) {
        }

        public void unregisterListener(IStrategyListener listener) {
        }
    }
}
