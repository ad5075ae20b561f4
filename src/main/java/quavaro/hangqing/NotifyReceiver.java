/*
 * Receives the play and pause actions that register listens for and calls the main screen's play
 * or pause through the reader that HQApp holds.
 */
package quavaro.hangqing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import quavaro.hangqing.StockReader.StockReader;

/**
 * Takes the play and pause buttons of PlayService's notification and plays or pauses the reading
 * as the main screen's buttons do.
 */
public class NotifyReceiver extends BroadcastReceiver {
    public static final String ACTION_PLAY = "quavaro.hangqing.notify.button.play";
    public static final String ACTION_PAUSE = "quavaro.hangqing.notify.button.pause";

    public static NotifyReceiver register(PlayService service) {
        NotifyReceiver receiver = new NotifyReceiver();
        IntentFilter filter = new IntentFilter(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare whether other apps
            // may send to it. Not exported limits these actions to broadcasts from this app.
            service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StockReader reader = ((HQApp) context.getApplicationContext()).stockExtra.reader;
        // When no main screen has set a reader, the broadcast is dropped.
        if (reader == null) return;
        if (ACTION_PLAY.equals(intent.getAction())) reader.mActivity.play();
        else if (ACTION_PAUSE.equals(intent.getAction())) reader.mActivity.pause();
    }
}
