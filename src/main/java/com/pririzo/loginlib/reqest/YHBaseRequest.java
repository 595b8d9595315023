/*
 * Base for signed request bodies: subclasses add fields and list in params() which of them are
 * signed, and create() restamps timestamp in seconds and sets sign from those values plus the app
 * key. Call create() after the last setter, or sign goes stale.
 */
package com.pririzo.loginlib.reqest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pririzo.tracklib.YHFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public abstract class YHBaseRequest {
    protected String app;
    protected Long timestamp;
    protected String sign;
    /**
     * Transient, so Gson keeps it out of the JSON tree; create() appends it to the signed string
     * by hand.
     */
    protected transient String appKey;


    public YHBaseRequest(String app, String appKey) {
        this.app = app;
        this.timestamp = System.currentTimeMillis() / 1000;
        this.appKey = appKey;
    }

    /**
     * Hex-encodes the digest: %02x writes each byte, negative ones as their unsigned value, as
     * exactly two lowercase digits, so a 20-byte SHA-1 digest gives 40 characters.
     */
    protected String sha1(String data) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA");
        byte[] buf = sha1.digest(data.getBytes());

        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    public void create() throws NoSuchAlgorithmException {
        this.timestamp = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();

        JsonObject jsonObject = new Gson().toJsonTree(this).getAsJsonObject();

        YHFactory.getLogger().debug("json object " + jsonObject);

        // Keys sort in String order, so {timestamp, app} with values 100 and g1 gives g1100 plus
        // the app key; keys absent from the tree, such as null fields Gson omits, add nothing.
        String[] params = params();
        Arrays.sort(params);

        // Sign: values of the sorted params, followed by the app key, hashed with SHA-1
        for (String key : params) {
            if (jsonObject.has(key)) {
                JsonElement element = jsonObject.get(key);
                sb.append(element.getAsString());
            }
        }

        sb.append(appKey);
        this.sign = sha1(sb.toString());
    }

    abstract protected String[] params();

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
