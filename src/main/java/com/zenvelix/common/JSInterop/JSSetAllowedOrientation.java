/*
 * Sets which screen orientations the activity allows from a JSON request: 1 allows either portrait
 * direction, 0 either landscape direction, and any other value leaves the orientation to the
 * system.
 */
package com.zenvelix.common.JSInterop;

import android.content.pm.ActivityInfo;

import org.json.JSONObject;

public class JSSetAllowedOrientation extends JSHandler {

    @Override
    public String doCall(String data) throws Exception {
        JSONObject o = new JSONObject(data);
        int orientation = o.getJSONObject("data").getInt("orientation");

        if (orientation == 1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else if (orientation == 0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        return null;
    }
}
