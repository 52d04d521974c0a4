/*
 * Stand-in for ACCS's network layer (not served by any registry): the app's runtime state.
 */
package anet.channel;

public class GlobalAppRuntimeInfo {

    private static volatile boolean sBackground = true;

    public static void setBackground(boolean background) {
        sBackground = background;
    }
}
