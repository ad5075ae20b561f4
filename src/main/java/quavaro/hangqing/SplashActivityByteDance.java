/*
 * Launch splash screen that first posts the stored openid to a backend query, then acts on the
 * reply in onResult. Ad-free users get a finish after two seconds; everyone else gets a splash ad
 * from the ad SDK. requestSplashAd builds an AdSlot sized to the screen and loads it with a 3000
 * ms timeout, and a successful render hands the ad to showSplashAd. Load failure, render failure
 * and the ad's close callback all end in closeSplash, which finishes the activity. wasStopped
 * makes a return from another screen, such as the page opened by an ad click, also close the
 * splash.
 */
package quavaro.hangqing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import quavaro.hangqing.Common.SharedPrefsUtil;
import quavaro.hangqing.callback.ResultListener;
import quavaro.hangqing.callback.FetchTask;
import quavaro.hangqing.device.Size;
import quavaro.hangqing.device.AdManagerHolder;
import quavaro.hangqing.device.AppUtil;

public class SplashActivityByteDance extends Activity implements View.OnClickListener, ResultListener {
    private FrameLayout splashContainer; // 根容器
    /**
     * Set in onStop and never cleared, so any resume after the activity was fully hidden finishes
     * it.
     */
    private boolean wasStopped;
    /**
     * loadParamsFromIntent replaces this slot id when the launching intent carries a non-empty
     * splash_rit extra.
     */
    private String codeId = "YOUR_SPLASH_CODE_ID";
    /**
     * Chooses between express-view sizing and image sizing in requestSplashAd.
     */
    private boolean isExpress = false; // 是否为模板渲染广告

    private void loadParamsFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String rit = intent.getStringExtra("splash_rit");
        if (!TextUtils.isEmpty(rit)) {
            codeId = rit;
        }
        // Read even when splash_rit is absent, and false when the extra is missing.
        isExpress = intent.getBooleanExtra("is_express", false);
    }

    private void showSplashAd(CSJSplashAd ad, FrameLayout container) {
        // A null ad or a null container returns silently. Nothing here closes the activity in that
        // case, so it stays open until onResume or another callback ends it.
        if (ad == null || container == null) {
            return;
        }
        // The listener is set before the view is shown, so the close callback reaches closeSplash
        // whatever its int close type.
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                //开屏广告展示
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                //开屏广告点击
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                //开屏广告关闭
                closeSplash();
            }
        });
        ad.showSplashView(container);

    }

    /**
     * Shared exit for the ad callbacks and onResume; the ad-free path in onResult calls finish
     * directly.
     */
    private void closeSplash() {
        finish();
    }

    private void requestSplashAd() {
        // The screen size becomes the accepted ad size, so the creative is requested at
        // full-screen dimensions.
        Size size = AppUtil.getScreenSize(this);
        AdSlot adSlot;
        // Express slots get an express-view size and plain slots an image size. Both use the same
        // code id and preload loading.
        if (isExpress) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setExpressViewAcceptedSize(size.width, size.height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setImageAcceptedSize(size.width, size.height)
                    .setAdLoadType(TTAdLoadType.PRELOAD)
                    .build();
        }
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        // Load timeout in milliseconds, passed to the SDK.
        int timeOut = 3000;
        adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                // A successful load only logs; the ad is displayed from onSplashRenderSuccess,
                // which supplies the rendered ad.
                Log.i("csjSplash", "success: " + csjSplashAd);
                //广告数据加载成功
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                //广告数据加载失败
                Log.i("csjSplash", "fail: " + error.getMsg());
                closeSplash();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                //广告渲染成功
                showSplashAd(csjSplashAd, splashContainer);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
                //广告渲染失败
                Log.i("csjSplash", "renderFail: " + error);
                closeSplash();
            }
        }, timeOut);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            //返回true表示直接拦截返回键和Home键，不再传递
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Checked before super.onResume. A resume after onStop means the user came back from
        // another screen, so the splash closes instead of waiting.
        if (wasStopped) {
            closeSplash();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResult(String result) {
        Log.i("SplashActivity", "get tip result:"+result);
        if (result.contains("\"str1\":\"1\"")) {
            // Ad-free users see the splash for 2000 ms before it finishes.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SplashActivityByteDance.this.finish();
                }
            }, 2000);

            // A failure to reach HQApp's state is swallowed, so only the timed finish happens.
            try {
                HQApp hqApp = (HQApp) getApplication();
                hqApp.appState.bIsTipUser = true;
            } catch (Exception e) {

            }
        } else {
            // Looked up here because requestSplashAd's render callback passes this container to
            // showSplashAd.
            splashContainer = findViewById(R.id.splash_container);
            AdManagerHolder.getAdManager().createAdNative(this);
            // The intent parameters are read before requestSplashAd builds the AdSlot from codeId
            // and isExpress.
            loadParamsFromIntent();
            requestSplashAd();
        }
    }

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
        setContentView(R.layout.activity_splash_byte_dance);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
