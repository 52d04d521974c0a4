/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): its checked error.
 */
package com.taobao.accs;

public class AccsException extends Exception {
    public AccsException(String message) {
        super(message);
    }
}
