/*
 * Robolectric tests that launch the app through AppHost.launch against a PushBackendStub and check
 * what AppEngageSDK sends and stores. The checks use the lines the stub records in its calls list
 * and the ids saved in the "AppEngagePrefs" SharedPreferences. Each test first clears the SDK's
 * static singleton and grants the notification permission, then starts a new stub and activity,
 * and @After tears both down. Backend replies arrive on other threads, but listener calls,
 * notifications and dialogs only happen when the main looper is idled. So await pumps that looper
 * while it polls a condition, and awaitCalls builds on it to wait for and parse the stub's
 * recorded POST bodies.
 */
package com.soltetec.ebagit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pushbackend.PushBackendStub;

@RunWith(RobolectricTestRunner.class)
public class AppEngageSDKTest {

    /**
     * The app is served two push messages and two popups, and m2 has no title. The tests expect
     * only m1 to become a notification, and only p1 to be shown and marked seen.
     */
    private static final String MESSAGES = "{\"messages\": ["
            + "{\"message_id\": \"m1\", \"title\": \"Sale\", \"body\": \"Shoes -20%\","
            + " \"click_url\": \"https://webshop.example/shoes\"},"
            + "{\"message_id\": \"m2\", \"body\": \"No title\"}],"
            + " \"popups\": [{\"message_id\": \"p1\", \"title\": \"Hello\", \"body\": \"Welcome back\"},"
            + "{\"message_id\": \"p2\", \"title\": \"Later\", \"body\": \"Not yet\"}]}";

    /**
     * The stub binds this port, and the tests depend on the app's backend calls reaching it there.
     */
    private final int port = URI.create(System.getProperty("ebagit.api.base.url")).getPort();
    /**
     * This is the preferences file the SDK keeps its ids in. The tests compare the stored app_id,
     * app_key, device_uuid and device_id with what the stub received.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("AppEngagePrefs", Context.MODE_PRIVATE);
    private PushBackendStub stub;
    private ActivityController<MainActivity> controller;

    @Before
    public void newProcess() throws Exception {
        // Robolectric keeps statics across tests; an app process starts without the SDK's singleton.
        Field instance = AppEngageSDK.class.getDeclaredField("instance");
        // The field is private, so reflection must open it before it can be written.
        instance.setAccessible(true);
        // The receiver is null because the field is static. Nulling it makes the next getInstance
        // build a fresh SDK, as in a new process.
        instance.set(null, null);
        // The permission is granted before any launch, so the app finds it already given when it
        // tries to post a notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        // Some tests set controller to null after destroying the activity themselves, so this
        // avoids destroying it twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The refused-registration test runs its own HttpServer and never sets stub, so nothing
        // needs stopping for it.
        if (stub != null) {
            stub.stop();
        }
    }

    private void launchAgainstStub() throws Exception {
        // The stub must be listening before launch, because the SDK starts calling the backend as
        // soon as the activity is set up.
        stub = new PushBackendStub(MESSAGES, port);
        controller = AppHost.launch();
    }

    /**
     * This polls the condition every 20 ms for up to 10 s and fails with "timed out" after that.
     * Each pass idles the main looper so that work the SDK posted there actually runs.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted in the same instant the condition became true, before
        // the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the stub has taken {@code count} POST calls {@code call}, and returns their bodies. */
    private List<JSONObject> awaitCalls(String call, int count) throws Exception {
        // The trailing space makes the prefix match the whole path, so a call name never counts
        // lines for a longer path that starts with it.
        await(() -> stub.calls.stream().filter(line -> line.startsWith(call + " ")).count() >= count);
        List<JSONObject> bodies = new ArrayList<>();
        for (String line : stub.calls) {
            if (line.startsWith(call + " ")) {
                // This strips "call " and parses the rest as the JSON body, so it only works for
                // POST lines. A GET line carries a query string instead. It returns every match in
                // arrival order, which may be more than count.
                bodies.add(new JSONObject(line.substring(call.length() + 1)));
            }
        }
        return bodies;
    }

