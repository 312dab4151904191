/*
 * Uses library pieces that MainActivity does not register: call and orientation handlers, the
 * WebMainActivity screens, WebCachePreloader and HttpUtils. A local HTTP server is started before
 * each test, serving fixed bodies, an echo endpoint, a failing endpoint and a redirect, and base
 * holds its address. After each test the server stops and the static WebMainActivity.mWebView is
 * cleared, because that shared WebView would otherwise reach the next test.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;
import com.zenvelix.common.WebCachePreloader;
import com.zenvelix.common.WebMainActivity;
import com.zenvelix.common.WebMainActivity2;
import com.zenvelix.common.ZenvelixWebViewClient;
import com.zenvelix.common.JSInterop.JSGetInfo;
import com.zenvelix.common.JSInterop.JSOpenPhoneCall;
import com.zenvelix.common.JSInterop.JSOpenVideoCall;
import com.zenvelix.common.JSInterop.JSSetAllowedOrientation;
import com.zenvelix.common.util.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Library jobs that this app does not register, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;
    private HttpServer server;
    /**
     * Holds scheme, host and port with no trailing slash, so paths are appended with a leading
     * slash.
     */
    private String base;

    @Before
    public void start() throws Exception {
        main = Page.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/js/app.js", 200, "var page = 1;");
        serve("/version.js", 200, "var appVersion = 42;");
        // Echoes the request body back, so a POST receives exactly what it sent.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A GET is answered with its query as the server got it.
            if (body.length == 0) body = exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        serve("/fail", 500, "no");
        // Without a query, it redirects to app.js; with one, it redirects to /echo with the raw
        // query unchanged, so the echo shows whether following the redirect kept the encoding.
        server.createContext("/moved", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            exchange.getResponseHeaders().add("Location", query == null ? "/js/app.js" : "/echo?" + query);
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The content length is the UTF-8 byte count of the body, not its character count.
     */
    private void serve(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
        // The WebView is static and shared between WebMainActivity screens, so it is cleared here
        // to keep the next test from reusing it.
        WebMainActivity.mWebView = null;
    }

    @Test
    public void phoneCallVideoCallAndOrientationHandlers() {
        new JSOpenPhoneCall().add(main, main.mWebView);
        new JSOpenVideoCall().add(main, main.mWebView);
        new JSSetAllowedOrientation().add(main, main.mWebView);
        Page.call(main, "JSOpenPhoneCall", "{number: '5550100'}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        // No video call app here: the number is viewed instead.
        assertEquals("App.system.callbackHandler(7, {ok:true});", Page.call(main, "JSOpenVideoCall", "{number: '5550100'}"));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:5550100"), call.getData());

        Page.call(main, "JSSetAllowedOrientation", "{orientation: 1}");
        // Orientation 1 maps to sensor portrait, 0 to sensor landscape, and 2 to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        Page.call(main, "JSSetAllowedOrientation", "{orientation: 0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        Page.call(main, "JSSetAllowedOrientation", "{orientation: 2}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void webMainActivitiesStartOnTheAppPageAndASecondOneTakesOverTheWebView() {
        WebMainActivity.start(main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebMainActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(WebMainActivity.class, intent).setup();
        String url = shadowOf(WebMainActivity.mWebView).getLastLoadedUrl();
        // The first screen loads app.html with lang and reg and no fragment.
        assertTrue(url, url.matches("file:///android_asset/app\\.html\\?lang=\\w*&reg=\\w*"));
        assertTrue(shadowOf(WebMainActivity.mWebView).getJavascriptInterface("JSInterface") != null);

        // The second controller is built but not yet created, so a handler can be added before
        // setup runs.
        ActivityController<WebMainActivity> secondController = Robolectric.buildActivity(WebMainActivity.class, intent);
        JSGetInfo info = new JSGetInfo();
        // The handler is added before setup, and the checks below expect setup to expose it on the
        // shared WebView.
        secondController.get().addJSHandler(info);
        WebMainActivity second = secondController.setup().get();
        // The second screen must take the same static WebView instance and re-parent it under its
        // own dummy view group.
        assertSame(second.findViewById(R.id.mainViewGroup_dummy), WebMainActivity.mWebView.getParent());
        // The page reaches the handlers of the screen that now shows it.
        assertSame(info, shadowOf(WebMainActivity.mWebView).getJavascriptInterface("JSGetInfo"));

        WebMainActivity2.start(main);
        // The id extra added here must appear as the AppOrderDetail fragment, giving
        // #AppOrderDetail?id=7.
        intent = shadowOf(main).getNextStartedActivity().putExtra("id", "7");
        assertEquals(WebMainActivity2.class.getName(), intent.getComponent().getClassName());
        WebMainActivity2 shell = Robolectric.buildActivity(WebMainActivity2.class, intent).setup().get();
        url = shadowOf(shell.mWebView).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///android_asset/app\\.html\\?lang=\\w*&reg=\\w*#AppOrderDetail\\?id=7"));
    }

    /**
     * Maps a null response to null, so intercept misses can be asserted directly.
     */
    private static String read(WebResourceResponse response) throws Exception {
        return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs downloadAll and waits for its callback, which comes when every download has ended. */
    private static void downloadAll(WebCachePreloader cache) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // downloadAll must return true and then call the callback once; the latch bounds the wait
        // at five seconds.
        assertTrue(cache.downloadAll(arg -> {
            done.countDown();
            return null;
        }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void thePreloaderDownloadsItsFilesServesThemToTheClientAndWipesThem() throws Exception {
        WebCachePreloader cache = new WebCachePreloader(main);
        // One entry is registered with a trailing slash on the base and a relative path, and the
        // other without the slash but with a leading one, so both forms are covered.
        cache.register(base + "/", "js/app.js", "text/javascript", "utf-8");
        // The server has no handler for this path, so it answers 404 and this download fails.
        cache.register(base, "/missing.js", "text/javascript", "utf-8");
        cache.registerVersionFile(base, "version.js");
        // No version exists until the version file has been downloaded.
        assertNull(cache.getCurrentVersion());
        ZenvelixWebViewClient client = new ZenvelixWebViewClient(main);
        client.urlCache = cache;

        downloadAll(cache);
        WebResourceResponse cached = client.shouldInterceptRequest(main.mWebView, base + "/js/app.js");
        assertEquals("var page = 1;", read(cached));
        assertEquals("text/javascript", cached.getMimeType());
        // The cached file is named after the URL path with slashes turned into underscores:
        // /js/app.js becomes _js_app.js.
        assertTrue(new File(main.getFilesDir(), "_js_app.js").exists());
        // The version is parsed from version.js's body, var appVersion = 42;, giving 42.
        assertEquals(Integer.valueOf(42), cache.getCurrentVersion());
        // A failed download leaves no file to be taken as cached.
        assertFalse(new File(main.getFilesDir(), "_missing.js").exists());
        // With every file cached there is nothing to download, and the callback still comes.
        WebCachePreloader allCached = new WebCachePreloader(main);
        allCached.register(base, "/js/app.js", null, null);
        downloadAll(allCached);
        // For a URL that is not registered, the client returns null, which lets the WebView load
        // it itself.
        assertNull(client.shouldInterceptRequest(main.mWebView, base + "/other.js"));

        // A quoted non-integer value parses to null, while a bare number parses to its value.
        assertNull(WebCachePreloader.parseVersion("var appVersion = '1.2';"));
        assertEquals(Integer.valueOf(7), WebCachePreloader.parseVersion("7"));

        // Wiping removes both the version and the cached file, so the client stops serving app.js.
        cache.wipeCache();
        assertNull(cache.getCurrentVersion());
        assertNull(client.shouldInterceptRequest(main.mWebView, base + "/js/app.js"));
    }

    @Test
    public void httpUtilsPostsFollowsRedirectsAndReadsText() throws Exception {
        // The echo endpoint returns the body, so the response must equal the posted plan=1.
        HttpUtils.RequestResult ok = HttpUtils.postRequest(base + "/echo", "plan=1", "application/x-www-form-urlencoded");
        assertEquals(HttpUtils.RequestResultCode.ok, ok.resultCode);
        assertEquals("plan=1", ok.response);
        HttpUtils.RequestResult failed = HttpUtils.postRequest(base + "/fail", "plan=1", "text/plain");
        // A 500 status gives responseError with no response text.
        assertEquals(HttpUtils.RequestResultCode.responseError, failed.resultCode);
        assertNull(failed.response);

        File file = new File(main.getFilesDir(), "moved.js");
        // The redirect is followed, so the file ends up holding app.js's body.
        HttpUtils.getFile(base + "/moved", new FileOutputStream(file));
        assertEquals("var page = 1;", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        HttpUtils.getFile(base + "/moved?plan=a+b%2F1", new FileOutputStream(file));
        // The query must reach the echo unchanged, with + and %2F still encoded.
        assertEquals("plan=a+b%2F1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The 404 for an unserved path surfaces as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> HttpUtils.getFile(base + "/missing.js", new FileOutputStream(file)));
        // The read text ends with a line break that the served body does not have.
        assertEquals("var appVersion = 42;\n", HttpUtils.getStringFromUrl(base + "/version.js"));
    }
}
