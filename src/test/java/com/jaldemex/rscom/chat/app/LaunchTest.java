/*
 * Checks MainActivity at and after launch. The theme, window background, status bar and WebView
 * background must all show one appearance. Finished packages in the update folder are removed
 * while partial ones stay. Version info is reported through JavaScript interfaces. The splash
 * holds back drawing until the page hides it. Theme messages are validated, applied and persisted
 * for the next launch.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends AppTestBase {
    /**
     * The background expected for the dark appearance.
     */
    private static final int DARK = Color.rgb(30, 30, 31);

    /**
     * The same background colour must appear in three places besides the theme resource, so one
     * stale source fails the check.
     */
    private void assertAppearance(int theme, int background) {
        assertEquals(theme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(background, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(background, activity.getWindow().getStatusBarColor());
        assertEquals(background, shadowOf(webView()).getBackgroundColor());
    }

    @Test
    public void launchesLightLoadsThePageAndRemovesStalePackages() throws Exception {
        // Seeds the package-updates folder before launch with one finished file and one ".part"
        // file.
        File updates = new File(
            RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "package-updates"
        );
        updates.mkdirs();
        File stale = new File(updates, "old.apk");
        File partial = new File(updates, "new.apk.part");
        assertTrue(stale.createNewFile() && partial.createNewFile());

        launch();

        assertAppearance(R.style.AppTheme_NoActionBar, Color.WHITE);
        assertEquals("https://localhost", webView().getUrl());
        // Launch deleted the finished ".apk" but kept the ".part" file.
        assertFalse(stale.exists());
        assertTrue(partial.exists());
    }

    @Test
    public void reportsAppInfo() throws Exception {
        launch();
        assertEquals("1.6.4", callJs("RscomAppInfo", "getVersion"));
        assertEquals("1.6.4", callJs("RscomRuntime", "getVersion"));
        assertEquals("stable", callJs("RscomRuntime", "getUpdateChannel"));
    }

    @Test
    public void splashStaysUntilThePageHidesItThenQueuedEventsGoOut() throws Exception {
        launch();
        ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the frame, which is how the
        // splash holds the first draw.
        assertTrue("splash keeps the first frame back", observer.dispatchOnPreDraw());
        // A refresh requested while the splash shows is not dispatched yet; it goes out only after
        // hideSplash below.
        MainActivity.requestBackgroundRefresh();
        idle();
        assertFalse(dispatched("rscom:native-background-refresh"));

        callJs("SplashBridge", "hideSplash");
        idle();

        assertFalse(observer.dispatchOnPreDraw());
        assertTrue(dispatched("rscom:native-background-refresh"));
        assertTrue(dispatched("rscom:native-app-state"));
    }

    @Test
    public void legacySplashOverlayGoesWhenThePageHidesItAndStaysGoneAfterABackgroundTrip() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to R makes the activity take the older overlay path. The finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            launch();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int covered = decor.getChildCount();
            callJs("SplashBridge", "hideSplash");
            idle();
            // Hiding the splash removes exactly one child from the decor view.
            assertEquals(covered - 1, decor.getChildCount());

            // A full background and foreground round trip does not add the overlay back.
            controller.pause().stop().start().resume();
            assertEquals(covered - 1, decor.getChildCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void themeMessageIsAppliedStoredAndUsedAtTheNextLaunch() throws Exception {
        launch();
        // An unknown appearance, a string "true" for persist and text that is not JSON all leave
        // the light appearance in place.
        callJs("rscomTheme", "postMessage", "{\"version\":1,\"appearance\":\"blue\",\"persist\":true}");
        callJs("rscomTheme", "postMessage", "{\"version\":1,\"appearance\":\"dark\",\"persist\":\"true\"}");
        callJs("rscomTheme", "postMessage", "not json");
        assertAppearance(R.style.AppTheme_NoActionBar, Color.WHITE);

        callJs("rscomTheme", "postMessage", "{\"version\":1,\"appearance\":\"dark\",\"persist\":true}");
        assertAppearance(R.style.AppTheme_NoActionBarDark, DARK);

        // Destroying the activity and launching again shows that the dark appearance was stored.
        controller.pause().stop().destroy();
        launch();
        assertAppearance(R.style.AppTheme_NoActionBarDark, DARK);
    }
}
