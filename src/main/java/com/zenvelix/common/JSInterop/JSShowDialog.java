/*
 * Opens CommonOverlayActivity over the calling activity with a "variant" extra. doCall reads the
 * variant from the request's data object and defaults it to "photo". Other code can call
 * showDialog directly.
 */
package com.zenvelix.common.JSInterop;

import android.app.Activity;
import android.content.Intent;

import com.zenvelix.common.CommonOverlayActivity;

import org.json.JSONObject;

public class JSShowDialog extends JSHandler {
    static public void showDialog(Activity activity, String variant) {
        Intent intent = new Intent(activity, CommonOverlayActivity.class);
        intent.putExtra("variant", variant);
        activity.startActivity(intent);
    }


    @Override
    public String doCall(String data) throws Exception {
        JSONObject o = new JSONObject(data);
        int messageId = (Integer) o.get("messageId");
        String variant = o.getJSONObject("data").optString("variant", "photo");
        JSShowDialog.showDialog(activity, variant);
        return null;
    }
}
