package com.zenvelix.common.JSInterop;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvelix.common.util.FilesUtil;
import com.zenvelix.common.util.HttpUtils;
import com.zenvelix.common.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class JSSaveFileInternal extends JSHandler {

  public JSSaveFileInternal() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String url = data.getString("url");
    final String filename = data.getString("name");
    createAndSaveFileFromUrl(messageId, url, filename);
    return null;
  }

  private void createAndSaveFileFromUrl(final int messageId, final String url, final String filename) {

    String[] permissions = new String[2];
    permissions[0] = "READ_EXTERNAL_STORAGE";
    permissions[1] = "WRITE_EXTERNAL_STORAGE";
    FilesUtil.getPermissions(activity, permissions, (resultCode) -> {
      // Any result other than PERMISSION_DENIED counts as granted. A denial answers null without
      // touching storage.
      if((int)resultCode != PackageManager.PERMISSION_DENIED) {
        doSaveFile(messageId, url, filename);
      } else {
        jsCall(String.format("App.system.callbackHandler(%s, null);", messageId));
      }
      return null;
    });
  }

  private void doSaveFile(final int messageId, final String url, String filename) {
    final File internalDirs = activity.getFilesDir();
    AsyncTask.execute(() -> {
      File file = new File(internalDirs, filename);
      try {
        // Rejects names that resolve outside getFilesDir, such as "../x", before anything is
        // created or written.
        if (!isInside(internalDirs, file)) {
          throw new IOException("Invalid file name: " + filename);
        }
        if (!internalDirs.exists()) {
          internalDirs.mkdirs();
        }
        if (!file.exists()) {
          file.createNewFile();
        }
        // try-with-resources closes the stream before the image check and the thumbnail read the
        // file, even when the download throws.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
          // Matches both http and https URLs. Other strings are stored as their bytes in the
          // platform default charset.
          if(url.startsWith("http")) {
            HttpUtils.getFile(url, outputStream);
          } else {
            outputStream.write(url.getBytes());
          }
        }
        if(ImageUtils.isImage(file)) {
          ImageUtils.createThumb(activity, file);
        }
        String resourceUrl = "file://" + file.toString();
        jsCall(String.format("App.system.callbackHandler(%s, '%s');", messageId, resourceUrl));
      } catch (IOException e) {
        Log.w("ExternalStorage", "Error writing " + file, e);
        jsCall(String.format("App.system.callbackHandler(%s, null);", messageId));
      } catch (Exception e) {
        Log.w("ExternalStorage", "Error writing " + file, e);
        jsCall(String.format("App.system.callbackHandler(%s, null);", messageId));
      }
    });
  }

  /**
   * True only when the canonical path of file lies strictly below base. The trailing separator
   * keeps a sibling directory with a longer name from matching.
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }
}