    @Test
    public void initRegistersAppThenDeviceAndKeepsTheDeviceOnTheNextInit() throws Exception {
        launchAgainstStub();
        // The heartbeat needs the device_id, so waiting for it means app and device registration
        // have both finished.
        awaitCalls("POST /api/apps/heartbeat", 1);
        assertEquals("com.soltetec.ebagit",
                awaitCalls("POST /api/apps/register", 1).get(0).getString("package_name"));
        JSONObject device = awaitCalls("POST /api/apps/devices/register", 1).get(0);
        // The ids sent in device registration must match the ones saved to preferences, which is
        // how a later launch can reuse them.
        assertEquals(device.getString("app_id"), prefs.getString("app_id", null));
        assertEquals(device.getString("app_key"), prefs.getString("app_key", null));
        assertEquals(device.getString("device_uuid"), prefs.getString("device_uuid", null));
        String deviceId = prefs.getString("device_id", null);

        // This relaunches in the same test without clearing the singleton, so the second launch
        // starts from the preferences the first one wrote.
        controller.pause().stop().destroy();
        controller = AppHost.launch();
        List<JSONObject> beats = awaitCalls("POST /api/apps/heartbeat", 2);
        // The second device registration sends the same stored uuid. The stub keys devices by app
        // id plus uuid, so it answers with the same device_id, which stays in preferences and goes
        // into the next heartbeat.
        assertEquals(device.getString("device_uuid"),
                awaitCalls("POST /api/apps/devices/register", 2).get(1).getString("device_uuid"));
        assertEquals(deviceId, prefs.getString("device_id", null));
        assertEquals(deviceId, beats.get(1).getString("device_id"));
    }

    @Test
    public void firstHeartbeatCarriesSequenceOne() throws Exception {
        launchAgainstStub();
        JSONObject beat = awaitCalls("POST /api/apps/heartbeat", 1).get(0);
        // The heartbeat counter starts at 1, not 0, for a newly registered device.
        assertEquals(1, beat.getInt("sequence_number"));
        assertEquals(prefs.getString("device_id", null), beat.getString("device_id"));
    }

    @Test
    public void pushMessageBecomesNotificationAndIsMarkedDelivered() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The listener is set before launch, so it is already in place when the first poll's
        // messages arrive. getInstance creates the singleton that @Before cleared.
        AppEngageSDK.getInstance().setPushNotificationListener(
                (messageId, title, body, imageUrl, clickUrl) -> received.add(messageId + " " + clickUrl));
        launchAgainstStub();
        // m1 is the first message reported delivered. m2, which has no title, is never reported.
        assertEquals("m1", awaitCalls("POST /api/apps/push/delivered", 1).get(0).getString("message_id"));
        // The listener is called through the main looper, so it only fires once await idles it.
        await(() -> !received.isEmpty());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Only one notification exists, because the untitled m2 is skipped.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("pushcare_notifications", notification.getChannelId());
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Shoes -20%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one the notification's PendingIntent would fire. A click must
        // open m1's click URL with ACTION_VIEW.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(Uri.parse("https://webshop.example/shoes"), click.getData());
        assertEquals(List.of("m1 https://webshop.example/shoes"), received);

        // The next poll returns only the message without a title, which was skipped and not marked
        String poll = new String(new URL("http://127.0.0.1:" + port + "/api/apps/push/poll?device_id="
                + prefs.getString("device_id", null) + "&app_id=" + prefs.getString("app_id", null))
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The stub filters out messages this device marked delivered. Only m2 should remain, which
        // proves it was never marked.
        JSONArray pending = new JSONObject(poll).getJSONArray("messages");
        assertEquals(1, pending.length());
        assertEquals("m2", pending.getJSONObject(0).getString("message_id"));
        // Still exactly one delivered report, so the skipped message was not reported on later
        // polls either.
        assertEquals(1, awaitCalls("POST /api/apps/push/delivered", 1).size());
    }

    @Test
    public void mainActivityShowsTheFirstPopupOnly() throws Exception {
        launchAgainstStub();
        // Waiting for the seen report first, then for the dialog, which appears only when the main
        // looper runs.
        List<JSONObject> seen = awaitCalls("POST /api/apps/popup/seen", 1);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Two popups were served but only one dialog was shown, so the second one waits.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("Welcome back", shadowOf(dialog).getMessage().toString());
        // Only p1 was reported as seen. p2 was never shown, so it is not marked.
        assertEquals(1, seen.size());
        assertEquals("p1", seen.get(0).getString("message_id"));
    }

