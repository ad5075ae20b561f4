// Stand-in for the QQ sign-in SDK com.tencent.tauth (not rebuilt), with the members LoginActivity
// calls, by the names it calls them. There is no QQ here: a login completes at once for the one
// local user, with a made-up access token and open id, through the listener; a cancelled
// sign-in screen (onActivityResultData with RESULT_CANCELED) answers onCancel. The session lasts
// while the process runs.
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
    public static void a(boolean granted) {
    }

    /** Resets the real SDK's cache of the QQ app's details; nothing cached here. */
    public static void f() {
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null) instance = new Tencent();
        return instance;
    }

    /** The access token. */
    public String a() {
        return accessToken;
    }

    /** Keeps the session that a login answered. */
    public void a(JSONObject json) throws JSONException {
        a(json.getString("access_token"), json.getString("expires_in"));
        a(json.getString("openid"));
    }

    public void a(String token, String expiresIn) {
        accessToken = token;
    }

    public void a(String openId) {
        this.openId = openId;
    }

    /** Whether QQ is there to sign in with: the stand-in always is. */
    public boolean a(Context context) {
        return true;
    }

    /** Logs the local user in and answers the listener with the session, on the main thread. */
    public int a(Activity activity, String scope, IUiListener listener) {
        String answer = "{\"ret\":0,\"openid\":\"" + LOCAL_OPEN_ID + "\",\"access_token\":\""
                + UUID.randomUUID().toString().replace("-", "") + "\",\"expires_in\":\"7776000\"}";
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer));
        return 0;
    }

    /** Logout. */
    public void b(Context context) {
        accessToken = "";
        openId = "";
    }

    /** The open id. */
    public String c() {
        return openId;
    }

    /** Whether a session is open. */
    public boolean d() {
        return !accessToken.isEmpty() && !openId.isEmpty();
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode != Activity.RESULT_CANCELED || listener == null) return false;
        listener.onCancel();
        return true;
    }
}
