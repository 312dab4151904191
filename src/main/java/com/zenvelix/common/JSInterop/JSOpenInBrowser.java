/*
 * Opens the URL supplied by the page with an ACTION_VIEW intent and lets the system choose the
 * app; no messageId is read and no callback is sent.
 */
package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class JSOpenInBrowser extends JSHandler {


  public JSOpenInBrowser() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    JSONObject data = json.getJSONObject("data");
    String url = data.getString("url");
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return null;
  }

}