    @Test
    public void listenersClearedWhileTheirCallsAreQueuedDoNotCrashTheMainThread() throws Exception {
        // The listeners are set after launch, so they are in place before the first poll results
        // are handed to them.
        launchAgainstStub();
        List<String> received = new CopyOnWriteArrayList<>();
        AppEngageSDK sdk = AppEngageSDK.getInstance();
        sdk.setPushNotificationListener((messageId, title, body, imageUrl, clickUrl) -> received.add(messageId));
        sdk.setPopupMessageListener((messageId, title, body, imageUrl, buttons, type) -> received.add(messageId));
        // The main looper does not run here, so both listener calls stay queued until idle()
        long end = System.currentTimeMillis() + 10_000;
        // Unlike await, this loop never idles the main looper. It waits for both the delivered and
        // seen reports while the listener calls pile up unrun.
        while (stub.calls.stream().filter(line -> line.startsWith("POST /api/apps/push/delivered ")
                || line.startsWith("POST /api/apps/popup/seen ")).count() < 2) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The extra pause gives the SDK time to queue its listener calls after the reports reach
        // the stub.
        Thread.sleep(200);
        // Clearing both listeners while their calls are still queued is the case under test.
        sdk.setPushNotificationListener(null);
        sdk.setPopupMessageListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The queued calls still reach the listeners that were set when they were queued, popup
        // first. Clearing only affects calls queued later.
        assertEquals(List.of("p1", "m1"), received);
    }

    @Test
    public void clickAndDismissReportsReachTheBackend() throws Exception {
        launchAgainstStub();
        // The tracking reports carry device_id, so the test waits until the first heartbeat shows
        // a device is registered.
        awaitCalls("POST /api/apps/heartbeat", 1);
        AppEngageSDK sdk = AppEngageSDK.getInstance();
        sdk.trackPushClicked("m1");
        sdk.trackPopupDismissed("p1");
        sdk.trackPopupClicked("p2", 1);
        JSONObject pushClicked = awaitCalls("POST /api/apps/push/clicked", 1).get(0);
        assertEquals("m1", pushClicked.getString("message_id"));
        assertEquals(prefs.getString("device_id", null), pushClicked.getString("device_id"));
        assertEquals("p1", awaitCalls("POST /api/apps/popup/dismissed", 1).get(0).getString("message_id"));
        JSONObject popupClicked = awaitCalls("POST /api/apps/popup/clicked", 1).get(0);
        assertEquals("p2", popupClicked.getString("message_id"));
        // The button index is sent through unchanged.
        assertEquals(1, popupClicked.getInt("button_index"));
    }

    @Test
    public void refusedOrIncompleteAppRegistrationStopsTheChain() throws Exception {
        // Two failing answers to app registration: a 403 with no body, and a 200 whose body has an
        // app_key but no app_id.
        for (String reply : new String[] {null, "{\"app_key\": \"k\", \"status\": \"registered\"}"}) {
            List<String> calls = new CopyOnWriteArrayList<>();
            // A plain server on the same port replaces the stub and answers every path the same
            // way. stub stays null, so @After skips it.
            HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            backend.createContext("/", exchange -> {
                calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                // With HttpServer, a length of -1 means the response has no body. Writing the
                // empty array afterwards adds nothing.
                exchange.sendResponseHeaders(reply == null ? 403 : 200, reply == null ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            backend.start();
            try {
                controller = AppHost.launch();
                await(() -> !calls.isEmpty());
                Thread.sleep(2500); // the first popup poll comes 2 s after device registration
                // Only the app registration call may arrive. No device registration, heartbeat or
                // poll should follow a refused or incomplete reply.
                assertEquals(List.of("POST /api/apps/register"), calls);
                assertFalse(prefs.contains("app_id"));
            } finally {
                // Each pass destroys its activity and frees the port, so the next reply is tested
                // on a fresh launch and a new server.
                controller.pause().stop().destroy();
                controller = null;
                backend.stop(0);
            }
        }
    }

    @Test
    public void destroyingMainActivityStopsTheTimers() throws Exception {
        launchAgainstStub();
        awaitCalls("POST /api/apps/heartbeat", 1);
        controller.pause().stop().destroy();
        controller = null;
        // This is the call count at the moment of destroy. Any timer still running would add
        // heartbeat or poll lines after this point.
        int callsAtDestroy = stub.calls.size();
        Thread.sleep(2500); // the first popup poll would come 2 s after the first heartbeat
        assertEquals(callsAtDestroy, stub.calls.size());
    }
}
