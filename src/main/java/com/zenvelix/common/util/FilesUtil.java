package com.zenvelix.common.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesUtil
{
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA_RECORD = 2;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] PERMISSIONS_CAMERA_RECORD = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * getRequestId hands out codes upward from 15000, so each getPermissions call subscribes under
     * its own code, apart from codes 1 and 0x303.
     */
    private static int currentRequestId = 15000;

    /**
     * Copies all of src into dst, replacing dst's contents.
     */
    public static void copy(File src, File dst) throws IOException
    {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public static int getRequestId()
    {
        return currentRequestId++;
    }

    /**
     * perms are short names such as "CAMERA". Any unknown name reports PERMISSION_DENIED and
     * requests nothing, even if earlier names were valid. Only ungranted permissions are requested.
     * If all are granted, callback gets PERMISSION_GRANTED immediately.
     */
    public static void getPermissions(ActivityWithCallback caller, String[] perms, Func callback)
    {
        Map<String, String> permsByName = new HashMap<String, String>();
        permsByName.put("CAMERA", Manifest.permission.CAMERA);
        permsByName.put("RECORD_AUDIO", Manifest.permission.RECORD_AUDIO);
        permsByName.put("READ_EXTERNAL_STORAGE", Manifest.permission.READ_EXTERNAL_STORAGE);
        permsByName.put("WRITE_EXTERNAL_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsToRequest = new ArrayList<>();
        for (int i = 0; i < perms.length; i++)
        {
            String perm = permsByName.get(perms[i]);
            if (perm == null) {
                Log.e("PERM", "Permission requested not valid:" + perms[i]);
                callback.call(PackageManager.PERMISSION_DENIED);
                return;
            }
            int permissionResult = ActivityCompat.checkSelfPermission(caller, perm);
            if (permissionResult != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsToRequest.add(perm);
            }
        }
        String[] permsNeeded = listPermissionsToRequest.toArray(new String[0]);
        if (permsNeeded.length > 0)
        {
            int requestCode = getRequestId();
            // Subscribed before requesting, so the result finds its callback.
            caller.subscribe(requestCode, callback);
            ActivityCompat.requestPermissions(caller, permsNeeded, requestCode);
        }
        else
        {
            callback.call(PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * If write-storage or camera is missing, requests the whole PERMISSIONS_STORAGE set under code
     * 1. If both are granted, callback gets PERMISSION_GRANTED at once.
     */
    public static void verifyStoragePermissions(ActivityWithCallback activity, Func callback)
    {
        // Check if we have write and camera permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (writePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            activity.subscribe(REQUEST_EXTERNAL_STORAGE, callback);
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
        else
        {
            callback.call(PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Like verifyStoragePermissions, with RECORD_AUDIO added: requests the PERMISSIONS_CAMERA_RECORD
     * set under its own code 2 when any of the three is missing.
     */
    public static void verifyCameraRecordPermissions(ActivityWithCallback activity, Func callback)
    {
        // Check if we have write, camera and record audio permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int audioPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (writePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED
                || audioPermission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            activity.subscribe(REQUEST_CAMERA_RECORD, callback);
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_CAMERA_RECORD,
                    REQUEST_CAMERA_RECORD
            );
        }
        else
        {
            callback.call(PackageManager.PERMISSION_GRANTED);
        }
    }
}
