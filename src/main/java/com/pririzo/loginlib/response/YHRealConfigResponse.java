/*
 * Plain bean for the real-name settings, with a getter and a setter for every field. Until it is
 * filled, the flags are false, heart is 0 and both strings are null.
 */
package com.pririzo.loginlib.response;

/**
 * The real-name config. heart is in seconds; notAdult and notVerified are play-time strings as
 * YHRealName.isAllowPlay reads them.
 */
public class YHRealConfigResponse {
    boolean open;
    boolean force;
    /**
     * Whole seconds, so a heart of 90 is a minute and a half.
     */
    int heart;
    String notAdult;
    String notVerified;

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public int getHeart() {
        return heart;
    }

    public void setHeart(int heart) {
        this.heart = heart;
    }

    public String getNotAdult() {
        return notAdult;
    }

    public void setNotAdult(String notAdult) {
        this.notAdult = notAdult;
    }

    public String getNotVerified() {
        return notVerified;
    }

    public void setNotVerified(String notVerified) {
        this.notVerified = notVerified;
    }
}
