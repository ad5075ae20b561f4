/*
 * Holds a reader's display and paging options as public fields, each starting from a field
 * default, and refills most of them from an Intent's extras in loadFromIntent. Every extra key is
 * a constant on SettingsDialog, and the key names often differ from the field names, so go by the
 * pairing in the code.
 */
package quavaro.hangqing.settings;

import android.content.Intent;
import android.util.Log;

public class ReadSettings {

    /**
     * Starts as null, and loadFromIntent never sets it; autoScroll likewise keeps its current
     * value.
     */
    public String bookTitle;

    public boolean autoScroll;

    /**
     * For nightMode, fullScreen, keepScreenOn and verticalText, the fallback in loadFromIntent is
     * false while the field default is true. So an Intent without that extra turns the option off.
     */
    public boolean nightMode = true;
    public boolean fullScreen = true;
    public boolean landscape = false;
    public boolean keepScreenOn = true;
    public boolean showStatusBar = true;
    public boolean volumeKeyTurn = true;
    public boolean tapToTurn = true;
    /**
     * Starts as an empty string but can become null after loadFromIntent.
     */
    public String  uri = "";
    public boolean showProgress = true;
    public boolean useAnimation = true;
    public boolean showTitle = true;
    public boolean autoBrightness = false;
    public boolean paddingEnabled = true;
    public boolean verticalText = true;
    public boolean doubleTap = true;
    public boolean showBattery = true;
    public boolean showTime = true;
    public boolean hideCover = true;
    public boolean boldText = true;
    public boolean smoothScroll = false;
    public boolean highContrast = false;
    public int     fontSizeIndex = 0;
    public int     lineSpacingIndex = 0;
    public int     pageTurnStyle = 1;
    public int     pageTurnSpeed = 5;
    /**
     * showDanmaku, bTimeAlert and sTimeAlert are not touched by loadFromIntent.
     */
    public boolean showDanmaku = false;
    public boolean bTimeAlert = false;
    public String  sTimeAlert = "";

    /**
     * Overwrites each loaded field whether or not its extra is present, falling back to the
     * per-call default when it is absent. A null intent throws a NullPointerException on the first
     * read.
     */
    public void loadFromIntent(Intent intent) {

        // landscape is read from the silenceMode key.
        landscape = intent.getBooleanExtra(SettingsDialog.silenceMode, false);
        nightMode = intent.getBooleanExtra(SettingsDialog.keyWarnEnabled, false);
        fullScreen = intent.getBooleanExtra(SettingsDialog.keyFullScreen, false);
        keepScreenOn = intent.getBooleanExtra(SettingsDialog.keyKeepScreenOn, false);
        showStatusBar = intent.getBooleanExtra(SettingsDialog.keyShowStatusBar, true);
        volumeKeyTurn = intent.getBooleanExtra(SettingsDialog.keyReportTime, true);
        tapToTurn = intent.getBooleanExtra(SettingsDialog.keySoundAlert, true);
        // getStringExtra returns null when the extra is absent, so the log then prints "Uri:null".
        uri = intent.getStringExtra(SettingsDialog.keyRingtoneUri);
        Log.d("ReadSettings", "setReadSettings, Uri:" + uri);
        showProgress = intent.getBooleanExtra(SettingsDialog.keyReadName, true);
        autoBrightness = intent.getBooleanExtra(SettingsDialog.keyNewHighLowAlert, false);
        useAnimation = intent.getBooleanExtra(SettingsDialog.keyReadHighLow, true);
        showTitle = intent.getBooleanExtra(SettingsDialog.keyReadBuySell, true);
        paddingEnabled = intent.getBooleanExtra(SettingsDialog.keyReadFuturesPrice, true);
        verticalText = intent.getBooleanExtra(SettingsDialog.keyReadPrice, false);
        doubleTap = intent.getBooleanExtra(SettingsDialog.keyReadChangePercent, true);
        showBattery = intent.getBooleanExtra(SettingsDialog.keyReadChange, true);
        showTime = intent.getBooleanExtra(SettingsDialog.keyReadVolume, true);
        hideCover = intent.getBooleanExtra(SettingsDialog.keyReadAmount, true);
        boldText = intent.getBooleanExtra(SettingsDialog.keyReadHolding, true);
        smoothScroll = intent.getBooleanExtra(SettingsDialog.keyEastMoneyNews, true);
        highContrast = intent.getBooleanExtra(SettingsDialog.keySnowballNews, true);
        // The int values are stored without any range check, falling back to 0, 0, 1 and 5.
        fontSizeIndex = intent.getIntExtra(SettingsDialog.keyToggleSetting, 0);
        lineSpacingIndex = intent.getIntExtra(SettingsDialog.keyPauseInterval, 0);
        pageTurnStyle = intent.getIntExtra(SettingsDialog.keyExtraPasses, 1);
        pageTurnSpeed = intent.getIntExtra(SettingsDialog.keyReadSpeed, 5);
    }
}
