/*
 * Saves a base64 data URL from the page into the public Downloads directory and posts a
 * notification that opens it. doCall reads the data, file name, and notification title, text and
 * icon name, then waits for FilesUtil.verifyStoragePermissions. On any result but denied,
 * doSaveFile writes the file, replies true and asks MediaScannerConnection to index it. The
 * notification is built in the scan callback, because the content URI it opens comes from the
 * scan. A denied permission and a write failure both reply 'no_permissions'.
 */
package com.zenvelix.common.JSInterop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.zenvelix.common.util.FilesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class JSSavePicture extends JSHandler {

  public JSSavePicture() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String url = data.getString("base64ImageData");
    final String filename = data.getString("name");
    final String title = data.getString("title");
    final String text = data.getString("text");
    final String icon = data.getString("icon");

    FilesUtil.verifyStoragePermissions(activity, (resultCode) -> {
      if((int)resultCode != PackageManager.PERMISSION_DENIED) {
        doSaveFile(messageId, url, filename, title, text, icon);
      } else {
        jsCall(String.format("App.system.callbackHandler(%s, 'no_permissions');", messageId));
      }
      return null;
    });
    return null;
  }

  /**
   * url has the form data:<type>/<subtype>;base64,<data>. Its parts supply the file extension, the
   * decoded bytes and the MIME top-level type for the viewer.
   */
  private void doSaveFile(int messageId, String url, String filename, final String title, final String text, final String icon) {
    final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // extension taken from the data URL's mime type, e.g. "data:image/png;base64,..."
    String extention = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
    // With name "scan" and the png example above, the file is Downloads/scan.png. The check below
    // rejects names that resolve outside Downloads.
    File file = new File(downloadsDir, filename+"."+extention);
      try {
        if (!isInside(downloadsDir, file)) {
          throw new IOException("Invalid file name: " + filename);
        }
        if (!downloadsDir.exists()) {
          downloadsDir.mkdirs();
        }
        if (!file.exists()) {
          file.createNewFile();
        }
        // Only the text after the first comma is decoded, so the "data:...;base64," header is
        // dropped.
        byte[] bytes = Base64.decode(url.substring(url.indexOf(",") + 1), Base64.DEFAULT);
        OutputStream outputStream = new FileOutputStream(file);
        outputStream.write(bytes);
        outputStream.close();
        // The page is told true as soon as the bytes are written. The scan and the notification
        // happen afterwards and do not change the reply.
        jsCall(String.format("App.system.callbackHandler(%s, true);", messageId));

        MediaScannerConnection.scanFile(activity,
            new String[]{file.toString()}, null,
            new MediaScannerConnection.OnScanCompletedListener() {

              @Override
              public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
                String type = url.substring(url.indexOf(":") + 1, url.indexOf("/"));

                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, type+"/*");
                // Wraps the view intent so that tapping the notification opens the scanned file in
                // a matching app.
                PendingIntent intent = PendingIntent.getActivity(activity, 0,
                    viewIntent, 0);
                // The icon name is lowercased and looked up as a drawable in the app's own
                // package. getIdentifier returns 0 when there is no such drawable.
                int resID = activity.getResources().getIdentifier(icon.toLowerCase() , "drawable", activity.getPackageName());
                Notification.Builder builder = new Notification.Builder(activity)
                    .setSmallIcon(resID)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setContentIntent(intent);

                // From Android O, a notification must name a channel. "setAlarmNotification" is
                // created once with high importance and vibration, then reused, so title names the
                // channel only on the first save.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                  NotificationChannel mChannel = notificationManager.getNotificationChannel("setAlarmNotification");
                  if (mChannel == null) {
                    mChannel = new NotificationChannel("setAlarmNotification", title, NotificationManager.IMPORTANCE_HIGH);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    notificationManager.createNotificationChannel(mChannel);
                  }
                  builder.setChannelId("setAlarmNotification"); // Channel ID
                }

                Notification notification = builder.build();
                // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // With a fixed id, each new save replaces the previous notification instead of
                // adding another.
                manager.notify(85851, notification);
              }
            });

      } catch (IOException e) {
        Log.w("ExternalStorage", "Error writing " + file, e);
        jsCall(String.format("App.system.callbackHandler(%s, 'no_permissions');", messageId));
      }
  }

  /**
   * True only when the canonical path of file lies strictly below base, so ".." in the name cannot
   * escape Downloads.
   */
  private static boolean isInside(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }

}
