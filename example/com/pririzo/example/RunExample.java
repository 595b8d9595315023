package com.pririzo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririzo.paylib.PaymentManager;
import com.pririzo.stubs.StubServer;
import com.pririzo.tracklib.YHInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the example game under Robolectric against the stand-in back ends from stubs/ and prints
 * what came back. Not a test: `mvn -Pexample test` runs only this.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void playTheGame() throws Exception {
        StubServer server = new StubServer(GameActivity.APP_ID, GameActivity.APP_KEY);
        server.putProduct("xd_alipay", "gem60", "60 宝石", "6");
        System.setProperty("yh.server", server.start());
        try {
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            List<?> pays = ReflectionHelpers.getField(PaymentManager.getInstance(), "pays");
            waitFor(() -> !pays.isEmpty() && YHInstance.getInstance().getSSid() != null);

            game.login();
            waitFor(() -> game.accountId != null);
            game.levelUp(2);
            game.buy("gem60", "example-order-1");
            waitFor(() -> game.payAnswer != null);

            System.out.println("account id:         " + game.accountId);
            System.out.println("tracker's user id:  " + YHInstance.getInstance().getSSid());
            System.out.println("pay answer:         " + game.payAnswer);
        } finally {
            server.stop();
        }
    }

    /** HTTP answers are posted to the main looper: run it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
