/*
 * Passes the Tencent SDK's login callbacks on to LoginActivity. A completed result is turned into
 * JSON and handed to handleAuthResponse, and a cancel goes to onLoginCancelled. Errors are only
 * logged.
 */
package quavaro.hangqing.Users.ui.login;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUiListener implements IUiListener {

    private LoginActivity activity;
    private String tag = "Login.BaseUiListener";

    public LoginUiListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(UiError e) {
        Log.d(tag, "onError:code:" + e.errorCode + ", msg:"
                + e.errorMessage + ", detail:" + e.errorDetail);
    }

    @Override
    public void onComplete(Object o) {
        // the result carries the access token, so its content is not logged
        Log.d(tag, "result received");
        try {
            // If the result is not valid JSON, the exception is printed and the activity is not
            // told.
            JSONObject jsonObj = new JSONObject(o.toString());
            activity.handleAuthResponse(jsonObj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCancel() {
        Log.d(tag, "onCancel");
        activity.onLoginCancelled();
    }
}
