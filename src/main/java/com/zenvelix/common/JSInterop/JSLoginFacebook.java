/*
 * Starts a Facebook login for the page and reports the result through App.system.callbackHandler.
 * doCall stores the request's messageId and launches LoginManager with the public_profile read
 * permission. The outcome reaches callback, which the hosting code must fetch via getCallback and
 * register with the Facebook SDK, or it never fires.
 */
package com.zenvelix.common.JSInterop;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class JSLoginFacebook extends JSHandler {

  /**
   * messageId of the latest doCall, read when a callback fires. A second call before the first
   * finishes overwrites it, so both results go to the later id.
   */
  private int lastMessageId;

  private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
    @Override
    public void onSuccess(LoginResult loginResult) {
      AccessToken accessToken = loginResult.getAccessToken();
      String userId = accessToken.getUserId();
      String token = accessToken.getToken();
      // Builds a JavaScript object literal such as {id:'123', token:'abc'}, which is inserted
      // unquoted into the callback.
      String resource = String.format("{id:'%s', token:'%s'}", userId, token);
      jsCall(String.format("App.system.callbackHandler(%s,%s);", lastMessageId, resource));
    }

    @Override
    public void onCancel() {
      // Formatting null with %s prints the word null, so cancel and error both give the page a
      // null result.
      jsCall(String.format("App.system.callbackHandler(%s,%s);", lastMessageId, null));
    }

    @Override
    public void onError(FacebookException error) {
      jsCall(String.format("App.system.callbackHandler(%s,%s);", lastMessageId, null));
    }
  };

  public FacebookCallback<LoginResult> getCallback() {
    return callback;
  }

  @Override
  public String doCall(String jsonStr) throws Exception {
    JSONObject json = new JSONObject(jsonStr);
    lastMessageId = (int)json.get("messageId");
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    return null;
  }

}
