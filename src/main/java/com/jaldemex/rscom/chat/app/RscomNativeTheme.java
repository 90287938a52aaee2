package com.jaldemex.rscom.chat.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

/**
 * Light/dark state kept in preferences and applied to the window, system bars and WebView. Any
 * value other than "dark", including null, is treated as light.
 */
final class RscomNativeTheme {
    static final String EXTRA_APPEARANCE = "rscom.theme.appearance";
    static final String LIGHT = "light";
    static final String DARK = "dark";

    private static final String PREFERENCES = "rscom.theme.v1";
    private static final int MESSAGE_VERSION = 1;
    private static final String PREFERRED_APPEARANCE_KEY = "preferred-appearance";
    private static final String EFFECTIVE_APPEARANCE_KEY = "effective-appearance";
    private static final int LIGHT_BACKGROUND = Color.rgb(255, 255, 255);
    private static final int DARK_BACKGROUND = Color.rgb(30, 30, 31);

    private RscomNativeTheme() {}

    static String readEffectiveAppearance(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to light when nothing has been stored yet.
        return normalize(preferences.getString(EFFECTIVE_APPEARANCE_KEY, LIGHT));
    }

    static String appearanceFromIntent(Activity activity) {
        Intent intent = activity.getIntent();
        return normalize(intent == null ? null : intent.getStringExtra(EXTRA_APPEARANCE));
    }

    static Intent putAppearance(Intent intent, String appearance) {
        return intent.putExtra(EXTRA_APPEARANCE, normalize(appearance));
    }

    static boolean isDark(String appearance) {
        return DARK.equals(normalize(appearance));
    }

    static int backgroundColor(String appearance) {
        return isDark(appearance) ? DARK_BACKGROUND : LIGHT_BACKGROUND;
    }

    static void apply(Activity activity, WebView webView, String appearance) {
        boolean dark = isDark(appearance);
        int background = backgroundColor(appearance);
        activity.setTheme(dark ? R.style.AppTheme_NoActionBarDark : R.style.AppTheme_NoActionBar);
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        activity.getWindow().setStatusBarColor(background);
        activity.getWindow().setNavigationBarColor(background);
        // Contrast enforcement can only be turned off from API 29. Turning it off keeps the bars
        // exactly the background colour, without a system scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setStatusBarContrastEnforced(false);
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(
            activity.getWindow(),
            activity.getWindow().getDecorView()
        );
        // Light bar appearance means dark icons, so dark icons are used only on the light
        // background.
        insets.setAppearanceLightStatusBars(!dark);
        insets.setAppearanceLightNavigationBars(!dark);
        if (webView != null) {
            webView.setBackgroundColor(background);
        }
    }

    static boolean handleMessage(Activity activity, WebView webView, String message) {
        // Null input and messages over 4096 characters are rejected before any JSON parsing.
        if (message == null || message.length() > 4096) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(message);
            Object versionValue = object.opt("version");
            Object appearanceValue = object.opt("appearance");
            Object persistValue = object.opt("persist");
            // All three fields must be present with these JSON types. For example, "persist":
            // "true" as a string is rejected. The version is compared after intValue(), so any
            // value that truncates to 1 is accepted.
            if (!(versionValue instanceof Number)
                || ((Number) versionValue).intValue() != MESSAGE_VERSION
                || !(appearanceValue instanceof String)
                || !(persistValue instanceof Boolean)) {
                return false;
            }
            String appearance = (String) appearanceValue;
            // Unlike normalize, unknown values are rejected here instead of being mapped to light.
            if (!LIGHT.equals(appearance) && !DARK.equals(appearance)) {
                return false;
            }
            SharedPreferences.Editor editor = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(EFFECTIVE_APPEARANCE_KEY, appearance);
            // The effective appearance is always written. The preferred one is written only when
            // persist is true.
            if ((Boolean) persistValue) {
                editor.putString(PREFERRED_APPEARANCE_KEY, appearance);
            }
            editor.apply();
            // Window and view changes are posted to the UI thread, so this method can be called
            // from any thread.
            activity.runOnUiThread(() -> apply(activity, webView, appearance));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String normalize(String appearance) {
        return DARK.equals(appearance) ? DARK : LIGHT;
    }
}
