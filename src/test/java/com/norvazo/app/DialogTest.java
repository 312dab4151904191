/*
 * Drives the page-to-native dialog round trip: a JSShowDialog call on MainActivity must start
 * CommonOverlayActivity, whose WebView loads app2.html with the requested variant as a query
 * parameter, and a JSCloseDialog call made on that overlay must finish it.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvelix.common.CommonOverlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** JSShowDialog opens CommonOverlayActivity on app2.html, and its page closes it with JSCloseDialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    @Test
    public void theOverlayShowsItsVariantAndThePageClosesIt() {
        MainActivity main = Page.start();
        Page.call(main, "JSShowDialog", "{variant: 'video'}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CommonOverlayActivity.class.getName(), intent.getComponent().getClassName());

        // The overlay is built from the captured intent, not a fresh one, because that intent is
        // what carries the variant from the first call into the loaded URL.
        CommonOverlayActivity overlay = Robolectric.buildActivity(CommonOverlayActivity.class, intent).setup().get();
        String url = shadowOf(overlay.mWebView).getLastLoadedUrl();
        // lang and reg accept any run of word characters, including none, so only the variant
        // value is pinned.
        assertTrue(url, url.matches("file:///android_asset/app2\\.html\\?lang=\\w*&reg=\\w*&variant=video"));
        Page.call(overlay, "JSCloseDialog", "{}");
        assertTrue(overlay.isFinishing());
    }
}
