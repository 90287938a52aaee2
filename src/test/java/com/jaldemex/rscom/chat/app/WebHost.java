package com.jaldemex.rscom.chat.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the part of the host that Robolectric lacks: Chromium's WebView provider. It
 * reports web message listeners as supported, keeps each listener under its name, so that a test
 * posts page messages as the page would, and records every script the app evaluates.
 */
final class WebHost {
    static final Map<String, WebViewCompat.WebMessageListener> LISTENERS = new ConcurrentHashMap<>();
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    private WebHost() {}

    @Implements(WebViewFeature.class)
    public static class ShadowFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class ShadowCompat {
        @Implementation
        public static void addWebMessageListener(
            WebView webView,
            String name,
            Set<String> allowedOrigins,
            WebViewCompat.WebMessageListener listener
        ) {
            LISTENERS.put(name, listener);
        }
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The page's end of a message channel: keeps what native code replies. */
    static final class Replies extends JavaScriptReplyProxy {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            messages.add(new String(message));
        }
    }
}
