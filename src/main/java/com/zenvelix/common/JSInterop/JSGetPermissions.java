/*
 * Requests the Android permissions named in the message's data array through
 * FilesUtil.getPermissions and answers the page once. The reply is {ok:false} when the result
 * handed back equals PERMISSION_DENIED, and {ok: true} for any other value.
 */
package com.zenvelix.common.JSInterop;

import android.content.pm.PackageManager;

import com.zenvelix.common.util.FilesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSGetPermissions extends JSHandler {

    public  JSGetPermissions() {
    }

    @Override
    public String doCall(String message) throws Exception {
        JSONObject obj = new JSONObject(message);

        int messageId = (int)obj.get("messageId");

        // Here data is an array of permission name strings, not the object the other handlers
        // read. An empty array is still passed on to getPermissions.
        JSONArray data = obj.getJSONArray("data");
        ArrayList<String> permissions = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            String perm = data.getString(i);
            permissions.add(perm);
        }

        FilesUtil.getPermissions(activity, permissions.toArray(new String[0]), (result) -> {
            if ((int)result == PackageManager.PERMISSION_DENIED) {
                jsCall("App.system.callbackHandler(" + messageId + ", {ok:false});");
                return null;
            }
            jsCall("App.system.callbackHandler(" + messageId + ", {ok: true});");
            return null;
        });

        return null;
    }
}
