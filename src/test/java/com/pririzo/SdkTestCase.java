/*
 * Base for Robolectric tests of the SDK. Before each test it starts a StubServer, publishes its
 * address as the yh.server system property, and clears the static singletons and flags the SDK
 * keeps. After each test it cancels the heart timers, clears the property and stops the server.
 * await pumps the main looper until a condition holds.
 */
package com.pririzo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.pririzo.loginlib.YHLogin;
import com.pririzo.loginlib.YHRealName;
import com.pririzo.loginlib.YHRealNameManager;
import com.pririzo.loginlib.activity.LoginActivity;
import com.pririzo.paylib.PaymentManager;
import com.pririzo.paylib.view.PayDialog;
import com.pririzo.stubs.StubServer;
import com.pririzo.tracklib.YHInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in back ends, points the SDK at them, and gives each test fresh singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final String APP_ID = "game1";
    protected static final String APP_KEY = "secret1";

    protected StubServer server;
    protected Application app;

    @Before
    public void startBackEnds() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(APP_ID, APP_KEY);
        System.setProperty("yh.server", server.start());
        // Statics outlive a test in the same JVM, so each is reset here and no state leaks from
        // one test into the next.
        ReflectionHelpers.setStaticField(YHInstance.class, "instance", null);
        ReflectionHelpers.setStaticField(YHLogin.class, "yhLogin", null);
        ReflectionHelpers.setStaticField(YHRealNameManager.class, "instance", null);
        ReflectionHelpers.setStaticField(YHRealName.class, "yhRealName", null);
        ReflectionHelpers.setStaticField(LoginActivity.class, "isRun", false);
        ReflectionHelpers.setStaticField(LoginActivity.class, "webCallback", null);
        ReflectionHelpers.setStaticField(LoginActivity.class, "current", null);
        ReflectionHelpers.setStaticField(PayDialog.class, "dialog", null);
        // Only the list is replaced, so the same PaymentManager starts each test with no pays.
        ReflectionHelpers.setField(PaymentManager.getInstance(), "pays", new ArrayList<>());
    }

    @After
    public void stopBackEnds() {
        // The heart timers are cancelled before the server stops, so no timer task runs on into
        // the next test.
        cancelTimer(YHRealNameManager.getInstance());
        cancelTimer(YHRealName.getInstance());
        System.clearProperty("yh.server");
        server.stop();
    }

    protected static void cancelTimer(Object owner) {
        Timer timer = ReflectionHelpers.getField(owner, "heartTimer");
        if (timer != null) {
            timer.cancel();
        }
    }

    /** A game's activity. */
    protected static Activity game() {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (HTTP answers are posted there). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled before each check, so work that is already posted can satisfy the
        // condition at once; after 10 seconds the test fails.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so await needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
