/*
 * Exercises two message listeners. "AndroidExternalLinks" starts browser or market intents, but
 * only for plain http(s) URLs without user info and for this app's own package.
 * "AndroidSpeechBridge" drives a SpeechRecognizer and reports its progress as dispatched script
 * events. Events are read back from WebHost.SCRIPTS with a regex. The first speech test registers
 * a recognition service with the shadow package manager and grants microphone permission before
 * launch. The second grants nothing and answers the permission request with a denial.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class LinkAndSpeechBridgeTest extends AppTestBase {

    private String link(String json) {
        return post("AndroidExternalLinks", json).messages.toString();
    }

    private String speech(String json) {
        return post("AndroidSpeechBridge", json).messages.toString();
    }

    /** The speech events dispatched to the page, as "requestId:type:transcript". */
    private static List<String> speechEvents() {
        List<String> events = new ArrayList<>();
        for (String script : WebHost.SCRIPTS) {
            if (!script.contains("rscom:native-speech-event")) continue;
            // Captures requestId, type and transcript in that order, so an empty transcript yields
            // forms like "s1:start:". A script that does not match is kept whole.
            events.add(script.replaceAll(
                ".*\"requestId\":\"([^\"]*)\",\"type\":\"([^\"]*)\".*\"transcript\":\"([^\"]*)\".*", "$1:$2:$3"));
        }
        return events;
    }

    @Test
    public void httpLinksAndThisAppsMarketPageOpenOthersAreRefused() {
        launch();
        // The browser intent is an ACTION_VIEW with the BROWSABLE category.
        assertEquals("[opened:http]", link("{\"action\":\"open-http-link\",\"url\":\"https://example.com/a\"}"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/a", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A javascript: scheme and a URL with user info are both refused with SecurityException.
        assertEquals("[failed:SecurityException]", link("{\"action\":\"open-http-link\",\"url\":\"javascript:alert(1)\"}"));
        assertEquals("[failed:SecurityException]", link("{\"action\":\"open-http-link\",\"url\":\"https://u:p@example.com\"}"));

        // The market intent is allowed only for this app's own package name.
        assertEquals("[opened:market]",
            link("{\"action\":\"open-app-market\",\"packageName\":\"com.jaldemex.rscom.chat.app\"}"));
        assertEquals("market://details?id=com.jaldemex.rscom.chat.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("[failed:SecurityException]", link("{\"action\":\"open-app-market\",\"packageName\":\"com.example.other\"}"));
    }

    @Test
    public void speechStartsReportsTheTranscriptAndEndsOrIsAborted() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The recognition service and its intent filter are registered before launch, and
        // RECORD_AUDIO is granted so start does not ask for permission.
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();

        assertEquals("[starting]", speech("{\"action\":\"start\",\"requestId\":\"s1\",\"locale\":\"en-US\"}"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The requested locale is passed to the recognizer as its language extra.
        assertEquals("en-US", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        shadowOf(recognizer).triggerOnResults(results);
        // Ready maps to start, results map to result carrying the first transcript, and end
        // follows.
        assertEquals(Arrays.asList("s1:start:", "s1:result:hello", "s1:end:"), speechEvents());

        // Clearing the scripts leaves only the second session's events to compare.
        WebHost.SCRIPTS.clear();
        speech("{\"action\":\"start\",\"requestId\":\"s2\"}");
        // Abort replies "aborting", dispatches end and destroys the recognizer.
        assertEquals("[aborting]", speech("{\"action\":\"abort\",\"requestId\":\"s2\"}"));
        assertEquals(Arrays.asList("s2:end:"), speechEvents());
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // A requestId containing a space is refused.
        assertEquals("[failed:IllegalArgumentException]", speech("{\"action\":\"start\",\"requestId\":\"bad id\"}"));
    }

    @Test
    public void speechWithoutTheMicrophoneReportsNotAllowed() {
        launch();
        speech("{\"action\":\"start\",\"requestId\":\"s3\"}");
        // The request code is taken from the last permission request so the denial is matched to
        // it.
        activity.onRequestPermissionsResult(
            shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED}
        );
        // A denied microphone produces an error event with "not-allowed", followed by end.
        assertEquals(Arrays.asList("s3:error:", "s3:end:"), speechEvents());
        assertTrue(dispatched("\"error\":\"not-allowed\""));
    }
}
