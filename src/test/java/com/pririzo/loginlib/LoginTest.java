/*
 * Runs the login flows end to end under Robolectric against the server from SdkTestCase. The flows
 * are guest quick login, token reuse after a simulated restart, random accounts, SMS login and
 * phone binding in the bridged web page, and cancelling or doubling a login. Each flow starts from
 * YHInstance and hands its callback to an Answer, and the test polls with await until that
 * callback has fired. Page flows use openPage to bring up the LoginActivity the game started, and
 * pageCall to drive the page's JavaScript bridge and read the script the SDK evaluates in reply.
 * Requests are checked by path through server.received.
 */
package com.pririzo.loginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.gson.Gson;
import com.pririzo.SdkTestCase;
import com.pririzo.jsbridge.BridgeWebView;
import com.pririzo.loginlib.activity.LoginActivity;
import com.pririzo.loginlib.callback.YHLoginCallback;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.tracklib.R;
import com.pririzo.tracklib.YHInstance;
import com.pririzo.tracklib.unity.YHUnity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

public class LoginTest extends SdkTestCase {
    private static final String LOGIN = "pub-test.login-service.example/api/game/v1/";
    private static final String PHONE = "12345678901";

    /** Keeps what a login callback got. */
    static class Answer implements YHLoginCallback {
        YHLoginResponse response;
        Exception error;

        @Override
        public void onSuccess(YHLoginResponse response) {
            this.response = response;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        /**
         * This is the poll condition given to await, and it becomes true after either callback,
         * whichever comes first.
         */
        boolean done() {
            return response != null || error != null;
        }
    }

    /**
     * Starts a quick login and blocks in await until the callback fires, so the returned Answer
     * holds either a response or an error. It is static so RealNameTest can log in through it too.
     */
    static Answer quick(Activity game) {
        Answer answer = new Answer();
        YHInstance.getInstance().quick(game, answer);
        await(answer::done);
        return answer;
    }

    /**
     * Clears the YHInstance and YHLogin singletons by reflection, so the next getInstance builds
     * fresh objects as after an app restart, while the SharedPreferences written before stay in
     * place. YHUnity.init has to run again afterwards.
     */
    private static void restart() {
        ReflectionHelpers.setStaticField(YHInstance.class, "instance", null);
        ReflectionHelpers.setStaticField(YHLogin.class, "yhLogin", null);
    }

    /**
     * Takes, and so consumes, the intent the game activity started next, checks that it targets
     * LoginActivity, and brings that activity up through setup (created, started, resumed). If
     * nothing was started the intent is null and the call throws.
     */
    private LoginActivity openPage(Activity game) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Calls a bridge handler as the page does, and returns the JavaScript that answered it. */
    private static String pageCall(LoginActivity page, String handler, String data) {
        BridgeWebView web = page.findViewById(R.id.login_web);
        ShadowWebView shadow = shadowOf(web);
        // A snapshot of the last script, so the wait below ends only on a newer, different one.
        String before = shadow.getLastEvaluatedJavascript();
        // The bridge object registered under the name YHBridge.
        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface) shadow.getJavascriptInterface("YHBridge");
        // Every call uses callback id cb1, and the reply script carries that id back.
        bridge.send(handler, data, "cb1");
        await(() -> shadow.getLastEvaluatedJavascript() != null && !shadow.getLastEvaluatedJavascript().equals(before));
        return shadow.getLastEvaluatedJavascript();
    }

    /**
     * Reads a whole asset as one string. The \A delimiter matches only at the start of input, so
     * next() returns the entire stream decoded as UTF-8.
     */
    private String asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void quickCreatesAGuestAccountThenValidatesItsTokenAfterARestart() {
        // Before YHUnity.init the call fails at once: the error is read right after quick returns,
        // with no await.
        Answer before = new Answer();
        YHInstance.getInstance().quick(game(), before);
        assertEquals("not call int function", before.error.getMessage());

        YHUnity.init(app, APP_ID, APP_KEY, true);
        Answer first = quick(game());
        assertNotNull(first.response.getToken());
        assertEquals(first.response.getUserId(), YHLogin.getInstance().getAccountId());
        // The login response is also saved as JSON under loginResponse in the userInfo
        // preferences, and decoding it with Gson must give the same token.
        YHLoginResponse saved = new Gson().fromJson(app.getSharedPreferences("userInfo", 0)
                .getString("loginResponse", null), YHLoginResponse.class);
        assertEquals(first.response.getToken(), saved.getToken());
        assertEquals("Android", server.received(LOGIN + "account/create").get(0).get("os").getAsString());

        // After the restart the saved token is validated instead of a new account being made. That
        // gives one validate call and still one create call, and the user id stays the same.
        restart();
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Answer second = quick(game());
        assertEquals(first.response.getUserId(), second.response.getUserId());
        assertEquals(1, server.received(LOGIN + "token/validate").size());
        assertEquals(1, server.received(LOGIN + "account/create").size());
    }

