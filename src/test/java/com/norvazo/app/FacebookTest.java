/*
 * Checks the Facebook login bridge from end to end. The page's JSLoginFacebook call starts an
 * activity for result, and the test feeds a result back through the activity shadow. The answer
 * sent to the page is read once the main looper has run. Logout must answer null and clear the
 * current access token.
 */
package com.norvazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** JSLoginFacebook's result through MainActivity.onActivityResult, and JSLogoutFacebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private final MainActivity main = Page.start();

    /**
     * Returns the script sent to the page for message 7. The request code must equal
     * LoginManager's so that MainActivity passes the result on to the login flow.
     */
    private String login(int resultCode, Intent result) {
        Page.handler(main, "JSLoginFacebook").call("{messageId: 7, data: {}}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, started.requestCode);
        shadowOf(main).receiveResult(started.intent, resultCode, result);
        // The answer reaches the page only after queued main-thread work runs, so the looper is
        // idled before reading it.
        Page.idle();
        return Page.answer(main);
    }

    @Test
    public void aLoginAnswersTheTokenAndACancelAnswersNull() {
        Intent result = new Intent().putExtra(LoginManager.USER_ID, "1001").putExtra(LoginManager.ACCESS_TOKEN, "tok");
        assertEquals("App.system.callbackHandler(7,{id:'1001', token:'tok'});", login(Activity.RESULT_OK, result));
        assertEquals("tok", AccessToken.getCurrentAccessToken().getToken());
        // A cancelled login with no result intent must still answer, with null rather than a
        // token.
        assertEquals("App.system.callbackHandler(7,null);", login(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void logoutAnswersNullAndLeavesNoToken() {
        login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.USER_ID, "1001").putExtra(LoginManager.ACCESS_TOKEN, "tok"));
        assertEquals("App.system.callbackHandler(7,null);", Page.call(main, "JSLogoutFacebook", "{}"));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
