/*
 * Static helpers for the android.hardware.Camera API. They choose a video size close to a target
 * height, open the default camera or one facing a given way, and build a timestamped file path for
 * an image or video in the public Pictures directory.
 */
package com.zenvelix.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraHelper
{

    /**
     * Type codes accepted by getOutputMediaFile; any other value yields null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;


    /**
     * w and h only set the target ratio, and h alone is the target height. A size counts only if
     * previewSizes also contains it. Example with a 1280x720 target (ratio 1.78): 640x480 (1.33)
     * is skipped, and of 1920x1080 (height diff 360) and 1280x720 (diff 0) the second wins. With a
     * strict < the first of two equal diffs is kept.
     */
    public static android.hardware.Camera.Size getOptimalVideoSize(List<android.hardware.Camera.Size> supportedVideoSizes,
                                                           List<android.hardware.Camera.Size> previewSizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        // A null list of video sizes falls back to the preview sizes.
        if (supportedVideoSizes == null) supportedVideoSizes = previewSizes;

        android.hardware.Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (android.hardware.Camera.Size size : supportedVideoSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Second pass: the ratio is ignored and only height closeness counts.
            minDiff = Double.MAX_VALUE;
            for (android.hardware.Camera.Size size : supportedVideoSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && previewSizes.contains(size)) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        // null when no supported size is also in previewSizes.
        return optimalSize;
    }


    public static android.hardware.Camera getDefaultCameraInstance() {
        // Camera.open() with no id opens the first back-facing camera and returns null when there
        // is none.
        return android.hardware.Camera.open();
    }

    public static android.hardware.Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static android.hardware.Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static android.hardware.Camera getDefaultCamera(int position) {
        // Find the total number of cameras available
        int  mNumberOfCameras = android.hardware.Camera.getNumberOfCameras();

        // Find the ID of the back-facing (or front-facing) camera
        int mDefaultCameraId = 0;
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        // Opens the first camera whose facing matches; returns null if none does.
        for (int i = 0; i < mNumberOfCameras; i++) {
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == position) {
                mDefaultCameraId = i;
                return android.hardware.Camera.open(mDefaultCameraId);
            }
        }
        return null;
    }

    /**
     * Only the directory is created; the returned File is a path, not an existing file. Returns
     * null when storage is not mounted, the directory cannot be made or type is unknown. Names
     * carry second precision, so two calls in the same second get the same name.
     */
    public static File getOutputMediaFile(int type)
    {
    // Nothing can be stored if external storage is not mounted
    if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
    {
        return null;
    }
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "CameraSample");

    // Create the storage directory if it does not exist
    if (!mediaStorageDir.exists())
    {
        if (!mediaStorageDir.mkdirs())
        {
            Log.d("CameraSample", "failed to create directory");
            return null;
        }
    }

    // Create a media file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
            Locale.US).format(new Date());
    // Locale.US keeps the timestamp digits ASCII whatever the device locale.
    File mediaFile;
    if (type == MEDIA_TYPE_IMAGE)
    {
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_" + timeStamp + ".jpg");
    }
    else if(type == MEDIA_TYPE_VIDEO)
    {
        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "VID_" + timeStamp + ".mp4");
    }
    else
    {
        return null;
    }

    return mediaFile;
}

}
