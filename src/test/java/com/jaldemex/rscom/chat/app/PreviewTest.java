/*
 * Checks file previews opened from the page. The preview helper asks AndroidFileBridge to fetch a
 * file served by the test server, waits for the opened: reply, and returns the intent MainActivity
 * started; each test then launches that intent as its own activity. Markdown goes to
 * MarkdownPreviewActivity as rendered HTML, and PDFs go to PdfPreviewActivity with one view per
 * page. Both follow the dark appearance set through rscomTheme beforehand. Missing files must
 * finish the screen with a toast, and a type with no viewer fails as unsupported.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PreviewTest extends AppTestBase {
    /**
     * A minimal PDF with one /Type/Pages node and two /Type/Page objects, so the PDF shadow counts
     * two pages.
     */
    private static final String TWO_PAGES = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
        + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
        + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
        + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
        + "trailer<</Root 1 0 R>>\n%%EOF\n";

    /** Previews a file through AndroidFileBridge and returns the screen MainActivity starts. */
    private Intent preview(String name, String body) throws Exception {
        launch();
        // The dark appearance is set before the preview so that the opened screens pick it up. The
        // later colour checks depend on it.
        callJs("rscomTheme", "postMessage", "{\"version\":1,\"appearance\":\"dark\",\"persist\":true}");
        String url = server.respond("/" + name, 200, body.getBytes(StandardCharsets.UTF_8));
        WebHost.Replies replies = post(
            "AndroidFileBridge",
            "{\"action\":\"preview\",\"requestId\":\"p1\",\"url\":\"" + url + "\"}"
        );
        // The expected reply echoes request id p1 and names the file taken from the URL path.
        assertEquals("{\"requestId\":\"p1\",\"status\":\"opened:" + name + "\"}", awaitReply(replies, "opened:"));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int backgroundOf(Activity screen) {
        // Assumes the window background is a plain ColorDrawable; any other drawable makes this
        // cast throw.
        return ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor();
    }

    private static ViewGroup contentOf(Activity screen) {
        return screen.findViewById(android.R.id.content);
    }

    @Test
    public void markdownOpensRenderedInTheGivenAppearance() throws Exception {
        Intent intent = preview("notes.md", "# Notes\n\n- one\n- two\n");
        assertEquals(MarkdownPreviewActivity.class.getName(), intent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(MarkdownPreviewActivity.class, intent).setup().get();

        assertEquals("notes.md", screen.getTitle());
        String html = shadowOf((WebView) contentOf(screen).getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Notes</h1>") && html.contains("<li>one</li>"));
        // #1E1E1F in the HTML style equals Color.rgb(30, 30, 31), since 0x1E is 30 and 0x1F is 31.
        // The check below therefore shows the page and the window share one dark background.
        assertTrue(html, html.contains("background:#1E1E1F;color:#E8E8E8"));
        assertEquals(Color.rgb(30, 30, 31), backgroundOf(screen));
    }

    @Test
    public void pdfOpensWithEveryPageAndClosesItsRenderer() throws Exception {
        Intent intent = preview("two.pdf", TWO_PAGES);
        assertEquals(PdfPreviewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PdfPreviewActivity> screen = Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup();

        assertEquals("two.pdf", screen.get().getTitle());
        ViewGroup scroll = (ViewGroup) contentOf(screen.get()).getChildAt(0);
        // The scroll view's first child holds one view per page, so two pages give two children.
        assertEquals(2, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
        assertEquals(Color.rgb(30, 30, 31), backgroundOf(screen.get()));
        // Pausing, stopping and destroying the screen must close the renderer, which the test
        // observes through PdfHost.closed.
        screen.pause().stop().destroy();
        assertTrue(PdfHost.closed);
    }

    @Test
    public void missingOrUnreadableFilesCloseTheScreens() {
        // Built directly, bypassing the bridge, with a path that does not exist, to test each
        // screen's own failure handling.
        Intent markdown = new Intent(RuntimeEnvironment.getApplication(), MarkdownPreviewActivity.class)
            .putExtra("rscom.markdown.filePath", "/missing/notes.md");
        assertTrue(Robolectric.buildActivity(MarkdownPreviewActivity.class, markdown).setup().get().isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Resets the toasts so the PDF check cannot pass on the toast left by the markdown screen.
        ShadowToast.reset();

        Intent pdf = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class)
            .putExtra("rscom.pdf.filePath", "/missing/two.pdf");
        assertTrue(Robolectric.buildActivity(PdfPreviewActivity.class, pdf).setup().get().isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherTypesWithNoViewerFailAsUnsupported() throws Exception {
        launch();
        // Makes Robolectric resolve activities strictly, so starting a viewer for an unknown type
        // fails as it would with no matching app installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String url = server.respond("/data.bin", 200, new byte[] {1, 2, 3}, "Content-Type", "application/x-unknown");
        WebHost.Replies replies = post("AndroidFileBridge", "{\"action\":\"preview\",\"url\":\"" + url + "\"}");
        // With no requestId the reply is the bare status, and the failure names the file data.bin.
        assertEquals("failed:unsupported-preview:data.bin", awaitReply(replies, "failed:"));
    }
}
