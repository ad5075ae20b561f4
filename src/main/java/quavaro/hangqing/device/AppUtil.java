/*
 * Static helpers used across the app: audio and service state checks, toasts and spoken time,
 * screen size, JSON, hiding the keyboard, date text in the yyyy-MM-dd HH:mm:ss form, and a
 * blocking image download. The methods share no state.
 */
package quavaro.hangqing.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtil {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * True while a call, phone or voice chat, holds the audio.
     */
    public static boolean isPhoneInCall(Context context) {
        if (context == null) return false;
        // MODE_IN_CALL covers a phone call and MODE_IN_COMMUNICATION a voice or video chat. A
        // ringing phone is MODE_RINGTONE, which returns false.
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * Shows the event to the user; callable from any thread.
     */
    public static void reportEvent(String event, Context context) {
        Log.i("AppUtil.reportEvent", event);
        if (context == null) return;
        // A Toast needs a looper thread, so posting to the main looper lets worker threads call
        // this. The event is logged even when context is null.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, event, Toast.LENGTH_SHORT).show());
    }

    /**
     * Speaks the time, as "现在时间，14点30分".
     */
    public static void reportCurrentTime(Context context) {
        Calendar now = Calendar.getInstance();
        // Uses the 24-hour clock with unpadded minutes, so 14:05 is spoken as "14点5分". It goes
        // through the getInstance speaker, which does not move the reading on.
        Speaker.getInstance(context).speak("现在时间，" + now.get(Calendar.HOUR_OF_DAY) + "点" + now.get(Calendar.MINUTE) + "分");
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated. From Android 8 on it lists only the caller's own
        // services, which is enough to check this app's service. The match is on the full class
        // name, so callers pass Class.getName().
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    public static String toJson(Object o, Type type) {
        return new Gson().toJson(o, type);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Reads a local time written as yyyy-MM-dd HH:mm:ss; null when it is not one.
     */
    public static Date parseDate(String s) {
        try {
            // Each call builds a new format because SimpleDateFormat is not thread-safe.
            // Locale.ROOT keeps the digits ASCII. The time is read in the device's default time
            // zone.
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(date);
    }

    /**
     * Fetches and decodes an image; null when either fails. Blocks: call it off the main thread.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            // Any failure, including a bad URL, an error status or a network error, lands in the
            // catch and returns null. decodeStream also returns null for data that is not an
            // image.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = http.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                http.disconnect();
            }
        } catch (Exception e) {
            Log.w("AppUtil.downloadBitmap", url, e);
            return null;
        }
    }
}
