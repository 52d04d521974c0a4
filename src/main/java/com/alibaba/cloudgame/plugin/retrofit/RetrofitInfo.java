/*
 * Holds process-wide mutable credential strings, each initially empty.
 */
package com.alibaba.cloudgame.plugin.retrofit;

public class RetrofitInfo {

    public static String appKey = "";
    public static String appSecret = "";
    public static String token = "";

}
