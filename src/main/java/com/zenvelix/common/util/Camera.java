/*
 * Launches a capture activity for a photo or a video once the needed permissions are settled, and
 * routes its result code to the caller's callback through ActivityWithCallback's request-code
 * registry. When permission is denied, the callback gets RESULT_CANCELED instead and nothing is
 * launched.
 */
package com.zenvelix.common.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Camera
{
    /**
     * Photo and video use different codes, so a photo request and a video request can be
     * registered at the same time.
     */
    public static int TAKE_PHOTO_CODE = 0x303;
    public static int TAKE_VIDEO_CODE = TAKE_PHOTO_CODE+1;

    public static void getPhoto(Class<?> activityClass, ActivityWithCallback activity, Uri output, boolean showInfo, String overlayFile, Func callback)
    {
        // If the permissions are already granted, this lambda runs immediately, before getPhoto
        // returns.
        FilesUtil.verifyStoragePermissions(activity, result ->
        {
            // A denial from the permission step skips the capture and reports RESULT_CANCELED.
            if ((Integer)result == PackageManager.PERMISSION_DENIED)
            {
                callback.call(Activity.RESULT_CANCELED);
            }
            else
            {
                Intent cameraIntent = new Intent(activity, activityClass);
                cameraIntent.putExtra("outputFile", output);
                cameraIntent.putExtra("overlay", overlayFile);
                cameraIntent.putExtra("showInfo", showInfo);
                // Registered before the launch so that the callback is in place when the result
                // arrives.
                activity.subscribe(TAKE_PHOTO_CODE, callback);
                activity.startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
            }
            return null;
        });
    }

    public static void getVideo(Class<?> activityClass, ActivityWithCallback activity, String output, Func callback)
    {
        FilesUtil.verifyCameraRecordPermissions(activity, result ->
        {
            if ((Integer)result == PackageManager.PERMISSION_DENIED)
            {
                callback.call(Activity.RESULT_CANCELED);
            }
            else
            {
                Intent cameraIntent = new Intent(activity, activityClass);
                // Uses the same "outputFile" key as getPhoto, but with a String path instead of a
                // Uri.
                cameraIntent.putExtra("outputFile", output);
                activity.subscribe(TAKE_VIDEO_CODE, callback);
                activity.startActivityForResult(cameraIntent, TAKE_VIDEO_CODE);
            }
            return null;
        });
    }
}
