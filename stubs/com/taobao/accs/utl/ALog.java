/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): its log switches.
 */
package com.taobao.accs.utl;

/**
 * Setters only store both flags; nothing reads them.
 */
public class ALog {

    private static boolean sUseTlog;
    private static boolean sPrintLog;

    public static void setUseTlog(boolean useTlog) {
        sUseTlog = useTlog;
    }

    public static void setPrintLog(boolean printLog) {
        sPrintLog = printLog;
    }
}
