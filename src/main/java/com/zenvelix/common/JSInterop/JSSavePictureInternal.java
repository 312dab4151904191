package com.zenvelix.common.JSInterop;

import android.util.Base64;
import android.util.Log;

import com.zenvelix.common.util.FilesUtil;
import com.zenvelix.common.util.Func;
import com.zenvelix.common.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class JSSavePictureInternal extends JSHandler {

  public JSSavePictureInternal() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String url = data.getString("base64Data");
    final String filename = data.getString("name");
    createAndSaveFileFromBase64Url(messageId, url, filename);
    return null;
  }

  private void createAndSaveFileFromBase64Url(final int messageId, final String url, final String filename) {
    // The callback ignores its argument, so the save runs whatever verifyStoragePermissions
    // reports.
    FilesUtil.verifyStoragePermissions(activity, new Func() {
      @Override
      public Object call(Object _result) {
        doSaveFile(messageId, url, filename);
        return null;
      }
    });
  }

  private void doSaveFile(final int messageId, final String base64Url, String filename) {
    final File internalDirs = activity.getFilesDir();
    // For "data:image/jpeg;base64,..." the text between the first "/" and the first ";" is "jpeg",
    // so name "photo" becomes photo.jpeg under getFilesDir.
    String extention = base64Url.substring(base64Url.indexOf("/") + 1, base64Url.indexOf(";"));
    File file = new File(internalDirs, filename+"."+extention);
    try {
      // Rejects names that resolve outside getFilesDir before anything is created.
      if (!isInside(internalDirs, file)) {
        throw new IOException("Invalid file name: " + filename);
      }
      if (!internalDirs.exists()) {
        internalDirs.mkdirs();
      }
      if (!file.exists()) {
        file.createNewFile();
      }
      byte[] bytes = Base64.decode(base64Url.substring(base64Url.indexOf(",") + 1), Base64.DEFAULT);
      OutputStream outputStream = new FileOutputStream(file);
      outputStream.write(bytes);
      outputStream.close();
      // A thumbnail is made for every file here, with no image check.
      ImageUtils.createThumb(activity, file);
      final String resourceUrl = "file://" + file.toString();

      // jsCall already posts to the WebView thread, so this nests one post inside another. The
      // reply still runs on that thread.
      mWebView.post(new Runnable() {
        @Override
        public void run() {
          jsCall(String.format("App.system.callbackHandler(%s, '%s');", messageId, resourceUrl));
        }
      });

    } catch (IOException e) {
      Log.w("ExternalStorage", "Error writing " + file, e);
      jsCall(String.format("App.system.callbackHandler(%s, null);", messageId));
    }
  }

  /**
   * True only when the canonical path of file lies strictly below base; the added separator stops
   * a longer sibling name from matching.
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }

}
