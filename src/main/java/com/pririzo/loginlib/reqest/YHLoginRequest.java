/*
 * Signed login request identifying the device: the constructor fills os, imei, aid and mac, and
 * params() lists those four together with app and timestamp for signing. In random-account mode
 * imei and aid are fresh random UUIDs each time a request is built, so no two requests share them,
 * and mac is sent empty.
 */
package com.pririzo.loginlib.reqest;

import android.content.Context;

import com.pririzo.core.Util;
import com.pririzo.tracklib.Reflection;
import com.pririzo.tracklib.YHFactory;
import com.pririzo.tracklib.YHInstance;

import java.util.Map;
import java.util.UUID;

public class YHLoginRequest extends YHBaseRequest {
    protected String os;
    protected String imei;
    protected String aid;
    protected String mac;

    public YHLoginRequest(String gameid, String gamesecret, Context context)  {
        super(gameid, gamesecret);

        this.os = "Android";

        Map<String, String> map = Reflection.getImeiParameters(context, YHFactory.getLogger());

        if (map == null) {
            this.imei = "";
        }

        if (YHInstance.getInstance().isRandomAccount()) {
            this.imei = UUID.randomUUID().toString();
            this.aid = UUID.randomUUID().toString();
            this.mac = "";
        } else {
            // Each missing value becomes an empty string rather than null, so the field still
            // appears in the Gson tree and in the body; an empty value adds nothing to the signed
            // string.
            this.imei = map != null && map.get("imei") != null ? map.get("imei") : "";
            this.aid = Util.getAndroidId(context);
            this.aid = this.aid == null ? "" : this.aid;
            this.mac = Util.getMacAddress(context);
            this.mac = this.mac == null ? "" : this.mac;
        }


    }

    @Override
    public String[] params() {
        // Sorted for signing as aid, app, imei, mac, os, timestamp.
        return new String[]{"app", "os", "imei", "aid", "mac", "timestamp"};
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
