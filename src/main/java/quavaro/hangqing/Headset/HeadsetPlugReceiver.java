/*
 * Registers a receiver for wired headset, Bluetooth headset and audio-becoming-noisy broadcasts
 * and, when audio is about to switch to the speaker, tells the registering context to stop
 * reading. register installs a listener that forwards to that context and then registers the
 * receiver with it, and onReceive acts only on the noisy action.
 */
package quavaro.hangqing.Headset;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class  HeadsetPlugReceiver extends BroadcastReceiver {

    private HeadsetListener listener;

    /**
     * The context must implement HeadsetStopCallback, because the pulled-out branch casts it to
     * that type.
     */
    public static void register(HeadsetPlugReceiver receiver, Context context) {
        receiver.setListener(new HeadsetListener() {
            @Override
            public void onPlugStateChanged(boolean pulledOut) {
                if(pulledOut){
                    Log.d("HeadsetPlugReceiver", "外放");
                    if( context==null){
                        return;
                    }
                    ((HeadsetStopCallback)context).StopReadFromHeadset();
                }else{
                    Log.d("HeadsetPlugReceiver", "耳机输出");

                }

            }
        } );
        // 监听消息
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG); //耳机插拔的意图
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);  //蓝牙耳机连接状态变化的意图
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);  //音频即将转为外放的意图
        context.registerReceiver(receiver, filter);
    }

    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Headset plug and Bluetooth state changes also arrive here but have no effect, so the
        // listener is only ever called with true.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            if (listener == null) {
                return;
            }
            listener.onPlugStateChanged(true);
            return;
        }
    }

    public interface HeadsetListener {
        void onPlugStateChanged(boolean pulledOut);
    }
}
