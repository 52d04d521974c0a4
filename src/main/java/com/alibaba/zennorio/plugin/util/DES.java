/*
 * Encrypts and decrypts strings and bytes with DES under a key fixed at construction, and provides
 * hex and Base64 text codecs for the ciphertext. Each instance builds one encrypting and one
 * decrypting Cipher from the same 8-byte key. The string methods turn text into bytes with the
 * platform default charset, run the cipher, and encode the result: hex for encrypt/decrypt, Base64
 * for the Base64 pair. Text encrypted with one encoding must be decrypted with the matching
 * method.
 */
package com.alibaba.zennorio.plugin.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES {

    /**
     * Cipher objects keep internal state and are not thread-safe, so one instance needs outside
     * locking if it is shared across threads.
     */
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private static String strDefaultKey = "DES_KEY_PLACEHOLDER";

    public DES() throws Exception {
        this(strDefaultKey);
    }

    /**
     * Any exception during key or cipher setup is printed and swallowed rather than thrown.
     */
    public DES(String keyStr) {
        try {
            Key key = getKey(keyStr.getBytes());
            encryptCipher = Cipher.getInstance("DES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            decryptCipher = Cipher.getInstance("DES");
            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String content) throws Exception {
        return byteArr2HexStr(encrypt(content.getBytes()));
    }

    public String encryptBase64(String content) throws Exception {
        return byteArr2Base64(encrypt(content.getBytes()));
    }

    public String decryptBase64(String content) throws Exception {
        return new String(decrypt(base642ByteArr(content)));
    }

    public byte[] encrypt(byte[] content) throws Exception {
        return encryptCipher.doFinal(content);
    }

    public String decrypt(String content) throws Exception {
        return new String(decrypt(hexStr2ByteArr(content)));
    }

    public byte[] decrypt (byte[] content) throws Exception {
        return decryptCipher.doFinal(content);
    }

    /**
     * Key bytes beyond the eighth are ignored and a shorter key is padded with zeros, so a 5-byte
     * key becomes those 5 bytes followed by three zero bytes.
     */
    private Key getKey(byte[] arrBTmp) throws Exception {
        byte[] arrB = new byte[8];

        for (int i = 0; i < arrBTmp.length && i < arrB.length; ++i) {
            arrB[i] = arrBTmp[i];
        }

        return new SecretKeySpec(arrB, "DES");
    }

    public static String byteArr2Base64(byte[] arrB) throws Exception {
        return Base64.encodeToString(arrB, Base64.NO_WRAP);
    }

    public static byte[] base642ByteArr(String base64) throws Exception {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String byteArr2HexStr(byte[] arrB) throws Exception {
        final int iLen = arrB.length;
        final StringBuilder sb = new StringBuilder(iLen * 2);

        for (int i = 0; i < iLen; i++) {
            // Adding 256 maps a negative byte into 0..255, so -1 becomes 255 and prints as "ff";
            // values below 16 get a leading zero so that every byte takes two digits.
            int intTmp = arrB[i];

            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }

            if (intTmp < 16) {
                sb.append("0");
            }

            sb.append(Integer.toString(intTmp, 16));
        }

        return sb.toString();
    }


    /**
     * Reads each pair of characters as one hex byte, so "0aff" gives {10, -1}; the input must have
     * an even length.
     */
    public static byte[] hexStr2ByteArr(String strIn) throws Exception {
        final byte[] arrB = strIn.getBytes();
        final int iLen = arrB.length;
        final byte[] arrOut = new byte[iLen / 2];

        for (int i = 0; i < iLen; i = i + 2) {
            String strTmp = new String(arrB, i, 2);
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }

        return arrOut;
    }
}
