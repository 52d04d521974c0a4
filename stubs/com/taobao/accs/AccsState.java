/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): the last state of the channel.
 */
package com.taobao.accs;

public class AccsState {

    private static final AccsState INSTANCE = new AccsState();

    private volatile String state = "none";

    public static AccsState getInstance() {
        return INSTANCE;
    }

    public String getState() {
        return state;
    }

    void setState(String state) {
        this.state = state;
    }
}
