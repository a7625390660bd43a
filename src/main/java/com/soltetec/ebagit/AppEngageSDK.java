/*
 * Registers the host app and then the device with a JSON HTTP backend, and keeps the returned IDs
 * in SharedPreferences so later launches start with them. The single shared instance is driven by
 * init, which loads stored IDs, prepares the notification channel and permission, and starts
 * registration on a background thread. Registration runs in a fixed order: app registration sets
 * appId and appKey, which device registration needs, and a successful device registration sets
 * deviceId and starts three timers. The timers run heartbeats, push polling and popup polling;
 * each tick starts its own thread. Push messages become system notifications plus an optional
 * main-thread callback, popups go only to a callback, and stop cancels the timers.
 */
package com.soltetec.ebagit;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AppEngage SDK for Android
 * Handles app registration, device tracking, and push notifications
 */
public class AppEngageSDK {
    private static final String TAG = "AppEngageSDK";
    /**
     * Sent as sdk_version in the app registration body and shown in the init log line.
     */
    private static final String VERSION = "1.0.0";

    // Shared Preferences keys
    private static final String PREFS_NAME = "AppEngagePrefs";

    // Notification channel
    private static final String CHANNEL_ID = "pushcare_notifications";
    private static final String CHANNEL_NAME = "PushCare Notifications";
    /**
     * Passed to requestPermissions so the host Activity can recognise the POST_NOTIFICATIONS
     * result in onRequestPermissionsResult; this class never reads that result.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    // Singleton instance
    private static AppEngageSDK instance;

    // Configuration
    private String apiBaseUrl;
    /**
     * appId and appKey come from the app registration reply and deviceId from the device
     * registration reply; all three are persisted and reloaded by init.
     */
    private String appId;
    private String appKey;
    private String deviceId;
    /**
     * Generated locally once and persisted, so it stays the same across launches until the app's
     * data is cleared.
     */
    private String deviceUuid;
    /**
     * Always the application context, taken from whatever context init receives, so the singleton
     * does not keep a reference to an Activity.
     */
    private Context context;
    private SharedPreferences prefs;

    // Heartbeat
    private Timer heartbeatTimer;
    /**
     * Counts heartbeats since this instance was created; it is not persisted, so each process
     * starts again with heartbeat #1.
     */
    private int heartbeatSequence = 0;
    /**
     * Period in milliseconds; the start log divides by 1000 and prints 30s.
     */
    private static final int HEARTBEAT_INTERVAL = 30000; // 30 seconds

    // Push notifications
    private Timer pushPollTimer;
    /**
     * One minute between push polls; the first poll waits 5 seconds after the timer starts.
     */
    private static final int PUSH_POLL_INTERVAL = 60000; // 60 seconds
    private PushNotificationListener pushListener;

    // Popup messages
    private Timer popupPollTimer;
    /**
     * Ten seconds between popup polls, after an initial 2-second delay.
     */
    private static final int POPUP_POLL_INTERVAL = 10000; // 10 seconds
    private PopupMessageListener popupListener;

    // Notification callback interface
    public interface PushNotificationListener {
        /**
         * Called on the main thread after the system notification has been attempted; imageUrl and
         * clickUrl are null when the message lacks those keys.
         */
        void onPushReceived(String messageId, String title, String body, String imageUrl, String clickUrl);
    }

    // Popup message callback interface
    public interface PopupMessageListener {
        /**
         * Called on the main thread; actionButtons is null when the message has no action_buttons
         * array, and popupType is "modal" when the key is absent.
         */
        void onPopupReceived(String messageId, String title, String body, String imageUrl, JSONArray actionButtons, String popupType);
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private AppEngageSDK() {
    }

    /**
     * Creates the instance on first call and returns the same object afterwards, so every caller
     * shares one set of IDs, listeners and timers.
     */
    public static AppEngageSDK getInstance() {
        if (instance == null) {
            instance = new AppEngageSDK();
        }
        return instance;
    }

