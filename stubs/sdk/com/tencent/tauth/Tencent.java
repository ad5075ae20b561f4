// Stand-in for the QQ sign-in SDK com.tencent.tauth (not rebuilt), with the members LoginActivity
// calls. There is no QQ here: a login completes at once for the one local user, with a made-up
// access token and open id, through the listener; a cancelled sign-in screen
// (onActivityResultData with RESULT_CANCELED) answers onCancel. The session lasts while the
// process runs.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    /** The open id of the local user, whom the user-info replacement server knows. */
    public static final String LOCAL_OPEN_ID = "LOCAL0000000000000000000000000001";
    private static Tencent instance;

    private String accessToken = "";
    private String openId = "";

    /** Permission switch of the real SDK; nothing to grant here. */
    public static void setIsPermissionGranted(boolean granted) {
    }

    /** Resets the real SDK's cache of the QQ app's details; nothing cached here. */
    public static void resetQQAppInfoCache() {
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null) instance = new Tencent();
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Keeps the session that a login answered. */
    public void initSessionCache(JSONObject json) throws JSONException {
        setAccessToken(json.getString("access_token"), json.getString("expires_in"));
        setOpenId(json.getString("openid"));
    }

    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** Whether QQ is there to sign in with: the stand-in always is. */
    public boolean isQQInstalled(Context context) {
        return true;
    }

    /** Logs the local user in and answers the listener with the session, on the main thread. */
    public int login(Activity activity, String scope, IUiListener listener) {
        String answer = "{\"ret\":0,\"openid\":\"" + LOCAL_OPEN_ID + "\",\"access_token\":\""
                + UUID.randomUUID().toString().replace("-", "") + "\",\"expires_in\":\"7776000\"}";
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer));
        return 0;
    }

    public void logout(Context context) {
        accessToken = "";
        openId = "";
    }

    public String getOpenId() {
        return openId;
    }

    public boolean isSessionValid() {
        return !accessToken.isEmpty() && !openId.isEmpty();
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode != Activity.RESULT_CANCELED || listener == null) return false;
        listener.onCancel();
        return true;
    }
}
