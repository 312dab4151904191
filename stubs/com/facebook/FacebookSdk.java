// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): sign-in is Facebook's service and is
// not rebuilt here; this keeps the application id it is given.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    /**
     * Empty here; the SDK initializes itself in this call.
     */
    public static void sdkInitialize(Context context) {
    }
}