    /**
     * Initialize the SDK
     * @param context Application context
     * @param apiBaseUrl API endpoint URL
     */
    public void init(Context context, String apiBaseUrl) {
        // The original context is kept in the parameter for the Activity check below, while the
        // field holds only the application context.
        this.context = context.getApplicationContext();
        this.apiBaseUrl = apiBaseUrl;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Load stored values
        appId = prefs.getString("app_id", null);
        // Null on a first launch; registration runs on every init anyway and overwrites appId and
        // appKey when it succeeds.
        appKey = prefs.getString("app_key", null);
        deviceId = prefs.getString("device_id", null);
        deviceUuid = prefs.getString("device_uuid", null);

        // Generate device UUID if not exists
        if (deviceUuid == null) {
            // Only runs when no UUID was stored, so the device keeps one identity that the backend
            // can match on later registrations.
            deviceUuid = generateDeviceUuid();
            prefs.edit().putString("device_uuid", deviceUuid).apply();
        }

        Log.d(TAG, "AppEngage SDK v" + VERSION + " initialized with API: " + apiBaseUrl);

        // Initialize notification channel
        createNotificationChannel();

        // Request notification permission if context is Activity
        if (context instanceof Activity) {
            // A permission prompt needs an Activity; when init gets an application or service
            // context, no prompt is shown and notifications wait until the permission is granted
            // elsewhere.
            requestNotificationPermission((Activity) context);
        }

        // Auto-start registration
        registerApp();
    }

