package com.alibaba.zennorio.plugin.util;

public class EncryUtil {

    public static String encrypt(String data, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            String encode = des.encrypt(data);
            str = encode;
        } catch (Exception e) {

        }
        return str;
    }

    public static String encryptBase64(String data, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            String encode = des.encryptBase64(data);
            str = encode;
        } catch (Exception e) {

        }
        return str;
    }

    public static String decrypt(String value, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            String encode = des.decrypt(value);
            str = encode;
        } catch (Exception e) {

        }
        return str;
    }

    public static String decryptBase64(String value, String password) {
        String str = null;
        try {
            DES des = new DES(password);//自定义密钥
            String encode = des.decryptBase64(value);
            str = encode;
        } catch (Exception e) {

        }
        return str;
    }
}
