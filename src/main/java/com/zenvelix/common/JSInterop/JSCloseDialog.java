/*
 * Finishes the hosting activity on any call, ignoring the message content.
 */
package com.zenvelix.common.JSInterop;

public class JSCloseDialog extends JSHandler {

    public  JSCloseDialog() {
    }

    @Override
    public String doCall(String message) throws Exception {
       activity.finish();
       return null;
    }
}
