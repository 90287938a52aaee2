package com.jaldemex.rscom.chat.app;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class RscomMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is stored here because MainActivity is only notified of the refresh and is
        // never passed the token.
        getSharedPreferences(RscomNotificationState.PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(RscomNotificationState.TOKEN_KEY, token)
            .apply();
        Log.i("RscomPush", "FCM token refreshed");
        MainActivity.notifyFCMTokenRefreshed();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        // Called before the refresh request, so the badge count and the seen-ID record are already
        // updated when MainActivity reacts.
        int badgeCount = RscomNotificationState.acceptPush(this, message.getData(), message.getMessageId());
        Log.i("RscomPush", "FCM data message received; badge=" + badgeCount + "; keys=" + message.getData().keySet());
        if (RscomNotificationState.isAppActive(this)) {
            MainActivity.requestForegroundMessageRefresh();
        } else {
            MainActivity.requestBackgroundRefresh();
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        Log.w("RscomPush", "FCM deleted pending messages; requesting MAM catch-up");
        // Dropped pushes never reach acceptPush, so the badge count is not raised for them.
        MainActivity.requestBackgroundRefresh();
    }
}
