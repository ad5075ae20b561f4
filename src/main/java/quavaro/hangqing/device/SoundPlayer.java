package quavaro.hangqing.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Plays a short sound, such as a ringtone picked in the settings.
 */
public class SoundPlayer {

    /**
     * @param uri the sound; empty plays the default notification sound
     * @return the sound's length in ms, or 0 when it is unknown or could not be played
     */
    public static int playSound(Context context, String uri) {
        Uri sound = TextUtils.isEmpty(uri) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(uri);
        try {
            MediaPlayer player = MediaPlayer.create(context, sound);
            if (player == null) return 0;
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            return Math.max(player.getDuration(), 0);
        } catch (Exception e) {
            Log.w("SoundPlayer", "cannot play " + sound, e);
            return 0;
        }
    }
}
