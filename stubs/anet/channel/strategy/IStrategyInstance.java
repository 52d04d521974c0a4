/*
 * Stand-in for ACCS's network layer (not served by any registry): the source of connection strategies.
 */
package anet.channel.strategy;

import android.content.Context;

import java.util.List;

public interface IStrategyInstance {
    void initialize(Context context);

    void switchEnv();

    void saveData();

    String getFormalizeUrl(String url);

    List<IConnStrategy> getConnStrategyListByHost(String host, IStrategyFilter filter);

    List<IConnStrategy> getConnStrategyListByHost(String host);

    String getSchemeByHost(String host);

    String getSchemeByHost(String host, String module);

    String getCNameByHost(String host);

    String getUnitByHost(String host);

    String getClientIp();

    void notifyConnEvent(String host, IConnStrategy connStrategy, ConnEvent event);

    void forceRefreshStrategy(String host);

    void registerListener(IStrategyListener listener);

    void unregisterListener(IStrategyListener listener);
}
