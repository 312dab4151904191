/*
 * Tests the video path from the page's JSGetVideo call to its reply. Setup calls the handler,
 * checks that CustomRecorderActivity was started for result with an outputFile, builds it from
 * that intent and presses capture to start recording. Tests then end the recording by a second
 * press, the countdown or a cancel, and return the result against the same intent.
 */
package com.norvazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvelix.common.recorder.AutoFitTextureView;
import com.zenvelix.common.util.CameraHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** JSGetVideo through CustomRecorderActivity and its CameraRecorderFragment. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Written to the output file as the recording; the page's copy must match it byte for byte.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    private MainActivity main;
    private ShadowActivity.IntentForResult started;
    private ActivityController<CustomRecorderActivity> controller;
    private CustomRecorderActivity recorder;
    private ImageButton capture;

    @Before
    public void openTheRecorderFromThePage() {
        Page.addFrontCamera();
        main = Page.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No idle runs before the started intent is read, so the handler must start the recorder
        // during call itself.
        Page.handler(main, "JSGetVideo").call("{messageId: 7, data: {name: 'clip'}}");
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CustomRecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        // The output path is data.name plus .mp4 under the external files directory: 'clip' gives
        // clip.mp4.
        assertEquals(new File(main.getExternalFilesDir(null), "clip.mp4").getPath(), started.intent.getStringExtra("outputFile"));

        controller = Robolectric.buildActivity(CustomRecorderActivity.class, started.intent).setup();
        recorder = controller.get();
        startRecording();
    }

    private void startRecording() {
        Page.idle();
        AutoFitTextureView texture = recorder.findViewById(R.id.texture);
        // Robolectric creates no surface, so the test tells the texture's listener that a
        // 1080x1920 one is ready before capture is pressed.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        capture = recorder.findViewById(R.id.camera_capture);
        capture.performClick();
        assertEquals(R.drawable.capture_stop_button, shadowOf(capture.getDrawable()).getCreatedFromResId());
    }

    private void assertThePageGetsTheCopiedVideo() throws Exception {
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // RESULT_OK goes back against the same intent; after idling, MainActivity has copied the
        // output into getFilesDir() and evaluated callbackHandler with messageId 7.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Page.idle();
        File copy = new File(main.getFilesDir(), "clip.mp4");
        assertEquals("App.system.callbackHandler(7,'file://" + copy + "');", Page.answer(main));
        assertArrayEquals(VIDEO, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aSecondPressStopsTheRecordingAndThePageGetsTheVideo() throws Exception {
        // The shadows record nothing: the test puts the bytes that the device would have recorded.
        Files.write(new File(started.intent.getStringExtra("outputFile")).toPath(), VIDEO);
        capture.performClick();
        assertEquals(R.drawable.take_photo_button, shadowOf(capture.getDrawable()).getCreatedFromResId());
        assertThePageGetsTheCopiedVideo();
    }

    @Test
    public void aRecorderRecreatedByARotationStillRecordsIntoTheFile() throws Exception {
        // recreate rebuilds the recorder as a rotation does, from the same intent, so recording is
        // started again before the stop test runs.
        recorder = controller.recreate().get();
        startRecording();
        aSecondPressStopsTheRecordingAndThePageGetsTheVideo();
    }

    @Test
    public void cancellingTheRecorderAnswersAnEmptyName() {
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Page.idle();
        assertEquals("App.system.callbackHandler(7,'');", Page.answer(main));
    }

    @Test
    public void theInfoButtonOpensTheVideoOverlay() {
        recorder.findViewById(R.id.camera_show_info).performClick();
        assertEquals("video", shadowOf(recorder).getNextStartedActivity().getStringExtra("variant"));
    }

    @Test
    public void theCountdownStopsTheRecordingAfterFifteenSeconds() throws Exception {
        Files.write(new File(started.intent.getStringExtra("outputFile")).toPath(), VIDEO);
        // Fourteen one-second steps leave the countdown, which began at 15, showing 1 with the
        // recorder still open; the fifteenth second stops it and finishes the activity.
        for (int second = 1; second < 15; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("1", ((TextView) recorder.findViewById(R.id.timerText)).getText().toString());
        assertFalse(recorder.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertThePageGetsTheCopiedVideo();
    }

    @Test
    public void aRecordingStartedAgainWithinASecondGetsItsFullFifteenSeconds() {
        // At 0.5 s the recording is stopped and restarted. 14.7 s later is 15.2 s after the first
        // start, past its deadline, yet 0.3 s short of the new one, so the stop button still
        // showing proves the first countdown was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        capture.performClick();
        capture.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14700));
        assertEquals(R.drawable.capture_stop_button, shadowOf(capture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theVideoSizeMatchesTheViewsRatioAndIsOneThePreviewHas() {
        Camera camera = Camera.open(0);
        Camera.Size vga = camera.new Size(640, 480);
        Camera.Size hd = camera.new Size(1280, 720);
        Camera.Size fullHd = camera.new Size(1920, 1080);
        List<Camera.Size> all = List.of(vga, fullHd, hd);
        // The preview holds hd, which has the view's 16:9 ratio, so hd is chosen; without hd in
        // the preview, fullHd, the same ratio, wins; with null video sizes the preview list is
        // used and a square view gets fullHd.
        assertEquals(hd, CameraHelper.getOptimalVideoSize(all, all, 1280, 720));
        assertEquals(fullHd, CameraHelper.getOptimalVideoSize(all, List.of(vga, fullHd), 1280, 720));
        assertEquals(fullHd, CameraHelper.getOptimalVideoSize(null, all, 1000, 1000));
        camera.release();
    }

    @Test
    public void theTextureKeepsItsAspectRatio() {
        AutoFitTextureView texture = new AutoFitTextureView(recorder);
        texture.setAspectRatio(3, 4);
        // With a 3:4 ratio in 600x1000 the height is kept and the width grows to 1000*3/4 = 750;
        // in 900x1000 the width is kept and the height grows to 900*4/3 = 1200.
        texture.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(750, texture.getMeasuredWidth());
        assertEquals(1000, texture.getMeasuredHeight());
        texture.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(1200, texture.getMeasuredHeight());
    }
}
