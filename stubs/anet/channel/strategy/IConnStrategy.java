/*
 * Stand-in for ACCS's network layer (not served by any registry): one way to connect to a host.
 */
package anet.channel.strategy;

public interface IConnStrategy {
    String getIp();

    int getIpType();

    int getIpSource();

    int getPort();

    ConnProtocol getProtocol();

    int getConnectionTimeout();

    int getReadTimeout();

    int getRetryTimes();

    int getHeartbeat();
}
