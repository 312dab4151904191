package com.zenvelix.common.JSInterop;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.zenvelix.common.CustomCameraActivity;
import com.zenvelix.common.util.Camera;
import com.zenvelix.common.util.ImageUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class JSGetPicture extends JSHandler{
    /**
     * The no-argument constructor keeps CustomCameraActivity, and the other constructor replaces
     * it.
     */
    private Class<?> cameraActivity = CustomCameraActivity.class;

    public  JSGetPicture() {
    }

    public  JSGetPicture(Class<?> customCameraClass) {
        this.cameraActivity = customCameraClass;
    }

    @Override
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        //parse message that is sent from the frontend.
        JSONObject data = obj.getJSONObject("data");
        String name = data.getString("name");
        String overlay = data.getString("overlay");
        boolean showInfo = data.optBoolean("showInfo", false);


        // .jpg is always appended, so a name of receipt saves receipt.jpg.
        name = name + ".jpg";

        File filesDir = activity.getFilesDir();
        File photo = new File(filesDir, name);
        // A name such as ../x resolves outside filesDir and is refused before the camera starts.
        if (!isInsideDirectory(filesDir, photo)) {
            jsCall("App.system.callbackHandler(" + messageId + ",'');");
            return null;
        }

        Camera.getPhoto(cameraActivity, activity, Uri.fromFile(photo), showInfo, overlay, saveStatus -> {
            if ((int) saveStatus == Activity.RESULT_OK) {
                Log.d("airp", "Pic saved");

                ImageUtils.createThumb(activity, photo);
                String photoUrl = "file://" + photo.toString();

                jsCall("App.system.callbackHandler(" + messageId + "," + (photoUrl != null ? "'" + (photoUrl) + "'" : "null") + ");");
            } else {
                Log.d("airp", "Pic not saved");
                jsCall("App.system.callbackHandler(" + messageId + ",'');");
            }
            return null;
        });

        return null;
    }

    /**
     * Both paths are canonicalized first, so .. segments and links are resolved. The trailing
     * separator stops a sibling such as files2 from matching files, and the directory itself does
     * not count as inside.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }
}
