/*
 * Opens the dialer pre-filled with the number supplied by the page, through ACTION_DIAL and a tel:
 * URI. The user still has to confirm the call, and no callback reaches the page.
 */
package com.zenvelix.common.JSInterop;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class JSOpenPhoneCall extends JSHandler {

  public JSOpenPhoneCall() {

  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    final int messageId = (int)json.get("messageId");
    JSONObject data = json.getJSONObject("data");
    final String number = data.getString("number");

    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:" + number));
    activity.startActivity(intent);

    return null;
  }
}
