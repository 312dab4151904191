/*
 * Asks for a fingerprint on a bare screen that shows the caller's text, and turns the outcome into
 * an activity result. A caller checks canUseFingerprint first, then calls startActivity. That
 * method subscribes the callback under FINGERPRINT_CODE on the ActivityWithCallback and starts
 * this activity for a result with that code. onCreate starts the scan and keeps its
 * CancellationSignal in a field. onDestroy uses that signal to stop the scan, whatever ended the
 * screen.
 */
package com.zenvelix.common;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvelix.common.util.ActivityWithCallback;
import com.zenvelix.common.util.Func;

/**
 * Shows the caller's message and asks for a fingerprint: a match returns RESULT_OK, an error or
 * back RESULT_CANCELED; a finger that does not match leaves the screen up for another try.
 */
public class FingerprintActivity extends AppCompatActivity {
    /**
     * startActivityForResult code, after Camera's photo and video codes.
     */
    public static int FINGERPRINT_CODE = 0x305;

    /**
     * Created in onCreate and cancelled in onDestroy.
     */
    private CancellationSignal cancellationSignal;

    public static void startActivity(ActivityWithCallback activity, Class<?> activityClass, String message, Func callback) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra("message", message);
        // The callback is subscribed before the activity starts, so it is in place when the result
        // with this code comes back.
        activity.subscribe(FINGERPRINT_CODE, callback);
        activity.startActivityForResult(intent, FINGERPRINT_CODE);
    }

    /**
     * True only from Android M, where FingerprintManager exists, and only when the service is
     * present, the sensor is detected and at least one finger is enrolled.
     */
    public static boolean canUseFingerprint(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        // The text comes from the "message" extra that startActivity puts in; without that extra
        // the view shows nothing.
        messageView.setText(getIntent().getStringExtra("message"));
        setContentView(messageView);

        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        cancellationSignal = new CancellationSignal();
        // There is no crypto object, no flags and no handler, so the callbacks arrive on the main
        // thread, where calling setResult and finish is allowed.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Every error code ends the screen the same way back does, with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        // Stops the sensor once the screen goes away, including when back closed it before any
        // result.
        cancellationSignal.cancel();
        super.onDestroy();
    }
}
