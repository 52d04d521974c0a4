/*
 * Wraps DES string encryption and decryption, in raw and Base64 forms, and builds a new DES from
 * the given password on every call.
 */
package com.alibaba.zennorio.plugin.util;

public class EncryUtil {

    public static String encrypt(String data, String password) {
        // Stays null if the DES constructor or encrypt throws, because the catch is empty, so a
        // null return is the only sign of failure.
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            str = des.encrypt(data);
        } catch (Exception e) {

        }
        return str;
    }

    public static String encryptBase64(String data, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            str = des.encryptBase64(data);
        } catch (Exception e) {

        }
        return str;
    }

    public static String decrypt(String value, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            str = des.decrypt(value);
        } catch (Exception e) {

        }
        return str;
    }

    public static String decryptBase64(String value, String password) {
        // Follows the same null-on-failure rule as the other three methods.
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            str = des.decryptBase64(value);
        } catch (Exception e) {

        }
        return str;
    }
}
