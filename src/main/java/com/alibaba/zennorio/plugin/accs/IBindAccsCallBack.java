/*
 * Receives the app-bind outcome; HostExample waits for either method.
 */
package com.alibaba.zennorio.plugin.accs;

/**
 * Hears the result of binding the app to the ACCS channel.
 */
public interface IBindAccsCallBack {

    void onBindAppSuccess();

    void onBindAppFail(int errorCode);
}
