/*
 * Decides, after login and on each resume, whether a player who is not an adult must verify
 * identity or leave the game, through one shared instance. loadConfig fetches the real-name config
 * from the server, falling back to the locally saved copy on error. onConfig then saves it, starts
 * a repeating timer that calls loadConfig again, and opens RealNameActivity, shows the exit
 * dialog, or does nothing. The flags loading and showing stop new checks while a request or the
 * verification screen is open. onRealOver clears them when that screen closes and runs the check
 * again.
 */
package com.pririzo.loginlib;

import android.app.Activity;

import com.pririzo.loginlib.activity.RealNameActivity;
import com.pririzo.loginlib.activity.YHRealNameExitDialog;
import com.pririzo.loginlib.callback.YHWebRealNameCallBack;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.loginlib.response.YHRealConfigResponse;

import java.util.Timer;
import java.util.TimerTask;

public class YHRealNameManager {
    private static YHRealNameManager instance = null;
    /**
     * Repeating timer from createTimer; heart holds its period in seconds so an unchanged period
     * keeps the running timer.
     */
    private Timer heartTimer;
    private int heart;
    /**
     * loading is set by loadConfig and cleared when onConfig ends, except when the verification
     * screen opens, where onRealOver clears it.
     */
    protected boolean loading = false;
    /**
     * show stays true once the prompt has been opened, so a later failing check under a force
     * config exits instead of prompting again.
     */
    protected boolean show = false;
    protected boolean showing = false;
    protected Activity activity;

    public static synchronized YHRealNameManager getInstance() {
        if (instance == null) {
            instance = new YHRealNameManager();
        }

        return instance;
    }

    public void onStop() {
    }

    /**
     * 当登录完成时，判断是否需要加载实名配置
     */
    public void onLoginResponse(Activity ac) {
        activity = ac;
        //如果loading正在执行，则不会影响
        if (loading) {
            return;
        }
        YHLoginResponse rsp = YHLogin.getInstance().getLoginResponse();
        if (rsp == null) {
            return;
        }

        if (rsp.isAdult()) {
            return;
        }
        loadConfig();
    }

    /**
     * 获取认证配置
     */
    protected synchronized void loadConfig() {
        if (loading || showing) {
            return;
        }
        loading = true;
        YHLogin.getInstance().postRealNameConfig(new YHWebRealNameCallBack() {
            @Override
            public void onSuccess(YHRealConfigResponse response) {
                onConfig(response);
            }

            @Override
            public void onError(Exception e) {
                // On a network error the last saved config is used; a null result just clears
                // loading in onConfig.
                onConfig(YHRealName.getInstance().getLocalRealConfig(activity));
            }
        });
    }

    protected void onConfig(YHRealConfigResponse config) {
        if (config == null) {
            loading = false;
            return;
        }
        //对配置保存
        YHRealName.getInstance().setLocalRealConfig(activity, config);
        //如果上次循环时间等于这次，则不会影响
        createTimer(config.getHeart());

        if (!config.isOpen()) {
            loading = false;
            return;
        }
        YHLoginResponse rsp = YHLogin.getInstance().getLoginResponse();
        if (rsp == null) {
            //尚未登录成功
            loading = false;
            return;
        }
        if (rsp.isAdult()) {
            // Adults need no more polling, so the timer is stopped for good.
            if (heartTimer != null) {
                heartTimer.cancel();
                heartTimer = null;
            }
            loading = false;
            return;
        }
        //判断是否显示,如果没有验证
        if (!rsp.isVerified()) {
            //如果已经显示过实名提醒，且为强制类型，则直接退游戏
            //如果没有显示过，则显示
            if (!show) {
                showAlert();
                // loading is left true so timer and resume calls are ignored while the screen is
                // open.
                return;
            } else {
                // Not verified and already prompted: a force config exits; otherwise control falls
                // through to the tip check below.
                if (config.isForce()) {
                    //退游戏
                    loading = false;
                    showExit();
                    return;
                }
            }
        }
        String tip;
        //根据验证状态选择配置
        if (rsp.isVerified()) {
            // Verified but not adult uses the not-adult rule; not verified uses the not-verified
            // rule. isAllowPlay decides from that text.
            tip = config.getNotAdult();
        } else {
            tip = config.getNotVerified();
        }

        //根据配置判断是否允许游戏
        if (!YHRealName.getInstance().isAllowPlay(tip)) {
            //不允许，则退出游戏
            showExit();
        }

        loading = false;
    }

    /**
     * 创建定时刷新认证配置的定时器
     */
    protected void createTimer(int seconds) {
        // Same period with a running timer: keep it, so each config refresh does not restart
        // polling.
        if (heartTimer != null && seconds == heart) {
            return;
        }
        if (heartTimer != null && seconds != heart) {
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        TimerTask taskToRefresh = new TimerTask() {
            @Override
            public void run() {
                loadConfig();
            }
        };
        // Delay 0 runs loadConfig at once on the timer thread, then every seconds*1000 ms, e.g. 30
        // gives 30000 ms. Timer.schedule throws IllegalArgumentException for a period of zero or
        // less.
        heartTimer.schedule(taskToRefresh, 0, seconds * 1000);
        heart = seconds;
    }

    protected void showExit() {
        // needReal is false, so the dialog offers only the exit button.
        YHRealNameExitDialog.exitDialog(activity, false);
    }

    /**
     * 显示验证用户界面
     */
    protected void showAlert() {
        show = true;
        showing = true;
        RealNameActivity.show(activity);
    }

    /**
     * 实名界面结束/并不表示完成输入
     */
    public void onRealOver(Activity activity) {
        // Only the first close of the verification screen counts, so repeated calls from cancel,
        // back and success re-run the check once.
        if (!showing) {
            return;
        }
        loading = false;
        showing = false;
        // Re-runs the whole check with the current login response, which may now be verified.
        onLoginResponse(activity);
    }

    public void onResume() {
        loadConfig();
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
