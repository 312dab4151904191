/*
 * Logs out of Facebook through LoginManager and answers the request's messageId with null straight
 * away, because logOut returns nothing to wait for.
 */
package com.zenvelix.common.JSInterop;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class JSLogoutFacebook extends JSHandler {

  private int lastMessageId;

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    lastMessageId = (int)json.get("messageId");
    LoginManager.getInstance().logOut();
    jsCall(String.format("App.system.callbackHandler(%s,%s);", lastMessageId, null));
    return null;
  }

}
