/*
 * Launches another installed app for the page. The request names a package, and the page's
 * callback, keyed by the request's messageId, hears ok true when the package had a launch intent
 * and was started, and ok false otherwise.
 */
package com.zenvelix.common.JSInterop;

import android.content.Intent;

import org.json.JSONObject;

public class JSOpenApp extends JSHandler {

  public JSOpenApp() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    // messageId must be a JSON integer, because this cast throws out of doCall for any other type.
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String packageName = data.getString("packageName");

    // getLaunchIntentForPackage gives null for a package that is not installed or has no launcher
    // entry, which is the ok:false case.
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent != null) {
      activity.startActivity(intent);
      jsCall(String.format("App.system.callbackHandler(%s, {ok:true});", messageId));
    } else {
      jsCall(String.format("App.system.callbackHandler(%s, {ok:false});", messageId));
    }

    // The answer reaches the page through jsCall, so nothing is returned.
    return null;
  }
}
