/*
 * Base class for the Robolectric tests. It installs the WebHost and PdfHost shadows, launches
 * MainActivity and reaches its WebView the way page script would, either by calling registered
 * JavaScript interfaces or by posting web messages to named listeners. Before each test, the
 * static WebHost recorders and FileProvider's static root cache are cleared so no state carries
 * over. Each test instance owns two local HTTP servers that serve download bodies and record the
 * Authorization header per path; both are stopped after the test. awaitReply polls the collected
 * replies while draining the main looper, for replies that are sent only after a post returns.
 */
package com.jaldemex.rscom.chat.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebMessageCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Robolectric, the host here, does, and talks to it as the page would. */
@RunWith(RobolectricTestRunner.class)
@Config(
    shadows = {
        WebHost.ShadowFeature.class,
        WebHost.ShadowCompat.class,
        WebHost.RecordingWebView.class,
        PdfHost.ShadowRenderer.class,
        PdfHost.ShadowPage.class
    },
    instrumentedPackages = "androidx.webkit"
)
public abstract class AppTestBase {
    // Set by launch. Tests use it to drive lifecycle steps such as pause, resume, stop and
    // destroy.
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void clearHost() {
        WebHost.LISTENERS.clear();
        WebHost.SCRIPTS.clear();
        // FileProvider keeps its roots statically, and each test here has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    // Both servers are created with the test instance, so both are stopped even when a test never
    // used them. stop(0) does not wait for open exchanges.
    @After
    public void stopServers() {
        server.http.stop(0);
        other.http.stop(0);
    }

    /** Local HTTP servers on 127.0.0.1 that downloads are fetched from. */
    final Server server = new Server();
    // A second server on another port lets a test check what a request carries after a redirect to
    // a different host address.
    final Server other = new Server();

    static final class Server {
        final HttpServer http;
        /** The Authorization header that each path received, "null" when none. */
        final Map<String, String> authorizations = new ConcurrentHashMap<>();

        /**
         * Binding port 0 picks any free port. The server is started here so respond can register
         * paths immediately.
         */
        Server() {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
            http.start();
        }

        /** Serves the body at the path, with header name and value pairs; returns its URL. */
        String respond(String path, int status, byte[] body, String... headers) {
            // HttpServer matches contexts by path prefix and throws if the same path is registered
            // twice on one server.
            http.createContext(path, exchange -> {
                // String.valueOf turns a missing header into the text "null", because
                // ConcurrentHashMap rejects null values.
                authorizations.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                // Headers are read as name and value pairs, so an odd count makes the last name
                // read past the end of the array.
                for (int index = 0; index < headers.length; index += 2) {
                    exchange.getResponseHeaders().add(headers[index], headers[index + 1]);
                }
                // -1 tells HttpServer that no body follows, for example for the 302 and 404
                // responses. Otherwise the exact length is announced, and writing an empty array
                // afterwards is harmless.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // The port chosen at bind time is read back so tests get a complete URL.
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    void launch() {
        StartApp.setHostWebViewPackage();
        // Robolectric's setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Calls a JavaScript interface method as the page would. */
    Object callJs(String name, String method, Object... args) throws Exception {
        // The shadow WebView keeps every object passed to addJavascriptInterface under its name.
        Object target = shadowOf(webView()).getJavascriptInterface(name);
        // Methods are matched only by name and argument count, and the first match wins, so
        // overloads with the same number of arguments are not told apart.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // Without setAccessible, reflection can refuse to call a public method declared on
                // a non-public class.
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    WebHost.Replies post(String listener, String json) {
        return post(listener, json, "https://localhost");
    }

    WebHost.Replies post(String listener, String json, String origin) {
        WebHost.Replies replies = new WebHost.Replies();
        // Throws NullPointerException if the launched activity registered no listener under that
        // name. The true argument marks the sender as the main frame.
        WebHost.LISTENERS.get(listener)
            .onPostMessage(webView(), new WebMessageCompat(json), Uri.parse(origin), true, replies);
        // Running posted main-looper work here means any reply sent synchronously is already in
        // the list when it is returned.
        idle();
        return replies;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a reply that contains the text, running the main looper meanwhile. */
    static String awaitReply(WebHost.Replies replies, String text) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms each, roughly ten seconds, before the test fails.
        for (int attempt = 0; attempt < 1000; attempt++) {
            idle();
            for (String message : replies.messages) {
                if (message.contains(text)) return message;
            }
            Thread.sleep(10);
        }
        fail("no reply containing " + text + " in " + replies.messages);
        // fail always throws; this return only satisfies the compiler.
        return null;
    }

    // True if any script recorded in WebHost.SCRIPTS contains the text anywhere.
    static boolean dispatched(String text) {
        return WebHost.SCRIPTS.stream().anyMatch(script -> script.contains(text));
    }
}
