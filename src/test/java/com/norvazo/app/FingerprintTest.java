/*
 * Exercises the fingerprint handlers, which MainActivity does not register itself. Each test adds
 * them to the WebView first and controls the sensor through Robolectric's fingerprint manager
 * shadow. checkBiometric follows one full round trip: the page call, the started
 * FingerprintActivity carrying the prompt message, and a failed attempt that must leave that
 * screen open. Then comes either a successful match or a back press, and finally the screen's
 * result code is handed back to MainActivity so the page's answer can be read.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;

import com.zenvelix.common.FingerprintActivity;
import com.zenvelix.common.JSInterop.JSCheckBiometric;
import com.zenvelix.common.JSInterop.JSGetSystemCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** JSCheckBiometric and JSGetSystemCapabilities, added to MainActivity's WebView as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private final MainActivity main = Page.start();
    /**
     * The shadow is taken from main's own system service, so the hardware and enrolment settings
     * are exactly what the handlers query.
     */
    private final ShadowFingerprintManager fingerprints = Shadow.extract(main.getSystemService(FingerprintManager.class));

    private String checkBiometric(boolean succeed) {
        new JSCheckBiometric(FingerprintActivity.class).add(main, main.mWebView);
        Page.handler(main, "JSCheckBiometric").call("{messageId: 7, data: {message: 'Touch the sensor'}}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Touch the sensor", started.intent.getStringExtra("message"));
        FingerprintActivity screen = Robolectric.buildActivity(FingerprintActivity.class, started.intent).setup().get();
        // One failed match must not end the screen; only a success or a back press finishes it.
        fingerprints.authenticationFails();
        assertFalse(screen.isFinishing());
        if (succeed) {
            fingerprints.authenticationSucceeds();
        } else {
            screen.onBackPressed();
        }
        assertTrue(screen.isFinishing());
        // No data intent is returned, so the screen's result code alone decides whether the page
        // gets ok true or ok false.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        Page.idle();
        return Page.answer(main);
    }

    @Test
    public void aMatchingFingerAnswersOkAndBackAnswersNotOk() {
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        assertEquals("App.system.callbackHandler(7, {ok:true});", checkBiometric(true));
        assertEquals("App.system.callbackHandler(7, {ok:false});", checkBiometric(false));
    }

    @Test
    public void capabilitiesNameBiometricOnlyWithAnEnrolledFingerprint() {
        new JSGetSystemCapabilities().add(main, main.mWebView);
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        assertEquals("App.system.callbackHandler(7, [\"biometric\", \"touchId\"]);", Page.call(main, "JSGetSystemCapabilities", "{}"));
        // The hardware is still detected but no fingerprint is enrolled, and the list comes back
        // empty, so hardware alone does not name biometric.
        fingerprints.setDefaultFingerprints(0);
        assertEquals("App.system.callbackHandler(7, []);", Page.call(main, "JSGetSystemCapabilities", "{}"));
    }
}
