/*
 * Holds a logged-in user's id, token and account flags. userId, adult and verified have no
 * setters, so only code in this package or field-level parsing sets them. token, expire, bind and
 * phone can be changed afterwards through their setters.
 */
package com.pririzo.loginlib.response;

public class YHLoginResponse {
    String userId;
    String token;
    long expire;
    boolean bind;
    String phone;
    boolean adult;
    boolean verified;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public boolean isBind() {
        return bind;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isAdult() {
        return adult;
    }

    public boolean isVerified() {
        return verified;
    }
}
