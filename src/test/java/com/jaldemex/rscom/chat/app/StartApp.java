/*
 * Runs MainActivity through a full Robolectric setup and prints its class name and title, its
 * theme resource name, the WebView class and URL, and the sorted names of the JavaScript
 * interfaces registered on the WebView. Output goes to standard output, and no assertions are
 * made.
 */
package com.jaldemex.rscom.chat.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs MainActivity in Robolectric, the host here (create, start, resume),
 * and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Registers a WebView package name and version with the shadow. It must run before the
     * activity is built so the package is in place during setup.
     */
    static void setHostWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void start() {
        setHostWebViewPackage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        // Reads the shadow's private javascriptInterfaces map by reflection. The TreeMap below
        // sorts the names, so the printed order does not depend on the map's iteration order.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("activity: " + activity.getLocalClassName() + " (" + activity.getTitle() + ")");
        System.out.println("theme: " + activity.getResources().getResourceEntryName(
            shadowOf(activity).callGetThemeResId()));
        System.out.println("webview: " + webView.getClass().getName() + " at " + webView.getUrl());
        System.out.println("javascript interfaces: " + new TreeMap<>(interfaces).keySet());
    }
}
