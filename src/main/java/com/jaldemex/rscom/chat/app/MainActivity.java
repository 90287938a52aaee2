/*
 * Hosts the app's web view and links the page to native services: splash dismissal, theme,
 * external links, file transfers, push registration and notification state, and speech
 * recognition. Page requests arrive either through JavaScript interfaces or as JSON web messages.
 * Each web message is checked for origin, size and action, then handled on the UI thread or on one
 * shared download thread. Results return through the message's reply proxy or as window
 * CustomEvents run with evaluateJavascript. Lifecycle callbacks record the background time in
 * shared preferences and stage a foreground-resume payload that stays stored until the page
 * confirms it by request id. Static weak references let service code and the download thread reach
 * the live activity.
 */
package com.jaldemex.rscom.chat.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Extends the Capacitor bridge activity, so getBridge() and the inherited bridge field give the
 * hosting WebView. Most state here is per instance. The activity weak references, the download
 * executor and the last download status are static and shared across instances.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Volatile because hideSplash sets it from the WebView's JavaScript thread, while the splash
     * keep-on-screen condition and UI-thread code read it. It stays true for the life of the
     * instance once the page signals readiness.
     */
    private volatile boolean webReady = false;

    /**
     * A full-screen view added over the decor view on devices older than API 31, where the
     * platform splash API is not used. It is null when no overlay is showing.
     */
    private View legacyOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so the launch window already matches the
        // stored light or dark appearance. setTheme has no effect on views that were inflated
        // before it.
        String appearance = RscomNativeTheme.readEffectiveAppearance(this);
        setTheme(RscomNativeTheme.isDark(appearance)
            ? R.style.AppTheme_NoActionBarLaunchDark
            : R.style.AppTheme_NoActionBarLaunch);

        // On API 31 and later the system splash stays up until webReady turns true, which happens
        // only when the page calls SplashBridge.hideSplash. installSplashScreen has to run before
        // super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            splashScreen.setKeepOnScreenCondition(() -> !webReady);
        }
        super.onCreate(savedInstanceState);
        // The bridge and its WebView exist only after super.onCreate, so the theme is applied to
        // the WebView here. The null checks pass null instead of failing if the bridge did not
        // come up.
        RscomNativeTheme.apply(
            this,
            getBridge() == null ? null : getBridge().getWebView(),
            appearance
        );
        // Removes leftover APK files from the package-updates folder each time the activity is
        // created, so installers from earlier sessions do not pile up.
        cleanupStalePackageInstallers();
        // Called here and again from onStart. Per-bridge flags stop the web-message listeners from
        // being added twice, while the JavaScript interfaces are added again on each call.
        configureWebViewBridges();
        // Set here, not only in onStart, so static entry points such as requestBackgroundRefresh
        // can reach this instance as soon as it is created.
        backgroundActivity = new WeakReference<>(this);
        RscomNotificationState.setAppActive(this, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // currentActivity marks the started, foreground instance and is cleared in onStop.
        // backgroundActivity survives onStop and is cleared only in onDestroy.
        currentActivity = new WeakReference<>(this);
        backgroundActivity = new WeakReference<>(this);
        configureWebViewBridges();
    }

    /**
     * Installs every page-facing bridge on the current WebView and, on older devices, the splash
     * overlay. It returns early while the bridge or WebView is missing, so it is safe to call
     * again from onStart.
     */
    private void configureWebViewBridges() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }

        WebView webView = getBridge().getWebView();

        // Exposes the app version to the web layer
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getVersion() {
                return "1.6.4";
            }
        }, "RscomAppInfo");

        // hideSplash is called on a WebView background thread. It first sets webReady, then moves
        // to the UI thread to flush the app-state and background-refresh events that were held
        // back while the page was not ready.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void hideSplash() {
                webReady = true;
                runOnUiThread(() -> {
                    emitPendingAppStateEvent();
                    emitPendingBackgroundRefreshEvent();
                });
                // Devices below API 31 have no system splash to release, so the page's signal
                // removes the manual overlay instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    runOnUiThread(() -> removeLegacyOverlay());
                }
            }
        }, "SplashBridge");

        // RscomRuntime gives the page a fixed update channel and version string. Neither value is
        // read from the package manager.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getUpdateChannel() {
                return "stable";
            }

            @JavascriptInterface
            public String getVersion() {
                return "1.6.4";
            }
        }, "RscomRuntime");

        // Theme messages from the page are passed unparsed, together with the WebView, to
        // RscomNativeTheme.handleMessage.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String payload) {
                RscomNativeTheme.handleMessage(MainActivity.this, webView, payload);
            }
        }, "rscomTheme");
        // Re-applies the stored appearance after the bridges are installed, so a WebView
        // configured again in onStart matches the current setting.
        RscomNativeTheme.apply(
            this,
            webView,
            RscomNativeTheme.readEffectiveAppearance(this)
        );
        // Each registration is guarded by its own flag and by WEB_MESSAGE_LISTENER support. On
        // WebViews without that feature none of these four bridges exist, and page calls to them
        // find no object.
        registerExternalLinkBridge(webView);
        registerFileDownloadBridge(webView);
        registerNotificationBridge(webView);
        registerSpeechBridge(webView);

        // The overlay is added only if none is showing and the page has not hidden the splash
        // yet. It covers the decor view until removeLegacyOverlay runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && legacyOverlay == null && !webReady) {
            View overlay = new View(this);
            String appearance = RscomNativeTheme.readEffectiveAppearance(this);
            // The overlay uses the dark or light splash drawable that matches the appearance used
            // for the launch theme, so the switch from window to overlay does not flash.
            overlay.setBackground(getDrawable(
                RscomNativeTheme.isDark(appearance) ? R.drawable.splash_bg_dark : R.drawable.splash_bg
            ));
            ((ViewGroup) getWindow().getDecorView()).addView(
                overlay,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );
            legacyOverlay = overlay;
        }
    }

    /**
     * Weak references keep these static fields from holding a destroyed activity. They are
     * volatile because the download executor and static callers read them from other threads.
     */
    private static volatile WeakReference<MainActivity> currentActivity =
        new WeakReference<>(null);
    private static volatile WeakReference<MainActivity> backgroundActivity =
        new WeakReference<>(null);

    /**
     * True only between onResume and onPause. It gates app-state events, foreground notifications,
     * notification sounds and foreground message refresh.
     */
    private boolean activityResumed = false;
    /**
     * JSON detail for the next background-refresh event. A newer request replaces it, and it is
     * cleared as soon as it is dispatched.
     */
    private String pendingBackgroundRefreshEvent;
    /**
     * The lifecycle preferences hold the last pause time in epoch milliseconds and the staged
     * foreground-resume JSON. Both survive process death.
     */
    private static final String LIFECYCLE_PREFERENCES = "rscom.lifecycle.v1";
    private static final String BACKGROUNDED_AT_KEY = "backgrounded-at";
    private static final String PENDING_FOREGROUND_RESUME_KEY = "pending-foreground-resume";
    /**
     * Makes staging idempotent within one activation: once set, staging returns the stored payload
     * instead of building a new request id. onStop resets it.
     */
    private boolean foregroundResumeStagedForCurrentActivation = false;
    /**
     * Five minutes, 300,000 ms. This is the assumed background start when no pause time is known,
     * for example after a cold start.
     */
    private static final long FOREGROUND_COLD_START_LOOKBACK_MS = 5 * 60 * 1000L;
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult uses them to route
     * each result.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 7301;
    private static final int MICROPHONE_PERMISSION_REQUEST = 7303;
    /**
     * Separate preferences file that holds the last push token received from Firebase messaging.
     */
    private static final String FCM_PREFERENCES = "rscom.notifications.v1";
    private static final String FCM_TOKEN_KEY = "fcm-token";
    /**
     * Request id of a push registration that is waiting for the notification permission dialog. A
     * later register call overwrites it.
     */
    private String pendingPushRegistrationRequestId;
    private SpeechRecognizer speechRecognizer;
    /**
     * Locale and request id kept while the microphone permission dialog is open. After each result
     * they are reset to zh-CN and null.
     */
    private String pendingSpeechLocale = "zh-CN";
    private String pendingSpeechRequestId;
    /**
     * Id of the running recognition session. Recognizer callbacks compare against it so events
     * from a replaced or finished session are dropped.
     */
    private String activeSpeechRequestId;
    /**
     * Per-bridge guards so each web-message listener is added once per activity instance.
     */
    private boolean externalLinkBridgeRegistered = false;
    private boolean fileBridgeRegistered = false;
    private boolean notificationBridgeRegistered = false;
    private boolean speechBridgeRegistered = false;

    /**
     * Holds a verified APK and its reply channel while the user is sent to the unknown-sources
     * settings screen. onResume picks it up again.
     */
    private static final class PendingPackageInstall {
        final File file;
        final String requestId;
        final JavaScriptReplyProxy replyProxy;

        PendingPackageInstall(File file, String requestId, JavaScriptReplyProxy replyProxy) {
            this.file = file;
            this.requestId = requestId;
            this.replyProxy = replyProxy;
        }
    }

    /**
     * pendingPackageInstall waits for the install permission. activePackageInstallerFile is the
     * APK last handed to the system installer, and the next onResume deletes it.
     */
    private PendingPackageInstall pendingPackageInstall;
    private File activePackageInstallerFile;

    @Override
    public void onPause() {
        // Records the pause time with an asynchronous apply. Staging and completion later read it
        // as the start of the background period.
        activityResumed = false;
        getSharedPreferences(LIFECYCLE_PREFERENCES, MODE_PRIVATE)
            .edit()
            .putLong(BACKGROUNDED_AT_KEY, System.currentTimeMillis())
            .apply();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Order matters here. Staging runs before emitting so the page sees a fresh payload. The
        // previous installer file is cleaned up before a pending install resumes; in the other
        // order, the APK just handed to the installer would be deleted at once.
        super.onResume();
        activityResumed = true;
        currentActivity = new WeakReference<>(this);
        backgroundActivity = new WeakReference<>(this);
        RscomNotificationState.setAppActive(this, true);
        stageForegroundResumeEventIfNeeded();
        if (webReady) {
            emitPendingAppStateEvent();
        }
        cleanupActivePackageInstaller();
        resumePendingPackageInstall();
    }

    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 bytes. Any download that grows past this is aborted.
     */
    private static final long MAX_DOWNLOAD_BYTES = 1024L * 1024L * 1024L;
    private static final int MEDIA_WRITE_PERMISSION_REQUEST = 7302;
    /**
     * A single worker thread, so downloads run one at a time in the order they were queued. It is
     * static and shared by every activity instance.
     */
    private static final ExecutorService FILE_DOWNLOAD_EXECUTOR =
        Executors.newSingleThreadExecutor();
    /**
     * The most recent file status string. It is written from any thread and published again to the
     * page when the file bridge registers.
     */
    private static volatile String lastDownloadStatus = "idle";
    private PendingMediaDownload pendingMediaDownload;

    /**
     * Captures a save-media request while the WRITE_EXTERNAL_STORAGE prompt is open on devices
     * older than API 29. Only one can wait at a time.
     */
    private static final class PendingMediaDownload {
        final Uri uri;
        final String name;
        final String mime;
        final String bearerToken;
        final String requestId;
        final JavaScriptReplyProxy replyProxy;

        PendingMediaDownload(
            Uri uri,
            String name,
            String mime,
            String bearerToken,
            String requestId,
            JavaScriptReplyProxy replyProxy
        ) {
            this.uri = uri;
            this.name = name;
            this.mime = mime;
            this.bearerToken = bearerToken;
            this.requestId = requestId;
            this.replyProxy = replyProxy;
        }
    }

    /**
     * Builds or returns the foreground-resume payload. It is synchronized with
     * completeForegroundResume so staging and completion do not interleave on the shared
     * preference. It keeps the earliest known background time. For example, a stored pause at 1000
     * and an unconfirmed payload saying 800 give backgroundedAt 800. With neither known, it uses
     * now minus five minutes, but never below 1.
     */
    private synchronized String stageForegroundResumeEventIfNeeded() {
        SharedPreferences preferences = getSharedPreferences(
            LIFECYCLE_PREFERENCES,
            MODE_PRIVATE
        );
        String existing = preferences.getString(PENDING_FOREGROUND_RESUME_KEY, null);
        // Within one activation, repeat calls return the stored payload unchanged, so the page
        // keeps a stable request id to confirm.
        if (foregroundResumeStagedForCurrentActivation) return existing;

        long now = System.currentTimeMillis();
        long backgroundedAt = preferences.getLong(BACKGROUNDED_AT_KEY, 0);
        try {
            // An unconfirmed payload from an earlier activation still carries its start time.
            // Merging it keeps a background period that the page never confirmed.
            if (existing != null && !existing.trim().isEmpty()) {
                long pendingBackgroundedAt = new JSONObject(existing)
                    .optLong("backgroundedAt", 0);
                if (pendingBackgroundedAt > 0) {
                    backgroundedAt = backgroundedAt > 0
                        ? Math.min(backgroundedAt, pendingBackgroundedAt)
                        : pendingBackgroundedAt;
                }
            }
            if (backgroundedAt <= 0) {
                // Example: now = 1,000,000 gives 1,000,000 − 300,000 = 700,000. Math.max keeps the
                // value positive even if the clock is below five minutes.
                backgroundedAt = Math.max(1, now - FOREGROUND_COLD_START_LOOKBACK_MS);
            }
            String payload = new JSONObject()
                .put("requestId", "android-fg-" + UUID.randomUUID())
                .put("isActive", true)
                .put("backgroundedAt", backgroundedAt)
                .put("activatedAt", now)
                .toString();
            // Each new payload gets a fresh random request id and replaces any older unconfirmed
            // one in preferences.
            preferences.edit().putString(PENDING_FOREGROUND_RESUME_KEY, payload).apply();
            foregroundResumeStagedForCurrentActivation = true;
            return payload;
        } catch (Exception error) {
            Log.w("RscomLifecycle", "Unable to create foreground event", error);
            // The flag stays false on failure, so the next resume or consume request tries staging
            // again.
            return null;
        }
    }

    /**
     * Sends the staged foreground payload to the page as rscom:native-app-state. The JSON is
     * inserted as an object literal. It is not cleared here, so each call repeats the same event
     * until the page completes it by id.
     */
    private void emitPendingAppStateEvent() {
        if (!activityResumed || getBridge() == null || getBridge().getWebView() == null) return;
        String payload = getSharedPreferences(LIFECYCLE_PREFERENCES, MODE_PRIVATE)
            .getString(PENDING_FOREGROUND_RESUME_KEY, null);
        if (payload == null || payload.trim().isEmpty()) return;
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('rscom:native-app-state',{detail:"
                + payload + "}));",
            null
        );
    }

    /**
     * Tells the page the app went inactive, using the pause time saved in onPause. The current
     * time is used only if that key is missing. It does nothing until the page has signalled
     * readiness.
     */
    private void emitInactiveAppStateEvent() {
        if (!webReady || getBridge() == null || getBridge().getWebView() == null) return;
        long backgroundedAt = getSharedPreferences(LIFECYCLE_PREFERENCES, MODE_PRIVATE)
            .getLong(BACKGROUNDED_AT_KEY, System.currentTimeMillis());
        try {
            String payload = new JSONObject()
                .put("isActive", false)
                .put("backgroundedAt", backgroundedAt)
                .toString();
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('rscom:native-app-state',{detail:"
                    + payload + "}));",
                null
            );
        } catch (Exception error) {
            Log.w("RscomLifecycle", "Unable to emit inactive app state", error);
        }
    }

    /**
     * Clears the staged payload only when the page returns its exact request id. The pause time is
     * removed only if it is not later than activatedAt. Example: activatedAt 5000 and pause 4000
     * removes it; a pause at 6000 means the app went to the background again, so it is kept for
     * the next staging.
     */
    private synchronized boolean completeForegroundResume(String requestId) {
        if (requestId == null || requestId.trim().isEmpty()) return false;
        SharedPreferences preferences = getSharedPreferences(
            LIFECYCLE_PREFERENCES,
            MODE_PRIVATE
        );
        String payload = preferences.getString(PENDING_FOREGROUND_RESUME_KEY, null);
        if (payload == null || payload.trim().isEmpty()) return false;
        try {
            JSONObject parsed = new JSONObject(payload);
            if (!requestId.trim().equals(parsed.optString("requestId", ""))) return false;
            long activatedAt = parsed.optLong("activatedAt", 0);
            long backgroundedAt = preferences.getLong(BACKGROUNDED_AT_KEY, 0);
            SharedPreferences.Editor editor = preferences
                .edit()
                .remove(PENDING_FOREGROUND_RESUME_KEY);
            if (
                activatedAt > 0
                    && backgroundedAt > 0
                    && backgroundedAt <= activatedAt
            ) {
                editor.remove(BACKGROUNDED_AT_KEY);
            }
            editor.apply();
            return true;
        } catch (Exception error) {
            Log.w("RscomLifecycle", "Unable to complete foreground event", error);
            return false;
        }
    }

    @Override
    public void onStop() {
        // Resetting the flag lets the next onResume stage a new request id. The inactive event
        // goes out while the bridge is still attached.
        foregroundResumeStagedForCurrentActivation = false;
        RscomNotificationState.setAppActive(this, false);
        emitInactiveAppStateEvent();
        // Another instance may already have taken the static slot, so it is cleared only if it
        // still points at this activity.
        if (isCurrentActivity(this)) {
            currentActivity = new WeakReference<>(null);
        }
        super.onStop();
    }

    /**
     * Static entry point that may be called off the UI thread. It uses backgroundActivity, so it
     * still reaches a stopped activity. The event is queued and dispatched at once if the page is
     * ready, otherwise when hideSplash runs.
     */
    static void requestBackgroundRefresh() {
        MainActivity activity = backgroundActivity.get();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(activity::queueBackgroundRefreshEvent);
    }

    /**
     * Only a resumed foreground instance is asked to refresh. Requests while the app is in the
     * background are dropped, not queued.
     */
    static void requestForegroundMessageRefresh() {
        MainActivity activity = currentActivity.get();
        if (activity == null || activity.isFinishing() || !activity.activityResumed) return;
        activity.runOnUiThread(activity::emitForegroundMessageRefresh);
    }

    private void emitForegroundMessageRefresh() {
        if (!webReady || getBridge() == null || getBridge().getWebView() == null) return;
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('rscom:native-message-refresh'));",
            null
        );
    }

    /**
     * Tells the page the push token changed. The event has no token, so the page has to request
     * registration again to get the new value.
     */
    static void notifyFCMTokenRefreshed() {
        MainActivity activity = backgroundActivity.get();
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> activity.emitNativePushEvent(
            "token-refreshed", "", "", "", "", ""
        ));
    }

    /**
     * Builds a background-refresh request. If no pause time is stored it assumes one five seconds
     * before now. An undelivered earlier request is overwritten, so only the latest is kept.
     */
    private void queueBackgroundRefreshEvent() {
        long backgroundedAt = getSharedPreferences(LIFECYCLE_PREFERENCES, MODE_PRIVATE)
            .getLong(BACKGROUNDED_AT_KEY, System.currentTimeMillis() - 5_000);
        try {
            pendingBackgroundRefreshEvent = new JSONObject()
                .put("requestId", "android-bg-" + UUID.randomUUID())
                .put("backgroundedAt", backgroundedAt)
                .put("requestedAt", System.currentTimeMillis())
                .toString();
            if (webReady) emitPendingBackgroundRefreshEvent();
        } catch (Exception error) {
            Log.w("RscomLifecycle", "Unable to create Android background refresh event", error);
        }
    }

    /**
     * Takes the pending payload and clears it before dispatching, so each request is sent once.
     * Callers check webReady before calling.
     */
    private void emitPendingBackgroundRefreshEvent() {
        if (
            pendingBackgroundRefreshEvent == null
                || getBridge() == null
                || getBridge().getWebView() == null
        ) return;
        String payload = pendingBackgroundRefreshEvent;
        pendingBackgroundRefreshEvent = null;
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('rscom:native-background-refresh',{detail:"
                + payload + "}));",
            null
        );
    }

    private void registerNotificationBridge(WebView webView) {
        if (notificationBridgeRegistered
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) return;
        WebViewCompat.addWebMessageListener(
            webView,
            "AndroidNotificationBridge",
            Collections.singleton("https://localhost"),
            this::handleNotificationBridgeMessage
        );
        notificationBridgeRegistered = true;
    }

    /**
     * Handles notification commands from the page. It checks main frame, origin, a 16 × 1024 =
     * 16,384 character body limit, then the action name. Every failure, including an unknown
     * action, replies failed: followed by the exception's simple class name.
     */
    private void handleNotificationBridgeMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            if (!isMainFrame || !isTrustedAppOrigin(sourceOrigin)) {
                throw new SecurityException("Untrusted message source");
            }
            String body = message.getData();
            if (body == null || body.length() > 16 * 1024) {
                throw new IllegalArgumentException("Invalid message size");
            }
            JSONObject json = new JSONObject(body);
            String action = json.optString("action", "");
            // The count defaults to 0. The reply carries whatever RscomNotificationState.calibrate
            // returns, prefixed with badge:.
            if ("set-badge".equals(action)) {
                postReply(
                    replyProxy,
                    "badge:" + RscomNotificationState.calibrate(this, json.optInt("count", 0))
                );
                return;
            }
            // A missing flag counts as true, so a partial message cannot turn notifications or
            // sound off.
            if ("set-notification-settings".equals(action)) {
                RscomNotificationState.setNotificationSettings(
                    this,
                    json.optBoolean("notificationsEnabled", true),
                    json.optBoolean("soundEnabled", true)
                );
                postReply(replyProxy, "settings-updated");
                return;
            }
            // Wraps a message the page already received in the same map shape used for pushes,
            // marked foregroundBridge. It is ignored unless the activity is resumed.
            if ("notify-message".equals(action)) {
                Map<String, String> data = new HashMap<>();
                data.put("foregroundBridge", "true");
                data.put("messageId", json.optString("messageId", ""));
                data.put("conversation_jid", json.optString("chatJid", ""));
                data.put("conversation_type", json.optString("kind", ""));
                data.put("title", json.optString("title", ""));
                data.put("body", json.optString("body", ""));
                data.put("isHistoryPlayback", json.optString("isHistoryPlayback", "false"));
                if (!activityResumed) {
                    postReply(replyProxy, "ignored-background");
                    return;
                }
                postReply(replyProxy, "notified:" + RscomNotificationState.acceptPush(
                    this,
                    data,
                    json.optString("messageId", "")
                ));
                return;
            }
            // The reply is sent before the sound plays. The resumed check is repeated on the UI
            // thread, because the app may pause in between.
            if ("play-notification-sound".equals(action)) {
                runOnUiThread(() -> {
                    if (!activityResumed) return;
                    playSystemNotificationSound();
                });
                postReply(replyProxy, "sound-requested");
                return;
            }
            // Registration runs on the UI thread because it may open a permission dialog. The
            // reply only confirms that it started; the outcome arrives later as a native push
            // event.
            if ("register".equals(action)) {
                String requestId = json.optString("requestId", "").trim();
                if (requestId.isEmpty()) throw new IllegalArgumentException("Missing requestId");
                runOnUiThread(() -> beginFCMRegistration(requestId));
                postReply(replyProxy, "registering");
                return;
            }
            if ("unregister".equals(action)) {
                unregisterFCM();
                postReply(replyProxy, "unregistered");
                return;
            }
            // Stages a payload if none exists for this activation, or reuses the current one, then
            // dispatches it while the activity is still resumed.
            if ("consume-foreground-resume".equals(action)) {
                runOnUiThread(() -> {
                    if (!activityResumed) return;
                    String pending = stageForegroundResumeEventIfNeeded();
                    if (pending != null) {
                        emitPendingAppStateEvent();
                    }
                });
                postReply(replyProxy, "foreground-resume-requested");
                return;
            }
            // Replies completed only when the id matched the staged payload; otherwise ignored.
            if ("complete-foreground-resume".equals(action)) {
                String requestId = json.optString("requestId", "").trim();
                if (requestId.isEmpty()) throw new IllegalArgumentException("Missing requestId");
                postReply(replyProxy, completeForegroundResume(requestId)
                    ? "completed"
                    : "ignored");
                return;
            }
            throw new IllegalArgumentException("Unsupported notification action");
        } catch (Exception error) {
            Log.e("RscomPush", "Rejected Android notification bridge request", error);
            postReply(replyProxy, "failed:" + error.getClass().getSimpleName());
        }
    }

    /**
     * Plays the default notification sound once. A missing ringtone or any playback error is
     * logged and ignored.
     */
    private void playSystemNotificationSound() {
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception error) {
            Log.w("RscomPush", "Unable to play Android notification sound", error);
        }
    }

    /**
     * On API 33 and later, POST_NOTIFICATIONS must be granted first. The request id is parked, and
     * onRequestPermissionsResult continues the flow.
     */
    private void beginFCMRegistration(String requestId) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !RscomNotificationState.notificationPermissionGranted(this)
        ) {
            pendingPushRegistrationRequestId = requestId;
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                NOTIFICATION_PERMISSION_REQUEST
            );
            return;
        }
        requestFCMToken(requestId);
    }

    /**
     * Fetches the push token and reports the result as a native push event. When no Firebase app
     * is initialised it reports PUSH_FIREBASE_NOT_CONFIGURED and makes no call. A successful token
     * is stored and sent with ANDROID_ID as the device id.
     */
    private void requestFCMToken(String requestId) {
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                emitNativePushEvent(
                    "error",
                    requestId,
                    "PUSH_FIREBASE_NOT_CONFIGURED",
                    "Firebase configuration is missing",
                    "",
                    ""
                );
                return;
            }
            // The completion listener is bound to this activity, so the Task API drops it if the
            // activity stops before the token arrives.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this, task -> {
                if (!task.isSuccessful() || task.getResult() == null
                    || task.getResult().trim().isEmpty()) {
                    emitNativePushEvent(
                        "error",
                        requestId,
                        "PUSH_REGISTRATION_FAILED",
                        task.getException() == null
                            ? "FCM token unavailable"
                            : task.getException().getMessage(),
                        "",
                        ""
                    );
                    return;
                }
                String token = task.getResult().trim();
                getSharedPreferences(FCM_PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putString(FCM_TOKEN_KEY, token)
                    .apply();
                String deviceId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
                );
                emitNativePushEvent(
                    "registered",
                    requestId,
                    "",
                    "",
                    token,
                    deviceId == null ? "" : deviceId
                );
            });
        } catch (Exception error) {
            emitNativePushEvent(
                "error",
                requestId,
                "PUSH_REGISTRATION_FAILED",
                error.getMessage(),
                "",
                ""
            );
        }
    }

    /**
     * Token deletion is started but not awaited. The stored token and the notification state are
     * cleared locally either way.
     */
    private void unregisterFCM() {
        try {
            if (!FirebaseApp.getApps(this).isEmpty()) {
                FirebaseMessaging.getInstance().deleteToken();
            }
        } catch (Exception error) {
            Log.w("RscomPush", "Unable to delete FCM token", error);
        }
        getSharedPreferences(FCM_PREFERENCES, MODE_PRIVATE)
            .edit()
            .remove(FCM_TOKEN_KEY)
            .apply();
        RscomNotificationState.clear(this);
    }

    /**
     * Sends a rscom:native-push-event with every field as a string, using an empty string for
     * null. Unlike the lifecycle events it does not wait for webReady.
     */
    private void emitNativePushEvent(
        String type,
        String requestId,
        String code,
        String message,
        String token,
        String deviceId
    ) {
        try {
            JSONObject event = new JSONObject()
                .put("type", type)
                .put("platform", "android")
                .put("requestId", requestId)
                .put("code", code == null ? "" : code)
                .put("error", message == null ? "" : message)
                .put("token", token == null ? "" : token)
                .put("deviceId", deviceId == null ? "" : deviceId);
            WebView webView = bridge == null ? null : bridge.getWebView();
            if (webView != null) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('rscom:native-push-event',{detail:"
                        + event + "}));",
                    null
                );
            }
        } catch (Exception error) {
            Log.w("RscomPush", "Unable to emit Android push event", error);
        }
    }

    /**
     * Routes each permission result by request code. Every branch clears its parked request before
     * acting, so a repeated or late result for the same code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MICROPHONE_PERMISSION_REQUEST) {
            String requestId = pendingSpeechRequestId;
            String locale = pendingSpeechLocale;
            pendingSpeechRequestId = null;
            pendingSpeechLocale = "zh-CN";
            // The request id is null if the request was stopped or replaced while the dialog was
            // open. In that case the result is ignored.
            if (requestId == null) return;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNativeSpeech(requestId, locale);
            } else {
                // A denial is reported as not-allowed followed by end, so the page's session still
                // closes.
                emitSpeechEvent(
                    requestId,
                    "error",
                    "not-allowed",
                    "Microphone permission denied",
                    "",
                    false
                );
                emitSpeechEvent(requestId, "end", "", "", "", false);
            }
            return;
        }
        if (requestCode == MEDIA_WRITE_PERMISSION_REQUEST) {
            PendingMediaDownload pending = pendingMediaDownload;
            pendingMediaDownload = null;
            if (pending == null) return;
            if (
                grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // The deferred save-media request is queued as a normal download. It carries no
                // package integrity fields.
                FILE_DOWNLOAD_EXECUTOR.execute(() -> downloadFile(
                    pending.uri,
                    pending.name,
                    pending.mime,
                    pending.bearerToken,
                    "save-media",
                    pending.requestId,
                    pending.replyProxy,
                    0,
                    "",
                    ""
                ));
            } else {
                publishFileActionStatus(
                    pending.replyProxy,
                    pending.requestId,
                    "failed:media-permission-denied"
                );
                Toast.makeText(
                    this,
                    "未获得存储权限，无法保存到相册",
                    Toast.LENGTH_SHORT
                ).show();
            }
            return;
        }
        // Only the notification code remains. Any other request code goes to the superclass alone.
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return;
        String requestId = pendingPushRegistrationRequestId;
        if (requestId == null) return;
        pendingPushRegistrationRequestId = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestFCMToken(requestId);
            return;
        }
        // A denial goes to the page as denied with PUSH_PERMISSION_DENIED, not as error.
        emitNativePushEvent(
            "denied",
            requestId,
            "PUSH_PERMISSION_DENIED",
            "Notification permission denied",
            "",
            ""
        );
    }

    /**
     * Exposes AndroidSpeechBridge with the same origin rule as the other bridges.
     */
    private void registerSpeechBridge(WebView webView) {
        if (speechBridgeRegistered
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) return;
        WebViewCompat.addWebMessageListener(
            webView,
            "AndroidSpeechBridge",
            Collections.singleton("https://localhost"),
            this::handleSpeechBridgeMessage
        );
        speechBridgeRegistered = true;
    }

    /**
     * Handles speech commands. The body is limited to 4096 characters and the action is
     * lowercased. A sanitised, non-empty request id is required. For start, the locale must be 2–3
     * letters with an optional 2–4 letter suffix: en-US passes, while zh-Hans-CN falls back to
     * zh-CN. The work runs on the UI thread.
     */
    private void handleSpeechBridgeMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            if (!isMainFrame || !isTrustedAppOrigin(sourceOrigin)) {
                throw new SecurityException("Untrusted message source");
            }
            String body = message.getData();
            if (body == null || body.length() > 4096) {
                throw new IllegalArgumentException("Invalid message size");
            }
            JSONObject command = new JSONObject(body);
            String action = command.optString("action", "").trim().toLowerCase(Locale.ROOT);
            String requestId = sanitizeRequestId(command.optString("requestId", ""));
            if (requestId.isEmpty()) {
                throw new IllegalArgumentException("Missing request id");
            }
            if ("start".equals(action)) {
                String locale = command.optString("locale", "zh-CN").trim();
                String safeLocale = locale.matches("^[a-zA-Z]{2,3}(?:-[a-zA-Z]{2,4})?$")
                    ? locale
                    : "zh-CN";
                runOnUiThread(() -> beginNativeSpeech(requestId, safeLocale));
                postReply(replyProxy, "starting");
                return;
            }
            if ("stop".equals(action)) {
                runOnUiThread(() -> stopNativeSpeech(requestId, false));
                postReply(replyProxy, "stopping");
                return;
            }
            if ("abort".equals(action)) {
                runOnUiThread(() -> stopNativeSpeech(requestId, true));
                postReply(replyProxy, "aborting");
                return;
            }
            throw new IllegalArgumentException("Unsupported speech action");
        } catch (Exception error) {
            Log.w("RscomSpeech", "Rejected speech bridge message", error);
            postReply(replyProxy, "failed:" + error.getClass().getSimpleName());
        }
    }

    /**
     * Aborts any running session first, which sends end for it. Clearing the parked id means the
     * result of an older permission dialog is ignored.
     */
    private void beginNativeSpeech(String requestId, String locale) {
        String currentRequestId = activeSpeechRequestId;
        if (currentRequestId != null) {
            stopNativeSpeech(currentRequestId, true);
        }
        pendingSpeechRequestId = null;
        if (
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingSpeechRequestId = requestId;
            pendingSpeechLocale = locale;
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                MICROPHONE_PERMISSION_REQUEST
            );
            return;
        }
        startNativeSpeech(requestId, locale);
    }

    /**
     * Sets the active id before anything can fail, so finishSpeechSession recognizes this session
     * on early errors. A new recognizer is created for each session and asks for one result with
     * partial results enabled.
     */
    private void startNativeSpeech(String requestId, String locale) {
        activeSpeechRequestId = requestId;
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            emitSpeechEvent(
                requestId,
                "error",
                "service-not-allowed",
                "Speech recognition service unavailable",
                "",
                false
            );
            finishSpeechSession(requestId);
            return;
        }
        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    // Every callback checks the active id, so a recognizer that was replaced or
                    // aborted cannot post events under a newer session.
                    if (isActiveSpeechRequest(requestId)) {
                        emitSpeechEvent(requestId, "start", "", "", "", false);
                    }
                }

                @Override
                public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {}

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {}

                @Override
                public void onError(int error) {
                    if (!isActiveSpeechRequest(requestId)) return;
                    emitSpeechEvent(
                        requestId,
                        "error",
                        mapSpeechError(error),
                        "Android SpeechRecognizer error " + error,
                        "",
                        false
                    );
                    finishSpeechSession(requestId);
                }

                @Override
                public void onResults(Bundle results) {
                    if (!isActiveSpeechRequest(requestId)) return;
                    emitSpeechResult(requestId, results, true);
                    finishSpeechSession(requestId);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    if (!isActiveSpeechRequest(requestId)) return;
                    emitSpeechResult(requestId, partialResults, false);
                }

                @Override
                public void onEvent(int eventType, Bundle params) {}
            });
            // The calling_package extra carries the app's own package name alongside the standard
            // recognizer extras.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra("calling_package", getPackageName());
            speechRecognizer.startListening(intent);
        } catch (Exception error) {
            Log.w("RscomSpeech", "Unable to start Android speech recognition", error);
            emitSpeechEvent(
                requestId,
                "error",
                "audio-capture",
                error.getMessage(),
                "",
                false
            );
            finishSpeechSession(requestId);
        }
    }

    /**
     * Only the first hypothesis is sent. Missing, empty or blank results produce no event.
     */
    private void emitSpeechResult(String requestId, Bundle bundle, boolean isFinal) {
        List<String> matches = bundle == null
            ? null
            : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty() || matches.get(0) == null || matches.get(0).trim().isEmpty()) {
            return;
        }
        emitSpeechEvent(requestId, "result", "", "", matches.get(0), isFinal);
    }

    /**
     * If the id is still waiting on the permission dialog, the wait is cancelled and end is sent.
     * Abort cancels and finishes at once. Stop only asks the recognizer to stop listening; the
     * final result and end then arrive through onResults or onError.
     */
    private void stopNativeSpeech(String requestId, boolean abort) {
        if (requestId.equals(pendingSpeechRequestId)) {
            pendingSpeechRequestId = null;
            emitSpeechEvent(requestId, "end", "", "", "", false);
            return;
        }
        if (!isActiveSpeechRequest(requestId)) return;
        if (speechRecognizer == null) {
            finishSpeechSession(requestId);
            return;
        }
        if (abort) {
            try {
                speechRecognizer.cancel();
            } catch (Exception ignored) {
            }
            finishSpeechSession(requestId);
            return;
        }
        try {
            speechRecognizer.stopListening();
        } catch (Exception error) {
            emitSpeechEvent(requestId, "error", "native-error", error.getMessage(), "", false);
            finishSpeechSession(requestId);
        }
    }

    private boolean isActiveSpeechRequest(String requestId) {
        return requestId != null && requestId.equals(activeSpeechRequestId);
    }

    /**
     * Ends the session once. The fields are cleared before destroy, so callbacks fired during
     * teardown fail the active-id check. Exactly one end event is sent per session.
     */
    private void finishSpeechSession(String requestId) {
        if (!isActiveSpeechRequest(requestId)) return;
        SpeechRecognizer recognizer = speechRecognizer;
        speechRecognizer = null;
        activeSpeechRequestId = null;
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
        }
        emitSpeechEvent(requestId, "end", "", "", "", false);
    }

    /**
     * Turns platform error codes into the error names used by the Web Speech API, such as
     * no-speech or network. Unlisted codes become native-error.
     */
    private static String mapSpeechError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_CLIENT:
                return "aborted";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return "network";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            default:
                return "native-error";
        }
    }

    /**
     * Sends a rscom:native-speech-event with all text fields as strings. JSON building or dispatch
     * failures are only logged.
     */
    private void emitSpeechEvent(
        String requestId,
        String type,
        String error,
        String message,
        String transcript,
        boolean isFinal
    ) {
        try {
            JSONObject event = new JSONObject()
                .put("requestId", requestId)
                .put("type", type)
                .put("source", "android-native")
                .put("error", error == null ? "" : error)
                .put("message", message == null ? "" : message)
                .put("transcript", transcript == null ? "" : transcript)
                .put("isFinal", isFinal);
            WebView webView = bridge == null ? null : bridge.getWebView();
            if (webView != null) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('rscom:native-speech-event',{detail:"
                        + event + "}));",
                    null
                );
            }
        } catch (Exception emitError) {
            Log.w("RscomSpeech", "Unable to emit Android speech event", emitError);
        }
    }

    /**
     * After registering, it sends the last stored file status to the page, so a reloaded page sees
     * the most recent result.
     */
    private void registerFileDownloadBridge(WebView webView) {
        if (
            fileBridgeRegistered
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            return;
        }

        WebViewCompat.addWebMessageListener(
            webView,
            "AndroidFileBridge",
            Collections.singleton("https://localhost"),
            this::handleFileDownloadMessage
        );
        fileBridgeRegistered = true;
        publishStatusToWebView(lastDownloadStatus);
    }

    private void registerExternalLinkBridge(WebView webView) {
        if (
            externalLinkBridgeRegistered
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) return;
        WebViewCompat.addWebMessageListener(
            webView,
            "AndroidExternalLinks",
            Collections.singleton("https://localhost"),
            this::handleExternalLinkMessage
        );
        externalLinkBridgeRegistered = true;
    }

    /**
     * Handles link commands. open-http-link needs an http or https URL with a host and no user
     * info. Any other action must be the app-market request for this app's own package. Opening
     * runs on the UI thread and the reply reports whether an activity started.
     */
    private void handleExternalLinkMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            if (!isMainFrame || !isTrustedAppOrigin(sourceOrigin)) {
                throw new SecurityException("Untrusted message source");
            }
            String body = message.getData();
            if (body == null || body.length() > 4096) {
                throw new IllegalArgumentException("Invalid message size");
            }
            JSONObject command = new JSONObject(body);
            String action = command.optString("action", "").trim();
            if ("open-http-link".equals(action)) {
                Uri url = Uri.parse(command.optString("url", "").trim());
                if (!isTrustedHttpLink(url)) {
                    throw new SecurityException("Untrusted HTTP link");
                }
                runOnUiThread(() -> postReply(
                    replyProxy,
                    openExternalHttpLink(url)
                        ? "opened:http"
                        : "failed:http-unavailable"
                ));
                return;
            }
            String packageName = command.optString("packageName", "").trim();
            if (!isTrustedMarketRequest(action, packageName, getPackageName())) {
                throw new SecurityException("Untrusted app market request");
            }
            runOnUiThread(() -> postReply(
                replyProxy,
                openAndroidAppMarket() ? "opened:market" : "failed:market-unavailable"
            ));
        } catch (Exception error) {
            Log.e("RscomExternalLinks", "Rejected Android external link request", error);
            postReply(replyProxy, "failed:" + error.getClass().getSimpleName());
        }
    }

    /**
     * Adds the BROWSABLE category to the view intent. If no activity can handle it, a toast is
     * shown and false is returned.
     */
    private boolean openExternalHttpLink(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (Exception error) {
            Toast.makeText(
                this,
                "无法打开浏览器，请稍后重试",
                Toast.LENGTH_SHORT
            ).show();
            return false;
        }
    }

    /**
     * Requires the http or https scheme, a non-empty host and no user info. Example: a URL with
     * user@ before the host is refused.
     */
    static boolean isTrustedHttpLink(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            && uri.getHost() != null
            && !uri.getHost().isEmpty()
            && uri.getUserInfo() == null;
    }

    /**
     * Tries the market-scheme URI first. If no store app handles it, it falls back to the web page
     * from buildAppMarketWebUri. A toast is shown only when both fail.
     */
    private boolean openAndroidAppMarket() {
        try {
            startActivity(new Intent(
                Intent.ACTION_VIEW,
                buildAppMarketUri(getPackageName())
            ).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    buildAppMarketWebUri(getPackageName())
                ).addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            } catch (Exception error) {
                Toast.makeText(
                    this,
                    "无法打开应用市场，请稍后重试",
                    Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        }
    }

    /**
     * Matches only the open-app-market action for the current package. Any other package name, or
     * a null current package, is refused.
     */
    static boolean isTrustedMarketRequest(
        String action,
        String packageName,
        String currentPackageName
    ) {
        return "open-app-market".equals(action)
            && currentPackageName != null
            && currentPackageName.equals(packageName);
    }

    /**
     * Builds the market scheme's details URI with the package name as the id query parameter. The
     * builder encodes the value.
     */
    static Uri buildAppMarketUri(String packageName) {
        return new Uri.Builder()
            .scheme("market")
            .authority("details")
            .appendQueryParameter("id", packageName)
            .build();
    }

    /**
     * The package name is URL-encoded before it is appended as the query value.
     */
    static Uri buildAppMarketWebUri(String packageName) {
        return Uri.parse(
            "https://a.app.qq.com/o/simple.jsp?pkgname=" + Uri.encode(packageName)
        );
    }

    /**
     * Handles file commands. After the origin and size checks it normalises the action, then
     * parses and checks the URL. It cleans the name and resolves the MIME type, publishes a start
     * status and queues the work on the download thread. The request id may be empty, in which
     * case status replies are bare strings.
     */
    private void handleFileDownloadMessage(
        WebView view,
        WebMessageCompat message,
        Uri sourceOrigin,
        boolean isMainFrame,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            if (!isMainFrame || !isTrustedAppOrigin(sourceOrigin)) {
                throw new SecurityException("Untrusted message source");
            }

            String body = message.getData();
            if (body == null || body.length() > 16 * 1024) {
                throw new IllegalArgumentException("Invalid message size");
            }

            JSONObject command = new JSONObject(body);
            String action = normalizeFileAction(command.optString("action", "download"));
            String requestId = sanitizeRequestId(command.optString("requestId", ""));
            // Reading the clipboard needs no URL, so it is handled before URL validation.
            if ("read-clipboard-image".equals(action)) {
                publishClipboardImage(replyProxy, requestId);
                return;
            }
            Uri downloadUri = Uri.parse(command.optString("url", "").trim());
            if (!isSafeDownloadUri(downloadUri)) {
                throw new IllegalArgumentException("Unsupported download URL");
            }
            String downloadName = sanitizeFileName(
                command.optString("name", ""),
                downloadUri
            );
            String declaredMime = command.optString("mime", "");
            String mime = resolveMimeType(downloadName, declaredMime);
            String bearerToken = sanitizeBearerToken(command.optString("bearerToken", ""));
            long expectedSize = 0;
            String expectedSha256 = "";
            String expectedVersion = "";
            // Package installs must give a positive size, a 64-character lowercase hex SHA-256 and
            // a version such as 2.0.1 or 2.0.1-beta.1. The MIME type is then forced to the APK
            // type.
            if ("install-package".equals(action)) {
                expectedSize = command.optLong("expectedSize", 0);
                expectedSha256 = command.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
                expectedVersion = command.optString("expectedVersion", "").trim();
                if (
                    expectedSize <= 0
                        || !expectedSha256.matches("^[a-f0-9]{64}$")
                        || !expectedVersion.matches(
                            "^\\d+\\.\\d+\\.\\d+(?:-[0-9A-Za-z.-]+)?$"
                        )
                ) {
                    throw new IllegalArgumentException("Invalid package integrity metadata");
                }
                mime = "application/vnd.android.package-archive";
            }
            publishFileActionStatus(
                replyProxy,
                requestId,
                ("copy".equals(action)
                    ? "copying:"
                    : "preview".equals(action)
                        ? "opening:"
                        : "save-media".equals(action)
                            ? "saving-media:"
                            : "downloading:") + downloadName
            );
            // Below API 29, writing to the public gallery needs storage permission. The request is
            // parked and resumed from onRequestPermissionsResult. A second one while the first
            // waits is refused.
            if (
                "save-media".equals(action)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (pendingMediaDownload != null) {
                    throw new IllegalStateException("Media permission request already pending");
                }
                pendingMediaDownload = new PendingMediaDownload(
                    downloadUri,
                    downloadName,
                    mime,
                    bearerToken,
                    requestId,
                    replyProxy
                );
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MEDIA_WRITE_PERMISSION_REQUEST
                );
                return;
            }
            // Effectively final copies, so the values reassigned above can be captured by the
            // lambda.
            final String finalMime = mime;
            final long finalExpectedSize = expectedSize;
            final String finalExpectedSha256 = expectedSha256;
            final String finalExpectedVersion = expectedVersion;
            FILE_DOWNLOAD_EXECUTOR.execute(() -> downloadFile(
                downloadUri,
                downloadName,
                finalMime,
                bearerToken,
                action,
                requestId,
                replyProxy,
                finalExpectedSize,
                finalExpectedSha256,
                finalExpectedVersion
            ));
            Toast.makeText(
                this,
                ("copy".equals(action)
                    ? "正在复制 "
                    : "preview".equals(action)
                        ? "正在打开 "
                        : "save-media".equals(action)
                            ? "正在保存到相册 "
                            : "已开始下载 ") + downloadName,
                Toast.LENGTH_SHORT
            ).show();
        } catch (Exception error) {
            Log.e("RscomFileDownload", "Rejected file download", error);
            // Errors here are reported with an empty request id, so the page receives the bare
            // failed: status string.
            publishFileActionStatus(
                replyProxy,
                "",
                "failed:" + error.getClass().getSimpleName()
            );
            Toast.makeText(this, "文件操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    static boolean isTrustedAppOrigin(Uri origin) {
        return origin != null
            && "https".equalsIgnoreCase(origin.getScheme())
            && "localhost".equalsIgnoreCase(origin.getHost())
            && (origin.getPort() == -1 || origin.getPort() == 443)
            && origin.getUserInfo() == null;
    }

    /**
     * Null is handled: the scheme becomes null, the scheme test fails, and the host is never read.
     */
    static boolean isSafeDownloadUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            && uri.getHost() != null
            && uri.getUserInfo() == null;
    }

    /**
     * Runs on the download thread. It picks a folder per action, follows up to five redirects by
     * hand, streams to a temporary .part file under the size cap, and checks size and hash when
     * they are given. It then hands the file to install, clipboard, gallery or viewer code. Every
     * outcome is published through publishFileActionStatus.
     */
    private void downloadFile(
        Uri downloadUri,
        String downloadName,
        String mime,
        String bearerToken,
        String action,
        String requestId,
        JavaScriptReplyProxy replyProxy,
        long expectedSize,
        String expectedSha256,
        String expectedVersion
    ) {
        HttpURLConnection connection = null;
        File target = null;
        try {
            File directory;
            // Copy, preview and gallery files are staged in app cache folders. Packages go in
            // external downloads/package-updates, and plain downloads in external downloads.
            // getExternalFilesDir returns null when shared storage is unavailable.
            if ("copy".equals(action)) {
                directory = new File(getCacheDir(), "clipboard-files");
            } else if ("preview".equals(action)) {
                directory = new File(getCacheDir(), "document-previews");
            } else if ("save-media".equals(action)) {
                directory = new File(getCacheDir(), "gallery-media");
            } else if ("install-package".equals(action)) {
                File downloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                directory = downloads == null
                    ? null
                    : new File(downloads, "package-updates");
            } else {
                directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            }
            if (
                directory == null ||
                    (!directory.exists() && !directory.mkdirs())
            ) {
                throw new IllegalStateException("Download directory unavailable");
            }

            URL currentUrl = new URL(downloadUri.toString());
            URL source = currentUrl;
            int redirects = 0;
            int status = 0;

            // Follow redirects manually so the bearer token only goes to the original origin
            while (redirects <= 5) {
                connection = (HttpURLConnection) currentUrl.openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setInstanceFollowRedirects(false);
                if (!bearerToken.isEmpty() && isSameOrigin(source, currentUrl)) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                }
                connection.connect();
                status = connection.getResponseCode();
                // A 3xx response ends this connection. A relative Location is resolved against the
                // current URL. When redirects already equals 5, a sixth redirect fails.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (location == null || redirects == 5) {
                        throw new IllegalStateException("Invalid redirect");
                    }
                    URL redirectUrl = new URL(currentUrl, location);
                    if (!isSafeRedirect(currentUrl, redirectUrl)) {
                        throw new SecurityException("Unsafe redirect URL");
                    }
                    currentUrl = redirectUrl;
                    redirects++;
                    continue;
                }
                break;
            }

            // Only 2xx continues. Any other final status, 304 included, fails with the code in the
            // message.
            if (connection == null || status < 200 || status >= 300) {
                throw new IllegalStateException("Download HTTP " + status);
            }

            // A filename in the Content-Disposition header wins over the requested name. The
            // result is sanitised and made unique in the folder. The body is written to a randomly
            // named .part file and renamed only when complete, so a partial file never has the
            // final name.
            String disposition = connection.getHeaderField("Content-Disposition");
            String headerName = contentDispositionFileName(disposition);
            String safeName = availableFileName(
                directory,
                sanitizeFileName(headerName.isEmpty() ? downloadName : headerName, downloadUri)
            );
            File finalFile = new File(directory, safeName);
            target = new File(directory, safeName + "." + UUID.randomUUID() + ".part");

            // Content length is -1 when unknown, which passes this early check. The byte counter
            // in the loop enforces the cap in every case.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_DOWNLOAD_BYTES) {
                throw new IllegalStateException("File too large");
            }

            long downloaded = 0;
            byte[] buffer = new byte[32 * 1024];
            try (
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(target)
            ) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    if (downloaded > MAX_DOWNLOAD_BYTES) {
                        throw new IllegalStateException("File too large");
                    }
                    output.write(buffer, 0, read);
                }
            }

            // expectedSize is positive only for package installs. Other downloads skip the size
            // and hash checks.
            if (expectedSize > 0 && downloaded != expectedSize) {
                throw new IllegalStateException("Package size mismatch");
            }
            if (!target.renameTo(finalFile)) {
                throw new IllegalStateException("Unable to finalize download");
            }
            if (
                !expectedSha256.isEmpty()
                    && !expectedSha256.equals(fileSha256(finalFile))
            ) {
                finalFile.delete();
                throw new SecurityException("Package checksum mismatch");
            }
            // A well-formed Content-Type from the server wins, then the file extension, then the
            // MIME type resolved when the request arrived.
            String finalMime = resolveMimeType(
                safeName,
                connection.getContentType()
            );
            if (finalMime.isEmpty()) finalMime = mime;
            // The activity is read only now, after the transfer. It is null if the app stopped in
            // the meantime.
            MainActivity activity = currentActivity.get();
            // Installation must run on the UI thread. If no started activity is available, the APK
            // is deleted and the request fails.
            if ("install-package".equals(action)) {
                if (activity == null) {
                    finalFile.delete();
                    throw new IllegalStateException("Activity unavailable");
                }
                activity.runOnUiThread(() -> activity.startPackageInstall(
                    finalFile,
                    expectedVersion,
                    requestId,
                    replyProxy
                ));
                return;
            }
            // The clipboard is set on the UI thread. The cached file stays in place because the
            // clipboard refers to it by content URI.
            if ("copy".equals(action)) {
                if (activity == null) {
                    finalFile.delete();
                    throw new IllegalStateException("Activity unavailable");
                }
                final String copyMime = finalMime;
                activity.runOnUiThread(() -> {
                    try {
                        activity.copyDownloadedFileToClipboard(finalFile, copyMime);
                        publishFileActionStatus(
                            replyProxy,
                            requestId,
                            "copied:" + safeName
                        );
                    } catch (Exception error) {
                        Log.e("RscomFileDownload", "Unable to copy downloaded file", error);
                        publishFileActionStatus(
                            replyProxy,
                            requestId,
                            "failed:" + error.getClass().getSimpleName()
                        );
                    }
                });
                return;
            }
            // Only image or video types may enter the gallery. The copy runs on this download
            // thread. The cached file is deleted whether or not the copy succeeded, and a copy
            // error reaches the catch below as a failure.
            if ("save-media".equals(action)) {
                if (activity == null) {
                    finalFile.delete();
                    throw new IllegalStateException("Activity unavailable");
                }
                if (!isGalleryMediaMime(finalMime)) {
                    finalFile.delete();
                    throw new IllegalArgumentException("Unsupported gallery media type");
                }
                boolean saved = false;
                try {
                    activity.saveDownloadedMediaToGallery(finalFile, safeName, finalMime);
                    saved = true;
                } finally {
                    finalFile.delete();
                }
                if (saved) {
                    publishFileActionStatus(replyProxy, requestId, "saved-to-gallery:" + safeName);
                    activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        "已保存到相册",
                        Toast.LENGTH_SHORT
                    ).show());
                }
                return;
            }
            // Plain downloads and previews are opened on the UI thread if an activity is
            // available. A failed preview reports failed:unsupported-preview:, while a failed open
            // of a plain download still reports saved:. Without an activity the file is just
            // reported as saved.
            String finalStatus;
            if (activity == null) {
                finalStatus = "saved:" + safeName;
            } else {
                final String openMime = finalMime;
                activity.runOnUiThread(() -> {
                    boolean opened = !activity.isFinishing()
                        && !activity.isDestroyed()
                        && activity.openDownloadedFile(
                            finalFile,
                            openMime,
                            "preview".equals(action)
                        );
                    String resultStatus = (opened
                        ? "opened:"
                        : "preview".equals(action)
                            ? "failed:unsupported-preview:"
                            : "saved:") + safeName;
                    publishFileActionStatus(replyProxy, requestId, resultStatus);
                });
                return;
            }
            publishFileActionStatus(replyProxy, requestId, finalStatus);
        } catch (Exception error) {
            // Removes the partial file and reports failed: followed by the exception class name.
            // The toast text depends on the action.
            if (target != null && target.exists()) target.delete();
            Log.e("RscomFileDownload", "Unable to download file", error);
            MainActivity activity = currentActivity.get();
            String status = "failed:" + error.getClass().getSimpleName();
            publishFileActionStatus(replyProxy, requestId, status);
            if (activity != null) {
                activity.runOnUiThread(() -> Toast.makeText(
                    activity,
                    "copy".equals(action)
                        ? "复制文件失败"
                        : "preview".equals(action)
                            ? "文件预览失败"
                            : "save-media".equals(action)
                                ? "保存到相册失败"
                                : "文件下载失败",
                    Toast.LENGTH_SHORT
                ).show());
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Refuses a step from https down to http, and requires the target to pass the same scheme,
     * host and user-info checks as the first URL. Example: http to https is allowed, https to http
     * is not.
     */
    static boolean isSafeRedirect(URL source, URL target) {
        return (!"https".equalsIgnoreCase(source.getProtocol())
            || "https".equalsIgnoreCase(target.getProtocol()))
            && isSafeDownloadUri(Uri.parse(target.toString()));
    }

    static boolean isSameOrigin(URL first, URL second) {
        if (first == null || second == null) return false;
        int firstPort = first.getPort() == -1 ? first.getDefaultPort() : first.getPort();
        int secondPort = second.getPort() == -1 ? second.getDefaultPort() : second.getPort();
        return first.getProtocol().equalsIgnoreCase(second.getProtocol())
            && first.getHost().equalsIgnoreCase(second.getHost())
            && firstPort == secondPort;
    }

    /**
     * Trims the token, limits it to 8192 characters and rejects control characters 0x00–0x1F and
     * 0x7F, such as CR and LF. This keeps the value on a single header line. An empty result means
     * no Authorization header is sent.
     */
    static String sanitizeBearerToken(String token) {
        String safe = token == null ? "" : token.trim();
        if (safe.length() > 8192) {
            throw new IllegalArgumentException("Invalid bearer token");
        }
        for (int index = 0; index < safe.length(); index++) {
            char current = safe.charAt(index);
            if (current <= 0x1f || current == 0x7f) {
                throw new IllegalArgumentException("Invalid bearer token");
            }
        }
        return safe;
    }

    /**
     * Static, so the download thread can call it. It records the status, replies with a JSON
     * object when a request id exists and with the bare string otherwise, and also copies the
     * status into a page global on the UI thread.
     */
    private static void publishFileActionStatus(
        JavaScriptReplyProxy replyProxy,
        String requestId,
        String status
    ) {
        lastDownloadStatus = status;
        try {
            if (requestId == null || requestId.isEmpty()) {
                postReply(replyProxy, status);
            } else {
                postReply(replyProxy, new JSONObject()
                    .put("requestId", requestId)
                    .put("status", status)
                    .toString());
            }
        } catch (Exception error) {
            postReply(replyProxy, status);
        }
        MainActivity activity = currentActivity.get();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.publishStatusToWebView(status));
        }
    }

    /**
     * Puts a FileProvider content URI on the clipboard, labelled with the file name. A malformed
     * MIME type is replaced by the resolver's type, or by application/octet-stream as a last
     * resort.
     */
    private void copyDownloadedFileToClipboard(File file, String mime) {
        Uri sharedUri = FileProvider.getUriForFile(
            this,
            getPackageName() + ".fileprovider",
            file
        );
        ClipboardManager clipboard = (ClipboardManager) getSystemService(
            Context.CLIPBOARD_SERVICE
        );
        if (clipboard == null) {
            throw new IllegalStateException("Clipboard unavailable");
        }
        String clipMime = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        if (!clipMime.matches("^[a-z0-9.+-]+/[a-z0-9.+*-]+$")) {
            clipMime = getContentResolver().getType(sharedUri);
            if (clipMime == null || clipMime.trim().isEmpty()) {
                clipMime = "application/octet-stream";
            }
        }
        clipboard.setPrimaryClip(new ClipData(
            file.getName(),
            new String[]{clipMime},
            new ClipData.Item(sharedUri)
        ));
    }

    /**
     * Finds the first clipboard item that is a content: URI with an image type. The type comes
     * from the resolver, or else from the first image type in the clip description, with any
     * parameters removed. It replies with the URI, display name, size and type, or with
     * clipboard-empty when nothing matches. The image bytes are not read.
     */
    private void publishClipboardImage(
        JavaScriptReplyProxy replyProxy,
        String requestId
    ) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE
            );
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                postClipboardResult(replyProxy, requestId, null, "", "", 0);
                return;
            }
            ClipDescription description = clip.getDescription();
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) continue;
                String mime = getContentResolver().getType(uri);
                if (mime == null || mime.trim().isEmpty()) {
                    mime = firstClipboardImageMime(description);
                }
                mime = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!mime.startsWith("image/")) continue;
                String name = "";
                long size = 0;
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(
                        uri,
                        new String[] {
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE
                        },
                        null,
                        null,
                        null
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                            name = cursor.getString(nameIndex);
                        }
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            size = Math.max(0, cursor.getLong(sizeIndex));
                        }
                    }
                } catch (Exception metadataError) {
                    Log.w("RscomFileDownload", "Unable to read clipboard image metadata", metadataError);
                } finally {
                    if (cursor != null) cursor.close();
                }
                // If the cleaned name has no dot, an extension is added from the image type, so
                // the page gets a usable file name.
                String safeName = sanitizeFileName(name, uri);
                if (!safeName.contains(".")) {
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (extension != null && !extension.isEmpty()) {
                        safeName = safeName + "." + extension;
                    }
                }
                postClipboardResult(replyProxy, requestId, uri, safeName, mime, size);
                return;
            }
            postClipboardResult(replyProxy, requestId, null, "", "", 0);
        } catch (Exception error) {
            Log.e("RscomFileDownload", "Unable to read clipboard image", error);
            publishFileActionStatus(
                replyProxy,
                requestId,
                "failed:" + error.getClass().getSimpleName()
            );
        }
    }

    /**
     * Returns the first description type that starts with image/ in any case, unchanged, or an
     * empty string.
     */
    private static String firstClipboardImageMime(ClipDescription description) {
        if (description == null) return "";
        for (int index = 0; index < description.getMimeTypeCount(); index++) {
            String mime = description.getMimeType(index);
            if (mime != null && mime.trim().toLowerCase(Locale.ROOT).startsWith("image/")) {
                return mime;
            }
        }
        return "";
    }

    /**
     * The status field tells the page whether an image was found. If building the JSON fails, the
     * reply is a bare failed: string.
     */
    private static void postClipboardResult(
        JavaScriptReplyProxy replyProxy,
        String requestId,
        Uri uri,
        String name,
        String mime,
        long size
    ) {
        try {
            JSONObject payload = new JSONObject()
                .put("requestId", requestId)
                .put("status", uri == null ? "clipboard-empty" : "clipboard-image");
            if (uri != null) {
                payload
                    .put("uri", uri.toString())
                    .put("name", name)
                    .put("mime", mime)
                    .put("size", size);
            }
            postReply(replyProxy, payload.toString());
        } catch (Exception error) {
            postReply(replyProxy, "failed:" + error.getClass().getSimpleName());
        }
    }

    /**
     * Case-insensitive prefix test. Null and empty values are rejected.
     */
    static boolean isGalleryMediaMime(String mime) {
        String normalized = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("image/") || normalized.startsWith("video/");
    }

    /**
     * On API 29 and later it inserts a MediaStore row marked pending, writes the bytes, then
     * clears the pending flag. If any step fails the row is deleted. Older versions copy into a
     * public Pictures or Movies subfolder under a unique name, then ask the media scanner to index
     * the new file.
     */
    private void saveDownloadedMediaToGallery(
        File source,
        String name,
        String mime
    ) throws Exception {
        boolean image = mime.toLowerCase(Locale.ROOT).startsWith("image/");
        String relativeDirectory = image
            ? Environment.DIRECTORY_PICTURES
            : Environment.DIRECTORY_MOVIES;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = image
                ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                relativeDirectory + "/ExampleChat"
            );
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = getContentResolver().insert(collection, values);
            if (item == null) throw new IllegalStateException("Unable to create gallery item");
            boolean completed = false;
            try {
                try (
                    InputStream input = new FileInputStream(source);
                    OutputStream output = getContentResolver().openOutputStream(item, "w")
                ) {
                    if (output == null) throw new IllegalStateException("Unable to open gallery item");
                    copyStream(input, output);
                }
                ContentValues readyValues = new ContentValues();
                readyValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(item, readyValues, null, null);
                completed = true;
            } finally {
                if (!completed) getContentResolver().delete(item, null, null);
            }
            return;
        }

        File directory = new File(
            Environment.getExternalStoragePublicDirectory(relativeDirectory),
            "ExampleChat"
        );
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Gallery directory unavailable");
        }
        String galleryName = availableFileName(directory, name);
        File destination = new File(directory, galleryName);
        boolean completed = false;
        try (
            InputStream input = new FileInputStream(source);
            OutputStream output = new FileOutputStream(destination)
        ) {
            copyStream(input, output);
            completed = true;
        } finally {
            if (!completed) destination.delete();
        }
        MediaScannerConnection.scanFile(
            this,
            new String[] { destination.getAbsolutePath() },
            new String[] { mime },
            null
        );
    }

    /**
     * Copies until end of stream in 32 KiB chunks. Closing both streams is left to the caller.
     */
    static void copyStream(InputStream input, OutputStream output)
        throws Exception {
        byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Null, empty or download maps to download. Other names are lowercased and must be one of the
     * known actions, otherwise it throws.
     */
    static String normalizeFileAction(String action) {
        String normalized = action == null
            ? "download"
            : action.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || "download".equals(normalized)) {
            return "download";
        }
        if ("copy".equals(normalized)) return "copy";
        if ("preview".equals(normalized)) return "preview";
        if ("save-media".equals(normalized)) return "save-media";
        if ("install-package".equals(normalized)) return "install-package";
        if ("read-clipboard-image".equals(normalized)) return normalized;
        throw new IllegalArgumentException("Unsupported file action");
    }

    /**
     * Allows an empty id. Otherwise the id must be at most 128 characters of letters, digits, dot,
     * underscore, colon or hyphen.
     */
    static String sanitizeRequestId(String value) {
        String safe = value == null ? "" : value.trim();
        if (
            safe.length() > 128
                || !safe.matches("^[a-zA-Z0-9._:-]*$")
        ) {
            throw new IllegalArgumentException("Invalid request id");
        }
        return safe;
    }

    /**
     * JSONObject.quote turns the status into a JavaScript string literal before it is assigned to
     * the page global.
     */
    private void publishStatusToWebView(String status) {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView != null) {
            webView.evaluateJavascript(
                "globalThis.__rscomAndroidFileDownloadStatus=" +
                    JSONObject.quote(status),
                null
            );
        }
    }

    /**
     * Reply failures, including a null proxy, are logged and swallowed, so a page that went away
     * never breaks the caller.
     */
    private static void postReply(JavaScriptReplyProxy replyProxy, String payload) {
        try {
            replyProxy.postMessage(payload);
        } catch (Exception error) {
            Log.w("RscomFileDownload", "Unable to report download status", error);
        }
    }

    /**
     * Markdown and PDF files open in the app's own preview activities, passing the path, name and
     * appearance. Other types go to an external viewer through a FileProvider URI with read
     * permission, or any type when the MIME is empty. It returns false with a toast when no viewer
     * exists.
     */
    private boolean openDownloadedFile(File file, String mime, boolean previewRequested) {
        if (isMarkdownFile(file.getName(), mime)) {
            startActivity(RscomNativeTheme.putAppearance(
                new Intent(this, MarkdownPreviewActivity.class),
                RscomNativeTheme.readEffectiveAppearance(this)
            )
                .putExtra(
                    "rscom.markdown.filePath",
                    file.getAbsolutePath()
                )
                .putExtra("rscom.markdown.fileName", file.getName()));
            return true;
        }
        if (isPdfFile(file.getName(), mime)) {
            startActivity(RscomNativeTheme.putAppearance(
                new Intent(this, PdfPreviewActivity.class),
                RscomNativeTheme.readEffectiveAppearance(this)
            )
                .putExtra(
                    "rscom.pdf.filePath",
                    file.getAbsolutePath()
                )
                .putExtra("rscom.pdf.fileName", file.getName()));
            return true;
        }
        try {
            Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file
            );
            Intent viewIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(fileUri, mime.isEmpty() ? "*/*" : mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
            return true;
        } catch (Exception error) {
            Toast.makeText(
                this,
                previewRequested
                    ? "当前设备没有支持此格式的文档查看器"
                    : "文件已下载：" + file.getName(),
                Toast.LENGTH_LONG
            ).show();
            return false;
        }
    }

    /**
     * Checks that the archive's package name and versionName equal this app's package and the
     * expected version. On API 26 and later it may park the install and open the unknown-sources
     * settings screen. Every failure deletes the APK.
     */
    private void startPackageInstall(
        File file,
        String expectedVersion,
        String requestId,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            PackageInfo candidate = getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(),
                0
            );
            if (
                candidate == null
                    || !getPackageName().equals(candidate.packageName)
            ) {
                throw new SecurityException("Package identity mismatch");
            }
            if (!expectedVersion.equals(String.valueOf(candidate.versionName))) {
                throw new SecurityException("Package version mismatch");
            }

            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()
            ) {
                pendingPackageInstall = new PendingPackageInstall(
                    file,
                    requestId,
                    replyProxy
                );
                publishFileActionStatus(
                    replyProxy,
                    requestId,
                    "awaiting-install-permission:" + file.getName()
                );
                try {
                    startActivity(
                        new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:" + getPackageName()))
                    );
                } catch (Exception settingsError) {
                    pendingPackageInstall = null;
                    file.delete();
                    throw settingsError;
                }
                return;
            }

            openPackageInstaller(file, requestId, replyProxy);
        } catch (Exception error) {
            file.delete();
            Log.e("RscomPackageUpdate", "Unable to start package install", error);
            publishFileActionStatus(replyProxy, requestId, "failed:package-install");
            Toast.makeText(this, "无法启动安装，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onResume. The pending install is taken and cleared first. If the user still has
     * not allowed installs, the APK is deleted and the page is told the permission was denied.
     */
    private void resumePendingPackageInstall() {
        PendingPackageInstall pending = pendingPackageInstall;
        if (pending == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        pendingPackageInstall = null;
        if (!getPackageManager().canRequestPackageInstalls()) {
            pending.file.delete();
            publishFileActionStatus(
                pending.replyProxy,
                pending.requestId,
                "failed:install-permission-denied"
            );
            Toast.makeText(this, "需要允许安装未知应用后才能升级", Toast.LENGTH_SHORT).show();
            return;
        }
        openPackageInstaller(pending.file, pending.requestId, pending.replyProxy);
    }

    /**
     * The file is recorded before startActivity, so the next onResume can delete it once the
     * installer returns. On failure the record and the file are both dropped.
     */
    private void openPackageInstaller(
        File file,
        String requestId,
        JavaScriptReplyProxy replyProxy
    ) {
        try {
            Uri packageUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                file
            );
            Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(packageUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activePackageInstallerFile = file;
            startActivity(install);
            publishFileActionStatus(
                replyProxy,
                requestId,
                "installer-opened:" + file.getName()
            );
        } catch (Exception error) {
            if (file.equals(activePackageInstallerFile)) {
                activePackageInstallerFile = null;
            }
            file.delete();
            Log.e("RscomPackageUpdate", "Package installer unavailable", error);
            publishFileActionStatus(
                replyProxy,
                requestId,
                "failed:package-installer-unavailable"
            );
            Toast.makeText(this, "系统安装器不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes and clears the recorded installer file, then deletes it if it still exists. A failed
     * delete is only logged.
     */
    private void cleanupActivePackageInstaller() {
        File file = activePackageInstallerFile;
        activePackageInstallerFile = null;
        if (file == null || !file.exists()) return;
        if (!file.delete()) {
            Log.w("RscomPackageUpdate", "Unable to remove installer " + file.getName());
        }
    }

    /**
     * Deletes only regular files whose names end in .apk. Other files in the folder are left
     * alone.
     */
    private void cleanupStalePackageInstallers() {
        File downloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File directory = downloads == null
            ? null
            : new File(downloads, "package-updates");
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (
                file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")
                    && !file.delete()
            ) {
                Log.w("RscomPackageUpdate", "Unable to remove stale installer " + file.getName());
            }
        }
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex digits, the same form as the
     * lowercased expected hash.
     */
    private static String fileSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Matches on the .md or .markdown extension or on either markdown MIME type, ignoring case.
     */
    static boolean isMarkdownFile(String fileName, String mime) {
        String lowerName = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String lowerMime = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".md")
            || lowerName.endsWith(".markdown")
            || "text/markdown".equals(lowerMime)
            || "text/x-markdown".equals(lowerMime);
    }

    static boolean isPdfFile(String fileName, String mime) {
        String lowerName = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        String lowerMime = mime == null ? "" : mime.trim().toLowerCase(Locale.ROOT);
        return lowerName.endsWith(".pdf") || "application/pdf".equals(lowerMime);
    }

    /**
     * Falls back to the URL's last path segment, then to download. Path, wildcard, quote and
     * control characters become underscores, and leading dots are removed. Example: ../a:b.txt
     * becomes .._a_b.txt, then _a_b.txt. Names are cut to 80 characters.
     */
    static String sanitizeFileName(String candidate, Uri uri) {
        String name = candidate == null ? "" : candidate.trim();
        if (name.isEmpty()) name = uri.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "download";
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .replaceFirst("^\\.+", "")
            .trim();
        if (safe.length() > 80) safe = safe.substring(0, 80).trim();
        return safe.isEmpty() ? "download" : safe;
    }

    /**
     * Prefers the encoded filename* form, dropping an optional UTF-8'' prefix and URL-decoding the
     * rest. A plus is escaped first so it stays literal. Example: filename*=UTF-8''a%20b.txt gives
     * a b.txt. Otherwise it reads a quoted filename up to the closing quote, or an unquoted one up
     * to the next semicolon.
     */
    static String contentDispositionFileName(String disposition) {
        if (disposition == null || disposition.trim().isEmpty()) return "";
        String encoded = disposition.replaceFirst(
            "(?is)^.*?filename\\*\\s*=\\s*(?:UTF-8'')?",
            ""
        );
        if (!encoded.equals(disposition)) {
            String value = encoded.split(";", 2)[0].trim().replaceAll("^\"|\"$", "");
            try {
                value = URLDecoder.decode(
                    value.replace("+", "%2B"),
                    StandardCharsets.UTF_8.name()
                ).trim();
            } catch (Exception error) {
                // Keep the undecoded value
            }
            return value;
        }
        String quoted = disposition.replaceFirst("(?is)^.*?filename\\s*=\\s*", "");
        if (quoted.equals(disposition)) return "";
        if (quoted.startsWith("\"")) {
            int end = quoted.indexOf('"', 1);
            return (end > 0 ? quoted.substring(1, end) : quoted.substring(1)).trim();
        }
        return quoted.split(";", 2)[0].trim();
    }

    /**
     * Keeps the name if free, otherwise tries numbered names. Example: a.txt taken gives a
     * (1).txt, then a (2).txt, up to 999, then a timestamp suffix. A leading dot, as in .env, is
     * not treated as an extension.
     */
    private String availableFileName(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) return fileName;
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 1; index < 1000; index++) {
            String next = base + " (" + index + ")" + extension;
            if (!new File(directory, next).exists()) return next;
        }
        return base + "-" + System.currentTimeMillis() + extension;
    }

    /**
     * Parameters are removed and the type lowercased. Example: Text/HTML; charset=utf-8 becomes
     * text/html. A malformed value falls back to the platform's extension lookup, and an empty
     * string means unknown.
     */
    private String resolveMimeType(String fileName, String declaredMime) {
        String mime = declaredMime == null
            ? ""
            : declaredMime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (mime.matches("^[a-z0-9.+-]+/[a-z0-9.+-]+$")) return mime;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) return "";
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        String fromExtension = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension);
        return fromExtension == null ? "" : fromExtension;
    }

    static boolean isCurrentActivity(MainActivity activity) {
        return currentActivity.get() == activity;
    }

    /**
     * Cancels and destroys a live recognizer without sending an end event, then clears each static
     * reference that still points at this instance.
     */
    @Override
    public void onDestroy() {
        if (speechRecognizer != null) {
            try {
                speechRecognizer.cancel();
            } catch (Exception ignored) {
            }
            try {
                speechRecognizer.destroy();
            } catch (Exception ignored) {
            }
            speechRecognizer = null;
            activeSpeechRequestId = null;
        }
        if (isCurrentActivity(this)) {
            currentActivity = new WeakReference<>(null);
        }
        if (backgroundActivity.get() == this) {
            backgroundActivity = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * Sends a cancelable back event to the page. evaluateJavascript returns the script's value as
     * JSON, so the text true means the page called preventDefault and handled back. Any other
     * result falls through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            leaveApplication();
            return;
        }
        webView.evaluateJavascript(
            "(() => { const event = new CustomEvent('rscom:native-back-request', " +
                "{ cancelable: true }); window.dispatchEvent(event); " +
                "return event.defaultPrevented; })();",
            result -> {
                if (!"true".equals(result)) leaveApplication();
            }
        );
    }

    /**
     * Calls the superclass directly, so leaving does not loop back into the overridden handler.
     */
    private void leaveApplication() {
        super.onBackPressed();
    }

    /**
     * Runs on the UI thread. The null check makes repeat calls harmless once the overlay is gone.
     */
    private void removeLegacyOverlay() {
        if (legacyOverlay != null) {
            ((ViewGroup) legacyOverlay.getParent()).removeView(legacyOverlay);
            legacyOverlay = null;
        }
    }
}
