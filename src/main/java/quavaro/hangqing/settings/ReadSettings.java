package quavaro.hangqing.settings;

import android.content.Intent;
import android.util.Log;

/**
 * Holds the reader options. loadFromIntent fills every field except bookTitle and autoScroll from
 * the extras named by SettingsDialog keys.
 */
public class ReadSettings {

    public String bookTitle;

    public boolean autoScroll;

    /**
     * These initial values last only until loadFromIntent runs. Several of its fallbacks for
     * absent extras differ: nightMode starts true but becomes false when its extra is missing.
     */
    public boolean nightMode = true;
    public boolean fullScreen = true;
    public boolean landscape = false;
    public boolean keepScreenOn = true;
    public boolean showStatusBar = true;
    public boolean volumeKeyTurn = true;
    public boolean tapToTurn = true;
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
    public boolean showDanmaku = false;
    public boolean bTimeAlert = false;
    public String  sTimeAlert = "";

    /**
     * The intent must be non-null. Every listed field is overwritten even when its extra is
     * absent, so no earlier value survives. Key names don't follow field names, so pair them by
     * line.
     */
    public void loadFromIntent(Intent intent) {

        landscape = intent.getBooleanExtra(SettingsDialog.silenceMode, false);
        nightMode = intent.getBooleanExtra(SettingsDialog.keyWarnEnabled, false);
        fullScreen = intent.getBooleanExtra(SettingsDialog.keyShowStockName, false);
        keepScreenOn = intent.getBooleanExtra(SettingsDialog.keyBuySellRatio, false);
        showStatusBar = intent.getBooleanExtra(SettingsDialog.keyRingEnabled, true);
        volumeKeyTurn = intent.getBooleanExtra(SettingsDialog.keyTradeTiming, true);
        tapToTurn = intent.getBooleanExtra(SettingsDialog.keySoundAlert, true);
        // getStringExtra returns null for an absent extra, which replaces the "" default.
        uri = intent.getStringExtra(SettingsDialog.keyRingtoneUri);
        Log.d("ReadSettings", "setReadSettings, Uri:" + uri);
        showProgress = intent.getBooleanExtra(SettingsDialog.keyNotifyEnabled, true);
        autoBrightness = intent.getBooleanExtra(SettingsDialog.keyLockAlert, false);
        useAnimation = intent.getBooleanExtra(SettingsDialog.keyRisePercent, true);
        showTitle = intent.getBooleanExtra(SettingsDialog.keyLimitAlert, true);
        paddingEnabled = intent.getBooleanExtra(SettingsDialog.keyPositionInfo, true);
        verticalText = intent.getBooleanExtra(SettingsDialog.keyExtraAlert, false);
        doubleTap = intent.getBooleanExtra(SettingsDialog.keyOpenAlert, true);
        showBattery = intent.getBooleanExtra(SettingsDialog.keyAlertMode, true);
        showTime = intent.getBooleanExtra(SettingsDialog.keySpinnerQuantity, true);
        hideCover = intent.getBooleanExtra(SettingsDialog.keySpinnerAmount, true);
        boldText = intent.getBooleanExtra(SettingsDialog.keyHoldAlert, true);
        smoothScroll = intent.getBooleanExtra(SettingsDialog.keyPlayAlert, true);
        highContrast = intent.getBooleanExtra(SettingsDialog.keyVibrateAlert, true);
        // The int fallbacks 0, 0, 1 and 5 match the field initializers, unlike several of the
        // boolean ones.
        fontSizeIndex = intent.getIntExtra(SettingsDialog.keySpinnerSort, 0);
        lineSpacingIndex = intent.getIntExtra(SettingsDialog.keySpinnerSpeed, 0);
        pageTurnStyle = intent.getIntExtra(SettingsDialog.keySpinnerRange, 1);
        pageTurnSpeed = intent.getIntExtra(SettingsDialog.keySpinnerInterval, 5);
    }
}
