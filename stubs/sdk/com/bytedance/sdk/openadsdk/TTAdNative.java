// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not rebuilt): loads ads; the stand-in serves none.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {
    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    /** Answers onSplashLoadFail on the main thread: no ad. */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSplashLoadFail(new CSJAdError("no ad for " + slot.codeId)));
    }
}
