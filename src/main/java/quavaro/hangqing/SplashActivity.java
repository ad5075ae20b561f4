/*
 * Runs the launch splash screen. On creation it posts the stored openid to a backend query, and
 * onResult reads the reply to decide whether the user is ad-free. Ad-free users see the splash for
 * two seconds before it finishes. Other users go through a runtime permission check on API 23 and
 * up, then a splash ad request whose SplashADListener callbacks drive the screen. The
 * returnedFromAd flag is shared by onPause, onResume and onADDismissed, so a dismissal only closes
 * the screen while the screen is in the foreground.
 */
package quavaro.hangqing;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.callback.ResultListener;
import quavaro.hangqing.callback.FetchTask;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements SplashADListener, View.OnClickListener, ResultListener {

    private SplashAD splashAd;
    private ViewGroup adContainer;
    private TextView skipView;
    /**
     * True while the activity is resumed. finishIfReturned also sets it when a dismissal arrives
     * during a pause, so the next onResume finishes the screen.
     */
    public boolean returnedFromAd = false;//表示是否已经从广告返回过
    private boolean needStartDemoList = true;

    private boolean fullScreenOnly; // 拉取全屏开屏广告
    private int timeoutMillis = 3000; // 无广告时开屏最少持续的时间（毫秒）
    private long requestStartTime = 0L; // 记录开屏请求拉取的开始时间，用于计算无广告时的延时
    /**
     * Bound to the main looper so the posted finish calls run on the UI thread; onDestroy clears
     * every pending message.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by onResult when the backend reply marks the user ad-free, and read by onADLoaded.
     */
    boolean isTipUser = false;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissionsAndLoad() {
        // Only permissions not yet granted are collected, so a user who has granted all four skips
        // the dialog and goes straight to the ad load.
        List<String> permissionList = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionList.size() == 0) {
            this.loadSplashAd(this, adContainer, skipView, getAppId(), this, 0/*fetchDelay*/);
        } else {
            String[] permissionArray = new String[permissionList.size()];
            permissionList.toArray(permissionArray);
            // 1024 is the request code that onRequestPermissionsResult checks before it resumes
            // the ad load.
            requestPermissions(permissionArray, 1024);
        }
    }

    /**
     * An empty results array counts as granted, because the loop finds no denial.
     */
    private boolean allPermissionsGranted(int[] results) {
        for (int result : results) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void loadSplashAd(Activity activity, ViewGroup adContainer, View skip, String appId, SplashADListener listener, int fetchDelay) {
        // Start time for the minimum-display calculation in onNoAD. It is recorded before the SDK
        // object is created, so the elapsed time covers the whole fetch.
        requestStartTime = System.currentTimeMillis();
        // This activity is passed as the listener, so every SDK callback below lands in this
        // class.
        splashAd = new SplashAD(activity, appId, listener, fetchDelay);
        if (fullScreenOnly) {
            splashAd.fetchFullScreenAdOnly();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing the back key keeps the user on the splash until the ad or the timer closes
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            //返回true表示直接拦截返回键和Home键，不再传递
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so that an ad dismissal arriving while another screen is in front does
        // not finish; see finishIfReturned.
        this.returnedFromAd = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromAd) {
            finishIfReturned();
        }
        returnedFromAd = true;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * 开屏广告位ID
     */
    private String getAppId() {
        return "YOUR_SPLASH_POS_ID";
    }

    /**
     * Two-step handshake between onADDismissed and onResume, in which whichever runs second
     * finishes the activity. A dismissal while resumed finds the flag true and finishes at once. A
     * dismissal while paused sets the flag, and the next onResume sees it and finishes.
     */
    private void finishIfReturned() {
        if (returnedFromAd) {
            finish();
        } else {
            returnedFromAd = true;
        }
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        this.finishIfReturned();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i("AD_DEMO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg()));
        /**
         * 无广告时，从拉取广告开始算，开屏至少持续 timeoutMillis 毫秒后再关闭
         **/
        long alreadyDelayMills = System.currentTimeMillis() - requestStartTime;//从拉广告开始到onNoAD已经消耗了多少时间
        // Worked example: if onNoAD arrives 1200 ms after the request, the screen waits 1800 ms
        // more; if it arrives at 3500 ms, the delay is 0 and the screen finishes at once.
        long shouldDelayMills = alreadyDelayMills > this.timeoutMillis ? 0 : this.timeoutMillis - alreadyDelayMills;//根据已消耗的时间计算剩余的延时
        // Posted on the shared handler, so onDestroy cancels this runnable if the screen is
        // already gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SplashActivity.this.needStartDemoList) {
                }
                SplashActivity.this.finish();
            }
        }, shouldDelayMills);
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
    }

    @Override
    public void onADClicked() {
    }

    @Override
    public void onADTick(long l) {
        Log.i("AD_DEMO", "SplashADTick " + l + "ms");
        if (skipView != null)
            skipView.setText(String.format(SkipText, Math.round(l / 1000f)));
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.i("AD_DEMO", "SplashADFetch expireTimestamp:" + expireTimestamp);
        Log.i("AD_DEMO", "SplashADFetch splashAD.ECPMLevel:" + splashAd.getECPMLevel() + ", ECPM:" + splashAd.getECPM());
        // The loaded ad is shown in adContainer only when onResult has set isTipUser; otherwise it
        // is only logged.
        if (isTipUser) {
            splashAd.showAd(adContainer);
        }
    }

    @Override
    public void onResult(String result) {
        Log.i("SplashActivity", "get tip result:" + result);
        // Plain substring match on the JSON reply: only the exact text "str1":"1", with no spaces,
        // selects the ad-free path. Any other reply goes to the ad path.
        if (result.contains("\"str1\":\"1\"")) {
            isTipUser = true;
            // Ad-free users still see the splash for 2000 ms before it finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SplashActivity.this.finish();
                }
            }, 2000);

            // A failure to reach HQApp's state, such as a failed cast, is swallowed. Only
            // isTipUser and the timed finish then take effect.
            try {
                HQApp hqApp = (HQApp) this.getApplication();
                hqApp.appState.bIsTipUser = true;
            } catch (Exception e) {

            }
        } else {
            // Runtime permissions exist only from API 23, so older devices load the ad directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.checkPermissionsAndLoad();
            } else {
                this.loadSplashAd(this, adContainer, skipView, getAppId(), this, 0/*fetchDelay*/);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A different request code, or any denial, takes the else path: a toast, the app's system
        // settings page, then finish.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            this.loadSplashAd(this, adContainer, skipView, getAppId(), this, 0/*fetchDelay*/);
        } else {
            // 提示用户开启权限
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // Opens the system details page for this package, where the user can grant the
            // permissions.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this.getPackageName())));
            finish();
        }
    }

    /**
     * 跳过按钮上显示的倒计时文字
     */
    private static final String SkipText = "点击跳过 %d";

    public static String adFreeFinishTimeKey = "AdFreeFinishTime";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String openId = SharedPrefsUtil.getLoginValue(this, "openid","");
        Log.i("SplashActivity", "openId is:"+openId);
        // The request body embeds the stored openid, or the "" default, as str1, and the reply
        // arrives in onResult.
        FetchTask fetchTask = FetchTask.create(this, "http://service.app-backend.example/api/pay/tip_user",
                "{    \"str1\":\""+openId+"\"}", this, true);// 调用接口，查询是否为免广告用户
        fetchTask.execute();


        setContentView(R.layout.activity_splash);
        adContainer = this.findViewById(R.id.splash_container);
        getIntent().getBooleanExtra("custom_skip_btn", false);
        ImageView logoView = (ImageView) this.findViewById(R.id.app_logo);
        getIntent().getBooleanExtra("need_logo", true);
        needStartDemoList = this.getIntent().getBooleanExtra("need_start_demo_list", true);
        fullScreenOnly = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending finish runnables from onNoAD and onResult, so none runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }


}
