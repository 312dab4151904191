/*
 * Runs the page's JSGetPicture call through the app's CustomCameraActivity and through the
 * library's own version of it, on a Robolectric front camera with camera and storage permissions
 * granted. openCamera makes the call with message id 7 and builds the screen it started from that
 * Intent. captureAndAccept clicks capture and then OK. answer sends the camera's result code back
 * to MainActivity and returns what the page was told. A picture taken under the name 'face' must
 * end up as face.jpg in the app's files directory, with face.jpg_thumb beside it.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvelix.common.CommonOverlayActivity;
import com.zenvelix.common.JSInterop.JSGetPicture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** JSGetPicture through the app's camera screen and through the library's default one. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    // What the device's camera would have taken: the shadow camera hands over no bytes.
    private static final byte[] PICTURE = Base64.decode(Page.PNG, Base64.DEFAULT);

    private MainActivity main;
    /**
     * The request that the last openCamera started, kept so the result can be delivered against
     * the same Intent.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void start() {
        // Added before MainActivity starts, so the camera exists when the screen opens.
        Page.addFrontCamera();
        main = Page.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private <T extends Activity> T openCamera(Class<T> screen, boolean showInfo) {
        Page.handler(main, "JSGetPicture").call("{messageId: 7, data: {name: 'face', overlay: 'ic_stat_notification', showInfo: " + showInfo + "}}");
        started = shadowOf(main).getNextStartedActivityForResult();
        // The page's request must start the given screen and pass the overlay name on as an extra.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals("ic_stat_notification", started.intent.getStringExtra("overlay"));
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private String answer(Activity camera) {
        // The camera must already have finished by itself; MainActivity receives its result code,
        // with no data.
        assertTrue(camera.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), null);
        Page.idle();
        return Page.answer(main);
    }

    private String captureAndAccept(Activity camera, View capture, View ok) throws Exception {
        // The screen writes to the path in its "outputFile" extra.
        File picture = new File(((Uri) started.intent.getParcelableExtra("outputFile")).getPath());
        capture.performClick();
        // Capture alone must write the file and offer OK.
        assertTrue(picture.exists());
        assertEquals(View.VISIBLE, ok.getVisibility());
        // The file is overwritten with PICTURE before OK, so the step after OK has real image
        // bytes to work with.
        Files.write(picture.toPath(), PICTURE);
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        return answer(camera);
    }

    private void assertThePageGetsThePictureAndItsThumb(String answer) {
        File picture = new File(main.getFilesDir(), "face.jpg");
        assertEquals("App.system.callbackHandler(7,'file://" + picture + "');", answer);
        assertTrue(new File(main.getFilesDir(), "face.jpg_thumb").exists());
    }

    @Test
    public void theAppsCameraTakesThePictureAndThePageGetsItsFile() throws Exception {
        CustomCameraActivity camera = openCamera(CustomCameraActivity.class, true);
        assertThePageGetsThePictureAndItsThumb(captureAndAccept(camera,
                camera.findViewById(R.id.camera_capture), camera.findViewById(R.id.camera_ok)));
    }

    @Test
    public void aPictureThatCannotBeWrittenGoesBackToCaptureAndCannotBeAccepted() {
        CustomCameraActivity camera = openCamera(CustomCameraActivity.class, false);
        // A directory at the output path makes writing the picture fail.
        new File(((Uri) started.intent.getParcelableExtra("outputFile")).getPath()).mkdirs();
        camera.findViewById(R.id.camera_capture).performClick();
        // After the failed write, OK stays hidden and capture is offered again.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.camera_ok).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_capture).getVisibility());
    }

    @Test
    public void theRearCamerasPicturesAreTurnedAsTheDisplayIs() {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A rear camera with id 1 and a sensor orientation of 90 degrees, alongside the front
        // camera added in start.
        rear.orientation = 90;
        ShadowCamera.addCameraInfo(1, rear);
        // Switching from the front camera opens the rear one.
        openCamera(CustomCameraActivity.class, false).findViewById(R.id.camera_change_camera).performClick();
        // The rear camera's pictures get a rotation of 90 under the test's display, following the
        // sensor's orientation.
        assertEquals(90, Camera.open(1).getParameters().getInt("rotation"));
    }

    @Test
    public void backAnswersAnEmptyName() {
        CustomCameraActivity camera = openCamera(CustomCameraActivity.class, false);
        // Back without a picture answers the page with an empty string.
        camera.onBackPressed();
        assertEquals("App.system.callbackHandler(7,'');", answer(camera));
    }

    @Test
    public void aNameOutsideTheFilesDirAnswersEmptyAndStartsNothing() {
        // The name '../../escape' points outside the files directory, so the call answers empty at
        // once without opening the camera.
        assertEquals("App.system.callbackHandler(7,'');", Page.call(main, "JSGetPicture", "{name: '../../escape', overlay: ''}"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void theInfoButtonOpensThePhotoOverlayOnlyWhenAsked() {
        CustomCameraActivity camera = openCamera(CustomCameraActivity.class, true);
        // With showInfo true, the info button opens CommonOverlayActivity in its "photo" variant.
        camera.findViewById(R.id.camera_show_info).performClick();
        Intent overlay = shadowOf(camera).getNextStartedActivity();
        assertEquals(CommonOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals("photo", overlay.getStringExtra("variant"));

        camera = openCamera(CustomCameraActivity.class, false);
        // With showInfo false, the button is not just hidden but takes up no space.
        assertEquals(View.GONE, camera.findViewById(R.id.camera_show_info).getVisibility());
    }

    @Test
    public void theLibrarysDefaultCameraBuildsItsOwnLayout() throws Exception {
        // Registering the library's JSGetPicture on the web view makes the same call open the
        // library's CustomCameraActivity instead of the app's.
        new JSGetPicture().add(main, main.mWebView);
        // The library's screen builds its layout without resource ids, so its buttons are found by
        // their text.
        com.zenvelix.common.CustomCameraActivity camera = openCamera(com.zenvelix.common.CustomCameraActivity.class, false);
        assertThePageGetsThePictureAndItsThumb(captureAndAccept(camera, button(camera, "CAPTURE"), button(camera, "OK")));
    }

    private static Button button(Activity activity, String text) {
        // Searches only the direct children of the content view's first child, so a button nested
        // deeper is not found.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && text.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                return (Button) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }
}