    /**
     * Create notification channel for Android Oreo+
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the channel ID given to the
        // notification builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Receive important notifications from the app");
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Creating a channel that already exists leaves its user-chosen settings in place,
                // so calling this on every init does not reset them.
                notificationManager.createNotificationChannel(channel);
                Log.d(TAG, "Notification channel created");
            }
        }
    }

    /**
     * Request notification permission (Android 13+)
     */
    private void requestNotificationPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, notifications
        // need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous and its outcome is not awaited;
                // showSystemNotification checks the permission again before each post.
                ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST_CODE);
                Log.d(TAG, "Requesting notification permission");
            } else {
                Log.d(TAG, "Notification permission already granted");
            }
        } else {
            Log.d(TAG, "Notification permission not required (Android < 13)");
        }
    }

    /**
     * Register app with backend
     */
    private void registerApp() {
        // Network calls cannot run on the main thread, so the whole registration chain runs on a
        // new thread and init returns immediately.
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting app registration with API: " + apiBaseUrl);

                String packageName = context.getPackageName();
                String appName = getAppName();
                String appVersion = getAppVersion();

                JSONObject appData = new JSONObject();
                appData.put("package_name", packageName);
                appData.put("app_name", appName);
                appData.put("app_version", appVersion);
                appData.put("sdk_version", VERSION);
                ApplicationInfo appInfo = context.getApplicationInfo();
                // ApplicationInfo.minSdkVersion exists from API 24. Before that the OS level is
                // sent in its place.
                appData.put("min_android_version", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? appInfo.minSdkVersion : Build.VERSION.SDK_INT);
                appData.put("target_android_version", appInfo.targetSdkVersion);

                Log.d(TAG, "Sending registration: " + packageName + " / " + appName);

                String url = apiBaseUrl + "/api/apps/register";
                // post throws for HTTP errors and network failures, and the catch below then ends
                // the chain, so neither device registration nor the timers start in this run.
                String response = post(url, appData.toString());

                // getString throws when a key is missing, which is handled the same way as a
                // failed request and leaves the stored IDs untouched.
                JSONObject result = new JSONObject(response);
                appId = result.getString("app_id");
                appKey = result.getString("app_key");
                String status = result.getString("status");

                // Save to preferences
                prefs.edit()
                        .putString("app_id", appId)
                        .putString("app_key", appKey)
                        .apply();

                // On success device registration follows; registerDevice starts yet another thread
                // for it.
                Log.d(TAG, "App registered: " + status + " (app_id: " + appId + ")");

                // Now register device
                registerDevice();

            } catch (Exception e) {
                Log.e(TAG, "App registration failed", e);
            }
        }).start();
    }

    /**
     * Register device with backend
     */
    private void registerDevice() {
        new Thread(() -> {
            try {
                // Heartbeats and polls all rely on appId, so device registration stops here
                // without them and no timers are started.
                if (appId == null || appKey == null) {
                    Log.e(TAG, "Cannot register device: Missing app credentials");
                    return;
                }

                JSONObject deviceData = new JSONObject();
                deviceData.put("app_id", appId);
                deviceData.put("app_key", appKey);
                deviceData.put("device_uuid", deviceUuid);
                deviceData.put("device_model", Build.MODEL);
                deviceData.put("device_manufacturer", Build.MANUFACTURER);
                deviceData.put("android_version", Build.VERSION.RELEASE);
                deviceData.put("app_version", getAppVersion());
                // Country and language both come from the configuration's primary locale; a locale
                // without a region gives an empty country string.
                deviceData.put("country", getCountry());
                deviceData.put("timezone", TimeZone.getDefault().getID());
                deviceData.put("language", getLanguage());

                String url = apiBaseUrl + "/api/apps/devices/register";
                String response = post(url, deviceData.toString());

                JSONObject result = new JSONObject(response);
                deviceId = result.getString("device_id");
                String status = result.getString("status");
                // install_count is only logged; getInt still throws if it is missing, so a reply
                // without it aborts before deviceId is saved.
                int installCount = result.getInt("install_count");

                // Save device ID
                prefs.edit().putString("device_id", deviceId).apply();

                Log.d(TAG, "Device registered: " + status + " (installs: " + installCount + ")");

                // Start heartbeat, push polling, and popup polling
                startHeartbeat();
                // The timers start only after deviceId is set, so each tick's null check normally
                // passes; every start method replaces any timer left from an earlier init.
                startPushPolling();
                startPopupPolling();

            } catch (Exception e) {
                Log.e(TAG, "Device registration failed", e);
            }
        }).start();
    }

    /**
     * Start heartbeat
     */
    private void startHeartbeat() {
        // Cancelling first stops a second init from leaving two heartbeat timers running at once.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }

        heartbeatTimer = new Timer();
        // Fixed-rate scheduling with zero delay sends the first beat immediately; each run only
        // starts a thread, so a slow request never delays the timer thread.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, 0, HEARTBEAT_INTERVAL);

        Log.d(TAG, "Heartbeat started (" + (HEARTBEAT_INTERVAL / 1000) + "s intervals)");
    }

    /**
     * Send heartbeat
     */
    private void sendHeartbeat() {
        // Each beat runs on its own thread, so a request slower than 30 seconds can overlap the
        // next one.
        new Thread(() -> {
            try {
                // Beats are skipped silently while the IDs are missing.
                if (deviceId == null || appId == null) {
                    return;
                }

                // Incremented before the request, so a failed beat still uses its number; if beat
                // 3 fails, the next request carries 4, which leaves a gap the backend can see.
                heartbeatSequence++;

                JSONObject heartbeatData = new JSONObject();
                heartbeatData.put("device_id", deviceId);
                heartbeatData.put("app_id", appId);
                // is_foreground is always true, since the timer keeps firing until stop regardless
                // of app state.
                heartbeatData.put("is_foreground", true);
                heartbeatData.put("app_version", getAppVersion());
                heartbeatData.put("sequence_number", heartbeatSequence);
                heartbeatData.put("network_type", getNetworkType());

                String url = apiBaseUrl + "/api/apps/heartbeat";
                String response = post(url, heartbeatData.toString());

                JSONObject result = new JSONObject(response);
                // The status is only logged; a reply without user_status logs "active".
                String userStatus = result.optString("user_status", "active");

                Log.d(TAG, "Heartbeat #" + heartbeatSequence + " sent (status: " + userStatus + ")");

            } catch (Exception e) {
                Log.e(TAG, "Heartbeat failed", e);
            }
        }).start();
    }

    /**
     * Start push notification polling
     */
    private void startPushPolling() {
        if (pushPollTimer != null) {
            pushPollTimer.cancel();
        }

        pushPollTimer = new Timer();
        // Push polling starts 5 seconds after device registration and then runs every 60 seconds.
        pushPollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pollPushNotifications();
            }
        }, 5000, PUSH_POLL_INTERVAL); // Start after 5 seconds, then every 60 seconds

        Log.d(TAG, "Push polling started (" + (PUSH_POLL_INTERVAL / 1000) + "s intervals)");
    }

    /**
     * Poll for push notifications
     */
    private void pollPushNotifications() {
        new Thread(() -> {
            try {
                if (deviceId == null || appId == null) {
                    return;
                }

                // Both IDs are appended to the query string without URL encoding.
                String url = apiBaseUrl + "/api/apps/push/poll?device_id=" + deviceId + "&app_id=" + appId;
                String response = get(url);

                JSONObject result = new JSONObject(response);
                // optJSONArray gives null for a missing or non-array value, which the check below
                // treats like an empty list.
                JSONArray messages = result.optJSONArray("messages");

                if (messages != null && messages.length() > 0) {
                    Log.d(TAG, "Received " + messages.length() + " push notifications");

                    // Messages are handled in reply order; deliverPushNotification catches its own
                    // exceptions, so one malformed message does not stop the rest.
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject msg = messages.getJSONObject(i);
                        deliverPushNotification(msg);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Push polling failed", e);
            }
        }).start();
    }

    /**
     * Deliver push notification to user
     */
    private void deliverPushNotification(JSONObject msg) {
        // title, body and message_id are required and a missing one skips the message, including
        // its delivery mark. A message that passes is marked delivered even when
        // showSystemNotification did not post it, because that method returns early without a
        // permission and catches its own failures.
        try {
            String messageId = msg.getString("message_id");
            String title = msg.getString("title");
            String body = msg.getString("body");
            String imageUrl = msg.optString("image_url", null);
            String iconUrl = msg.optString("icon_url", null);
            String clickUrl = msg.optString("click_url", null);

            // Show system notification
            showSystemNotification(messageId, title, body, imageUrl, iconUrl, clickUrl);

            // Mark as delivered
            markPushDelivered(messageId);

            // Notify listener on UI thread
            PushNotificationListener listener = pushListener;
            if (listener != null) {
                // The listener runs on the main thread. It is read once on the polling thread, so
                // clearing it after this check still lets the queued call run.
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onPushReceived(messageId, title, body, imageUrl, clickUrl);
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Push delivery failed", e);
        }
    }

    /**
     * Mark push notification as delivered
     */
    private void markPushDelivered(String messageId) {
        // Sent on its own thread and not retried; deviceId and appId are read when the thread
        // runs.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", messageId);
                data.put("device_id", deviceId);
                data.put("app_id", appId);

                String url = apiBaseUrl + "/api/apps/push/delivered";
                post(url, data.toString());

                Log.d(TAG, "Push marked as delivered: " + messageId);

            } catch (Exception e) {
                Log.e(TAG, "Mark push delivered failed", e);
            }
        }).start();
    }

    /**
     * Track push notification click
     */
    public void trackPushClicked(String messageId) {
        // Public so the host can report a notification tap. If registration has not finished,
        // deviceId or appId is null, and JSONObject.put with null removes the key, so the body
        // simply lacks it.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", messageId);
                data.put("device_id", deviceId);
                data.put("app_id", appId);

                String url = apiBaseUrl + "/api/apps/push/clicked";
                post(url, data.toString());

                Log.d(TAG, "Push click tracked: " + messageId);

            } catch (Exception e) {
                Log.e(TAG, "Track push click failed", e);
            }
        }).start();
    }

    /**
     * Start popup message polling
     */
    private void startPopupPolling() {
        if (popupPollTimer != null) {
            popupPollTimer.cancel();
        }

        popupPollTimer = new Timer();
        // Popup polling begins 2 seconds after device registration and repeats every 10 seconds.
        popupPollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pollPopupMessages();
            }
        }, 2000, POPUP_POLL_INTERVAL); // Start after 2 seconds, then every 10 seconds

        Log.d(TAG, "Popup polling started (" + (POPUP_POLL_INTERVAL / 1000) + "s intervals)");
    }

    /**
     * Poll for popup messages
     */
    private void pollPopupMessages() {
        new Thread(() -> {
            try {
                if (deviceId == null || appId == null) {
                    return;
                }

                String url = apiBaseUrl + "/api/apps/popup/poll?device_id=" + deviceId + "&app_id=" + appId;
                String response = get(url);

                JSONObject result = new JSONObject(response);
                JSONArray popups = result.optJSONArray("popups");

                // Only the first popup of each reply is delivered; any others in the same reply
                // are neither shown nor marked seen by this poll.
                if (popups != null && popups.length() > 0) {
                    Log.d(TAG, "Received " + popups.length() + " popup messages");

                    // Show the first popup only
                    JSONObject popup = popups.getJSONObject(0);
                    deliverPopupMessage(popup);
                }

            } catch (Exception e) {
                Log.e(TAG, "Popup polling failed", e);
            }
        }).start();
    }

    /**
     * Deliver popup message to user
     */
    private void deliverPopupMessage(JSONObject msg) {
        try {
            String messageId = msg.getString("message_id");
            String title = msg.getString("title");
            String body = msg.getString("body");
            String imageUrl = msg.optString("image_url", null);
            JSONArray actionButtons = msg.optJSONArray("action_buttons");
            // popupType falls back to "modal" when the reply omits popup_type.
            String popupType = msg.optString("popup_type", "modal");

            // Mark as seen
            markPopupSeen(messageId);

            // Notify listener on UI thread
            PopupMessageListener listener = popupListener;
            // The popup has already been marked seen at this point, so without a listener it is
            // logged and dropped rather than kept for later.
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    listener.onPopupReceived(messageId, title, body, imageUrl, actionButtons, popupType);
                });
            } else {
                Log.w(TAG, "No popup listener registered. Cannot display popup.");
            }

        } catch (Exception e) {
            Log.e(TAG, "Popup delivery failed", e);
        }
    }

    /**
     * Mark popup as seen
     */
    private void markPopupSeen(String messageId) {
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", messageId);
                data.put("device_id", deviceId);
                data.put("app_id", appId);

                String url = apiBaseUrl + "/api/apps/popup/seen";
                post(url, data.toString());

                Log.d(TAG, "Popup marked as seen: " + messageId);

            } catch (Exception e) {
                Log.e(TAG, "Mark popup seen failed", e);
            }
        }).start();
    }

    /**
     * Track popup dismissed
     */
    public void trackPopupDismissed(String messageId) {
        // Unlike the other tracking calls, this body carries only message_id and device_id, with
        // no app_id.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", messageId);
                data.put("device_id", deviceId);

                String url = apiBaseUrl + "/api/apps/popup/dismissed";
                post(url, data.toString());

                Log.d(TAG, "Popup dismissed tracked: " + messageId);

            } catch (Exception e) {
                Log.e(TAG, "Track popup dismissed failed", e);
            }
        }).start();
    }

    /**
     * Track popup button clicked
     */
    public void trackPopupClicked(String messageId, int buttonIndex) {
        // buttonIndex is sent unchanged; this method does not check it against any button list.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("message_id", messageId);
                data.put("device_id", deviceId);
                data.put("app_id", appId);
                data.put("button_index", buttonIndex);

                String url = apiBaseUrl + "/api/apps/popup/clicked";
                post(url, data.toString());

                Log.d(TAG, "Popup click tracked: " + messageId + " (button: " + buttonIndex + ")");

            } catch (Exception e) {
                Log.e(TAG, "Track popup click failed", e);
            }
        }).start();
    }

    /**
     * Set push notification listener
     */
    public void setPushNotificationListener(PushNotificationListener listener) {
        // Can be set or cleared at any time; each delivery reads the field once, and null just
        // skips the callback while the system notification is still shown.
        this.pushListener = listener;
    }

    /**
     * Set popup message listener
     */
    public void setPopupMessageListener(PopupMessageListener listener) {
        // With null here, popups still get marked seen but are never shown, as deliverPopupMessage
        // logs.
        this.popupListener = listener;
    }

    /**
     * Stop SDK
     */
    public void stop() {
        // Only the timers are cancelled; threads already started still finish their requests, and
        // IDs and listeners stay set. A later init registers again and creates new timers.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (pushPollTimer != null) {
            pushPollTimer.cancel();
        }
        if (popupPollTimer != null) {
            popupPollTimer.cancel();
        }
        Log.d(TAG, "AppEngage SDK stopped");
    }

    // ===== Helper Methods =====

    private String generateDeviceUuid() {
        // A random version 4 UUID, called only when none is stored.
        return UUID.randomUUID().toString();
    }

    private String getAppName() {
        try {
            // Falls back to the package name when the label cannot be loaded.
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    private String getAppVersion() {
        try {
            // versionName can be null when the manifest sets none, in which case JSONObject.put
            // drops the app_version key.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Used only when the package lookup throws.
            return "1.0.0";
        }
    }

    private String getCountry() {
        try {
            return context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            // "US" and "en" are returned only if reading the configuration throws, not for an
            // empty country.
            return "US";
        }
    }

    private String getLanguage() {
        try {
            return context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            return "en";
        }
    }

    /**
     * Returns the same constant for every heartbeat; no connectivity state is read.
     */
    private String getNetworkType() {
        // Always reported as wifi
        return "wifi";
    }

    /**
     * Show system tray notification
     */
    private void showSystemNotification(String messageId, String title, String body,
                                       String imageUrl, String iconUrl, String clickUrl) {
        // Called on the push polling thread; every failure is caught and logged, so the caller
        // always goes on to mark the message delivered.
        try {
            Log.d(TAG, "Showing notification: " + title);

            // Get app icon
            int iconResId = context.getApplicationInfo().icon;

            // Create notification builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconResId)  // Use app icon for small icon
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 250, 250, 250})
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // Add click action if URL provided
            if (clickUrl != null && !clickUrl.isEmpty()) {
                // ACTION_VIEW hands clickUrl to whichever app handles it, such as a browser;
                // without a URL the notification has no tap action and setAutoCancel just
                // dismisses it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Deriving the request code from the message ID gives each message its own
                // PendingIntent, so FLAG_UPDATE_CURRENT replaces only a pending intent of the same
                // message; two IDs with equal hashes would share one.
                int requestCode = messageId.hashCode();
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
                builder.setContentIntent(pendingIntent);
            }

            // Show notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Check permission on Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Rechecked on each post because the user can revoke the permission at any time;
                // without it the method returns quietly.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "Notification permission not granted");
                    return;
                }
            }

            // Use message ID hashcode as notification ID
            int notificationId = messageId.hashCode();
            // The same message ID always gives the same notification ID, so a message delivered
            // twice replaces its existing notification instead of adding a second one.
            notificationManager.notify(notificationId, builder.build());

            Log.d(TAG, "Notification displayed successfully");

        } catch (Exception e) {
            Log.e(TAG, "Failed to show notification", e);
        }
    }

    // ===== HTTP Helpers =====

    private String post(String urlString, String data) throws Exception {
        // Sends a JSON body and returns the whole reply as one string; callers parse it with
        // JSONObject.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        OutputStream os = conn.getOutputStream();
        // The body is encoded explicitly as UTF-8 to match the JSON content type.
        os.write(data.getBytes("UTF-8"));
        os.close();

        // getInputStream throws for HTTP status 400 and above, so an error reply reaches the
        // caller's catch as an exception instead of being parsed as JSON. The reader uses the
        // platform default charset, which is UTF-8 on Android. Either way the connection is
        // released.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined without separators; the JSON parse
            // is unaffected because line breaks in JSON are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            return response.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Same reading and error behaviour as post: a status of 400 or above throws from
     * getInputStream, and the connection is released in finally.
     */
    private String get(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            return response.toString();
        } finally {
            conn.disconnect();
        }
    }
}
