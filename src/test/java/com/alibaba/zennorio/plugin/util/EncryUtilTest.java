/*
 * Checks that EncryUtil's hex and Base64 forms each decrypt back to the original JSON text with
 * the same key, and not with a different key.
 */
package com.alibaba.zennorio.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryUtilTest {

    private static final String TEXT = "{\"emasHost\":\"h.example\",\"accsPort\":\"443\"}";

    @Test
    public void textRoundTripsWithItsKeyOnly() {
        String hex = EncryUtil.encrypt(TEXT, "key-1234");
        assertEquals(TEXT, EncryUtil.decrypt(hex, "key-1234"));
        String base64 = EncryUtil.encryptBase64(TEXT, "key-1234");
        assertEquals(TEXT, EncryUtil.decryptBase64(base64, "key-1234"));
        // Only inequality is required, whatever decrypt gives back for a wrong key.
        assertNotEquals(TEXT, EncryUtil.decrypt(hex, "other-99"));
        assertNotEquals(TEXT, EncryUtil.decryptBase64(base64, "other-99"));
    }
}
