/*
 * Drives the notification bridge end to end under Robolectric. Each test launches the activity,
 * posts JSON actions to the AndroidNotificationBridge listener, and checks the one-word reply
 * against the shadow NotificationManager, the stored preferences and the scripts that reach the
 * page. Push traffic goes straight into a newly created RscomMessagingService, so the service and
 * the activity meet only through persisted state such as the stored token and the count read by
 * RscomNotificationState.readCount. Lifecycle steps on controller (pause, stop, resume) decide
 * whether the app counts as foreground, so their order before each bridge call matters.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationBridgeTest extends AppTestBase {

    /**
     * Posts one bridge action and requires exactly one reply, then returns that reply's text. A
     * missing or extra reply fails the test here rather than in the caller.
     */
    private String notify(String json) {
        List<String> messages = post("AndroidNotificationBridge", json).messages;
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    /**
     * Lists every notification currently posted, as recorded by Robolectric's shadow of the system
     * NotificationManager. Calling cancelAll on the real manager empties this list.
     */
    private static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Grants the runtime notification permission to the whole application. Tests that skip this
     * step see register ask the user for permission instead.
     */
    private static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Each call builds and creates a new service instance through Robolectric's service
     * controller.
     */
    private static RscomMessagingService service() {
        return Robolectric.buildService(RscomMessagingService.class).create().get();
    }

    /**
     * Puts the id under "message-id", then reads the remaining arguments as key/value pairs. For
     * example, ("title","Bob","body","Yo") adds two entries. An odd count of arguments reads past
     * the end and throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String id, String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("rscom@fcm.googleapis.com");
        builder.addData("message-id", id);
        for (int index = 0; index < data.length; index += 2) builder.addData(data[index], data[index + 1]);
        return builder.build();
    }

    /**
     * Reads the push token straight from the private preferences used for notification state. It
     * returns null once the token has been removed.
     */
    private static String storedToken() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences(RscomNotificationState.PREFERENCES, Context.MODE_PRIVATE)
            .getString(RscomNotificationState.TOKEN_KEY, null);
    }

    @Test
    public void badgeIsClampedShownWhileStoppedAndCancelledWhenDisabled() {
        grantNotifications();
        launch();
        // Pausing and then stopping puts the app in the background, the state in which the badge
        // notification is shown.
        controller.pause().stop();

        // A count of 12000 is above the cap, so both the reply and the notification's number come
        // back as 9999.
        assertEquals("badge:9999", notify("{\"action\":\"set-badge\",\"count\":12000}"));
        Notification shown = notifications().get(0);
        assertEquals(9999, shown.number);
        assertEquals("9999 条未读消息", shown.extras.getString(Notification.EXTRA_TEXT));

        // Turning notifications off must also cancel the badge notification posted above.
        assertEquals("settings-updated", notify("{\"action\":\"set-notification-settings\",\"notificationsEnabled\":false}"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void foregroundMessageIsPostedSilentlyOncePerIdAndIgnoredInTheBackground() {
        grantNotifications();
        launch();
        String message = "{\"action\":\"notify-message\",\"messageId\":\"m1\",\"title\":\"Ann\",\"body\":\"Hi\"}";

        // In the foreground the reply is notified:0, yet a notification is still posted. It
        // carries FLAG_ONLY_ALERT_ONCE, so updating it does not alert again.
        assertEquals("notified:0", notify(message));
        Notification shown = notifications().get(0);
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

        // Emptying the tray first shows that the second post of m1 is skipped by its id, not just
        // merged into a notification that is still showing.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        notify(message);
        assertTrue("the same id is not posted again", notifications().isEmpty());
        // Sound is requested through its own action, separate from the silent message post.
        assertEquals("sound-requested", notify("{\"action\":\"play-notification-sound\"}"));

        // A pause alone counts as background here. The new id m2 rules out the per-id skip as the
        // reason for ignored-background.
        controller.pause();
        assertEquals("ignored-background", notify(message.replace("m1", "m2")));
    }

    @Test
    public void registerAsksForPermissionAndReportsDenialOrMissingFirebase() {
        launch();
        assertEquals("registering", notify("{\"action\":\"register\",\"requestId\":\"r1\"}"));
        // Answers the prompt that register raised, using its request code so the activity routes
        // the denial back to request r1.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(
            requestCode,
            new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_DENIED}
        );
        assertTrue(dispatched("\"type\":\"denied\",\"platform\":\"android\",\"requestId\":\"r1\""));

        grantNotifications();
        // With permission granted, register gets past the prompt and reports
        // PUSH_FIREBASE_NOT_CONFIGURED, tagged with request id r2.
        notify("{\"action\":\"register\",\"requestId\":\"r2\"}");
        assertTrue(dispatched("\"requestId\":\"r2\",\"code\":\"PUSH_FIREBASE_NOT_CONFIGURED\""));
        // A register action with no requestId is rejected at once, with IllegalArgumentException
        // as the reply.
        assertEquals("failed:IllegalArgumentException", notify("{\"action\":\"register\"}"));
    }

    @Test
    public void unregisterForgetsTheTokenAndClearsTheBadge() {
        launch();
        // A new token reaching the service is persisted and announced to the page as
        // token-refreshed.
        service().onNewToken("token-1");
        assertEquals("token-1", storedToken());
        assertTrue(dispatched("\"type\":\"token-refreshed\""));
        // Sets a nonzero count so that unregister has a badge to clear.
        notify("{\"action\":\"set-badge\",\"count\":3}");

        assertEquals("unregistered", notify("{\"action\":\"unregister\"}"));
        assertNull(storedToken());
        // Unregister both removes the stored token and resets the count read by readCount to 0.
        assertEquals(0, RscomNotificationState.readCount(activity));
    }

    @Test
    public void foregroundEventIsResentUntilCompletedAndStopSendsInactive() throws Exception {
        launch();
        // Hiding the splash marks the page as ready. After that, an app-state event carrying an
        // android-fg- request id should be among the evaluated scripts.
        callJs("SplashBridge", "hideSplash");
        idle();
        // The app generates the request id, so the test captures it from the recorded scripts
        // rather than predicting it.
        Matcher staged = Pattern.compile("rscom:native-app-state',\\{detail:\\{\"requestId\":\"(android-fg-[^\"]+)\",\"isActive\":true")
            .matcher(String.join("\n", WebHost.SCRIPTS));
        assertTrue(WebHost.SCRIPTS.toString(), staged.find());
        String requestId = staged.group(1);

        // Clearing the recorded scripts makes the next dispatched check see only what the
        // following step produced.
        WebHost.SCRIPTS.clear();
        controller.pause().resume();
        assertTrue("re-sent on resume", dispatched(requestId));
        WebHost.SCRIPTS.clear();
        assertEquals("foreground-resume-requested", notify("{\"action\":\"consume-foreground-resume\"}"));
        assertTrue("re-sent on request", dispatched(requestId));

        // A completion with another id leaves the event pending. Only the matching id completes
        // it, and after that a resume no longer resends it.
        assertEquals("ignored", notify("{\"action\":\"complete-foreground-resume\",\"requestId\":\"android-fg-other\"}"));
        assertEquals("completed", notify("{\"action\":\"complete-foreground-resume\",\"requestId\":\"" + requestId + "\"}"));
        WebHost.SCRIPTS.clear();
        controller.pause().resume();
        assertFalse(dispatched(requestId));

        // Stopping announces the inactive state, with isActive as the first field of the detail.
        controller.pause().stop();
        assertTrue(dispatched("rscom:native-app-state',{detail:{\"isActive\":false"));
    }

    @Test
    public void pushInTheBackgroundRaisesTheBadgeOncePerMessage() {
        grantNotifications();
        launch();
        controller.pause().stop();
        RscomMessagingService service = service();

        // The duplicate m9 is counted once, and m10, flagged isHistoryPlayback, adds nothing. The
        // unread count therefore ends at 1 rather than 3.
        service.onMessageReceived(push("m9", "title", "Bob", "body", "Yo"));
        service.onMessageReceived(push("m9", "title", "Bob", "body", "Yo"));
        service.onMessageReceived(push("m10", "isHistoryPlayback", "true"));

        assertEquals(1, RscomNotificationState.readCount(activity));
        Notification shown = notifications().get(0);
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yo", shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity, checked through the intent saved in its
        // PendingIntent.
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushAsksTheReadyPageToRefresh() throws Exception {
        launch();
        // Deleted messages are reported before the page is ready, so the refresh is held back
        // until hideSplash.
        service().onDeletedMessages();
        idle();
        assertFalse("waits for the page", dispatched("rscom:native-background-refresh"));
        callJs("SplashBridge", "hideSplash");
        idle();
        assertTrue(dispatched("rscom:native-background-refresh"));

        // A push arriving while the app is in the foreground asks the page to refresh its messages
        // without raising the unread count.
        service().onMessageReceived(push("m11", "body", "Hi"));
        idle();
        assertTrue(dispatched("rscom:native-message-refresh"));
        assertEquals(0, RscomNotificationState.readCount(activity));
    }

    @Test
    public void backButtonAsksThePageAndLeavesUnlessItCancels() {
        launch();
        activity.onBackPressed();
        assertTrue(dispatched("rscom:native-back-request"));
        // The back request is evaluated with a callback. Answering "true" means the page handled
        // it, so the activity stays open.
        ValueCallback<String> answer = shadowOf(webView()).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Answering "false" lets the default back action finish the activity.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untrustedOriginsAndUnknownActionsAreRefused() {
        launch();
        // Both the origin and the action are checked. A message from this origin gets
        // failed:SecurityException, and an unknown action from the default origin gets
        // failed:IllegalArgumentException.
        assertEquals("[failed:SecurityException]",
            post("AndroidNotificationBridge", "{\"action\":\"set-badge\"}", "https://localhost.example").messages.toString());
        assertEquals("failed:IllegalArgumentException", notify("{\"action\":\"launch-missiles\"}"));
    }
}
