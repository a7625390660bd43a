/*
 * The start command's host: Robolectric stands in for the Android device. It starts the push backend
 * stand-in with the messages file that -Dmessages names, on the port of ebagit.api.base.url, launches
 * the app from its launcher intent, grants the notification permission as the user would at the prompt
 * and keeps the main looper running for -Dseconds seconds, printing the app's log, each notification
 * posted and each dialog shown. The app's own classes do the rest. Not part of the plain test run:
 *
 *     mvn -B test -Dtest=AppHost -Dmessages=stubs/messages.json -Dseconds=30
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.soltetec.ebagit.MainActivity;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import pushbackend.PushBackendStub;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the activity that the manifest's launcher intent names, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String messagesJson = new String(Files.readAllBytes(Paths.get(System.getProperty("messages"))),
                StandardCharsets.UTF_8);
        PushBackendStub stub = new PushBackendStub(messagesJson,
                URI.create(System.getProperty("ebagit.api.base.url")).getPort());

        ActivityController<MainActivity> controller = launch();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        int notificationsPrinted = 0;
        int dialogsPrinted = 0;
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "30"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
            for (; notificationsPrinted < notifications.size(); notificationsPrinted++) {
                Notification notification = notifications.get(notificationsPrinted);
                System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
                AlertDialog dialog = (AlertDialog) dialogs.get(dialogsPrinted);
                System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        stub.stop();
    }
}
