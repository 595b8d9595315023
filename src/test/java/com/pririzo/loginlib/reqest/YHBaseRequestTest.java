/*
 * Checks how a request signs itself. After create(), the serialized request carries a sign equal
 * to the SHA-1 hex of its field values in name order followed by the app key, and the key itself
 * is not serialized.
 */
package com.pririzo.loginlib.reqest;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class YHBaseRequestTest {

    @Test
    public void signIsSha1OfSortedValuesThenKey() throws Exception {
        YHTokenRequest request = new YHTokenRequest("app1", "key1", "tok");
        request.create();

        JsonObject sent = new Gson().toJsonTree(request).getAsJsonObject();
        // Sorted names: app, timestamp, token; the key is not sent.
        String plain = "app1" + sent.get("timestamp").getAsLong() + "tok" + "key1";
        // %040x pads the result to 40 hex digits, because BigInteger drops leading zeros.
        String expected = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(plain.getBytes())));
        assertEquals(expected, sent.get("sign").getAsString());
        assertEquals(false, sent.has("appKey"));
    }
}
