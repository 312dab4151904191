/*
 * Drives a front-camera video recording for a subclass that supplies the view, the output path and
 * the reactions to start and stop. The camera opens in onResume once the TextureView has a
 * surface, either at once or later through mSurfaceTextureListener, and is released in onPause.
 * Between those two, startRecordingVideo hands the unlocked camera to a MediaRecorder, and
 * stopRecordingVideo or releaseMediaRecorder gives it back. mVideoSize is chosen when the camera
 * opens and sizes both the preview and the recording, so recording needs an open camera.
 */
package com.zenvelix.common.recorder;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import com.zenvelix.common.util.CameraHelper;

import java.io.IOException;

/**
 * Records video and sound from the front camera into getVideoFilePath, previewing into
 * mTextureView, which the subclass sets in onViewCreated. Stopping a recording returns RESULT_OK
 * and finishes the activity.
 */
public abstract class CameraRecorderFragment extends Fragment {
    private static final String TAG = "CameraRecorder";

    protected AutoFitTextureView mTextureView;
    /**
     * True only between a successful start and a stop or pause; subclasses read it.
     */
    protected boolean mIsRecordingVideo;

    private Camera mCamera;
    /**
     * Set by openCamera and read by startRecordingVideo.
     */
    private Camera.Size mVideoSize;
    /**
     * Non-null only while a recording is prepared or running.
     */
    private MediaRecorder mMediaRecorder;

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the surface texture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    protected abstract String getVideoFilePath(Context context);

    protected abstract void recordingStarted();

    protected abstract void recordingStopped();

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the view usually still has its surface, so no listener call will come and
        // the camera must be opened here. On first display the surface arrives later, through the
        // listener.
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        mIsRecordingVideo = false;
        // The recorder is released before the camera, because releaseMediaRecorder locks mCamera
        // again and needs it still set.
        releaseMediaRecorder();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void openCamera(int width, int height) {
        mCamera = CameraHelper.getDefaultFrontFacingCameraInstance();
        Camera.Parameters parameters = mCamera.getParameters();
        // Camera sizes are landscape, so the view's long side is matched with their width.
        mVideoSize = CameraHelper.getOptimalVideoSize(parameters.getSupportedVideoSizes(),
                parameters.getSupportedPreviewSizes(), Math.max(width, height), Math.min(width, height));
        // The preview uses the same size the recorder will use, so what is previewed matches what
        // is recorded.
        parameters.setPreviewSize(mVideoSize.width, mVideoSize.height);
        mCamera.setParameters(parameters);
        // The view takes the camera size's shape as it appears on screen. A 1280x720 size gives a
        // 1280 by 720 aspect ratio in landscape and 720 by 1280 in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextureView.setAspectRatio(mVideoSize.width, mVideoSize.height);
        } else {
            mTextureView.setAspectRatio(mVideoSize.height, mVideoSize.width);
        }
        try {
            mCamera.setPreviewTexture(mTextureView.getSurfaceTexture());
            mCamera.startPreview();
        } catch (IOException e) {
            // A failed preview is only logged, and the camera stays open.
            Log.e(TAG, "Could not start the preview", e);
        }
    }

    protected void startRecordingVideo() {
        mMediaRecorder = new MediaRecorder();
        // The camera must be unlocked before the MediaRecorder can take it; releaseMediaRecorder
        // locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        // MediaRecorder needs its sources before the output format, and the format before the
        // encoders, size and file; a different order makes it throw IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
        // The subclass is asked for the path afresh for each recording.
        mMediaRecorder.setOutputFile(getVideoFilePath(getActivity()));
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Could not prepare the recorder", e);
            // On failure the recorder is dropped and the camera relocked; mIsRecordingVideo stays
            // false and recordingStarted is not called.
            releaseMediaRecorder();
            return;
        }
        mMediaRecorder.start();
        mIsRecordingVideo = true;
        recordingStarted();
    }

    protected void stopRecordingVideo() {
        mIsRecordingVideo = false;
        // Valid only after startRecordingVideo succeeded, while the recorder is running.
        mMediaRecorder.stop();
        releaseMediaRecorder();
        recordingStopped();
        Activity activity = getActivity();
        // The result carries no data; the caller finds the video at getVideoFilePath.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Locking takes the camera back after the recorder had it, so it can be released or
            // used for another recording.
            mCamera.lock();
        }
    }
}
