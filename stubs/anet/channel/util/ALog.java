/*
 * Stand-in for ACCS's network layer (not served by any registry): its log switch.
 */
package anet.channel.util;

public class ALog {

    private static boolean sUseTlog;

    public static void setUseTlog(boolean useTlog) {
        sUseTlog = useTlog;
    }
}
