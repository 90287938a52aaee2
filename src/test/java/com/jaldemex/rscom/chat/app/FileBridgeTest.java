/*
 * Sends JSON commands to the "AndroidFileBridge" listener and checks both the status replies and
 * their side effects: files in the app's download, cache and package-update folders, clipboard
 * contents, rows in MediaStoreHost, started intents and the headers seen by the local servers.
 * Commands that do work after replying are awaited by the prefix of their final status. Commands
 * refused at once are read straight from the replies collected during post.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FileBridgeTest extends AppTestBase {
    /**
     * Seven bytes, which is why the clipboard test expects a size of 7.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Returns the whole reply list as text, holding only what arrived by the end of post's looper
     * drain.
     */
    private String send(String json) {
        return post("AndroidFileBridge", json).messages.toString();
    }

    private String sendAndAwait(String json, String finalStatus) throws Exception {
        return awaitReply(post("AndroidFileBridge", json), finalStatus);
    }

    /**
     * Builds the expected reply exactly, with requestId first and status second, so a different
     * key order fails the comparison.
     */
    private static String reply(String requestId, String status) {
        return "{\"requestId\":\"" + requestId + "\",\"status\":\"" + status + "\"}";
    }

    /**
     * "Download" maps to the app's external downloads folder and "package-updates" to a folder
     * inside it. Any other name is a folder in the cache directory.
     */
    private static File folder(String name) {
        Context context = RuntimeEnvironment.getApplication();
        File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return "Download".equals(name) ? downloads
            : "package-updates".equals(name) ? new File(downloads, name) : new File(context.getCacheDir(), name);
    }

    private static ClipboardManager clipboard() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    @Test
    public void downloadSavesUnderItsHeaderNameAndSendsTheTokenToTheFirstOriginOnly() throws Exception {
        launch();
        String url = server.respond("/files/report", 200, "abc".getBytes(StandardCharsets.UTF_8),
            "Content-Disposition", "attachment; filename=\"a.txt\"");
        String command = "{\"action\":\"download\",\"requestId\":\"d1\",\"bearerToken\":\"secret\",\"url\":\"" + url + "\"}";

        // The first reply reports the URL's last path segment ("report"). The final one uses the
        // Content-Disposition filename instead.
        WebHost.Replies replies = post("AndroidFileBridge", command);
        assertEquals(reply("d1", "opened:a.txt"), awaitReply(replies, "opened:"));
        assertEquals(reply("d1", "downloading:report"), replies.messages.get(0));
        assertEquals("abc", new String(Files.readAllBytes(new File(folder("Download"), "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("Bearer secret", server.authorizations.get("/files/report"));
        assertTrue(dispatched("globalThis.__rscomAndroidFileDownloadStatus=\"opened:a.txt\""));
        // Repeating the same command while a.txt exists saves the new copy as "a (1).txt".
        assertEquals(reply("d1", "opened:a (1).txt"), sendAndAwait(command, "opened:"));

        String elsewhere = other.respond("/b.txt", 200, "b".getBytes(StandardCharsets.UTF_8));
        // The redirect sends the download to the other server. The token reaches the first host
        // ("/hop"), but the other host records "null".
        String hop = server.respond("/hop", 302, new byte[0], "Location", elsewhere);
        assertEquals(reply("d1", "opened:hop"), sendAndAwait(command.replace(url, hop), "opened:"));
        assertEquals("Bearer secret", server.authorizations.get("/hop"));
        assertEquals("null", other.authorizations.get("/b.txt"));
    }

    @Test
    public void failedOrUnsafeDownloadsAreRefused() throws Exception {
        launch();
        String missing = server.respond("/missing.txt", 404, new byte[0]);
        // A 404 is reported only after the download has started. A URL with user info, or a
        // non-HTTP scheme, is refused at once with a bare status string, because no requestId was
        // given.
        assertEquals(reply("d2", "failed:IllegalStateException"),
            sendAndAwait("{\"requestId\":\"d2\",\"url\":\"" + missing + "\"}", "failed:"));
        assertEquals("[failed:IllegalArgumentException]", send("{\"url\":\"http://user:pw@127.0.0.1/a.txt\"}"));
        assertEquals("[failed:IllegalArgumentException]", send("{\"url\":\"ftp://127.0.0.1/a.txt\"}"));
    }

    @Test
    public void copyPutsTheFileProviderUriOnTheClipboard() throws Exception {
        launch();
        String url = server.respond("/pic.png", 200, PNG, "Content-Type", "image/png");
        assertEquals(reply("c1", "copied:pic.png"),
            sendAndAwait("{\"action\":\"copy\",\"requestId\":\"c1\",\"url\":\"" + url + "\"}", "copied:"));

        ClipData clip = clipboard().getPrimaryClip();
        Uri uri = clip.getItemAt(0).getUri();
        // The copied file is offered through the FileProvider under its clipboard-files root, and
        // the clip's MIME type comes from the response's Content-Type.
        assertEquals("content://com.jaldemex.rscom.chat.app.fileprovider/clipboard-files/pic.png", uri.toString());
        assertEquals("image/png", clip.getDescription().getMimeType(0));
    }

    @Test
    public void clipboardImageIsReadWithItsNameTypeAndSize() throws Exception {
        launch();
        assertEquals("[" + reply("r1", "clipboard-empty") + "]",
            send("{\"action\":\"read-clipboard-image\",\"requestId\":\"r1\"}"));

        File image = new File(folder("clipboard-files"), "shot.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), PNG);
        // The image is placed in the cache's clipboard-files folder so FileProvider can map it to
        // a content Uri.
        Uri uri = FileProvider.getUriForFile(activity, "com.jaldemex.rscom.chat.app.fileprovider", image);
        clipboard().setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "shot", uri));

        // The reply's JSON escapes each slash as "\/", which is why the expected Uri and MIME type
        // are rewritten that way.
        assertEquals("[{\"requestId\":\"r2\",\"status\":\"clipboard-image\",\"uri\":\"" + uri.toString().replace("/", "\\/")
                + "\",\"name\":\"shot.png\",\"mime\":\"image\\/png\",\"size\":7}]",
            send("{\"action\":\"read-clipboard-image\",\"requestId\":\"r2\"}"));
    }

    @Test
    public void mediaIsSavedToTheGalleryAndOtherTypesAreRefused() throws Exception {
        // Registering MediaStoreHost under the MediaStore authority before launch sends the app's
        // gallery inserts into its ITEMS map.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        launch();
        String image = server.respond("/pic.png", 200, PNG, "Content-Type", "image/png");
        assertEquals(reply("m1", "saved-to-gallery:pic.png"),
            sendAndAwait("{\"action\":\"save-media\",\"requestId\":\"m1\",\"url\":\"" + image + "\"}", "saved-to-gallery:"));

        assertEquals(1, MediaStoreHost.ITEMS.size());
        Uri item = MediaStoreHost.ITEMS.keySet().iterator().next();
        ContentValues values = MediaStoreHost.ITEMS.get(item);
        assertEquals("pic.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/ExampleChat", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING being 0 shows that the row was updated after its bytes were written.
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(PNG, Files.readAllBytes(MediaStoreHost.fileOf(item).toPath()));

        String text = server.respond("/notes.txt", 200, "x".getBytes(StandardCharsets.UTF_8), "Content-Type", "text/plain");
        assertEquals(reply("m2", "failed:IllegalArgumentException"),
            sendAndAwait("{\"action\":\"save-media\",\"requestId\":\"m2\",\"url\":\"" + text + "\"}", "failed:"));
        // A text response is refused as a media type. No file is left in the cache's gallery-media
        // folder and no row is added.
        assertEquals(0, folder("gallery-media").list().length);
        assertEquals(1, MediaStoreHost.ITEMS.size());
    }

    /**
     * Builds an install-package command with the fixed requestId "i1".
     */
    private String install(String url, long size, String sha256, String version) {
        return "{\"action\":\"install-package\",\"requestId\":\"i1\",\"url\":\"" + url + "\",\"expectedSize\":" + size
            + ",\"sha256\":\"" + sha256 + "\",\"expectedVersion\":\"" + version + "\"}";
    }

    @Test
    public void packageIsCheckedBeforeTheInstallerOpensAndRemovedAfterwards() throws Exception {
        // Package bytes come from the build output under target, so the test needs that file to
        // exist.
        byte[] apk = Files.readAllBytes(Paths.get("target", "resources.ap_"));
        StringBuilder hex = new StringBuilder();
        // Writes each digest byte as two lowercase hex digits, giving 64 characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format(Locale.ROOT, "%02x", value));
        String sha256 = hex.toString();
        String url = server.respond("/update.apk", 200, apk);
        launch();

        // A zero size, a malformed hash and a non-numeric version are each refused before any
        // request; the null authorization below shows the server was never hit.
        for (String bad : new String[] {
            install(url, 0, sha256, "1.6.4"), install(url, apk.length, "abc", "1.6.4"), install(url, apk.length, sha256, "v1")
        }) {
            assertEquals("[failed:IllegalArgumentException]", send(bad));
        }
        assertNull("nothing was downloaded", server.authorizations.get("/update.apk"));

        assertEquals(reply("i1", "failed:SecurityException"),
            sendAndAwait(install(url, apk.length, sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a'), "1.6.4"), "failed:"));
        // After both late failures, the package-updates folder is left empty.
        assertEquals(reply("i1", "failed:package-install"), sendAndAwait(install(url, apk.length, sha256, "1.6.5"), "failed:"));
        assertEquals(0, folder("package-updates").list().length);

        // Without install permission, the app opens the settings screen for unknown app sources.
        // The next resume leaves no package behind.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(reply("i1", "awaiting-install-permission:update.apk"),
            sendAndAwait(install(url, apk.length, sha256, "1.6.4"), "awaiting-install-permission:"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(0, folder("package-updates").list().length);

        // With permission, the installer intent points at the FileProvider Uri with the APK MIME
        // type. The file exists until the following resume removes it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(reply("i1", "installer-opened:update.apk"),
            sendAndAwait(install(url, apk.length, sha256, "1.6.4"), "installer-opened:"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.jaldemex.rscom.chat.app.fileprovider/package-updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(new File(folder("package-updates"), "update.apk").exists());
        controller.pause().resume();
        assertFalse(new File(folder("package-updates"), "update.apk").exists());
    }
}
