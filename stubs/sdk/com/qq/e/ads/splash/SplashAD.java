// Stand-in for the ad SDK com.qq.e (not rebuilt): serves no ad. Once made, it tells its listener
// onNoAD on the main thread, so the splash screen closes after its minimum time.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(5004, "没有广告")));
    }

    public void fetchFullScreenAdOnly() {
    }

    public void showAd(ViewGroup container) {
    }

    public int getECPM() {
        return -1;
    }

    public String getECPMLevel() {
        return "";
    }
}
