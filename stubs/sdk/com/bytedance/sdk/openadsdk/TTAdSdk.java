// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not rebuilt): hands out the manager.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
