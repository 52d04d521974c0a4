/*
 * Stand-in for the ACCS push SDK (not served by any registry; its server is not reached): the receiver that hears the app bind result.
 */
package com.taobao.accs;

public interface IAppReceiverV2 extends IAppReceiver {
    void onBindApp(int errorCode, String status, String datas);
}
