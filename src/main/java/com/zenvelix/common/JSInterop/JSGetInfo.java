/*
 * Builds a JavaScript object literal holding the app version, a fixed s value, the platform, the
 * OS release, the manufacturer and the model. It sends this to App.system.callbackHandler and also
 * returns it from doCall.
 */
package com.zenvelix.common.JSInterop;

import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

public class JSGetInfo extends JSHandler {

    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);
        int messageId = (int)obj.get("messageId");

        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        String version = pInfo.versionName;

        // Single quotes are removed from the build strings so they cannot close the quoted
        // literals early.
        String info = "{v:'"+version+"', s:'APP_SECRET_PLACEHOLDER', os:'android', osversion:'" + Build.VERSION.RELEASE.replaceAll("'","") + "', manufacturer:'" + Build.MANUFACTURER.replaceAll("'","") + "', model:'" + Build.MODEL.replaceAll("'","") + "'}";
    
        jsCall("App.system.callbackHandler(" + messageId + "," + info + ");");

        return info;
    }
}
