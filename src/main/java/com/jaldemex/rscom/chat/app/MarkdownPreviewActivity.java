/*
 * Reads a Markdown file from the path passed in the launching intent, renders it to HTML with
 * commonmark and shows it in a WebView created in code. The whole file is read into memory as
 * UTF-8 before any layout is set. If reading fails for any reason, including a missing path extra,
 * a toast is shown and the activity finishes without content. The appearance from the intent
 * drives both the native theme applied through RscomNativeTheme and the colours written into the
 * page's own CSS, so the two stay in step.
 */
package com.jaldemex.rscom.chat.app;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shows a downloaded Markdown file rendered to HTML, in the appearance MainActivity passed.
 */
public class MarkdownPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String markdown;
        // A null path extra makes the FileInputStream constructor throw, and that lands in the
        // catch below like any other read error.
        try (InputStream input = new FileInputStream(getIntent().getStringExtra("rscom.markdown.filePath"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MainActivity.copyStream(input, bytes);
            markdown = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            Log.e("RscomPreview", "Unable to read Markdown file", error);
            Toast.makeText(this, "无法打开文件", Toast.LENGTH_SHORT).show();
            // finish only schedules the close, so the return is what stops onCreate from going on
            // to build a WebView with no text.
            finish();
            return;
        }
        String appearance = RscomNativeTheme.appearanceFromIntent(this);
        boolean dark = RscomNativeTheme.isDark(appearance);
        setTitle(getIntent().getStringExtra("rscom.markdown.fileName"));
        WebView webView = new WebView(this);
        setContentView(webView);
        // In the style built below, the background is masked with 0xFFFFFF so %06X always prints
        // exactly six hex digits; for example, an opaque 0xFF1E1E1F prints as 1E1E1F.
        RscomNativeTheme.apply(this, webView, appearance);
        // The page sets its own colours too, so the text stays readable on the dark background.
        String style = String.format(
            Locale.ROOT,
            "body{background:#%06X;color:%s;font-family:sans-serif;padding:0 12px;}a{color:%s;}",
            RscomNativeTheme.backgroundColor(appearance) & 0xFFFFFF,
            dark ? "#E8E8E8" : "#1E1E1F",
            dark ? "#8AB4F8" : "#1A73E8"
        );
        // The default renderer returns only an HTML fragment with no html, head or body, which is
        // why it is wrapped in a full document next.
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        // There is no base URL, so relative links and images have nothing to resolve against.
        // UTF-8 is declared both in the meta tag and in the encoding argument.
        webView.loadDataWithBaseURL(
            null,
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>" + style + "</style></head><body>" + html + "</body></html>",
            "text/html",
            "utf-8",
            null
        );
    }
}
