package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSSendEmail extends JSHandler {

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    int messageId = (int)json.get("messageId");

    JSONObject data = json.getJSONObject("data");
    String subject = data.getString("subject");
    JSONArray attachments = data.getJSONArray("attachments");

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("application/image");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    shareIntent.putExtra(Intent.EXTRA_TEXT, "");

    ArrayList<Uri> uris = new ArrayList<>();
    for(int i = 0 ; i<attachments.length() ; i++){
      JSONObject file = attachments.getJSONObject(i);
      String filename = file.getString("name");
      String filepath = file.getString("path");
      File f = new File(filepath.substring(7));
      Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", f);
      // With one attachment, this single stream extra is what gets sent. With more, it is replaced
      // below by the full list.
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      uris.add(uri);
    }
    // One stream extra holds one attachment: several go as a list, with ACTION_SEND_MULTIPLE.
    if (uris.size() > 1) {
      shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    // The chooser lets the user pick the sending app and uses the subject as its title.
    activity.startActivity(Intent.createChooser(shareIntent, subject));
    jsCall(String.format("App.system.callbackHandler(%s, true);", messageId));
    // Besides the callback, "true" also comes back as the result of the page's synchronous call.
    return "true";
  }


  public String doCall2(String jsonStr) throws Exception {

    JSONObject json = new JSONObject(jsonStr);
    JSONObject data = json.getJSONObject("data");
    String subject = data.getString("subject");
    JSONArray attachments = data.getJSONArray("attachments");

    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(Intent.EXTRA_TEXT, "Body of email");

    for(int i = 0 ; i<attachments.length() ; i++){
      JSONObject file = attachments.getJSONObject(i);
      String filename = file.getString("name");
      String filepath = file.getString("path");
      File f = new File(filepath.substring(7));
      emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", f));
    }


    // The mailto: data limits handlers to email apps.
    emailIntent.setData(Uri.parse("mailto:"));
    // FLAG_ACTIVITY_NEW_TASK starts the mail app in a task of its own.
    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(emailIntent);

    return "true";
  }
}