    @Test
    public void refusedTokenFallsBackToAccountCreate() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        String userId = quick(game()).response.getUserId();

        // Replaces only the in-memory token, and the next quick sends it to token/validate.
        YHLogin.getInstance().getLoginResponse().setToken("stale");
        Answer again = quick(game());
        // The first quick found no session and only created (create 1). The second validated once,
        // was refused and created again (validate 1, create 2), keeping the user id but with a
        // fresh token.
        assertEquals(1, server.received(LOGIN + "token/validate").size());
        assertEquals(2, server.received(LOGIN + "account/create").size());
        assertEquals(userId, again.response.getUserId());
        assertNotEquals("stale", again.response.getToken());
    }

    @Test
    public void randomAccountModeMakesANewAccountEachTime() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        // From here every quick creates a new account and never validates a saved token, so two
        // logins give two user ids.
        YHInstance.getInstance().randomAccount();
        String first = quick(game()).response.getUserId();
        String second = quick(game()).response.getUserId();
        assertNotEquals(first, second);
        assertTrue(server.received(LOGIN + "token/validate").isEmpty());
    }

    @Test
    public void smsLoginPageLogsInWithTheCodeFromTheServer() throws Exception {
        // Guards that the packaged page really calls the smsLogin handler driven below.
        assertTrue(asset("h5_login/index.html").contains("'smsLogin'"));
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Activity game = game();
        Answer answer = new Answer();
        YHInstance.getInstance().login(game, answer);
        LoginActivity page = openPage(game);
        BridgeWebView web = page.findViewById(R.id.login_web);
        assertEquals("file:///android_asset/h5_login/index.html", shadowOf(web).getLastLoadedUrl());

        // The reply JSON sits inside a JavaScript string, so its quotes come escaped, and the
        // check looks for \"code\":0 inside the script.
        assertTrue(pageCall(page, "sendSms", "{\"phoneNumber\":\"" + PHONE + "\"}").contains("\\\"code\\\":0"));
        // A wrong code is answered on the page with an error text and leaves the login callback
        // untouched.
        String wrong = pageCall(page, "smsLogin", "{\"phoneNumber\":\"" + PHONE + "\",\"code\":\"x\"}");
        assertTrue(wrong, wrong.contains("验证码错误"));
        assertFalse(answer.done());

        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface) shadowOf(web).getJavascriptInterface("YHBridge");
        // The right code, read back from the server for this phone, goes straight through the
        // bridge with its own callback id. Success is then seen on the login callback and on the
        // page finishing, not on a script.
        bridge.send("smsLogin", "{\"phoneNumber\":\"" + PHONE + "\",\"code\":\"" + server.smsCode(PHONE) + "\"}", "cb2");
        await(answer::done);
        // The phone comes back in full here, whereas bindPhone returns it masked.
        assertEquals(PHONE, answer.response.getPhone());
        assertEquals(answer.response.getUserId(), YHLogin.getInstance().getAccountId());
        await(page::isFinishing);
    }

    @Test
    public void pageCallsAnswerServerErrorWhenTheServerIsGoneOrDropsTheAnswer() throws Exception {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Activity game = game();
        YHInstance.getInstance().login(game, new Answer());
        LoginActivity page = openPage(game);
        // Nothing listens on port 1.
        System.setProperty("yh.server", "http://127.0.0.1:1/");
        // With the server unreachable, the bridge still answers, with code -1 and msg server
        // error.
        String answer = pageCall(page, "sendSms", "{\"phoneNumber\":\"" + PHONE + "\"}");
        assertTrue(answer, answer.contains("{\\\"code\\\":-1,\\\"msg\\\":\\\"server error\\\"}"));

        // A server that drops the connection halfway through the answer's body.
        ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Accepts one connection only, and closing the socket at the end of the try block cuts
            // the body short.
            try (Socket socket = dropping.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                int length = 0;
                // Reads request headers up to the blank line that ends them, keeping
                // Content-Length. The prefix content-length: has 15 characters, so
                // "Content-Length: 23" gives substring(15) = " 23", which trims to 23.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // Drains the request body in one read before any reply is written.
                in.read(new char[length]);
                // Promises 100 bytes of body but sends only the 7 characters {"code", after which
                // the socket closes.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"code\"".getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // Like the change above, this reaches requests made after init.
        System.setProperty("yh.server", "http://127.0.0.1:" + dropping.getLocalPort() + "/");
        ShadowWebView web = shadowOf((BridgeWebView) page.findViewById(R.id.login_web));
        ((BridgeWebView.JsInterface) web.getJavascriptInterface("YHBridge"))
                .send("sendSms", "{\"phoneNumber\":\"" + PHONE + "\"}", "cb2");
        // The callback id cb2 tells this reply apart from the earlier one, which carried cb1.
        await(() -> web.getLastEvaluatedJavascript().startsWith("window.YHBridgeCallback(\"cb2\""));
        assertTrue(web.getLastEvaluatedJavascript().contains("server error"));
        dropping.close();
    }

    @Test
    public void secondLoginIsRunningAndCloseButtonCancels() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Activity game = game();
        Answer answer = new Answer();
        YHInstance.getInstance().login(game, answer);
        LoginActivity page = openPage(game);
        Answer second = new Answer();
        // While the first login page is open, a second login is refused synchronously with is
        // running.
        YHInstance.getInstance().login(game, second);
        assertEquals("is running", second.error.getMessage());

        ((Button) page.findViewById(R.id.close_button)).performClick();
        // The close button and, below, the back key both cancel: the callback gets user cancel and
        // the page finishes.
        assertEquals("user cancel", answer.error.getMessage());
        assertTrue(page.isFinishing());

        Answer third = new Answer();
        YHInstance.getInstance().login(game, third);
        LoginActivity back = openPage(game);
        back.onBackPressed();
        assertEquals("user cancel", third.error.getMessage());
        assertTrue(back.isFinishing());
        // After the cancellations a login no longer counts as running, so a new login starts a
        // page again.
        YHInstance.getInstance().login(game, new Answer());
        openPage(game);
    }

    @Test
    public void bindPhoneBindsTheAccountAndMasksThePhone() throws Exception {
        // Guards that the bind page calls the bindPhone handler.
        assertTrue(asset("h5_login/bind_phone.html").contains("'bindPhone'"));
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Activity game = game();
        Answer notLogin = new Answer();
        // Refused before any login.
        YHInstance.getInstance().bindPhone(game, notLogin);
        assertEquals("not login", notLogin.error.getMessage());

        quick(game);
        Answer answer = new Answer();
        YHInstance.getInstance().bindPhone(game, answer);
        LoginActivity page = openPage(game);
        assertEquals("file:///android_asset/h5_login/bind_phone.html",
                shadowOf((BridgeWebView) page.findViewById(R.id.login_web)).getLastLoadedUrl());
        // Asks the server for a code, so that server.smsCode has one for this phone.
        pageCall(page, "sendSms", "{\"phoneNumber\":\"" + PHONE + "\"}");
        BridgeWebView.JsInterface bridge = (BridgeWebView.JsInterface) shadowOf(
                (BridgeWebView) page.findViewById(R.id.login_web)).getJavascriptInterface("YHBridge");
        bridge.send("bindPhone", "{\"phoneNumber\":\"" + PHONE + "\",\"code\":\"" + server.smsCode(PHONE) + "\"}", "cb2");
        await(answer::done);
        assertTrue(answer.response.isBind());
        // The phone comes back masked, keeping the first three and last four digits: 12345678901
        // becomes 123****8901. The saved session below holds the masked form too.
        assertEquals("123****8901", answer.response.getPhone());
        assertTrue(app.getSharedPreferences("userInfo", 0).getString("loginResponse", "").contains("123****8901"));

        Answer again = new Answer();
        // A second bind on an account that is already bound is refused with user is bind.
        YHInstance.getInstance().bindPhone(game, again);
        assertEquals("user is bind", again.error.getMessage());
    }
}
