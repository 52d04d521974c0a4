/*
 * Stand-in for ACCS's network layer (not served by any registry): a connection event.
 */
package anet.channel.strategy;

public class ConnEvent {
}
