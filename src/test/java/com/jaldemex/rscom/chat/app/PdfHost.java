/*
 * Shadows PdfRenderer and its Page for Robolectric. The renderer constructor reads the whole
 * descriptor, rejects content without the %PDF- header, and counts page objects with a regex.
 * Pages report a fixed size and draw nothing. The static closed flag is reset by each new renderer
 * and set by close, so a test can check that a destroyed screen released its renderer.
 */
package com.jaldemex.rscom.chat.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the host's PDF renderer, whose native library Robolectric lacks: it counts
 * the page objects of the file it is given; each page is US Letter size and renders blank.
 */
final class PdfHost {
    /**
     * Volatile, so a write made on another thread is visible when the test reads the flag.
     */
    static volatile boolean closed;

    private PdfHost() {}

    @Implements(PdfRenderer.class)
    public static class ShadowRenderer {
        /**
         * The real renderer object, passed to each Page constructor so every page is tied to this
         * renderer.
         */
        @RealObject
        private PdfRenderer realRenderer;
        private int pageCount;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            closed = false;
            String text;
            // ISO-8859-1 maps each byte to exactly one char, so binary PDF content decodes without
            // errors before the text checks.
            try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
                text = new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            // Anything that does not start with the %PDF- header fails construction with
            // IOException, as an unreadable file would.
            if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF file");
            // The negative lookahead matches /Type/Page but not /Type/Pages. For example, a file
            // with one /Type/Pages node and two /Type/Page objects counts 2.
            Matcher page = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            while (page.find()) pageCount++;
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page through its constructor, which ShadowPage below turns into a
            // no-op, so no native page handle is needed.
            return ReflectionHelpers.callConstructor(
                PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index)
            );
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        @Implementation
        protected int getWidth() {
            return 612;
        }

        @Implementation
        protected int getHeight() {
            return 792;
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}

        @Implementation
        protected void close() {}
    }
}
