/*
 * Robolectric tests of login, list sync, the tip page and logout, of the splash screens for unpaid
 * and paid users, and of the agreement page. They use AppTest's helpers (quiet, launchWith,
 * waitFor, prefs, app, activity) and call the backends through HttpHelper to read or set server
 * state. Activities that the main screen starts are rebuilt from the intents Robolectric recorded.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.Users.ui.login.LoginActivity;
import quavaro.hangqing.callback.HttpHelper;

/** J13 login and sync, J14 splash ads, J15 agreement page. */
public class AccountTest extends AppTest {

    /**
     * Skips recorded starts for other classes, such as the splash that the main screen starts,
     * until one targets type, then builds that activity with the same intent. If none matches, the
     * recorded intent runs out as null and the loop throws.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(type.getName())) intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null when there is none.
     * It is needed because the tip dialog's WebView sits inside layout views.
     */
    private static WebView webViewIn(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void qqLoginShowsTheUserAsksAdFreeStatusSyncsTheListOpensTipAndLogsOut() {
        quiet();
        launchWith("sh600519", "sz000001");
        activity.openLogin();
        LoginActivity login = started(activity, LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.qqloginbtn).getVisibility());
        login.findViewById(R.id.qqloginbtn).performClick();
        TextView nick = login.findViewById(R.id.nick);
        // Login finishes asynchronously, so waitFor polls until the nick is shown.
        waitFor(() -> nick.getText().toString().equals("本机用户"));
        ImageView avatar = login.findViewById(R.id.head);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
        // The openid saved by login is the key under which the server keeps the list that is read
        // back below.
        String openId = SharedPrefsUtil.getLoginValue(app, "openid", "");
        assertFalse(openId.isEmpty());
        assertEquals("本机用户", SharedPrefsUtil.getLoginValue(app, "nick", ""));
        assertEquals(View.GONE, login.findViewById(R.id.qqloginbtn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tip).getVisibility());

        // The list that sync is expected to upload, taken from prefs before the click.
        String list = prefs().getString("stocks", "");
        login.findViewById(R.id.sync).performClick();
        waitFor(() -> "同步自选股成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Reads back what sync stored for this openid. The JSON must wrap exactly the saved list
        // text.
        assertEquals("{\"stocks\":\"" + list + "\"}",
                HttpHelper.fetch("http://service.stockapp.example/stocks?str1=&str2=" + openId, "", false));
        // Sync also reloads the reader's list. Two stocks were launched, so two names are
        // expected.
        waitFor(() -> activity.settingDialog.joinStockNames(activity.reader.list).split(",").length == 2);

        login.findViewById(R.id.tip).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        WebView web = webViewIn(tip.getWindow().getDecorView());
        // The url carries the openid and a ts parameter whose value changes, so only the part up
        // to ts= is compared.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://service.stockapp.example/tip/tip.html?u=" + openId + "&ts="));

        login.findViewById(R.id.logout).performClick();
        // After logout the openid reads as "", not the default "x".
        assertEquals("", SharedPrefsUtil.getLoginValue(app, "openid", "x"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void syncThatCannotReachTheServerHidesTheProgressAndSaysSo() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qqloginbtn).performClick();
        waitFor(() -> login.findViewById(R.id.sync).getVisibility() == View.VISIBLE);
        // the network drops: plain HTTP goes to a proxy that isn't there
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 9 on localhost refuses the connection, so the sync request fails. The finally block
        // clears both properties so later requests connect again.
        System.setProperty("http.proxyPort", "9");
        try {
            login.findViewById(R.id.sync).performClick();
            waitFor(() -> "同步自选股失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // A failed sync must also hide the progress bar, not only show the failure toast.
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void cancelledLoginShowsItsMessage() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // onActivityResult is protected on Activity, so reflection calls it with request code
        // 11101 and RESULT_CANCELED.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(login.get(), 11101, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消了登录！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidSplashAsksPermissionsGetsNoAdAndClosesAfterItsMinimumTime() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(splash.get()).getLastRequestedPermission() != null);
        // An unpaid user's splash asks for its permissions with request code 1024.
        assertEquals(1024, shadowOf(splash.get()).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length];
        // The array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        splash.get().onRequestPermissionsResult(1024, asked, granted);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the grant the splash stays open; it finishes only once 3000 ms have passed.
        assertFalse(splash.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.get().isFinishing());
        assertFalse(((HQApp) app).appState.bIsTipUser);

        Intent byteDance = new Intent(app, SplashActivityByteDance.class).putExtra("splash_rit", "887654321").putExtra("is_express", true);
        // The second splash class, started with its two extras, must also finish by itself.
        ActivityController<SplashActivityByteDance> other = Robolectric.buildActivity(SplashActivityByteDance.class, byteDance).setup();
        waitFor(() -> other.get().isFinishing());
    }

    @Test
    public void paidUserSkipsTheAdAndClosesAfterTwoSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SharedPrefsUtil.setLoginValue(app, "openid", "PAIDUSER0001");
        // Marking this openid as paid on the backend makes the splash set bIsTipUser. With the
        // phone permission already granted, it asks for nothing.
        HttpHelper.fetch("http://service.app-backend.example/api/pay/mark_paid", "{\"str1\":\"PAIDUSER0001\"}", true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> ((HQApp) app).appState.bIsTipUser);
        assertEquals(null, shadowOf(splash.get()).getLastRequestedPermission());
        // On the paid path the splash finishes within 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void agreementPageLoadsTheBackendPageNamedByItsExtra() {
        quiet();
        launchWith("sh600519");
        activity.openAgreement();
        ViewAgreeActivity agree = started(activity, ViewAgreeActivity.class);
        WebView web = agree.findViewById(R.id.webView);
        assertEquals("http://www.app-backend.example/agreement.html", shadowOf(web).getLastLoadedUrl());
        // Fetching the same url checks that the backend serves the agreement page, whose text
        // contains 用户协议 ("user agreement").
        assertTrue(HttpHelper.fetch(shadowOf(web).getLastLoadedUrl(), "", false).contains("用户协议"));
    }
}
