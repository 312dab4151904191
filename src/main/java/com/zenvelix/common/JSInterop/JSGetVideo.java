/*
 * Records a video for the web page and hands back a file URL to a copy in app-private storage.
 * doCall builds the recording path in the app's external files directory, checks that the name
 * cannot leave either storage directory, and starts the camera through Camera.getVideo. The
 * completion callback copies the recording into getFilesDir and reports the copy's URL, or an
 * empty string, to App.system.callbackHandler under the request's messageId. doCall itself returns
 * null, so the answer reaches the page only through that later JavaScript call.
 */
package com.zenvelix.common.JSInterop;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.zenvelix.common.util.Camera;
import com.zenvelix.common.util.FilesUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class JSGetVideo extends JSHandler {

  /**
   * Camera activity class handed to Camera.getVideo; null when the no-argument constructor is
   * used.
   */
  private Class<?> cameraActivity = null;

  public JSGetVideo() {

  }

  public JSGetVideo(Class<?> cameraActivity) {
    this.cameraActivity = cameraActivity;
  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    String videoName = data.getString("name");
    String fileName = videoName + ".mp4";
    File externalDir = activity.getExternalFilesDir(null);
    // When external storage is unavailable, the path is just the bare file name, which is relative
    // to the process working directory.
    String externalPath = externalDir == null ? "" : externalDir.getAbsolutePath() + "/";
    String videoPath = externalPath + fileName;
    // Both possible locations are checked, so a name such as "../x" is rejected before recording
    // starts. When externalDir is null, only the internal check applies.
    if ((externalDir != null && !isInside(externalDir, new File(videoPath)))
        || !isInside(activity.getFilesDir(), new File(activity.getFilesDir(), fileName))) {
      throw new IOException("Invalid video name: " + videoName);
    }
    Camera.getVideo(cameraActivity, activity, videoPath, resultCode -> {
      File f = new File(activity.getFilesDir(), fileName);
      if((int)resultCode == Activity.RESULT_OK) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        try {
          FilesUtil.copy(new File(videoPath), f);

          String resourceUrl = "file://" + f.toString();
          String resource = resourceUrl != null ? "'" + resourceUrl + "'" : "null";
          jsCall(String.format("App.system.callbackHandler(%s,%s);", messageId, resource));

        } catch (IOException e) {
          // A failed copy and a cancelled recording both answer with an empty string, which the
          // page must treat as no video.
          Log.d("airp", "couldn't copy file");
          jsCall(String.format("App.system.callbackHandler(%s,'');", messageId));
        }

      } else {
        Log.d("airp","Video not saved");
        jsCall(String.format("App.system.callbackHandler(%s,'');", messageId));
      }
      return null;
    });
    return null;
  }

  /**
   * True when file resolves strictly below base. Canonical paths remove ".." and symlinks, and the
   * appended separator stops "/a/files2/x" from matching base "/a/files". It also rejects base
   * itself.
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }
}
