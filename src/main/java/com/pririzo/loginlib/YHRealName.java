/*
 * Enforces real-name play rules with a repeating check. doPostRealVerify, which onResume also
 * calls, cancels any pending check and fetches the real-name config through YHLogin. It caches
 * that config, or on error falls back to the cached or built-in default, then passes it with the
 * current session to runRealNameOperation. That method stops checking, shows the verification
 * screen once, shows the exit dialog, or schedules the next check through verifyHeartEvent, whose
 * timer calls doPostRealVerify again. isAllowPlay reads a weekly half-hour schedule string.
 */
package com.pririzo.loginlib;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.pririzo.core.LocalData;
import com.pririzo.loginlib.activity.RealNameActivity;
import com.pririzo.loginlib.activity.YHRealNameExitDialog;
import com.pririzo.loginlib.callback.YHWebRealNameCallBack;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.loginlib.response.YHRealConfigResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class YHRealName {
    private static String TAG = "YHLogin-RealName";
    private static YHRealName yhRealName;
    /**
     * Holds at most one pending check; heartCancel clears it before each new schedule.
     */
    private Timer heartTimer;
    /**
     * Delay in seconds used while the config is closed; it is reset to 60 after each successful
     * config fetch.
     */
    int heartRetime = 60;
    /**
     * Starts true, so an unverified user sees the verification screen only once per process; later
     * checks fall through to the force and schedule rules.
     */
    private boolean isShowRealUI = true;
    /**
     * Schedule used for both notAdult and notVerified in the default config when nothing is
     * cached.
     */
    String defTimeString = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000011000000000000000000000000000000000000000000000011000000000000000000000000000000000000000000000011000000";

    private YHRealName() {
    }

    public static synchronized YHRealName getInstance() {
        if (yhRealName == null) {
            yhRealName = new YHRealName();
        }
        return yhRealName;
    }

    public void doPostRealVerify(Activity activity) {
        Log.d(TAG, "doRealVerify: ");
        // Runs on the UI thread and cancels the pending timer first, so that an onResume and a
        // timer tick cannot leave two schedules running.
        activity.runOnUiThread(() -> {
            heartCancel();
            if (YHLogin.getInstance().getLoginResponse() == null) {
                Log.d(TAG, "doRealVerify: 登录信息为 null");
                return;
            }
            YHLogin.getInstance().postRealNameConfig(new YHWebRealNameCallBack() {
                @Override
                public void onSuccess(YHRealConfigResponse response) {
                    // The fresh config is cached so that a later failed fetch can reuse it.
                    setLocalRealConfig(activity, response);
                    heartRetime = 60;
                    runRealNameOperation(activity, YHLogin.getInstance().getLoginResponse(), response);
                }

                @Override
                public void onError(Exception e) {
                    runRealNameOperation(activity, YHLogin.getInstance().getLoginResponse(), getLocalRealConfig(activity));
                }
            });

        });
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume: ");
        doPostRealVerify(activity);
    }

    /**
     * Without a session no rule applies, so checking stops until the next doPostRealVerify.
     */
    protected void runRealNameOperation(Activity activity, YHLoginResponse response, YHRealConfigResponse realConfig) {
        if (response == null) {
            Log.d(TAG, "runRealOperation: 登录信息为 null");
            heartCancel();
            return;
        }
        // A closed config imposes no limit; it only rechecks after heartRetime seconds so that
        // reopening on the server takes effect.
        if (!realConfig.isOpen()) {
            Log.d(TAG, "realConfig.isOpen :" + realConfig.isOpen());
            verifyHeartEvent(activity, heartRetime);
            return;
        }
        Log.d(TAG, "runReal: isVerified " + response.isVerified() + ", isAdult " + response.isAdult());
        // A verified adult stops all further checks. A verified minor keeps playing in allowed
        // slots, rechecked every heart seconds, and otherwise gets the exit dialog.
        if (response.isVerified()) {
            if (response.isAdult()) {
                Log.d(TAG, "runReal: adult");
                heartCancel();
            } else {
                if (isAllowPlay(realConfig.getNotAdult())) {
                    Log.d(TAG, "runReal: notAdult allow");
                    verifyHeartEvent(activity, realConfig.getHeart());
                } else {
                    heartCancel();
                    YHRealNameExitDialog.exitDialog(activity, false);
                }
            }
        } else {
            if (isShowRealUI) {
                heartCancel();
                isShowRealUI = false;
                RealNameActivity.show(activity);
            } else {
                // doPostRealVerify already cancelled the timer, so a forced exit dialog leaves no
                // further check scheduled.
                if (realConfig.isForce()) {
                    YHRealNameExitDialog.exitDialog(activity, false);
                } else {
                    if (isAllowPlay(realConfig.getNotVerified())) {
                        Log.d(TAG, "runReal: notAdult allow");
                        verifyHeartEvent(activity, realConfig.getHeart());
                    } else {
                        heartCancel();
                        YHRealNameExitDialog.exitDialog(activity, false);
                    }
                }

            }
        }
    }

    /**
     * heart is in seconds; for example 30 schedules one run after 30,000 ms. The Timer fires on
     * its own thread, so the check is moved to the UI thread.
     */
    void verifyHeartEvent(Activity activity, int heart) {
        Log.d(TAG, "verifyHeartEvent: " + heart);
        heartCancel();
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> {
                    doPostRealVerify(activity);
                });
            }
        }, heart * 1000);
    }

    /**
     * Cancelling and nulling the timer lets verifyHeartEvent and doPostRealVerify call this
     * freely, even when nothing is scheduled.
     */
    void heartCancel() {
        if (heartTimer != null) {
            heartTimer.cancel();
            heartTimer.purge();
            heartTimer = null;
        }
    }

    // The time string holds one character per half-hour slot, 48 per day starting on Sunday; "1" allows play
    public boolean isAllowPlay(String timeString) {
        int daySlot = 48;
        // 86400 / 48 * 1000 = 1,800,000 ms, which is one 30-minute slot.
        int daySlotTime = 60 * 60 * 24 / daySlot * 1000;
        // A string shorter than this denies play outright.
        if (timeString.length() < 335) {
            Log.d(TAG, "isAllowPlay: 长度不足");
            return false;
        }
        long time = System.currentTimeMillis();
        Date today = new Date(time);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        cal.setTime(today);
        int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK, read at UTC+8 like the slot below, runs from 1 (Sunday) to 7, so this gives 0
        // to 6.
        weekDay = weekDay < 0 ? 0 : weekDay;
        // Start of the current day in UTC+8
        long localTime = time + 8 * 60 * 60 * 1000;
        // localTime % 86400000 is the time since midnight in UTC+8; at 09:15 local time it is
        // 33,300,000 ms, and that becomes timeOfDay.
        long todayStartTime = time - ((localTime % 86400000));
        long timeOfDay = time - todayStartTime;
        // 33,300,000 / 1,800,000 = 18.5, which floors to slot 18 (09:00–09:30).
        int index = (int) Math.floor((double) timeOfDay / daySlotTime);
        int allowIndex = weekDay * daySlot;
        // On a Monday weekDay is 1, so allowIndex is 48 and the character read is at position 48 +
        // 18 = 66.
        return timeString.substring(allowIndex, allowIndex + daySlot).substring(index, index + 1).equals("1");
    }

    /**
     * With nothing cached, the default is open, not forced, with a 30-second heartbeat. Otherwise
     * the JSON written by setLocalRealConfig is parsed back.
     */
    public YHRealConfigResponse getLocalRealConfig(Activity activity) {
        String json = LocalData.getUserLocalData(activity, "userInfo", "realNameResponse", null);
        if (json == null) {
            YHRealConfigResponse response = new YHRealConfigResponse();
            response.setOpen(true);
            response.setForce(false);
            response.setHeart(30);
            response.setNotAdult(defTimeString);
            response.setNotVerified(defTimeString);
            return response;
        } else {
            return new  Gson().fromJson(json,YHRealConfigResponse.class);
        }
    }

    public void setLocalRealConfig(Activity activity, YHRealConfigResponse response) {
        LocalData.setUserLocalData(activity, "userInfo", "realNameResponse", new Gson().toJson(response));
    }
}
