/*
 * Keeps one service running. startService records the class and intent it is given and starts the
 * service, as a foreground service from Android 8 on. register, effective once per process,
 * listens for the user unlocking the phone and restarts the recorded service if it is not running.
 */
package quavaro.hangqing.KeepAlive;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import quavaro.hangqing.device.AppUtil;

/**
 * Starts the app's long-running service and, once registered, starts it again when the user
 * unlocks the phone and the system has stopped it in the meantime.
 */
public class KeepAliveHelper {
    private static Context appContext;
    private static Class<? extends Service> keptClass;
    private static Intent keptIntent;

    public static synchronized void register(Context context) {
        // Only the first call registers. Later calls return here, so the unlock receiver is never
        // added twice.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Unlocks do nothing until startService has recorded a class.
                if (keptClass != null && !AppUtil.isServiceRunning(appContext, keptClass.getName()))
                    startService(appContext, keptClass, keptIntent);
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public static void startService(Context context, Class<? extends Service> cls, Intent intent) {
        keptClass = cls;
        keptIntent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }
}
