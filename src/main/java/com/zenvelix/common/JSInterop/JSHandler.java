/*
 * Base for objects exposed to the WebView's JavaScript. add registers the instance under its
 * simple class name, and the page then calls call with a JSON string. Subclasses implement doCall
 * and usually answer later through jsCall.
 */
package com.zenvelix.common.JSInterop;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenvelix.common.util.ActivityWithCallback;

public abstract class JSHandler {

  protected ActivityWithCallback activity;

  protected WebView mWebView;

  /**
   * Posts to the WebView's thread, where WebView methods must run. It uses evaluateJavascript from
   * KitKat on, and a javascript: URL on older versions.
   */
  public static void jsCall(WebView webView, String javascript) {
    webView.post(() -> {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        webView.evaluateJavascript(javascript, null);
      } else {
        webView.loadUrl("javascript:" + javascript);
      }
    });
  }

  public void jsCall(String javascript) {
    jsCall(mWebView, javascript);
  }

  /**
   * Must run before any call from the page, since activity and mWebView start out null. The
   * JavaScript name is the class name, e.g. JSOpenFile.
   */
  public void add(ActivityWithCallback activity, WebView webView) {
    this.activity = activity;
    this.mWebView = webView;
    String name = this.getClass().getSimpleName();
    this.mWebView.addJavascriptInterface(this, name);
  }

  /**
   * Exceptions from doCall are printed and turned into a null return. The page then gets no
   * callback unless the subclass had already sent one.
   */
  @JavascriptInterface
  public String call(String jsonStr) {
    try {
      return doCall(jsonStr);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public abstract String doCall(String jsonStr) throws Exception;


}
