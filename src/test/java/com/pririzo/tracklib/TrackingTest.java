/*
 * Tests the tracking SDK end to end against an in-process server that records each request body
 * under its host and path. Each test starts the SDK through the Unity bridge or through
 * YHInstance, then polls what the server received and checks fields of the JSON event bodies.
 * Results show up only after some delay, so the tests poll with await instead of reading the
 * server's lists right away. Two tests clear the static field behind YHInstance.getInstance() to
 * imitate a restart. One test edits the package's meta-data through Robolectric.
 */
package com.pririzo.tracklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.pririzo.SdkTestCase;
import com.pririzo.tracklib.unity.YHUnity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingTest extends SdkTestCase {
    /**
     * These are keys of server.received: the host followed by the request path, as the server
     * records them. SANDBOX and PRODUCTION differ only in their host, and OLD is a third host that
     * the Unity init also reports to.
     */
    private static final String SANDBOX = "pub-test.track.example/api/sdk/v1/event";
    private static final String PRODUCTION = "app.track.example/api/sdk/v1/event";
    private static final String OLD = "pubapi.track.example/api/sdk/v1/event";

    /**
     * Polls until at least count bodies have reached this host and path, then returns them; the
     * list may hold more than count, and callers index from the oldest.
     */
    private List<JsonObject> awaitEvents(String host, int count) {
        await(() -> server.received(host).size() >= count);
        return server.received(host);
    }

    /** The event of that name once the tracker has it (requests may arrive in any order). */
    private JsonObject awaitEvent(String host, String name) {
        // A one-element array lets the lambda store what it finds, since a local captured by a
        // lambda must be effectively final.
        JsonObject[] found = new JsonObject[1];
        await(() -> {
            for (JsonObject event : server.received(host)) {
                // The loop does not stop at the first match, so when two events share a name the
                // last one received is returned.
                if (name.equals(event.get("event_name").getAsString())) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void unityInitSendsAppOpenToSandboxAndTheOldReport() {
        // With true as the last argument, the app_open is expected on the sandbox host with
        // environment "sandbox" and an event_count of 1.
        YHUnity.init(app, APP_ID, APP_KEY, true);

        JsonObject open = awaitEvents(SANDBOX, 1).get(0);
        assertEquals("app_open", open.get("event_name").getAsString());
        assertEquals(APP_ID, open.get("app_id").getAsString());
        assertEquals("sandbox", open.get("environment").getAsString());
        assertEquals(app.getPackageName(), open.get("package_name").getAsString());
        assertEquals(1, open.get("event_count").getAsInt());

        // The old report has its own body layout: its user_id must equal ActivityHandler's id, and
        // it must not carry account_id.
        JsonObject old = awaitEvents(OLD, 1).get(0);
        assertEquals("app_open", old.get("event_name").getAsString());
        assertEquals(app.getPackageName(), old.get("package_name").getAsString());
        assertEquals("android", old.get("platform").getAsString());
        assertEquals("1.0.3", old.get("sdk_version").getAsString());
        assertEquals(ActivityHandler.getUserId(app), old.get("user_id").getAsString());
        assertFalse(old.has("account_id"));
    }

    @Test
    public void productionGoesToTheProductionHostAndASecondOnCreateIsRefused() {
        // The second onCreate names sandbox but must have no effect; all later traffic has to stay
        // on the production host.
        YHInstance.getInstance().onCreate(new YHConfig(app, APP_ID, APP_KEY, "production"));
        YHInstance.getInstance().onCreate(new YHConfig(app, APP_ID, APP_KEY, "sandbox"));
        YHInstance.getInstance().trackEvent(new YHEvent("level_up"));

        // An event_count of 2 makes level_up the second event after app_open, which is why
        // production must hold exactly two bodies and sandbox none.
        assertEquals(2, awaitEvent(PRODUCTION, "level_up").get("event_count").getAsInt());
        assertEquals(2, awaitEvents(PRODUCTION, 2).size());
        assertTrue(server.received(SANDBOX).isEmpty());
    }

    @Test
    public void customEventCarriesItsFieldsAndTheTrackerUserIdIsKept() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        // The ssid arrives only with the tracker's answer to app_open, so the test waits for it
        // before reading it.
        await(() -> YHInstance.getInstance().getSSid() != null);
        String ssid = YHInstance.getInstance().getSSid();

        YHEvent event = new YHEvent("purchase");
        event.setRevenue(6.0, "CNY");
        event.setOrderId("o-1");
        event.setCallbackId("c-1");
        event.addCallbackParameter("level", "3");
        event.addPartnerParameter("partner", "p");
        YHInstance.getInstance().trackEvent(event);

        JsonObject sent = awaitEvent(SANDBOX, "purchase");
        assertEquals(6.0, sent.get("revenue").getAsDouble(), 0);
        assertEquals("CNY", sent.get("currency").getAsString());
        assertEquals("o-1", sent.get("order_id").getAsString());
        assertEquals("c-1", sent.get("callback_id").getAsString());
        assertEquals("3", sent.getAsJsonObject("callback_params").get("level").getAsString());
        assertEquals("p", sent.getAsJsonObject("partner_params").get("partner").getAsString());
        // The purchase carries the id taken from the tracker's earlier answer, and the same id
        // must already be saved in preferences.
        assertEquals(ssid, sent.get("user_id").getAsString());
        assertEquals(ssid, app.getSharedPreferences("userInfo", 0).getString("trackUserId", null));

        // The app starts again: a new handler reads the saved id.
        ReflectionHelpers.setStaticField(YHInstance.class, "instance", null);
        // After the static field is cleared, getInstance builds a fresh object, which must report
        // the same ssid without waiting for any new answer.
        YHUnity.init(app, APP_ID, APP_KEY, true);
        assertEquals(ssid, YHInstance.getInstance().getSSid());
    }

    @Test
    public void unityEventTakesJsonKeysAndStillSendsOnBadJson() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        // There are three cases: valid JSON whose keys become callback parameters (the boolean
        // stays a boolean), malformed JSON, and null. The last two must still be sent, only
        // without callback_params.
        YHUnity.trackEvent("stage", "{\"stage\":\"5\",\"hard\":true}");
        YHUnity.trackEvent("broken", "{not json");
        YHUnity.trackEvent("plain", null);

        JsonObject params = awaitEvent(SANDBOX, "stage").getAsJsonObject("callback_params");
        assertEquals("5", params.get("stage").getAsString());
        assertTrue(params.get("hard").getAsBoolean());
        assertFalse(awaitEvent(SANDBOX, "broken").has("callback_params"));
        assertFalse(awaitEvent(SANDBOX, "plain").has("callback_params"));
    }

    @Test
    public void adEventsSendTheirNameEntriesAndType() {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        Map<String, String> map = new HashMap<>();
        map.put("placement", "home");
        // The map's own "type" entry is expected to be replaced by the ad type passed as the first
        // argument.
        map.put("type", "ignored");
        YHInstance sdk = YHInstance.getInstance();
        sdk.onReward("video", map);
        sdk.onInter("inter", map);
        sdk.onBanner("banner", map);
        sdk.onSplash("splash", map);
        sdk.onNative("native", map);

        // names[i] pairs with types[i]. Each ad method sends an event named after the method, with
        // its first argument as callback_params.type and the map's other entries kept.
        String[] names = {"on_reward", "on_inter", "on_banner", "on_splash", "on_native"};
        String[] types = {"video", "inter", "banner", "splash", "native"};
        for (int i = 0; i < names.length; i++) {
            JsonObject event = awaitEvent(SANDBOX, names[i]);
            assertEquals("home", event.getAsJsonObject("callback_params").get("placement").getAsString());
            assertEquals(types[i], event.getAsJsonObject("callback_params").get("type").getAsString());
        }
    }

    @Test
    public void channelFallsBackToTheChannelTagThenEmpty() throws Exception {
        // With no meta-data on the package, the channel is the empty string and the tag object has
        // no keys.
        assertEquals("", YHUnity.getChannel(app));
        assertEquals(0, YHInstance.getInstance().getAppTag(app).length());

        // The instance is reset so that the next getInstance call starts fresh after the meta-data
        // below is set.
        ReflectionHelpers.setStaticField(YHInstance.class, "instance", null);
        // Robolectric's shadow package manager returns the mutable PackageInfo, so the Bundle set
        // here is what later meta-data reads see.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("channel", "taptap");
        info.applicationInfo.metaData.putString("tag", "t1");

        assertEquals("taptap", YHInstance.getInstance().getChannel(app));
        assertEquals("t1", YHInstance.getInstance().getAppTag(app).getString("tag"));
    }

    @Test
    public void trackerUserIdKeptOnNullAnswerAndReplacedByADifferentOne() {
        // From here on, the server answers every tracker event with this user id, starting with
        // app_open.
        server.answerUserId("first");
        YHUnity.init(app, APP_ID, APP_KEY, true);
        await(() -> "first".equals(YHInstance.getInstance().getSSid()));

        // A null userId answer must not clear the stored id: event b, tracked after a's answer,
        // still has to carry "first".
        server.answerUserId(null);
        YHUnity.trackEvent("a", null);
        awaitEvent(SANDBOX, "a");
        // Drains the main looper's queue, so any work posted there after a's answer finishes
        // before b is tracked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        YHUnity.trackEvent("b", null);
        assertEquals("first", awaitEvent(SANDBOX, "b").get("user_id").getAsString());

        // A different non-null answer must replace both the in-memory ssid and the value saved
        // under trackUserId.
        server.answerUserId("second");
        YHUnity.trackEvent("c", null);
        await(() -> "second".equals(YHInstance.getInstance().getSSid()));
        assertEquals("second", app.getSharedPreferences("userInfo", 0).getString("trackUserId", null));
    }

    @Test
    public void eventRulesDropBadRevenueAndParameters() {
        YHEvent event = new YHEvent("e");
        // Worked through: -1 CNY is refused, 2 with a null currency is refused, and 2 with ""
        // leaves the currency null. Once 2 USD is accepted, a later -3 CNY leaves 2.0 USD in
        // place.
        event.setRevenue(-1, "CNY");
        assertNull(event.revenue);
        event.setRevenue(2, null);
        assertNull(event.revenue);
        event.setRevenue(2, "");
        assertNull(event.currency);
        event.setRevenue(2, "USD");
        event.setRevenue(-3, "CNY");
        assertEquals(2.0, event.revenue, 0);
        assertEquals("USD", event.currency);

        // A null value, an empty key and an empty value are each dropped, and the parameter maps
        // are never created, so they stay null.
        event.addCallbackParameter("k", (String) null);
        event.addCallbackParameter("", "v");
        event.addPartnerParameter("k", "");
        assertNull(event.callbackParameters);
        assertNull(event.partnerParameters);

        // A null or empty name makes an event invalid, while "e" stays valid even though the
        // setters above were refused.
        assertFalse(new YHEvent(null).isValid());
        assertFalse(new YHEvent("").isValid());
        assertTrue(event.isValid());
    }
}
