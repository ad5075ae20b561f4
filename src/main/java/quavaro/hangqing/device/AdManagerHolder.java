package quavaro.hangqing.device;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Hands out the ad SDK's manager.
 */
public class AdManagerHolder {
    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }
}
