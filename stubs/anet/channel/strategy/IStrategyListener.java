/*
 * Stand-in for ACCS's network layer (not served by any registry): a strategy listener.
 */
package anet.channel.strategy;

public interface IStrategyListener {
}
