// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not rebuilt): a splash ad; the stand-in never makes one.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public interface CSJSplashAd {
    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    void setSplashAdListener(SplashAdListener listener);

    void showSplashView(ViewGroup container);
}
