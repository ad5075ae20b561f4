// Stand-in for the ad SDK com.bytedance.sdk.openadsdk (not rebuilt): the SDK's manager.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
