/*
 * Opens a PDF from the path in the intent with PdfRenderer and draws each page into its own
 * bitmap, as wide as the screen. The images are stacked in a vertical LinearLayout inside a
 * ScrollView. All pages are rendered up front in onCreate. The renderer is kept in a field so
 * onDestroy can close it. If opening or rendering any page throws, a toast is shown and the
 * activity finishes before a layout is set.
 */
package com.jaldemex.rscom.chat.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Shows every page of a downloaded PDF, one under the other, scaled to the screen's width.
 */
public class PdfPreviewActivity extends AppCompatActivity {

    /**
     * Stays null when the file could not be opened. Otherwise it stays open until onDestroy,
     * including when a later page fails and finish is called.
     */
    private PdfRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(
                new File(getIntent().getStringExtra("rscom.pdf.filePath")),
                ParcelFileDescriptor.MODE_READ_ONLY
            ));
            int width = getResources().getDisplayMetrics().widthPixels;
            // Pages are opened strictly one at a time: PdfRenderer allows a single open page, and
            // try-with-resources closes it before the next openPage.
            for (int index = 0; index < renderer.getPageCount(); index++) {
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    // The height keeps the page's aspect ratio using integer division. For
                    // example, width 1080 and a 612 by 792 page give 1080 * 792 / 612 = 1397.
                    // Math.max keeps the height at least 1 for very wide pages.
                    Bitmap bitmap = Bitmap.createBitmap(
                        width,
                        Math.max(1, width * page.getHeight() / page.getWidth()),
                        Bitmap.Config.ARGB_8888
                    );
                    // Pages are drawn on white paper whatever the appearance.
                    bitmap.eraseColor(Color.WHITE);
                    // With a null clip and a null transform, the page is scaled to fill the whole
                    // bitmap, which was already sized to the page's ratio.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    // With adjustViewBounds and a WRAP_CONTENT height, each view takes the height
                    // that matches its bitmap at full width.
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                }
            }
        } catch (Exception error) {
            Log.e("RscomPreview", "Unable to open PDF file", error);
            Toast.makeText(this, "无法打开文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra("rscom.pdf.fileName"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
        // This screen has no WebView, so null is passed. The theme is applied only after the
        // content view exists.
        RscomNativeTheme.apply(this, null, RscomNativeTheme.appearanceFromIntent(this));
    }

    @Override
    protected void onDestroy() {
        // Covers the case where opening never assigned the renderer. Resetting the field to null
        // prevents a second close.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        super.onDestroy();
    }
}
