package com.jaldemex.rscom.chat.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds the badge count, the record of seen push IDs and the single message notification. Methods
 * that change state synchronize on the class.
 */
final class RscomNotificationState {
    static final String PREFERENCES = "rscom.notifications.v1";
    static final String TOKEN_KEY = "fcm-token";

    private static final int MAX_BADGE_COUNT = 9999;
    private static final int MAX_SEEN_MESSAGE_IDS = 200;
    private static final String COUNT_KEY = "badge-count";
    private static final String SEEN_MESSAGE_IDS_KEY = "seen-message-ids";
    private static final String NOTIFICATIONS_ENABLED_KEY = "notifications-enabled";
    private static final String SOUND_ENABLED_KEY = "sound-enabled";
    private static final String CHANNEL_ID = "rscom_messages";
    /**
     * One fixed ID, so each new post replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x525343;

    /**
     * Volatile because isAppActive reads this without taking the class lock.
     */
    private static volatile boolean appActive;

    private RscomNotificationState() {}

    static synchronized void setAppActive(Context context, boolean active) {
        appActive = active;
        if (active) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        } else {
            // With null data, a count of 0 or less cancels the notification instead of posting it.
            showNotification(context, readCount(context), null, false);
        }
    }

    /**
     * Clamped to 0..9999. For example, -3 stores 0 and 12000 stores 9999.
     */
    static synchronized int calibrate(Context context, int targetCount) {
        int normalized = normalizeCount(targetCount);
        preferences(context).edit().putInt(COUNT_KEY, normalized).apply();
        if (!isAppActive(context)) {
            showNotification(context, normalized, null, false);
        }
        return normalized;
    }

    static synchronized int acceptPush(Context context, Map<String, String> data, @Nullable String fallbackId) {
        int current = readCount(context);
        // A foregroundBridge push gets through while the app is active. It does not raise the
        // count and is posted silently.
        boolean foregroundBridge = "true".equalsIgnoreCase(firstValue(data, "foregroundBridge"));
        if (!notificationsEnabled(context)
            || isHistoryPlayback(data)
            || (isAppActive(context) && !foregroundBridge)) {
            return current;
        }
        // Key order sets priority. The first value that is non-blank after trimming wins.
        String messageId = firstValue(
            data,
            "message-id",
            "message_id",
            "messageId",
            "stanza-id",
            "stanza_id",
            "stanzaId",
            "last-message-id",
            "last_message_id"
        );
        if (messageId.isEmpty()) {
            messageId = clean(fallbackId);
        }
        // Last-resort key "sender|body|timestamp". When all three are empty, the key is "||".
        if (messageId.isEmpty()) {
            messageId =
                firstValue(data, "from", "sender", "last-message-sender")
                + "|"
                + firstValue(data, "body", "message", "last-message-body")
                + "|"
                + firstValue(data, "timestamp", "sent-at", "sent_at");
        }
        // A key made only of separators skips de-duplication, so such pushes are always counted. A
        // repeated ID returns the count unchanged and posts nothing.
        if (!messageId.replace("|", "").isEmpty() && !rememberMessageId(context, messageId)) {
            return current;
        }
        boolean appIsActive = isAppActive(context);
        // Only pushes received in the background raise the stored badge count.
        int next = appIsActive ? current : normalizeCount(current + 1);
        if (!appIsActive) {
            preferences(context).edit().putInt(COUNT_KEY, next).apply();
        }
        showNotification(context, next, data, !foregroundBridge);
        return next;
    }

    static synchronized void setNotificationSettings(Context context, boolean enabled, boolean soundEnabled) {
        preferences(context).edit()
            .putBoolean(NOTIFICATIONS_ENABLED_KEY, enabled)
            .putBoolean(SOUND_ENABLED_KEY, soundEnabled)
            .apply();
        // Disabling cancels the current notification. Enabling does not repost it.
        if (!enabled) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
        }
    }

    static boolean notificationsEnabled(Context context) {
        return preferences(context).getBoolean(NOTIFICATIONS_ENABLED_KEY, true);
    }

    static boolean soundEnabled(Context context) {
        return preferences(context).getBoolean(SOUND_ENABLED_KEY, true);
    }

    static synchronized void clear(Context context) {
        // Seen IDs are forgotten as well, so a redelivered push after a clear is counted again.
        preferences(context).edit().putInt(COUNT_KEY, 0).remove(SEEN_MESSAGE_IDS_KEY).apply();
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    static int readCount(Context context) {
        return normalizeCount(preferences(context).getInt(COUNT_KEY, 0));
    }

    static boolean isAppActive(Context context) {
        return appActive;
    }

    static boolean notificationPermissionGranted(Context context) {
        // No runtime permission is needed below API 33.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Never returns null. It returns "" for a null map or when no key has a non-blank value.
     */
    static String firstValue(Map<String, String> data, String... names) {
        if (data == null) {
            return "";
        }
        for (String name : names) {
            String value = clean(data.get(name));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static int normalizeCount(int count) {
        return Math.min(MAX_BADGE_COUNT, Math.max(0, count));
    }

    private static boolean rememberMessageId(Context context, String messageId) {
        SharedPreferences preferences = preferences(context);
        // The returned set is copied because a set from getStringSet must not be modified in
        // place.
        Set<String> existing = preferences.getStringSet(SEEN_MESSAGE_IDS_KEY, new HashSet<>());
        Set<String> updated = new HashSet<>(existing);
        if (!updated.add(messageId)) {
            return false;
        }
        // HashSet iteration has no order, so the cap of 200 drops arbitrary IDs, not the oldest.
        while (updated.size() > MAX_SEEN_MESSAGE_IDS) {
            updated.remove(updated.iterator().next());
        }
        preferences.edit().putStringSet(SEEN_MESSAGE_IDS_KEY, updated).apply();
        return true;
    }

    private static boolean isHistoryPlayback(Map<String, String> data) {
        String value = firstValue(
            data,
            "isHistoryPlayback",
            "is-history-playback",
            "is_history_playback",
            "historyPlayback",
            "history-playback",
            "history_playback"
        ).toLowerCase(Locale.ROOT);
        // Compared case-insensitively against "1", "true" and "yes".
        return "1".equals(value) || "true".equals(value) || "yes".equals(value);
    }

    private static void showNotification(
        Context context,
        int count,
        @Nullable Map<String, String> data,
        boolean audible
    ) {
        if (!notificationsEnabled(context)) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        // When data is present, a notification is posted even at count 0, as with
        // foreground-bridge pushes.
        if (count <= 0 && data == null) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        // The channel is created even when the permission is missing.
        ensureChannel(context);
        if (!notificationPermissionGranted(context)) {
            return;
        }
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("rscom.push.opened", true);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    intent.putExtra("rscom.push.data." + entry.getKey(), entry.getValue());
                }
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String sender = firstValue(
            data,
            "last-message-sender",
            "last_message_sender",
            "sender",
            "sender-name",
            "sender_name",
            "title",
            "from"
        );
        String body = firstValue(
            data,
            "last-message-body",
            "last_message_body",
            "body",
            "message",
            "content",
            "alert"
        );
        if (sender.isEmpty()) {
            sender = context.getString(R.string.app_name);
        }
        if (body.isEmpty()) {
            body = count + " 条未读消息";
        }
        boolean canMakeSound = audible && soundEnabled(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rscom)
            .setContentTitle(sender)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setNumber(count)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(!canMakeSound)
            .setSilent(!canMakeSound);
        // From API 26 the channel decides the sound. Older versions need the default sound set on
        // the notification.
        if (canMakeSound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is left as is. Its importance cannot be changed here after creation.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "消息通知",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("新消息提醒和桌面角标");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    private static String clean(@Nullable String value) {
        return value == null ? "" : value.trim();
    }
}
