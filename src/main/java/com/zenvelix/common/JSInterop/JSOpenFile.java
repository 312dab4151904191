package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

public class JSOpenFile extends JSHandler {

  public JSOpenFile() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    String filePath = data.getString("filePath");
    // strip the "file://" prefix
    File file = new File(filePath.substring(7));
    Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    // The viewer needs this read grant to open the content URI, since FileProvider gives access
    // per intent.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(uri, "application/pdf");
    activity.startActivity(intent);
    jsCall(String.format("App.system.callbackHandler(%s, true);", messageId));
    return null;
  }
}
