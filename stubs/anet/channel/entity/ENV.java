/*
 * Stand-in for ACCS's network layer (not served by any registry): its environments.
 */
package anet.channel.entity;

public enum ENV {
    ONLINE,
    PREPARE,
    TEST
}
