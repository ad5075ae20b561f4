/*
 * Opens the settings dialog and changes its switches and spinners, then checks each change in
 * three places: the saved preferences, the running service's settings and the next quote text. It
 * also covers the quick toggle, mode presets with their saved snapshots, the ringtone picker's
 * result, the timer link, the window flags and the speed seek bar.
 */
package quavaro.hangqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import quavaro.hangqing.settings.SettingsDialog;

/** J5 settings: the dialog's switches and spinners, quick toggle, modes, ringtone, timer link, speed bar. */
public class SettingsTest extends AppTest {

    /**
     * Takes the dialog shown last as the settings dialog, so no other dialog may open between
     * showSettings and this call.
     */
    private Dialog openSettings() {
        activity.showSettings();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks only when the state differs, because performClick toggles; clicking a switch that is
     * already on would turn it off.
     */
    private static void set(Dialog d, int id, boolean on) {
        Switch s = d.findViewById(id);
        if (s.isChecked() != on) s.performClick();
    }

    /**
     * Waits for two more texts and returns the last one, so the text checked is a quote made after
     * the change and not one already on its way.
     */
    private String lastQuoteAfterChange() {
        int n = spoken().size();
        readUntil(n + 2);
        return spoken().get(spoken().size() - 1);
    }

    @Test
    public void eachSwitchIsSavedSentToTheServiceAndChangesWhatIsRead() {
        quiet();
        launchWith("sh600519");
        Dialog d = openSettings();
        set(d, R.id.switchVericalText, true);
        activity.play();
        // With this switch on, the full quote is read: name, price, change, high, low, volume, bid
        // and ask.
        assertEquals("贵州茅台,1710.50,，涨20.50元,涨1.21%高1720.00,低1695.00,,成交量23456手,买一1710.400元,3手,卖一1710.500元,2手",
                lastQuoteAfterChange());
        int[] parts = {R.id.swShowProgress, R.id.swShowBattery, R.id.switchDoubleTapEnabled, R.id.swUseAnimation,
                R.id.swShowTime, R.id.switchShowTitle};
        // Turning these six switches off strips the quote down to its price alone, ",1710.50,".
        for (int id : parts) set(d, id, false);
        assertEquals(",1710.50,", lastQuoteAfterChange());
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // saved fails the check.
        assertFalse(prefs().getBoolean(SettingsDialog.keyReadVolume, true));
        assertFalse(prefs().getBoolean(SettingsDialog.keyReadBuySell, true));
        assertTrue(prefs().getBoolean(SettingsDialog.keyReadPrice, false));

        set(d, R.id.swShowTime, true);
        // Turning swShowTime back on adds only the volume part to the price.
        assertEquals(",1710.50,,成交量23456手", lastQuoteAfterChange());
        set(d, R.id.swHideCover, false);
        // The service's settings object takes the switch states at once.
        assertTrue(service.getSettings().showTime);
        assertFalse(service.getSettings().hideCover);

        ((AppCompatSpinner) d.findViewById(R.id.spinnerSpeed)).setSelection(4);
        ((AppCompatSpinner) d.findViewById(R.id.spinnerRange)).setSelection(2);
        // Lets the spinners' selection callbacks run before the results are read.
        runFor(200);
        // Index 4 of the speed spinner is saved under keyPauseInterval and becomes
        // lineSpacingIndex; index 2 of the range spinner becomes pageTurnStyle.
        assertEquals(4, prefs().getInt(SettingsDialog.keyPauseInterval, 0));
        assertEquals(4, service.getSettings().lineSpacingIndex);
        assertEquals(2, service.getSettings().pageTurnStyle);
    }

    @Test
    public void quickToggleFlipsTheFieldChosenInTheSpinner() {
        quiet();
        launchWith("sh600519");
        Dialog d = openSettings();
        ((AppCompatSpinner) d.findViewById(R.id.spinnerSort)).setSelection(3);
        runFor(200);
        activity.play();
        // Spinner index 3 makes bid and ask the quick toggle's field, and that field starts on.
        assertTrue(lastQuoteAfterChange().contains("买一"));
        activity.toggleSetting();
        // The quick toggle turns the field off and says so in a toast.
        assertEquals("已关闭买一卖一", ShadowToast.getTextOfLatestToast());
        assertFalse(lastQuoteAfterChange().contains("买一"));
    }

    @Test
    public void modeAppliesItsPresetThenItsSavedSnapshot() {
        quiet();
        launchWith("sh600519");
        // Mode 3's preset sets lineSpacingIndex to 7 and turns showTime off.
        activity.setMode(3);
        assertEquals(7, service.getSettings().lineSpacingIndex);
        assertFalse(service.getSettings().showTime);
        set(openSettings(), R.id.swShowTime, true);
        activity.setMode(2);
        // Showing the time in mode 3 does not carry over to mode 2; going back to mode 3 restores
        // its snapshot, with the time shown.
        assertFalse(service.getSettings().showTime);
        assertFalse(service.getSettings().landscape);
        activity.setMode(3);
        assertTrue(service.getSettings().showTime);
        activity.setMode(1);
        assertTrue(service.getSettings().landscape);
    }

    @Test
    public void ringtonePickTimerLinkSpeedBarAndScreenSettings() {
        quiet();
        launchWith("sh600519");
        Dialog d = openSettings();
        d.findViewById(R.id.tv_selectNotifyRinging).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri ring = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker's answer back as if a tone had been chosen; its uri is then saved and
        // passed to the service.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
        assertEquals(ring.toString(), prefs().getString(SettingsDialog.keyRingtoneUri, ""));
        assertEquals(ring.toString(), service.getSettings().uri);

        set(d, R.id.swScreenOn, false);
        set(d, R.id.swStatusBar, true);
        d.findViewById(R.id.tv_setTimer).performClick();
        // The timer link closes the dialog and runs goSetTimer() on the page.
        assertFalse(d.isShowing());
        WebView page = activity.findViewById(R.id.webView_main);
        assertEquals("goSetTimer()", shadowOf(page).getLastEvaluatedJavascript());
        // The window flags are applied on focus, and the two switches just set clear
        // keep-screen-on and fullscreen.
        activity.onWindowFocusChanged(true);
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SeekBar speed = activity.findViewById(R.id.seek_speed);
        speed.setProgress(8);
        // The listener is called by hand because setProgress alone fires no stop-tracking event.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(8, prefs().getInt(SettingsDialog.keyReadSpeed, 0));
        assertEquals(8, activity.settingDialog.settings.pageTurnSpeed);
        // the service saves its own copy of the settings with the speed: the screen settings stay as set
        assertFalse(prefs().getBoolean(SettingsDialog.keyKeepScreenOn, true));
        assertTrue(prefs().getBoolean(SettingsDialog.keyShowStatusBar, false));
    }
}
