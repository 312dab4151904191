/*
 * Tests the WebView shell shared by MainActivity and the overlay without loading real pages: each
 * test takes the client, chrome client or download listener from the shadow WebView and calls its
 * callbacks by hand, then checks what reached the listener, the history, the activity result path
 * or the SSL handler.
 */
package com.norvazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenvelix.common.CommonOverlayActivity;
import com.zenvelix.common.WebMainActivity2;
import com.zenvelix.common.ZenvelixWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The web shell: page events, back, the page's file input and SSL errors. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    @Test
    public void pageEventsReachTheListenerThroughMainActivitysClient() {
        MainActivity activity = Page.start();
        List<String> heard = new ArrayList<>();
        // Replaces the listener with one that records each event as text, in the order it arrives.
        activity.mWebView.setListener(activity, new ZenvelixWebView.Listener() {
            public void onPageStarted(String url, Bitmap favicon) { heard.add("started " + url); }
            public void onPageError(int errorCode, String description, String failingUrl) { heard.add("error " + errorCode); }
            public void onPageFinished(String url) { heard.add("finished " + url); }
            public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String referer) { heard.add("download " + url); }
            public void onExternalPageRequest(String url) { }
        });
        WebView view = activity.mWebView;
        shadowOf(view).getWebViewClient().onPageStarted(view, "a.html", null);
        shadowOf(view).getWebViewClient().onPageFinished(view, "a.html");
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "lost", "b.html");
        // DownloadListener's argument order is url, user agent, content disposition, mime type,
        // length.
        shadowOf(view).getDownloadListener().onDownloadStart("c.pdf", "ua", "", "application/pdf", 3);
        // The list order shows each callback is forwarded at once, in the order it was called.
        assertEquals(List.of("started a.html", "finished a.html", "error -2", "download c.pdf"), heard);
        // JavaScript must be on for the page's handlers to run.
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void backGoesThroughTheHistoryBeforeTheActivityCloses() {
        MainActivity activity = Page.start();
        shadowOf(activity.mWebView).pushEntryToHistory("file:///android_asset/app.html");
        shadowOf(activity.mWebView).pushEntryToHistory("file:///android_asset/app.html#second");
        // With two entries canGoBack is true, so the first back press goes back once and keeps the
        // activity; the shadow's goBack then leaves no earlier entry, so the second press finishes
        // it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theChosenFileReachesThePagesFileInputAndACancelGivesNull() {
        MainActivity activity = Page.start();
        Uri chosen = Uri.parse("content://files/photo.jpg");
        assertArrayEquals(new Uri[]{chosen}, chooseFile(activity, Activity.RESULT_OK, new Intent().setData(chosen)));
        // WebView requires the callback to be answered even on cancel; null means nothing was
        // chosen.
        assertNull(chooseFile(activity, Activity.RESULT_CANCELED, null));
    }

    private static Uri[] chooseFile(MainActivity activity, int resultCode, Intent data) {
        List<Uri[]> answers = new ArrayList<>();
        // Collects every value the callback gets; the size check below proves it is called exactly
        // once per choice.
        ValueCallback<Uri[]> callback = answers::add;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // createIntent hands back the test's own intent, and Intent has no equals of its own, so
        // the activity must start that very object.
        shadowOf(activity.mWebView).getWebChromeClient().onShowFileChooser(activity.mWebView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(chooser, started.intent);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void anSslErrorCancelsTheLoad() {
        WebMainActivity2 main = Page.start();
        // The overlay activity is a second WebMainActivity2, so both screens' clients are checked.
        WebMainActivity2 overlay = Robolectric.buildActivity(CommonOverlayActivity.class).setup().get();
        for (WebMainActivity2 activity : new WebMainActivity2[]{main, overlay}) {
            // A one-element array lets the anonymous handler record the call.
            boolean[] cancelled = {false};
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void cancel() { cancelled[0] = true; }
            };
            // The error is null, so the client must cancel without reading the error's details.
            shadowOf(activity.mWebView).getWebViewClient().onReceivedSslError(activity.mWebView, handler, null);
            assertTrue(activity.getClass().getSimpleName(), cancelled[0]);
        }
    }
}
