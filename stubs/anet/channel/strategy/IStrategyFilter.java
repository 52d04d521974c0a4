/*
 * Stand-in for ACCS's network layer (not served by any registry): a strategy filter.
 */
package anet.channel.strategy;

public interface IStrategyFilter {
}
