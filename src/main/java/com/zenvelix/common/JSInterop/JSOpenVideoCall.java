/*
 * Starts a video call to the number supplied by the page when some app handles the
 * "com.android.phone.videocall" action. Otherwise it falls back to viewing the tel: URI. Both
 * branches answer {ok:true} after starting the activity.
 */
package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class JSOpenVideoCall extends JSHandler {

  public JSOpenVideoCall() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String number = data.getString("number");

    final Intent videocall = new Intent("com.android.phone.videocall");
    videocall.putExtra("videocall", true);
    videocall.setData(Uri.parse("tel:" + number));
    // resolveActivity returns null when no installed activity accepts the intent. Checking first
    // keeps startActivity from throwing ActivityNotFoundException for the custom action.
    if (videocall.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(videocall);
      jsCall(String.format("App.system.callbackHandler(%s, {ok:true});", messageId));
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
      activity.startActivity(intent);
      jsCall(String.format("App.system.callbackHandler(%s, {ok:true});", messageId));
    }

    return null;
  }
}
