/*
 * Covers the real-name checks that follow a login: the reminder form, the exit dialog, the
 * heartbeat timer, identity submission, the saved or default config, and the weekly play schedule
 * read by isAllowPlay. Each test logs in through LoginTest.quick after @Before has run
 * YHUnity.init and set the config the server returns. It then follows the activities the SDK
 * starts with nextStarted, which polls for them and consumes them in order. Private state of
 * YHRealNameManager and YHLogin is read or reset by reflection. The default time zone is saved
 * before and restored after each test because the schedule test changes it.
 */
package com.pririzo.loginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririzo.SdkTestCase;
import com.pririzo.loginlib.activity.RealNameActivity;
import com.pririzo.loginlib.activity.YHRealNameExitDialog;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.loginlib.response.YHRealConfigResponse;
import com.pririzo.stubs.StubServer;
import com.pririzo.tracklib.R;
import com.pririzo.tracklib.YHInstance;
import com.pririzo.tracklib.unity.YHUnity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class RealNameTest extends SdkTestCase {
    private static final String CONFIG = "pub-test.login-service.example/api/game/v1/config/realName";
    private static final String VERIFY = "pub-test.login-service.example/api/game/v1/account/realNameVerify";
    private static final String ADULT_ID = "110101198001011234";
    /**
     * Eighteen characters: a six-digit prefix, a birth year ten years before the current year,
     * then 01011234, so the holder is under age whenever the test runs.
     */
    private static final String MINOR_ID = "110101" + (Calendar.getInstance().get(Calendar.YEAR) - 10) + "01011234";
    /**
     * 336 characters of 0, one per half hour of a week (7 × 48). new char[336] holds NUL
     * characters, which replace turns into 0. It serves as a schedule in which no slot is set.
     */
    private static final String NONE = new String(new char[336]).replace('\0', '0');

    private Activity game;
    private TimeZone timeZone;

    @Before
    public void startGame() {
        // Saved first so that restoreTimeZone can undo the schedule test's change. The init and
        // the game activity below are shared by every test.
        timeZone = TimeZone.getDefault();
        YHUnity.init(app, APP_ID, APP_KEY, true);
        game = game();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private YHLoginResponse login() {
        return LoginTest.quick(game).response;
    }

    /** The next activity the SDK starts, once it has started one. */
    private Intent nextStarted(Class<?> type) {
        // A one-element array lets the lambda store the intent it polled. Each
        // getNextStartedActivity call takes an intent off the queue, so successive calls see
        // successive starts.
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails if the next start is another activity, so tests must consume starts in the order
        // they happen, as formShowsTheServerError does by first taking the form the login opened.
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private static RealNameActivity form(Intent intent) {
        // Built with the intent the SDK used, so the form gets the same extras.
        return Robolectric.buildActivity(RealNameActivity.class, intent).setup().get();
    }

    private static String tip(RealNameActivity form) {
        return ((TextView) form.findViewById(R.id.textView_real_tips)).getText().toString();
    }

    /**
     * Fills in the name and the ID and presses OK, as a player would.
     */
    private void submit(RealNameActivity form, String name, String id) {
        ((EditText) form.findViewById(R.id.editText_real_name)).setText(name);
        ((EditText) form.findViewById(R.id.editText_real_id)).setText(id);
        ((Button) form.findViewById(R.id.button_real_ok)).performClick();
    }

    @Test
    public void unverifiedMinorSeesTheReminderOnceThenForceExits() {
        // The config is open and forced with heartbeat 60, and the two allowAll() schedules are
        // accepted at any time (see the isAllowPlay test).
        server.setRealNameConfig(true, true, 60, StubServer.allowAll(), StubServer.allowAll());
        login();
        RealNameActivity form = form(nextStarted(RealNameActivity.class));
        assertEquals(app.getString(R.string.real_name_tip), tip(form));
        // The fetched config is saved as realNameResponse, with force set, and a heartbeat timer
        // runs after the forced reminder.
        assertTrue(app.getSharedPreferences("userInfo", 0).getString("realNameResponse", "").contains("\"force\":true"));
        assertTrue(ReflectionHelpers.getField(YHRealNameManager.getInstance(), "heartTimer") != null);

        ((Button) form.findViewById(R.id.button_cancel)).performClick();
        // Cancelling a forced reminder sends the player to the exit dialog.
        nextStarted(YHRealNameExitDialog.class);
    }

    @Test
    public void withoutForceThePlayTimeDecidesAfterTheReminder() {
        server.setRealNameConfig(true, false, 60, StubServer.allowAll(), StubServer.allowAll());
        login();
        RealNameActivity form = form(nextStarted(RealNameActivity.class));
        // Without force, leaving the reminder triggers a second config fetch. The wait ends once
        // that fetch has finished (loading false), and nothing else has been started by then.
        form.onBackPressed();
        await(() -> server.received(CONFIG).size() >= 2
                && !ReflectionHelpers.<Boolean>getField(YHRealNameManager.getInstance(), "loading"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same config, except that the fifth schedule now has no slot set, so the next check
        // on resume sends the player to the exit dialog.
        server.setRealNameConfig(true, false, 60, StubServer.allowAll(), NONE);
        YHRealNameManager.getInstance().onResume();
        nextStarted(YHRealNameExitDialog.class);
    }

    @Test
    public void formVerifiesAMinorWhoIsThenHeldToNotAdult() {
        // This time the fourth schedule has no slot set.
        server.setRealNameConfig(true, false, 60, NONE, StubServer.allowAll());
        String token = login().getToken();
        RealNameActivity form = form(nextStarted(RealNameActivity.class));

        // A four-digit ID fails the local format check with a toast.
        submit(form, "张三", "1234");
        assertEquals("格式错误，请重新填写", ShadowToast.getTextOfLatestToast());
        submit(form, "张", MINOR_ID);
        // A one-character name is rejected too, before any request is made: nothing has reached
        // the verify path.
        assertTrue(server.received(VERIFY).isEmpty());

        // Valid input for a minor: the form shows a success toast and finishes, and the player is
        // taken to the exit dialog.
        submit(form, "张三", MINOR_ID);
        nextStarted(YHRealNameExitDialog.class);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // The session is updated in place: verified, not adult, the same token, and the saved copy
        // also says verified.
        YHLoginResponse session = YHLogin.getInstance().getLoginResponse();
        assertTrue(session.isVerified());
        assertFalse(session.isAdult());
        assertEquals(token, session.getToken());
        assertTrue(app.getSharedPreferences("userInfo", 0).getString("loginResponse", "").contains("\"verified\":true"));
    }

    @Test
    public void formShowsTheServerErrorAndStaysOpen() {
        login();
        // Consumes the form the login opened, so the next one taken is the form launched below.
        nextStarted(RealNameActivity.class);
        YHInstance.getInstance().launchRealNameVerify(game);
        RealNameActivity form = form(nextStarted(RealNameActivity.class));
        // Seventeen digits pass the local check, so the request goes out. The server's message
        // comes back in a toast prefixed with error: and the form stays open.
        submit(form, "张三", "11010119800101123");
        await(() -> !server.received(VERIFY).isEmpty());
        await(() -> ("error: 身份信息无效").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void adultGetsNoCheckAndNoTimer() {
        login();
        nextStarted(RealNameActivity.class);
        LoginTest.Answer verified = new LoginTest.Answer();
        // Verifies with the adult ID through the API instead of the form, and the callback's
        // response marks the player as adult.
        YHInstance.getInstance().realNameVerify("张三", ADULT_ID, verified);
        await(verified::done);
        assertTrue(verified.response.isAdult());
        // The number of config fetches so far, compared after the next login.
        int fetched = server.received(CONFIG).size();

        // Ends the running check and stops its timer, then drops the manager singleton so the next
        // login starts from a new one.
        YHRealNameManager.getInstance().onRealOver(game);
        cancelTimer(YHRealNameManager.getInstance());
        ReflectionHelpers.setStaticField(YHRealNameManager.class, "instance", null);
        login();
        // Runs the posted main-thread work. The adult's login then fetches no config, starts no
        // timer and opens no form.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fetched, server.received(CONFIG).size());
        assertNull(ReflectionHelpers.getField(YHRealNameManager.getInstance(), "heartTimer"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The config the adult gets ends that check, so a minor who logs in next is checked.
        server.setRealNameConfig(true, false, 45, StubServer.allowAll(), StubServer.allowAll());
        // Resume fetches the new config and saves it, and the wait ends once heart 45 is stored.
        YHRealNameManager.getInstance().onResume();
        await(() -> app.getSharedPreferences("userInfo", 0).getString("realNameResponse", "").contains("\"heart\":45"));
        // A new random account has no verification, so its login brings the form up.
        YHInstance.getInstance().randomAccount();
        login();
        nextStarted(RealNameActivity.class);
    }

    @Test
    public void realNameVerifyNeedsValuesAndALogin() {
        LoginTest.Answer missing = new LoginTest.Answer();
        YHInstance.getInstance().realNameVerify(null, ADULT_ID, missing);
        // The null name is refused before the login is looked at. With both values but no session,
        // the call gives user not login.
        assertEquals("name or code is null", missing.error.getMessage());
        LoginTest.Answer notLogin = new LoginTest.Answer();
        YHInstance.getInstance().realNameVerify("张三", ADULT_ID, notLogin);
        assertEquals("user not login", notLogin.error.getMessage());
    }

    @Test
    public void launchShowsTheForcedTipOrTheGivenMessage() {
        // The forced launch shows the real_name_verify tip, whereas show with a message puts that
        // message in the tip instead.
        YHInstance.getInstance().launchRealNameVerify(game, true);
        assertEquals(app.getString(R.string.real_name_verify), tip(form(nextStarted(RealNameActivity.class))));
        RealNameActivity.show(game, "请实名");
        assertEquals("请实名", tip(form(nextStarted(RealNameActivity.class))));
    }

    @Test
    public void exitDialogShowsTheTextAndOffersTheForcedForm() {
        YHRealNameExitDialog.exitDialog(game, false);
        // The dialog activity is built from the started intent, and the AlertDialog it shows is
        // then read from the shadow.
        Robolectric.buildActivity(YHRealNameExitDialog.class, nextStarted(YHRealNameExitDialog.class)).setup();
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.real_name_exit), shadowOf(plain).getMessage().toString());
        // Unforced: the text is real_name_exit and the negative button is not shown.
        assertFalse(plain.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        // Forced with a message: the message replaces the text, and the negative button opens the
        // form with the forced tip.
        YHRealNameExitDialog.exitDialog(game, true, "请先实名");
        Robolectric.buildActivity(YHRealNameExitDialog.class, nextStarted(YHRealNameExitDialog.class)).setup();
        AlertDialog withForm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请先实名", shadowOf(withForm).getMessage().toString());
        Button goVerify = withForm.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("前去实名", goVerify.getText().toString());
        goVerify.performClick();
        assertEquals(app.getString(R.string.real_name_verify), tip(form(nextStarted(RealNameActivity.class))));
    }

    @Test
    public void heartbeatShowsTheFormOnceThenForceExits() {
        server.setRealNameConfig(true, true, 60, StubServer.allowAll(), StubServer.allowAll());
        login();
        nextStarted(RealNameActivity.class);
        // Each step consumes the start it causes: first the login's reminder, then the form again
        // from doPostRealVerify, then the exit dialog on resume.
        YHRealName.getInstance().doPostRealVerify(game);
        nextStarted(RealNameActivity.class);
        YHRealName.getInstance().onResume(game);
        nextStarted(YHRealNameExitDialog.class);
    }

    @Test
    public void unityRealNameVerifyRetriesTheLoginAfterAFailure() throws Exception {
        // With the YHLogin singleton cleared there is no initialized login, so the call from a
        // background thread fails at first and no session exists after the main looper idles.
        ReflectionHelpers.setStaticField(YHLogin.class, "yhLogin", null);
        Thread caller = new Thread(() -> YHUnity.realNameVerify(game));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(YHLogin.getInstance().getLoginResponse());

        // After init, advancing the main looper's clock by 30 seconds runs the retry, which then
        // logs in.
        YHLogin.getInstance().init(APP_ID, APP_KEY, app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> YHLogin.getInstance().getLoginResponse() != null);
    }

    @Test
    public void unityRealNameVerifyStopsRetryingOnceTheGameIsFinished() {
        ReflectionHelpers.setStaticField(YHLogin.class, "yhLogin", null);
        YHUnity.realNameVerify(game);
        shadowOf(Looper.getMainLooper()).idle();
        // The game is finished and the singleton cleared again. Thirty seconds later the fresh
        // YHLogin still has no activity, so no retry reached it with the finished game.
        game.finish();
        ReflectionHelpers.setStaticField(YHLogin.class, "yhLogin", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(ReflectionHelpers.getField(YHLogin.getInstance(), "activity"));
    }

    @Test
    public void savedOrDefaultConfigWhenTheFetchFails() {
        // Before any fetch the local config is the default: open, not forced, heartbeat 30.
        YHRealConfigResponse defaults = YHRealName.getInstance().getLocalRealConfig(game);
        assertTrue(defaults.isOpen());
        assertFalse(defaults.isForce());
        assertEquals(30, defaults.getHeart());

        server.setRealNameConfig(true, true, 45, StubServer.allowAll(), StubServer.allowAll());
        login();
        nextStarted(RealNameActivity.class);
        // After the login, the fetched heartbeat of 45 is what is read back.
        assertEquals(45, YHRealName.getInstance().getLocalRealConfig(game).getHeart());

        // The back end is gone: the saved config (forced) still applies after the reminder.
        System.setProperty("yh.server", "http://127.0.0.1:1/");
        YHRealNameManager.getInstance().onRealOver(game);
        nextStarted(YHRealNameExitDialog.class);
    }

    @Test
    public void isAllowPlayReadsTheDaysHalfHourSlotAtUtcPlus8() {
        // The default zone is set to UTC+8 here and restored by restoreTimeZone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        YHRealName realName = YHRealName.getInstance();
        assertFalse(realName.isAllowPlay(StubServer.allowAll().substring(2)));
        assertTrue(realName.isAllowPlay(StubServer.allowAll()));

        int index;
        char[] now;
        char[] otherDay;
        // Builds the schedules and repeats if the half hour changed meanwhile, so index is the
        // slot that was current while the strings were made.
        do {
            index = slot();
            now = NONE.toCharArray();
            now[index] = '1';
            otherDay = NONE.toCharArray();
            // The same half hour a day later, wrapping from Saturday to Sunday: index 300
            // (Saturday, slot 12) gives 348 % 336 = 12.
            otherDay[(index + 48) % 336] = '1';
        } while (index != slot());
        assertTrue(realName.isAllowPlay(new String(now)));
        assertFalse(realName.isAllowPlay(new String(otherDay)));
        char[] otherSlot = NONE.toCharArray();
        // A neighbouring slot on the same day: the previous one, or the next one when index is the
        // day's first slot. Index 48 gives 49, and index 50 gives 49.
        otherSlot[index % 48 == 0 ? index + 1 : index - 1] = '1';
        assertFalse(realName.isAllowPlay(new String(otherSlot)));
    }

    /** This half hour's place in a week from Sunday, at UTC+8. */
    private static int slot() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so slots run from 0 to 335. For
        // example, Tuesday at 13:45 gives 2 × 48 + 26 + 1 = 123.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        return (now.get(Calendar.DAY_OF_WEEK) - 1) * 48 + now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30;
    }
}
